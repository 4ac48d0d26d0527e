/*
 * Turns status events into tuples emitted on a fixed output port of an operator. The constructor
 * builds a five-field schema (type, object, action, message, and a nested tuple of the input
 * port's schema) and resolves its Field handles once through cacheFields. onStatus then fills a
 * fresh tuple from those handles and sends it with operator.sendOutput. setSchema swaps the schema
 * and re-resolves the handles, so a replacement schema must use the same field names. Send
 * failures are logged, not rethrown.
 */
package com.melnodor.sb.adapter.reutersrmdscontrib;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class StatusPort implements StatusListener {
	public enum StatusType {
		Login, Service, Dictionary, UserInput, SuspendResume;

		private static Map<StatusType, String> readableNames;
		static {
			readableNames = new HashMap<StatusType, String>();
			readableNames.put(SuspendResume, "Suspend/Resume");
			readableNames.put(UserInput, "User Input");
		}

		/**
		 * Only two constants have a spaced label in the map; the rest fall back to their enum
		 * name. For example, Login gives "Login" while SuspendResume gives "Suspend/Resume".
		 */
		public String getReadableName() {
			String ret = readableNames.get(this);
			if (ret == null) {
				return this.toString();
			}
			return ret;
		}
	}

	/**
	 * Standard strings for the Action field of a status tuple, passed as the action argument of
	 * onStatus.
	 */
	public static String ACTION_ACCEPTED="Accepted";
	public static String ACTION_UP="Up";
	public static String ACTION_DOWN="Down";
	public static String ACTION_NOT_ACCEPTING_REQUESTS="Not accepting requests";
	public static String ACTION_READY="Ready";
	public static String ACTION_SUSPENDING="Suspending";
	public static String ACTION_RESUMED="Resumed";
	public static String ACTION_REJECTED="Rejected";
	public static String ACTION_LOADED="Loaded";
	public static String ACTION_FAILED_TO_LOAD="Failed to load";
	public static String ACTION_DOWNLOADED="Downloaded";
	
	/**
	 * Field names of the status schema; cacheFields looks fields up by these same names.
	 */
	private final static String STATUS_TYPE_FIELD_NAME = "Type";
	private final static String STATUS_OBJECT_FIELD_NAME = "Object";
	private final static String STATUS_ACTION_FIELD_NAME = "Action";
	private final static String STATUS_MESSAGE_FIELD_NAME = "Message";
	private final static String STATUS_INPUT_TUPLE_FIELD_NAME = "InputTuple";

	private int portNumber;
	private Operator operator;
	private Logger logger;
	private Schema schema;
	public Field typeField = null;
	private Field objectField = null, actionField = null, messageField = null, inputTupleField = null;
	private boolean debugging;

	public StatusPort(int portNumber, Operator operator, Logger logger, Schema inputPortSchema, boolean debugging) {
		this.portNumber = portNumber;
		this.operator = operator;
		this.logger = logger;
		this.debugging = debugging;

		this.schema = new Schema(
				null, 
				new Field[] {
						new Field(STATUS_TYPE_FIELD_NAME, CompleteDataType.forString()),
						new Field(STATUS_OBJECT_FIELD_NAME, CompleteDataType.forString()),
						new Field(STATUS_ACTION_FIELD_NAME, CompleteDataType.forString()),
						new Field(STATUS_MESSAGE_FIELD_NAME, CompleteDataType.forString()),
						new Field(STATUS_INPUT_TUPLE_FIELD_NAME, CompleteDataType.forTuple(inputPortSchema))
				});
		cacheFields();
	}

	/**
	 * If a lookup throws, handles already assigned keep their new values and the rest keep what
	 * they held before (null in a new instance). The error is printed only when debugging is on.
	 */
	private void cacheFields() {
		try {
			typeField = schema.getField(STATUS_TYPE_FIELD_NAME);
			objectField = schema.getField(STATUS_OBJECT_FIELD_NAME);
			actionField = schema.getField(STATUS_ACTION_FIELD_NAME);
			messageField = schema.getField(STATUS_MESSAGE_FIELD_NAME);
			inputTupleField = schema.getField(STATUS_INPUT_TUPLE_FIELD_NAME);
		} catch (TupleException te) {
			if (debugging) {
				te.printStackTrace();
			}
		}
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public Schema getSchema() {
		return schema;
	}

	public void setSchema(Schema schema) {
		this.schema = schema;
		cacheFields();
	}

	public int getPortNumber() {
		return portNumber;
	}

	/**
	 * Convenience form with no input tuple, which leaves InputTuple unset.
	 */
	public void onStatus(StatusType statusType, String objectName, String action, String message) {
		onStatus(statusType, objectName, action, message, null);
	}

	public void onStatus(StatusType statusType, String objectName, String action, String message, Tuple inputTuple) {
		try {
			// A new tuple is created on each call; any null argument leaves its field unset rather
			// than writing a value.
			Tuple statusTuple = schema.createTuple();
			if (statusType != null) {
				statusTuple.setString(typeField, statusType.getReadableName());
			}
			if (objectName != null) {
				statusTuple.setString(objectField, objectName);
			}
			if (action != null) {
				statusTuple.setString(actionField, action);
			}
			if (message != null) {
				statusTuple.setString(messageField, message);
			}
			if (inputTuple != null) {
				statusTuple.setTuple(inputTupleField, inputTuple);
			}
			// Emits on the port number given at construction.
			operator.sendOutput(portNumber, statusTuple);
		} catch (StreamBaseException sbe) {
			sbe.printStackTrace();
			logger.error("StreamBaseException in sendStatusTuple", sbe);
		}
	}

	/**
	 * Returns null instead of a set of status types.
	 */
	public Set<StatusType> getEventsOfInterest() { return null; }
}
