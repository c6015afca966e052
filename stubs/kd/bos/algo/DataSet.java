// Stand-in for the host platform (kd.bos), written from this project's own calls; not the host's code.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

/** The rows of a query. */
public class DataSet implements AutoCloseable, Iterable<Row> {
    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
    }
}
