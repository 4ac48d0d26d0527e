/*
 * Builds one prepared CQL SELECT for the configured table and runs it once for each input tuple,
 * emitting each returned row and then a null-row end marker. The selected columns come from the
 * "row" field of output port 0, and the WHERE placeholders come from the select operator's where
 * sub-tuple schema. ORDER BY, LIMIT and ALLOW FILTERING are added from operator settings.
 * Preparation is lazy: processTuple calls cacheFields until a statement exists. Column metadata
 * cached in colMD during preparation is later used to convert where values to Cassandra types.
 */
package com.melnodor.sb.operator.cassandra;

import com.datastax.driver.core.AbstractTableMetadata;
import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.ColumnMetadata;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

/**
 * A {@link CassandraBase} helper that handles tuples for the {@link CassandraSelect} operator, providing
 * SELECT functionality.
 */
public class SelectHelper extends CRUDHelper {
    
    /** The Select adapter reference */
    private CassandraSelect selectAdapter = null;
    
    @Override
    public void init(CassandraBase owner) throws StreamBaseException {
        super.init(owner);
        // The cast requires this helper to be owned by a CassandraSelect operator.
        this.selectAdapter = (CassandraSelect)owner;
    }

    /**
     * Example: row fields a and b, where fields id and a list-typed day, order-by "b", and limit
     * 10 give "SELECT a,b FROM ks.tbl WHERE id = ? AND day IN ? ORDER BY b" followed by the order
     * text and "LIMIT 10".
     */
    @Override
    protected void cacheFields() {
        // If the connection has not been established yet, then we do not bind
        if (!mgr.isConnected(owner.getClusterID())) {
            return;
        }
        
        final AbstractTableMetadata tblMD = getMetadata();
        if (tblMD == null) {
            return;
        }

        Schema columnFields = null;
        try {
            // The selected columns are exactly the fields of the output schema's "row" sub-tuple,
            // in schema order.
            columnFields = adapter.getOutputSchema(0).getField("row").getSchema();
        } catch (Throwable t) {
            // leave columnFields null
        }
        Schema whereFields = null;
        final String obFields = this.selectAdapter.getOrderBy();
        final CassandraSelect.Order order = this.selectAdapter.getOrder();
        
        StringBuilder sb = new StringBuilder();
        // Create a select statement to match the fields
        sb.append("SELECT ");
        for (int i = 0; i < columnFields.getFieldCount(); i++) {
            if (i != 0) {
                sb.append(",");
            }
            sb.append(columnFields.getField(i).getName());
            // Cache the MD for the column field
            final ColumnMetadata col = tblMD.getColumn(columnFields.getField(i).getName());
            if (col != null) {
                colMD.put(columnFields.getField(i).getName(), col);
            } else {
                logger.warn(String.format("Could not find Cassandra column named %s in table %s.%s",
                                          columnFields.getField(i).getName(), adapter.getKeyspace(),
                                          adapter.getTableName()));
            }
        }
        sb.append(" FROM ");
        sb.append(adapter.getKeyspace());
        sb.append(".");
        sb.append(adapter.getTableName());
        sb.append(" WHERE ");
        whereFields = this.selectAdapter.whereField.getSchema();
        // A list-typed where field becomes "IN ?", so one bound list matches several values; every
        // other type becomes "= ?".
        for (int i = 0; i < whereFields.getFieldCount(); i++) {
            final Schema.Field f = whereFields.getField(i);
            if (i != 0) {
                sb.append(" AND ");
            }
            sb.append(whereFields.getField(i).getName());
            if (f.getDataType() == DataType.LIST) {
                sb.append(" IN ?");
            } else {
                sb.append(" = ?");
            }
            // Cache the MD for the where field
            final ColumnMetadata col = tblMD.getColumn(f.getName());
            if (col != null) {
                colMD.put(f.getName(), col);
            } else {
                logger.warn(String.format("Could not find Cassandra column named %s in table %s.%s",
                                          f.getName(), adapter.getKeyspace(),
                                          adapter.getTableName()));
            }
        }
        
        if ((obFields != null) && !obFields.trim().isEmpty()) {
            sb.append(" ORDER BY ");
            // The order-by setting is split on commas, and blank entries are skipped. Example: "a,
            // ,b" becomes "ORDER BY a, b", and the single order direction is appended once after
            // the last name.
            final String[] fieldNames = obFields.split(",");
            boolean needsComma = false;
            for (int i = 0; i < fieldNames.length; i++) {
                if ((fieldNames[i] == null) || fieldNames[i].trim().isEmpty()) {
                    // skip
                    continue;
                }
                if (needsComma) {
                    sb.append(", ");
                }
                sb.append(fieldNames[i].trim());
                needsComma = true;
            }
            sb.append(" ");
            sb.append(order.toString());
        }
        // A limit of 0 leaves the LIMIT clause out entirely.
        if (this.selectAdapter.getLimit() != 0) {
            sb.append(" LIMIT ");
            sb.append(this.selectAdapter.getLimit());
        }
        if (this.selectAdapter.getAllowFiltering()) {
            sb.append(" ALLOW FILTERING");
        }
        
        // A failure while preparing is only logged; processTuple then finds no statement and drops
        // the tuple.
        try {
            final Session session = mgr.getSession(owner.getClusterID());
            if (session != null) {
                prepareStatement(session, sb.toString());
            }
        } catch (Throwable t) {
            logger.error("Error creating PreparedStatement", t);
        }
    }
 
    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        final Session session = mgr.getSession(owner.getClusterID());
        if (session == null) {
            owner.sendStatus("Error", "Not connected");
            return;
        }
        
