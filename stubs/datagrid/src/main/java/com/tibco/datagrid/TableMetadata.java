// Stand-in for a table's metadata: name, columns and their types, primary index (the key columns), default TTL.
package com.tibco.datagrid;

public class TableMetadata {
    private final Grid.TableDef table;

    TableMetadata(Grid.TableDef table) {
        this.table = table;
    }

    public String getName() {
        return table.name;
    }

    public String getPrimaryIndexName() {
        return "_primary";
    }

    public String[] getIndexNames() {
        return new String[] { getPrimaryIndexName() };
    }

    public String[] getColumnNames() {
        return table.columns.keySet().toArray(new String[0]);
    }

    public ColumnType getColumnType(String column) {
        return table.columns.get(column);
    }

    public long getDefaultTTL() {
        return table.defaultTTL;
    }
}
