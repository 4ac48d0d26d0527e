// Stand-in for the data grid's unchecked exception (bad arguments, wrong column types).
package com.tibco.datagrid;

public class DataGridRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DataGridRuntimeException(String message) {
        super(message);
    }
}
