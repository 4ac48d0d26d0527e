// Stand-in for the CME MDP3 handler's SBE primitive types.
package com.epam.cme.mdp3.sbe.message.meta;

public enum SbePrimitiveType {
    Char, Int8, Int16, Int32, Int64, UInt8, UInt16, UInt32, UInt64, Float, Double;

    /** The type of an SBE primitiveType or encodingType name (char, int8, uInt8, ...); null for none. */
    public static SbePrimitiveType fromString(String name) {
        for (SbePrimitiveType t : values()) {
            if (t.name().equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }
}
