// Stand-in for com.tibco.ftl.Message of the FTL Java client: a message of a named (or unnamed) format with typed
// fields (long, double, string, opaque, date-time, nested message and arrays); one a durable delivered can be
// acknowledged.
package com.tibco.ftl;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps typed fields by name in the order they were first set, copying values on the way in and
 * out, but it only stores and prints the format name: fields of any name and type are accepted
 * whatever the format, whereas in FTL a message of a format defined in the realm rejects a field
 * that the format does not have.
 */
public class Message {
    static final int OPAQUE = 0;
    static final int LONG = 1;
    static final int LONG_ARRAY = 2;
    static final int DOUBLE = 3;
    static final int DOUBLE_ARRAY = 4;
    static final int STRING = 5;
    static final int STRING_ARRAY = 6;
    static final int MESSAGE = 7;
    static final int MESSAGE_ARRAY = 8;
    static final int DATETIME = 10;
    static final int DATETIME_ARRAY = 11;
    private static final String[] TYPE_NAMES = { "opaque", "long", "long_array", "double", "double_array", "string",
        "string_array", "message", "message_array", "inbox", "datetime", "datetime_array" };

    private final String format;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Integer> types = new LinkedHashMap<>();
    private boolean destroyed;
    /** For a message a durable delivered: the durable and the message's sequence number in the store. */
    RealmServer.Durable durable;
    long storeId;

    Message(String format) {
        this.format = format;
    }

    private void check() throws FTLException {
        if (destroyed) {
            throw new FTLException("The message has been destroyed");
        }
    }

    private void set(String name, Object value, int type) throws FTLException {
        check();
        if (name == null || name.isEmpty()) {
            throw new FTLException("A field name is required");
        }
        if (value == null) {
            throw new FTLException(String.format("Null value for field '%s'", name));
        }
        values.put(name, value);
        types.put(name, type);
    }

    private Object get(String name, int type) throws FTLException {
        check();
        Integer actual = types.get(name);
        if (actual == null) {
            throw new FTLException(String.format("Field '%s' is not set", name));
        }
        if (actual != type) {
            throw new FTLException(String.format("Field '%s' is of type %s, not %s", name, getFieldTypeString(actual),
                getFieldTypeString(type)));
        }
        return values.get(name);
    }

