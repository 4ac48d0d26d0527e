// Stand-in for the result of a batched put/get/delete: one entry per row given (for gets, the row found or null).
package com.tibco.datagrid;

import java.util.List;

public class BatchResult implements AutoCloseable {
    private final List<Row> rows;

    BatchResult(List<Row> rows) {
        this.rows = rows;
    }

    public int getSize() {
        return rows.size();
    }

    public boolean allSucceeded() {
        return true;
    }

    public Row getRow(int index) {
        return rows.get(index);
    }

    @Override
    public void close() {
    }
}
