/*
 * Shared input handling for the batched operations: each tuple's rows list becomes one data grid
 * Row per element. The array of Rows is handed to the subclass's performQuery, and each Row added
 * to the list is destroyed afterwards. The table is looked up on the first tuple and kept in the
 * inherited table field. Failures while building rows or running performQuery are reported on the
 * status port rather than thrown.
 */
package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.tibco.datagrid.DataGridException;
import com.tibco.datagrid.Row;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class for the "batched" helpers
 */
public abstract class BatchedHelper extends ASHelper {
    protected Schema inputRowSchema;
    protected ASBatched adapter;

    @Override
    public void init(ASBase owner) throws StreamBaseException {
        super.init(owner);
        adapter = (ASBatched)owner;
        // The element schema of the input rows list decides which fields each Row is built from.
        inputRowSchema = adapter.inFldRows.getElementType().getSchema();
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        // When the lookup returns null the tuple is dropped, and the next tuple tries the lookup
        // again.
        if (table == null) {
            table = mgr.getTable(owner, adapter.getDatagridID(), adapter.getTableName());
            if (table == null) {
                return;
            }
        }

        // A null rows list is reported as an error; an empty list still reaches performQuery, as
        // an empty array.
        if ( tuple.isNull(adapter.inFldRows) ) {
            owner.statusPort.onStatus(Operator.LogLevel.ERROR, "Error",
                    new String[] {"Message", "Field " + adapter.inFldRows.getName() + " must not be null"});
            return;
        }

        List<Row> asRows = new ArrayList<>();
        try {
            @SuppressWarnings("unchecked")
            List<Object> inputRows = tuple.getList(adapter.inFldRows);
            for ( Object obj : inputRows ) {
                Row row = table.createRow();
                Tuple inRow = (Tuple)obj;
                for ( int i=0; i<inputRowSchema.getFieldCount(); ++i ) {
                    // Null fields are skipped, which leaves that column unset in the Row.
                    if ( ! inRow.isNull(i) ) {
                        Field fld = inputRowSchema.getField(i);

                        // The TTL field sets the row's time-to-live instead of a column.
                        if (fld.equals(adapter.inFldTTL)) {
                            if (!inRow.isNull(fld)) {
                                row.setTTL(inRow.getLong(fld));
                            }
                            continue;
                        }

                        // The converter is chosen by the field's complete data type.
                        FieldConverter conv = FieldConverter.converters.get(fld.getCompleteDataType());
                        conv.setASField(fld.getName(), inRow.getField(i), row);
                    }
                }
                asRows.add(row);
            }

            performQuery(tuple, asRows.toArray(new Row[0]));

        } catch ( Throwable th ) {
            owner.statusPort.onStatus(Operator.LogLevel.ERROR, "Error",
                        new String[] {
                            "Message", "Could not execute operation",
                            "Reason", th.getLocalizedMessage(),
                            "InputTuple", tuple.toString()
                        });

        } finally {
            // Rows live only through performQuery: each Row in the list is destroyed whether or
            // not the call succeeded, and destroy errors are ignored so the rest still get
            // destroyed.
            for ( Row r : asRows ) {
                try {
                    r.destroy();
                } catch ( Throwable th ) {
                    // ignore
                }
            }
        }
    }

    /**
     * Perform the actual query and emit output tuples
     * @param in The current input tuple
     * @param rows The data grid Row objects built from the input tuple "rows" field value
     */
    protected abstract void performQuery(Tuple in, Row[] rows) throws DataGridException, StreamBaseException;
}
