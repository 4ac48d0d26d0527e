package com.melnodor.sb;

import com.melnodor.sb.SchemaUtil.CoercionOptions;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Computes the schema that results from combining one or more input schemas, as described by a
 * set of {@link CoercionOptions}:
 * <ul>
 * <li>SUPERSET: the fields of all inputs, in order of first appearance; fields of the same name
 * get a type both can be assigned to (see {@link SchemaUtil#superSetField}).</li>
 * <li>STRICT_SUPERSET: as SUPERSET, but fields of the same name must have the same type.</li>
 * <li>SUBSET: the fields present in every input, which must have the same type.</li>
 * <li>none of these: all inputs must have the same fields.</li>
 * </ul>
 * Before an input is combined, CAPTURE_RAW_TO_FLAT replaces each capture field by the fields of
 * its captured schema, and CAPTURE_RAW_TO_NEST replaces it by a tuple field of that schema, at any
 * nesting level. ERROR_ON_MISS_IN_SCHEMA_CALC makes a field missing from a SUBSET input an error.
 */
public class OutputSchemaBuilder {

    private final LocatedItem loc;
    private final Set<CoercionOptions> options;
    private final CapturedSchemas capturedSchemas;
    private final String errorPrefix;

    private final Map<String, Schema.Field> fields = new LinkedHashMap<String, Schema.Field>();
    private int includedCount = 0;

    public OutputSchemaBuilder(LocatedItem loc, Set<CoercionOptions> options, CapturedSchemas capturedSchemas,
            String errorPrefix) {
        this.loc = loc;
        this.options = options;
        this.capturedSchemas = capturedSchemas;
        this.errorPrefix = errorPrefix == null ? "" : errorPrefix;
    }

    /**
     * Combines one more input schema into the result.
     *
     * @param originIndex the position of the schema among the inputs, reported in
     *            {@link SchemaUtil.FieldConflictException}
     */
    public void includeSchema(int originIndex, Schema schema) throws SemanticValidationException {
        List<Schema.Field> incoming = transformCaptures(schema.getFields());
        Map<String, Schema.Field> incomingByName = new LinkedHashMap<String, Schema.Field>();
        for (Schema.Field f : incoming) {
            if (incomingByName.put(f.getName(), f) != null) {
                throw new SemanticValidationException(loc, errorPrefix
                        + Msg.format("Field \"{0}\" occurs more than once after expanding captures", f.getName()));
            }
        }
        if (includedCount++ == 0) {
            fields.putAll(incomingByName);
            return;
        }
        boolean superset = options.contains(CoercionOptions.SUPERSET) || options.contains(CoercionOptions.STRICT_SUPERSET);
        boolean subset = options.contains(CoercionOptions.SUBSET);
        if (subset) {
            for (String name : new ArrayList<String>(fields.keySet())) {
                if (!incomingByName.containsKey(name)) {
                    if (options.contains(CoercionOptions.ERROR_ON_MISS_IN_SCHEMA_CALC)) {
                        throw new SemanticValidationException(loc, errorPrefix
                                + Msg.format("Field \"{0}\" is missing from input {1}", name, originIndex));
                    }
                    fields.remove(name);
                }
            }
        } else if (!superset && !fields.keySet().equals(incomingByName.keySet())) {
            throw new SemanticValidationException(loc, errorPrefix
                    + Msg.format("Input {0} has fields {1}, expected {2}", originIndex, incomingByName.keySet(),
                            fields.keySet()));
        }
        for (Schema.Field f : incoming) {
            Schema.Field old = fields.get(f.getName());
            if (old == null) {
                if (superset) {
                    fields.put(f.getName(), f);
                }
                continue;
            }
            Schema.Field merged = superset ? SchemaUtil.superSetField(old, f, options, capturedSchemas)
                    : (old.getCompleteDataType().equals(f.getCompleteDataType()) ? old : null);
            if (merged == null) {
                throw new SchemaUtil.FieldConflictException(loc, errorPrefix + Msg.format(
                        "Field \"{0}\" has type {1} in input {2}, which does not match type {3}", f.getName(),
                        f.getCompleteDataType().toHumanString(), originIndex, old.getCompleteDataType().toHumanString()),
                        originIndex);
            }
            fields.put(f.getName(), merged);
        }
    }

    /**
     * Returns the combined schema, which has no name.
     */
    public Schema buildResultSchema() throws SemanticValidationException {
        try {
            return new Schema(null, new ArrayList<Schema.Field>(fields.values()));
        } catch (StreamBaseIllegalArgumentException e) {
            throw new SemanticValidationException(loc, errorPrefix + e.getMessage(), e);
        }
    }

    private List<Schema.Field> transformCaptures(Schema.Field[] in) throws SemanticValidationException {
        boolean flat = options.contains(CoercionOptions.CAPTURE_RAW_TO_FLAT);
        boolean nest = options.contains(CoercionOptions.CAPTURE_RAW_TO_NEST);
        List<Schema.Field> ret = new ArrayList<Schema.Field>(in.length);
        for (Schema.Field f : in) {
            if ((flat || nest) && f.getDataType() == DataType.CAPTURE) {
                Schema captured = findCapturedSchema(f);
                if (flat) {
                    ret.addAll(transformCaptures(captured.getFields()));
                } else {
                    ret.add(copyDescription(f, new Schema.Field(f.getName(), CompleteDataType.forTuple(transform(captured)))));
                }
            } else {
                CompleteDataType t = transform(f.getCompleteDataType());
                ret.add(t == f.getCompleteDataType() ? f : copyDescription(f, new Schema.Field(f.getName(), t)));
            }
        }
        return ret;
    }

    private static Schema.Field copyDescription(Schema.Field from, Schema.Field to) {
        to.setDescription(from.getDescription());
        return to;
    }

    private Schema findCapturedSchema(Schema.Field f) throws SemanticValidationException {
        String name = ((CompleteDataType.CaptureType) f.getCompleteDataType()).getCaptureName();
        Schema s = capturedSchemas == null ? null : capturedSchemas.get(name);
        if (s == null) {
            throw new SemanticValidationException(loc, errorPrefix
                    + Msg.format("Cannot find binding for capture type {0} of field \"{1}\"", name, f.getName()));
        }
        return s;
    }

    /**
     * The type with the captures inside nested tuples and list elements transformed; the same
     * object if there is nothing to transform.
     */
    private CompleteDataType transform(CompleteDataType t) throws SemanticValidationException {
        switch (t.getDataType()) {
        case TUPLE: {
            Schema s = transform(t.getSchema());
            return s == t.getSchema() ? t : CompleteDataType.forTuple(s);
        }
        case LIST: {
            CompleteDataType e = transform(t.getElementType());
            return e == t.getElementType() ? t : CompleteDataType.forList(e);
        }
        default:
            return t;
        }
    }

    private Schema transform(Schema s) throws SemanticValidationException {
        if (!SchemaUtil.hasCapture(s) || !(options.contains(CoercionOptions.CAPTURE_RAW_TO_FLAT)
                || options.contains(CoercionOptions.CAPTURE_RAW_TO_NEST))) {
            return s;
        }
        List<Schema.Field> fs = transformCaptures(s.getFields());
        Set<String> names = new HashSet<String>();
        for (Schema.Field f : fs) {
            if (!names.add(f.getName())) {
                throw new SemanticValidationException(loc, errorPrefix
                        + Msg.format("Field \"{0}\" occurs more than once after expanding captures", f.getName()));
            }
        }
        Schema ret = new Schema(s.getName(), fs);
        ret.setDescription(s.getDescription());
        return ret;
    }
}
