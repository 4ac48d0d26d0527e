package com.melnodor.sb.adapter.digitec.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

public class ExceptionSchemaHelper {

	// ***** 
	// ***** ###########################################################
	// ***** Static Fields
	// ***** ###########################################################
	// ***** 
	
	public static final String EXCEPTION_TEXT = "ExceptionText";
	public static final String TIME = "time";
	
	
	public static final Schema.Field FIELDS[] = 
		{new Schema.Field(EXCEPTION_TEXT, CompleteDataType.forString()),
		 new Schema.Field(TIME, CompleteDataType.forTimestamp())};
	
	/**
	 * Must stay after FIELDS and before the index constants, because static fields initialize in
	 * declaration order.
	 */
	public static Schema SCHEMA = new Schema(null, FIELDS);
	
	/**
	 * Convenience constants for the indexes of the fields in the schema.
	 */
	public static final int IDX_FIELD_EXCEPTION_TEXT = SCHEMA.getFieldIndex(EXCEPTION_TEXT);
	/**
	 * These positions only fit tuples built from SCHEMA. A tuple handed to populateTuple must come
	 * from this schema.
	 */
	public static final int IDX_FIELD_TIME = SCHEMA.getFieldIndex(TIME);
	
	/**
	 * Creates a new tuple populated with the provided data.
	 * @param ExceptionText
	 * 			the exception text
	 * @return
	 * 			the populated tuple
	 * @throws TupleException
	 */
	public static Tuple populateTuple(String ExceptionText) throws TupleException 
	{
   		return populateTuple(createTuple(), ExceptionText);
	}

	/**
	 * Updates the provided tuple with the provided data.
	 * @param tuple
	 * 			the tuple that should be updated
	 * @param ExceptionText
	 * 			the exception text
	 * @return
	 * 			the updated tuple
	 * @throws TupleException
	 */
	public static Tuple populateTuple(Tuple tuple, String ExceptionText) throws TupleException 
	{
		//
		// first clear the tuple
		//
		tuple.clear();
		//
		// set all fields
		//
		tuple.setString(IDX_FIELD_EXCEPTION_TEXT, ExceptionText);
		// The tuple is cleared first, so a reused one keeps no earlier exception text. The time
		// always reflects this call, not the tuple's creation.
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