    /** A deep copy, as a receiver or a store gets it. */
    Message copy() {
        Message m = new Message(format);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            m.values.put(e.getKey(), copyValue(e.getValue()));
        }
        m.types.putAll(types);
        m.durable = durable;
        m.storeId = storeId;
        return m;
    }

    private static Object copyValue(Object v) {
        if (v instanceof Message) {
            return ((Message) v).copy();
        }
        if (v instanceof Message[]) {
            Message[] a = ((Message[]) v).clone();
            for (int i = 0; i < a.length; ++i) {
                a[i] = a[i].copy();
            }
            return a;
        }
        if (v instanceof TibDateTime) {
            return new TibDateTime(((TibDateTime) v).getSeconds(), ((TibDateTime) v).getNanoseconds());
        }
        if (v instanceof TibDateTime[]) {
            TibDateTime[] a = ((TibDateTime[]) v).clone();
            for (int i = 0; i < a.length; ++i) {
                a[i] = (TibDateTime) copyValue(a[i]);
            }
            return a;
        }
        if (v != null && v.getClass().isArray()) {
            int n = Array.getLength(v);
            Object a = Array.newInstance(v.getClass().getComponentType(), n);
            System.arraycopy(v, 0, a, 0, n);
            return a;
        }
        return v;
    }

    public boolean isFieldSet(String name) {
        return types.containsKey(name);
    }

    public boolean isFieldSet(MessageFieldRef ref) {
        return isFieldSet(ref.getFieldName());
    }

    public MessageIterator iterator() {
        return new MessageIterator(new ArrayList<>(types.keySet()));
    }

    public int getFieldType(MessageFieldRef ref) throws FTLException {
        check();
        Integer type = types.get(ref.getFieldName());
        if (type == null) {
            throw new FTLException(String.format("Field '%s' is not set", ref.getFieldName()));
        }
        return type;
    }

    public String getFieldTypeString(int type) {
        return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "unknown";
    }

    public void setLong(String name, long value) throws FTLException {
        set(name, value, LONG);
    }

    public void setDouble(String name, double value) throws FTLException {
        set(name, value, DOUBLE);
    }

    public void setString(String name, String value) throws FTLException {
        set(name, value, STRING);
    }

    public void setOpaque(String name, byte[] value) throws FTLException {
        set(name, value == null ? null : value.clone(), OPAQUE);
    }

    public void setDateTime(String name, TibDateTime value) throws FTLException {
        set(name, value == null ? null : copyValue(value), DATETIME);
    }

    /** Sets a copy of the message: the caller may destroy its own. */
    public void setMessage(String name, Message value) throws FTLException {
        set(name, value == null ? null : value.copy(), MESSAGE);
    }

    public void setArray(String name, long[] value) throws FTLException {
        set(name, copyValue(value), LONG_ARRAY);
    }

    public void setArray(String name, double[] value) throws FTLException {
        set(name, copyValue(value), DOUBLE_ARRAY);
    }

    public void setArray(String name, String[] value) throws FTLException {
        set(name, copyValue(value), STRING_ARRAY);
    }

    public void setArray(String name, TibDateTime[] value) throws FTLException {
        set(name, copyValue(value), DATETIME_ARRAY);
    }

    public void setArray(String name, Message[] value) throws FTLException {
        set(name, copyValue(value), MESSAGE_ARRAY);
    }

    public long getLong(String name) throws FTLException {
        return (Long) get(name, LONG);
    }

    public long getLong(MessageFieldRef ref) throws FTLException {
        return getLong(ref.getFieldName());
    }

    public double getDouble(MessageFieldRef ref) throws FTLException {
        return (Double) get(ref.getFieldName(), DOUBLE);
    }

    public String getString(String name) throws FTLException {
        return (String) get(name, STRING);
    }

    public String getString(MessageFieldRef ref) throws FTLException {
        return getString(ref.getFieldName());
    }

    public byte[] getOpaque(MessageFieldRef ref) throws FTLException {
        return ((byte[]) get(ref.getFieldName(), OPAQUE)).clone();
    }

    public TibDateTime getDateTime(String name) throws FTLException {
        return (TibDateTime) copyValue(get(name, DATETIME));
    }

    public TibDateTime getDateTime(MessageFieldRef ref) throws FTLException {
        return getDateTime(ref.getFieldName());
    }

    public Message getMessage(MessageFieldRef ref) throws FTLException {
        return (Message) get(ref.getFieldName(), MESSAGE);
    }

    public long[] getLongArray(MessageFieldRef ref) throws FTLException {
        return (long[]) copyValue(get(ref.getFieldName(), LONG_ARRAY));
    }

    public double[] getDoubleArray(MessageFieldRef ref) throws FTLException {
        return (double[]) copyValue(get(ref.getFieldName(), DOUBLE_ARRAY));
    }

    public String[] getStringArray(MessageFieldRef ref) throws FTLException {
        return (String[]) copyValue(get(ref.getFieldName(), STRING_ARRAY));
    }

    public TibDateTime[] getDateTimeArray(MessageFieldRef ref) throws FTLException {
        return (TibDateTime[]) copyValue(get(ref.getFieldName(), DATETIME_ARRAY));
    }

    public Message[] getMessageArray(MessageFieldRef ref) throws FTLException {
        return (Message[]) get(ref.getFieldName(), MESSAGE_ARRAY);
    }

    public void clearAllFields() throws FTLException {
        check();
        values.clear();
        types.clear();
    }

    /** A copy the caller owns, valid after the callback that received this message returns. */
    public Message mutableCopy() throws FTLException {
        check();
        return copy();
    }

    /** Acknowledges a message a durable delivered to an explicit-ack subscriber; other messages need none. */
    public void acknowledge() throws FTLException {
        check();
        if (durable != null) {
            durable.acknowledge(storeId);
        }
    }

    /** The message's sequence number in the persistence store, for one a durable delivered; else 0. */
    public long getStoreLocalMessageId() {
        return storeId;
    }

    /**
     * Only marks the message. Later calls that go through check() throw, but isFieldSet, iterator,
     * getStoreLocalMessageId and toString still read its fields. In FTL, destroy frees the
     * message's resources, and the message must not be used afterwards.
     */
    public void destroy() throws FTLException {
        destroyed = true;
    }

    /** A value a content matcher compares: a string or a long field; else null. */
    Object matchValue(String name) {
        Integer type = types.get(name);
        return type != null && (type == STRING || type == LONG) ? values.get(name) : null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        if (format != null) {
            sb.append("_format:").append(format);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(getFieldTypeString(types.get(e.getKey()))).append(':').append(e.getKey()).append('=');
            Object v = e.getValue();
            if (v instanceof String) {
                sb.append('"').append(v).append('"');
            } else if (v instanceof byte[]) {
                sb.append('<').append(((byte[]) v).length).append(" bytes>");
            } else if (v.getClass().isArray()) {
                sb.append('[');
                for (int i = 0; i < Array.getLength(v); ++i) {
                    sb.append(i == 0 ? "" : ", ").append(Array.get(v, i));
                }
                sb.append(']');
            } else {
                sb.append(v);
            }
        }
        return sb.append('}').toString();
    }
}
