// Stand-in for the platform's ListDataSet: a DataSet over rows held in a list.
package kd.bos.algo.dataset;

import java.util.List;

import kd.bos.algo.RowMeta;

public class ListDataSet extends AbstractDataSet {

    public ListDataSet(RowMeta rowMeta, List<Object[]> rows) {
        super(rowMeta, rows);
    }
}
