/*
 * Runs the allocation rules of allocation.json one at a time and checks the detail rows they
 * write. Each test points rule log 11 at one rule through run, starts execution 1 with
 * PABusinessStarter.start, and reads the result back through details or rows. Some tests change
 * seed documents between runs. They call load() first so that each run starts from fresh seed
 * data. The test relies on a change made to a document from doc reaching the next start call.
 */
package kd.fi.pa.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.SeedLoader;
import kd.fi.pa.engine.task.BusinessTaskResult;

/**
 * Allocation rules through the start on allocation.json: execution log 1 (org 1, period 202601) with
 * rule log 11 of type "B", pointed at the rule under test. Sender rows: cost centre 100 (1000 on
 * product 1, 100 on product 2); receiver amounts on account 6001: (cc 201, prod 1) 30, (202, 1) 90,
 * (201, 2) 10, (202, 2) 40. Detail rows are keyed "datastatus:cc:prod" (2 allocated, 3 offset).
 */
class AllocationTest {

    @BeforeEach
    void load() {
        // This reloads the seed before each test, and the tests call it again in the middle to
        // undo edits from an earlier run.
        SeedLoader.load("allocation.json");
    }

    @Test
    void fixedRatio() {
        assertEquals(1L, run(31L).getCode());
        // Rule 31 splits the 1000 on product 1 into 300 and 700, and the sender cost centre 100
        // gets the offset of -1000 with status 3. Product 2 is left alone.
        assertEquals(Map.of("2:201:1", "300", "2:202:1", "700", "3:100:1", "-1000"), details());
        Row row = rows("al_detail", new QFilter("cc", "=", 201L)).get(0);
        assertEquals(6601L, row.getLong("acct"));
        assertEquals(101L, row.getLong("execparentbillid"));
        assertEquals(1L, row.getLong("execlogid"));
        assertEquals(11L, row.getLong("subexeclogid"));
        // Rule log 11 ends in status "2" after a successful run.
        assertEquals("2", doc("pa_ruleexecutionlog", 11L).getString("status"));
    }

    @Test
    void summaryMergesTheAllocation() {
        doc("pa_ruleexecutionlog", 11L).set("issummary", true);
        // With the summary on, the allocation is merged into the al rows of account 6601.
        assertEquals(1L, run(31L).getCode());
        Map<String, String> amounts = new TreeMap<>();
        for (Row r : rows("al", new QFilter("acct", "=", 6601L).and("org", "=", 1L))) {
            amounts.put(r.getLong("cc") + ":" + r.getLong("prod"), r.getBigDecimal("amt").stripTrailingZeros().toPlainString());
        }
        // On product 1, cost centre 100 nets 1000 - 1000 = 0, and the receivers get 300 and 700.
        // On product 2, 100 stays at 100 because rule 31 does not allocate it.
        assertEquals(Map.of("100:1", "0", "100:2", "100", "201:1", "300", "202:1", "700"), amounts);
    }

    @Test
    void lastReceiverTakesTheRemainder() {
        run(32L);
        // The 100 is split three ways: the first two receivers get 33.33333333 each, and the last
        // gets the rest, 100 - 66.66666666 = 33.33333334, so the total is exactly 100.
        assertEquals(Map.of("2:201:2", "33.33333333", "2:202:2", "33.33333333", "2:203:2", "33.33333334",
                "3:100:2", "-100"), details());
    }

    @Test
    void accountAmount() {
        assertEquals(1L, run(33L).getCode());
        // 30 and 90 on account 6001 give 25 % and 75 %
        assertEquals(Map.of("2:201:1", "250", "2:202:1", "750", "3:100:1", "-1000"), details());

        // the same receivers as cc "is_notnull" and prod "not_in" 2
        load();
        List<DynamicObject> receivers = doc("pa_allocationrule", 33L).getDynamicObjectCollection("receiver_entry");
        receivers.get(0).set("comboreceive", "is_notnull");
        receivers.get(1).set("comboreceive", "not_in");
        receivers.get(1).set("receivedimid", "2");
        run(33L);
        // Other filters that pick the same receivers must give the same 250/750 split.
        assertEquals(Map.of("2:201:1", "250", "2:202:1", "750", "3:100:1", "-1000"), details());

        load();
        // Changing dimension entry 2 of the model must make the run fail.
        doc("pa_analysismodel", 1L).getDynamicObjectCollection("dimension_entry").get(2).set("necessity_dim", "0");
        BusinessTaskResult result = run(33L);
        assertEquals(0L, result.getCode());
        assertTrue(result.getMsg().contains("account is null"), result.getMsg());
        // When the run fails, no detail rows are left.
        assertEquals(Map.of(), details());
    }

