// Stand-in for the RFA Java client: an enumerated value (its display text is in the enumeration dictionary).
package com.reuters.rfa.omm;

public class OMMEnum extends OMMData {
    private final int value;

    OMMEnum(int value) {
        super(OMMTypes.ENUM);
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
