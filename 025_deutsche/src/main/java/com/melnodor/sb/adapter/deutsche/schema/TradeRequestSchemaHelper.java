/*
 * Defines the field layout of trade request tuples and reads single fields from them. FIELDS
 * builds one shared schema that getSchema returns. Each static getter checks isNull before reading
 * and gives null for an unset field, except the client reference, which comes back as an empty
 * string.
 */
package com.melnodor.sb.adapter.deutsche.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

public class TradeRequestSchemaHelper {
	public static final String FIELD_NAME_QUOTE_ID = "QuoteId";
	public static final String FIELD_NAME_CLIENT_REFERENCE = "ClientReference";
	public static final String FIELD_NAME_CLIENT_ID = "ClientId";
	public static final String FIELD_NAME_OVERRIDDEN_RATE = "OverriddenRate";
	public static final String FIELD_NAME_OVERRIDDEN_FAR_RATE = "OverriddenFarRate";
	public static final String FIELD_NAME_AMOUNT = "Amount";

	/**
	 * The schema layout follows this array, in which ClientId comes before ClientReference, not
	 * the order of the name constants; the rate and amount fields are doubles.
	 */
	public static final Field[] FIELDS = new Field[] {
		new Field(FIELD_NAME_QUOTE_ID, CompleteDataType.forString()),
		new Field(FIELD_NAME_CLIENT_ID, CompleteDataType.forString()),
		new Field(FIELD_NAME_CLIENT_REFERENCE, CompleteDataType.forString()),
		new Field(FIELD_NAME_OVERRIDDEN_RATE, CompleteDataType.forDouble()),
		new Field(FIELD_NAME_OVERRIDDEN_FAR_RATE, CompleteDataType.forDouble()),
		new Field(FIELD_NAME_AMOUNT, CompleteDataType.forDouble())
	};

	/**
	 * Built once with a null schema name; every getSchema call returns this same instance.
	 */
	public static final Schema EXPECTED_SCHEMA = new Schema(null, FIELDS);

	public static Schema getSchema() {
		return EXPECTED_SCHEMA;
	}

	private TradeRequestSchemaHelper() {		
	}

	public static String getQuoteId(Tuple tuple) throws NullValueException, TupleException{
		return tuple.isNull(FIELD_NAME_QUOTE_ID) ? null : tuple.getString(FIELD_NAME_QUOTE_ID);
	}
	
	public static String getClientReference(Tuple tuple) throws NullValueException, TupleException{
		// An unset client reference yields an empty string, so callers always get a non-null value
		// here.
		return tuple.isNull(FIELD_NAME_CLIENT_REFERENCE) ? "" : tuple.getString(FIELD_NAME_CLIENT_REFERENCE);
	}
	
	public static String getClientId(Tuple tuple) throws NullValueException, TupleException{
		return tuple.isNull(FIELD_NAME_CLIENT_ID) ? null : tuple.getString(FIELD_NAME_CLIENT_ID);
	}
	
	/**
	 * Returns a boxed Double, so an unset rate can be told apart from a rate of 0.0.
	 */
	public static Double getOverriddenRate(Tuple tuple) throws NullValueException, TupleException{
		return tuple.isNull(FIELD_NAME_OVERRIDDEN_RATE) ? null : tuple.getDouble(FIELD_NAME_OVERRIDDEN_RATE);
	}
	
	public static Double getOverriddenFarRate(Tuple tuple) throws NullValueException, TupleException{
		return tuple.isNull(FIELD_NAME_OVERRIDDEN_FAR_RATE) ? null : tuple.getDouble(FIELD_NAME_OVERRIDDEN_FAR_RATE);
	}
	
	public static Double getAmount(Tuple tuple) throws NullValueException, TupleException{
		return tuple.isNull(FIELD_NAME_AMOUNT) ? null : tuple.getDouble(FIELD_NAME_AMOUNT);
	}
}
