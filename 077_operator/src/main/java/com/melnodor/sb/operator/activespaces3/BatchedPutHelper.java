/*
 * Writes a batch of rows in one session call and emits a single tuple holding the input and a
 * failure count.
 */
package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.tibco.datagrid.BatchResult;
import com.tibco.datagrid.DataGridException;
import com.tibco.datagrid.Row;

/**
 * {@link BatchedHelper} for the PutRows() operation
 */
public class BatchedPutHelper extends BatchedHelper {

    @Override
    protected void performQuery(Tuple in, Row[] rows) throws DataGridException, StreamBaseException {
        Tuple t = owner.getOutputSchema(0).createTuple();
        t.setTuple(adapter.outFldResultsInput, in);
        // The count starts at the number of rows sent and is reduced by the batch result size; for
        // example, 6 rows with a result size of 6 give 0.
        int numFailed = rows.length;
        try ( BatchResult res = session.putRows(rows, null) ) {
            numFailed -= res.getSize();
        }
        t.setInt(adapter.outFldResultsNumFails, numFailed);
        owner.sendOutput(0, t);
    }
}
