package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.tibco.datagrid.DataGridException;
import com.tibco.datagrid.DataGridRuntimeException;
import com.tibco.datagrid.Row;

/**
 * Abstract base class for all the CRUD-like helpers (Put, Get, etc)
 */
public abstract class CRUDHelper extends ASHelper {
    protected ASCRUD adapter;

    @Override
    public void init(ASBase owner) throws StreamBaseException {
        super.init(owner);
        // owner must be an ASCRUD, or this cast throws.
        adapter = (ASCRUD)owner;
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        // The table is looked up lazily and retried on each tuple. Tuples arriving while it is
        // unavailable produce no output.
        if (table == null) {
            table = mgr.getTable(owner, adapter.getDatagridID(), adapter.getTableName());
            if (table == null) {
                return;
            }
        }

        Row row = null;
        try {
            row = table.createRow();
            for ( int i=0; i<tuple.getSchema().getFieldCount(); ++i ) {
                // Null input fields are skipped, so those columns stay unset on the grid row.
                if ( ! tuple.isNull(i) ) {
                    Field fld = tuple.getSchema().getField(i);

                    // The passthrough field is matched by identity and never sent to the grid.
                    if ( passthrough == fld ) {
                        continue;
                    }

                    // The TTL field becomes the row's TTL, not a column.
                    if (fld.equals(adapter.inFldTTL)) {
                        if (!tuple.isNull(fld)) {
                            row.setTTL(tuple.getLong(fld));
                        }
                        continue;
                    }

                    // Every input field type needs an entry in converters.
                    FieldConverter conv = FieldConverter.converters.get(fld.getCompleteDataType());
                    conv.setASField(fld.getName(), tuple.getField(i), row);
                }
            }

            performQuery(tuple, row);

        } catch ( Throwable th ) {
            // On failure only the status port is told. The return skips emitRow, and the finally
            // still destroys the row.
            owner.statusPort.onStatus(Operator.LogLevel.ERROR, "Error",
                        new String[] {
                            "Message", "Could not execute operation",
                            "Reason", th.getLocalizedMessage(),
                            "InputTuple", tuple.toString()
                        });
            return;

        } finally {
            try {
                // row is still null if createRow threw.
                if ( row != null ) {
                    row.destroy();
                }
            } catch ( DataGridException | DataGridRuntimeException dgre ) {
                // ignore exceptions when destroying the row
            }
        }

        // Every successful performQuery is followed by one output tuple holding only the input.
        emitRow(tuple, null);
    }

    /**
     * Perform the actual query
     * @param in The current input tuple
     * @param row The data grid Row object built from the input tuple
     */
    protected abstract void performQuery(Tuple in, Row row)
                    throws DataGridException, StreamBaseException;

    /**
     * Emit the output tuple for the current row result.  If the row is null,
     * only the input tuple is sent; otherwise the row's columns are converted
     * into the output row field.
     * @param in Current input tuple
     * @param row Current Row result
     * @throws StreamBaseException SB runtime exception
     */
    protected void emitRow(Tuple in, Row row) throws StreamBaseException {
        Tuple t = owner.getOutputSchema(0).createTuple();
        t.setTuple(adapter.outFldResultsInput, in);
        if ( row == null ) {
            owner.sendOutput(0, t);
        } else {
            // The row tuple takes its schema from outFldResultsRow, and each of its fields is
            // filled from the grid row through its converter.
            Tuple rowTuple = adapter.outFldResultsRow.getSchema().createTuple();
            for ( Field fld : rowTuple.getSchema().getFields() ) {
                FieldConverter conv = FieldConverter.converters.get(fld.getCompleteDataType());
                conv.setSBField(rowTuple, fld, row);
            }
            t.setTuple(adapter.outFldResultsRow, rowTuple);
            owner.sendOutput(0, t);
        }
    }
}
