// Stand-in for the platform's RowMeta: the ordered fields of the rows of a data set.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RowMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Field[] fields;
    private final Map<String, Integer> indexes = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = fields.length - 1; i >= 0; i--) {
            indexes.put(fields[i].getName(), i);
        }
    }

    public RowMeta(String[] names, DataType[] types) {
        this(fieldsOf(names, types));
    }

    private static Field[] fieldsOf(String[] names, DataType[] types) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
        return fields;
    }

    /**
     * @throws IllegalArgumentException when there is no such field
     */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /**
     * The index of the (first) field of that name; -1 when there is none and failOnMissing is false.
     */
    public int getFieldIndex(String name, boolean failOnMissing) {
        Integer index = indexes.get(name);
        if (index == null && failOnMissing) {
            throw new IllegalArgumentException("No field " + name + " in " + Arrays.toString(getFieldNames()));
        }
        return index == null ? -1 : index;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
