/*
 * Holds the allocation rule that AllocationAlgoXService reads under the ALLOCATION key. It travels
 * serialised with the other configs, so the rule it holds must be Serializable.
 */
package kd.fi.pa.enginealgox.model.config;

import kd.fi.pa.engine.model.AllocationRule;

/**
 * @Description 分摊规则配置参数
 */
public class AllocationRuleConfigDTO extends AbstractConfigDTO {

    private static final long serialVersionUID = -6093186553254781326L;

    /**
     * 分摊规则
     */
    private final AllocationRule allocationRule;

    public AllocationRuleConfigDTO(AllocationRule allocationRule) {
        this.allocationRule = allocationRule;
    }

    public AllocationRule getAllocationRule() {
        return allocationRule;
    }
}
