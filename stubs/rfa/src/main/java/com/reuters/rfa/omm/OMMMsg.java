// Stand-in for the RFA Java client: an OMM message (type, message model, flags, state, attrib info, payload).
package com.reuters.rfa.omm;

public class OMMMsg extends OMMData {
    public static final int HAS_ATTRIB_INFO = 4, HAS_STATE = 64, HAS_SEQ_NUM = 256, HAS_ID = 512,
        HAS_RESP_TYPE_NUM = 1024, HAS_PRIORITY = 8, HAS_ITEM_GROUP = 16;

    private byte msgType;
    private short msgModelType;
    private int indicationFlags;
    private short respTypeNum;
    private OMMState state;
    private OMMAttribInfo attribInfo;
    private long seqNum;
    private long id;
    private int itemGroup;
    private byte priorityClass;
    private int priorityCount;
    private int hints;
    OMMData payload;

    OMMMsg() {
        super(OMMTypes.MSG);
    }

    /** A copy of the header and attrib info, sharing the (encoded, not changed again) payload. */
    public OMMMsg copy() {
        OMMMsg m = new OMMMsg();
        m.msgType = msgType;
        m.msgModelType = msgModelType;
        m.indicationFlags = indicationFlags;
        m.respTypeNum = respTypeNum;
        m.state = state;
        m.attribInfo = attribInfo == null ? null : attribInfo.copy();
        m.seqNum = seqNum;
        m.id = id;
        m.itemGroup = itemGroup;
        m.priorityClass = priorityClass;
        m.priorityCount = priorityCount;
        m.hints = hints;
        m.payload = payload;
        return m;
    }

    void clear() {
        msgType = 0;
        msgModelType = 0;
        indicationFlags = 0;
        respTypeNum = 0;
        state = null;
        attribInfo = null;
        seqNum = 0;
        id = 0;
        hints = 0;
        payload = null;
    }

    public boolean has(int hint) {
        return (hints & hint) != 0;
    }

    public boolean isSet(int flag) {
        return (indicationFlags & flag) != 0;
    }

    /** The last message of its stream: a closed stream state, or the complete refresh of a snapshot. */
    public boolean isFinal() {
        if (state != null && (state.getStreamState() == OMMState.Stream.CLOSED
            || state.getStreamState() == OMMState.Stream.CLOSED_RECOVER || state.getStreamState() == OMMState.Stream.REDIRECT)) {
            return true;
        }
        return msgType == MsgType.REFRESH_RESP && state != null && state.getStreamState() == OMMState.Stream.NONSTREAMING
            && isSet(4);
    }

    public byte getMsgType() {
        return msgType;
    }

    public void setMsgType(byte msgType) {
        this.msgType = msgType;
    }

    public short getMsgModelType() {
        return msgModelType;
    }

    public void setMsgModelType(short msgModelType) {
        this.msgModelType = msgModelType;
    }

    public int getIndicationFlags() {
        return indicationFlags;
    }

    public void setIndicationFlags(int indicationFlags) {
        this.indicationFlags = indicationFlags;
    }

    public short getRespTypeNum() {
        return respTypeNum;
    }

    public void setRespTypeNum(short respTypeNum) {
        this.respTypeNum = respTypeNum;
        hints |= HAS_RESP_TYPE_NUM;
    }

    public OMMState getState() {
        return state;
    }

    public void setState(byte streamState, byte dataState, short code, String text) {
        setState(new OMMState(streamState, dataState, code, text, msgType == MsgType.ACK_RESP));
    }

    public void setState(OMMState state) {
        this.state = state;
        hints = state == null ? hints & ~HAS_STATE : hints | HAS_STATE;
    }

    public OMMAttribInfo getAttribInfo() {
        return attribInfo;
    }

    public void setAttribInfo(OMMAttribInfo attribInfo) {
        this.attribInfo = attribInfo == null ? null : attribInfo.copy();
        hints = attribInfo == null ? hints & ~HAS_ATTRIB_INFO : hints | HAS_ATTRIB_INFO;
    }

    public void setAttribInfo(String serviceName, String name, short nameType) {
        OMMAttribInfo a = new OMMAttribInfo();
        a.setServiceName(serviceName);
        a.setName(name);
        a.setNameType(nameType);
        this.attribInfo = a;
        hints |= HAS_ATTRIB_INFO;
    }

    public long getSeqNum() {
        return seqNum;
    }

    public void setSeqNum(long seqNum) {
        this.seqNum = seqNum;
        hints |= HAS_SEQ_NUM;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
        hints |= HAS_ID;
    }

    public int getItemGroup() {
        return itemGroup;
    }

    public void setItemGroup(int itemGroup) {
        this.itemGroup = itemGroup;
        hints |= HAS_ITEM_GROUP;
    }

    public void setPriority(byte priorityClass, int priorityCount) {
        this.priorityClass = priorityClass;
        this.priorityCount = priorityCount;
        hints |= HAS_PRIORITY;
    }

    public OMMData getPayload() {
        return payload;
    }

    public short getDataType() {
        return payload == null ? OMMTypes.NO_DATA : payload.getType();
    }

    @Override
    public String toString() {
        return "MSG{" + MsgType.toString(msgType) + ", model " + msgModelType + (attribInfo == null ? "" : ", " + attribInfo)
            + (state == null ? "" : ", state " + state) + (payload == null ? "" : ", " + payload) + "}";
    }

    public static final class MsgType {
        public static final byte STREAMING_REQ = 1, NONSTREAMING_REQ = 2, PRIORITY_REQ = 3, CLOSE_REQ = 5,
            REFRESH_RESP = 6, STATUS_RESP = 7, UPDATE_RESP = 8, ACK_RESP = 9, GENERIC = 10, POST = 11;

        private MsgType() {
        }

        public static String toString(byte type) {
            switch (type) {
                case 1: return "STREAMING_REQ";
                case 2: return "NONSTREAMING_REQ";
                case 3: return "PRIORITY_REQ";
                case 5: return "CLOSE_REQ";
                case 6: return "REFRESH_RESP";
                case 7: return "STATUS_RESP";
                case 8: return "UPDATE_RESP";
                case 9: return "ACK_RESP";
                case 10: return "GENERIC";
                case 11: return "POST";
                default: return "UNKNOWN(" + type + ")";
            }
        }
    }
}
