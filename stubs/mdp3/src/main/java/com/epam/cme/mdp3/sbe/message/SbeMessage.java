// Stand-in for the CME MDP3 handler's decoded SBE message: one message of a template's type, its fields and groups
// set by the publisher of the in-process feed.
package com.epam.cme.mdp3.sbe.message;

import com.epam.cme.mdp3.MdpMessage;
import com.epam.cme.mdp3.sbe.message.meta.MdpMessageType;

public class SbeMessage extends SbeFieldSet implements MdpMessage {
    private final MdpMessageType messageType;

    public SbeMessage(MdpMessageType messageType) {
        this.messageType = messageType;
        this.schemaId = messageType.getId();
    }

    @Override
    public MdpMessageType getMessageType() {
        return messageType;
    }
}
