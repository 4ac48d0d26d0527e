// Stand-in for the rows a query found.
package com.tibco.datagrid;

import java.util.Iterator;
import java.util.List;

public class ResultSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows;

    ResultSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    /**
     * Does nothing here; the data grid API's close releases the result set's resources.
     */
    @Override
    public void close() throws DataGridException {
    }
}
