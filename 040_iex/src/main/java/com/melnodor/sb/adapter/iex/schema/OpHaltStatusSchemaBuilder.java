/*
 * Defines a two-field schema holding whether trading is halted and when, and copies an
 * OpHaltStatus into a tuple of it.
 */
package com.melnodor.sb.adapter.iex.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.marketdata.OpHaltStatus;

public class OpHaltStatusSchemaBuilder {
	public static Schema getSchema() {
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(new Schema.Field("IsHalted", CompleteDataType.forBoolean()));
		fields.add(new Schema.Field("Timestamp", CompleteDataType.forTimestamp()));		
		return new Schema("OpHaltSchema", fields);
	}
	
	public static void setTuple(Tuple tuple, OpHaltStatus data) throws TupleException {
		// The field names are literals repeated from getSchema, so renaming one means changing it
		// in both places.
		Util.setBoolean(tuple, "IsHalted", data.isHalted());
		Util.setTimestampFromLong(tuple, "Timestamp", data.getTimestamp());
	}
}
