package com.melnodor.sb.unittest;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;

/**
 * Convenience tuple maker that creates tuples from JSON string representations.
 * The syntax is the same as the one supported by {@link TupleJSONUtil#setTupleFromJSON(Tuple, String)}
 * @see TupleJSONUtil#setTupleFromJSON(Tuple, String)
 */
public class JSONTupleMaker extends AbstractTupleMaker<String> {
    public static final JSONTupleMaker MAKER = new JSONTupleMaker();

    @Override
    public Tuple createTuple(Schema schema, String json) throws StreamBaseException {
        // Each call creates a new tuple from the schema and then sets its fields from the JSON
        // text, so each result is independent of earlier calls.
        Tuple t = schema.createTuple();
        TupleJSONUtil.setTupleFromJSON(t, json);
        return t;
    }
}
