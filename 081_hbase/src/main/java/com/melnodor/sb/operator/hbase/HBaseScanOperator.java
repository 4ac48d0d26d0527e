/*
 * Defines the scan operator: its display text, icons, output schema, typecheck rules and settings.
 * processTuple passes each input tuple to the tableScan overload of HBaseScanManager chosen by the
 * column filter type. outputTuplePerRow decides both the output schema built here and how the
 * manager emits rows, so the two must agree.
 */
package com.melnodor.sb.operator.hbase;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HBaseScanOperator extends HBaseReadCommonOperator
{
	private String displayName = "TIBCO StreamBase Adapter for Apache HBase";
	private String shortDisplayName = "HBase Scan";

	private String startRowFieldName = "";
	private String stopRowFieldName = "";

	/**
	 * When true, a tuple with every field null follows a completed scan, but only in per-row mode.
	 */
	private boolean outputNullRowIdOnScanComplete = false;
	
	protected boolean outputTuplePerRow = true;

	public HBaseScanOperator()
	{
		setDisplayName(displayName);
		setShortDisplayName(shortDisplayName);
		setDisplayDescription("The HBase Scan operator allows a StreamBase application to return the entire contents of, or a range of rows from, a specified HBase table.");
	}

	@Override
	public URL getIconResource(IconKind iconType)
	{
		// Any other icon kind returns null.
		switch (iconType)
		{
			case CANVAS_OVERLAY_ICON:
				return getClass().getResource("Scan_48x48.png");
			case PALETTE_ICON_LARGE:
				return getClass().getResource("Scan_32x32.png");
			case PALETTE_ICON_SMALL:
				return getClass().getResource("Scan_16x16.png");
		}
		return null;
	}

	@Override
	public HBaseCommonManager createManager()
	{
		return new HBaseScanManager();
	}

	@Override
	protected Schema createOutputSchema(Schema resultsSchema)
	{
		// In list mode, the schema holds a "data" list of results tuples, plus the whole input
		// tuple under the pass-through name when that is enabled; these are the fields the manager
		// fills.
		if (outputTuplePerRow)
			return super.createOutputSchema(resultsSchema);
		else
		{
			List<Schema.Field> fields = new ArrayList<Schema.Field>();

			fields.add(new Schema.Field("data", CompleteDataType.forList(CompleteDataType
					.forTuple(resultsSchema))));

			if (enablePassThroughFields)
				fields.add(new Schema.Field(getPassThroughFieldName(), CompleteDataType.forTuple(getInputSchema(0))));

			return new Schema("", fields);
		}
	}

	@Override
	public void typecheck() throws TypecheckException
	{
		super.typecheck();

		Schema inputSchema = getInputSchema(0);

		try
		{
			// An empty name skips the check; a named field must exist in the input schema and be a
			// STRING.
			if (!Util.isEmpty(startRowFieldName))
				if (!inputSchema.hasField(startRowFieldName)
						|| (inputSchema.getField(startRowFieldName).getDataType() != DataType.STRING))
					throw new PropertyTypecheckException(this, "startRowFieldName",
							"If specified the Start Row Field Name must exist in the inbound schema.");

			if (!Util.isEmpty(stopRowFieldName))
				if (!inputSchema.hasField(stopRowFieldName)
						|| (inputSchema.getField(stopRowFieldName).getDataType() != DataType.STRING))
					throw new PropertyTypecheckException(this, "stopRowFieldName",
							"If specified the Stop Row Field Name must exist in the inbound schema.");
		}
		catch (TupleException e)
		{
		}
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException
	{
		// COLUMNS uses the column filter list; every other filter type uses the range overload
		// with its four bounds.
		if (columnFilterType == ColumnFilterType.COLUMNS)
			((HBaseScanManager) manager).tableScan(tuple, columnFilters);
		else
			((HBaseScanManager) manager).tableScan(tuple, columnFilterMinRange, columnFilterMinRangeInclusive,
					columnFilterMaxRange, columnFilterMaxRangeInclusive);
	}

	public String getStartRowFieldName()
	{
		return startRowFieldName;
	}

	public void setStartRowFieldName(String startRowFieldName)
	{
		this.startRowFieldName = startRowFieldName;
	}

	public String getStopRowFieldName()
	{
		return stopRowFieldName;
	}

	public void setStopRowFieldName(String stopRowFieldName)
	{
		this.stopRowFieldName = stopRowFieldName;
	}

	public boolean getOutputTuplePerRow()
	{
		return outputTuplePerRow;
	}

	public void setOutputTuplePerRow(boolean outputTuplePerRow)
	{
		this.outputTuplePerRow = outputTuplePerRow;
	}
	
	public boolean getOutputNullRowIdOnScanComplete()
	{
		return outputNullRowIdOnScanComplete;
	}

	public void setOutputNullRowIdOnScanComplete(boolean outputNullRowIdOnScanComplete)
	{
		this.outputNullRowIdOnScanComplete = outputNullRowIdOnScanComplete;
	}

	/**
	 * The null-row completion option is enabled only when per-row output is on, because the
	 * manager sends that tuple only in that mode.
	 */
	public boolean shouldEnableOutputNullRowIdOnScanComplete()
	{
		return outputTuplePerRow;
	}
}
