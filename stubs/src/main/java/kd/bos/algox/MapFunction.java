// Stand-in for the platform's MapFunction: maps each row to one row (null drops it).
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract RowX map(RowX rowX);

    /** The meta of the emitted rows; null means the input's meta. */
    public RowMeta getResultRowMeta() {
        return null;
    }
}
