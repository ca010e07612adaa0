/*
 * Runs whole executions from starter.json and checks the execution log, the rule logs, the result
 * entries and the st and st_detail rows. Each test reloads the seed and calls
 * PABusinessStarter.start. The two lock tests first hold a DLock on a key that the run needs. The
 * amounts helpers read one measure per row id, and assertAmt compares it ignoring scale. In these
 * expectations, status "2" is success, "3" is failure and "0" is not run.
 */
package kd.fi.pa.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.SeedLoader;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.task.BusinessTaskResult;
import kd.fi.pa.helper.DLockHelper;

/**
 * Whole executions on starter.json (period 2026-02; cc 201 also holds 70 in 2026-01; ytd is amt's year
 * total): execution 1 runs a fixed-ratio allocation of cc 100 (1000) to cc 201 (60%) and 202 (40%) with
 * the summary, then a rule of type "C"; execution 2 runs the same allocation, then an account-amount
 * allocation on a model with no account dimension, then a "C" rule.
 */
class PABusinessStarterTest {

    @BeforeEach
    void load() {
        SeedLoader.load("starter.json");
    }

    @Test
    void executionRunsItsRulesInOrderAndLogsSuccess() {
        // Execution 1 runs both of its rules in order.
        BusinessTaskResult result = PABusinessStarter.start(1L);
        assertEquals(1L, result.getCode());
        assertEquals("2", doc("pa_executionlog", 1L).getString("status"));
        assertEquals("2", doc("pa_ruleexecutionlog", 11L).getString("status"));
        assertEquals("2", doc("pa_ruleexecutionlog", 12L).getString("status"));
        DynamicObject[] entries = resultEntries(1L);
        assertEquals(1, entries.length);
        assertTrue(entries[0].getBoolean("success"));
        // Fixed-ratio allocation writes three detail rows: two receiver rows (cc 201 and cc 202)
        // plus the offset row for sender cc 100.
        assertEquals(3, amounts("st_detail", 1L).size());
        Map<Long, BigDecimal> summary = amounts("st", null);
        assertAmt("0", summary.get(1001L));
        // Summary 1001 drops to 1000 - 1000 = 0. Summary 1002 becomes its own 50 plus the 60%
        // share of 1000, so 50 + 600 = 650.
        assertAmt("650", summary.get(1002L));
        assertEquals(4, summary.size());
    }

    @Test
    void failedRuleRollsBackAndSkipsTheRest() {
        BusinessTaskResult result = PABusinessStarter.start(2L);
        assertEquals(0L, result.getCode());
        // The second rule runs on a model with no account dimension, and it fails with this
        // message.
        assertEquals("account is null", result.getMsg());
        DynamicObject log = doc("pa_executionlog", 2L);
        assertEquals("3", log.getString("status"));
        assertEquals("account is null", log.getString("message"));
        // Rule log 21 still shows success, but its rows are rolled back along with the failed
        // rule's. Rule 22 is marked failed, and rule 23 is never run.
        assertEquals("2", doc("pa_ruleexecutionlog", 21L).getString("status"));
        assertEquals("3", doc("pa_ruleexecutionlog", 22L).getString("status"));
        assertEquals("0", doc("pa_ruleexecutionlog", 23L).getString("status"));
        assertEquals(false, resultEntries(2L)[0].getBoolean("success"));
        assertEquals(0, amounts("st_detail", 2L).size());
        Map<Long, BigDecimal> summary = amounts("st", null);
        // Because of the rollback, the summary keeps its seed amounts of 1000 and 50.
        assertAmt("1000", summary.get(1001L));
        assertAmt("50", summary.get(1002L));
        Map<Long, BigDecimal> ytd = amounts("st", null, "ytd");
        assertAmt("1000", ytd.get(1001L));
        // The ytd for 1002 is 70 from 2026-01 plus 50 = 120.
        assertAmt("120", ytd.get(1002L));
    }

    @Test
    void heldExecutionLockFailsTheExecution() {
        String key = PABusinessStarter.getLockKey(ExecutionLogDTO.load(1L));
        // The execution's own lock key is held under the name "test holder", so start cannot take
        // it. Closing the lock at the end of the block keeps the next test from being blocked.
        try (DLock lock = DLock.create(key, "test holder")) {
            assertTrue(lock.tryLock(0L));
            BusinessTaskResult result = PABusinessStarter.start(1L);
            assertEquals(0L, result.getCode());
            // The failure message must name the holder.
            assertTrue(result.getMsg().contains("tryLock error") && result.getMsg().contains("test holder"), result.getMsg());
            assertLockFailureLogged(result.getMsg());
        }
    }

    @Test
    void heldModelLockFailsTheExecution() {
        // This holds the model lock that the run needs for st_detail.
        try (DLock lock = DLock.create(DLockHelper.getKey("st_detail"), "model query")) {
            assertTrue(lock.tryLock(0L));
            BusinessTaskResult result = PABusinessStarter.start(1L);
            assertEquals(0L, result.getCode());
            assertTrue(result.getMsg().startsWith("model lock key:"), result.getMsg());
            assertLockFailureLogged(result.getMsg());
        }
    }

    /**
     * Both lock failures must leave the same record. The execution is failed with the lock
     * message, rule 11 is not run, the result entry is unsuccessful, and no detail row of any
     * execution is written.
     */
    private void assertLockFailureLogged(String msg) {
        assertEquals("3", doc("pa_executionlog", 1L).getString("status"));
        assertEquals(msg, doc("pa_executionlog", 1L).getString("message"));
        assertEquals("0", doc("pa_ruleexecutionlog", 11L).getString("status"));
        assertEquals(false, resultEntries(1L)[0].getBoolean("success"));
        assertEquals(0, amounts("st_detail", null).size());
    }

    private static DynamicObject doc(String entity, Long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    private static DynamicObject[] resultEntries(Long executionLogId) {
        // Loads the result entries of one execution, filtered by their executionlog link.
        return BusinessDataServiceHelper.load("pa_executionresult", "id",
                new QFilter[]{new QFilter("executionlog", "=", executionLogId)});
    }

    private static Map<Long, BigDecimal> amounts(String entity, Long execLogId) {
        return amounts(entity, execLogId, "amt");
    }

    /** id -> measure of the entity's rows, only those of the execution when execLogId is given. */
    private static Map<Long, BigDecimal> amounts(String entity, Long execLogId, String measure) {
        // The filter "1 = 1" matches every row when no execution is given.
        QFilter filter = execLogId == null ? new QFilter("1", "=", 1) : new QFilter("execlogid", "=", execLogId);
        Map<Long, BigDecimal> amounts = new HashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("test", entity, "id," + measure, new QFilter[]{filter}, null)) {
            for (Row row : ds) {
                // Rows are keyed by id, so a second row with the same id would replace the first.
                amounts.put(row.getLong("id"), row.getBigDecimal(measure));
            }
        }
        return amounts;
    }

    private static void assertAmt(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "650" equals 650.00. If the row is missing, actual is null
        // and compareTo throws an exception instead of failing the assertion.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "amt " + actual);
    }
}
