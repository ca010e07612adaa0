package kd.fi.pa.enginealgox.model.config;

import java.util.HashMap;
import java.util.Map;

import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;

/**
 * The execution's parameters for the algorithms. The param map holds "org_field" (the org id) and either
 * "period" (the period id) or, when the execution has no period, "range_startdate" and "range_enddate"
 * (Dates). A rule task adds its own rule execution log, business rule and accounts with
 * {@link #parseExecutorLog(ExecutorLog)}.
 */
public class LogConfigDTO extends AbstractConfigDTO {

    private static final long serialVersionUID = -1480873604355321466L;

    private final Long executionLogId;
    private final HashMap<String, Object> paramMap = new HashMap<>();
    private ExecutorLog executorLog;

    public LogConfigDTO(Long executionLogId) {
        this.executionLogId = executionLogId;
        initConfig();
    }

    @Override
    public void initConfig() {
        ExecutionLogDTO executionLog = ExecutionLogDTO.load(executionLogId);
        paramMap.clear();
        paramMap.put("org_field", executionLog.getOrg());
        if (executionLog.getPeriod() != null) {
            paramMap.put("period", executionLog.getPeriod());
        } else {
            paramMap.put("range_startdate", executionLog.getRangeStartDate());
            paramMap.put("range_enddate", executionLog.getRangeEndDate());
        }
    }

    /**
     * Keeps the rule task's executor log: its rule execution log id, business rule id and account ids.
     */
    public LogConfigDTO parseExecutorLog(ExecutorLog executorLog) {
        this.executorLog = executorLog;
        return this;
    }

    public Long getExecutionLogId() {
        return executionLogId;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public Long getRuleExecutionLogId() {
        return executorLog == null ? null : executorLog.getRuleExecutionLogId();
    }

    @Override
    public String toString() {
        return "LogConfigDTO{executionLogId=" + executionLogId + ", paramMap=" + paramMap + ", ruleExecutionLogId="
                + getRuleExecutionLogId() + "}";
    }
}
