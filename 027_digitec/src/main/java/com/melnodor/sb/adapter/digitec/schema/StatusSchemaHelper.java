package com.melnodor.sb.adapter.digitec.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

/**
 * A schema helper class for status tuples.
 * 
 */
public class StatusSchemaHelper {

	// ***** 
	// ***** ###########################################################
	// ***** Enums
	// ***** ###########################################################
	// ***** 
	
	/**
	 * Type
	 * = 	String; the kind of status 
	 * Object
	 * =	String; an object identifier for the type
	 * Action
	 * =	String; a plain string that describes the current status
	 * Message
	 * =	String; the status message of a status change
	 * Time
	 * =	Timestamp; the time when the tuple was populated
	 */
	
	
	public enum StatusType {
		
		/**
		 * Type and Action are stored as plain strings, so the schema does not restrict them to the
		 * values of these enums.
		 */
		CONNECTION, SUBSCRIPTION, ERROR
	}

	public enum StatusAction {
		
		CONNECTED, DISCONNECTED, INITIALIZING, RESUMING, UNAVAILABLE, MALFORMED, FAILED, SUBSCRIBED, UNSUBSCRIBED
	}
	
	// ***** 
	// ***** ###########################################################
	// ***** Static Fields
	// ***** ###########################################################
	// ***** 
	
	public static final Schema.Field FIELDS[] = 
		{new Schema.Field("Type", CompleteDataType.forString()),
		 new Schema.Field("Object", CompleteDataType.forString()),
		 new Schema.Field("Action", CompleteDataType.forString()),
		 new Schema.Field("Message", CompleteDataType.forString()),
		 new Schema.Field("Time", CompleteDataType.forTimestamp())};
	
	/**
	 * Must follow FIELDS and precede the index constants, because static fields initialize in
	 * declaration order and the lookups below read this schema.
	 */
	public static Schema SCHEMA = new Schema(null, FIELDS);
	
	/**
	 * Convenience constants for the indexes of the fields in the schema.
	 */
	public static final int IDX_FIELD_TYPE = SCHEMA.getFieldIndex("Type");
	/**
	 * The names looked up here repeat the literals in FIELDS. They must match exactly, including
	 * case, or renaming one side breaks the lookup.
	 */
	public static final int IDX_FIELD_OBJECT = SCHEMA.getFieldIndex("Object");
	public static final int IDX_FIELD_ACTION = SCHEMA.getFieldIndex("Action");
	public static final int IDX_FIELD_MESSAGE = SCHEMA.getFieldIndex("Message");
	public static final int IDX_FIELD_TIME = SCHEMA.getFieldIndex("Time");
	
	/**
	 * Creates a new tuple populated with the provided data.
	 * @param type
	 * 			the status type
	 * @param object
	 * 			the object identifier
	 * @param action
	 * 			the status action
	 * @param message
	 * 			the status message
	 * @return
	 * 			the populated tuple
	 * @throws TupleException
	 */
	public static Tuple populateTuple(String type, String object, String action, String message) throws TupleException {
   		// Builds a fresh tuple per call. Pass an existing tuple to the overload to refill it
   		// instead.
   		return populateTuple(createTuple(), type, object, action, message);
	}

	/**
	 * Updates the provided tuple with the provided data.
	 * @param tuple
	 * 			the tuple that should be updated
	 * @param type
	 * 			the status type
	 * @param object
	 * 			the object identifier
	 * @param action
	 * 			the status action
	 * @param message
	 * 			the status message
	 * @return
	 * 			the updated tuple
	 * @throws TupleException
	 */
	public static Tuple populateTuple(Tuple tuple, String type, String object, String action, String message) throws TupleException {
		//
		// first clear the tuple
		//
		tuple.clear();
		//
		// set all fields
		//
		tuple.setString(IDX_FIELD_TYPE, type);
		tuple.setString(IDX_FIELD_OBJECT, object);
		tuple.setString(IDX_FIELD_ACTION, action);
		tuple.setString(IDX_FIELD_MESSAGE, message);
		// Fields were cleared above, so a reused tuple carries nothing from a previous status. The
		// time marks this call, not the tuple's creation.
		tuple.setTimestamp(IDX_FIELD_TIME, Timestamp.now());
		//
		// return the populated tuple
		//
		return tuple;
	}

	
	public static Tuple createTuple() {
		return SCHEMA.createTuple();
	}
	
}
