package kd.fi.pa.engine.service;

import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.engine.model.ValidateRule;

/**
 * The rule service of each rule type: derivation ("A"), allocation ("B") and validation (any other type).
 */
public class RuleServiceFactory {

    private RuleServiceFactory() {
    }

    public static IRuleService getDerivationRule() {
        return DerivationRule::new;
    }

    public static IRuleService getAllocationRule() {
        return AllocationRule::new;
    }

    public static IRuleService getValidateRule() {
        return ValidateRule::new;
    }
}
