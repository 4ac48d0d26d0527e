package com.melnodor.sb;

import com.melnodor.org.json.simple.JSONValue;
import com.melnodor.org.json.simple.parser.ContainerFactory;
import com.melnodor.org.json.simple.parser.JSONParser;
import com.melnodor.org.json.simple.parser.ParseException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Conversion between tuples (and field values) and JSON text.
 * <p>
 * A tuple is a JSON object keyed by field name, or with {@link Options#PREFER_LIST} an array of
 * the field values in schema order. Lists are arrays; timestamps are strings (the given format,
 * by default {@link Timestamp#toString()}) or, with {@link Options#TIMESTAMP_AS_LONG}, numbers of
 * milliseconds; blobs are Base64 strings; functions are objects with "name", "function" (the
 * whole text), "body" and, if they captured variables, "environment" ({"schema": schema XML,
 * "value": the captured values}).
 * <p>
 * When reading, a tuple may be given as an object or an array. The strict methods reject keys
 * that are not fields and values of the wrong JSON type; the loose ones ignore unknown keys,
 * convert strings to numbers, booleans and so on, and accept a single value for a list.
 */
public class TupleJSONUtil {

    private TupleJSONUtil() {
    }

    public enum Options {
        /** Write tuples as JSON objects keyed by field name (the default). */
        PREFER_MAP,
        /** Write tuples as JSON arrays of their field values. */
        PREFER_LIST,
        /** Write NULL fields of objects as JSON null rather than leaving them out. */
        INCLUDE_NULL_FIELDS,
        /** Write timestamps as numbers of milliseconds. */
        TIMESTAMP_AS_LONG
    }

    private static final class ReadContext {
        final boolean loose;
        final String timestampFormat;
        final boolean numericTimestampsAsInterval;

        ReadContext(boolean loose, String timestampFormat, boolean numericTimestampsAsInterval) {
            this.loose = loose;
            this.timestampFormat = Util.isEmpty(timestampFormat) ? null : timestampFormat;
            this.numericTimestampsAsInterval = numericTimestampsAsInterval;
        }
    }

    private static final ContainerFactory ORDERED = new ContainerFactory() {
        @SuppressWarnings("rawtypes")
        public Map createObjectContainer() {
            return new LinkedHashMap();
        }

        @SuppressWarnings("rawtypes")
        public List creatArrayContainer() {
            return new ArrayList();
        }
    };

    private static Object parse(String json) throws StreamBaseException {
        try {
            return new JSONParser().parse(json, ORDERED);
        } catch (ParseException e) {
            throw new StreamBaseException(Msg.format("Invalid JSON: {0}", e.toString()), e);
        }
    }

    // ---------------------------------------------------------------- writing

    public static String toJSONString(Tuple tuple, EnumSet<Options> options) throws StreamBaseException {
        return toJSONString(tuple, options, null);
    }

    public static String toJSONString(Tuple tuple, EnumSet<Options> options, String timestampFormat)
            throws StreamBaseException {
        return JSONValue.toJSONString(tupleToJSON(tuple, options, timestampFormat));
    }

    /**
     * The value at a JsonPath path in JSON text (the jsonpath() function): a string as it is, any
     * other value (number, boolean, object, array) as its JSON text, null for null.
     *
     * @throws Exception if the text is not JSON, the path is invalid or nothing is at it
     */
    public static String jsonPath(String json, String path) throws Exception {
        Object value = com.melnodor.com.jayway.jsonpath.JsonPath.read(json, path);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        return com.melnodor.com.jayway.jsonpath.Configuration.defaultConfiguration().jsonProvider().toJson(value);
    }

    /**
     * The tuple as a JSON object, with NULL fields left out.
     */
    public static String toJSONMapString(Tuple tuple) throws StreamBaseException {
        return toJSONString(tuple, EnumSet.of(Options.PREFER_MAP));
    }

    /**
     * A field value (as {@link Tuple#getField(Schema.Field)} returns it) as JSON text.
     */
    public static String fieldObjectToJsonString(Schema.Field field, Object value, EnumSet<Options> options)
            throws StreamBaseException {
        return JSONValue.toJSONString(valueToJSON(field.getCompleteDataType(), value, options, null));
    }

    public static String functionToJSONString(Function f, EnumSet<Options> options) {
        try {
            return JSONValue.toJSONString(functionToJSON(f, options));
        } catch (StreamBaseException e) {
            throw new IllegalArgumentException("Cannot write function " + f + " as JSON: " + e.getMessage(), e);
        }
    }

    private static Object tupleToJSON(Tuple tuple, EnumSet<Options> options, String tsFormat) throws StreamBaseException {
        Schema schema = tuple.getSchema();
        if (options.contains(Options.PREFER_LIST) && !options.contains(Options.PREFER_MAP)) {
            List<Object> ret = new ArrayList<Object>(schema.getFieldCount());
            for (Schema.Field f : schema.getFields()) {
                ret.add(tuple.isNull(f) ? null : valueToJSON(f.getCompleteDataType(), tuple.getField(f), options, tsFormat));
            }
            return ret;
        }
        Map<String, Object> ret = new LinkedHashMap<String, Object>();
        for (Schema.Field f : schema.getFields()) {
            if (!tuple.isNull(f)) {
                ret.put(f.getName(), valueToJSON(f.getCompleteDataType(), tuple.getField(f), options, tsFormat));
            } else if (options.contains(Options.INCLUDE_NULL_FIELDS)) {
                ret.put(f.getName(), null);
            }
        }
        return ret;
    }

    private static Object valueToJSON(CompleteDataType type, Object value, EnumSet<Options> options, String tsFormat)
            throws StreamBaseException {
        if (value == null) {
            return null;
        }
        switch (type.getDataType()) {
        case TIMESTAMP: {
            Timestamp ts = (Timestamp) value;
            if (options.contains(Options.TIMESTAMP_AS_LONG)) {
                return ts.toMsecs();
            }
            return tsFormat == null ? ts.toString() : new SimpleDateFormat(tsFormat).format(ts.toDate());
        }
        case BLOB:
            return Base64.getEncoder().encodeToString(((ByteArrayView) value).copyBytes());
        case TUPLE:
        case CAPTURE:
            return tupleToJSON((Tuple) value, options, tsFormat);
        case LIST: {
            List<Object> ret = new ArrayList<Object>();
            for (Object e : (List<?>) value) {
                ret.add(valueToJSON(type.getElementType(), e, options, tsFormat));
            }
            return ret;
        }
        case FUNCTION:
            return functionToJSON((Function) value, options);
        default:
            return value;
        }
    }

    private static Map<String, Object> functionToJSON(Function f, EnumSet<Options> options) throws StreamBaseException {
        Map<String, Object> ret = new LinkedHashMap<String, Object>();
        if (f instanceof AbstractFunction) {
            AbstractFunction af = (AbstractFunction) f;
            ret.put("name", af.getName());
            Tuple env = af.getEnvironmentBindings();
            if (env != null) {
                Map<String, Object> e = new LinkedHashMap<String, Object>();
                e.put("schema", Xml.serialize(env.getSchema().as_xml(false), true));
                e.put("value", tupleToJSON(env, EnumSet.of(Options.PREFER_MAP), null));
                ret.put("environment", e);
            }
        }
        ret.put("function", f.getStringRep());
        ret.put("body", f.getBody());
        return ret;
    }

    // ---------------------------------------------------------------- reading

    public static void setTupleFromJSON(Tuple tuple, String json) throws StreamBaseException {
        setTupleFromJSON(tuple, json, null);
    }

    /**
     * Sets the tuple's fields from JSON text; keys that are not fields and values of the wrong
     * JSON type are errors.
     */
    public static void setTupleFromJSON(Tuple tuple, String json, String timestampFormat) throws StreamBaseException {
        fillTuple(tuple, parse(json), new ReadContext(false, timestampFormat, false));
    }

    public static void setTupleFromJSONLoose(Tuple tuple, String json) throws StreamBaseException {
        setTupleFromJSONLoose(tuple, json, null, false);
    }

    public static void setTupleFromJSONLoose(Tuple tuple, String json, String timestampFormat)
            throws StreamBaseException {
        setTupleFromJSONLoose(tuple, json, timestampFormat, false);
    }

    /**
     * Sets the tuple's fields from JSON text, converting values where it can and ignoring keys
     * that are not fields.
     *
     * @param numericTimestampsAsInterval read numbers for timestamp fields as intervals rather
     *            than as times since the epoch
     */
    public static void setTupleFromJSONLoose(Tuple tuple, String json, String timestampFormat,
            boolean numericTimestampsAsInterval) throws StreamBaseException {
        fillTuple(tuple, parse(json), new ReadContext(true, timestampFormat, numericTimestampsAsInterval));
    }

    /**
     * Reads a JSON array of tuples (objects or arrays), or a single tuple, into new tuples of the
     * schema.
     */
    public static List<Tuple> getTuplesFromJSON(Schema schema, String json) throws StreamBaseException {
        Object parsed = parse(json);
        ReadContext ctx = new ReadContext(false, null, false);
        List<Tuple> ret = new ArrayList<Tuple>();
        if (parsed instanceof List && (((List<?>) parsed).isEmpty() || !isScalar(((List<?>) parsed).get(0)))) {
            for (Object o : (List<?>) parsed) {
                ret.add(makeTuple(schema, o, ctx));
            }
        } else {
            ret.add(makeTuple(schema, parsed, ctx));
        }
        return ret;
    }

    private static boolean isScalar(Object o) {
        return !(o instanceof Map) && !(o instanceof List);
    }

    /**
     * Reads a value of the field's type from JSON text.
     */
    public static Object jsonToFieldObject(Schema.Field field, String json) throws StreamBaseException {
        return jsonToFieldObject(field.getCompleteDataType(), field.getName(), json);
    }

    /**
     * Reads a value of the given type from JSON text; name is used in error messages.
     */
    public static Object jsonToFieldObject(CompleteDataType type, String name, String json) throws StreamBaseException {
        return fromJSON(type, parse(json), name, new ReadContext(false, null, false));
    }

    /**
     * Reads a function of the given type from its JSON form, given as text or as parsed JSON (a
     * Map). If loose, the text of a function given as a bare JSON string is accepted as the
     * function's text.
     */
    public static Function readFunctionFromJSON(CompleteDataType type, Object json, boolean loose)
            throws StreamBaseException {
        Object parsed = json instanceof String ? parse((String) json) : json;
        if (loose && parsed instanceof String) {
            return new BasicFunction((CompleteDataType.FunctionType) type, null, (String) parsed, null, null);
        }
        if (!(parsed instanceof Map)) {
            throw new StreamBaseException(Msg.format("Expected a JSON object for a function, got {0}", json));
        }
        Map<?, ?> m = (Map<?, ?>) parsed;
        Tuple env = null;
        if (m.get("environment") instanceof Map) {
            Map<?, ?> e = (Map<?, ?>) m.get("environment");
            Schema s = SchemaUtil.createSchema(String.valueOf(e.get("schema")), ByteOrder.nativeOrder(), null);
            env = makeTuple(s, e.get("value"), new ReadContext(false, null, false));
        }
        String stringRep = (String) m.get("function");
        String body = (String) m.get("body");
        if (stringRep == null && body == null) {
            throw new StreamBaseException(Msg.format("JSON function has neither \"function\" nor \"body\": {0}", json));
        }
        return new BasicFunction((CompleteDataType.FunctionType) type, env, stringRep, body, (String) m.get("name"));
    }

    /**
     * As {@link #readFunctionFromJSON}, for generated code: failures are thrown unchecked.
     */
    public static Function readFunctionFromJSONCatchException(CompleteDataType type, Object json) {
        try {
            return readFunctionFromJSON(type, json, false);
        } catch (StreamBaseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static Tuple makeTuple(Schema schema, Object json, ReadContext ctx) throws StreamBaseException {
        Tuple t = schema.createTuple();
        fillTuple(t, json, ctx);
        return t;
    }

    private static void fillTuple(Tuple tuple, Object json, ReadContext ctx) throws StreamBaseException {
        Schema schema = tuple.getSchema();
        if (json instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) json).entrySet()) {
                String name = String.valueOf(e.getKey());
                int idx = schema.getFieldIndex(name);
                if (idx == Schema.NO_SUCH_FIELD) {
                    if (ctx.loose) {
                        continue;
                    }
                    throw new TupleException(Msg.format("JSON key \"{0}\" is not a field of {1}", name, schema.toHumanString()));
                }
                setFieldFromJSON(tuple, schema.getField(idx), e.getValue(), ctx);
            }
        } else if (json instanceof List) {
            List<?> values = (List<?>) json;
            if (values.size() > schema.getFieldCount() && !ctx.loose) {
                throw new TupleException(Msg.format("JSON array has {0} values but schema {1} has {2} fields",
                        values.size(), schema.toHumanString(), schema.getFieldCount()));
            }
            for (int i = 0; i < Math.min(values.size(), schema.getFieldCount()); i++) {
                setFieldFromJSON(tuple, schema.getField(i), values.get(i), ctx);
            }
        } else {
            throw new TupleException(Msg.format("Expected a JSON object or array for a tuple, got {0}", json));
        }
    }

    private static void setFieldFromJSON(Tuple tuple, Schema.Field f, Object json, ReadContext ctx)
            throws StreamBaseException {
        Object v = fromJSON(f.getCompleteDataType(), json, f.getName(), ctx);
        switch (f.getDataType()) {
        case LIST:
            tuple.setList(f, (List<?>) v);
            break;
        case FUNCTION:
            tuple.setFunction(f, (Function) v);
            break;
        default:
            tuple.setField(f, v);
            break;
        }
    }

    private static Object fromJSON(CompleteDataType type, Object json, String name, ReadContext ctx)
            throws StreamBaseException {
        if (json == null) {
            return null;
        }
        try {
            switch (type.getDataType()) {
            case BOOL:
                if (json instanceof Boolean) {
                    return json;
                } else if (ctx.loose && Util.isTrueString(json.toString())) {
                    return Boolean.TRUE;
                } else if (ctx.loose && Util.isFalseString(json.toString())) {
                    return Boolean.FALSE;
                }
                break;
            case INT:
                if (json instanceof Long && (Long) json == ((Long) json).intValue()) {
                    return ((Long) json).intValue();
                } else if (ctx.loose && json instanceof Number) {
                    return ((Number) json).intValue();
                } else if (ctx.loose && json instanceof String) {
                    return Integer.valueOf(((String) json).trim());
                }
                break;
            case LONG:
                if (json instanceof Long) {
                    return json;
                } else if (ctx.loose && json instanceof Number) {
                    return ((Number) json).longValue();
                } else if (ctx.loose && json instanceof String) {
                    return Long.valueOf(((String) json).trim());
                }
                break;
            case DOUBLE:
                if (json instanceof Number) {
                    return ((Number) json).doubleValue();
                } else if (ctx.loose && json instanceof String) {
                    return Double.valueOf(((String) json).trim());
                }
                break;
            case STRING:
                if (json instanceof String) {
                    return json;
                } else if (ctx.loose) {
                    return isScalar(json) ? json.toString() : JSONValue.toJSONString(json);
                }
                break;
            case TIMESTAMP:
                if (json instanceof Number) {
                    return ctx.numericTimestampsAsInterval ? Timestamp.msecs(Timestamp.INTERVAL, ((Number) json).longValue())
                            : Timestamp.msecs(Timestamp.TIMESTAMP, ((Number) json).longValue());
                } else if (json instanceof String) {
                    if (ctx.timestampFormat != null) {
                        try {
                            return new Timestamp(new SimpleDateFormat(ctx.timestampFormat).parse((String) json));
                        } catch (java.text.ParseException e) {
                            if (!ctx.loose) {
                                throw new TupleException(Msg.format("Field {0}: cannot parse \"{1}\" with format \"{2}\"",
                                        name, json, ctx.timestampFormat), e);
                            }
                        }
                    }
                    return Timestamp.fromString((String) json);
                }
                break;
            case BLOB:
                if (json instanceof String) {
                    try {
                        return ByteArrayView.makeView(Base64.getDecoder().decode((String) json));
                    } catch (IllegalArgumentException e) {
                        if (!ctx.loose) {
                            throw e;
                        }
                        return ByteArrayView.makeView(Util.stringToBytes((String) json));
                    }
                }
                break;
            case TUPLE:
                if (json instanceof Map || json instanceof List) {
                    return makeTuple(type.getSchema(), json, ctx);
                }
                break;
            case LIST: {
                List<?> in = json instanceof List ? (List<?>) json
                        : (ctx.loose ? Collections.singletonList(json) : null);
                if (in != null) {
                    List<Object> ret = new ArrayList<Object>(in.size());
                    for (Object e : in) {
                        ret.add(fromJSON(type.getElementType(), e, name, ctx));
                    }
                    return ret;
                }
                break;
            }
            case FUNCTION:
                if (ctx.loose && json instanceof String) {
                    // A string that is not JSON text is the function's own text.
                    try {
                        parse((String) json);
                    } catch (StreamBaseException notJSON) {
                        return new BasicFunction((CompleteDataType.FunctionType) type, null, (String) json, null, null);
                    }
                }
                return readFunctionFromJSON(type, json, ctx.loose);
            default:
                break;
            }
        } catch (NumberFormatException e) {
            throw new TupleException(Msg.format("Field {0}: cannot convert {1} to {2}", name, json, type.toHumanString()), e);
        } catch (IllegalArgumentException e) {
            throw new TupleException(Msg.format("Field {0}: cannot convert {1} to {2}: {3}", name, json,
                    type.toHumanString(), e.getMessage()), e);
        }
        throw new TupleException(Msg.format("Field {0}: JSON value {1} is not a valid {2}", name, json, type.toHumanString()));
    }
}
