package com.melnodor.sb.adapter.common;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;

import java.util.ArrayList;

import org.slf4j.Logger;

/**
 * This class manages the status port for library adapters
 *
 */
@Deprecated
public class StatusPort
{
	// Name of the field in the status output schema
	private String STATUS_TYPE_FIELD_NAME                   = "type";
	/**
	 * Not static or final because the constructor may upcase them per instance; making them shared
	 * would change the names for every instance.
	 */
	private String STATUS_ACTION_FIELD_NAME                 = "action";
	private String STATUS_OBJECT_FIELD_NAME                 = "object";
	private String STATUS_MESSAGE_FIELD_NAME                = "message";
	private String STATUS_TIME_FIELD_NAME                   = "time";
	private String STATUS_INPUT_TUPLE_FIELD_NAME            = "inputTuple";
	
	private int portNumber;
	private Operator operator;
	private Logger logger;
	private Schema schema;
	
	public Schema.Field typeField = null;
	private Schema.Field actionField = null;
	private Schema.Field objectField = null;
	private Schema.Field messageField = null;
	private Schema.Field timeField = null;
	private Schema.Field inputTupleField = null;
	
	public StatusPort(int portNumber, Operator operator, Logger logger, Schema inputTupleSchema)
	{
		this(portNumber, operator, logger, inputTupleSchema, false, false);
	}
	
	public StatusPort(int portNumber, Operator operator, Logger logger, Schema inputTupleSchema, boolean includeTimeField, boolean upcaseFieldNames)
	{		
		this.portNumber = portNumber;
		this.operator = operator;
		this.logger = logger;
		
		if (upcaseFieldNames)
		{
			// Renamed before the schema is built, so the schema and the field lookups in
			// cacheFields use the same names.
			STATUS_TYPE_FIELD_NAME = upcaseFieldName(STATUS_TYPE_FIELD_NAME);
			STATUS_ACTION_FIELD_NAME = upcaseFieldName(STATUS_ACTION_FIELD_NAME);
			STATUS_OBJECT_FIELD_NAME = upcaseFieldName(STATUS_OBJECT_FIELD_NAME);
			STATUS_MESSAGE_FIELD_NAME = upcaseFieldName(STATUS_MESSAGE_FIELD_NAME);
			STATUS_TIME_FIELD_NAME = upcaseFieldName(STATUS_TIME_FIELD_NAME);
			STATUS_INPUT_TUPLE_FIELD_NAME = upcaseFieldName(STATUS_INPUT_TUPLE_FIELD_NAME);
		}
		
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(Schema.createField(DataType.STRING, STATUS_TYPE_FIELD_NAME));
		fields.add(Schema.createField(DataType.STRING, STATUS_ACTION_FIELD_NAME));
		fields.add(Schema.createField(DataType.STRING, STATUS_OBJECT_FIELD_NAME));
		fields.add(Schema.createField(DataType.STRING, STATUS_MESSAGE_FIELD_NAME));

		// Optional time field
		if (includeTimeField)
			fields.add(Schema.createField(DataType.TIMESTAMP, STATUS_TIME_FIELD_NAME));
		
		// With a null input schema there is no nested field, inputTupleField stays null, and any
		// inputTuple passed to onStatus is dropped.
		if(inputTupleSchema != null)
			fields.add(new Schema.Field(STATUS_INPUT_TUPLE_FIELD_NAME,
				CompleteDataType.forTuple(inputTupleSchema)));
		
		this.schema = new Schema("StatusSchema", fields);
		
		// Must run after the schema exists; onStatus only uses the cached fields.
		cacheFields();
	}
	
	private String upcaseFieldName(String name)
	{
		// Only the first character changes: "inputTuple" becomes "InputTuple". An empty name would
		// throw here.
		return String.format("%s%s", name.substring(0, 1).toUpperCase(), name.substring(1));
	}
	
	private void cacheFields()
	{
		try
		{
			typeField = schema.getField(STATUS_TYPE_FIELD_NAME);
			actionField = schema.getField(STATUS_ACTION_FIELD_NAME);
			objectField = schema.getField(STATUS_OBJECT_FIELD_NAME);
			messageField = schema.getField(STATUS_MESSAGE_FIELD_NAME);

			// The optional fields are looked up with hasField so that absent ones are skipped; the
			// four required ones go through getField, which may throw TupleException.
			timeField = schema.hasField(STATUS_TIME_FIELD_NAME) ? schema.getField(STATUS_TIME_FIELD_NAME) : null;
			
			inputTupleField = schema.hasField(STATUS_INPUT_TUPLE_FIELD_NAME) ? schema.getField(STATUS_INPUT_TUPLE_FIELD_NAME) : null;
		}
		catch (TupleException ex)
		{
			// Failure is only logged; fields not yet assigned stay unset.
			logger.error(String.format("Error caching status port field names: %s", ex.getMessage()), ex);
		}
	}
	
	public Schema getSchema()
	{
		return this.schema;
	}
	
	public void setSchema(Schema schema)
	{
		this.schema = schema;
		cacheFields();
	}

	public int getPortNumber()
	{
		return portNumber;
	}
	
	public void setLogger(Logger logger)
	{
		this.logger = logger;
	}
	
