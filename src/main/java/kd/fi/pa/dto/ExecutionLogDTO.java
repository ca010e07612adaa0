package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.helper.PALogHelper;

/**
 * What a business execution runs on, read from its "pa_executionlog" document: the analysis model
 * ({@code analysismodel}), the org ({@code org}), the period ({@code period}) or, without a period, the date
 * range ({@code range_startdate}, {@code range_enddate}), the business rule ({@code businessrule}) and whether
 * the run takes the execution lock ({@code needlock}).
 */
public class ExecutionLogDTO implements Serializable {

    private static final long serialVersionUID = -3310254713872316951L;

    private final Long id;
    private final Long analysisModel;
    private final Long org;
    private final Long period;
    private final Date rangeStartDate;
    private final Date rangeEndDate;
    private final Long businessRule;
    private final boolean needLock;

    public ExecutionLogDTO(DynamicObject executionLog) {
        this.id = executionLog.getLong("id");
        this.analysisModel = executionLog.getLong("analysismodel_id");
        this.org = executionLog.getLong("org_id");
        this.period = idOrNull(executionLog, "period_id");
        this.rangeStartDate = executionLog.getDate("range_startdate");
        this.rangeEndDate = executionLog.getDate("range_enddate");
        this.businessRule = idOrNull(executionLog, "businessrule_id");
        this.needLock = executionLog.getBoolean("needlock");
    }

    private static Long idOrNull(DynamicObject executionLog, String field) {
        long id = executionLog.getLong(field);
        return id == 0L ? null : id;
    }

    /**
     * @return the DTO of the execution log, or null when there is none with this id
     */
    public static ExecutionLogDTO load(Long executionLogId) {
        DynamicObject executionLog = BusinessDataServiceHelper.loadSingle(executionLogId, PALogHelper.EXECUTION_LOG);
        return executionLog == null ? null : new ExecutionLogDTO(executionLog);
    }

    public Long getId() {
        return id;
    }

    public Long getAnalysisModel() {
        return analysisModel;
    }

    public Long getOrg() {
        return org;
    }

    /**
     * @return the period id, or null when the execution runs on a date range
     */
    public Long getPeriod() {
        return period;
    }

    public Date getRangeStartDate() {
        return rangeStartDate;
    }

    public Date getRangeEndDate() {
        return rangeEndDate;
    }

    public Long getBusinessRule() {
        return businessRule;
    }

    public boolean isNeedLock() {
        return needLock;
    }

    @Override
    public String toString() {
        return "ExecutionLogDTO{id=" + id + ", analysisModel=" + analysisModel + ", org=" + org + ", period=" + period
                + ", range=" + rangeStartDate + ".." + rangeEndDate + ", businessRule=" + businessRule + ", needLock=" + needLock + "}";
    }
}
