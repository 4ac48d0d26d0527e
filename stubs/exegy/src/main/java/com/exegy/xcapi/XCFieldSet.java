// Stand-in for XCAPI's field set: public fields of a subclass bound by name to field ids; get copies an event's
// values of those ids into them (text into byte arrays of the bound size).
package com.exegy.xcapi;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class XCFieldSet {
    private final Map<String, Long> ids = new LinkedHashMap<>();
    private final Map<String, Integer> sizes = new LinkedHashMap<>();

    public XCFieldSet(XCContainer container) {
    }

    protected void map(String name, long fieldId) {
        ids.put(name, fieldId);
    }

    protected void map(String name, long fieldId, int size) {
        ids.put(name, fieldId);
        sizes.put(name, size);
    }

    /** The field id a name is bound to. */
    public long idOf(String name) {
        Long id = ids.get(name);
        if (id == null) {
            throw new IllegalArgumentException("No field " + name + " in " + getClass().getSimpleName());
        }
        return id;
    }

    /** Copies the event's values into the bound fields; a field the event does not carry is zero (or empty). */
    public void get(XCEvent event) {
        for (Map.Entry<String, Long> e : ids.entrySet()) {
            try {
                Field f = field(e.getKey());
                Object v = event.values.containsKey(e.getValue()) ? event.values.get(e.getValue()) : event.values.get(e.getKey());
                Class<?> t = f.getType();
                if (t.isArray() && t != byte[].class) { // an array value: a list, whose length goes to <name>_count
                    java.util.List<?> list = v == null ? java.util.List.of() : (java.util.List<?>) v;
                    Object array = java.lang.reflect.Array.newInstance(t.getComponentType(), list.size());
                    for (int i = 0; i < list.size(); ++i) {
                        Object x = list.get(i);
                        if (t.getComponentType() == byte[].class) { // (the bound size of an array is its rows)
                            java.lang.reflect.Array.set(array, i, x == null ? new byte[0] : x.toString().getBytes(StandardCharsets.US_ASCII));
                        } else if (t.getComponentType() == int.class) {
                            java.lang.reflect.Array.setInt(array, i, x == null ? 0 : ((Number) x).intValue());
                        } else if (t.getComponentType() == long.class) {
                            java.lang.reflect.Array.setLong(array, i, x == null ? 0 : ((Number) x).longValue());
                        } else {
                            java.lang.reflect.Array.set(array, i, x);
                        }
                    }
                    f.set(this, array);
                    try {
                        field(e.getKey() + "_count").setInt(this, list.size());
                    } catch (NoSuchFieldException none) {
                        // no count field
                    }
                } else if (t == byte[].class) {
                    byte[] b = new byte[sizes.getOrDefault(e.getKey(), v == null ? 0 : v.toString().length())];
                    if (v != null) {
                        byte[] s = v instanceof byte[] ? (byte[]) v : v.toString().getBytes(StandardCharsets.US_ASCII);
                        System.arraycopy(s, 0, b, 0, Math.min(s.length, b.length));
                    }
                    f.set(this, b);
                } else if (t == int.class) {
                    f.setInt(this, v == null ? 0 : ((Number) v).intValue());
                } else if (t == long.class) {
                    f.setLong(this, v == null ? 0 : ((Number) v).longValue());
                } else if (t == short.class) {
                    f.setShort(this, v == null ? 0 : ((Number) v).shortValue());
                } else if (t == byte.class) {
                    f.setByte(this, v == null ? 0 : ((Number) v).byteValue());
                } else if (t == double.class) {
                    f.setDouble(this, v == null ? 0 : ((Number) v).doubleValue());
                } else if (t == boolean.class) {
                    f.setBoolean(this, v != null && (Boolean) v);
                } else if (t == char.class) {
                    f.setChar(this, v == null ? 0 : v.toString().charAt(0));
                } else {
                    f.set(this, v);
                }
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Cannot bind field " + e.getKey() + ": " + ex, ex);
            }
        }
    }

    /** The bound field of the name, in this class or a superclass (of any access). */
    private Field field(String name) throws NoSuchFieldException {
        for (Class<?> c = getClass(); c != XCFieldSet.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + Arrays.toString(ids.keySet().toArray());
    }
}
