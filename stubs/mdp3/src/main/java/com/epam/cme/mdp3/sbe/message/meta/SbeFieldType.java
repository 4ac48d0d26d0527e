// Stand-in for the CME MDP3 handler's field metadata: a template field with its resolved SBE type.
package com.epam.cme.mdp3.sbe.message.meta;

public class SbeFieldType {
    /** The field as the template declares it: name, id (FIX tag) and semantic type. */
    public static class FieldType {
        private final String name;
        private final int id;
        private final String semanticType;

        public FieldType(String name, int id, String semanticType) {
            this.name = name;
            this.id = id;
            this.semanticType = semanticType == null ? "" : semanticType;
        }

        public String getName() {
            return name;
        }

        public int getId() {
            return id;
        }

        public String getSemanticType() {
            return semanticType;
        }
    }

    private final FieldType fieldType;
    private final SbePrimitiveType primitiveType;
    private final int length;
    private final boolean composite;
    private final boolean isFloat;

    public SbeFieldType(FieldType fieldType, SbePrimitiveType primitiveType, int length, boolean composite, boolean isFloat) {
        this.fieldType = fieldType;
        this.primitiveType = primitiveType;
        this.length = length;
        this.composite = composite;
        this.isFloat = isFloat;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public SbePrimitiveType getPrimitiveType() {
        return primitiveType;
    }

    public int getLength() {
        return length;
    }

    public boolean isComposite() {
        return composite;
    }

    /** True for a decimal: a composite of a mantissa and an exponent. */
    public boolean isFloat() {
        return isFloat;
    }
}
