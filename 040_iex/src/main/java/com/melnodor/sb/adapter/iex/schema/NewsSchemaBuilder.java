/*
 * Describes news items as a tuple schema and copies a News object's fields into a tuple of that
 * schema. getSchema defines one item with six strings, a paywall flag and a timestamp, and
 * getSnapshotSchema wraps a list of such items under the News field. getTuple creates a tuple from
 * a caller-supplied item schema and fills it through setTuple, which can also fill a tuple the
 * caller already holds.
 */
package com.melnodor.sb.adapter.iex.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.stocks.v1.News;

public class NewsSchemaBuilder {
	private static final String FIELD_DATETIME = "Datetime";
	private static final String FIELD_IMAGE = "Image";
	private static final String FIELD_RELATED = "Related";
	private static final String FIELD_SUMMARY = "Summary";
	private static final String FIELD_URL = "URL";
	private static final String FIELD_SOURCE = "Source";
	private static final String FIELD_HEADLINE = "Headline";
	
	/**
	 * Public so that callers can address the snapshot's list field and the paywall flag by name.
	 */
	public static final String FIELD_NEWS = "News";
	public static final String FIELD_HAS_PAYWALL = "HasPaywall";

	public static Schema getSchema() {
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(new Schema.Field(FIELD_HEADLINE, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_SOURCE, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_URL, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_SUMMARY, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_RELATED, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_IMAGE, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_HAS_PAYWALL, CompleteDataType.forBoolean()));
		fields.add(new Schema.Field(FIELD_DATETIME, CompleteDataType.forTimestamp()));		
		return new Schema("NewsSchema", fields);
	}

	public static Schema getSnapshotSchema() {
		// The outer schema reuses the name NewsSchema. It differs from the item schema only in
		// having a single list field, whose element type is built from getSchema().
		return new Schema("NewsSchema", new Schema.Field(FIELD_NEWS, CompleteDataType.forList(CompleteDataType.forTuple(getSchema()))));
	}

	public static void setTuple(Tuple tuple, News news) throws TupleException {
		Util.setString(tuple, FIELD_HEADLINE, news.getHeadline());
		Util.setString(tuple, FIELD_SOURCE, news.getSource());
		Util.setString(tuple, FIELD_URL, news.getUrl());
		Util.setString(tuple, FIELD_SUMMARY, news.getSummary());
		Util.setString(tuple, FIELD_RELATED, news.getRelated());
		Util.setString(tuple, FIELD_IMAGE, news.getImage());
		// Datetime and HasPaywall are written only when the source value is non-null, so a missing
		// value leaves that field as the created tuple had it. The six string fields are passed on
		// with no check here.
		if (news.getDatetime() != null)
			Util.setTimestampFromLong(tuple, FIELD_DATETIME, news.getDatetime());
		if (news.getHasPaywall() != null)
			Util.setBoolean(tuple, FIELD_HAS_PAYWALL, news.getHasPaywall());
	}

	/**
	 * schema must be the item schema from getSchema, not the snapshot one, because setTuple writes
	 * the item fields by name.
	 */
	public static Tuple getTuple(Schema schema, News news) throws NullValueException, TupleException {
		Tuple tuple = schema.createTuple();
		setTuple(tuple, news);
		return tuple;
	}
}
