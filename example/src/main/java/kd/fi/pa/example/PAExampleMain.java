/*
 * Runs one business execution from a seed file and prints what it produced. main loads the seed,
 * runs the first execution log through PABusinessStarter, and then reloads that log, its rule logs
 * and its result entries. printRows then dumps the model's summary and detail entities, with
 * columns in the model's field order.
 */
package kd.fi.pa.example;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.SeedLoader;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.engine.PABusinessStarter;
import kd.fi.pa.engine.task.BusinessTaskResult;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.helper.PALogHelper;

/**
 * The host's part of a run: loads the seed named by the first argument, starts the seed's first execution
 * log and prints the result, the logs and the model's summary and detail rows.
 */
public class PAExampleMain {

    public static void main(String[] args) {
        SeedLoader.load(args.length > 0 ? args[0] : "example/demo.json");
        // Only ids are loaded, and the empty filter matches any execution log; if the seed holds
        // none, executionLogs[0] throws ArrayIndexOutOfBoundsException.
        DynamicObject[] executionLogs = BusinessDataServiceHelper.load(PALogHelper.EXECUTION_LOG, "id", new QFilter[0]);
        Long executionLogId = executionLogs[0].getLong("id");

        BusinessTaskResult result = PABusinessStarter.start(executionLogId);
        System.out.println("== result: code " + result.getCode() + ", " + result.getMsg());

        QFilter ofExecution = new QFilter("executionlog_id", "=", executionLogId);
        DynamicObject executionLog = BusinessDataServiceHelper.loadSingle(executionLogId, PALogHelper.EXECUTION_LOG);
        System.out.println("== execution log\n" + executionLog);
        DynamicObject[] ruleLogs = BusinessDataServiceHelper.load(PALogHelper.RULE_EXECUTION_LOG, "id", new QFilter[]{ofExecution});
        // Sorting by seq prints the rule logs in the same order that
        // PABusinessStarter.loadRuleLogs used to run them.
        Arrays.sort(ruleLogs, Comparator.comparingInt(ruleLog -> ruleLog.getInt("seq")));
        System.out.println("== rule execution logs");
        Arrays.stream(ruleLogs).forEach(System.out::println);
        System.out.println("== result entries");
        Arrays.stream(BusinessDataServiceHelper.load(PALogHelper.EXECUTION_RESULT, "id", new QFilter[]{ofExecution})).forEach(System.out::println);

        // The model id is read from the log as reloaded after the run.
        DynamicObject model = BusinessDataServiceHelper.loadSingle(executionLog.getLong("analysismodel_id"), "pa_analysismodel");
        String tableNumber = model.getString("tablenumber");
        // Summary rows come from the entity named by tablenumber itself, and detail rows from
        // tablenumber plus "_detail"; for example, "pa_demo" gives "pa_demo_detail".
        printRows(PACommonConstans.buildEntityName(tableNumber), ModelUtil.getModelFieldList(model));
        printRows(PACommonConstans.buildDetailEntityName(tableNumber), ModelUtil.getModelDetailFieldList(model));
    }

    private static void printRows(String entity, List<String> fields) {
        System.out.println("== " + entity + "\n" + String.join(" | ", fields));
        // The select list is the fields joined in order, so row.get(i) lines up with
        // fields.get(i). The try block closes the DataSet.
        try (DataSet ds = QueryServiceHelper.queryDataSet("example", entity, String.join(",", fields), new QFilter[0], null)) {
            for (Row row : ds) {
                StringBuilder line = new StringBuilder();
                for (int i = 0; i < fields.size(); i++) {
                    Object value = row.get(i);
                    // BigDecimals print without trailing zeros or an exponent: 12.500 prints as
                    // 12.5, and 100.00 prints as 100 rather than 1E+2.
                    line.append(i == 0 ? "" : " | ")
                            .append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value);
                }
                System.out.println(line);
            }
        }
    }
}
