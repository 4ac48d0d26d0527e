// Stand-in for an open table of a session: rows to fill, put/get/delete by primary key, listeners.
package com.tibco.datagrid;

public class Table implements AutoCloseable {
    private final Session session;
    final Grid.TableDef def;

    Table(Session session, Grid.TableDef def) {
        this.session = session;
        this.def = def;
    }

    public Row createRow() {
        return new Row(def);
    }

    public void put(Row row) throws DataGridException {
        Row copy = row.copy();
        session.write(() -> def.put(copy));
    }

    /** The row with the primary key of the given one, or null. */
    public Row get(Row key) throws DataGridException {
        session.check();
        return def.get(key);
    }

    public void delete(Row key) throws DataGridException {
        Row copy = key.copy();
        session.write(() -> def.delete(copy));
    }

    public TableListener createTableListener(String filter, TableEventHandler handler) throws DataGridException {
        session.check();
        TableListener l = new TableListener(def, new Filter(filter), handler);
        def.listeners.add(l);
        return l;
    }

    @Override
    public void close() throws DataGridException {
    }
}
