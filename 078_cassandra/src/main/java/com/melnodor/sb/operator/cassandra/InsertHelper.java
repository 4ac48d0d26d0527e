/*
 * Builds one prepared CQL INSERT for the configured table from the schema of the insert operator's
 * values sub-tuple field, then binds and runs it once for each input tuple. The statement is
 * prepared lazily: processTuple calls cacheFields while no statement exists, and cacheFields gives
 * up quietly until the cluster is connected and table metadata can be read. While building the
 * statement it caches each value field's column metadata in the inherited colMD map, keyed by
 * field name. After execution every result row is emitted, then one final emit with a null row
 * marks the end.
 */
package com.melnodor.sb.operator.cassandra;

import com.datastax.driver.core.AbstractTableMetadata;
import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.ColumnMetadata;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;

import java.util.ArrayList;

/**
 * A {@link CassandraBase} helper that handles tuples for the {@link CassandraInsert} operator, providing
 * INSERT functionality.
 */
public class InsertHelper extends CRUDHelper {
    
    /** The insert adapter reference */
    CassandraInsert insertAdapter = null;
    
    @Override
    public void init(CassandraBase owner) throws StreamBaseException {
        super.init(owner);
        // The cast requires this helper to be attached only to a CassandraInsert operator; any
        // other owner throws ClassCastException here.
        this.insertAdapter = (CassandraInsert)owner;
    }

    /**
     * Placeholders run value columns first, then TIMESTAMP, then TTL, and processTuple binds in
     * that order. Example: value fields id and name with both timestamp and TTL fields give
     * "INSERT INTO ks.tbl (id,name) VALUES (?,?) USING TIMESTAMP ? AND TTL ?".
     */
    @Override
    protected void cacheFields() throws StreamBaseException {
        // If the connection has not been established yet, then we do not bind
        if (!mgr.isConnected(owner.getClusterID())) {
            // Leaving without a statement is not final, because processTuple calls cacheFields
            // again on the next tuple.
            return;
        }
        
        final AbstractTableMetadata tblMD = getMetadata();
        if (tblMD == null) {
            return;
        }

        // Create an insert cql statement to match the fields
        final Schema valuesFields = this.insertAdapter.valuesField.getSchema();
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ");
        sb.append(adapter.getKeyspace());
        sb.append(".");
        sb.append(adapter.getTableName());
        sb.append(" (");
        for (int i = 0; i < valuesFields.getFieldCount(); i++) {
            if (i != 0) {
                sb.append(",");
            }
            sb.append(valuesFields.getField(i).getName());
            // Cache the MD for the value field
            final ColumnMetadata col = tblMD.getColumn(valuesFields.getField(i).getName());
            if (col != null) {
                colMD.put(valuesFields.getField(i).getName(), col);
            } else {
                // A field with no matching table column is only logged and still stays in the
                // column list.
                logger.warn(String.format("Could not find Cassandra column named %s in table %s.%s",
                                          valuesFields.getField(i).getName(), adapter.getKeyspace(),
                                          adapter.getTableName()));
            }
        }
        sb.append(") VALUES (");
        // Writes exactly one placeholder per value field, so the column list and the VALUES list
        // stay the same length.
        for (int i = 0; i < valuesFields.getFieldCount(); i++) {
            if (i != 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        sb.append(")");
        if (this.insertAdapter.getIfNotExists()) {
            sb.append(" IF NOT EXISTS");
        }
        // The USING clause is added only when a timestamp or TTL field is configured, and AND is
        // written only when both are present.
        if (this.insertAdapter.tsField != null || this.insertAdapter.ttlField != null) {
            sb.append(" USING ");
            if (this.insertAdapter.tsField != null) {
                sb.append("TIMESTAMP ?");
                if (this.insertAdapter.ttlField != null) {
                    sb.append(" AND ");
                }
            }
            if (this.insertAdapter.ttlField != null) {
                sb.append("TTL ?");
            }
        }
        
        // A prepare failure is only logged, so cacheFields returns normally and the caller must
        // check for a statement itself.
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
            // The statement is built on first use and rebuilt on every tuple until preparation
            // succeeds; tuples that arrive before then are dropped without a status.
            cacheFields();
            if (stmt == null) {
                // cannot bind
                return;
            }
        }

        final BoundStatement bs = stmt.bind();

        if (tuple.isNull(this.insertAdapter.valuesField)) {
            owner.sendStatus("Error", 
                    "Field '" + this.insertAdapter.valuesField.getName() + "' must not be null");
            return;
        }
        final Tuple valuesTuple = tuple.getTuple(this.insertAdapter.valuesField);

        // Sets only the list's initial capacity; the number of bound values comes from the add
        // calls below.
        int totalFieldCount = valuesTuple.getSchema().getFieldCount();
        if (this.insertAdapter.tsField != null) {
            totalFieldCount++;
        }
        if (this.insertAdapter.ttlField != null) {
            totalFieldCount++;
        }
        
        final ArrayList<Object> allFields = new ArrayList<Object>(totalFieldCount);
        loadFields(valuesTuple, allFields);
        // The timestamp is converted from milliseconds to the microseconds Cassandra expects, e.g.
        // 1500 ms becomes 1500000. A null field uses the current time.
        if (this.insertAdapter.tsField != null) {
            if (tuple.isNull(this.insertAdapter.tsField)) {
                // A null timestamp field falls back to the current time in microseconds, so the
                // placeholder is always bound.
                allFields.add(Timestamp.now().toMsecs() * 1000L);
            } else {
                allFields.add(tuple.getTimestamp(this.insertAdapter.tsField).toMsecs() * 1000L);
            }
        }
        if (this.insertAdapter.ttlField != null) {
            // A null TTL field binds 0, which in Cassandra means the written data does not expire.
            if (tuple.isNull(this.insertAdapter.ttlField)) {
                allFields.add(0);
            } else {
                allFields.add(tuple.getInt(this.insertAdapter.ttlField));
            }
        }
        try {
            // Binding errors, such as a wrong value count or type, are reported as a status and
            // the statement is not executed.
            bs.bind(allFields.toArray());
        } catch (Throwable t) {
            owner.sendStatus("Error", "Could not bind values to prepared statement", 
                    t.getLocalizedMessage());
            return;
        }
        
        try {
            // Execution errors are caught below and reported as a status, so no end marker is
            // emitted for that tuple.
            final ResultSet rs = session.execute(bs);
            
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
