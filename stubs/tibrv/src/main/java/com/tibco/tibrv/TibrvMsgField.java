// Stand-in for com.tibco.tibrv.TibrvMsgField of the Rendezvous Java API: one field of a message (name, identifier,
// type code and value).
package com.tibco.tibrv;

public class TibrvMsgField {
    public String name;
    public int id;
    public short type;
    public Object data;

    public TibrvMsgField(String name, Object data, short type, int id) {
        this.name = name == null ? "" : name;
        this.data = data;
        this.type = type;
        this.id = id;
    }
}
