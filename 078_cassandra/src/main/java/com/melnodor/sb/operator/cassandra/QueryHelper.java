package com.melnodor.sb.operator.cassandra;

import com.datastax.driver.core.ColumnDefinitions;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.Util;

/**
 * A {@link CassandraBase} helper that handles tuples for the {@link CassandraQuery} operator, providing
 * query functionality.
 */
public class QueryHelper extends CassandraHelper {
    
    /**
     * Runs the text of the input's query field as-is, without preparing it, so any CQL statement
     * is accepted. Null, empty or whitespace-only text is reported and never sent.
     */
    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        final Session session = mgr.getSession(owner.getClusterID());
        if (session == null) {
            owner.sendStatus("Error", "Not connected");
            return;
        }
        
        // Assemble the query and execute it.
        if (tuple.isNull("query")) {
            owner.sendStatus("Error", "Query must not be null");
            return;
        }
        final String cmd = tuple.getString("query");
        if (cmd.trim().isEmpty()) {
            owner.sendStatus("Error", "Query must not be empty");
            return;
        }
        
        try {
            final ResultSet rs = session.execute(cmd);

            // Every row is emitted, and then a tuple with no row marks the end, even when the
            // query returned no rows.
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

    /**
     * Return the streaming results to the user by emitting control tuples and converting
     * the row to a SB Tuple
     * @param inTuple the input tuple
     * @param rs the result set
     * @param row the cassandra result row, or null
     */
    private void emitRow(Tuple inTuple, ResultSet rs, Row row) throws StreamBaseException {
        // Each output tuple carries the input tuple so results can be matched to the request that
        // produced them.
        final Tuple t = owner.getOutputSchema(0).createTuple();
        t.setTuple("input", inTuple);

        final ColumnDefinitions colDefs = rs.getColumnDefinitions();
        final Schema sch = owner.getColumnsSchema();
        Tuple rowTuple = sch.createTuple();
        // With a null row the row field is never set, which is what distinguishes the
        // end-of-results tuple.
        if (row != null) {
            for (Schema.Field f : sch.getFields()) {
                // row data may use exotic identifiers, so we unwrap the field name to match
                final int colIdx = colDefs.getIndexOf(Util.unwrapExoticIdentifier(f.getName()));
                // Columns missing from the result set are skipped, leaving that field null in the
                // row tuple.
                if (colIdx != -1) {
                    final DataType colDT = colDefs.getType(colIdx);
                    FieldConverter.converters.get(f.getCompleteDataType()).fieldFromCassandraRow(row, colDT, colIdx, rowTuple, f);
                }
            }
            t.setTuple("row", rowTuple);
        }
        
        owner.sendOutput(0, t);
    }
    
}
