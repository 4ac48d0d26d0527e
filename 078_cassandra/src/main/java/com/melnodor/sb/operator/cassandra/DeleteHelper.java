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
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;

import java.util.ArrayList;

/**
 * A {@link CassandraBase} helper that handles tuples for the {@link CassandraDelete} operator, providing
 * DELETE functionality.
 */
public class DeleteHelper extends CRUDHelper {
    
    /** The Delete adapter reference */
    private CassandraDelete deleteAdapter = null;
    
    /**
     * Keeps a typed reference to the owner so the delete-specific where, if and timestamp fields
     * can be read. The owner must be a CassandraDelete or this cast fails.
     */
    @Override
    public void init(CassandraBase owner) throws StreamBaseException {
        super.init(owner);
        this.deleteAdapter = (CassandraDelete)owner;
    }

    /**
     * Builds and prepares the DELETE statement from the where and if sub-tuple schemas.
     * Placeholders run the timestamp, then where fields, then if fields, and processTuple must
     * bind values in that same order. Example: where fields id and day, if field state, and a
     * timestamp field give "DELETE FROM ks.tbl USING TIMESTAMP ? WHERE id = ? AND day = ? IF
     * state = ?".
     */
    @Override
    protected void cacheFields() throws StreamBaseException {
        // If the connection has not been established yet, then we do not bind
        if (!mgr.isConnected(owner.getClusterID())) {
            // Returning here leaves no statement prepared, so processTuple calls this again on a
            // later tuple.
            return;
        }
        
        final AbstractTableMetadata tblMD = getMetadata();
        if (tblMD == null) {
            return;
        }

        // Create a delete cql statement to match the fields
        String ifExists = "";
        final Schema whereFields = this.deleteAdapter.whereField.getSchema();
        Schema ifFields = null;
        if (this.deleteAdapter.ifField != null) {
            ifFields = this.deleteAdapter.ifField.getSchema();
        } else if (this.deleteAdapter.getIfExists()) {
            ifExists = " IF EXISTS";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ");
        sb.append(adapter.getKeyspace());
        sb.append(".");
        sb.append(adapter.getTableName());
        if (this.deleteAdapter.tsField != null) {
            sb.append(" USING TIMESTAMP ?");
        }
        sb.append(" WHERE ");
        for (int i = 0; i < whereFields.getFieldCount(); i++) {
            if (i != 0) {
                sb.append(" AND ");
            }
            final Schema.Field f = whereFields.getField(i);
            sb.append(f.getName());
            // A list-typed where field matches any of its elements, so the whole list is bound to
            // a single IN placeholder.
            if (f.getDataType() == DataType.LIST) {
                sb.append(" IN ?");
            } else {
                sb.append(" = ?");
            }
            // Cache the MD for the where field
            final ColumnMetadata col = tblMD.getColumn(whereFields.getField(i).getName());
            if (col != null) {
                colMD.put(f.getName(), col);
            } else {
                // A missing column is only logged. Its name still goes into the CQL, but no
                // metadata is cached for it.
                logger.warn(String.format("Could not find Cassandra column named %s in table %s.%s",
                                          f.getName(), adapter.getKeyspace(),
                                          adapter.getTableName()));
            }
        }
        
        if (ifFields != null) {
            sb.append(" IF ");
            for (int i = 0; i < ifFields.getFieldCount(); i++) {
                final Schema.Field f = ifFields.getField(i);
                if (i != 0) {
                    sb.append(" AND ");
                }
                sb.append(f.getName());
                sb.append(" = ?");
                // Cache the MD for the condition field
                final ColumnMetadata col = tblMD.getColumn(f.getName());
                if (col != null) {
                    colMD.put(f.getName(), col);
                } else {
                    logger.warn(String.format("Could not find Cassandra column named %s in table %s.%s",
                                              f.getName(), adapter.getKeyspace(),
                                              adapter.getTableName()));
                }
            }
        } else {
            sb.append(ifExists);
        }
        
        // Preparation errors are logged rather than thrown, so a bad statement does not stop the
        // operator.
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
            // The statement is prepared lazily because the connection may come up after init. If
            // it still cannot be prepared, the tuple is dropped without a status.
            cacheFields();
            if (stmt == null) {
                // could not bind
                return;
            }
        }
        
        final BoundStatement bs = stmt.bind();
        
        // With a null where sub-tuple there would be nothing to bind to the WHERE placeholders, so
        // it is reported and skipped.
        if (tuple.isNull(this.deleteAdapter.whereField)) {
            owner.sendStatus("Error", 
                    "Field '" + this.deleteAdapter.whereField.getName() + "' must not be null");
            return;
        }
        final Tuple whereVals = tuple.getTuple(this.deleteAdapter.whereField);
        Tuple ifVals = null;
        if (this.deleteAdapter.ifField != null) {
            ifVals = tuple.getTuple(this.deleteAdapter.ifField);
        }

        int totalFieldCount = whereVals.getSchema().getFieldCount();
        if (ifVals != null) {
            totalFieldCount += ifVals.getSchema().getFieldCount();
        }
        
        final ArrayList<Object> allFields = new ArrayList<Object>(totalFieldCount);
        // Values are gathered in placeholder order: the timestamp first, then where values, then
        // if values.
        if (this.deleteAdapter.tsField != null) {
            if (tuple.isNull(this.deleteAdapter.tsField)) {
                // A null timestamp field falls back to the current time in microseconds, so the
                // USING TIMESTAMP placeholder is always bound.
                allFields.add(Timestamp.now().toMsecs() * 1000L);
            } else {
                allFields.add(tuple.getTimestamp(this.deleteAdapter.tsField).toMsecs() * 1000L);
            }
        }
        loadFields(whereVals, allFields);
        if (ifVals != null) {
            loadFields(ifVals, allFields);
        }
        try {
            bs.bind(allFields.toArray());
        } catch (Throwable t) {
            owner.sendStatus("Error", "Could not bind values to prepared statement", 
                    t.getLocalizedMessage());
            return;
        }
        
        try {
            final ResultSet rs = session.execute(bs);
            
            // A conditional delete returns a row saying whether it applied, and that row is
            // emitted like any other.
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
