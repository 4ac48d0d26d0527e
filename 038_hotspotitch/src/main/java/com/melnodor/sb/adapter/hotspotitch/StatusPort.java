/*
 * Turns status events into four-string tuples and sends them on one output port of an operator.
 * The constructor builds a fixed schema of type, object, action and message fields and caches
 * their handles. onStatus fills whichever arguments are non-null and emits the tuple. StatusType
 * supplies the readable text placed in the type field, and the ACTION_ strings are ready-made
 * action values.
 */
package com.melnodor.sb.adapter.hotspotitch;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Helper class for sending Hotspot status notifications to a status port.
 */
public class StatusPort implements StatusListener {

	public enum StatusType {

		Connection,
		Login,
		ProtocolError,
		Subscription,
		SuspendResume;

		/**
		 * Only ProtocolError and SuspendResume have entries here. For the rest, getReadableName
		 * falls back to the constant's name, so Login gives "Login" while ProtocolError gives
		 * "Protocol Error".
		 */
		private static Map<StatusType, String> readableNames = new HashMap<StatusType, String>();

		static {
			readableNames.put(ProtocolError, "Protocol Error");
			readableNames.put(SuspendResume, "Suspend/Resume");
		}

		public String getReadableName() {
			String ret = readableNames.get(this);
			return ret == null ? toString() : ret;
		}
	}


	public static String ACTION_OPEN = "Opened";

	public static String ACTION_CLOSED = "Closed";

	public static String ACTION_LOGGED_IN = "Logged In";

	public static String ACTION_ERROR_NOTIFICATION_RECEIVED = "Error Notification Packet Received";

	public static String ACTION_SUSPENDING = "Suspending";

	public static String ACTION_RESUMED = "Resumed";

	public static String ACTION_REJECTED = "Rejected";


	private int portNumber;

	private Operator operator;

	private AdapterLogger logger;

	private Schema schema;

	public Schema.Field typeField = null;

	private Schema.Field objectField = null;

	private Schema.Field actionField = null;

	private Schema.Field messageField = null;


	public StatusPort(int portNumber, Operator operator, AdapterLogger logger, boolean debugging) {
		this.portNumber = portNumber;
		this.operator = operator;
		this.logger = logger;

		schema = new Schema(
				null,
				new Schema.Field[]{
						Schema.createField(DataType.STRING, "type"),
						Schema.createField(DataType.STRING, "object"),
						Schema.createField(DataType.STRING, "action"),
						Schema.createField(DataType.STRING, "message")
				}
				);
		// Must run after the schema is assigned, because onStatus reads only the cached fields.
		cacheFields();
	}

	/**
	 * Reads fields by position 0 to 3 without checking names. Any schema given to setSchema
	 * therefore needs at least four fields, in the order type, object, action, message.
	 */
	private void cacheFields() {
		int i = 0;

		typeField = schema.getField(i++);
		objectField = schema.getField(i++);
		actionField = schema.getField(i++);
		messageField = schema.getField(i++);
	}

	public Schema getSchema() {
		return this.schema;
	}

	public void setSchema(Schema schema) {
		this.schema = schema;
		cacheFields();
	}

	public int getPortNumber() {
		return this.portNumber;
	}

	@Override
	public void onStatus(StatusType type, String object, String action, String message) {
		try {
			// A null argument is skipped, so its field stays as the new tuple has it.
			Tuple statusTuple = schema.createTuple();
			if (type != null) {
				statusTuple.setString(typeField, type.getReadableName());
			}
			if (object != null) {
				statusTuple.setString(objectField, object);
			}
			if (action != null) {
				statusTuple.setString(actionField, action);
			}
			if (message != null) {
				statusTuple.setString(messageField, message);
			}
			operator.sendOutput(portNumber, statusTuple);
		} catch (StreamBaseException e) {
			e.printStackTrace();
			logger.error("StreamBaseException in sendStatusTuple", e);
		}
	}

	@Override
	public Set<StatusType> getEventsOfInterest() {
		return null;
	}

}
