/*
 * Writes each prepared row to the table with put; data-grid errors go back to the caller
 * unchanged.
 */
package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.tibco.datagrid.DataGridException;
import com.tibco.datagrid.Row;

public class PutHelper extends CRUDHelper {


	@Override
	protected void performQuery(Tuple in, Row row) throws DataGridException, StreamBaseException {
		table.put(row);
	}
}
