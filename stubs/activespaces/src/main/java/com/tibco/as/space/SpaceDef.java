// Stand-in for ActiveSpaces' space definition: the fields in order and the key fields (the first field unless set).
package com.tibco.as.space;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SpaceDef {
    public enum SpaceState {
        INITIAL, READY, SUSPENDED, LOADING
    }

    private final String name;
    private final Map<String, FieldDef> fields = new LinkedHashMap<>();
    private List<String> key = new ArrayList<>();

    private SpaceDef(String name) {
        this.name = name;
    }

    public static SpaceDef create(String name) {
        return new SpaceDef(name);
    }

    public String getName() {
        return name;
    }

    public SpaceDef putFieldDef(FieldDef def) {
        fields.put(def.getName(), def);
        return this;
    }

    public FieldDef getFieldDef(String fieldName) {
        return fields.get(fieldName);
    }

    public Collection<FieldDef> getFieldDefs() {
        return fields.values();
    }

    public SpaceDef setKey(String... fieldNames) {
        key = new ArrayList<>(Arrays.asList(fieldNames));
        return this;
    }

    public List<String> getKey() {
        return key.isEmpty() && !fields.isEmpty() ? List.of(fields.keySet().iterator().next()) : key;
    }
}
