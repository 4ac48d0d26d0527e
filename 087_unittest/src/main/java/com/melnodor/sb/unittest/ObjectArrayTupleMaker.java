package com.melnodor.sb.unittest;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.text.MessageFormat;

/**
 * Convenience tuple maker that takes object arrays as an input and creates tuples out of them.
 * Each object is set into the schema field at the same position.
 */
public class ObjectArrayTupleMaker extends AbstractTupleMaker<Object[]>
{
    public static final ObjectArrayTupleMaker MAKER = new ObjectArrayTupleMaker();

    @Override
    public Tuple createTuple(Schema schema, Object[] objs) throws StreamBaseException {
        // The array length must equal the schema's field count exactly. For example, a 3-field
        // schema with 2 objects throws IllegalArgumentException instead of leaving a field unset.
        if (schema.getFieldCount() != objs.length) {
            throw new IllegalArgumentException(MessageFormat.format(
                "Schema {0} requires {1} field{2}, but the given object array has {3}",
                schema.toHumanString(), schema.getFieldCount(), schema.getFieldCount() == 1 ? "" : "s", objs.length));
        }
        Tuple res = schema.createTuple();
        for (int i=0; i<objs.length; i++) {
            // Object i goes into field i by position.
            res.setField(i, objs[i]);
        }
        return res;
    }
}
