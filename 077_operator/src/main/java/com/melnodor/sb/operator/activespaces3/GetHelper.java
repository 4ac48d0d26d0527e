/*
 * Looks up the row that matches the key row and emits it; a lookup that finds nothing emits
 * nothing.
 */
package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.tibco.datagrid.DataGridException;
import com.tibco.datagrid.Row;

public class GetHelper extends CRUDHelper {

	@Override
	protected void performQuery(Tuple in, Row row) throws DataGridException, StreamBaseException {
		Row resultRow = table.get(row);
		if (resultRow == null) {
			return;
		}
		try {
			emitRow(in, resultRow);
		} finally {
			try {
				resultRow.destroy();
			} catch (Throwable e) {
			}
		}
	}

}
