// Stand-in for com.tibco.ftl.TibProperties of the FTL Java client: named settings (strings, numbers, booleans,
// messages) for realm connections, subscribers, event queues and groups.
package com.tibco.ftl;

import java.util.HashMap;
import java.util.Map;

public class TibProperties {
    private final Map<String, Object> values = new HashMap<>();

    TibProperties() {
    }

    public void set(String name, String value) {
        values.put(name, value);
    }

    public void set(String name, long value) {
        values.put(name, value);
    }

    public void set(String name, boolean value) {
        values.put(name, value);
    }

    public void set(String name, double value) {
        values.put(name, value);
    }

    public void set(String name, Message value) {
        values.put(name, value);
    }

    public void destroy() {
        values.clear();
    }

    Object get(String name) {
        return values.get(name);
    }

    static Object get(TibProperties p, String name) {
        return p == null ? null : p.get(name);
    }

    static boolean isTrue(TibProperties p, String name) {
        return Boolean.TRUE.equals(get(p, name));
    }

    static String string(TibProperties p, String name) {
        Object v = get(p, name);
        return v instanceof String && !((String) v).isEmpty() ? (String) v : null;
    }
}
