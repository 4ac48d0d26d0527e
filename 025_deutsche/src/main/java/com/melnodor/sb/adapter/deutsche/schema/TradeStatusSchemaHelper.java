package com.melnodor.sb.adapter.deutsche.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

/**
 * By default, the request field uses the expected trade request schema.
 *
 */
public class TradeStatusSchemaHelper {

	public static final String NAME_REQUEST = "Request"; 
	private static final Field FIELD_TYPE =  new Field("Type", CompleteDataType.forString());
	private static final Field FIELD_OBJECT =  new Field("Object", CompleteDataType.forString());
	private static final Field FIELD_ACTION =  new Field("Action", CompleteDataType.forString());
	private static final Field FIELD_MESSAGE =  new Field("Message", CompleteDataType.forString());

	/**
	 * The nested Request field has the schema of TradeRequestSchemaHelper.EXPECTED_SCHEMA. Request
	 * tuples of any other schema need a tuple from createTuple(Tuple).
	 */
	public static final Field[] FIELDS = { FIELD_TYPE, FIELD_OBJECT, FIELD_ACTION, FIELD_MESSAGE,
		new Field("Request", new Field("Request", CompleteDataType.forTuple(TradeRequestSchemaHelper.EXPECTED_SCHEMA) ) ) };

	/**
	 * Must precede the index constants below, since static initializers run in order.
	 */
	public static Schema SCHEMA = new Schema(null, FIELDS);

	public static final int IDX_FIELD_TYPE = SCHEMA.getFieldIndex("Type");
	public static final int IDX_FIELD_OBJECT = SCHEMA.getFieldIndex("Object");
	public static final int IDX_FIELD_ACTION = SCHEMA.getFieldIndex("Action");
	public static final int IDX_FIELD_MESSAGE = SCHEMA.getFieldIndex("Message");
	public static final int IDX_FIELD_REQUEST = SCHEMA.getFieldIndex(NAME_REQUEST);
	
	private TradeStatusSchemaHelper() {
	}
	
  
	
	/**
	 * Populates a tuple with the given status information.
	 * 
	 * @param pivot The tuple to be populated.
	 * @param type The status type.
	 * @param instance The object the status refers to. 
	 * @param action The action.
	 * @param message The status message.
	 * @param tradeRequest The associated tradeRequest for the update.
	 * 
	 * @throws TupleException
	 */
	public static void populateTuple(Tuple pivot, String type, String instance, String action, String message, Tuple tradeRequest) throws TupleException {
		pivot.clear();
		// Writes go by the indexes taken from SCHEMA. This also works on tuples from
		// createTuple(Tuple) because those keep the same field order.
		pivot.setString(IDX_FIELD_TYPE, type);
		pivot.setString(IDX_FIELD_OBJECT, instance);
		pivot.setString(IDX_FIELD_ACTION, action);
		pivot.setString(IDX_FIELD_MESSAGE, message);
		// With no request the field stays null after the clear.
		if ( tradeRequest != null ) pivot.setTuple(IDX_FIELD_REQUEST, tradeRequest );
	}
	
	/**
	 * Returns a tuple with null reference for the NAME_REQUEST tuple valued field
	 * @return The tuple.
	 */
	public static Tuple createNullTuple() {
		return SCHEMA.createTuple();
	}	
	
	/**
	 * Returns a tuple whose NAME_REQUEST field uses the schema of the given request tuple,
	 * or the default tuple when the request is null.
	 * @return The tuple.
	 */
	public static  Tuple createTuple(Tuple tradeRequest  ) {
		if ( tradeRequest == null ) return createNullTuple();
		 // A new schema is built on every call. The first four fields and their order must match
		 // FIELDS so the IDX_FIELD_* positions still apply. Only the nested Request type changes.
		 Schema schema  = new Schema(null,   
	        	new Field[] { FIELD_TYPE, FIELD_OBJECT, FIELD_ACTION, FIELD_MESSAGE,   
	        	new Field("Request", new Field("Request", CompleteDataType.forTuple(tradeRequest.getSchema()))) });
		return schema.createTuple();		 
	}	

}
