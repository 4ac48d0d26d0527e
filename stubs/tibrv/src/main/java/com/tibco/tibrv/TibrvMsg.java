// Stand-in for com.tibco.tibrv.TibrvMsg of the Rendezvous Java API: a self-describing message of typed fields (by
// name and optional identifier, nested messages and arrays), with its send and reply subjects.
package com.tibco.tibrv;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the Rendezvous class, this stub defines no IPADDR32 or IPPORT16 field types and has no
 * getField, update, removeField or getAsBytes. Fields can only be added, then read by index or by
 * first name.
 */
public class TibrvMsg {
    public static final short MSG = 1;
    public static final short DATETIME = 3;
    public static final short OPAQUE = 7;
    public static final short STRING = 8;
    public static final short BOOL = 9;
    public static final short I8 = 14;
    public static final short U8 = 15;
    public static final short I16 = 16;
    public static final short U16 = 17;
    public static final short I32 = 18;
    public static final short U32 = 19;
    public static final short I64 = 20;
    public static final short U64 = 21;
    public static final short F32 = 24;
    public static final short F64 = 25;
    public static final short I8ARRAY = 34;
    public static final short U8ARRAY = 35;
    public static final short I16ARRAY = 36;
    public static final short U16ARRAY = 37;
    public static final short I32ARRAY = 38;
    public static final short U32ARRAY = 39;
    public static final short I64ARRAY = 40;
    public static final short U64ARRAY = 41;
    public static final short F32ARRAY = 44;
    public static final short F64ARRAY = 45;
    public static final short XML = 47;
    public static final short STRINGARRAY = 48;
    public static final short MSGARRAY = 49;

    private final List<TibrvMsgField> fields = new ArrayList<>();
    private String sendSubject;
    private String replySubject;

    public TibrvMsg() {
    }

    /**
     * A deep copy, as a receiver gets it from the wire.
     */
    public TibrvMsg(TibrvMsg msg) {
        for (TibrvMsgField f : msg.fields) {
            fields.add(new TibrvMsgField(f.name, copyData(f.data), f.type, f.id));
        }
        sendSubject = msg.sendSubject;
        replySubject = msg.replySubject;
    }

    private static Object copyData(Object data) {
        if (data instanceof TibrvMsg) {
            return new TibrvMsg((TibrvMsg) data);
        }
        if (data instanceof TibrvMsg[]) {
            TibrvMsg[] msgs = (TibrvMsg[]) data;
            TibrvMsg[] copy = new TibrvMsg[msgs.length];
            for (int i = 0; i < msgs.length; ++i) {
                copy[i] = new TibrvMsg(msgs[i]);
            }
            return copy;
        }
        if (data != null && data.getClass().isArray()) {
            int n = Array.getLength(data);
            Object copy = Array.newInstance(data.getClass().getComponentType(), n);
            System.arraycopy(data, 0, copy, 0, n);
            return copy;
        }
        return data;
    }

    public void add(String name, Object data) throws TibrvException {
        add(name, data, (short) 0, 0);
    }

    public void add(String name, Object data, short type) throws TibrvException {
        add(name, data, type, 0);
    }

    /**
     * Adds a field. Type 0 takes the type from the value's class; another type converts the value to it.
     */
    public void add(String name, Object data, short type, int fieldId) throws TibrvException {
        if (data == null) {
            throw new TibrvException("Field value is null", TibrvException.INVALID_ARG);
        }
        if (fieldId < 0 || fieldId > 65535) {
            throw new TibrvException("Invalid field identifier " + fieldId, TibrvException.INVALID_ARG);
        }
        if (fieldId != 0) {
            for (TibrvMsgField f : fields) {
                if (f.id == fieldId) {
                    throw new TibrvException("Field identifier " + fieldId + " is already in use", TibrvException.ID_IN_USE);
                }
            }
        }
        if (type == 0) {
            type = typeOf(data);
        }
        fields.add(new TibrvMsgField(name, convert(data, type), type, fieldId));
    }

