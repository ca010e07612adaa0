package kd.fi.pa.engine.warpper;

import java.util.List;

import kd.bos.algo.dataset.AbstractDataSet;

/**
 * A DataSet over rows already read from another data set, in the column order of that data set's
 * row meta. The source may be closed once this is built.
 */
public class RawDataToDataSetWrapper extends AbstractDataSet {

    /**
     * @param entityNumber the entity the rows were read from (not needed by the rows themselves)
     */
    public RawDataToDataSetWrapper(String entityNumber, AbstractDataSet source, List<Object[]> rows) {
        super(source.getRowMeta(), rows);
    }
}
