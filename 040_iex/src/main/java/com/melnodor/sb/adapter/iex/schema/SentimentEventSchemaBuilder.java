/*
 * Defines a flat four-field schema for one sentiment event and creates a filled tuple of it from a
 * SentimentEvent.
 */
package com.melnodor.sb.adapter.iex.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.alternative.SentimentEvent;

public class SentimentEventSchemaBuilder {

	private static final String FIELD_SYMBOL = "Symbol";
	private static final String FIELD_SCORE = "Score";
	private static final String FIELD_SEQUENCE = "Sequence";
	private static final String FIELD_DATE = "Date";

	public static Schema getSchema() {
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(new Schema.Field(FIELD_SYMBOL, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_SCORE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_SEQUENCE, CompleteDataType.forDouble()));
		// Date is declared as a double, not a timestamp, so getTuple writes it with setDouble like
		// Score and Sequence.
		fields.add(new Schema.Field(FIELD_DATE, CompleteDataType.forDouble()));		
		return new Schema("SentimentEventSchema", fields);
	}

	/**
	 * Unlike the setTuple builders, this method creates the tuple itself from the given schema.
	 * That schema must be the one from getSchema or share its field names and types.
	 */
	public static Tuple getTuple(Schema schema, SentimentEvent data) throws TupleException {
		Tuple tuple = schema.createTuple();
		Util.setString(tuple, FIELD_SYMBOL, data.getSymbol());
		Util.setDouble(tuple, FIELD_SCORE, data.getScore());
		Util.setDouble(tuple, FIELD_SEQUENCE, data.getSequence());
		Util.setDouble(tuple, FIELD_DATE, data.getDate());
		return tuple;
	}
}
