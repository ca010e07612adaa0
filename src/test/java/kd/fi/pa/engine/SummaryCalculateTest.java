package kd.fi.pa.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.SeedLoader;

/**
 * The summary step on summary.json: execution log 1 (org 100, period 2026-05) with one rule log of
 * type "C" that only summarises. Measures: amt (ordinary), ytd (running total of amt over the year),
 * qtd (over the quarter).
 */
class SummaryCalculateTest {

    private static final String FIELDS = "id,org,period,acct,amt,ytd,qtd,collectstatus,operationstatus,summaryid,dimhash,createtime";

    @BeforeEach
    void load() {
        SeedLoader.load("summary.json");
    }

    @Test
    void startRunsTheSummaryAlone() {
        assertEquals(1L, PABusinessStarter.start(1L).getCode());
        assertEquals("2", doc("pa_ruleexecutionlog", 11L).getString("status"));
        assertAmt("108", rows("sm").get(1003L));
    }

    @Test
    void detailsUpdateMatchingSummaryAndInsertNewOnes() {
        PABusinessStarter.start(1L);
        Map<Long, Row> sm = rows("sm");
        assertEquals(6, sm.size());
        assertAmt("108", sm.get(1003L));
        Row added = sm.values().stream().filter(r -> "B".equals(r.getString("acct"))).findFirst().orElseThrow();
        assertAmt("10", added);
        assertEquals(100L, added.getLong("org"));
        assertEquals(202605L, added.getLong("period"));
        assertEquals(1L, added.getLong("collectstatus"));
        assertEquals(0L, added.getLong("operationstatus"));
        assertNotNull(added.getDate("createtime"));
        // other periods and orgs keep their amounts
        assertAmt("10", sm.get(1001L));
        assertAmt("20", sm.get(1002L));
        assertAmt("7", sm.get(1004L));
        assertAmt("50", sm.get(1005L));

        Map<Long, Row> detail = rows("sm_detail");
        long newId = added.getLong("id");
        long[][] expected = {{2001, 1, 1003}, {2002, 1, 1003}, {2003, 1, newId}, {2004, 1, newId},
                {2005, 0, 0}, {2006, 0, 0}, {2007, 1, 1003}};
        for (long[] e : expected) {
            Row r = detail.get(e[0]);
            assertEquals(e[1], r.getLong("operationstatus"), "operationstatus of " + e[0]);
            assertEquals(e[2], r.getLong("summaryid"), "summaryid of " + e[0]);
        }
    }

    @Test
    void blankDimHashIsFilledAndStillMatches() {
        PABusinessStarter.start(1L);
        Map<Long, Row> sm = rows("sm");
        // blank before the run: detail 2002, summary 1003 (this period) and 1001 (an earlier one);
        // the hash leaves out the period, so they get the stored hash of summary 1002
        String hash = sm.get(1002L).getString("dimhash");
        assertFalse(hash.isBlank());
        assertEquals(hash, sm.get(1003L).getString("dimhash"));
        assertEquals(hash, sm.get(1001L).getString("dimhash"));
        Row detail = rows("sm_detail").get(2002L);
        assertEquals(hash, detail.getString("dimhash"));
        assertEquals(1003L, detail.getLong("summaryid"));
    }

    @Test
    void runningTotalsOverYearAndQuarter() {
        PABusinessStarter.start(1L);
        Map<Long, Row> sm = rows("sm");
        // year: 10 (period 1) + 20 (period 4) + 108; quarter 2: 20 + 108
        assertEquals(0, dec("138").compareTo(sm.get(1003L).getBigDecimal("ytd")));
        assertEquals(0, dec("128").compareTo(sm.get(1003L).getBigDecimal("qtd")));
        Row added = sm.values().stream().filter(r -> "B".equals(r.getString("acct"))).findFirst().orElseThrow();
        assertEquals(0, dec("10").compareTo(added.getBigDecimal("ytd")));
        // a later period keeps its stored (blank) total
        assertEquals(0, dec("0").compareTo(sm.get(1004L).getBigDecimal("ytd")));

        // with ytd also accumulated per quarter, only periods 4 and 5 count
        load();
        DynamicObject model = doc("pa_analysismodel", 1L);
        model.getDynamicObjectCollection("measure_entry").get(1).getDynamicObject("measure").set("dimensionattrnb", "periodquarter");
        PABusinessStarter.start(1L);
        assertEquals(0, dec("128").compareTo(rows("sm").get(1003L).getBigDecimal("ytd")));

        // a date range (no period) summarises every pending row of the org, 2005 (9) into period 4 too,
        // and counts each stored period once: 10, 10 + 29, then + 108, then + 7; 2008 and 2009 lie in
        // periods outside bd_period, with no year, and still add up: 4, then 4 + 6
        load();
        doc("pa_executionlog", 1L).set("period", null);
        assertEquals(1L, PABusinessStarter.start(1L).getCode());
        sm = rows("sm");
        assertEquals(0, dec("10").compareTo(sm.get(1001L).getBigDecimal("ytd")));
        assertEquals(0, dec("39").compareTo(sm.get(1002L).getBigDecimal("ytd")));
        assertEquals(0, dec("147").compareTo(sm.get(1003L).getBigDecimal("ytd")));
        assertEquals(0, dec("154").compareTo(sm.get(1004L).getBigDecimal("ytd")));
        Row c2 = sm.values().stream().filter(r -> r.getLong("period") == 202702L).findFirst().orElseThrow();
        assertEquals(0, dec("10").compareTo(c2.getBigDecimal("ytd")));
    }

    @Test
    void allocationReceiverOrgsAreSummarisedToo() {
        doc("pa_ruleexecutionlog", 11L).set("ruletype", "B");
        assertEquals(1L, PABusinessStarter.start(1L).getCode());
        Map<Long, Row> sm = rows("sm");
        assertAmt("59", sm.get(1005L));
        assertAmt("108", sm.get(1003L));
        Row d = rows("sm_detail").get(2006L);
        assertEquals(1L, d.getLong("operationstatus"));
        assertEquals(1005L, d.getLong("summaryid"));
    }

    private static DynamicObject doc(String entity, Long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    private static Map<Long, Row> rows(String entity) {
        String fields = "sm".equals(entity) ? FIELDS.replace("summaryid,", "") : FIELDS;
        Map<Long, Row> map = new HashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("test", entity, fields, new QFilter[0], null)) {
            for (Row r : ds) {
                map.put(r.getLong("id"), r);
            }
        }
        return map;
    }

    private static BigDecimal dec(String v) {
        return new BigDecimal(v);
    }

    private static void assertAmt(String expected, Row row) {
        assertEquals(0, dec(expected).compareTo(row.getBigDecimal("amt")), "amt of " + row.getLong("id"));
    }
}
