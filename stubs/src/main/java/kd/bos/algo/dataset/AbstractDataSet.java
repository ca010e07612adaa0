// Stand-in for the platform's AbstractDataSet: a DataSet over a list of value arrays in RowMeta order.
package kd.bos.algo.dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class AbstractDataSet implements DataSet {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int next;

    protected AbstractDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(rowMeta, rows.get(next++));
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(rowMeta, rows.subList(next, rows.size()));
    }

    @Override
    public DataSet select(String fields) {
        String[] names = Arrays.stream(fields.split(",")).map(String::trim).toArray(String[]::new);
        int[] indexes = Arrays.stream(names).mapToInt(rowMeta::getFieldIndex).toArray();
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : consume()) {
            Object[] values = new Object[indexes.length];
            for (int i = 0; i < indexes.length; i++) {
                values[i] = row[indexes[i]];
            }
            result.add(values);
        }
        return new ListDataSet(new RowMeta(Arrays.stream(indexes).mapToObj(rowMeta::getField).toArray(Field[]::new)), result);
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> result = new ArrayList<>(consume());
        int[] indexes = Arrays.stream(rowMeta.getFieldNames()).mapToInt(name -> other.getRowMeta().getFieldIndex(name, false)).toArray();
        for (Row row : other) {
            Object[] values = new Object[indexes.length];
            for (int i = 0; i < indexes.length; i++) {
                values[i] = indexes[i] < 0 ? null : row.get(indexes[i]);
            }
            result.add(values);
        }
        return new ListDataSet(rowMeta, result);
    }

    @Override
    public GroupedDataSet groupBy(String... fields) {
        return new GroupedDataSet(rowMeta, consume(), fields);
    }

    @Override
    public void close() {
        next = rows.size();
    }

    /** The rows not yet consumed; afterwards this set is used up. */
    private List<Object[]> consume() {
        List<Object[]> rest = rows.subList(next, rows.size());
        next = rows.size();
        return rest;
    }
}
