/*
 * Defines a schema of a security event value and its timestamp, and copies a SecurityEvent into a
 * tuple of it.
 */
package com.melnodor.sb.adapter.iex.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.marketdata.SecurityEvent;

public class SecurityEventSchemaBuilder {
	private static final String FIELD_TIMESTAMP = "Timestamp";
	private static final String FIELD_SECURITY_EVENT = "SecurityEvent";

	public static Schema getSchema() {
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(new Schema.Field(FIELD_SECURITY_EVENT, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_TIMESTAMP, CompleteDataType.forTimestamp()));		
		return new Schema("SecurityEventSchema", fields);
	}
	
	public static void setTuple(Tuple tuple, SecurityEvent data) throws TupleException {
		// The event value goes through setStringWithEnum to fill the string field, rather than
		// being converted with toString here as the official price type is.
		Util.setStringWithEnum(tuple, FIELD_SECURITY_EVENT, data.getSecurityEvent());
		Util.setTimestampFromLong(tuple, FIELD_TIMESTAMP, data.getTimestamp());
	}
}
