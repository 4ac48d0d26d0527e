package com.melnodor.sb;

import java.util.TreeMap;

/**
 * Contains constants for the different types of object, e.g. streams, schemas, which can be used
 * in the remote management framework.
 * <p>
 * Each type can be looked up by any of its aliases with {@link #forName(String)}.
 */
@SuppressWarnings("unused")
public final class EntityType
{
    /**
     * Declared before the constants because static initializers run in text order; the
     * constructors below put into this map, so moving it after them would make those calls fail on
     * a null map.
     */
    private static final TreeMap<String, EntityType> _allTypes = new TreeMap<String, EntityType>();

    public static final EntityType INPUT_STREAMS  = new EntityType("input-stream",  "input-streams");
    public static final EntityType OUTPUT_STREAMS = new EntityType("output-stream", "output-streams");
    public static final EntityType OPERATOR       = new EntityType("operator",      "operators");
    public static final EntityType WINDOW_SPEC    = new EntityType("window-spec",   "window-specs", "window", "windows");
    public static final EntityType STREAM         = new EntityType("stream",        "streams");
    public static final EntityType SCHEMA         = new EntityType("schema",        "schemas");
    public static final EntityType CONTAINER      = new EntityType("container",     "containers");
    /** Tables with their own storage, not placeholders for tables of other modules. */
    public static final EntityType TABLE_CONCRETE = new EntityType("tableconcrete");

    private String              _name;

    private EntityType(String ... names)
    {
        _name = names[ 0 ];
        for (String n: names)
        {
            // Every alias maps to the same instance; a repeated alias would silently replace the
            // earlier type.
            _allTypes.put(n, this);
        }
    }
    
    public static EntityType forName(String name)
    {
        // Returns null for an unknown alias. Lookup is exact and case-sensitive.
        return _allTypes.get(name);
    }
    
    @Override
    public String toString()
    {
        return _name;
    }
}
