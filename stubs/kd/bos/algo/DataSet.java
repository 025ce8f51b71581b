// Stand-in for the form platform: a cursor over query rows.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {

    RowMeta getRowMeta();

    /** An independent cursor over the same rows, from their start. */
    DataSet copy();

    /** Groups the rows by these fields (one row per distinct key when finished). */
    GroupbyDataSet groupBy(String[] fields);

    @Override
    void close();
}
