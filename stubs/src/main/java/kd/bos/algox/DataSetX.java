// Stand-in for the platform's DataSetX: an in-memory row set whose transforms run when they are built.
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DbOutput;

/**
 * Each transform runs once per row when it is called and gives a new set; the rows handed to a function
 * are copies, so a set never changes once built.
 */
public class DataSetX {

    private final JobSession session;
    private final RowMeta rowMeta;
    private final List<RowX> rows;

    DataSetX(JobSession session, RowMeta rowMeta, List<RowX> rows) {
        this.session = session;
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    List<RowX> rows() {
        return rows;
    }

    public DataSetX flatMap(FlatMapFunction function) {
        List<RowX> result = new ArrayList<>();
        for (RowX row : rows) {
            function.flatMap(row.copy(), result::add);
        }
        return with(function.getResultRowMeta(), result);
    }

    /** Rows mapped to null are dropped. */
    public DataSetX map(MapFunction function) {
        List<RowX> result = new ArrayList<>();
        for (RowX row : rows) {
            RowX mapped = function.map(row.copy());
            if (mapped != null) {
                result.add(mapped);
            }
        }
        return with(function.getResultRowMeta(), result);
    }

    /**
     * Keeps the rows matching "field = value": the field's value, as text, equals the literal (numbers
     * compare by value, so 1L matches "1").
     */
    public DataSetX filter(String expression) {
        int eq = expression.indexOf('=');
        int index = rowMeta.getFieldIndex(expression.substring(0, eq).trim());
        String literal = expression.substring(eq + 1).trim();
        List<RowX> result = new ArrayList<>();
        for (RowX row : rows) {
            Object value = key(row.get(index));
            String text = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
            if (text.equals(literal)) {
                result.add(row);
            }
        }
        return with(rowMeta, result);
    }

    public DataSetX select(String[] fields) {
        int[] indexes = Arrays.stream(fields).mapToInt(rowMeta::getFieldIndex).toArray();
        List<RowX> result = new ArrayList<>(rows.size());
        for (RowX row : rows) {
            Object[] values = new Object[indexes.length];
            for (int i = 0; i < indexes.length; i++) {
                values[i] = row.get(indexes[i]);
            }
            result.add(new RowX(values));
        }
        return with(new RowMeta(Arrays.stream(indexes).mapToObj(rowMeta::getField).toArray(Field[]::new)), result);
    }

    public DataSetX removeFields(String[] fields) {
        List<String> removed = Arrays.asList(fields);
        return select(Arrays.stream(rowMeta.getFieldNames()).filter(name -> !removed.contains(name)).toArray(String[]::new));
    }

    /** Appends the fields, each row taking the given value of each. */
    public DataSetX addFields(Field[] fields, Object[] values) {
        Field[] all = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFieldCount() + fields.length);
        System.arraycopy(fields, 0, all, rowMeta.getFieldCount(), fields.length);
        List<RowX> result = new ArrayList<>(rows.size());
        for (RowX row : rows) {
            Object[] rowValues = Arrays.copyOf(row.values(), all.length);
            System.arraycopy(values, 0, rowValues, rowMeta.getFieldCount(), fields.length);
            result.add(new RowX(rowValues));
        }
        return with(new RowMeta(all), result);
    }

    /** The rows of this set, then those of the other with its values taken by this set's field names. */
    public DataSetX union(DataSetX other) {
        List<RowX> result = new ArrayList<>(rows);
        String[] names = rowMeta.getFieldNames();
        int[] indexes = Arrays.stream(names).mapToInt(name -> other.rowMeta.getFieldIndex(name, false)).toArray();
        for (RowX row : other.rows) {
            Object[] values = new Object[indexes.length];
            for (int i = 0; i < indexes.length; i++) {
                values[i] = indexes[i] < 0 ? null : row.get(indexes[i]);
            }
            result.add(new RowX(values));
        }
        return with(rowMeta, result);
    }

    /** Registers the output; it runs when the session commits. */
    public void output(DbOutput output) {
        session.addOutput(this, output);
    }

    public CoGroupDataSetX coGroup(DataSetX other, CoGroupFunction function) {
        return new CoGroupDataSetX(this, other, function);
    }

    public JoinDataSetX leftJoin(DataSetX other) {
        return new JoinDataSetX(this, other);
    }

    public GroupedDataSetX groupBy(String[] fields) {
        return new GroupedDataSetX(this, fields);
    }

    /** A set of this session; a null meta stands for this set's meta. */
    DataSetX with(RowMeta meta, List<RowX> result) {
        return new DataSetX(session, meta != null ? meta : rowMeta, result);
    }

    /** The values of the given fields as a key; numbers compare by value (Integer 1 equals Long 1). */
    static List<Object> keyOf(RowX row, int[] indexes) {
        List<Object> key = new ArrayList<>(indexes.length);
        for (int index : indexes) {
            key.add(key(row.get(index)));
        }
        return key;
    }

    static Object key(Object value) {
        return value instanceof Number ? new BigDecimal(value.toString()).stripTrailingZeros() : value;
    }

    static int[] indexes(RowMeta rowMeta, List<String> fields) {
        return fields.stream().mapToInt(rowMeta::getFieldIndex).toArray();
    }
}
