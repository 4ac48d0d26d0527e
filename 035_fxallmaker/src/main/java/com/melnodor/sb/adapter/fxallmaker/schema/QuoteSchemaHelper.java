/*
 * Converts a CFXQuote into a Tuple of six columns: the rates, reference and size as strings, and
 * the time to live as an int. The constructor keeps DEFAULT_SCHEMA unless given a schema, then
 * resolves the column handles against whichever schema it kept. populateTuple returns null for a
 * null quote; otherwise it fills a fresh tuple through the inherited safeSet methods.
 */
package com.melnodor.sb.adapter.fxallmaker.schema;

import com.fxall.coreOrder.CFXQuote;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Tuple;

public class QuoteSchemaHelper extends SchemaHelper {

    /**
     * The names must match the literals used in initFields. The rates stay strings, so no numeric
     * parsing or rounding happens in this class.
     */
    public static final Field[] FIELDS = {
            new Field("SpotRate", CompleteDataType.forString()),
            new Field("ForwardPoints", CompleteDataType.forString()),
            new Field("AllInRate", CompleteDataType.forString()),
            new Field("TimeToLive", CompleteDataType.forInt()),
            new Field("Reference", CompleteDataType.forString()),
            new Field("Size", CompleteDataType.forString()),
    };

    public static Schema DEFAULT_SCHEMA = new Schema(null, FIELDS);

    private Field FIELD_SPOT_RATE;
    private Field FIELD_FORWARD_POINTS;
    private Field FIELD_ALL_IN_RATE; 
    private Field FIELD_TIME_TO_LIVE;
    private Field FIELD_REFERENCE;
    private Field FIELD_SIZE;

    private void initFields() {
        this.FIELD_SPOT_RATE = getField(schema, "SpotRate");
        this.FIELD_FORWARD_POINTS = getField(schema, "ForwardPoints");
        this.FIELD_ALL_IN_RATE = getField(schema, "AllInRate");
        this.FIELD_TIME_TO_LIVE = getField(schema, "TimeToLive");
        this.FIELD_REFERENCE = getField(schema, "Reference");
        this.FIELD_SIZE = getField(schema, "Size");
    }
 
    private Schema schema = DEFAULT_SCHEMA;
    
    public Schema getSchema() {
        return schema;
    }

    /**
     * A null argument keeps DEFAULT_SCHEMA. initFields has to follow the assignment so that the
     * handles belong to the schema actually used by populateTuple.
     */
    public QuoteSchemaHelper(Schema schema) {
        if (schema != null) {
            this.schema = schema;
        }
        initFields(); 
    }

    public Tuple populateTuple(CFXQuote quote) {
        if (quote == null) {
            return null;
        }
        Tuple tuple = schema.createTuple();
        safeSetString(tuple, FIELD_SPOT_RATE, quote.SpotRate());
        safeSetString(tuple, FIELD_FORWARD_POINTS, quote.ForwardPoints());
        safeSetString(tuple, FIELD_ALL_IN_RATE, quote.AllInRate());
        safeSetInt(tuple, FIELD_TIME_TO_LIVE, quote.TimeToLive());
        safeSetString(tuple, FIELD_REFERENCE, quote.Reference());
        safeSetString(tuple, FIELD_SIZE, quote.getSize());
        return tuple;
    }

}
