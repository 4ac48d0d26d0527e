/*
 * Plain holder for a schema description. It is a list of Field entries, each with a name, a
 * DataType, long and short descriptions and an internal flag. Nothing is validated; callers fill
 * it through setters and the live list.
 */
package com.melnodor.liveview.internal.protocol.jaxb;

import java.util.ArrayList;
import java.util.List;

/**
 * A schema as the protocol describes it: a list of typed, described fields.
 */
public class SchemaType
{
    public static class Field
    {
        private String name;
        private DataType type;
        private String description;
        private String shortDescription;
        private boolean internal;

        public String getName() { return name; }

        public void setName(String name) { this.name = name; }

        public DataType getType() { return type; }

        public void setType(DataType type) { this.type = type; }

        public String getDescription() { return description; }

        public void setDescription(String description) { this.description = description; }

        public String getShortDescription() { return shortDescription; }

        public void setShortDescription(String shortDescription) { this.shortDescription = shortDescription; }

        /** Internal (CQS) fields are the server's own. */
        public boolean isInternal() { return internal; }

        public void setInternal(boolean internal) { this.internal = internal; }
    }

    /**
     * Final and created once, with no setter. getField hands out this same list, so callers add or
     * remove fields by changing the returned list.
     */
    private final List<Field> field = new ArrayList<Field>();

    public List<Field> getField()
    {
        return field;
    }
}
