// Stand-in for the RFA Java client: an element list entry (name and value).
package com.reuters.rfa.omm;

public class OMMElementEntry extends OMMEntry {
    private final String name;

    OMMElementEntry(String name, short dataType) {
        super(OMMTypes.ELEMENT_ENTRY, dataType);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
