/*
 * Builds flat monitoring tuples that sample one operator: a timestamp, the operator name, its
 * size, its percent usage as a double, a profiler millisecond delta as a long, and input and
 * output counts. The field-name constants define SCHEMA, and each field's index is resolved once
 * during class initialization. createOperatorTuple copies values from an OperatorInfo into a tuple
 * created from a caller-supplied runtime schema, writing at the indices taken from SCHEMA.
 */
package com.melnodor.sb.adapter.sbmonitor;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.monitor.OperatorInfo;

public class OperatorInfoSchemaHelper {
	public static final String TIME = "time";
	public static final String NAME = "operatorName";
	public static final String SIZE = "size";
	public static final String PERCENTUSAGE = "percentUsage";
	public static final String PROFILERMSDELTA = "profilerMSDelta";
	public static final String INTPS = "inTPS";
	public static final String OUTTPS = "outTPS";
	
	public static final Field[] FIELDS = {
			new Field(TIME, CompleteDataType.forTimestamp()),
			new Field(NAME, CompleteDataType.forString()),
			new Field(SIZE, CompleteDataType.forInt()),
			new Field(PERCENTUSAGE, CompleteDataType.forDouble()),
			new Field(PROFILERMSDELTA, CompleteDataType.forLong()),
			new Field(INTPS, CompleteDataType.forInt()),
			new Field(OUTTPS, CompleteDataType.forInt())
	};

	public static Schema SCHEMA = new Schema(null, FIELDS);
	
	/**
	 * These index lookups depend on SCHEMA already existing, which holds only because they are
	 * declared after it.
	 */
	public static final int IDX_FIELD_TIME = SCHEMA.getFieldIndex(TIME);
	public static final int IDX_FIELD_NAME = SCHEMA.getFieldIndex(NAME);
	public static final int IDX_FIELD_SIZE = SCHEMA.getFieldIndex(SIZE);
	public static final int IDX_FIELD_PERCENTUSAGE = SCHEMA.getFieldIndex(PERCENTUSAGE);
	public static final int IDX_FIELD_PROFILERMSDELTA = SCHEMA.getFieldIndex(PROFILERMSDELTA);
	public static final int IDX_FIELD_INTPS = SCHEMA.getFieldIndex(INTPS);
	public static final int IDX_FIELD_OUTTPS = SCHEMA.getFieldIndex(OUTTPS);
	
	public static Tuple createTuple() {
		return SCHEMA.createTuple();
	}

	/**
	 * The runtime schema must match SCHEMA's field order and types, because the indices and typed
	 * setters assume that layout.
	 */
	public static Tuple createOperatorTuple(Schema runtimeSchema, Timestamp ts, OperatorInfo op) throws TupleException {
		Tuple tuple = runtimeSchema.createTuple();
		tuple.setTimestamp(IDX_FIELD_TIME, ts);
		tuple.setString(IDX_FIELD_NAME, op.getName());
		tuple.setInt(IDX_FIELD_SIZE, op.getSize());
		tuple.setDouble(IDX_FIELD_PERCENTUSAGE, op.getPercentUsage());
		tuple.setLong(IDX_FIELD_PROFILERMSDELTA,op.getProfilerMSDelta());
		// The inTPS and outTPS fields receive the enqueued-tuple deltas exactly as OperatorInfo
		// reports them; this method computes no rate.
		tuple.setInt(IDX_FIELD_INTPS, op.getInputTuplesEnqueuedDelta());
		tuple.setInt(IDX_FIELD_OUTTPS, op.getOutputTuplesEnqueuedDelta());
		
		return tuple;
	}
}
