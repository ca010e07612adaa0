package kd.fi.pa.enginealgox.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;

/**
 * Parameterised SQL for the model tables. A field x is column fx, and placeholders follow the
 * RowMeta order.
 */
public class SqlUtil {

    private SqlUtil() {
    }

    /**
     * insert into T (fa, fb) values (?, ?)
     */
    public static String getInsertSQL(RowMeta rowMeta, String tableName) {
        List<String> columns = new ArrayList<>();
        List<String> marks = new ArrayList<>();
        for (String field : rowMeta.getFieldNames()) {
            columns.add("f" + field);
            marks.add("?");
        }
        return "insert into " + tableName + " (" + String.join(", ", columns) + ") values ("
                + String.join(", ", marks) + ")";
    }

    /**
     * update T set fa = ?, fb = ? where fid = ?: every field but the last is set, and the last one
     * (id in every caller) is the key.
     */
    public static String getUpdateSQL(RowMeta rowMeta, String tableName) {
        String[] fields = rowMeta.getFieldNames();
        List<String> sets = new ArrayList<>(fields.length);
        for (int i = 0; i < fields.length - 1; i++) {
            sets.add("f" + fields[i] + " = ?");
        }
        return "update " + tableName + " set " + String.join(", ", sets) + " where f" + fields[fields.length - 1] + " = ?";
    }
}
