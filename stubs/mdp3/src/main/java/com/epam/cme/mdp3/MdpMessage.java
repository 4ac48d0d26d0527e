// Stand-in for the CME MDP3 handler's message: a field set of one SBE message type.
package com.epam.cme.mdp3;

import com.epam.cme.mdp3.sbe.message.meta.MdpMessageType;

public interface MdpMessage extends FieldSet {
    MdpMessageType getMessageType();
}
