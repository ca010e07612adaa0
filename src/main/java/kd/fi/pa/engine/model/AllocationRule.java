package kd.fi.pa.engine.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * An allocation rule (rule type "B"), read from the "pa_allocationrule" document:
 * <ul>
 * <li>{@code sharetype}: "1" fixed ratio, "2" account amount, "3" share factor;</li>
 * <li>{@code sender_entry} and {@code receiver_entry}: rows with {@code receivedimension} (a dimension with
 * {@code number}), {@code receivedimtype}, {@code comboreceive}, {@code receivedimid}, {@code receivedimvalue},
 * {@code receivedimensiontext_tag} and {@code receivematename}; the sender rows choose the rows to allocate,
 * the receiver rows the receivers;</li>
 * <li>{@code receiverdetail_entry}: rows with {@code subvalue_tag}, the fixed-ratio receivers as JSON
 * (keys {@code <field>_<suffix>}, including {@code sharerate_<suffix>});</li>
 * <li>{@code measure}: the measure ({@code number}) whose amounts give the account-amount rates;</li>
 * <li>{@code account}: a filter-condition JSON on the account dimension's entity, fields prefixed with the
 * dimension's number;</li>
 * <li>{@code sharefactor}: the "pa_sharefactor" document ({@code id});</li>
 * <li>{@code receiverlimit_entry}: rows with {@code subvaluelimit_tag}, JSON like {@code subvalue_tag};
 * {@code limittype}: "1" keeps only the listed combinations, anything else keeps all but them;</li>
 * <li>{@code relatedgroupdim}: rows with {@code fbasedataid} (a dimension with {@code number}).</li>
 * </ul>
 */
public class AllocationRule implements IRule {

    private static final long serialVersionUID = -2218336645117207351L;

    private final DynamicObject rule;

    public AllocationRule(Long ruleId) {
        this.rule = BusinessDataServiceHelper.loadSingle(ruleId, "pa_allocationrule");
    }

    public String getShareType() {
        return rule.getString("sharetype");
    }

    public DynamicObjectCollection getSenderEntry() {
        return rule.getDynamicObjectCollection("sender_entry");
    }

    public DynamicObjectCollection getReceiverEntry() {
        return rule.getDynamicObjectCollection("receiver_entry");
    }

    public DynamicObjectCollection getReceiverDetailEntry() {
        return rule.getDynamicObjectCollection("receiverdetail_entry");
    }

    public DynamicObject getMeasure() {
        return rule.getDynamicObject("measure");
    }

    public DynamicObjectCollection getRelatedGroupDim() {
        return rule.getDynamicObjectCollection("relatedgroupdim");
    }

    public DynamicObject getShareFactor() {
        return rule.getDynamicObject("sharefactor");
    }

    public DynamicObjectCollection getReceiverLimitEntry() {
        return rule.getDynamicObjectCollection("receiverlimit_entry");
    }

    public String getLimitType() {
        return rule.getString("limittype");
    }

    public String getAccount() {
        return rule.getString("account");
    }
}
