// Stand-in for the data grid's checked exception.
package com.tibco.datagrid;

public class DataGridException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataGridException(String message) {
        super(message);
    }
}
