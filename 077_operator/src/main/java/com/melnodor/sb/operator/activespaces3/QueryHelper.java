/*
 * Runs a data-grid query whose text comes from each input tuple, emitting one output tuple per
 * result row and then a final tuple with no row to mark the end of results. init binds the owner
 * as an ASQuery and must run before processTuple, which reads that adapter's field handles.
 * processTuple checks the session and query field, builds statement properties from the optional
 * prefetch and consistency fields, executes the query and passes each row to emitRow. Data-grid
 * failures are reported on the owner's status port rather than thrown.
 */
package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.tibco.datagrid.DataGridException;
import com.tibco.datagrid.DataGridRuntimeException;
import com.tibco.datagrid.ResultSet;
import com.tibco.datagrid.Row;
import com.tibco.datagrid.Statement;

import java.util.Iterator;
import java.util.Properties;

public class QueryHelper extends ASHelper {

    protected Schema inputSch;

    protected ASQuery adapter;

    @Override
    public void init(ASBase owner) throws StreamBaseException {
        super.init(owner);
        // The cast fails with ClassCastException if the owner is not an ASQuery; every field
        // handle used below is read from this adapter.
        adapter = (ASQuery) owner;
        inputSch = owner.getInputSchema(owner.getCommandPort());
    }

    @SuppressWarnings("null")
    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        // A null session means not connected, so the tuple is dropped after a status report.
        if (session == null) {
            owner.statusPort.onStatus("Error", new String[] { "Message", "Not connected" });
            return;
        }
        if (tuple.isNull(adapter.inFldQuery)) {
            owner.statusPort.onStatus("Error", new String[] { "Message", String.format("Field %s must be set", adapter.inFldQuery.getName()), "InputTuple",
                    tuple.toString() });
            return;
        }
        // Build query attributes
        Properties props = new Properties();
        // Prefetch is optional twice over: the field handle may be null, or the field may be null
        // in this tuple; either way the property is left unset.
        if (adapter.inFldPrefetch != null && !tuple.isNull(adapter.inFldPrefetch)) {
            Long prefetch = tuple.getLong(adapter.inFldPrefetch);
            props.put("com.tibco.tibdg.statement.prefetch", prefetch);
        }
        if (adapter.inFldConsistency != null && !tuple.isNull(adapter.inFldConsistency)) {
            String consistency = tuple.getString(adapter.inFldConsistency);
            // Consistency is matched ignoring case and stored in lowercase, so "SNAPSHOT" becomes
            // "snapshot"; any other text rejects the tuple before a statement is created.
            if (consistency.equalsIgnoreCase("global_snapshot")) {
                props.put("com.tibco.tibdg.statement.consistency", "global_snapshot");
            } else if (consistency.equalsIgnoreCase("snapshot")) {
                props.put("com.tibco.tibdg.statement.consistency", "snapshot");
            } else {
                owner.statusPort.onStatus("Error", new String[] { "Message", "Unknown consistency level '" + consistency + "'", "InputTuple",
                        tuple.toString() });
                return;
            }
        }

        String query = tuple.getString(adapter.inFldQuery);

        ResultSet rs = null;
        Statement statement = null;
        try {
            statement = session.createStatement(query, props);
            rs = statement.executeQuery(null);
            @SuppressWarnings("unchecked")
            Iterator<Row> iter = rs.iterator();
            Row row;
            while (iter.hasNext()) {
                row = iter.next();
                // The row is destroyed even if emitRow throws, and destroy errors are swallowed;
                // an exception from emitRow still leaves the method after the outer finally closes
                // the result set and statement.
                try {
                    emitRow(tuple, row);
                } finally {
                    try {
                        row.destroy();
                    } catch (Exception ignore) {
                    }
                }
            }
        } catch (DataGridException dge) {
            // The early return also skips the end-of-results tuple, so a failed query yields only
            // this status.
            owner.statusPort.onStatus(Operator.LogLevel.ERROR, "Error", new String[] { "Message", "Could not execute query", dge.getLocalizedMessage(),
                    "InputTuple", tuple.toString() });
            return;
        } catch (DataGridRuntimeException dgre) {
            owner.statusPort.onStatus(Operator.LogLevel.ERROR, "Error", new String[] { "Message", "Could not execute query", dgre.getLocalizedMessage(),
                    "InputTuple", tuple.toString() });
            return;
        } finally {
            // The result set is closed before the statement, each in its own try, so a failure
            // closing one does not stop the other from closing.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (DataGridException ignore) {
            } catch (DataGridRuntimeException ignore) {
            }
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (DataGridException ignore) {
            } catch (DataGridRuntimeException ignore) {
            }
        }

        // Reached only after the whole result set was read; a query with zero rows therefore emits
        // just this one end tuple.
        emitRow(tuple, null);
    }

    protected void emitRow(Tuple in, Row row) throws StreamBaseException {
        // Output always goes to port 0 and carries the whole input tuple; when row is null the row
        // field stays unset.
        Tuple t = owner.getOutputSchema(0).createTuple();
        t.setTuple(adapter.outFldResultsInput, in);
        if (row == null) {
            // Send tuple without a row, which signals end of results
            owner.sendOutput(0, t);
            return;
        }
        // Add row results
        Tuple rowTuple = adapter.outFldResultsRow.getSchema().createTuple();
        for (Schema.Field fld : rowTuple.getSchema().getFields()) {
            // Each field of the row sub-schema is filled by the converter registered for its
            // complete data type.
            FieldConverter.converters.get(fld.getCompleteDataType()).setSBField(rowTuple, fld, row);
        }
        t.setTuple(adapter.outFldResultsRow, rowTuple);
        owner.sendOutput(0, t);
    }

}