        // Assemble the query and execute it.
        if (stmt == null) {
            // This retries preparation on each tuple until the connection and table metadata are
            // available.
            cacheFields();
            if (stmt == null) {
                // cannot prime stmt
                return;
            }
        }

        final BoundStatement bs = stmt.bind();

        if (tuple.isNull(this.selectAdapter.whereField)) {
            owner.sendStatus("Error", 
                    "Field '" + this.selectAdapter.whereField.getName() 
                    + "' must not be null");
            return;
        }

        // Values are indexed like the where fields, so position i fills the i-th WHERE placeholder
        // written by cacheFields.
        final Tuple whereTuple = tuple.getTuple(this.selectAdapter.whereField);
        final Schema.Field[] fields = whereTuple.getSchema().getFields();
        final Object[] values = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            final Schema.Field f = fields[i];
            // A null where value, or a field without cached column metadata, leaves null at that
            // position, so null is bound for that placeholder.
            if (!whereTuple.isNull(f)) {
                final ColumnMetadata col = colMD.get(f.getName());
                if (col != null) {
                    // The converter is chosen by the field's complete data type and produces a
                    // value for the column's Cassandra type.
                    final Object obj = FieldConverter.converters.get(f.getCompleteDataType()).
                        toCassandraField(whereTuple, f, col.getType());
                    values[i] = obj;
                }
            }
        }
        try {
            // Binding errors are sent as a status, and the query is not run for this tuple.
            bs.bind(values);
        } catch (Throwable t) {
            owner.sendStatus("Error", "Could not bind values to prepared statement", 
                    t.getLocalizedMessage());
            return;
        }
        
        try {
            final ResultSet rs = session.execute(bs);

            // Each row is emitted as it is iterated; the null-row emit after the loop marks the
            // end of the results.
            for (Row row : rs) {
                emitRow(tuple, rs, row);
            }

            // Now send a control tuple to indicate the end of the results.
            emitRow(tuple, rs, null);

        } catch (Throwable t) {
            owner.sendStatus("Error", "Could not execute query", 
                    t.getLocalizedMessage());
        }
    }
}
