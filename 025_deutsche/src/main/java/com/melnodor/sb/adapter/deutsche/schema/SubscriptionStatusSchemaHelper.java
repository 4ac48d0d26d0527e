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
public class SubscriptionStatusSchemaHelper {
	/**
	 * Request embeds SubscriptionsSchemaHelper.EXPECTED_SCHEMA, so the request passed to
	 * populateTuple must use that schema.
	 */
	public static final Field[] FIELDS = {
        new Field("Variant", CompleteDataType.forString()),
        new Field("CurrencyPair", CompleteDataType.forString()),
        new Field("SubscriptionId", CompleteDataType.forString()),
        new Field("Request", CompleteDataType.forTuple(SubscriptionsSchemaHelper.EXPECTED_SCHEMA))
	 };
    
    public static Schema SCHEMA = new Schema(null, FIELDS);

    public static final int IDX_FIELD_VARIANT = SCHEMA.getFieldIndex("Variant");
    public static final int IDX_CURRENCY_PAIR = SCHEMA.getFieldIndex("CurrencyPair");
    public static final int IDX_FIELD_SUBSCRIPTION_ID = SCHEMA.getFieldIndex("SubscriptionId");
    public static final int IDX_FIELD_REQUEST = SCHEMA.getFieldIndex("Request");

    public static final Schema.Field FLD_VARIANT = SCHEMA.getField(IDX_FIELD_VARIANT);
    public static final Schema.Field FLD_CURRENCY_PAIR = SCHEMA.getField(IDX_CURRENCY_PAIR);
    public static final Schema.Field FLD_SUBSCRIPTION_ID = SCHEMA.getField(IDX_FIELD_SUBSCRIPTION_ID);
    public static final Schema.Field FLD_REQUEST = SCHEMA.getField(IDX_FIELD_REQUEST);
	
	private SubscriptionStatusSchemaHelper() {
        super();
    }
	
    /**
	 * Populate the pivot tuple
	 * 
	 * @param pivot the tuple to populate
	 * @param variant the subscription variant
	 * @param currencyPair the currency pair
	 * @param subscriptionId the subscriptionId, or null
	 * @param request the original command request (as a Tuple)
	 * @throws TupleException
	 */
    public static void populateTuple(Tuple pivot, String variant, String currencyPair, String subscriptionId, Tuple request) throws TupleException, FxApiException {
        // The pivot is reused between calls. Clearing it first means no value from an earlier
        // status can remain in any field.
        pivot.clear();
        
        pivot.setString(FLD_VARIANT, variant);
        pivot.setString(FLD_CURRENCY_PAIR, currencyPair);
		// A missing subscription id is stored as an explicit null rather than a string.
		if (subscriptionId == null)
			pivot.setNull(FLD_SUBSCRIPTION_ID);
		else
			pivot.setString(FLD_SUBSCRIPTION_ID, subscriptionId);
        // request must have SubscriptionsSchemaHelper.EXPECTED_SCHEMA to fit the Request field.
        pivot.setTuple(FLD_REQUEST, request);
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
