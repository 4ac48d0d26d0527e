// Stand-in for the RFA Java client: one entry of a container (field, element, array, filter, series or map entry).
package com.reuters.rfa.omm;

public class OMMEntry {
    private final short type;
    short dataType;
    OMMData data;

    OMMEntry(short type, short dataType) {
        this.type = type;
        this.dataType = dataType;
    }

    public short getType() {
        return type;
    }

    public short getDataType() {
        return data == null ? dataType : data.getType();
    }

    public OMMData getData() {
        return data;
    }

    @Override
    public String toString() {
        return String.valueOf(data);
    }
}
