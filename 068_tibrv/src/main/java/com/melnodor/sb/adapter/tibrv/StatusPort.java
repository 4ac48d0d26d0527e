/*
 * Turns adapter status events into tuples and emits them on one output port of a StreamBase
 * operator. The constructor builds a schema of four string fields (type, object, action, message)
 * and caches a handle to each field, so onStatus can fill a tuple without looking fields up by
 * name. onStatus creates a tuple from the operator's runtime output schema for the stored port,
 * writes each non-null argument and sends the tuple; a StreamBaseException is printed and logged,
 * not thrown.
 */
package com.melnodor.sb.adapter.tibrv;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StatusPort implements StatusListener
{
	public enum StatusType
	{
		Transport, 
		ProcessTuple, 
		ProcessTibrvMsg, 
		SuspendResume, 
		Subscription;

		/**
		 * Transport and Subscription have no entry, so getReadableName falls back to their
		 * constant names.
		 */
		private static Map<StatusType,String>	readableNames = new HashMap<StatusType,String>();
		static {
			readableNames.put(ProcessTuple, "Process Tuple");
			readableNames.put(ProcessTibrvMsg, "Process Tibrv Message");
			readableNames.put(SuspendResume, "Suspend/Resume");
		}

		/**
		 * Falls back to toString(), which for an enum constant is its declared name: ProcessTuple
		 * gives "Process Tuple", while Subscription gives "Subscription".
		 */
		public String getReadableName() {
			String ret = readableNames.get(this);
			return (null == ret) ? this.toString() : ret;
		}
	}

	/**
	 * Action texts for the action argument of onStatus; onStatus copies whatever string it
	 * receives, so nothing limits callers to these values.
	 */
	public static String ACTION_CREATED = "Created";
	public static String ACTION_OPEN = "Opened";
	public static String ACTION_CLOSED = "Closed";
	public static String ACTION_QUEUED = "Queued";
	public static String ACTION_SUBSCRIBED = "Subscribed";
	public static String ACTION_UNSUBSCRIBED = "Unsubscribed";
	public static String ACTION_SUBMITTED = "Submitted";
	public static String ACTION_SUSPENDING = "Suspending";
	public static String ACTION_RESUMED = "Resumed";
	public static String ACTION_FAILED = "Failed";
	public static String ACTION_DISCONNECTED = "Disconnected";
	public static String ACTION_REJECTED = "Rejected";
	public static String ACTION_DATATYPE_MISMATCH = "Datatype mismatch";
	public static String ACTION_NO_CACHED_MESSAGE_AVAILABLE = "No cached message available";

	private static final String STATUS_TYPE_FIELD_NAME = "type";
	private static final String STATUS_OBJECT_FIELD_NAME = "object";
	private static final String STATUS_ACTION_FIELD_NAME = "action";
	private static final String STATUS_MESSAGE_FIELD_NAME = "message";

	private int portNumber;
	private Operator operator;
	private AdapterLogger logger;

	private Schema schema;
	/**
	 * Handles resolved once in the constructor; each stays null if the lookup below throws.
	 */
	public Field typeField = null;
	private Field objectField = null;
	private Field actionField = null;
	private Field messageField = null;

	public StatusPort(int portNumber, Operator operator, AdapterLogger logger, boolean debugging)
	{
		this.portNumber = portNumber;
		this.operator = operator;
		this.logger = logger;

		List<Field> fields = new ArrayList<Field>();
		fields.add(Schema.createField(DataType.STRING, STATUS_TYPE_FIELD_NAME));
		fields.add(Schema.createField(DataType.STRING, STATUS_OBJECT_FIELD_NAME));
		fields.add(Schema.createField(DataType.STRING, STATUS_ACTION_FIELD_NAME));
		fields.add(Schema.createField(DataType.STRING, STATUS_MESSAGE_FIELD_NAME));
		schema = new Schema(null, fields);

		// A TupleException here is printed only when debugging is true, and construction still
		// completes.
		try {
			typeField = schema.getField(STATUS_TYPE_FIELD_NAME);
			objectField = schema.getField(STATUS_OBJECT_FIELD_NAME);
			actionField = schema.getField(STATUS_ACTION_FIELD_NAME);
			messageField = schema.getField(STATUS_MESSAGE_FIELD_NAME);
		} catch(TupleException t) {
			if (debugging)
				t.printStackTrace();
		}
	}

	public Schema getSchema() {
		return schema;
	}

	public int getPortNumber() {
		return portNumber;
	}

	@Override
	public void onStatus(StatusType type, String object, String action, String message)
	{
		try {
			// The tuple comes from the operator's runtime output schema for portNumber, while
			// values are set through handles taken from the schema built in the constructor.
			Tuple statusTuple = operator.getRuntimeOutputSchema(portNumber).createTuple();

			// A null argument leaves its field unset, so onStatus(Transport, null, "Opened", null)
			// fills only type and action.
			if (null != type)
				statusTuple.setString(typeField, type.getReadableName());
			if (null != object)
				statusTuple.setString(objectField, object);
			if (null != action)
				statusTuple.setString(actionField, action);
			if (null != message)
				statusTuple.setString(messageField, message);

			operator.sendOutput(portNumber, statusTuple);

		} catch (StreamBaseException e) {
			// If creating or sending the tuple fails, the error goes to stderr and the adapter
			// logger and is then swallowed, so the caller carries on.
			e.printStackTrace();
			logger.error("StreamBaseException in sendStatusTuple", e);
		}
	}

	@Override
	public Set<StatusPort.StatusType> getEventsOfInterest()
	{
		// Returns null rather than a set of StatusType values.
		return null;
	}
}
