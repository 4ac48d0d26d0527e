/*
 * Defines a fixed six-field acknowledgement schema and fills tuples of it. Field positions are
 * looked up once as precomputed indices. populateTuple writes all six values into a reusable
 * per-thread tuple, so no tuple is allocated per call.
 */
package com.melnodor.sb.adapter.reutersrmdscontrib.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

public class AckResponseSchemaHelper {
	public static final String FIELD_NAME_POST_ID = "PostId";
	public static final String FIELD_NAME_SEQ_NUM = "SeqNum";
	public static final String FIELD_NAME_STREAM_STATE = "StreamState";
	public static final String FIELD_NAME_DATA_STATE = "DataState";
	public static final String FIELD_NAME_STATUS_CODE = "StatusCode";
	public static final String FIELD_NAME_STATUS_TEXT = "StatusText";

	public static final Field[] FIELDS = new Field[] {
		new Field(FIELD_NAME_POST_ID, CompleteDataType.forLong()),
		new Field(FIELD_NAME_SEQ_NUM, CompleteDataType.forLong()),
		new Field(FIELD_NAME_STREAM_STATE, CompleteDataType.forString()),
		new Field(FIELD_NAME_DATA_STATE, CompleteDataType.forString()),
		new Field(FIELD_NAME_STATUS_CODE, CompleteDataType.forString()),
		new Field(FIELD_NAME_STATUS_TEXT, CompleteDataType.forString()),
	};
	
	/**
	 * Static fields initialize in textual order, so FIELDS must precede SCHEMA, and SCHEMA must
	 * precede the index lookups and the thread-local below.
	 */
	public static final Schema SCHEMA = new Schema(null, FIELDS);
	
	public static final int IDX_FIELD_POST_ID = SCHEMA.getFieldIndex(FIELD_NAME_POST_ID);
	public static final int IDX_FIELD_SEQ_NUM = SCHEMA.getFieldIndex(FIELD_NAME_SEQ_NUM);
	public static final int IDX_FIELD_STREAM_STATE = SCHEMA.getFieldIndex(FIELD_NAME_STREAM_STATE);
	public static final int IDX_FIELD_DATA_STATE = SCHEMA.getFieldIndex(FIELD_NAME_DATA_STATE);
	public static final int IDX_FIELD_STATUS_CODE = SCHEMA.getFieldIndex(FIELD_NAME_STATUS_CODE);
	public static final int IDX_FIELD_STATUS_TEXT = SCHEMA.getFieldIndex(FIELD_NAME_STATUS_TEXT);

	/**
	 * Each thread gets its own tuple, created lazily on its first populateTuple call; threads
	 * never share it.
	 */
	private static final ThreadLocal<Tuple> threadLocalTuple = new ThreadLocal<Tuple>() {
		@Override
		protected Tuple initialValue() {
			return SCHEMA.createTuple();
		}
	};

	public static Tuple populateTuple(Long postId, Long seqNum, String streamState, String dataState, String statusCode, String statusText)
			throws TupleException {

		// The same instance is returned on every call from a thread, so a tuple the caller keeps
		// is overwritten by that thread's next call. Since all six fields are set each time, no
		// value from a prior call survives.
		Tuple tuple = threadLocalTuple.get();
		tuple.setField(IDX_FIELD_POST_ID, postId);
		tuple.setField(IDX_FIELD_SEQ_NUM, seqNum);
		tuple.setField(IDX_FIELD_STREAM_STATE, streamState);
		tuple.setField(IDX_FIELD_DATA_STATE, dataState);
		tuple.setField(IDX_FIELD_STATUS_CODE, statusCode);
		tuple.setField(IDX_FIELD_STATUS_TEXT, statusText);
		
		return tuple;
	}
}
