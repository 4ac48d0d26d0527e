/*
 * Maps a crypto price quote to a two-field tuple, Symbol then Price, built from a caller-supplied
 * schema that must contain both names.
 */
package com.melnodor.sb.adapter.iex.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.alternative.CryptoPrice;

public class CryptoPriceSchemaBuilder {
    private static final String FIELD_PRICE = "Price";
	private static final String FIELD_SYMBOL = "Symbol";

	public static Schema getSchema() {
        List<Schema.Field> fields = new ArrayList<Schema.Field>();

		fields.add(new Schema.Field(FIELD_SYMBOL, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_PRICE, CompleteDataType.forDouble()));
        
        return new Schema("CryptoPriceSchema", fields);
    }
    
    /**
     * Creates a new tuple for each call and sets the symbol as a string and the price as a double.
     */
    public static Tuple getTuple(Schema schema, CryptoPrice data) throws TupleException {
        Tuple tuple = schema.createTuple();
        Util.setString(tuple, FIELD_SYMBOL, data.getSymbol());
        Util.setDouble(tuple, FIELD_PRICE, data.getPrice());
        return tuple;
    }
}
