package com.melnodor.sb.adapter;

/**
 * This enum represents the type of Java Operator
 *
 */
public enum JavaOperatorTypes {
    JAVA("java"),
    INPUT_ADAPTER("input-adapter"),
    OUTPUT_ADAPTER("output-adapter");

    private final String name;

    private JavaOperatorTypes(String name) {
        this.name = name;
    }

    /**
     * Returns the hyphenated lowercase form, such as "input-adapter", rather than the constant
     * name.
     */
    @Override
    public String toString() {
        return name;
    }
}
