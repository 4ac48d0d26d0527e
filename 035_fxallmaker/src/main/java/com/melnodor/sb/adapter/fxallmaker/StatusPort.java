/*
 * Emits status tuples on one output port of an operator. The constructor builds a string schema of
 * type, action, object and message, adding an inputTuple field when an input schema is given.
 * setSchema caches those fields by position. onStatus fills a new tuple from its arguments and
 * sends it through the operator on the stored port number.
 */
package com.melnodor.sb.adapter.fxallmaker;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StatusPort implements StatusListener {
	
	public enum StatusType {
		Connection,
		ConnectionStatus,
		SuspendResume,
		UserInput,
		Quote;
		
		/**
		 * Only two types have custom display text. For the rest, getReadableName falls back to the
		 * constant's name, so SuspendResume gives Suspend/Resume while Connection gives
		 * Connection.
		 */
		private static Map<StatusType, String> readableNames = new HashMap<>();
		static {
			readableNames.put(SuspendResume, "Suspend/Resume");
			readableNames.put(UserInput, "User Input");
		}
		public String getReadableName() {
			String ret = readableNames.get(this);
			return ret == null ? toString() : ret;
		}
	}

	/**
	 * Possible status actions.
	 */
	public static String ACTION_CONNECTION_UP = "Up";
	public static String ACTION_CONNECTION_DOWN = "Down";
	
	public static String ACTION_SUSPENDING = "Suspending";

	public static String ACTION_RESUMED = "Resumed";

	public static String ACTION_REJECTED = "Rejected";
	public static String ACTION_FAILED = "Failed";
	public static String ACTION_QUOTE_DISCARDED = "Quote Discarded";
	public static String ACTION_QUOTE_PICKUP_SUCCEEDED = "Quote Pickup Succeeded";
	public static String ACTION_QUOTE_PICKUP_FAILED = "Quote Pickup Failed";

	private int portNumber;
	private Operator operator;
	private Schema schema;
	
	// fields
	public Schema.Field typeField = null;
	private Schema.Field objectField = null;
	private Schema.Field actionField = null;
	private Schema.Field messageField = null;
	private Schema.Field inputTupleField = null;
	
	/**
	 * Fields must be added here in the same index order that setSchema reads them: type, action,
	 * object, message, then the optional inputTuple.
	 */
	public StatusPort(int portNumber, Operator operator, boolean debugging, Schema inputTupleSchema) {
		this.portNumber = portNumber;
		this.operator = operator;
		
		List<Schema.Field> fields = new LinkedList<Schema.Field>();
		fields.add(new Schema.Field("type", CompleteDataType.forString()));
		fields.add(new Schema.Field("action", CompleteDataType.forString()));
		fields.add(new Schema.Field("object", CompleteDataType.forString()));
		
		fields.add(new Schema.Field("message", CompleteDataType.forString()));
		
		if (inputTupleSchema != null) {
			fields.add(new Schema.Field("inputTuple", CompleteDataType.forTuple(inputTupleSchema)));
		}

		// connection status
		setSchema(new Schema(null, fields));
	}

	/**
	 * Fields are read by position, so a schema passed here needs type, action, object and message
	 * as its first four fields. If it has an inputTuple field, that field must come fifth.
	 */
	public void setSchema(Schema schema) {
		this.schema = schema;
		
		int i=0;
		typeField = schema.getField(i++);
		actionField = schema.getField(i++);
        objectField = schema.getField(i++);
		messageField = schema.getField(i++);
        
		if (schema.hasField("inputTuple")) {
			inputTupleField = schema.getField(i++);
		}
	}
	
	public Schema getSchema(){
		return schema ;
	}
	
	public int getPortNumber() {
		return portNumber;
	}

	/**
	 * This form sends the status without an input tuple.
	 */
	public void onStatus(StatusType type, String object, String action, String message) {
		onStatus(type, object, action, message, null);
	}
	
	@Override
	public void onStatus(StatusType type, String object, String action, String message, Tuple inputTuple) {
		try {
			// create a tuple that represents the status current message
			Tuple statusTuple = schema.createTuple();
			// A null argument leaves its field null in the tuple; the tuple is still sent. The
			// input tuple is attached only when the schema has that field.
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
			if ( (inputTupleField != null) && (inputTuple != null)) {
				statusTuple.setTuple(inputTupleField, inputTuple);
			}
			
			// A StreamBaseException from creating or sending the tuple is printed and not
			// rethrown, so callers are not told that such a send failed.
			operator.sendOutput(portNumber, statusTuple);
		} catch (StreamBaseException e ) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Set<StatusType> getEventsOfInterest() {
		return null;
	}
}
