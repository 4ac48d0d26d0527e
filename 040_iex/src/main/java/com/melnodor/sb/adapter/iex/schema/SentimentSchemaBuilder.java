/*
 * Builds a list-shaped schema of per-minute sentiment readings and converts a list of Sentiment
 * objects into one tuple holding them. getSchema builds the element schema locally and exposes it
 * only as the element type of the SentimentList field. getTuple reads it back from that field to
 * create each element.
 */
package com.melnodor.sb.adapter.iex.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.alternative.Sentiment;

public class SentimentSchemaBuilder {
	private static final String FIELD_SENTIMENT = "Sentiment";
	private static final String FIELD_TOTALSCORES = "TotalScores";
	private static final String FIELD_POSITIVE = "Positive";
	private static final String FIELD_NEGATIVE = "Negative";
	private static final String FIELD_MINUTE = "Minute";
	private static final String FIELD_SENTIMENT_LIST = "SentimentList";

	public static Schema getSchema() {
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(new Schema.Field(FIELD_SENTIMENT, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_TOTALSCORES, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_POSITIVE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_NEGATIVE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_MINUTE, CompleteDataType.forTimestamp()));				
		// The element schema is never returned on its own, so callers reach it only through the
		// SentimentList field's element type.
		Schema sentimentListSchema = new Schema("SentimentListSchema", fields);	
		return new Schema("SentimentSchema", new Schema.Field(FIELD_SENTIMENT_LIST, CompleteDataType.forList(CompleteDataType.forTuple(sentimentListSchema))));
	}
	
	/**
	 * An empty sentiments list yields a tuple whose SentimentList is an empty list. Elements keep
	 * the input order.
	 */
	public static Tuple getTuple(Schema schema, List<Sentiment> sentiments) throws TupleException {
		Tuple tuple= schema.createTuple();
		List<Tuple> tuples = new ArrayList<Tuple>();
		for(Sentiment sentiment:sentiments) {			
			Tuple sentimentTuple = tuple.getSchema().getField(FIELD_SENTIMENT_LIST).getElementType().getSchema().createTuple();
			Util.setDouble(sentimentTuple, FIELD_SENTIMENT, sentiment.getSentiment());
			Util.setDouble(sentimentTuple, FIELD_TOTALSCORES, sentiment.getTotalScores());
			Util.setDouble(sentimentTuple, FIELD_POSITIVE, sentiment.getPositive());
			Util.setDouble(sentimentTuple, FIELD_NEGATIVE, sentiment.getNegative());			
			// Minute is supplied as a local time and goes through setTimestampFromLocalTime to
			// fill its timestamp field.
			Util.setTimestampFromLocalTime(sentimentTuple, FIELD_MINUTE, sentiment.getMinute());		
			tuples.add(sentimentTuple);
		}
		tuple.setList(FIELD_SENTIMENT_LIST, tuples);		
		return tuple;
	}
}
