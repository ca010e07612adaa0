// Stand-in for the platform's Row: one row of a DataSet, read by field name or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    public Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    /**
     * @throws IllegalArgumentException when the row has no such field
     */
    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : ((Number) value).longValue();
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
