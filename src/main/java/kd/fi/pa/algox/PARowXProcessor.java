package kd.fi.pa.algox;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * Reads and writes the values of one row by field name. Created by PARowMetaBuilder.
 */
public class PARowXProcessor {

    private final RowMeta rowMeta;
    private final RowX rowX;

    PARowXProcessor(RowMeta rowMeta, RowX rowX) {
        this.rowMeta = rowMeta;
        this.rowX = rowX;
    }

    /**
     * @throws IllegalArgumentException when the meta has no such field
     */
    public Object getValue(String field) {
        return rowX.get(indexOf(field));
    }

    /**
     * @return the value, or null when the meta has no such field
     */
    public Object getValueSpecial(String field) {
        int index = rowMeta.getFieldIndex(field, false);
        return index < 0 ? null : rowX.get(index);
    }

    /**
     * Sets the value as given.
     *
     * @throws IllegalArgumentException when the meta has no such field
     */
    public PARowXProcessor updateValue(String field, Object value) {
        rowX.set(indexOf(field), value);
        return this;
    }

    /**
     * Sets the value converted to the field's data type (values parsed from JSON arrive as Integer
     * or String). Does nothing when the meta has no such field.
     */
    public PARowXProcessor updateValueSpecial(String field, Object value) {
        int index = rowMeta.getFieldIndex(field, false);
        if (index >= 0) {
            rowX.set(index, convert(value, rowMeta.getField(index).getDataType()));
        }
        return this;
    }

    /**
     * The live row: changes made to it show through this processor.
     */
    public RowX getRowX() {
        return rowX;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    private int indexOf(String field) {
        int index = rowMeta.getFieldIndex(field, false);
        if (index < 0) {
            throw new IllegalArgumentException("Row meta has no field " + field);
        }
        return index;
    }

    private static Object convert(Object value, DataType dataType) {
        if (value == null || value instanceof Date && dataType == DataType.DateType) {
            return value;
        }
        String text = value.toString().trim();
        if (dataType == DataType.StringType) {
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
        if (!(value instanceof Number) && text.isEmpty()) {
            return null;
        }
        if (dataType == DataType.LongType) {
            return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(text);
        } else if (dataType == DataType.IntegerType) {
            return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(text);
        } else if (dataType == DataType.BigDecimalType) {
            return value instanceof BigDecimal ? value : new BigDecimal(text);
        } else if (dataType == DataType.DateType) {
            if (value instanceof Number) {
                return new Date(((Number) value).longValue());
            }
            // "yyyy-MM-dd", or "yyyy-MM-dd HH:mm:ss[.f]"
            return text.length() <= 10 ? Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant())
                    : new Date(Timestamp.valueOf(text).getTime());
        }
        return value;
    }
}
