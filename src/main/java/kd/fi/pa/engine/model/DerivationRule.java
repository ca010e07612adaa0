package kd.fi.pa.engine.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 派生规则, read from the "pa_derivationrule" document. Its properties:
 * <ul>
 * <li>{@code derivationmode}: "1" mapping relationship, "2" mapping table (DerivationTypeEnum);</li>
 * <li>{@code sourceentryentity}: rows {@code {sourcefield: <dimension>}};</li>
 * <li>{@code targetentryentity}: rows {@code {targetfield: <dimension>, default_text, default_text_e}};</li>
 * <li>{@code mappingrelationship}: the "pa_mappingrelationship" document (at least its {@code id});</li>
 * <li>{@code mtsourceentryentity}: rows {@code {mt_source: <dimension>, mt_sourcefield_number,
 * mt_m_sourcefield_number}};</li>
 * <li>{@code mttargetentryentity}: rows {@code {mt_target: <dimension>, mt_targetfield_number,
 * mt_m_targetfield_number, mt_m_default_text, mt_m_default_text_e}};</li>
 * <li>{@code mappingmaptype}: the mapping table's entity number;</li>
 * <li>{@code entryseqfield}: the mapping table's sequence field, as a select item ("seq" or "fieldname alias").</li>
 * </ul>
 * A dimension is {@code {id, number, dimensiontype, dimensionsource: {id: <entity>}}}.
 */
public class DerivationRule implements IRule {

    private static final long serialVersionUID = 2290469614071372514L;

    private final DynamicObject rule;

    public DerivationRule(Long ruleId) {
        this.rule = BusinessDataServiceHelper.loadSingle(ruleId, "pa_derivationrule");
    }

    public String getDerivationMode() {
        return rule.getString("derivationmode");
    }

    public DynamicObjectCollection getSourceEntryEntity() {
        return rule.getDynamicObjectCollection("sourceentryentity");
    }

    public DynamicObjectCollection getTargetEntryEntity() {
        return rule.getDynamicObjectCollection("targetentryentity");
    }

    public DynamicObjectCollection getMtSourceEntryEntity() {
        return rule.getDynamicObjectCollection("mtsourceentryentity");
    }

    public DynamicObjectCollection getMtTargetEntryEntity() {
        return rule.getDynamicObjectCollection("mttargetentryentity");
    }

    public DynamicObject getMappingRelationShip() {
        return rule.getDynamicObject("mappingrelationship");
    }

    public String getMappingMapType() {
        return rule.getString("mappingmaptype");
    }

    public String getEntrySeqField() {
        return rule.getString("entryseqfield");
    }

    @Override
    public String toString() {
        return "DerivationRule{" +
                "id=" + rule.getPkValue() +
                ", number='" + rule.getString("number") + '\'' +
                ", derivationMode='" + getDerivationMode() + '\'' +
                '}';
    }
}
