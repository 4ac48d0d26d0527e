// Stand-in for the RFA Java client: a field list (field id entries), with an optional field list number.
package com.reuters.rfa.omm;

public class OMMFieldList extends OMMContainer {
    OMMFieldList(int flags) {
        super(OMMTypes.FIELD_LIST, flags);
    }

    short listNum;

    public short getListNum() {
        return listNum;
    }
}