	/**
	 * Generate the status tuple based on the passed arguments and send it
	 * to the adapter's status port
	 * 
	 * @param type           The status type
	 * @param action         The action being reported, such as "Connect"
	 * @param object         The object of the action
	 * @param message        Optional custom message - may be null
	 */
	public void onStatus(String type, String action, String object, String message)
	{
		// Every overload ends in the seven-argument form, filling missing arguments with null and
		// sendAsync with false.
		onStatus(type, action, object, message, null, null);
	}
	
	/**
	 * Generate the status tuple based on the passed arguments and send it
	 * to the adapter's status port
	 * 
	 * @param type
	 * @param action
	 * @param object
	 * @param message
	 * @param inputTuple
	 */
	public void onStatus(String type, String action, String object, String message, Tuple inputTuple)
	{
		onStatus(type, action, object, message, null, inputTuple);
	}
	
	/**
	 * Generate the status tuple based on the passed arguments and send it
	 * to the adapter's status port
	 * 
	 * @param type
	 * @param action
	 * @param object
	 * @param message
	 * @param time
	 * 		used to set the event time of the status tuple
	 */
	public void onStatus(String type, String action, String object, String message, Timestamp time)
	{
		onStatus(type, action, object, message, time, null);
	}
	
	/**
	 * Generate the status tuple based on the passed arguments and send it
	 * to the adapter's status port
	 * 
	 * @param type
	 * @param action
	 * @param object
	 * @param message
	 * @param time
	 * 		used to set the event time of the status tuple
	 * @param inputTuple
	 */
	public void onStatus(String type, String action, String object, String message, Timestamp time, Tuple inputTuple)
	{
		onStatus(type, action, object, message, time, inputTuple, false);
	}
	
	/**
	 * Generate the status tuple based on the passed arguments and send it
	 * to the adapter's status port. WARNING: using this method with sendAsync = true
	 * will cause a temporary out-of-order tuple.
	 * 
	 * @param type
	 * @param action
	 * @param object
	 * @param message
	 * @param sendAsync
	 * 		If true, uses sendOutputAsync to pass status tuple.
	 * 		Not fully supported by design tools.
	 */
	public void onStatus(String type, String action, String object, String message, boolean sendAsync)
	{
		onStatus(type, action, object, message, null, null, sendAsync);
	}
	
	/**
	 * Generate the status tuple based on the passed arguments and send it
	 * to the adapter's status port. WARNING: using this method with sendAsync = true
	 * will cause a temporary out-of-order tuple.
	 * 
	 * @param type
	 * @param action
	 * @param object
	 * @param message
	 * @param time
	 * 		used to set the event time of the status tuple
	 * @param sendAsync
	 * 		If true, uses sendOutputAsync to pass status tuple.
	 * 		Not fully supported by design tools.
	 */
	public void onStatus(String type, String action, String object, String message, Timestamp time, boolean sendAsync)
	{
		onStatus(type, action, object, message, time, null, sendAsync);
	}
	
	/**
	 * Generate the status tuple based on the passed arguments and send it
	 * to the adapter's status port. WARNING: using this method with sendAsync = true
	 * will cause a temporary out-of-order tuple.
	 * 
	 * @param type
	 * @param action
	 * @param object
	 * @param message
	 * @param inputTuple
	 * @param sendAsync
	 * 		If true, uses sendOutputAsync to pass status tuple.
	 * 		Not fully supported by design tools.
	 */
	public void onStatus(String type, String action, String object, String message, Tuple inputTuple, boolean sendAsync)
	{
		onStatus(type, action, object, message, null, inputTuple, sendAsync);
	}

	/**
	 * Generate the status tuple based on the passed arguments and send it
	 * to the adapter's status port. WARNING: using this method with sendAsync = true
	 * will cause a temporary out-of-order tuple.
	 * 
	 * @param type
	 * @param action
	 * @param object
	 * @param message
	 * @param time
	 * 		used to set the event time of the status tuple. WARNING - this time may be earlier than the current
	 * 		end of the output queue.
	 * @param inputTuple
	 * @param sendAsync
	 * 		If true, uses sendOutputAsync to pass status tuple.
	 * 		Not fully supported by design tools.
	 */
	public void onStatus(String type, String action, String object, String message, Timestamp time, Tuple inputTuple, boolean sendAsync)
	{
		try
		{
			Tuple statusTuple = schema.createTuple();
			
			// A null argument leaves that field unset in the tuple rather than storing an empty
			// string.
			if (type != null)
				statusTuple.setString(typeField, type);
			
			if (action != null)
				statusTuple.setString(actionField, action);
			
			if (object != null)
				statusTuple.setString(objectField, object);
			
			if (message != null)
				statusTuple.setString(messageField, message);
			
			// When the schema has a time field, a null time is replaced by the current time.
			if (timeField != null)
				statusTuple.setTimestamp(timeField, (time != null) ? time : Timestamp.now());
			
			// An inputTuple is ignored when the schema has no field for it.
			if (inputTupleField != null && inputTuple != null)
				statusTuple.setTuple(inputTupleField, inputTuple);
			
			if (sendAsync)
				operator.sendOutputAsync(portNumber, statusTuple);
			else
				operator.sendOutput(portNumber, statusTuple);
		}
		catch (StreamBaseException ex)
		{
			// Send and tuple errors are printed and logged but never rethrown, so callers cannot
			// tell that a status tuple was lost.
			ex.printStackTrace();
			if (logger != null)
				logger.error("StreamBaseException in sendStatusTuple", ex);
		}
	}
}
