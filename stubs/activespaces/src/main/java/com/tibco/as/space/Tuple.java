// Stand-in for ActiveSpaces' tuple: named field values. Getters give null for a field that is not set and convert
// numbers between the numeric types.
package com.tibco.as.space;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class Tuple {
    final Map<String, Object> fields = new LinkedHashMap<>();

    private Tuple() {
    }

    public static Tuple create() {
        return new Tuple();
    }

    Tuple copy() {
        Tuple t = new Tuple();
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            Object v = e.getValue();
            t.fields.put(e.getKey(), v instanceof byte[] ? ((byte[]) v).clone() : v);
        }
        return t;
    }

    Object get(String name) {
        return fields.get(name);
    }

    public Set<String> getFieldNames() {
        return fields.keySet();
    }

    public boolean isNull(String name) {
        return fields.get(name) == null;
    }

    public Tuple putInt(String name, int value) {
        fields.put(name, value);
        return this;
    }

    public Tuple putShort(String name, short value) {
        fields.put(name, value);
        return this;
    }

    public Tuple putLong(String name, long value) {
        fields.put(name, value);
        return this;
    }

    public Tuple putFloat(String name, float value) {
        fields.put(name, value);
        return this;
    }

    public Tuple putDouble(String name, double value) {
        fields.put(name, value);
        return this;
    }

    public Tuple putBoolean(String name, boolean value) {
        fields.put(name, value);
        return this;
    }

    public Tuple putString(String name, String value) {
        fields.put(name, value);
        return this;
    }

    public Tuple putChar(String name, char value) {
        fields.put(name, value);
        return this;
    }

    public Tuple putDateTime(String name, DateTime value) {
        fields.put(name, value);
        return this;
    }

    public Tuple putBlob(String name, byte[] value) {
        fields.put(name, value);
        return this;
    }

    private Number number(String name) {
        Object v = fields.get(name);
        if (v instanceof Character) {
            return (int) (Character) v;
        }
        return (Number) v;
    }

    public Integer getInt(String name) {
        Number n = number(name);
        return n == null ? null : n.intValue();
    }

    public Short getShort(String name) {
        Number n = number(name);
        return n == null ? null : n.shortValue();
    }

    public Long getLong(String name) {
        Number n = number(name);
        return n == null ? null : n.longValue();
    }

    public Float getFloat(String name) {
        Number n = number(name);
        return n == null ? null : n.floatValue();
    }

    public Double getDouble(String name) {
        Number n = number(name);
        return n == null ? null : n.doubleValue();
    }

    public Boolean getBoolean(String name) {
        return (Boolean) fields.get(name);
    }

    public String getString(String name) {
        Object v = fields.get(name);
        return v == null ? null : v.toString();
    }

    public Character getChar(String name) {
        Object v = fields.get(name);
        return v instanceof String ? (((String) v).isEmpty() ? null : ((String) v).charAt(0)) : (Character) v;
    }

    public DateTime getDateTime(String name) {
        return (DateTime) fields.get(name);
    }

    public byte[] getBlob(String name) {
        Object v = fields.get(name);
        return v instanceof String ? ((String) v).getBytes(java.nio.charset.StandardCharsets.UTF_8) : (byte[]) v;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            b.append(b.length() > 1 ? ", " : "").append(e.getKey()).append('=')
                    .append(e.getValue() instanceof byte[] ? Arrays.toString((byte[]) e.getValue()) : e.getValue());
        }
        return b.append('}').toString();
    }
}
