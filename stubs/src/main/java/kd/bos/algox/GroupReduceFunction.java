// Stand-in for the platform's GroupReduceFunction: reduces the rows of one group.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    /** The meta of the emitted rows; null means the input's meta. */
    public RowMeta getResultRowMeta() {
        return null;
    }
}
