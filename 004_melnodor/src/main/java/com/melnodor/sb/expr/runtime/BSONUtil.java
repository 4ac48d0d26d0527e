/*
 * Converts between expression-language values and single BSON elements stored as blobs, and reads,
 * splits, joins, edits and converts such blobs to and from JSON. A blob is written by wrapping a
 * value in a one-field document, encoding it with the BSON library and cutting off the document's
 * size prefix and terminator. decode reverses this by adding them back and reading the one field.
 * makeBSONCompatible and makeSBCompatible map values between the two type systems recursively. The
 * editing methods decode a container, change the library object and encode it again, so each
 * returns a new blob.
 */
package com.melnodor.sb.expr.runtime;

import com.melnodor.org.bson.BSONObject;
import com.melnodor.org.bson.BasicBSONDecoder;
import com.melnodor.org.bson.BasicBSONEncoder;
import com.melnodor.org.bson.BasicBSONObject;
import com.melnodor.org.bson.types.BSONTimestamp;
import com.melnodor.org.bson.types.BasicBSONList;
import com.melnodor.org.bson.types.Binary;
import com.melnodor.org.json.simple.JSONValue;
import com.melnodor.org.json.simple.parser.ContainerFactory;
import com.melnodor.org.json.simple.parser.JSONParser;
import com.melnodor.org.json.simple.parser.ParseException;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Function;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The BSON functions of the expression language. A BSON blob is one BSON element: a type byte,
 * the element's name (a C string, empty for values made by tobson) and the value, as
 * {@link BSONReader} reads it. Documents and arrays hold their members as elements with names
 * (arrays: "0", "1", ...).
 */
public final class BSONUtil {

    /** The BSON null value. */
    public static final ByteArrayView NULL = ByteArrayView.makeView(new byte[] { 10, 0 });

    /**
     * Type tags of embedded documents and arrays, compared with the first byte of a blob in
     * members.
     */
    private static final byte DOCUMENT = 3;
    private static final byte ARRAY = 4;

    private BSONUtil() {
    }

    // ---- making BSON values ----

    public static ByteArrayView makeInt(Integer v) {
        return element("", v);
    }

    public static ByteArrayView makeLong(Long v) {
        return element("", v);
    }

    public static ByteArrayView makeDouble(Double v) {
        return element("", v);
    }

    public static ByteArrayView makeBool(Boolean v) {
        return element("", v);
    }

    public static ByteArrayView makeTimestamp(Timestamp v) {
        return element("", toBSONTimestamp(v));
    }

    public static ByteArrayView makeString(String v) {
        return element("", v);
    }

    public static ByteArrayView makeBlob(ByteArrayView v) {
        return element("", v.copyBytes());
    }

    public static ByteArrayView makeNull(Object ignored) {
        return NULL;
    }

    /** A tuple as a document, a list as an array, a function as a document of its JSON form. */
    public static ByteArrayView makeObjectRepItem(Object value) throws EvalException {
        return element("", makeBSONCompatible(value));
    }

    /** The document as a BSON blob. */
    public static ByteArrayView writeBSONObject(BSONObject obj) {
        return element("", obj);
    }

    /** One element of the given name and (BSON library) value. */
    private static ByteArrayView element(String name, Object value) {
        // The encoded document is a 4-byte size, the single element and a closing zero byte.
        byte[] doc = new BasicBSONEncoder().encode(new BasicBSONObject(name, value));
        // Copying from 4 to length-1 keeps just the element: for the int 5 under an empty name,
        // the document has 11 bytes and the blob keeps 6 (type byte, the empty name's terminator
        // and 4 value bytes).
        return ByteArrayView.makeView(Arrays.copyOfRange(doc, 4, doc.length - 1));
    }

    private static BSONTimestamp toBSONTimestamp(Timestamp t) {
        long v = t.getValue();
        // The timestamp's high 32 bits become the BSON time and its low 32 bits the increment;
        // 0x0000000500000007 gives time 5 and increment 7.
        return new BSONTimestamp((int) (v >>> 32), (int) v);
    }

