/*
 * Converts an FXall rate component into a tuple, using either the default field layout or a schema
 * supplied by the caller. The constructor picks the schema and resolves each named field against
 * it once. It also builds the nested quote helpers from the sub-schemas of the two quote fields.
 * After that, populateTuple only writes values through the cached field handles. The indicative
 * quote and the firm quote each get their own helper, because a custom schema may give them
 * different tuple layouts.
 */
package com.melnodor.sb.adapter.fxallmaker.schema;

import com.fxall.coreOrder.CFXRateComponent;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

public class ComponentSchemaHelper extends SchemaHelper
{
	/**
	 * These are the default fields; both quote fields use the quote helper's default schema as
	 * their tuple type.
	 */
	public static final Schema.Field[] FIELDS = {
		new Schema.Field("Num", CompleteDataType.forInt()),
		new Schema.Field("Side", CompleteDataType.forString()),
		new Schema.Field("CurrencyPair", CompleteDataType.forString()),
		new Schema.Field("IndicativeQuote", CompleteDataType.forTuple(QuoteSchemaHelper.DEFAULT_SCHEMA)),
		new Schema.Field("Quote", CompleteDataType.forTuple(QuoteSchemaHelper.DEFAULT_SCHEMA)),
		new Schema.Field("SpotDecimalPlaces", CompleteDataType.forInt()),
		new Schema.Field("FwdPtsDecimalPlaces", CompleteDataType.forInt()),
		new Schema.Field("FwdPtsCoefficient", CompleteDataType.forInt()),
		new Schema.Field("FractionalDecimalPlaces", CompleteDataType.forInt()),
		new Schema.Field("FractionalFwdPtsDecimalPlaces", CompleteDataType.forInt()),
		new Schema.Field("AllInDecimalPlaces", CompleteDataType.forInt()),
	};

	public static Schema DEFAULT_SCHEMA = new Schema(null, FIELDS);

	// cache fields
	private Schema.Field FIELD_NUM;
	private Schema.Field FIELD_SIDE;
	private Schema.Field FIELD_CURRENCY_PAIR;
	private Schema.Field FIELD_INDICATIVE_QUOTE;
	private Schema.Field FIELD_QUOTE;
	private Schema.Field FIELD_SPOT_DECIMAL_PLACES;
	private Schema.Field FIELD_FORWARD_POINTS_DECIMAL_PLACES;
	private Schema.Field FIELD_FORWARD_POINTS_COEFFICIENT;
	private Schema.Field FIELD_FRACTIONAL_DECIMAL_PLACES;
	private Schema.Field FIELD_FRACTIONAL_FORWARD_POINTS_DECIMAL_PLACES;
	private Schema.Field FIELD_ALL_IN_DECIMAL_PLACES;

	/**
	 * Reads the schema field, so it must run after the constructor has chosen the schema. A name
	 * that a custom schema lacks can leave its handle null, which the quote checks in the
	 * constructor allow for.
	 */
	private void initFields()
	{
		FIELD_NUM = getField(schema, "Num");
		FIELD_SIDE = getField(schema, "Side");
		FIELD_CURRENCY_PAIR = getField(schema, "CurrencyPair");
		FIELD_INDICATIVE_QUOTE = getField(schema, "IndicativeQuote");
		FIELD_QUOTE = getField(schema, "Quote");
		FIELD_SPOT_DECIMAL_PLACES = getField(schema, "SpotDecimalPlaces");
		FIELD_FORWARD_POINTS_DECIMAL_PLACES = getField(schema, "FwdPtsDecimalPlaces");
		FIELD_FORWARD_POINTS_COEFFICIENT = getField(schema, "FwdPtsCoefficient");
		FIELD_FRACTIONAL_DECIMAL_PLACES = getField(schema, "FractionalDecimalPlaces");
		FIELD_FRACTIONAL_FORWARD_POINTS_DECIMAL_PLACES = getField(schema, "FractionalFwdPtsDecimalPlaces");
		FIELD_ALL_IN_DECIMAL_PLACES = getField(schema, "AllInDecimalPlaces");
	}

	/**
	 * Field initialisers run before the constructor body, so the default layout stays in effect
	 * unless a custom schema replaces it.
	 */
	private Schema schema = DEFAULT_SCHEMA;
	public Schema getSchema() {
		return schema;
	}

	/**
	 * These default helpers are kept when the active schema has no matching quote field.
	 */
	private QuoteSchemaHelper indicativeQuoteSchemaHelper = new QuoteSchemaHelper(null);
	private QuoteSchemaHelper quoteSchemaHelper = new QuoteSchemaHelper(null);

	public ComponentSchemaHelper(Schema customSchema)
	{

		if (customSchema != null)
		{
			schema = customSchema;
		}

		initFields();

		// Rebuilds each quote helper on the sub-schema of its own field, so nested quote tuples
		// match whatever layout the active schema declares for them.
		if(FIELD_INDICATIVE_QUOTE != null) indicativeQuoteSchemaHelper = new QuoteSchemaHelper(FIELD_INDICATIVE_QUOTE.getSchema());
		if(FIELD_QUOTE != null) quoteSchemaHelper = new QuoteSchemaHelper(FIELD_QUOTE.getSchema());
	}

	/**
	 * Returns null for a null component. Otherwise it fills a fresh tuple and passes the two quote
	 * sub-tuples to their own helpers.
	 */
	public Tuple populateTuple(CFXRateComponent fxComponent)
	{
		if(fxComponent == null) return null;

		Tuple tuple = schema.createTuple();

		safeSetInt(tuple, FIELD_NUM, fxComponent.Num());
		// Side is stored as the text returned by its toString.
		safeSetString(tuple, FIELD_SIDE, fxComponent.Side().toString());
		safeSetString(tuple, FIELD_CURRENCY_PAIR, fxComponent.CurrencyPair());
		safeSetTuple(tuple, FIELD_INDICATIVE_QUOTE, indicativeQuoteSchemaHelper.populateTuple(fxComponent.IndicativeQuote()));
		safeSetTuple(tuple, FIELD_QUOTE, quoteSchemaHelper.populateTuple(fxComponent.Quote()));
		safeSetInt(tuple, FIELD_SPOT_DECIMAL_PLACES, fxComponent.SpotDecimalPlaces());
		safeSetInt(tuple, FIELD_FORWARD_POINTS_DECIMAL_PLACES, fxComponent.FwdPtsDecimalPlaces());
		safeSetInt(tuple, FIELD_FORWARD_POINTS_COEFFICIENT, fxComponent.FwdPtsCoefficient());
		safeSetInt(tuple, FIELD_FRACTIONAL_DECIMAL_PLACES, fxComponent.FractionalDecimalPlaces());
		safeSetInt(tuple, FIELD_FRACTIONAL_FORWARD_POINTS_DECIMAL_PLACES, fxComponent.FractionalFwdPtsDecimalPlaces());
		safeSetInt(tuple, FIELD_ALL_IN_DECIMAL_PLACES, fxComponent.AllInDecimalPlaces());

		return tuple;
	}
}
