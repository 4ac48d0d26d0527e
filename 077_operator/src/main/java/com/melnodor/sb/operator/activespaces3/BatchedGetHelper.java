/*
 * Fetches a batch of rows in one session call and emits one tuple holding the input and a failure
 * count. When the whole batch succeeded, the tuple also holds the fetched rows converted to
 * tuples.
 */
package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.tibco.datagrid.BatchResult;
import com.tibco.datagrid.DataGridException;
import com.tibco.datagrid.Row;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link BatchedHelper} for the GetRows() operation
 */
public class BatchedGetHelper extends BatchedHelper {

    @Override
    protected void performQuery(Tuple in, Row[] rows) throws DataGridException, StreamBaseException {
        Tuple t = owner.getOutputSchema(0).createTuple();
        t.setTuple(adapter.outFldResultsInput, in);
        // numFailed is the number of rows sent minus the result size; for example, 4 rows with a
        // result size of 4 give 0.
        int numFailed = rows.length;
        try ( BatchResult res = session.getRows(rows, null) ) {
            numFailed -= res.getSize();
            // Rows are copied out only when every entry succeeded; otherwise the rows list field
            // is left unset on the output tuple.
            if ( res.allSucceeded() ) {
                List<Tuple> tupleRows = new ArrayList<>(res.getSize());
                for ( int i=0; i<res.getSize(); ++i ) {
                    Row row = res.getRow(i);
                    // A null result entry stays null in the list, so positions line up with the
                    // requested rows.
                    if ( row == null ) {
                        tupleRows.add(null);
                    } else {
                        try {
                            // Each row tuple is built from the element schema of the output rows
                            // list, one converter per field type.
                            Tuple tupleRow = adapter.outFldResultsRows.getElementType().getSchema().createTuple();
                            for ( Field fld : tupleRow.getSchema().getFields() ) {
                                FieldConverter conv = FieldConverter.converters.get(fld.getCompleteDataType());
                                conv.setSBField(tupleRow, fld, row);
                            }
                            tupleRows.add(tupleRow);
                        } finally {
                            // Each returned row is destroyed after conversion, even when
                            // conversion throws, and destroy errors are ignored.
                            try {
                                row.destroy();
                            } catch ( Throwable th ) {
                                // ignore
                            }
                        }
                    }
                }
                t.setList(adapter.outFldResultsRows, tupleRows);
            }
        }
        t.setInt(adapter.outFldResultsNumFails, numFailed);
        owner.sendOutput(0, t);
    }
}
