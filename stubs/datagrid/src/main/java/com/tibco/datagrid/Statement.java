// Stand-in for a prepared query: SELECT * | columns FROM table [WHERE filter].
package com.tibco.datagrid;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Statement implements AutoCloseable {
    private static final Pattern SELECT = Pattern.compile("(?is)\\s*select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+?))?\\s*;?\\s*");
    private final Session session;
    private final Grid.TableDef table;
    private final List<String> columns = new ArrayList<>();
    private final Filter filter;

    Statement(Session session, String sql) throws DataGridException {
        this.session = session;
        Matcher m = SELECT.matcher(sql == null ? "" : sql);
        if (!m.matches()) {
            throw new DataGridException("Unsupported statement: " + sql);
        }
        table = session.connection.grid.table(m.group(2));
        if (!m.group(1).trim().equals("*")) {
            for (String c : m.group(1).split(",")) {
                String column = c.trim();
                if (!table.columns.containsKey(column)) {
                    throw new DataGridException("Table " + table.name + " has no column " + column);
                }
                columns.add(column);
            }
        }
        filter = new Filter(m.group(3));
    }

    public ResultSet executeQuery(Properties properties) throws DataGridException {
        session.check();
        List<Row> rows = table.select(filter);
        if (!columns.isEmpty()) {
            for (Row r : rows) {
                r.values.keySet().retainAll(columns);
            }
        }
        return new ResultSet(rows);
    }

    /**
     * Does nothing, so the statement can still be run; in the data grid API close releases the
     * statement, which cannot be used afterwards.
     */
    @Override
    public void close() throws DataGridException {
    }
}
