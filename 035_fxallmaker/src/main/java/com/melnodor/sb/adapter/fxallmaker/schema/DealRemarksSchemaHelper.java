/*
 * Turns an FXall deal-remarks object into a tuple holding its number, its compatibility flag and
 * its remark lines as a list of strings. The constructor fixes the schema, default or custom, and
 * caches the field handles from it once. populateTuple then copies values through those handles.
 */
package com.melnodor.sb.adapter.fxallmaker.schema;

import com.fxall.coreOrder.CDealRemarks;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

public class DealRemarksSchemaHelper extends SchemaHelper
{
	public static final Schema.Field[] FIELDS = {
		new Schema.Field("Num", CompleteDataType.forInt()),
		new Schema.Field("BackwardsCompatible", CompleteDataType.forBool()),
		new Schema.Field("DealRemarkLines", CompleteDataType.forList(CompleteDataType.forString())),
	};

	public static Schema DEFAULT_SCHEMA = new Schema(null, FIELDS);

	// cache fields
	private Schema.Field FIELD_NUM;
	private Schema.Field FIELD_BACKWARDS_COMPATIBLE;
	private Schema.Field FIELD_DEAL_REMARK_LINES;

	private void initFields()
	{
		FIELD_NUM = getField(schema, "Num");
		FIELD_BACKWARDS_COMPATIBLE = getField(schema, "BackwardsCompatible");
		FIELD_DEAL_REMARK_LINES = getField(schema, "DealRemarkLines");
	}

	private Schema schema = DEFAULT_SCHEMA;
	public Schema getSchema()
	{
		return schema;
	}

	public DealRemarksSchemaHelper(Schema customSchema)
	{

		if (customSchema != null)
		{
			schema = customSchema;
		}

		initFields();
	}

	/**
	 * Expects a non-null dealRemarks, because its accessors are called without a guard.
	 */
	public Tuple populateTuple(CDealRemarks dealRemarks)
	{
		Tuple tuple = schema.createTuple();

		safeSetInt(tuple, FIELD_NUM, dealRemarks.Num());
		safeSetBoolean(tuple, FIELD_BACKWARDS_COMPATIBLE, dealRemarks.isBackwardsCompatible());

		// Drains the enumeration into a list in enumeration order, casting each element to String.
		// For example, two remark lines give a two-element list, and no remarks give an empty
		// list.
		List<String> remarkLines = new LinkedList<String>();
		Enumeration<?> remarkEnum = dealRemarks.DealRemarkLines();
		while(remarkEnum.hasMoreElements())
		{
			remarkLines.add((String)(remarkEnum.nextElement()));
		}
		safeSetList(tuple, FIELD_DEAL_REMARK_LINES, remarkLines);

		return tuple;
	}
}
