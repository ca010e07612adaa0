// Stand-in for the platform's left join of two DataSetX: every left row with each matching right row.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class JoinDataSetX {

    private final DataSetX left;
    private final DataSetX right;
    private final List<String> leftFields = new ArrayList<>();
    private final List<String> rightFields = new ArrayList<>();

    JoinDataSetX(DataSetX left, DataSetX right) {
        this.left = left;
        this.right = right;
    }

    /** Adds a key pair; call once per key field. */
    public JoinDataSetX on(String leftField, String rightField) {
        leftFields.add(leftField);
        rightFields.add(rightField);
        return this;
    }

    /**
     * One row per matching pair, and one per unmatched left row with empty right values; the row holds
     * the given left fields, then the given right fields.
     */
    public DataSetX select(String[] leftSelect, String[] rightSelect) {
        RowMeta leftMeta = left.getRowMeta();
        RowMeta rightMeta = right.getRowMeta();
        int[] leftKeys = DataSetX.indexes(leftMeta, leftFields);
        int[] leftIndexes = DataSetX.indexes(leftMeta, List.of(leftSelect));
        int[] rightIndexes = DataSetX.indexes(rightMeta, List.of(rightSelect));
        Map<List<Object>, List<RowX>> rightGroups = CoGroupDataSetX.group(right, rightFields);
        List<RowX> rows = new ArrayList<>();
        for (RowX leftRow : left.rows()) {
            List<RowX> matches = rightGroups.get(DataSetX.keyOf(leftRow, leftKeys));
            for (int m = 0; m < (matches == null ? 1 : matches.size()); m++) {
                Object[] values = new Object[leftIndexes.length + rightIndexes.length];
                for (int i = 0; i < leftIndexes.length; i++) {
                    values[i] = leftRow.get(leftIndexes[i]);
                }
                for (int i = 0; matches != null && i < rightIndexes.length; i++) {
                    values[leftIndexes.length + i] = matches.get(m).get(rightIndexes[i]);
                }
                rows.add(new RowX(values));
            }
        }
        Field[] fields = new Field[leftIndexes.length + rightIndexes.length];
        for (int i = 0; i < leftIndexes.length; i++) {
            fields[i] = leftMeta.getField(leftIndexes[i]);
        }
        for (int i = 0; i < rightIndexes.length; i++) {
            fields[leftIndexes.length + i] = rightMeta.getField(rightIndexes[i]);
        }
        return left.with(new RowMeta(fields), rows);
    }
}
