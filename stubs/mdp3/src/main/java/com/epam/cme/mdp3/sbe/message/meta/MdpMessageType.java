// Stand-in for the CME MDP3 handler's message type: one message template of the SBE schema.
package com.epam.cme.mdp3.sbe.message.meta;

import com.epam.cme.mdp3.SemanticMsgType;

public class MdpMessageType {
    private final int id;
    private final String name;
    private final SemanticMsgType semanticMsgType;
    private final MetadataContainer metadataContainer;

    public MdpMessageType(int id, String name, SemanticMsgType semanticMsgType, MetadataContainer metadataContainer) {
        this.id = id;
        this.name = name;
        this.semanticMsgType = semanticMsgType;
        this.metadataContainer = metadataContainer;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public SemanticMsgType getSemanticMsgType() {
        return semanticMsgType;
    }

    public MetadataContainer getMetadataContainer() {
        return metadataContainer;
    }
}
