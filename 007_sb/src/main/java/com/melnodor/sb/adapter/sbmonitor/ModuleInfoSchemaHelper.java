/*
 * Builds monitoring tuples that describe one module: a timestamp, the module name and a list of
 * nested queue tuples, each holding a queue name and four int statistics. Field-name constants
 * feed the field arrays, the field arrays feed the two schemas, and each field's index is looked
 * up once during class initialization. createModuleTuple fills a tuple created from a
 * caller-supplied runtime schema and calls createQueueTuple once per queue. It writes fields at
 * indices taken from the static schemas, so the runtime schemas must keep the same field order.
 */
package com.melnodor.sb.adapter.sbmonitor;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.monitor.ModuleInfo;
import com.melnodor.sb.monitor.ModuleInfo.QueueInfo;

import java.util.ArrayList;

public class ModuleInfoSchemaHelper {
	public static final String TIME = "time";
	public static final String NAME = "moduleName";
	public static final String QUEUES = "queues";
	public static final String QUEUE_NAME = "queueName";
	public static final String QUEUE_BATCHLATENCY = "batchLatency";
	public static final String QUEUE_BATCHPROCESSINGTIME = "batchProcessingTime";
	public static final String QUEUE_CURRENTQUEUELENGTH = "currentQueueLength";
	public static final String QUEUE_MAXQUEUELENGTH = "maxQueueLength";

	public static final Field[] QUEUE_FIELDS = {
			new Field(QUEUE_NAME, CompleteDataType.forString()),
			new Field(QUEUE_BATCHLATENCY, CompleteDataType.forInt()),
			new Field(QUEUE_BATCHPROCESSINGTIME, CompleteDataType.forInt()),
			new Field(QUEUE_CURRENTQUEUELENGTH, CompleteDataType.forInt()),
			new Field(QUEUE_MAXQUEUELENGTH, CompleteDataType.forInt()), };

	/**
	 * Static initializers run in source order, so this schema must be declared before the index
	 * constants below that read from it, and before FIELDS, which embeds it as the queue element
	 * type.
	 */
	public static Schema QUEUE_SCHEMA = new Schema(null, QUEUE_FIELDS);

	public static final int IDX_FIELD_QUEUE_NAME = QUEUE_SCHEMA
			.getFieldIndex(QUEUE_NAME);
	public static final int IDX_FIELD_QUEUE_BATCHLATENCY = QUEUE_SCHEMA
			.getFieldIndex(QUEUE_BATCHLATENCY);
	public static final int IDX_FIELD_QUEUE_BATCHPROCESSINGTIME = QUEUE_SCHEMA
			.getFieldIndex(QUEUE_BATCHPROCESSINGTIME);
	public static final int IDX_FIELD_QUEUE_CURRENTQUEUELENGTH = QUEUE_SCHEMA
			.getFieldIndex(QUEUE_CURRENTQUEUELENGTH);
	public static final int IDX_FIELD_QUEUE_MAXQUEUELENGTH = QUEUE_SCHEMA
			.getFieldIndex(QUEUE_MAXQUEUELENGTH);

	public static final Field[] FIELDS = {
			new Field(TIME, CompleteDataType.forTimestamp()),
			new Field(NAME, CompleteDataType.forString()),
			new Field(QUEUES, CompleteDataType.forList(CompleteDataType
					.forTuple(QUEUE_SCHEMA))) };

	public static Schema SCHEMA = new Schema(null, FIELDS);

	public static final int IDX_FIELD_TIME = SCHEMA.getFieldIndex(TIME);
	public static final int IDX_FIELD_NAME = SCHEMA.getFieldIndex(NAME);
	public static final int IDX_FIELD_QUEUES = SCHEMA.getFieldIndex(QUEUES);

	public static Tuple createTuple() {
		return SCHEMA.createTuple();
	}

	/**
	 * Copies the queue's name and its four statistics into a new tuple built from the given
	 * schema. The positions come from QUEUE_SCHEMA, so that schema must share its field order.
	 */
	public static Tuple createQueueTuple(final Schema runtimeSchema,
			final QueueInfo q) throws TupleException {
		Tuple t = runtimeSchema.createTuple();
		t.clear();
		t.setString(IDX_FIELD_QUEUE_NAME, q.getName());
		t.setInt(IDX_FIELD_QUEUE_BATCHLATENCY, q.getBatchLatency());
		t.setInt(IDX_FIELD_QUEUE_BATCHPROCESSINGTIME, q
				.getBatchProcessingTime());
		t.setInt(IDX_FIELD_QUEUE_CURRENTQUEUELENGTH, q
				.getCurrentQueueLength());
		t.setInt(IDX_FIELD_QUEUE_MAXQUEUELENGTH, q.getMaxQueueLength());
		return t;
	}

	public static Tuple createModuleTuple(Schema runtimeSchema,
			Timestamp ts, ModuleInfo mod) throws TupleException {
		Tuple tuple = runtimeSchema.createTuple();
		tuple.setTimestamp(IDX_FIELD_TIME, ts);
		tuple.setString(IDX_FIELD_NAME, mod.getName());
		ArrayList<Tuple> queues = new ArrayList<Tuple>();
		// Each nested tuple is built from the element schema of the runtime schema's queues field,
		// so its type matches the list the parent tuple expects. If the module has no queues, the
		// field gets an empty list.
		for (QueueInfo q : mod.queues()) {
			queues.add(createQueueTuple(runtimeSchema.getField(
					QUEUES).getElementType().getSchema(), q));
		}
		// The list is stored only after every queue tuple has been built, so a TupleException from
		// any queue leaves no tuple returned.
		tuple.setList(IDX_FIELD_QUEUES, queues);
		return tuple;
	}
}