    @Test
    void relatedGroupsEachShareTheirOwnHundred() {
        run(34L);
        // Each product is shared only by its own group of receivers. Product 1 splits 30:90 of
        // 1000, giving 250/750. Product 2 splits 10:40 of 100, giving 20/80.
        assertEquals(Map.of("2:201:1", "250", "2:202:1", "750", "3:100:1", "-1000",
                "2:201:2", "20", "2:202:2", "80", "3:100:2", "-100"), details());
    }

    @Test
    void receiveLimitsIncludeOrExclude() {
        // only (201, 2) and (202, 2): 10 and 40
        run(35L);
        // The weights come from product 2's amounts, 10 of 50 and 40 of 50, so the shares are 200
        // and 800. The shares land on product 2, but the offset stays on product 1.
        assertEquals(Map.of("2:201:2", "200", "2:202:2", "800", "3:100:1", "-1000"), details());

        load();
        // With limittype "2", the product 1 weights 30 and 90 are used, so the split is again
        // 250/750.
        doc("pa_allocationrule", 35L).set("limittype", "2");
        run(35L);
        assertEquals(Map.of("2:201:1", "250", "2:202:1", "750", "3:100:1", "-1000"), details());
    }

    @Test
    void shareFactor() {
        // factors 2 and 3 (203 and 1, which only ends like 201, are not receivers)
        run(37L);
        assertEquals(Map.of("2:201:1", "400", "2:202:1", "600", "3:100:1", "-1000"), details());

        // factor type "0": keys start with the period, 1 and 4 in period 202601
        load();
        doc("pa_allocationrule", 37L).getDynamicObject("sharefactor").set("id", 52L);
        run(37L);
        // Factors 1 and 4 give 1000 × 1/5 = 200 and 1000 × 4/5 = 800.
        assertEquals(Map.of("2:201:1", "200", "2:202:1", "800", "3:100:1", "-1000"), details());

        // not in 201: factors 3, 4 and 5 of 12
        load();
        doc("pa_allocationrule", 37L).getDynamicObjectCollection("receiver_entry").get(0).set("comboreceive", "not_in");
        doc("pa_allocationrule", 37L).getDynamicObjectCollection("receiver_entry").get(0).set("receivedimid", "201");
        run(37L);
        // The factors sum to 12. Cost centre 1 gets 4/12 of 1000 = 333.3333333, 202 gets 3/12 =
        // 250, and 203 gets 5/12 = 416.6666667.
        assertEquals(Map.of("2:1:1", "333.3333333", "2:202:1", "250", "2:203:1", "416.6666667", "3:100:1", "-1000"), details());
    }

    @Test
    void noReceiversWritesNothing() {
        // No receiver matches 204, so the run still succeeds (code 1) but writes no rows.
        doc("pa_allocationrule", 37L).getDynamicObjectCollection("receiver_entry").get(0).set("receivedimid", "204");
        assertEquals(1L, run(37L).getCode());
        assertEquals(Map.of(), details());
    }

    /**
     * Every test uses the same execution 1 and rule log 11, and only the rule that the log points
     * at changes.
     */
    private static BusinessTaskResult run(Long ruleId) {
        doc("pa_ruleexecutionlog", 11L).getDynamicObject("rule").set("id", ruleId);
        return PABusinessStarter.start(1L);
    }

    private static DynamicObject doc(String entity, Long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Rows are keyed "datastatus:cc:prod" and summed. Amounts pass through stripTrailingZeros, so
     * "300.00" compares equal to "300", and Map.equals ignores the TreeMap order.
     */
    private static Map<String, String> details() {
        // rows with the same key are summed, so a row allocated twice shows
        Map<String, BigDecimal> sums = new TreeMap<>();
        for (Row r : rows("al_detail", null)) {
            sums.merge(r.getLong("datastatus") + ":" + r.getLong("cc") + ":" + r.getLong("prod"), r.getBigDecimal("amt"), BigDecimal::add);
        }
        Map<String, String> map = new TreeMap<>();
        sums.forEach((k, v) -> map.put(k, v.stripTrailingZeros().toPlainString()));
        return map;
    }

    /**
     * A null filter becomes an empty filter array and reads every row. The execution link fields
     * are requested only for detail entities, not for "al".
     */
    private static List<Row> rows(String entity, QFilter filter) {
        List<Row> list = new ArrayList<>();
        String fields = "id,org,acct,cc,prod,amt,datastatus" + ("al".equals(entity) ? "" : ",execlogid,subexeclogid,execparentbillid");
        try (DataSet ds = QueryServiceHelper.queryDataSet("test", entity, fields,
                filter == null ? new QFilter[0] : new QFilter[]{filter}, null)) {
            ds.forEach(list::add);
        }
        return list;
    }
}
