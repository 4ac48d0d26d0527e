// Stand-in for a listener on a table's changes (rows matching its filter); close() stops it.
package com.tibco.datagrid;

public class TableListener implements AutoCloseable {
    final Grid.TableDef table;
    final Filter filter;
    final TableEventHandler handler;

    TableListener(Grid.TableDef table, Filter filter, TableEventHandler handler) {
        this.table = table;
        this.filter = filter;
        this.handler = handler;
    }

    @Override
    public void close() throws DataGridException {
        table.listeners.remove(this);
    }
}
