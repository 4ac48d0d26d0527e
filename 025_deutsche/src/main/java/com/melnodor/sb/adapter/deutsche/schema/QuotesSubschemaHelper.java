package com.melnodor.sb.adapter.deutsche.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.deutsche.util.Subscription;

import java.text.ParseException;

import ratesapi.fx.Quotes;

/**
 * Initialize the schema and helpers
 *
 * Quotes params Fields:
FIELD                          TYPE
SpotPriceDecimals              INT
SpotTickSize                   INT
ForwardPointsDecimals          INT
ForwardPointsTickSize          INT
OutrightPriceDecimals          INT
BuyBaseMaxTradable             DOUBLE
SellBaseMaxTradable            DOUBLE
BuyQuoteMaxTradable            DOUBLE
SellQuoteMaxTradable           DOUBLE
 */
public class QuotesSubschemaHelper {

    public static final Field[] FIELDS = {
            new Field("SpotPriceDecimals", CompleteDataType.forInt()),
            new Field("SpotTickSize", CompleteDataType.forInt()),
            new Field("ForwardPointsDecimals", CompleteDataType.forInt()),
            new Field("ForwardPointsTickSize", CompleteDataType.forInt()),
            new Field("OutrightPriceDecimals", CompleteDataType.forInt()),
            new Field("BuyBaseMaxTradable", CompleteDataType.forDouble()),
            new Field("SellBaseMaxTradable", CompleteDataType.forDouble()),
            new Field("BuyQuoteMaxTradable", CompleteDataType.forDouble()),
            new Field("SellQuoteMaxTradable", CompleteDataType.forDouble())
    };

    /**
     * Static initializers run top to bottom, so SCHEMA must stay above the index and field
     * constants that read it. Reordering FIELDS is allowed because each index is looked up by
     * name, not position.
     */
    public static Schema SCHEMA = new Schema(null, FIELDS);

    //Cache fields indexes:
    public static final int IDX_FIELD_SPOTPRICEDECIMALS = SCHEMA.getFieldIndex("SpotPriceDecimals");
    public static final int IDX_FIELD_SPOTTICKSIZE = SCHEMA.getFieldIndex("SpotTickSize");
    public static final int IDX_FIELD_FORWARDPOINTSDECIMALS = SCHEMA.getFieldIndex("ForwardPointsDecimals");
    public static final int IDX_FIELD_FORWARDPOINTSTICKSIZE = SCHEMA.getFieldIndex("ForwardPointsTickSize");
    public static final int IDX_FIELD_OUTRIGHTPRICEDECIMALS = SCHEMA.getFieldIndex("OutrightPriceDecimals");
    public static final int IDX_FIELD_BUYBASEMAXTRADABLE = SCHEMA.getFieldIndex("BuyBaseMaxTradable");
    public static final int IDX_FIELD_SELLBASEMAXTRADABLE = SCHEMA.getFieldIndex("SellBaseMaxTradable");
    public static final int IDX_FIELD_BUYQUOTEMAXTRADABLE = SCHEMA.getFieldIndex("BuyQuoteMaxTradable");
    public static final int IDX_FIELD_SELLQUOTEMAXTRADABLE = SCHEMA.getFieldIndex("SellQuoteMaxTradable");

    //Cache fields:
    public static final Field FLD_SPOTPRICEDECIMALS = SCHEMA.getField(IDX_FIELD_SPOTPRICEDECIMALS);
    public static final Field FLD_SPOTTICKSIZE = SCHEMA.getField(IDX_FIELD_SPOTTICKSIZE);
    public static final Field FLD_FORWARDPOINTSDECIMALS = SCHEMA.getField(IDX_FIELD_FORWARDPOINTSDECIMALS);
    public static final Field FLD_FORWARDPOINTSTICKSIZE = SCHEMA.getField(IDX_FIELD_FORWARDPOINTSTICKSIZE);
    public static final Field FLD_OUTRIGHTPRICEDECIMALS = SCHEMA.getField(IDX_FIELD_OUTRIGHTPRICEDECIMALS);
    public static final Field FLD_BUYBASEMAXTRADABLE = SCHEMA.getField(IDX_FIELD_BUYBASEMAXTRADABLE);
    public static final Field FLD_SELLBASEMAXTRADABLE = SCHEMA.getField(IDX_FIELD_SELLBASEMAXTRADABLE);
    public static final Field FLD_BUYQUOTEMAXTRADABLE = SCHEMA.getField(IDX_FIELD_BUYQUOTEMAXTRADABLE);
    public static final Field FLD_SELLQUOTEMAXTRADABLE = SCHEMA.getField(IDX_FIELD_SELLQUOTEMAXTRADABLE);

    /**
     * Private constructor for utility class
     */
    private QuotesSubschemaHelper() {
        super();
    }

    /**
     * Create the tuple to be inserted in the parent tuple
     * @param quotes the subscription response
     * @param s the Subscription object
     * @return the Tuple with the market data
     * @throws TupleException If an error occurs
     */
    public static Tuple createSubTuple(Quotes quotes, Subscription s) throws TupleException, ParseException {
        // Delegates unchanged, so both entry points always produce the same tuple.
        return populateTuple(quotes, s);
    }

    /**
     * Build a quotes parameters tuple from the quotes and the subscription's variant and tenor
     *
     * @param quotes the subscription response
     * @param s the Subscription object
     * @return the populated Tuple
     * @throws TupleException If an error occurs
     * @throws ParseException If an error occurs
     */
    public static Tuple populateTuple(Quotes quotes, Subscription s) throws TupleException, ParseException {
        // A new tuple is built on every call, so callers can keep or nest the result without it
        // being overwritten later.
        Tuple tuple = SCHEMA.createTuple();
        // The currency pair is read as two 3-letter codes, e.g. "EURUSD" gives base "EUR" and
        // quote "USD". A pair shorter than six characters makes substring throw
        // StringIndexOutOfBoundsException.
        String baseCcy = quotes.getCurrencyPair().substring(0, 3);
        String quoteCcy = quotes.getCurrencyPair().substring(3, 6);
        
        tuple.setInt(FLD_SPOTPRICEDECIMALS, quotes.getSpotPriceDecimals());
        tuple.setInt(FLD_SPOTTICKSIZE, quotes.getSpotTickSize());
        tuple.setInt(FLD_FORWARDPOINTSDECIMALS, quotes.getForwardPointsDecimals());
        tuple.setInt(FLD_FORWARDPOINTSTICKSIZE, quotes.getForwardPointsTickSize());
        tuple.setInt(FLD_OUTRIGHTPRICEDECIMALS, quotes.getOutrightPriceDecimals());

        //If the variant is NOT custom
        if (!s.getVariant().toString().contains("Custom")) {
            // The check is a substring match on the variant's text, so any variant whose name
            // contains "Custom" skips all four max-tradable fields. Those fields then keep their
            // initial unset value. "B" and "S" are passed as the side, once for the base currency
            // and once for the quote currency, all at the subscription's tenor.
            tuple.setDouble(FLD_BUYBASEMAXTRADABLE, quotes.getMaxTradable("B", s.getTenor(), baseCcy));
            tuple.setDouble(FLD_SELLBASEMAXTRADABLE, quotes.getMaxTradable("S", s.getTenor(), baseCcy));            
            tuple.setDouble(FLD_BUYQUOTEMAXTRADABLE, quotes.getMaxTradable("B", s.getTenor(), quoteCcy));
            tuple.setDouble(FLD_SELLQUOTEMAXTRADABLE, quotes.getMaxTradable("S", s.getTenor(), quoteCcy));
        }

        return tuple;
    }

}
