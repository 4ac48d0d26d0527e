/*
 * Builds and runs a Cassandra UPDATE for each incoming tuple. cacheFields assembles the CQL text
 * from the owning CassandraUpdate's timestamp, TTL, set, where and optional if fields. It records
 * column metadata for each named column and prepares the text when a session exists. processTuple
 * prepares lazily if needed and gathers bind values in the same placeholder order. It then binds
 * and executes the statement and passes each returned row, then a final null row, to emitRow. Bind
 * and execute failures are reported through the owner's sendStatus rather than thrown.
 */
package com.melnodor.sb.operator.cassandra;

import com.datastax.driver.core.AbstractTableMetadata;
import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.ColumnMetadata;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.melnodor.org.apache.commons.lang3.exception.ExceptionUtils;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;

import java.util.ArrayList;

public class UpdateHelper extends CRUDHelper {

    /**
     * The same object as owner, cast in init so the field references specific to updates can be
     * read; null until init runs.
     */
    private CassandraUpdate updateAdapter = null;


    @Override
    public void init(CassandraBase owner) throws StreamBaseException {
        super.init(owner);
        // The cast throws ClassCastException if the owner is not a CassandraUpdate.
        updateAdapter = (CassandraUpdate) owner;
    }


    @Override
    protected void cacheFields() {
        // With no connection or no table metadata, nothing is prepared; processTuple calls this
        // method again for a later tuple.
        if (!mgr.isConnected(owner.getClusterID()))
            return;
        AbstractTableMetadata tblMD = getMetadata();
        if (tblMD == null)
            return;
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ");
        sb.append(adapter.getKeyspace());
        sb.append(".");
        sb.append(adapter.getTableName());

        // Example: with both fields set the clause reads "USING TIMESTAMP ? AND TTL ?"; with only
        // a TTL field it reads "USING TTL ?".
        if (updateAdapter.tsField != null || updateAdapter.ttlField != null) {
            sb.append(" USING ");
            if (updateAdapter.tsField != null) {
                sb.append("TIMESTAMP ?");
                if (updateAdapter.ttlField != null)
                    sb.append(" AND ");
            }
            if (updateAdapter.ttlField != null) {
                sb.append("TTL ?");
            }
        }
        sb.append(" SET ");

        Schema setFields = null;
        Schema whereFields = null;
        Schema ifFields = null;
        setFields = updateAdapter.setField.getSchema();
        whereFields = updateAdapter.whereField.getSchema();
        if (updateAdapter.ifField != null)
            ifFields = updateAdapter.ifField.getSchema();

        // Each set field becomes "name = ?", so fields a and b give "a = ?,b = ?". A name with no
        // matching table column is only logged and still goes into the CQL.
        for (int i = 0; i < setFields.getFieldCount(); i++) {
            if (i != 0)
                sb.append(",");
            sb.append(setFields.getField(i).getName());
            sb.append(" = ?");
            ColumnMetadata col = tblMD.getColumn(setFields.getField(i).getName());
            if (col != null)
                colMD.put(setFields.getField(i).getName(), col);
            else
                logger.warn(String.format("Could not find Cassandra column named %s in table %s.%s",
                        setFields.getField(i).getName(), adapter.getKeyspace(), adapter.getTableName()));
        }
        sb.append(" WHERE ");
        for (int i = 0; i < whereFields.getFieldCount(); i++) {
            Schema.Field f = whereFields.getField(i);
            if (i != 0)
                sb.append(" AND ");
            sb.append(f.getName());
            // A LIST-typed where field binds a whole list to one IN placeholder, so one update can
            // match several rows; any other type uses equality.
            if (f.getDataType() == DataType.LIST) {
                sb.append(" IN ?");
            } else {
                sb.append(" = ?");
            }
            ColumnMetadata col = tblMD.getColumn(f.getName());
            if (col != null)
                colMD.put(f.getName(), col);
            else
                logger.warn(String.format("Could not find Cassandra column named %s in table %s.%s", f.getName(),
                        adapter.getKeyspace(), adapter.getTableName()));
        }
        // Adds equality conditions on current column values, making the update conditional; the
        // conditions are joined with AND like the where clause.
        if (ifFields != null) {
            sb.append(" IF ");
            for (int i = 0; i < ifFields.getFieldCount(); i++) {
                Schema.Field f = ifFields.getField(i);
                if (i != 0)
                    sb.append(" AND ");
                sb.append(f.getName());
                sb.append(" = ?");
                ColumnMetadata col = tblMD.getColumn(f.getName());
                if (col != null)
                    colMD.put(f.getName(), col);
                else
                    logger.warn(String.format("Could not find Cassandra column named %s in table %s.%s", f.getName(),
                                              adapter.getKeyspace(), adapter.getTableName()));
            }
        }

        // Prepare errors are logged and swallowed; processTuple then drops the tuple if stmt is
        // still null.
        try {
            Session session = mgr.getSession(owner.getClusterID());
            if (session != null)
                prepareStatement(session, sb.toString());
        } catch (Throwable t) {
            logger.error("Error creating PreparedStatement", t);
        }
    }


    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        Session session = mgr.getSession(owner.getClusterID());
        if (session == null) {
            owner.sendStatus("Error", "Not connected");
            return;
        }
        // Covers a connection that came up after init; if preparation still fails, the tuple is
        // dropped without any status being sent.
        if (stmt == null) {
            cacheFields();
            if (stmt == null)
                return;
        }
        BoundStatement bs = stmt.bind();

