package com.melnodor.sb.unittest;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

/**
 * Convenience tuple maker making use of {@link JSONTupleMaker} to create
 * tuples from JSON strings written using single quotes.
 * @see JSONTupleMaker
 */
public class JSONSingleQuotesTupleMaker extends JSONTupleMaker {
    public static final JSONSingleQuotesTupleMaker MAKER = new JSONSingleQuotesTupleMaker();

    @Override
    public Tuple createTuple(Schema schema, String json) throws StreamBaseException {
        return super.createTuple(schema, preProcessJSONString(json));
    }

    // Convert any single quotes into double quotes.
    // NOTE: If the input string contains escaped single quotes, you probably
    // won't be happy with the result: the single quotes will be converted to
    // double quotes.
    protected String preProcessJSONString(String json) {
        // Every single quote is replaced, including apostrophes inside values. For example,
        // {'a':'x'} becomes {"a":"x"}.
        return json.replace("'", "\"");
    }
}
