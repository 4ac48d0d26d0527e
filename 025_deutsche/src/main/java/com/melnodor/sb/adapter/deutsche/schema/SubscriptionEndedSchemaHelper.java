package com.melnodor.sb.adapter.deutsche.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import ratesapi.fx.FxApiException;

/**
* Initialize the schema
*/
public class SubscriptionEndedSchemaHelper {
    /**
     * Request embeds SubscriptionsSchemaHelper.EXPECTED_SCHEMA, so any request set here must use
     * that schema.
     */
    public static final Field[] FIELDS = {
	    new Field("SubscriptionId", CompleteDataType.forString()),
	    new Field("Request", CompleteDataType.forTuple(SubscriptionsSchemaHelper.EXPECTED_SCHEMA))
	 };
    
    public static Schema SCHEMA = new Schema(null, FIELDS);

    public static final int IDX_FIELD_SUBSCRIPTION_ID = SCHEMA.getFieldIndex("SubscriptionId");
    public static final int IDX_FIELD_REQUEST = SCHEMA.getFieldIndex("Request");

    public static final Schema.Field FLD_SUBSCRIPTION_ID = SCHEMA.getField(IDX_FIELD_SUBSCRIPTION_ID);
    public static final Schema.Field FLD_REQUEST = SCHEMA.getField(IDX_FIELD_REQUEST);
	
	private SubscriptionEndedSchemaHelper() {
        super();
    }
	
    /**
	 * Populate the pivot tuple
	 * 
	 * @param pivot the tuple to populate
	 * @param subscriptionId the subscriptionId
	 * @param commandRequest the original command request (as a Tuple)
	 * @throws TupleException
	 */
	public static void populateTuple(Tuple pivot, String subscriptionId, Tuple commandRequest) throws TupleException, FxApiException {
		// The pivot is reused between calls. Clearing it first keeps values from a previous use
		// out of this one.
		pivot.clear();
		pivot.setString(FLD_SUBSCRIPTION_ID, subscriptionId);
		// commandRequest must have SubscriptionsSchemaHelper.EXPECTED_SCHEMA to fit the Request
		// field.
		pivot.setTuple(FLD_REQUEST, commandRequest);
	}
	
	/**
     * Create an empty tuple for internal use
     *
     * @return Tuple
     */
    public static Tuple createTuple() {
        // Returns a new tuple each time, intended to serve as a reusable pivot for populateTuple.
        return SCHEMA.createTuple();
    }
	

}
