// Stand-in for the RFA Java client: a filter list entry (filter id, action and value).
package com.reuters.rfa.omm;

public class OMMFilterEntry extends OMMEntry {
    private final int filterId;
    private final byte action;

    OMMFilterEntry(int filterId, byte action, short dataType) {
        super(OMMTypes.FILTER_ENTRY, dataType);
        this.filterId = filterId;
        this.action = action;
    }

    public int getFilterId() {
        return filterId;
    }

    public byte getAction() {
        return action;
    }
}
