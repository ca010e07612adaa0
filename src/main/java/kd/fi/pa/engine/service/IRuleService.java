package kd.fi.pa.engine.service;

import kd.fi.pa.engine.model.IRule;

/**
 * Builds the rule model of one rule type from its rule id.
 */
@FunctionalInterface
public interface IRuleService {
    IRule createModel(Long ruleId);
}
