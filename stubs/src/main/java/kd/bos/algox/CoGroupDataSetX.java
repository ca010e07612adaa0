// Stand-in for the platform's CoGroupDataSetX: groups two sets by key pairs and hands each key's rows to a function.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CoGroupDataSetX {

    private final DataSetX left;
    private final DataSetX right;
    private final CoGroupFunction function;
    private final List<String> leftFields = new ArrayList<>();
    private final List<String> rightFields = new ArrayList<>();
    private DataSetX result;

    CoGroupDataSetX(DataSetX left, DataSetX right, CoGroupFunction function) {
        this.left = left;
        this.right = right;
        this.function = function;
    }

    /** Adds a key pair; call once per key field. */
    public CoGroupDataSetX on(String leftField, String rightField) {
        leftFields.add(leftField);
        rightFields.add(rightField);
        result = null;
        return this;
    }

    public DataSetX filter(String expression) {
        return result().filter(expression);
    }

    /**
     * Runs the function once per key found on either side (left keys first, in order of appearance),
     * on the first use only.
     */
    private DataSetX result() {
        if (result == null) {
            Map<List<Object>, List<RowX>> leftGroups = group(left, leftFields);
            Map<List<Object>, List<RowX>> rightGroups = group(right, rightFields);
            Map<List<Object>, Boolean> keys = new LinkedHashMap<>();
            leftGroups.keySet().forEach(key -> keys.put(key, true));
            rightGroups.keySet().forEach(key -> keys.put(key, true));
            List<RowX> rows = new ArrayList<>();
            for (List<Object> key : keys.keySet()) {
                function.coGroup(leftGroups.getOrDefault(key, new ArrayList<>()),
                        rightGroups.getOrDefault(key, new ArrayList<>()), rows::add);
            }
            result = left.with(function.getResultRowMeta(), rows);
        }
        return result;
    }

    /** Copies of the set's rows by key, in order of appearance. */
    static Map<List<Object>, List<RowX>> group(DataSetX dataSetX, List<String> fields) {
        int[] indexes = DataSetX.indexes(dataSetX.getRowMeta(), fields);
        Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
        for (RowX row : dataSetX.rows()) {
            groups.computeIfAbsent(DataSetX.keyOf(row, indexes), key -> new ArrayList<>()).add(row.copy());
        }
        return groups;
    }
}
