/*
 * Maps an SsrStatus record onto a three-field tuple. getSchema declares a boolean, a string and a
 * timestamp field, and setTuple fills a tuple built from that schema through the Util setters.
 * Those setters skip null, so a null source value leaves its field unset.
 */
package com.melnodor.sb.adapter.iex.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.marketdata.SsrStatus;

public class SsrStatusSchemaBuilder {

    private static final String FIELD_TIMESTAMP = "Timestamp";
    private static final String FIELD_DETAIL = "Detail";
    private static final String FIELD_IS_SSR = "IsSSR";

    public static Schema getSchema() {
        List<Schema.Field> fields = new ArrayList<>();
        fields.add(new Schema.Field(FIELD_IS_SSR, CompleteDataType.forBoolean()));
        fields.add(new Schema.Field(FIELD_DETAIL, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_TIMESTAMP, CompleteDataType.forTimestamp()));
        return new Schema("SsrStatusSchema", fields);
    }

    public static void setTuple(Tuple tuple, SsrStatus data) throws TupleException {
        Util.setBoolean(tuple, FIELD_IS_SSR, data.isSSR());
        Util.setString(tuple, FIELD_DETAIL, data.getDetail());
        // The timestamp arrives as epoch milliseconds and is stored as a Timestamp made from a
        // java.util.Date.
        Util.setTimestampFromLong(tuple, FIELD_TIMESTAMP, data.getTimestamp());
    }
}