    private static Timestamp fromBSONTimestamp(BSONTimestamp t) {
        // Reassembles the long that toBSONTimestamp split; masking the increment keeps a negative
        // int from sign-extending over the time bits.
        return Timestamp.setValue(((long) t.getTime() << 32) | (t.getInc() & 0xffffffffL));
    }

    /**
     * A value of the expression language as a value of the BSON library: tuples become documents (fields by
     * name), lists arrays, blobs binary data, timestamps BSON timestamps.
     */
    public static Object makeBSONCompatible(Object value) throws EvalException {
        // Null, strings, numbers and booleans are already usable by the BSON library and pass
        // unchanged.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Timestamp) {
            return toBSONTimestamp((Timestamp) value);
        }
        if (value instanceof ByteArrayView) {
            return ((ByteArrayView) value).copyBytes();
        }
        if (value instanceof Tuple) {
            Tuple t = (Tuple) value;
            BasicBSONObject ret = new BasicBSONObject();
            try {
                for (Schema.Field f : t.getSchema().getFields()) {
                    // Recurses per field, so nested tuples and lists convert at any depth; fields
                    // become document keys in schema order.
                    ret.put(f.getName(), makeBSONCompatible(t.getField(f)));
                }
            } catch (StreamBaseException e) {
                throw new EvalException(e);
            }
            return ret;
        }
        if (value instanceof List) {
            BasicBSONList ret = new BasicBSONList();
            for (Object o : (List<?>) value) {
                ret.add(makeBSONCompatible(o));
            }
            return ret;
        }
        if (value instanceof Function) {
            String json = TupleJSONUtil.functionToJSONString((Function) value, EnumSet.noneOf(TupleJSONUtil.Options.class));
            // A function goes through its JSON text, which is parsed and turned into a document.
            return fromJSONValue(parseJSON(json));
        }
        // Any other Java type ends the conversion with an error naming its class.
        throw new EvalException(Msg.format("Values of {0} cannot be converted to BSON", value.getClass().getName()));
    }

    /**
     * A value of the BSON library as a value of the type; a missing field of a tuple is
     * null.
     */
    public static Object makeSBCompatible(Object bson, CompleteDataType type) throws EvalException {
        if (bson == null) {
            return null;
        }
        try {
            switch (type.getDataType()) {
            case INT:
                // Numbers of any BSON width are narrowed or widened to the target type, so a long
                // 3 becomes int 3 and a double 2.9 becomes int 2.
                return ((Number) bson).intValue();
            case LONG:
                return ((Number) bson).longValue();
            case DOUBLE:
                return ((Number) bson).doubleValue();
            case BOOL:
                return (Boolean) bson;
            case STRING:
                // Any BSON value is accepted for a string, in its toString form.
                return bson.toString();
            case TIMESTAMP:
                if (bson instanceof BSONTimestamp) {
                    return fromBSONTimestamp((BSONTimestamp) bson);
                }
                if (bson instanceof Date) {
                    return Timestamp.msecs(Timestamp.TIMESTAMP, ((Date) bson).getTime());
                }
                // A value that is neither a BSON timestamp nor a date must be a number, read as
                // milliseconds.
                return Timestamp.msecs(Timestamp.TIMESTAMP, ((Number) bson).longValue());
            case BLOB:
                if (bson instanceof Binary) {
                    return ByteArrayView.makeView(((Binary) bson).getData());
                }
                return ByteArrayView.makeView((byte[]) bson);
            case TUPLE: {
                BSONObject obj = (BSONObject) bson;
                Schema schema = type.getSchema();
                Tuple t = schema.createTuple();
                for (Schema.Field f : schema.getFields()) {
                    // Only fields present in the document are set, and document keys with no
                    // matching field are ignored.
                    if (obj.containsField(f.getName())) {
                        t.setField(f, makeSBCompatible(obj.get(f.getName()), f.getCompleteDataType()));
                    }
                }
                return t;
            }
            case LIST: {
                List<Object> ret = new ArrayList<Object>();
                for (Object o : (List<?>) bson) {
                    ret.add(makeSBCompatible(o, type.getElementType()));
                }
                return ret;
            }
            case FUNCTION:
                return TupleJSONUtil.readFunctionFromJSON(type, toJSONValue(bson), true);
            default:
                throw new EvalException(Msg.format("BSON values cannot be converted to {0}", type.toHumanString()));
            }
        } catch (ClassCastException e) {
            throw new EvalException(Msg.format("BSON value {0} is not of type {1}", bson, type.toHumanString()), e);
        } catch (EvalException e) {
            // An EvalException from a nested conversion passes through as it is.
            throw e;
        } catch (StreamBaseException e) {
            throw new EvalException(e);
        }
    }

    // ---- reading elements ----

    /** The element of a blob: name and value. */
    private static final class Element {
        final String name;
        final Object value;

        Element(String name, Object value) {
            this.name = name;
            this.value = value;
        }
    }

    private static Element decode(ByteArrayView blob) throws EvalException {
        // A blob shorter than two bytes cannot hold a type byte and a name terminator.
        if (blob == null || blob.length() < 2) {
            throw new EvalException("Blob is not a BSON value");
        }
        new BSONReader(blob).advance();
        // Rebuilds a document around the element: 4 size bytes, the blob, and one trailing byte
        // left zero by array creation to close it; a 6-byte blob gives an 11-byte document.
        byte[] doc = new byte[blob.length() + 5];
        int size = doc.length;
        // The size is written little-endian, lowest byte first, as BSON requires.
        doc[0] = (byte) size;
        doc[1] = (byte) (size >>> 8);
        doc[2] = (byte) (size >>> 16);
        doc[3] = (byte) (size >>> 24);
        System.arraycopy(blob.array(), blob.offset(), doc, 4, blob.length());
        try {
            BSONObject obj = new BasicBSONDecoder().readObject(doc);
            // The rebuilt document holds one element, so its first key is the element's name.
            String name = obj.keySet().iterator().next();
            return new Element(name, obj.get(name));
        } catch (RuntimeException e) {
            throw new EvalException("Blob is not a valid BSON value", e);
        }
    }

    /** The members of a document or array blob, as element blobs. */
    private static List<ByteArrayView> members(ByteArrayView blob) throws EvalException {
        BSONReader reader = new BSONReader(blob);
        ByteArrayView contents;
        // Only documents and arrays have members; any other tag is an error.
        if (reader.peekTag() == DOCUMENT) {
            contents = reader.peekTupleRaw();
        } else if (reader.peekTag() == ARRAY) {
            contents = reader.peekListRaw();
        } else {
            throw new EvalException("BSON value is neither a document nor a list");
        }
        // Skips the first four bytes of the contents, the embedded size, so the inner reader
        // starts at the first member.
        BSONReader inner = new BSONReader(contents.slice(4, contents.length() - 4));
        List<ByteArrayView> ret = new ArrayList<ByteArrayView>();
        // Each member comes back as its own element blob, name included.
        while (inner.hasNext()) {
            ret.add(inner.next());
        }
        return ret;
    }

    /** The name of the element (the field name it had in its document; empty if none). */
    public static String name(ByteArrayView blob) throws EvalException {
        return new BSONReader(blob).peekName();
    }

    /** The number of members of a document or array. */
    public static int length(ByteArrayView blob) throws EvalException {
        return members(blob).size();
    }

    /** The member of the given name; null if there is none. */
    public static ByteArrayView indexFieldByName(ByteArrayView blob, String name) throws EvalException {
        if (blob == null || name == null) {
            return null;
        }
        for (ByteArrayView m : members(blob)) {
            // Scans in order and returns the first member with the name, so when names repeat the
            // earliest one wins.
            if (name.equals(new BSONReader(m).peekName())) {
                return m;
            }
        }
        return null;
    }

    /** The member at the position (from 0); null if there is none. */
    public static ByteArrayView indexFieldByPosition(ByteArrayView blob, int position) throws EvalException {
        if (blob == null) {
            return null;
        }
        List<ByteArrayView> members = members(blob);
        // Out-of-range positions, negative ones included, give null rather than an error.
        return position < 0 || position >= members.size() ? null : members.get(position);
    }

    /** The member named by a BSON string, or at the position a BSON number gives. */
    public static ByteArrayView indexFieldByBSON(ByteArrayView blob, ByteArrayView key) throws EvalException {
        if (blob == null || key == null) {
            return null;
        }
        Object k = decode(key).value;
        if (k instanceof Number) {
            // Any number is truncated to int, so a key of 1.7 selects position 1.
            return indexFieldByPosition(blob, ((Number) k).intValue());
        }
        // A BSON null key gives null; any other value is used as a name through toString, so true
        // looks for a field named true.
        return k == null ? null : indexFieldByName(blob, k.toString());
    }

    /** The members of a document or array, each a blob. */
    public static List<ByteArrayView> split(ByteArrayView blob) throws EvalException {
        return members(blob);
    }

    /**
     * A document of the elements (under their names); if none has a name, an array of their
     * values.
     */
    public static ByteArrayView join(List<ByteArrayView> elements) throws EvalException {
        boolean named = false;
        List<Element> decoded = new ArrayList<Element>();
        for (ByteArrayView e : elements) {
            // A null entry counts as an unnamed null value.
            Element d = e == null ? new Element("", null) : decode(e);
            named |= !d.name.isEmpty();
            decoded.add(d);
        }
        // When no element has a name, as with blobs made by the make methods, the result is an
        // array of the values in order.
        if (!named) {
            BasicBSONList list = new BasicBSONList();
            for (Element d : decoded) {
                list.add(d.value);
            }
            return element("", list);
        }
        BasicBSONObject doc = new BasicBSONObject();
        for (int i = 0; i < decoded.size(); i++) {
            Element d = decoded.get(i);
            // Once any element is named, unnamed ones are keyed by their position: a named a=1
            // followed by an unnamed 2 gives {a: 1, 1: 2}; a repeated name keeps the later value.
            doc.put(d.name.isEmpty() ? String.valueOf(i) : d.name, d.value);
        }
        return element("", doc);
    }

    // ---- changing documents and arrays ----

    private static BSONObject container(Object blob) throws EvalException {
        // Values not held as blobs are rejected before decoding.
        if (!(blob instanceof ByteArrayView)) {
            throw new EvalException("Expected a BSON blob");
        }
        Object v = decode((ByteArrayView) blob).value;
        // Arrays decode to BasicBSONList, which is also a BSONObject, so both kinds of container
        // pass.
        if (!(v instanceof BSONObject)) {
            throw new EvalException("BSON value is neither a document nor a list");
        }
        return (BSONObject) v;
    }

    /** The array with the value appended (a document: the value added under the next position). */
    public static ByteArrayView add(Object blob, Object value) throws EvalException {
        BSONObject c = container(blob);
        Object v = makeBSONCompatible(value);
        if (c instanceof BasicBSONList) {
            ((BasicBSONList) c).add(v);
        } else {
            // A document gets the value under its key count as a string: with keys a and b the new
            // key is 2, replacing any field already named 2.
            c.put(String.valueOf(c.keySet().size()), v);
        }
        return element("", c);
    }

    /** The document with the field set to the value. */
    public static ByteArrayView put(Object blob, Object key, Object value) throws EvalException {
        BSONObject c = container(blob);
        // The key is stored in its string form, so a null key becomes the name null.
        c.put(String.valueOf(key), makeBSONCompatible(value));
        return element("", c);
    }

    /** The document without the named fields (array: without the members at the positions). */
    public static ByteArrayView remove(Object blob, Set<?> keys) throws EvalException {
        BSONObject c = container(blob);
        // Arrays are rebuilt rather than edited in place, so positions in keys refer to the
        // original order: removing {0, "2"} from [x, y, z] leaves [y].
        if (c instanceof BasicBSONList) {
            BasicBSONList list = (BasicBSONList) c;
            BasicBSONList ret = new BasicBSONList();
            for (int i = 0; i < list.size(); i++) {
                // A position matches as an Integer or as its decimal string; a Long key does not
                // equal the Integer i.
                if (!keys.contains(i) && !keys.contains(String.valueOf(i))) {
                    ret.add(list.get(i));
                }
            }
            return element("", ret);
        }
        for (Object k : keys) {
            // Document keys are matched by their string form.
            c.removeField(String.valueOf(k));
        }
        return element("", c);
    }

    // ---- JSON ----

    /** The value of the BSON blob as JSON text. */
    public static String toJSON(ByteArrayView blob) throws EvalException {
        // Decodes the element and maps its value to plain JSON types first; the element's name is
        // not part of the output.
        return JSONValue.toJSONString(toJSONValue(decode(blob).value));
    }

    /** The JSON text as a BSON blob (objects become documents, arrays arrays). */
    public static ByteArrayView fromJSON(String json) throws EvalException {
        return element("", fromJSONValue(parseJSON(json)));
    }

    private static Object toJSONValue(Object bson) {
        // Arrays become lists and documents become ordered maps, recursively, so key order is
        // kept.
        if (bson instanceof List) {
            List<Object> ret = new ArrayList<Object>();
            for (Object o : (List<?>) bson) {
                ret.add(toJSONValue(o));
            }
            return ret;
        }
        if (bson instanceof BSONObject) {
            Map<String, Object> ret = new LinkedHashMap<String, Object>();
            BSONObject obj = (BSONObject) bson;
            for (String k : obj.keySet()) {
                ret.put(k, toJSONValue(obj.get(k)));
            }
            return ret;
        }
        if (bson instanceof byte[]) {
            // Binary data appears in JSON as Base64 text.
            return Base64.getEncoder().encodeToString((byte[]) bson);
        }
        if (bson instanceof Binary) {
            return Base64.getEncoder().encodeToString(((Binary) bson).getData());
        }
        if (bson instanceof BSONTimestamp) {
            // Timestamps and dates both become the string form of Timestamp.
            return fromBSONTimestamp((BSONTimestamp) bson).toString();
        }
        if (bson instanceof Date) {
            return Timestamp.msecs(Timestamp.TIMESTAMP, ((Date) bson).getTime()).toString();
        }
        if (bson == null || bson instanceof Number || bson instanceof Boolean || bson instanceof String) {
            return bson;
        }
        // Any other library type is written in its toString form.
        return bson.toString();
    }

    private static Object fromJSONValue(Object json) {
        if (json instanceof Map) {
            BasicBSONObject ret = new BasicBSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) json).entrySet()) {
                ret.put(String.valueOf(e.getKey()), fromJSONValue(e.getValue()));
            }
            return ret;
        }
        if (json instanceof List) {
            BasicBSONList ret = new BasicBSONList();
            for (Object o : (List<?>) json) {
                ret.add(fromJSONValue(o));
            }
            return ret;
        }
        // The JSON parser gives integers as Long; values that fit an int are narrowed so BSON
        // stores them as 32-bit, so 5 becomes Integer 5 while 3000000000 stays Long.
        if (json instanceof Long) {
            long l = (Long) json;
            return l == (int) l ? Integer.valueOf((int) l) : json;
        }
        return json;
    }

    private static Object parseJSON(String json) throws EvalException {
        try {
            // The container factory makes objects LinkedHashMaps, so documents built from JSON
            // keep the text's key order.
            return new JSONParser().parse(json, new ContainerFactory() {
                @Override
                public Map<Object, Object> createObjectContainer() {
                    return new LinkedHashMap<Object, Object>();
                }

                @Override
                public List<Object> creatArrayContainer() {
                    return new ArrayList<Object>();
                }
            });
        } catch (ParseException e) {
            // Parse errors are reported together with the whole input text.
            throw new EvalException(Msg.format("Invalid JSON: {0}", json), e);
        }
    }
}
