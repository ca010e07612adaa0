// Stand-in for the platform's RowX: the values of one DataSetX row, in RowMeta order.
package kd.bos.algox;

import java.io.Serializable;
import java.util.Arrays;

public class RowX implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object[] values;

    public RowX(int size) {
        this.values = new Object[size];
    }

    /** Wraps the given array (not copied). */
    public RowX(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public String getString(int index) {
        Object value = values[index];
        return value == null ? null : value.toString();
    }

    public RowX copy() {
        return new RowX(values.clone());
    }

    /** The backing array. */
    public Object[] values() {
        return values;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
