package kd.fi.pa.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.SeedLoader;

/**
 * Derivation rules on derivation.json: summary rows 1001 (cost centre 11, profit centre 20, 100, qty empty) and
 * 1002 (cost centre 12, profit centre 20, 40) of org 1, and 1003 of org 2. Execution 100: relationship
 * 11 -> 21, default 29, with the summary; 200: the same without default; 300: mapping table
 * pa_mt_ccpc (CC11 -> PC22 / RETAIL seq 2, CC11 -> PC21 / PARTNER seq 1, CC12 -> PCX with no base data and
 * no channel), defaults 29 and NONE for the free-text channel ch.
 */
class DerivationTest {

    @BeforeEach
    void load() {
        SeedLoader.load("derivation.json");
    }

    @Test
    void relationshipDerivesMappedOrDefaultAndSummarises() {
        assertEquals(1, PABusinessStarter.start(100L).getCode());
        assertEquals(List.of("1001 11 20 5 -100.00", "1001 11 21 4 100.00", "1002 12 20 5 -40.00", "1002 12 29 4 40.00"),
                rows("dm_detail", "execparentbillid"));
        assertEquals(List.of("1 11 20 1 0.00", "1 11 21 1 100.00", "1 12 20 1 0.00", "1 12 29 1 40.00", "2 11 20 1 7.00"),
                rows("dm", "org"));
    }

    @Test
    void relationshipWithoutDefaultSkipsUnmappedRows() {
        assertEquals(1, PABusinessStarter.start(200L).getCode());
        assertEquals(List.of("201 11 20 5 -100.00", "201 11 21 4 100.00"), rows("dm_detail", "subexeclogid"));
    }

    @Test
    void mappingTableTakesSmallestSeqAndDefaultWithoutBaseDataMatch() {
        assertEquals(1, PABusinessStarter.start(300L).getCode());
        assertEquals(List.of("1001 11 20 5 -100.00", "1001 11 21 4 100.00", "1002 12 20 5 -40.00", "1002 12 29 4 40.00"),
                rows("dm_detail", "execparentbillid"));
        assertEquals(List.of("NONE 12 29 4 40.00", "PARTNER 11 21 4 100.00", "X 11 20 5 -100.00", "X 12 20 5 -40.00"),
                rows("dm_detail", "ch"));
    }

    /** "first costcenter profitcenter datastatus amount" per row, sorted. */
    private static List<String> rows(String entity, String first) {
        List<String> result = new ArrayList<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("test", entity,
                "id," + first + ",costcenter,profitcenter,datastatus,amount", new QFilter[]{new QFilter("1", "=", 1)}, null)) {
            for (Row row : ds) {
                result.add(row.get(first) + " " + row.get("costcenter") + " " + row.get("profitcenter") + " "
                        + row.get("datastatus") + " " + row.getBigDecimal("amount").setScale(2));
            }
        }
        Collections.sort(result);
        return result;
    }
}