        // process fields as a group
        Tuple setVals = tuple.getTuple(updateAdapter.setField);
        Tuple whereVals = tuple.getTuple(updateAdapter.whereField);
        Tuple ifVals = null;
        if (updateAdapter.ifField != null)
            ifVals = tuple.getTuple(updateAdapter.ifField);

        // combine the set/update and where together
        int totalFieldCount = setVals.getSchema().getFieldCount();
        totalFieldCount += whereVals.getSchema().getFieldCount();
        if (ifVals != null)
            totalFieldCount += ifVals.getSchema().getFieldCount();
        ArrayList<Object> allFields = new ArrayList<Object>(totalFieldCount);

        // Bind values must follow the placeholder order that cacheFields writes: TIMESTAMP, TTL,
        // then SET, WHERE, IF. Reordering either side misbinds values.
        if (updateAdapter.tsField != null) {
            // Cassandra write timestamps are in microseconds, so milliseconds are multiplied by
            // 1000: 1500 ms becomes 1500000. A null timestamp falls back to the current time.
            if (tuple.isNull(updateAdapter.tsField))
                allFields.add(Timestamp.now().toMsecs() * 1000L);
            else
                allFields.add(tuple.getTimestamp(updateAdapter.tsField).toMsecs() * 1000L);
        }
        if (updateAdapter.ttlField != null) {
            if (tuple.isNull(updateAdapter.ttlField)) {
                // A null TTL binds 0, which in Cassandra means the written values do not expire.
                allFields.add(0);
            } else {
                allFields.add(tuple.getInt(updateAdapter.ttlField));
            }
        }

        loadFields(setVals, allFields);
        loadFields(whereVals, allFields);
        if (ifVals != null)
            loadFields(ifVals, allFields);

        // create values to bind to prepared statement
        try {
            // Binding fails if the value count or a value's type does not match the placeholders;
            // the tuple is then skipped after an Error status.
            bs.bind(allFields.toArray());
        } catch (Throwable t) {
            owner.sendStatus("Error", "Could not bind values to prepared statement",
                             ExceptionUtils.getRootCauseMessage(t));
            return;
        }

        try {
            ResultSet rs = session.execute(bs);
            // Each result row is emitted together with the input tuple that caused it.
            for (Row row : rs) {
                emitRow(tuple, rs, row);
                logger.info(row.toString());
            }
            // This call follows the rows even when the result was empty, so every successful
            // execution emits at least once.
            emitRow(tuple, rs, null);
        } catch (Throwable t) {
            owner.sendStatus("Error", "Could not execute query", ExceptionUtils.getRootCauseMessage(t));
        }

    }

}
