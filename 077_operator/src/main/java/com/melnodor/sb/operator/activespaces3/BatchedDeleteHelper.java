/*
 * Deletes a batch of rows in one session call and emits a single tuple with the input and a
 * failure count.
 */
package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.tibco.datagrid.BatchResult;
import com.tibco.datagrid.DataGridException;
import com.tibco.datagrid.Row;

/**
 * {@link BatchedHelper} for the DeleteRows() operation
 */
public class BatchedDeleteHelper extends BatchedHelper {

    @Override
    protected void performQuery(Tuple in, Row[] rows) throws DataGridException, StreamBaseException {
        Tuple t = owner.getOutputSchema(0).createTuple();
        t.setTuple(adapter.outFldResultsInput, in);
        // The failure count is the number of rows sent minus the batch result size; for example, 5
        // rows with a result size of 3 give 2.
        int numFailed = rows.length;
        try ( BatchResult res = session.deleteRows(rows, null) ) {
            numFailed -= res.getSize();
        }
        t.setInt(adapter.outFldResultsNumFails, numFailed);
        owner.sendOutput(0, t);
    }
}
