// Stand-in for the CME MDP3 handler's packet: a sequence number, a sending time and its messages.
package com.epam.cme.mdp3;

import java.util.List;

public class MdpPacket {
    private final long msgSeqNum;
    private final long sendingTime;
    private final List<MdpMessage> messages;

    public MdpPacket(long msgSeqNum, long sendingTime, List<MdpMessage> messages) {
        this.msgSeqNum = msgSeqNum;
        this.sendingTime = sendingTime;
        this.messages = messages;
    }

    public long getMsgSeqNum() {
        return msgSeqNum;
    }

    public long getSendingTime() {
        return sendingTime;
    }

    public List<MdpMessage> getMessages() {
        return messages;
    }
}
