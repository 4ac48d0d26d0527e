package com.melnodor.sb.adapter.digitec.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

public class ErrorSchemaHelper {

	// ***** 
	// ***** ###########################################################
	// ***** Static Fields
	// ***** ###########################################################
	// ***** 
	
	public static final String SUBSCRIPTION_ID = "SubscriptionID";
	public static final String ERROR_CODE = "ErrorCode";
	public static final String ERROR_TEXT = "ErrorText";
	public static final String TIME = "time";
	
	
	public static final Schema.Field FIELDS[] = 
		{new Schema.Field(SUBSCRIPTION_ID, CompleteDataType.forString()),
		 new Schema.Field(ERROR_CODE, CompleteDataType.forInt()),
		 new Schema.Field(ERROR_TEXT, CompleteDataType.forString()),
		 new Schema.Field(TIME, CompleteDataType.forTimestamp())};
	
	/**
	 * Static fields initialize in textual order, so this must come after FIELDS and before the
	 * index constants below, which read from it.
	 */
	public static Schema SCHEMA = new Schema(null, FIELDS);
	
	/**
	 * Convenience constants for the indexes of the fields in the schema.
	 */
	public static final int IDX_FIELD_SUBSCRIPTION_ID = SCHEMA.getFieldIndex(SUBSCRIPTION_ID);
	/**
	 * Indexes are looked up once, when the class loads. A tuple passed to populateTuple must have
	 * this schema's layout so these positions hit the right fields.
	 */
	public static final int IDX_FIELD_ERROR_CODE = SCHEMA.getFieldIndex(ERROR_CODE);
	public static final int IDX_FIELD_ERROR_TEXT = SCHEMA.getFieldIndex(ERROR_TEXT);
	public static final int IDX_FIELD_TIME = SCHEMA.getFieldIndex(TIME);
	
	/**
	 * Creates a new tuple populated with the provided data.
	 * @param subscriptionID
	 * 			the subscription ID
	 * @param errorCode
	 * 			the error code
	 * @param errorText
	 * 			the error text
	 * @return
	 * 			the populated tuple
	 * @throws TupleException
	 */
	public static Tuple populateTuple(String subscriptionID
									, int errorCode
									, String errorText) throws TupleException 
	{
   		// Allocates a new tuple on every call. The overload below fills an existing one and
   		// returns that same instance.
   		return populateTuple(createTuple(), subscriptionID, errorCode, errorText);
	}

	/**
	 * Updates the provided tuple with the provided data.
	 * @param tuple
	 * 			the tuple that should be updated
	 * @param subscriptionID
	 * 			the subscription ID
	 * @param errorCode
	 * 			the error code
	 * @param errorText
	 * 			the error text
	 * @return
	 * 			the updated tuple
	 * @throws TupleException
	 */
	public static Tuple populateTuple(Tuple tuple
									, String subscriptionID
									, int errorCode
									, String errorText) throws TupleException 
	{
		//
		// first clear the tuple
		//
		tuple.clear();
		//
		// set all fields
		//
		tuple.setString(IDX_FIELD_SUBSCRIPTION_ID, subscriptionID);
		tuple.setInt(IDX_FIELD_ERROR_CODE, errorCode);
		tuple.setString(IDX_FIELD_ERROR_TEXT, errorText);
		// The time is taken when the tuple is populated, so a reused tuple gets a fresh timestamp
		// on every call.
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
