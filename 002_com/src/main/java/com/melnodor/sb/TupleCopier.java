package com.melnodor.sb;

import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies the fields of tuples of one schema into tuples of another, matching fields by name.
 * Destination fields with no source field are left as they are. Values are converted where the
 * types differ but the destination type can be assigned from the source type, and nested tuples
 * (and the tuples of lists of tuples) of different schemas are copied field by field in the same way.
 */
public class TupleCopier {

    private final Schema.Field[] from;
    private final Schema.Field[] to;
    /** For nested tuple fields (or lists of tuples) whose schemas differ, the copier of the nested fields. */
    private final TupleCopier[] nested;

    /**
     * @param requireAllFields if true, every field of the destination schema must have a source
     *            field
     * @throws IllegalArgumentException if a field of the same name has a type that cannot be
     *             assigned, or a required field is missing
     */
    public TupleCopier(Schema fromSchema, Schema toSchema, boolean requireAllFields) {
        List<Schema.Field> f = new ArrayList<Schema.Field>();
        List<Schema.Field> t = new ArrayList<Schema.Field>();
        List<TupleCopier> n = new ArrayList<TupleCopier>();
        for (Schema.Field dest : toSchema.getFields()) {
            int idx = fromSchema.getFieldIndex(dest.getName());
            if (idx == Schema.NO_SUCH_FIELD) {
                if (requireAllFields) {
                    throw new IllegalArgumentException(Msg.format("Field {0} of {1} is missing from {2}", dest.getName(),
                            toSchema.toHumanString(), fromSchema.toHumanString()));
                }
                continue;
            }
            Schema.Field src = fromSchema.getField(idx);
            if (!dest.getCompleteDataType().canAssignFrom(src.getCompleteDataType())) {
                throw new IllegalArgumentException(Msg.format("Field {0}: cannot copy {1} to {2}", dest.getName(),
                        src.getCompleteDataType().toHumanString(), dest.getCompleteDataType().toHumanString()));
            }
            f.add(src);
            t.add(dest);
            CompleteDataType s = src.getCompleteDataType(), d = dest.getCompleteDataType();
            if (d.getDataType() == DataType.LIST && s.getDataType() == DataType.LIST) {
                s = s.getElementType();
                d = d.getElementType();
            }
            n.add(d.getDataType() == DataType.TUPLE && !d.getSchema().equals(s.getSchema())
                    ? new TupleCopier(s.getSchema(), d.getSchema(), false) : null);
        }
        this.from = f.toArray(new Schema.Field[0]);
        this.to = t.toArray(new Schema.Field[0]);
        this.nested = n.toArray(new TupleCopier[0]);
    }

    /**
     * Copies the matching fields of the source tuple into the destination tuple. A null source (no
     * tuple to copy from, e.g. a status that no input caused) leaves the destination as it is.
     */
    public void copyTuple(Tuple source, Tuple dest) throws TupleException {
        if (source == null) {
            return;
        }
        for (int i = 0; i < from.length; i++) {
            if (source.isNull(from[i])) {
                dest.setNull(to[i]);
            } else if (nested[i] != null && to[i].getDataType() == DataType.LIST) {
                List<Tuple> copies = new ArrayList<Tuple>();
                for (Object element : source.getList(from[i])) {
                    Tuple d = element == null ? null : to[i].getElementType().getSchema().createTuple();
                    if (d != null) {
                        nested[i].copyTuple((Tuple) element, d);
                    }
                    copies.add(d);
                }
                dest.setList(to[i], copies);
            } else if (nested[i] != null) {
                Tuple d = to[i].getSchema().createTuple();
                nested[i].copyTuple(source.getTuple(from[i]), d);
                dest.setTuple(to[i], d);
            } else {
                dest.setField(to[i], source.getField(from[i]));
            }
        }
    }
}
