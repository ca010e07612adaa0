package kd.fi.pa.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;

/**
 * Writes the logs of a business execution, all documents:
 * <ul>
 * <li>"pa_executionlog": {@code status}, {@code starttime}, {@code endtime}, {@code message} and
 * {@code message_tag} (the long text);</li>
 * <li>"pa_ruleexecutionlog": {@code status}, {@code starttime}, {@code endtime};</li>
 * <li>"pa_executionresult", one per execution: {@code executionlog}, {@code analysismodel}, {@code org},
 * {@code period}, {@code businessrule} (ids), {@code success}, {@code status} and {@code createtime}.</li>
 * </ul>
 */
public class PALogHelper {

    public static final String EXECUTION_LOG = "pa_executionlog";
    public static final String RULE_EXECUTION_LOG = "pa_ruleexecutionlog";
    public static final String EXECUTION_RESULT = "pa_executionresult";

    private PALogHelper() {
    }

    /**
     * Marks the start of an execution.
     */
    public static DynamicObject updateExecuteLogStatus(Long logId, String status, long timeMillis) {
        return markStart(EXECUTION_LOG, logId, status, timeMillis);
    }

    /**
     * Marks the end of an execution with its message and long message.
     */
    public static DynamicObject updateExecuteLogStatus(Long logId, String status, String message, String longMessage) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, EXECUTION_LOG);
        log.set("status", status);
        log.set("endtime", new Date());
        log.set("message", message);
        log.set("message_tag", longMessage);
        return save(log);
    }

    /**
     * Marks the start of a rule's run.
     */
    public static DynamicObject updateExecuteRuleLogStatus(Long ruleLogId, String status, long timeMillis) {
        return markStart(RULE_EXECUTION_LOG, ruleLogId, status, timeMillis);
    }

    /**
     * Marks the end of a rule's run.
     */
    public static DynamicObject updateExecuteRuleLogStatus(Long ruleLogId, String status) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(ruleLogId, RULE_EXECUTION_LOG);
        log.set("status", status);
        log.set("endtime", new Date());
        return save(log);
    }

    /**
     * Adds the execution's result entry.
     */
    public static DynamicObject createResultEntry(ExecutionLogDTO executionLogDTO, boolean success) {
        DynamicObject entry = BusinessDataServiceHelper.newDynamicObject(EXECUTION_RESULT);
        entry.set("executionlog", executionLogDTO.getId());
        entry.set("analysismodel", executionLogDTO.getAnalysisModel());
        entry.set("org", executionLogDTO.getOrg());
        entry.set("period", executionLogDTO.getPeriod());
        entry.set("businessrule", executionLogDTO.getBusinessRule());
        entry.set("success", success);
        entry.set("status", success ? PASyncLogStatusEnum.SUCCESS.getCodeString() : PASyncLogStatusEnum.FAILURE.getCodeString());
        entry.set("createtime", new Date());
        return save(entry);
    }

    /**
     * Sets the status and the start time of a log document and clears its end time.
     */
    private static DynamicObject markStart(String entity, Long logId, String status, long timeMillis) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, entity);
        log.set("status", status);
        log.set("starttime", new Date(timeMillis));
        log.set("endtime", null);
        return save(log);
    }

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