    private static short typeOf(Object data) throws TibrvException {
        if (data instanceof TibrvMsg) return MSG;
        if (data instanceof TibrvDate || data instanceof java.util.Date) return DATETIME;
        if (data instanceof byte[]) return OPAQUE;
        if (data instanceof String) return STRING;
        if (data instanceof Boolean) return BOOL;
        if (data instanceof Byte) return I8;
        if (data instanceof Short) return I16;
        if (data instanceof Integer) return I32;
        if (data instanceof Long) return I64;
        if (data instanceof Float) return F32;
        if (data instanceof Double) return F64;
        if (data instanceof TibrvXml) return XML;
        if (data instanceof short[]) return I16ARRAY;
        if (data instanceof int[]) return I32ARRAY;
        if (data instanceof long[]) return I64ARRAY;
        if (data instanceof float[]) return F32ARRAY;
        if (data instanceof double[]) return F64ARRAY;
        if (data instanceof String[]) return STRINGARRAY;
        if (data instanceof TibrvMsg[]) return MSGARRAY;
        throw new TibrvException("No Rendezvous type for " + data.getClass().getName(), TibrvException.INVALID_ARG);
    }

    private static Object convert(Object data, short type) throws TibrvException {
        Number n = data instanceof Number ? (Number) data : data instanceof Boolean ? (Number) ((Boolean) data ? 1 : 0) : null;
        switch (type) {
        case MSG:
            return cast(data, TibrvMsg.class, type);
        case DATETIME:
            return data instanceof java.util.Date ? new TibrvDate((java.util.Date) data) : cast(data, TibrvDate.class, type);
        case OPAQUE:
            return cast(data, byte[].class, type);
        case STRING:
            return cast(data, String.class, type);
        case BOOL:
            if (data instanceof Boolean) return data;
            if (n != null) return n.longValue() != 0;
            break;
        case XML:
            return cast(data, TibrvXml.class, type);
        case I8:
            if (n != null) return n.byteValue();
            break;
        case U8:
            if (n != null) return (short) (n.intValue() & 0xff);
            break;
        case I16:
            if (n != null) return n.shortValue();
            break;
        case U16:
            if (n != null) return n.intValue() & 0xffff;
            break;
        case I32:
            if (n != null) return n.intValue();
            break;
        case U32:
            if (n != null) return n.longValue() & 0xffffffffL;
            break;
        case I64:
        case U64:
            if (n != null) return n.longValue();
            break;
        case F32:
            if (n != null) return n.floatValue();
            break;
        case F64:
            if (n != null) return n.doubleValue();
            break;
        case I8ARRAY:
            return toArray(data, byte.class, type);
        case U8ARRAY:
        case I16ARRAY:
            return toArray(data, short.class, type);
        case U16ARRAY:
        case I32ARRAY:
            return toArray(data, int.class, type);
        case U32ARRAY:
        case I64ARRAY:
        case U64ARRAY:
            return toArray(data, long.class, type);
        case F32ARRAY:
            return toArray(data, float.class, type);
        case F64ARRAY:
            return toArray(data, double.class, type);
        case STRINGARRAY:
            return cast(data, String[].class, type);
        case MSGARRAY:
            return cast(data, TibrvMsg[].class, type);
        default:
            throw new TibrvException("Unknown field type " + type, TibrvException.INVALID_ARG);
        }
        throw conversionFailed(data, type);
    }

    private static Object cast(Object data, Class<?> c, short type) throws TibrvException {
        if (!c.isInstance(data)) {
            throw conversionFailed(data, type);
        }
        return data;
    }

