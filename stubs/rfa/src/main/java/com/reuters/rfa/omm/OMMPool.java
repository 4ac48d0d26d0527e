// Stand-in for the RFA Java client: the source of messages, encoders and attrib infos (released ones are dropped).
package com.reuters.rfa.omm;

public class OMMPool {
    private OMMPool() {
    }

    public static OMMPool create() {
        return new OMMPool();
    }

    public OMMMsg acquireMsg() {
        return new OMMMsg();
    }

    public OMMEncoder acquireEncoder() {
        return new OMMEncoder();
    }

    public OMMAttribInfo acquireAttribInfo() {
        return new OMMAttribInfo();
    }

    public void releaseMsg(OMMMsg msg) {
    }

    public void releaseEncoder(OMMEncoder encoder) {
    }

    public void releaseAttribInfo(OMMAttribInfo attribInfo) {
    }
}
