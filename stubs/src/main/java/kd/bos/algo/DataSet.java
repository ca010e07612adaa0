// Stand-in for the platform's DataSet: a one-pass, in-memory row set; iterating consumes it.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    /** The data set itself: iterating it consumes its rows. */
    @Override
    default Iterator<Row> iterator() {
        return this;
    }

    RowMeta getRowMeta();

    /** A data set over the rows not yet consumed, iterated independently of this one. */
    DataSet copy();

    /** The remaining rows reduced to the given fields ("a,b"). */
    DataSet select(String fields);

    /** The remaining rows of this set and then of the other, the other's values taken by field name. */
    DataSet union(DataSet other);

    /** Groups the remaining rows by the given fields (none: one group of all rows). */
    GroupedDataSet groupBy(String... fields);

    @Override
    void close();
}
