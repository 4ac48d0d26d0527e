// Stand-in for the RFA Java client: the attributes naming a stream (service, name, name type, filter, attrib data).
package com.reuters.rfa.omm;

public class OMMAttribInfo {
    public static final int HAS_SERVICE_NAME = 1, HAS_NAME = 2, HAS_NAME_TYPE = 4, HAS_FILTER = 8, HAS_ATTRIB = 16;

    private String serviceName;
    private String name;
    private short nameType;
    private int filter;
    private OMMData attrib;
    private int hints;

    OMMAttribInfo() {
    }

    OMMAttribInfo copy() {
        OMMAttribInfo a = new OMMAttribInfo();
        a.serviceName = serviceName;
        a.name = name;
        a.nameType = nameType;
        a.filter = filter;
        a.attrib = attrib;
        a.hints = hints;
        return a;
    }

    public boolean has(int hint) {
        return (hints & hint) != 0;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
        hints = serviceName == null ? hints & ~HAS_SERVICE_NAME : hints | HAS_SERVICE_NAME;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        hints = name == null ? hints & ~HAS_NAME : hints | HAS_NAME;
    }

    public short getNameType() {
        return nameType;
    }

    public void setNameType(short nameType) {
        this.nameType = nameType;
        hints |= HAS_NAME_TYPE;
    }

    public int getFilter() {
        return filter;
    }

    public void setFilter(int filter) {
        this.filter = filter;
        hints |= HAS_FILTER;
    }

    public OMMData getAttrib() {
        return attrib;
    }

    void setAttrib(OMMData attrib) {
        this.attrib = attrib;
        hints |= HAS_ATTRIB;
    }

    public short getAttribType() {
        return attrib == null ? OMMTypes.NO_DATA : attrib.getType();
    }

    @Override
    public String toString() {
        return "AttribInfo{service: " + serviceName + ", name: " + name + (has(HAS_FILTER) ? ", filter: " + filter : "")
            + (attrib == null ? "" : ", attrib: " + attrib) + "}";
    }
}
