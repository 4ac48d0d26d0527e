// Stand-in for the RFA Java client: an element list (named entries).
package com.reuters.rfa.omm;

public class OMMElementList extends OMMContainer {
    OMMElementList(int flags) {
        super(OMMTypes.ELEMENT_LIST, flags);
    }

    public OMMElementEntry find(String name) {
        for (OMMEntry e : entries) {
            if (((OMMElementEntry) e).getName().equals(name)) {
                return (OMMElementEntry) e;
            }
        }
        return null;
    }
}
