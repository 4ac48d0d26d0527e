// Stand-in for com.tibco.eftl.Message of the eFTL Java client: named fields of the eFTL types (string, long, double,
// date, opaque, nested message and arrays of these but opaque).
package com.tibco.eftl;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps each field's value and its FieldType in two insertion-ordered maps, which set keeps in
 * step: a null value removes the field from both, and a null or empty name throws. get returns
 * null for an unset field and throws IllegalArgumentException when the stored type differs from
 * the one asked for, as with getLong on a field set by setString. copy makes the deep copy a
 * subscriber receives: nested messages and message arrays are copied recursively with store id 0,
 * other arrays, opaque bytes and dates are cloned, and only the top copy takes the given store id.
 * matchValue gives Matchers the values of string and long fields only.
 */
public class Message {
    public enum FieldType {
        STRING, LONG, DOUBLE, DATE, OPAQUE, MESSAGE, STRING_ARRAY, LONG_ARRAY, DOUBLE_ARRAY, DATE_ARRAY, MESSAGE_ARRAY,
        UNKNOWN
    }

    private final Map<String, Object> fields = new LinkedHashMap<>();
    private final Map<String, FieldType> types = new LinkedHashMap<>();
    long storeMessageId;

    Message() {
    }

    /** A deep copy, as a subscriber receives it. */
    Message copy(long storeMessageId) {
        Message m = new Message();
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Message) {
                v = ((Message) v).copy(0);
            } else if (v instanceof Message[]) {
                Message[] a = ((Message[]) v).clone();
                for (int i = 0; i < a.length; ++i) {
                    a[i] = a[i] == null ? null : a[i].copy(0);
                }
                v = a;
            } else if (v instanceof Object[]) {
                v = ((Object[]) v).clone();
            } else if (v instanceof byte[]) {
                v = ((byte[]) v).clone();
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            m.fields.put(e.getKey(), v);
        }
        m.types.putAll(types);
        m.storeMessageId = storeMessageId;
        return m;
    }

    private void set(String name, Object value, FieldType type) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("A field name is required");
        }
        if (value == null) {
            fields.remove(name);
            types.remove(name);
        } else {
            fields.put(name, value);
            types.put(name, type);
        }
    }

    private <T> T get(String name, FieldType type, Class<T> c) {
        FieldType actual = types.get(name);
        if (actual == null) {
            return null;
        }
        if (actual != type) {
            throw new IllegalArgumentException(String.format("Field '%s' is of type %s, not %s", name, actual, type));
        }
        return c.cast(fields.get(name));
    }

    public boolean isFieldSet(String name) {
        return fields.containsKey(name);
    }

    public String[] getFieldNames() {
        return fields.keySet().toArray(new String[0]);
    }

    public FieldType getFieldType(String name) {
        FieldType type = types.get(name);
        return type == null ? FieldType.UNKNOWN : type;
    }

    /** The sequence number of the message in the server's store, for one delivered through a durable; else 0. */
    public long getStoreMessageId() {
        return storeMessageId;
    }

    public void setString(String name, String value) {
        set(name, value, FieldType.STRING);
    }

    public String getString(String name) {
        return get(name, FieldType.STRING, String.class);
    }

    public void setLong(String name, Long value) {
        set(name, value, FieldType.LONG);
    }

    public Long getLong(String name) {
        return get(name, FieldType.LONG, Long.class);
    }

    public void setDouble(String name, Double value) {
        set(name, value, FieldType.DOUBLE);
    }

    public Double getDouble(String name) {
        return get(name, FieldType.DOUBLE, Double.class);
    }

    public void setDate(String name, Date value) {
        set(name, value, FieldType.DATE);
    }

    public Date getDate(String name) {
        return get(name, FieldType.DATE, Date.class);
    }

    public void setOpaque(String name, byte[] value) {
        set(name, value, FieldType.OPAQUE);
    }

    public byte[] getOpaque(String name) {
        return get(name, FieldType.OPAQUE, byte[].class);
    }

    public void setMessage(String name, Message value) {
        set(name, value, FieldType.MESSAGE);
    }

    public Message getMessage(String name) {
        return get(name, FieldType.MESSAGE, Message.class);
    }

    public void setArray(String name, String[] value) {
        set(name, value, FieldType.STRING_ARRAY);
    }

    public void setArray(String name, Long[] value) {
        set(name, value, FieldType.LONG_ARRAY);
    }

    public void setArray(String name, Double[] value) {
        set(name, value, FieldType.DOUBLE_ARRAY);
    }

    public void setArray(String name, Date[] value) {
        set(name, value, FieldType.DATE_ARRAY);
    }

    public void setArray(String name, Message[] value) {
        set(name, value, FieldType.MESSAGE_ARRAY);
    }

    public String[] getStringArray(String name) {
        return get(name, FieldType.STRING_ARRAY, String[].class);
    }

    public Long[] getLongArray(String name) {
        return get(name, FieldType.LONG_ARRAY, Long[].class);
    }

    public Double[] getDoubleArray(String name) {
        return get(name, FieldType.DOUBLE_ARRAY, Double[].class);
    }

    public Date[] getDateArray(String name) {
        return get(name, FieldType.DATE_ARRAY, Date[].class);
    }

    public Message[] getMessageArray(String name) {
        return get(name, FieldType.MESSAGE_ARRAY, Message[].class);
    }

    /** The value of a field as a matcher compares it (strings and longs), else null. */
    Object matchValue(String name) {
        FieldType type = types.get(name);
        return type == FieldType.STRING || type == FieldType.LONG ? fields.get(name) : null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            Object v = e.getValue();
            sb.append('"').append(e.getKey()).append("\":");
            if (v instanceof String) {
                sb.append('"').append(v).append('"');
            } else if (v instanceof byte[]) {
                sb.append("<").append(((byte[]) v).length).append(" bytes>");
            } else if (v instanceof Object[]) {
                sb.append(Arrays.toString((Object[]) v));
            } else {
                sb.append(v);
            }
        }
        return sb.append('}').toString();
    }
}
