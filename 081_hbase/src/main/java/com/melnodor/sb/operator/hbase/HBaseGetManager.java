package com.melnodor.sb.operator.hbase;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.util.Util;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.ColumnRangeFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseGetManager extends HBaseReadManager {
	private Schema.Field rowIdField = null;
	
	/**
	 * Resolve the row id field from the get operator's input schema.
	 */
	@Override
	public void init(HBaseCommonOperator operator) throws StreamBaseException {
		super.init(operator);
		
		rowIdField = this.getGetOperator().getInputSchema(0).getField(this.getGetOperator().getRowIdFieldName());
	}

	private HBaseGetOperator getGetOperator() {
		return (HBaseGetOperator)operator;
	}
	
	private byte[] getRowIdBytes(Tuple tuple) {
		byte[] rowId = null;
		try {
			rowId = tuple.isNull(this.getGetOperator().getRowIdFieldName()) ? null : 
					HBaseDataConverter.converters.get(rowIdField).toHBaseField(tuple, rowIdField);
		} catch (Exception e) {
			this.getCommonOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Delete", tuple.toString(), 
					"Error trying during get operation when getting rowId: " + e.getMessage(), e);
			return null;
		}
		if(rowId == null) {
			this.getCommonOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Get", tuple.toString(), "The value of rowId cannot be null or empty");
			return null;
		}
		return rowId;
	}
	
	/**
	 * Return data from HBase based upon the defined columns being inspected of the defined Column Family.
	 * The column type is determined by the outputSchema defined which has already been validated in the operator.
	 * 
	 * @param tuple
	 * 			The tuple containing the field storing the rowId to get.
	 * @param columns
	 * 			The columns to be inspected in HBase.  Array elements are defined as [Column Family, Column Name].
	 * 			If the Column Name is empty, the whole Column Family is retrieved.
	 * @throws StreamBaseException if any error occurs retrieving the value from HBase.
	 */
	public void get(Tuple tuple, String[][] columns) throws StreamBaseException {
		final byte[] rowId = getRowIdBytes(tuple);
		if(rowId == null) {
			return;
		}

		final Get get = new Get(rowId);
		if (columns != null) {
			for (int rowIndex = 0; rowIndex < columns.length; ++rowIndex) {
				final String family = columns[rowIndex][0] == null ? "" : columns[rowIndex][0].trim();
				final String column = columns[rowIndex][1] == null ? "" : columns[rowIndex][1].trim();
				
				if(Util.isEmpty(family)) {
					continue;
				}
				
				if(Util.isEmpty(column)) {
					get.addFamily(Bytes.toBytes(family));
				} else {
					get.addColumn(Bytes.toBytes(family), Bytes.toBytes(column));
				}
			}
		}
		
		this.startGet(tuple, get);
	}
	
	/**
	 * Return data from HBase based upon the column range of the defined Column Family.
	 * The column type is determined by the outputSchema defined which has already been validated in the operator.
	 * 
	 * @param tuple
	 * 			The tuple containing the field storing the rowId to get.
	 * @param columnFilterMinRange
	 * 			The starting column on which to select values
	 * @param columnFilterMinRangeInclusive
	 * 			Specifies whether the starting range is inclusive or exclusive.
	 * @param columnFilterMaxRange
	 * 			The end column on which to select values
	 * @param columnFilterMaxRangeInclusive
	 * 			Specifies whether the ending range is inclusive or exclusive.
	 * @throws StreamBaseException if any error occurs retrieving the value from HBase.
	 */
	public void get(Tuple tuple, String columnFilterMinRange, boolean columnFilterMinRangeInclusive,
			String columnFilterMaxRange, boolean columnFilterMaxRangeInclusive) throws StreamBaseException {
		final byte[] rowId = getRowIdBytes(tuple);
		if(rowId == null) {
			return;
		}
		
		final Get get = new Get(rowId);
		get.setFilter(new ColumnRangeFilter(
				Util.isEmpty(columnFilterMinRange) ? null : Bytes.toBytes(columnFilterMinRange) /* minColumn */,
				columnFilterMinRangeInclusive /* minColumnInclusive */,
				Util.isEmpty(columnFilterMaxRange) ? null : Bytes.toBytes(columnFilterMaxRange) /* maxColumn */,
				columnFilterMaxRangeInclusive /* maxColumnInclusive */));
		
		this.startGet(tuple, get);
	}
	
	/**
	 * Common processing for all get operator types.
	 * 
	 * @param tuple
	 * 			The tuple containing the field storing the rowId to send to HBase.
	 * @param get
	 * 			The {@link Get} object used to retrieve the data from HBase.
	 */
	private void startGet(Tuple tuple, Get get) {
		if (!this.checkConnection("Get")) {
			return;
		}
		
		this.resetColumnValues();
		
		try {
			if (!Util.isEmpty(this.getGetOperator().getFilterFactoryClass())) {
				final IHBaseFilterFactory filterFactory = this.getGetOperator().createFilterFactory();
				final Filter factoryFilter = filterFactory.createFilterList(tuple);
				get.setFilter(get.getFilter() == null ? factoryFilter : new FilterList(FilterList.Operator.MUST_PASS_ALL, get.getFilter(), factoryFilter));
			}

			if (!Util.isEmpty(this.getGetOperator().getTimeRangeMinFieldName()) || 
					!Util.isEmpty(this.getGetOperator().getTimeRangeMaxFieldName())) {
				final Timestamp timeRangeMinTimeStamp = Util.isEmpty(this.getGetOperator().getTimeRangeMinFieldName()) || tuple.isNull(this.getGetOperator().getTimeRangeMinFieldName()) ? null : tuple.getTimestamp(this.getGetOperator().getTimeRangeMinFieldName());
				final Timestamp timeRangeMaxTimeStamp = Util.isEmpty(this.getGetOperator().getTimeRangeMaxFieldName()) || tuple.isNull(this.getGetOperator().getTimeRangeMaxFieldName()) ? null : tuple.getTimestamp(this.getGetOperator().getTimeRangeMaxFieldName());
				
				final long timeRangeMin = timeRangeMinTimeStamp == null ? 0 : timeRangeMinTimeStamp.toMsecs();
				final long timeRangeMax = timeRangeMaxTimeStamp == null ? Long.MAX_VALUE : timeRangeMaxTimeStamp.toMsecs();
				get.setTimeRange(timeRangeMin, timeRangeMax);
			}
		
			get = get.readVersions(this.getGetOperator().getMaxVersions());

			final Table table = this.getConnection().getTable(TableName.valueOf(this.getReadCommonOperator().getTableName()));
			try {
				final Result result = table.get(get);
				row = result.getRow();
				
				final Tuple resultTuple = this.createResultTuple(table, result, outputSchema);
				if(this.getReadCommonOperator().getEnablePassThroughFields() ) {
					resultTuple.setTuple(this.getReadCommonOperator().getPassThroughFieldName(), this.copyTuple(tuple));
				}
				this.getReadCommonOperator().sendOutput(0, resultTuple);
			} finally {
				if (table != null) {
					table.close();
				}
			}
		} catch (Exception e) {
			this.getCommonOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Get", tuple.toString(), 
					"Error during table get converting [Row:" + row + "][" + family + ":" + column + "]: " + e.getMessage(), e);
		}
	}
}
