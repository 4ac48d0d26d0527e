// Stand-in for the RFA Java client: a filter list (entries by filter id).
package com.reuters.rfa.omm;

public class OMMFilterList extends OMMContainer {
    OMMFilterList(int flags) {
        super(OMMTypes.FILTER_LIST, flags);
    }
}
