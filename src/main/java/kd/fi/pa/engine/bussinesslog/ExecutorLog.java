package kd.fi.pa.engine.bussinesslog;

import java.io.Serializable;
import java.util.Set;

/**
 * What a rule task tells the algorithms about its run: the execution log, the rule execution log, the
 * business rule and the accounts it is limited to.
 */
public class ExecutorLog implements Serializable {

    private static final long serialVersionUID = 8120456370188742265L;

    private Long logId;
    private Long ruleExecutionLogId;
    private Long businessRuleId;
    private Set<Long> accountIdSet;

    public static ExecutorLog getInstance() {
        return new ExecutorLog();
    }

    public ExecutorLog setLogId(Long logId) {
        this.logId = logId;
        return this;
    }

    public ExecutorLog setRuleExecutionLogId(Long ruleExecutionLogId) {
        this.ruleExecutionLogId = ruleExecutionLogId;
        return this;
    }

    public ExecutorLog setBusinessRuleId(Long businessRuleId) {
        this.businessRuleId = businessRuleId;
        return this;
    }

    public ExecutorLog setAccountIdSet(Set<Long> accountIdSet) {
        this.accountIdSet = accountIdSet;
        return this;
    }

    public Long getRuleExecutionLogId() {
        return ruleExecutionLogId;
    }
}
