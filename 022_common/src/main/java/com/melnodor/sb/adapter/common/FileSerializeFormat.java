package com.melnodor.sb.adapter.common;

/**
 * Serialization formats for the serialize format configuration property.
 */
public enum FileSerializeFormat {
    NONE("None"),
    AVRO("Avro"),
    PARQUET("Parquet");

    private final String name;

    FileSerializeFormat(String name) {
        this.name = name;
    }

    /**
     * Returns the display name, so AVRO prints as "Avro"; valueOf still needs the constant name.
     */
    @Override
    public String toString() {
        return name;
    }
}
