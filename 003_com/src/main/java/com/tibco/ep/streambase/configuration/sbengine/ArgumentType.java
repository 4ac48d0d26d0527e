package com.tibco.ep.streambase.configuration.sbengine;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

/**
 * The type of a custom function's argument or result: a type name, with the schema of a tuple or
 * the element type of a list.
 */
public final class ArgumentType extends Configuration {

    /**
     * The type names, as written in the configuration.
     */
    public enum StreamBaseType {
        BLOB("blob"),
        BOOL("bool"),
        CAPTURE("capture"),
        DOUBLE("double"),
        FUNCTION("function"),
        INT("int"),
        LIST("list"),
        LONG("long"),
        STRING("string"),
        TIMESTAMP("timestamp"),
        TUPLE("tuple");

        private final String value;

        StreamBaseType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    String type;

    /** The schema of a tuple type. */
    TupleSchema schema;

    /** The element type of a list type. */
    ArgumentType elementType;
}
