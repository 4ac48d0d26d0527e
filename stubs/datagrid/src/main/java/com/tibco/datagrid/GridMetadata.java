// Stand-in for a data grid's metadata: its name, version and tables.
package com.tibco.datagrid;

public class GridMetadata {
    private final Grid grid;

    GridMetadata(Grid grid) {
        this.grid = grid;
    }

    public String getGridName() {
        return grid.name;
    }

    public String getVersion() {
        return Grid.VERSION;
    }

    public String[] getTableNames() {
        return grid.tables.keySet().toArray(new String[0]);
    }

    public TableMetadata getTableMetadata(String name) throws DataGridException {
        return new TableMetadata(grid.table(name));
    }
}
