// Stand-in for a data grid row: column values of a table's columns, type-checked on set, and a time to live.
package com.tibco.datagrid;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {
    final Grid.TableDef table;
    final Map<String, Object> values = new LinkedHashMap<>();
    long ttl = -1;

    Row(Grid.TableDef table) {
        this.table = table;
    }

    Row copy() {
        Row r = new Row(table);
        r.values.putAll(values);
        r.ttl = ttl;
        return r;
    }

    private void set(String column, ColumnType type, Object value) throws DataGridException {
        ColumnType actual = table.columns.get(column);
        if (actual == null) {
            throw new DataGridException("Table " + table.name + " has no column " + column);
        }
        if (actual != type) {
            throw new DataGridException("Column " + column + " of table " + table.name + " is " + actual + ", not " + type);
        }
        values.put(column, value);
    }

    private Object get(String column, ColumnType type) throws DataGridException {
        if (!isColumnSet(column)) {
            throw new DataGridException("Column " + column + " is not set");
        }
        if (table.columns.get(column) != type) {
            throw new DataGridException("Column " + column + " of table " + table.name + " is not " + type);
        }
        return values.get(column);
    }

    public boolean isColumnSet(String column) throws DataGridException {
        return values.get(column) != null;
    }

    public void setLong(String column, long value) throws DataGridException {
        set(column, ColumnType.LONG, value);
    }

    public long getLong(String column) throws DataGridException {
        return (Long) get(column, ColumnType.LONG);
    }

    public void setDouble(String column, double value) throws DataGridException {
        set(column, ColumnType.DOUBLE, value);
    }

    public double getDouble(String column) throws DataGridException {
        return (Double) get(column, ColumnType.DOUBLE);
    }

    public void setString(String column, String value) throws DataGridException {
        set(column, ColumnType.STRING, value);
    }

    public String getString(String column) throws DataGridException {
        return (String) get(column, ColumnType.STRING);
    }

    public void setOpaque(String column, byte[] value) throws DataGridException {
        set(column, ColumnType.OPAQUE, value == null ? null : value.clone());
    }

    public byte[] getOpaque(String column) throws DataGridException {
        return ((byte[]) get(column, ColumnType.OPAQUE)).clone();
    }

    public void setDateTime(String column, TibDateTime value) throws DataGridException {
        set(column, ColumnType.DATETIME, value == null ? null : value.toMillis());
    }

    public TibDateTime getDateTime(String column) throws DataGridException {
        TibDateTime t = new TibDateTime();
        t.setFromMillis((Long) get(column, ColumnType.DATETIME));
        return t;
    }

    public void setTTL(long millis) throws DataGridException {
        ttl = millis;
    }

    public void clear() {
        values.clear();
    }

    /**
     * Only clears the values, so the row stays usable; in the data grid API destroy releases the
     * row, which must not be used afterwards.
     */
    public void destroy() throws DataGridException {
        values.clear();
    }

    @Override
    public String toString() {
        return table.name + values;
    }
}
