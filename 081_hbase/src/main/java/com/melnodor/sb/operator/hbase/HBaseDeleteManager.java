package com.melnodor.sb.operator.hbase;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseDeleteManager extends HBaseCommonManager {
	private Schema.Field rowIdField = null;
	
	/**
	 * Resolve the row id field from the delete operator's input schema.
	 */
	@Override
	public void init(HBaseCommonOperator operator) throws StreamBaseException {
		super.init(operator);
		
		rowIdField = this.getDeleteOperator().getInputSchema(0).getField(this.getDeleteOperator().getRowIdFieldName());
	}
	
	private HBaseDeleteOperator getDeleteOperator() {
		return (HBaseDeleteOperator)operator;
	}
	
	private byte[] getRowIdBytes(Tuple tuple) {
		byte[] rowId = null;
		try {
			rowId = tuple.isNull(this.getDeleteOperator().getRowIdFieldName()) ? null : 
					HBaseDataConverter.converters.get(rowIdField).toHBaseField(tuple, rowIdField);
		} catch (Exception e) {
			this.getCommonOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Delete", tuple.toString(), 
					"Error trying during delete operation when getting rowId: " + e.getMessage(), e);
			return null;
		}
		if(rowId == null) {
			this.getCommonOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Get", tuple.toString(), "The value of rowId cannot be null or empty");
			return null;
		}
		return rowId;
	}
	
	/**
	 * Delete a single row from in HBase based upon the provided Tuple.
	 * 
	 * @param tuple
	 * 			The tuple containing the field storing the rowId to delete.
	 * @return true if the row was deleted, false if the connection, the rowId or the delete failed.
	 */
	public boolean delete(Tuple tuple) {
		if(!this.checkConnection("Delete")) {
			return false;
		}
		
		final byte[] rowId = getRowIdBytes(tuple);
		if(rowId == null) {
			return false;
		}
		
		try {
			final Delete delete = new Delete(rowId);
		
			final Table table = this.getConnection().getTable(TableName.valueOf(this.getDeleteOperator().getTableName()));
			try {
				table.delete(delete);
			} finally {
				if (table != null) {
					table.close();
				}
			}
		} catch (Exception e) {
			this.getCommonOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Delete", tuple.toString(), 
					"Error during table delete with row Id: " + Bytes.toStringBinary(rowId) + ": " + e.getMessage(), e);
			return false;
		}
		return true;
	}
}
