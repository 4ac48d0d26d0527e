package com.melnodor.sb;

import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The kinds of values a tuple field can hold. The full type of a field, including the schema of a
 * tuple or the element type of a list, is a {@link CompleteDataType}.
 */
public enum DataType {
    BOOL("bool", 4),
    INT("int", 4),
    LONG("long", 8),
    DOUBLE("double", 8),
    TIMESTAMP("timestamp", 8),
    STRING("string", -1),
    BLOB("blob", -1),
    TUPLE("tuple", -1),
    LIST("list", -1),
    CAPTURE("capture", -1),
    FUNCTION("function", -1);

    private final String name;
    private final int size;

    private DataType(String name, int size) {
        this.name = name;
        this.size = size;
    }

    /**
     * The name used in schema XML and in StreamSQL, for example "int" or "list".
     */
    public String getName() {
        return name;
    }

    public String getSQLName() {
        return name;
    }

    public String getSSQLName() {
        return name;
    }

    /**
     * The size in bytes of a value in the packed tuple format, or -1 when values are variable-size
     * (prefixed with their length).
     */
    public int getSize() {
        return size;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Returns a field of this type using the type's size. Only simple types can be created this
     * way; tuple, list, capture and function fields need a {@link CompleteDataType}.
     */
    public Schema.Field createField(String fieldName) {
        return new Schema.Field(fieldName, this);
    }

    public Schema.Field createField(String fieldName, int fieldSize) {
        return new Schema.Field(fieldName, this, fieldSize);
    }

    /**
     * Finds a type by name, ignoring case; "boolean" is accepted for BOOL.
     *
     * @return the type, or null if the name is not a type name
     */
    public static DataType forName(String typeName) {
        if (typeName == null) {
            return null;
        }
        for (DataType t : values()) {
            if (t.name.equalsIgnoreCase(typeName)) {
                return t;
            }
        }
        return "boolean".equalsIgnoreCase(typeName) ? BOOL : null;
    }

    /**
     * Returns the type whose values Java methods take or return as the given class, or null if
     * the class has no data type.
     */
    public static DataType forType(Class<?> c) {
        if (c == null) {
            return null;
        } else if (c == boolean.class || c == Boolean.class) {
            return BOOL;
        } else if (c == int.class || c == Integer.class) {
            return INT;
        } else if (c == long.class || c == Long.class) {
            return LONG;
        } else if (c == double.class || c == Double.class) {
            return DOUBLE;
        } else if (c == String.class) {
            return STRING;
        } else if (Timestamp.class.isAssignableFrom(c)) {
            return TIMESTAMP;
        } else if (ByteArrayView.class.isAssignableFrom(c)) {
            return BLOB;
        } else if (Tuple.class.isAssignableFrom(c)) {
            return TUPLE;
        } else if (List.class.isAssignableFrom(c)) {
            return LIST;
        } else if (Function.class.isAssignableFrom(c)) {
            return FUNCTION;
        }
        return null;
    }

    /**
     * The type name for a Java class, or the class name if the class has no data type.
     */
    public static String typeNameFor(Class<?> c) {
        DataType t = forType(c);
        return t != null ? t.getName() : (c == null ? "null" : c.getName());
    }

    public static DataType[] forCompleteTypes(CompleteDataType[] types) {
        DataType[] ret = new DataType[types.length];
        for (int i = 0; i < types.length; i++) {
            ret[i] = types[i] == null ? null : types[i].getDataType();
        }
        return ret;
    }

    /**
     * A table of per-type objects (functors), so that code can dispatch on a field's type without
     * switch statements. Entries are registered once, then {@link #finishedRegistering()} closes
     * the table.
     *
     * @param <T> the functor type
     */
    public static class Registry<T extends Registry.Functor> {

        /**
         * Marker for objects kept in a Registry.
         */
        public interface Functor {
        }

        /**
         * A functor holding a plain value, for tables of constants.
         */
        public static class Value<V> implements Functor {
            public final V val;

            public Value(V val) {
                this.val = val;
            }
        }

        private final EnumMap<DataType, T> entries = new EnumMap<DataType, T>(DataType.class);
        private boolean finished = false;

        public Registry() {
        }

        /**
         * Registers the functor of each entry for its type.
         */
        public Registry(Map<DataType, T> functors) {
            register(functors);
        }

        /**
         * Registers one functor for several types.
         */
        public Registry(T functor, DataType... types) {
            for (DataType t : types) {
                register(t, functor);
            }
        }

        public void register(DataType type, T functor) {
            if (finished) {
                throw new IllegalStateException("Registry already finished; cannot register " + type);
            }
            entries.put(type, functor);
        }

        public void register(Collection<DataType> types, T functor) {
            for (DataType t : types) {
                register(t, functor);
            }
        }

        public void register(Map<DataType, T> functors) {
            for (Map.Entry<DataType, T> e : functors.entrySet()) {
                register(e.getKey(), e.getValue());
            }
        }

        public void finishedRegistering() {
            finished = true;
        }

        public T get(DataType type) {
            T ret = entries.get(type);
            if (ret == null) {
                throw new IllegalArgumentException("No entry registered for type " + type);
            }
            return ret;
        }

        public T get(CompleteDataType type) {
            return get(type.getDataType());
        }

        public T get(Schema.Field field) {
            return get(field.getDataType());
        }
    }
}
