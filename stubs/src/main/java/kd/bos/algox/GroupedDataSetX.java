// Stand-in for the platform's grouping of a DataSetX: hands the rows of each key to a reduce function.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

public class GroupedDataSetX {

    private final DataSetX dataSetX;
    private final String[] fields;

    GroupedDataSetX(DataSetX dataSetX, String[] fields) {
        this.dataSetX = dataSetX;
        this.fields = fields;
    }

    /** Runs the function once per group, in order of first appearance. */
    public DataSetX reduceGroup(GroupReduceFunction function) {
        List<RowX> rows = new ArrayList<>();
        for (List<RowX> group : CoGroupDataSetX.group(dataSetX, List.of(fields)).values()) {
            function.reduce(group, rows::add);
        }
        return dataSetX.with(function.getResultRowMeta(), rows);
    }
}
