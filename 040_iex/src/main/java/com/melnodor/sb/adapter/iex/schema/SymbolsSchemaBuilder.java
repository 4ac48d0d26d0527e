/*
 * Describes ExchangeSymbol reference data as a six-field tuple and wraps that tuple type in a
 * one-field list schema. getListSchema uses getSchema as the element type of its Symbols list, so
 * a field added to getSchema also appears in every list element. setTuple copies one
 * ExchangeSymbol into a tuple built from getSchema and skips null values through the Util setters.
 */
package com.melnodor.sb.adapter.iex.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.refdata.ExchangeSymbol;

public class SymbolsSchemaBuilder {

    public static final String SCHEMA_SYMBOLS_SCHEMA = "SymbolsSchema";
    public static final String SCHEMA_SYMBOL_SCHEMA = "SymbolSchema";


    public static final String FIELD_IEX_ID = "IexId";
    public static final String FIELD_TYPE = "Type";
    public static final String FIELD_IS_ENABLED = "IsEnabled";
    public static final String FIELD_DATE = "Date";
    public static final String FIELD_NAME = "Name";
    public static final String FIELD_SYMBOL = "Symbol";

    public static final String FIELD_SYMBOLS = "Symbols";


    public static Schema getSchema() {
        List<Schema.Field> fields = new ArrayList<>();
        fields.add(new Schema.Field(FIELD_SYMBOL, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_NAME, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_DATE, CompleteDataType.forTimestamp()));
        fields.add(new Schema.Field(FIELD_IS_ENABLED, CompleteDataType.forBoolean()));
        fields.add(new Schema.Field(FIELD_TYPE, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_IEX_ID, CompleteDataType.forLong()));
        return new Schema(SCHEMA_SYMBOL_SCHEMA, fields);
    }

    /**
     * Builds a new element schema on each call; the outer tuple holds a single field, a list of
     * symbol tuples.
     */
    public static Schema getListSchema() {
        return new Schema(SCHEMA_SYMBOLS_SCHEMA,
                new Schema.Field[] {
                        new Schema.Field(FIELD_SYMBOLS,
                                CompleteDataType.forList(CompleteDataType.forTuple(getSchema())))});
    }

    public static void setTuple(Tuple tuple, ExchangeSymbol data) throws NullValueException, TupleException {
        Util.setString(tuple, FIELD_SYMBOL, data.getSymbol());
        Util.setString(tuple, FIELD_NAME, data.getName());
        // The LocalDate is stored as the start of that day in the JVM's default zone, so the
        // stored instant depends on the zone the process runs in.
        Util.setTimestampFromLocalDate(tuple, FIELD_DATE, data.getDate());
        Util.setBoolean(tuple, FIELD_IS_ENABLED, data.getEnabled());
        // The type is stored as its toString text; the null check is done here because toString
        // cannot be called on null, and a null type leaves the field unset.
        Util.setString(tuple, FIELD_TYPE, data.getType() == null ? null : data.getType().toString());
        Util.setLong(tuple, FIELD_IEX_ID, data.getIexId());
    }
}
