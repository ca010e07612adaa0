// Stand-in for the platform's grouping of a DataSet: sums fields per group of equal key values.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.dataset.ListDataSet;

public class GroupedDataSet {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private final String[] groupFields;
    private final List<String> sumFields = new ArrayList<>();

    public GroupedDataSet(RowMeta rowMeta, List<Object[]> rows, String[] groupFields) {
        this.rowMeta = rowMeta;
        this.rows = rows;
        this.groupFields = groupFields;
    }

    public GroupedDataSet sum(String field) {
        sumFields.add(field);
        return this;
    }

    /**
     * One row per group, in order of first appearance: the group fields (values of the group's first
     * row), then each summed field as a BigDecimal (null values count as zero).
     */
    public DataSet finish() {
        int[] groupIndexes = Arrays.stream(groupFields).mapToInt(rowMeta::getFieldIndex).toArray();
        int[] sumIndexes = sumFields.stream().mapToInt(rowMeta::getFieldIndex).toArray();
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            List<Object> key = new ArrayList<>();
            for (int index : groupIndexes) {
                key.add(row[index] instanceof Number ? new BigDecimal(row[index].toString()).stripTrailingZeros() : row[index]);
            }
            Object[] result = groups.get(key);
            if (result == null) {
                result = new Object[groupIndexes.length + sumIndexes.length];
                for (int i = 0; i < groupIndexes.length; i++) {
                    result[i] = row[groupIndexes[i]];
                }
                Arrays.fill(result, groupIndexes.length, result.length, BigDecimal.ZERO);
                groups.put(key, result);
            }
            for (int i = 0; i < sumIndexes.length; i++) {
                Object value = row[sumIndexes[i]];
                if (value != null) {
                    result[groupIndexes.length + i] = ((BigDecimal) result[groupIndexes.length + i]).add(new BigDecimal(value.toString()));
                }
            }
        }
        Field[] fields = new Field[groupIndexes.length + sumIndexes.length];
        for (int i = 0; i < groupIndexes.length; i++) {
            fields[i] = rowMeta.getField(groupIndexes[i]);
        }
        for (int i = 0; i < sumIndexes.length; i++) {
            fields[groupIndexes.length + i] = new Field(sumFields.get(i), DataType.BigDecimalType);
        }
        return new ListDataSet(new RowMeta(fields), new ArrayList<>(groups.values()));
    }
}
