package com.melnodor.sb.runtime;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects the schemas and constants that expressions use, as their references are marked used.
 */
public class ExprUsageCollector {

    /** What kind of thing an expression used. */
    public enum Type {
        /** a named schema (the value is the Schema) */
        SCHEMA,
        /** a constant (the value is its item) */
        CONSTANT
    }

    private final Map<Type, Set<Object>> uses = new EnumMap<Type, Set<Object>>(Type.class);

    public void recordUse(Type type, Object used) {
        Set<Object> s = uses.get(type);
        if (s == null) {
            s = new LinkedHashSet<Object>();
            uses.put(type, s);
        }
        s.add(used);
    }

    /** What was used of the given kind, in the order first used. */
    public Set<Object> getUses(Type type) {
        Set<Object> s = uses.get(type);
        return s == null ? Collections.emptySet() : Collections.unmodifiableSet(s);
    }
}
