/*
 * Publishes adapter status events as tuples on one output port of an operator. The constructor
 * builds a schema of four string fields (type, action, object and message), adds a nested tuple
 * field for user input when a user input schema is given, and caches the Field handles. Each
 * onStatus call creates a tuple from that schema, fills in the non-null arguments and sends it
 * through the operator on the stored port number. setSchema swaps the shared schema and caches its
 * handles again, looking them up by the same field names.
 */
package com.melnodor.sb.adapter.ibmwebspheremq;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 *  A class that implements a StreamBase status output port and publishes events on it.
 */
public class StatusPort implements StatusListener
{
	public static enum StatusType { Connection, SuspendResume, UserInput, Message; 
		private static Map<StatusType, String> readableNames = new HashMap<StatusType, String>();
		static {
			readableNames.put(SuspendResume, "Suspend/Resume");
			readableNames.put(UserInput, "User Input");
		}
		/**
		 * Looks the constant up in readableNames and falls back to the constant's name, so
		 * SuspendResume gives "Suspend/Resume" while Connection, which has no entry, gives
		 * "Connection".
		 */
		public String getReadableName() { 
			String ret = readableNames.get(this);
			return ret == null ? this.toString() : ret;
		}
	}

	/**
	 * cacheFields finds fields by these names, so a schema passed to setSchema must use them.
	 */
	private String STATUS_TYPE_FIELD_NAME = "type";
	private String STATUS_ACTION_FIELD_NAME = "action";
	private String STATUS_OBJECT_FIELD_NAME = "object";
	private String STATUS_MESSAGE_FIELD_NAME = "message";
	private String STATUS_USER_INPUT_FIELD_NAME = "userInput";

	public static String ACTION_CONNECTION_UP = "Up";
	public static String ACTION_CONNECTION_DOWN = "Down";
	public static String ACTION_LOGGED_IN = "Logged In";
	public static String ACTION_SUSPENDING = "Suspending";
	public static String ACTION_RESUMED = "Resumed";
    public static String ACTION_REJECTED = "Rejected";
    public static String ACTION_FAILED_WILL_RETRY_lATER = "Failed, Will Retry Later";
    public static String ACTION_ACCEPTED_WITH_WARNING = "Accepted With Warning";
    public static String ACTION_XML_PARSE_ERROR = "XML Parse Error";
    public static String ACTION_PUBLISHED = "Published";

	private int portNumber;
	private Operator operator;
	private Logger logger;
	private Schema schema;
	public Schema.Field typeField = null;
	private Schema.Field actionField = null;
	private Schema.Field objectField = null;
	private Schema.Field messageField = null;
	private Schema.Field userInputField = null;
	
	public StatusPort( int portNumber, Operator operator, Logger logger, Schema userInputSchema, boolean debugging ) {
		this.portNumber = portNumber;
		this.operator = operator;
		this.logger = logger;
		// Arrays.asList returns a fixed-size list, so it is copied into a LinkedList so that the
		// optional user input field can be appended.
		List<Schema.Field> fields = new LinkedList<Schema.Field>(Arrays.asList(new Schema.Field[] {
					new Schema.Field( STATUS_TYPE_FIELD_NAME, CompleteDataType.forString() ),
					new Schema.Field( STATUS_ACTION_FIELD_NAME, CompleteDataType.forString() ),
					new Schema.Field( STATUS_OBJECT_FIELD_NAME, CompleteDataType.forString() ),
					new Schema.Field( STATUS_MESSAGE_FIELD_NAME, CompleteDataType.forString() )
				}));
		if( userInputSchema != null ) {
			fields.add(new Schema.Field( STATUS_USER_INPUT_FIELD_NAME, CompleteDataType.forTuple(userInputSchema) ) );
		}
		schema = new Schema( null, fields );

		cacheFields();
	}
	
	/**
	 * Resolves each name once so that onStatus can write through Field handles. A TupleException
	 * is logged when a logger is set, and it is not rethrown.
	 */
	private void cacheFields()
	{
		try
		{
			typeField = schema.getField( STATUS_TYPE_FIELD_NAME );
			actionField = schema.getField( STATUS_ACTION_FIELD_NAME );
			objectField = schema.getField( STATUS_OBJECT_FIELD_NAME );
			messageField = schema.getField( STATUS_MESSAGE_FIELD_NAME );
			// The user input field is optional, so it is looked up only when the schema has it.
			if( schema.hasField( STATUS_USER_INPUT_FIELD_NAME ) ) {
				userInputField = schema.getField( STATUS_USER_INPUT_FIELD_NAME );
			}
		}
		catch( TupleException e )
		{
			if( logger != null ) {
				logger.error( String.format( "Error caching status port field names: %s", e.getMessage() ), e );
			}
		}
	}
	
	public Schema getSchema() { return schema; }
	/**
	 * cacheFields must run after the assignment, because onStatus writes through handles taken
	 * from the current schema.
	 */
	public void setSchema( Schema schema ) {
		this.schema = schema;
		cacheFields();
	}

	public int getPortNumber() { return portNumber; }
    public void setLogger( Logger logger ) { this.logger = logger; }

	/**
	 * @see StatusListener#onStatus(StatusPort.StatusType, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void onStatus( StatusType type, String object, String action, String message )
	{
		// Passes no user input tuple, so the user input field stays null.
		onStatus( type, object, action, message, null );
	}
	
	/**
	 * @see StatusListener#onStatus(StatusPort.StatusType, java.lang.String, java.lang.String, java.lang.String, com.melnodor.sb.Tuple)
	 */
	@Override
	public void onStatus( StatusType type, String object, String action, String message, Tuple userInputTuple )
	{
		// Each null argument leaves its field null. For example, onStatus(Connection, "queue",
		// "Up", null) sends type "Connection", object "queue", action "Up" and a null message.
		try {
			Tuple statusTuple = schema.createTuple();
			if( type != null ) { statusTuple.setString( typeField, type.getReadableName() ); }
			if( action != null ) { statusTuple.setString( actionField, action ); }
			if( object != null ) { statusTuple.setString( objectField, object ); }
			if( message != null ) { statusTuple.setString( messageField, message ); 	}
			// User input is attached only when the port was built with a user input schema and the
			// caller supplies a tuple.
			if( userInputField != null && userInputTuple != null ) { statusTuple.setTuple( userInputField, userInputTuple ); }
			operator.sendOutput( portNumber, statusTuple );
		} catch (StreamBaseException e) {
			// The failure is printed and not rethrown, so callers of onStatus never see it.
			e.printStackTrace();
		}
	}

	/**
	 * @see StatusListener#getEventsOfInterest()
	 */
	@Override
	public Set<StatusType> getEventsOfInterest() { return null; }

}
