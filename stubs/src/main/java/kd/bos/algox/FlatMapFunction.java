// Stand-in for the platform's FlatMapFunction: emits any number of rows per input row.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class FlatMapFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract void flatMap(RowX rowX, Collector collector);

    /** The meta of the emitted rows; null means the input's meta. */
    public RowMeta getResultRowMeta() {
        return null;
    }
}
