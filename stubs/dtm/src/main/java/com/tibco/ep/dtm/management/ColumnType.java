// Stand-in for the host platform's administration column types: how a column of a command's
// result table is typed.
package com.tibco.ep.dtm.management;

public enum ColumnType {
	STRING, BOOLEAN, INTEGER, LONG, DOUBLE, TIMESTAMP
}
