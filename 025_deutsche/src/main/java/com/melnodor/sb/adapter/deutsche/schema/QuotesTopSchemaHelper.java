/*
 * Builds two top-level quote schemas: a plain one and one with two extra long fields for latency
 * timing. Both nest the quotes-parameters subschema from QuotesSubschemaHelper and lists of spot,
 * forward and swap rung tuples from RungTopSchemaHelper. Field indexes are looked up once during
 * static initialization. populateHandoffTime stamps a handoff time only on tuples whose schema is
 * large enough to hold the latency fields.
 */
package com.melnodor.sb.adapter.deutsche.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

/**
 * Initialize the schema and helpers
 *
 * Quotes Fields:
FIELD                          TYPE
SubscriptionId                 STRING
ClientSubscriptionId           STRING
QuoteId                        STRING
BaseCcy                        STRING
QuoteCcy                       STRING
QuotesParameters               TUPLE
    SpotPriceDecimals              INT
    SpotTickSize                   INT
    ForwardPointsDecimals          INT
    ForwardPointsTickSize          INT
    OutrightPriceDecimals          INT
    BuyBaseMaxTradable             DOUBLE
    SellBaseMaxTradable            DOUBLE
    BuyQuoteMaxTradable            DOUBLE
    SellQuoteMaxTradable           DOUBLE
 * SpotQuotes                     LIST TUPLE
 * ForwardQuotes                  LIST TUPLE
 * SwapQuotes                     LIST TUPLE
 */
public class QuotesTopSchemaHelper {

    //Parent schema object
    public static final Field[] FIELDS = {
            new Field("SubscriptionId", CompleteDataType.forString()),
            new Field("ClientSubscriptionId", CompleteDataType.forString()),
            new Field("QuoteId", CompleteDataType.forString()),
            new Field("BaseCcy", CompleteDataType.forString()),
            new Field("QuoteCcy", CompleteDataType.forString()),
            new Field("QuotesParameters", CompleteDataType.forTuple(QuotesSubschemaHelper.SCHEMA)),
            new Field("SpotQuotes", CompleteDataType.forList(CompleteDataType.forTuple(RungTopSchemaHelper.SPOT_SCHEMA))),
            new Field("ForwardQuotes", CompleteDataType.forList(CompleteDataType.forTuple(RungTopSchemaHelper.FORWARD_SCHEMA))),
            new Field("SwapQuotes", CompleteDataType.forList(CompleteDataType.forTuple(RungTopSchemaHelper.SWAP_SCHEMA)))
    };
    
    // Parent Schema object with latency instrumentation in its fields
    public static final Field[] FIELDS_WITH_LATENCY = {
            new Field("SubscriptionId", CompleteDataType.forString()),
            new Field("ClientSubscriptionId", CompleteDataType.forString()),
            new Field("QuoteId", CompleteDataType.forString()),
            new Field("BaseCcy", CompleteDataType.forString()),
            new Field("QuoteCcy", CompleteDataType.forString()),
            new Field("QuotesParameters", CompleteDataType.forTuple(QuotesSubschemaHelper.SCHEMA)),
            new Field("SpotQuotes", CompleteDataType.forList(CompleteDataType.forTuple(RungTopSchemaHelper.SPOT_SCHEMA))),
            new Field("ForwardQuotes", CompleteDataType.forList(CompleteDataType.forTuple(RungTopSchemaHelper.FORWARD_SCHEMA))),
            new Field("SwapQuotes", CompleteDataType.forList(CompleteDataType.forTuple(RungTopSchemaHelper.SWAP_SCHEMA))),
            new Field("QuoteArrivalTime", CompleteDataType.forLong()),
            new Field("QuoteHandoffTime", CompleteDataType.forLong())
    };

    //Schemas:
    public static Schema SCHEMA = new Schema(null, FIELDS);
    /**
     * The first nine fields of the latency schema match FIELDS in name, type and order. So an
     * index read from SCHEMA points at the same field in a tuple of either schema. Keep the two
     * arrays aligned when adding fields.
     */
    public static Schema SCHEMA_WITH_LATENCY = new Schema(null, FIELDS_WITH_LATENCY);

    //Cache fields indexes:
    public static final int IDX_FIELD_SUBSCRIPTION_ID = SCHEMA.getFieldIndex("SubscriptionId");
    /**
     * Each lookup runs in static initialization after SCHEMA has been built. These declarations
     * must stay below the schema fields, or SCHEMA would still be null when they run.
     */
    public static final int IDX_FIELD_CLIENT_SUBSCRIPTION_ID = SCHEMA.getFieldIndex("ClientSubscriptionId");
    public static final int IDX_FIELD_QUOTEID = SCHEMA.getFieldIndex("QuoteId");
    public static final int IDX_FIELD_BASECCY = SCHEMA.getFieldIndex("BaseCcy");
    public static final int IDX_FIELD_QUOTECCY = SCHEMA.getFieldIndex("QuoteCcy");
    public static final int IDX_FIELD_QUOTES_PARAMETERS = SCHEMA.getFieldIndex("QuotesParameters");
    public static final int IDX_FIELD_SPOT_QUOTES = SCHEMA.getFieldIndex("SpotQuotes");
    public static final int IDX_FIELD_FORWARD_QUOTES = SCHEMA.getFieldIndex("ForwardQuotes");
    public static final int IDX_FIELD_SWAP_QUOTES = SCHEMA.getFieldIndex("SwapQuotes");
    
    /**
     * These two indexes come from the latency schema because SCHEMA has no such fields. They sit
     * after the nine shared fields. A plain SCHEMA tuple has no slot for them.
     */
    public static final int IDX_FIELD_QUOTE_ARRIVAL_TIME = SCHEMA_WITH_LATENCY.getFieldIndex("QuoteArrivalTime");
    public static final int IDX_FIELD_QUOTE_HANDOFF_TIME = SCHEMA_WITH_LATENCY.getFieldIndex("QuoteHandoffTime");
    
    
    /**
     * The handoff field is declared last, so its index is the highest in the latency schema. A
     * schema with more fields than this index has room for both latency slots.
     */
    public static final int MAX_LATENCY_SCHEMA_IDX = IDX_FIELD_QUOTE_HANDOFF_TIME;
    
    /** Set the handoff time for latency instrumentation, if the tuple's schema has the latency fields
     * 
     */
    public static void populateHandoffTime(Tuple tuple) throws TupleException{
    	// Only the field count is checked, not the field names. A nine-field SCHEMA tuple fails
    	// the test and is left unchanged, while an eleven-field SCHEMA_WITH_LATENCY tuple gets the
    	// handoff slot set. System.nanoTime values only mean something as differences within the
    	// same JVM, for example handoff minus arrival.
    	if (tuple.getSchema().getFieldCount() > MAX_LATENCY_SCHEMA_IDX) 
    			tuple.setLong(IDX_FIELD_QUOTE_HANDOFF_TIME, System.nanoTime());
    }


    
}