    private static Object toArray(Object data, Class<?> element, short type) throws TibrvException {
        if (!data.getClass().isArray() || !data.getClass().getComponentType().isPrimitive()) {
            throw conversionFailed(data, type);
        }
        int length = Array.getLength(data);
        Object array = Array.newInstance(element, length);
        for (int i = 0; i < length; ++i) {
            Object v = Array.get(data, i);
            if (!(v instanceof Number)) {
                throw conversionFailed(data, type);
            }
            Number n = (Number) v;
            if (element == byte.class) Array.setByte(array, i, n.byteValue());
            else if (element == short.class) Array.setShort(array, i, n.shortValue());
            else if (element == int.class) Array.setInt(array, i, n.intValue());
            else if (element == long.class) Array.setLong(array, i, n.longValue());
            else if (element == float.class) Array.setFloat(array, i, n.floatValue());
            else Array.setDouble(array, i, n.doubleValue());
        }
        return array;
    }

    private static TibrvException conversionFailed(Object data, short type) {
        return new TibrvException(String.format("Cannot convert %s to %s", data.getClass().getSimpleName(), getTypeName(type)),
            TibrvException.CONVERSION_FAILED);
    }

    public int getNumFields() {
        return fields.size();
    }

    public TibrvMsgField getFieldByIndex(int index) throws TibrvException {
        if (index < 0 || index >= fields.size()) {
            throw new TibrvException("No field at index " + index, TibrvException.INVALID_ARG);
        }
        TibrvMsgField f = fields.get(index);
        return new TibrvMsgField(f.name, f.data, f.type, f.id);
    }

    /**
     * The value of the first field of that name, or null.
     */
    public Object get(String name) {
        for (TibrvMsgField f : fields) {
            if (f.name.equals(name)) {
                return f.data;
            }
        }
        return null;
    }

    public String getSendSubject() {
        return sendSubject;
    }

    public void setSendSubject(String subject) throws TibrvException {
        Subjects.check(subject, true);
        this.sendSubject = subject;
    }

    public String getReplySubject() {
        return replySubject;
    }

    public void setReplySubject(String subject) throws TibrvException {
        Subjects.check(subject, true);
        this.replySubject = subject;
    }

    public static String getTypeName(short type) {
        switch (type) {
        case MSG: return "MSG";
        case DATETIME: return "DATETIME";
        case OPAQUE: return "OPAQUE";
        case STRING: return "STRING";
        case BOOL: return "BOOL";
        case I8: return "I8";
        case U8: return "U8";
        case I16: return "I16";
        case U16: return "U16";
        case I32: return "I32";
        case U32: return "U32";
        case I64: return "I64";
        case U64: return "U64";
        case F32: return "F32";
        case F64: return "F64";
        case I8ARRAY: return "I8ARRAY";
        case U8ARRAY: return "U8ARRAY";
        case I16ARRAY: return "I16ARRAY";
        case U16ARRAY: return "U16ARRAY";
        case I32ARRAY: return "I32ARRAY";
        case U32ARRAY: return "U32ARRAY";
        case I64ARRAY: return "I64ARRAY";
        case U64ARRAY: return "U64ARRAY";
        case F32ARRAY: return "F32ARRAY";
        case F64ARRAY: return "F64ARRAY";
        case XML: return "XML";
        case STRINGARRAY: return "STRINGARRAY";
        case MSGARRAY: return "MSGARRAY";
        default: return "UNKNOWN";
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (TibrvMsgField f : fields) {
            if (sb.length() > 1) {
                sb.append(' ');
            }
            sb.append(f.name).append('=');
            if (f.data instanceof String) {
                sb.append('"').append(f.data).append('"');
            } else if (f.type == OPAQUE) {
                sb.append('[').append(((byte[]) f.data).length).append(" opaque bytes]");
            } else if (f.data.getClass().isArray()) {
                sb.append('[');
                for (int i = 0; i < Array.getLength(f.data); ++i) {
                    sb.append(i == 0 ? "" : " ").append(Array.get(f.data, i));
                }
                sb.append(']');
            } else {
                sb.append(f.data);
            }
        }
        return sb.append('}').toString();
    }
}
