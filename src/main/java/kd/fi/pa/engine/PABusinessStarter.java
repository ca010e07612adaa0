package kd.fi.pa.engine;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.task.BusinessTaskResult;
import kd.fi.pa.engine.task.PABusinessSequenceTaskGroup;
import kd.fi.pa.engine.task.PABusinessSimpleRuleTask;
import kd.fi.pa.helper.PALogHelper;

/**
 * Starts a business execution: reads its "pa_executionlog" document and its "pa_ruleexecutionlog" documents
 * (executionlog, seq, ruletype, rule, issummary) in seq order, and runs one sequence group with a rule task
 * per rule log.
 */
public class PABusinessStarter {

    private PABusinessStarter() {
    }

    public static BusinessTaskResult start(Long executionLogId) {
        ExecutionLogDTO executionLogDTO = ExecutionLogDTO.load(executionLogId);
        if (executionLogDTO == null) {
            throw new IllegalArgumentException("no execution log " + executionLogId);
        }
        PABusinessSequenceTaskGroup group = new PABusinessSequenceTaskGroup("pa_business_" + executionLogId,
                System.currentTimeMillis(), getLockKey(executionLogDTO), executionLogDTO.isNeedLock(), executionLogDTO);
        for (DynamicObject ruleLog : loadRuleLogs(executionLogId)) {
            Long ruleLogId = ruleLog.getLong("id");
            group.addSubTask(new PABusinessSimpleRuleTask("pa_rule_" + ruleLogId, executionLogId, ruleLogId,
                    ruleLog.getLong("rule_id"), ruleLog.getString("ruletype"), executionLogDTO.getBusinessRule(),
                    new HashSet<>(), ruleLog.getBoolean("issummary")));
        }
        try {
            return group.call();
        } catch (Exception e) {
            // The group keeps its errors (throwException is false), so this is not expected.
            return BusinessTaskResult.failed(e);
        }
    }

    /**
     * The execution lock key: one execution at a time per model, org and period (or date range).
     */
    public static String getLockKey(ExecutionLogDTO executionLogDTO) {
        Object period = executionLogDTO.getPeriod() != null ? executionLogDTO.getPeriod()
                : executionLogDTO.getRangeStartDate() + "~" + executionLogDTO.getRangeEndDate();
        return String.format("fi/pa/execute/%s/%s/%s", executionLogDTO.getAnalysisModel(), executionLogDTO.getOrg(), period);
    }

    private static DynamicObject[] loadRuleLogs(Long executionLogId) {
        DynamicObject[] ruleLogs = BusinessDataServiceHelper.load(PALogHelper.RULE_EXECUTION_LOG, "id,seq,ruletype,rule,issummary",
                new QFilter[]{new QFilter("executionlog_id", "=", executionLogId)});
        Arrays.sort(ruleLogs, Comparator.comparingInt(ruleLog -> ruleLog.getInt("seq")));
        return ruleLogs;
    }
}
