// Stand-in for the platform's CoGroupFunction: handles the rows of both sides that share one key.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class CoGroupFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract void coGroup(Iterable<RowX> left, Iterable<RowX> right, Collector collector);

    /** The meta of the emitted rows; null means the left input's meta. */
    public RowMeta getResultRowMeta() {
        return null;
    }
}
