/*
 * Deletes the grid row built from each input tuple. CRUDHelper handles building the row, reporting
 * errors, destroying the row and emitting output.
 */
package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.tibco.datagrid.DataGridException;
import com.tibco.datagrid.Row;

/**
 * Helper for the delete operation
 */
public class DeleteHelper extends CRUDHelper {

    @Override
    protected void performQuery(Tuple in, Row row) throws DataGridException, StreamBaseException {
        table.delete(row);
    }
}
