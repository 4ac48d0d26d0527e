// Stand-in for the data grid's column types.
package com.tibco.datagrid;

public enum ColumnType {
    LONG, DOUBLE, STRING, DATETIME, OPAQUE
}
