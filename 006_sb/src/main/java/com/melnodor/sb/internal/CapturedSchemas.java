package com.melnodor.sb.internal;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Map from capture names to Schemas, and provides some helper functions for
 * dealing with capture groups.
 * 
 * CapturedSchemas also keeps book on the "origin" (source) of each captured
 * schema, which can be looked up by capture name.
 */
public class CapturedSchemas implements Map<String, Schema> {
    /**
     * The empty set of captured schemas.
     */
    public static final CapturedSchemas EMPTY = new CapturedSchemas();

    private final Map<String, Schema> internal;
    /**
     * Keyed like internal; a null value means the source is unknown.
     */
    private final Map<String, String> origins;

    public CapturedSchemas() {
        this.internal = new HashMap<>();
        origins = new HashMap<>();
    }

    @Override
    public void clear() {
        this.internal.clear();
        this.origins.clear();
    }

    /**
     * If f is a capture, map it to the current schemas and
     * return the schema it's mapped to. If f is not a
     * capture (or not known in this capture list) return null.
     */
    public Schema getCaptureMapping(Schema.Field f) {
        // Returns before the cast, which would fail for a field that is not a capture.
        if (f.getDataType() != DataType.CAPTURE) return null;
        String name = ((CompleteDataType.CaptureType)f.getCompleteDataType())
                            .getCaptureName();
        // A capture name with no entry here also gives null.
        return get(name);
    }

    @Override
    public boolean containsKey(Object k) {
        return this.internal.containsKey(k);
    }

    @Override
    public boolean containsValue(Object v) {
        return this.internal.containsValue(v);
    }

    @Override
    public Set<Map.Entry<String, Schema>> entrySet() {
        return this.internal.entrySet();
    }

    @Override
    public Schema get(Object k) {
        return this.internal.get(k);
    }

    @Override
    public boolean isEmpty() {
        return this.internal.isEmpty();
    }

    @Override
    public Set<String> keySet() {
        return this.internal.keySet();
    }

    @Override
    public Schema put(String k, Schema v) {
        // Clears any old origin so a replaced schema does not keep the previous source.
        this.origins.put(k, null);
        return this.internal.put(k, v);
    }

    /**
     * Like the regular put(...) but also set the origin for this
     * capture group.
     */
    public Schema putWithSource(String k, Schema v, String source) {
        // put() must run first because it resets the origin to null; done the other way round, the
        // source would be lost.
        Schema ret = put(k, v);
        this.origins.put(k, source);
        return ret;
    }

    /**
     * Return the origin of the given capture name.
     * @param k the key to check
     * @return the String description of the origin for this capture, or null
     * if it is not known
     */
    public String getSource(String k) {
        return origins.get(k);
    }

    @Override
    public void putAll(Map<? extends String,? extends Schema> m) {
        for (String k : m.keySet()) {
            this.origins.put(k, null);
        }
        this.internal.putAll(m);
    }

    @Override
    public Schema remove(Object k) {
        // The origin is dropped along with the schema.
        this.origins.remove(k);
        return this.internal.remove(k);
    }

    @Override
    public int size() {
        return this.internal.size();
    }

    @Override
    public Collection<Schema> values() {
        return this.internal.values();
    }

    /**
     * For the top-level stuff: map all the the capture names to schemas with
     * the empty tuple type.
     */
    public static CapturedSchemas makeForTopLevel(List<Schema> schemas) {
        CapturedSchemas ret = new CapturedSchemas();
        for (Schema s : schemas) {
            for (String name : SchemaUtil.findCaptures(s)) {
                // Names shared by several schemas just get the same empty schema again.
                ret.put(name, new Schema(null, Collections.<Schema.Field>emptyList()));
            }
        }
        return ret;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Map)) { return false; }
        // Equality and hashCode use only the schemas, so two instances with different origins
        // compare equal.
        return internal.equals(o);
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String,Schema> e : internal.entrySet()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            // One "name -> schema" line per entry with no trailing newline; the order follows the
            // HashMap.
            sb.append(e.getKey()).append(" -> ").append(e.getValue().toHumanString());
        }
        return sb.toString();
    }

    @Override public int hashCode() {
        return internal.hashCode();
    }
}
