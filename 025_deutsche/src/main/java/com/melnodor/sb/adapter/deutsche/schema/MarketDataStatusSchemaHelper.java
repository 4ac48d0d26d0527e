/*
 * Defines the layout of a status tuple with four string fields and a nested Request tuple, and
 * fills or creates such tuples. Field indices are looked up from SCHEMA once when the class loads,
 * and populateTuple writes through them, so any tuple it fills must share that field order, which
 * both creation methods give.
 */
package com.melnodor.sb.adapter.deutsche.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

public class MarketDataStatusSchemaHelper
{
    
    public static final String NAME_REQUEST = "Request";
    
    private static final Schema.Field FIELD_TYPE = 
            new Schema.Field("Type", CompleteDataType.forString());
    
    private static final Schema.Field FIELD_OBJECT = 
            new Schema.Field("Object", CompleteDataType.forString());
    
    
    private static final Schema.Field FIELD_ACTION = 
            new Schema.Field("Action", CompleteDataType.forString());
    
    private static final Schema.Field FIELD_MESSAGE = 
            new Schema.Field("Message", CompleteDataType.forString());
    
    
    /**
     * The order here fixes the indices below, and createTuple repeats the same four leading fields
     * so those indices stay valid for its tuples too. The Request entry wraps a field whose type
     * is a tuple of the subscription schema.
     */
    public static final Schema.Field FIELDS[] = new Schema.Field[] {
        FIELD_TYPE, FIELD_OBJECT, FIELD_ACTION, FIELD_MESSAGE, 
        new Schema.Field(NAME_REQUEST,
                new Schema.Field(NAME_REQUEST, CompleteDataType.forTuple(SubscriptionsSchemaHelper.EXPECTED_SCHEMA)))};
        
    
    public static Schema SCHEMA = new Schema(null, FIELDS);
    
    /**
     * Resolved by name at class load, so these indices stay correct if FIELDS is reordered.
     */
    public static final int IDX_FIELD_TYPE = SCHEMA.getFieldIndex(FIELD_TYPE.getName());
    
    public static final int IDX_FIELD_OBJECT = SCHEMA.getFieldIndex(FIELD_OBJECT.getName());
    
    public static final int IDX_FIELD_ACTION = SCHEMA.getFieldIndex(FIELD_ACTION.getName());
    
    public static final int IDX_FIELD_MESSAGE = SCHEMA.getFieldIndex(FIELD_MESSAGE.getName());
    
    public static final int IDX_FIELD_REQUEST = SCHEMA.getFieldIndex(NAME_REQUEST);
    
    private MarketDataStatusSchemaHelper()
    {
        super();
    }
    
    public static void populateTuple(Tuple tuple, String type, String object, String action, String message, Tuple request) throws TupleException {
        // Clearing first stops values from an earlier use of a reused tuple from leaking through.
        // With a null request, the Request field stays null after the clear.
        tuple.clear();
        tuple.setString(IDX_FIELD_TYPE, type);
        tuple.setString(IDX_FIELD_OBJECT, object);
        tuple.setString(IDX_FIELD_ACTION, action);
        tuple.setString(IDX_FIELD_MESSAGE, message);
        if (request != null) {
            tuple.setTuple(IDX_FIELD_REQUEST, request);
        }
    }
    
    /**
     * Will return a fully NULL tuple object (including any Sub tuples)
     * @return null tuple
     */
    public static Tuple createNullTuple() {
        return SCHEMA.createTuple();
    }
    
    public static Tuple createTuple(Tuple requestTuple) {
        if (requestTuple == null) {
            return createNullTuple();
        }
        // Each call builds a new schema whose Request type is the given tuple's own schema, so a
        // request of any layout can be stored. The four leading fields keep the SCHEMA order that
        // populateTuple's indices rely on.
        Schema schema = new Schema(null, new Schema.Field[] {
                FIELD_TYPE, FIELD_OBJECT, FIELD_ACTION, FIELD_MESSAGE, 
                new Schema.Field(NAME_REQUEST,
                        new Schema.Field(NAME_REQUEST, CompleteDataType.forTuple(requestTuple.getSchema())))});
        return schema.createTuple();
    }
    
}
