/*
 * Runs one HBase table scan per input tuple and emits the rows found. Each tableScan overload
 * builds a Scan, from either explicit family/column pairs or a column-name range filter. startScan
 * then adds any filter-factory filter, a time range, start and stop rows and max versions, all
 * taken from the input tuple. It opens the table and converts each Result through
 * createResultTuple. The operator setting decides whether each row goes out as its own tuple or
 * all rows go out as one tuple holding a "data" list. Failures are logged with the last row,
 * family and column reached, not rethrown.
 */
package com.melnodor.sb.operator.hbase;

import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.ColumnRangeFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseScanManager extends HBaseReadManager
{
	private HBaseScanOperator getScanOperator()
	{
		return (HBaseScanOperator) operator;
	}

	public void tableScan(Tuple tuple, String[][] columns) throws StreamBaseException
	{
		Scan scan = new Scan();

		if (columns != null)
			for (int row = 0; row < columns.length; row++)
			{
				// Null entries become "" and entries are trimmed; {"cf",""} adds family cf,
				// {"cf","q"} adds column cf:q, and {"","q"} adds nothing. If nothing is added, the
				// scan is not limited by column.
				String family = columns[row][0] == null ? "" : columns[row][0].trim();
				String column = columns[row][1] == null ? "" : columns[row][1].trim();

				if (!Util.isEmpty(family))
					if (Util.isEmpty(column))
						scan.addFamily(Bytes.toBytes(family));
					else
						scan.addColumn(Bytes.toBytes(family), Bytes.toBytes(column));
			}

		startScan(tuple, scan);
	}

	public void tableScan(Tuple tuple, String columnFilterMinRange, boolean columnFilterMinRangeInclusive,
			String columnFilterMaxRange, boolean columnFilterMaxRangeInclusive) throws StreamBaseException
	{
		Scan scan = new Scan();
		// An empty min or max string is passed as null, leaving that side of the column range
		// open.
		scan.setFilter(new ColumnRangeFilter(Util.isEmpty(columnFilterMinRange) ? null : Bytes
				.toBytes(columnFilterMinRange), columnFilterMinRangeInclusive,
				Util.isEmpty(columnFilterMaxRange) ? null : Bytes.toBytes(columnFilterMaxRange),
				columnFilterMaxRangeInclusive));

		startScan(tuple, scan);
	}

	private void startScan(Tuple tuple, Scan scan)
	{
		// If checkConnection returns false, the method returns at once and sends no output.
		if (!checkConnection("Scan"))
			return;

		resetColumnValues();

		try
		{
			if (!Util.isEmpty(getScanOperator().getFilterFactoryClass()))
			{
				IHBaseFilterFactory filterFactory = getScanOperator().createFilterFactory();
				Filter factoryFilter = filterFactory.createFilterList(tuple);
				// A factory filter is joined to any existing filter with MUST_PASS_ALL, so rows
				// must pass both; with no earlier filter it is used alone.
				scan.setFilter(scan.getFilter() == null ? factoryFilter : new FilterList(FilterList.Operator.MUST_PASS_ALL, scan.getFilter(), factoryFilter));
			}

			if (!Util.isEmpty(getScanOperator().getTimeRangeMinFieldName())
					|| !Util.isEmpty(getScanOperator().getTimeRangeMaxFieldName()))
			{
				// A bound is used only when its field is named and not null; a missing min becomes
				// 0 and a missing max becomes Long.MAX_VALUE, so a max of 5000 ms alone gives
				// setTimeRange(0, 5000).
				Timestamp timeRangeMinTimeStamp = Util.isEmpty(getScanOperator().getTimeRangeMinFieldName()) || tuple.isNull(getScanOperator().getTimeRangeMinFieldName()) ? null
						: tuple.getTimestamp(getScanOperator().getTimeRangeMinFieldName());
				Timestamp timeRangeMaxTimeStamp = Util.isEmpty(getScanOperator().getTimeRangeMaxFieldName()) || tuple.isNull(getScanOperator().getTimeRangeMaxFieldName()) ? null
						: tuple.getTimestamp(getScanOperator().getTimeRangeMaxFieldName());

				long timeRangeMin = timeRangeMinTimeStamp == null ? 0L : timeRangeMinTimeStamp.toMsecs();
				long timeRangeMax = timeRangeMaxTimeStamp == null ? Long.MAX_VALUE : timeRangeMaxTimeStamp.toMsecs();

				scan.setTimeRange(timeRangeMin, timeRangeMax);
			}

			if (!Util.isEmpty(getScanOperator().getStartRowFieldName())
					&& !tuple.isNull(getScanOperator().getStartRowFieldName()))
			{
				Field startRowField = getScanOperator().getInputSchema(0).getField(
						getScanOperator().getStartRowFieldName());
				// The start row bytes come from the converter registered for that input field.
				scan.withStartRow(HBaseDataConverter.converters.get(startRowField).toHBaseField(tuple, startRowField));
			}

			if (!Util.isEmpty(getScanOperator().getStopRowFieldName())
					&& !tuple.isNull(getScanOperator().getStopRowFieldName()))
			{
				Field stopRowField = getScanOperator().getInputSchema(0)
						.getField(getScanOperator().getStopRowFieldName());
				scan.withStopRow(HBaseDataConverter.converters.get(stopRowField).toHBaseField(tuple, stopRowField));
			}

			// readVersions returns the Scan, and the result is assigned back to scan.
			scan = scan.readVersions(getScanOperator().getMaxVersions());

			Table table = getConnection().getTable(TableName.valueOf(getScanOperator().getTableName()));

			try
			{
				ResultScanner scanner = table.getScanner(scan);
				try
				{
					List<Tuple> resultTuples = getScanOperator().getOutputTuplePerRow() ? null : new ArrayList<Tuple>();

					Iterator<Result> iterator = scanner.iterator();

					while (iterator.hasNext())
					{
						Result next = iterator.next();
						// row must be set before createResultTuple, which reads it; the catch
						// block also reads it for the error message.
						this.row = next.getRow();

						// Per-row mode builds tuples in the output schema directly, while list
						// mode builds results-schema tuples and wraps them later.
						Tuple resultTuple = createResultTuple(table, next, getScanOperator().getOutputTuplePerRow()
								? outputSchema
								: resultSchema);

						if (getScanOperator().getOutputTuplePerRow())
						{
							if (getScanOperator().getEnablePassThroughFields())
								resultTuple.setTuple(getReadCommonOperator().getPassThroughFieldName(),
										copyTuple(tuple));

							getScanOperator().sendOutput(0, resultTuple);
						}
						else
							resultTuples.add(resultTuple);
					}

					// In list mode, exactly one tuple is sent, even when the scan returns no rows,
					// in which case its "data" list is empty.
					if (!getScanOperator().getOutputTuplePerRow() && (resultTuples != null))
					{
						Tuple outputTuple = outputSchema.createTuple();
						outputTuple.setList("data", resultTuples);

						if (getScanOperator().getEnablePassThroughFields())
							outputTuple.setTuple(getReadCommonOperator().getPassThroughFieldName(), copyTuple(tuple));

						getScanOperator().sendOutput(0, outputTuple);
					}
				}
				finally
				{
					// The scanner and then the table are closed in nested finally blocks, even
					// when conversion or sendOutput throws.
					scanner.close();
				}
			}
			finally
			{
				if (table != null)
					table.close();
			}

			// The completion tuple has every field null and is sent only in per-row mode, after
			// the table is closed; it is not sent if an exception occurred.
			if (getScanOperator().getOutputTuplePerRow() && getScanOperator().getOutputNullRowIdOnScanComplete())
				getScanOperator().sendOutput(0, outputSchema.createTuple());
		}
		catch (Exception e)
		{
			// All exceptions stop here: they are logged with the input tuple and the row, family
			// and column reached, and the next input tuple is processed normally.
			getCommonOperator().getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Scan",
					tuple.toString(),
					"Error during table scan converting [Row:" + (row == null ? "" : Bytes.toString(row)) + "]["
							+ family + ":" + column + "]: " + e.getMessage(), e);
		}
	}
}
