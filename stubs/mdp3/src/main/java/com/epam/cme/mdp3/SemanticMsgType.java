// Stand-in for the CME MDP3 handler's semantic message types: the FIX MsgType a template's semanticType names.
package com.epam.cme.mdp3;

public enum SemanticMsgType {
    Heartbeat("0"), Logout("5"), Logon("A"), MarketDataIncrementalRefresh("X"), MarketDataSnapshotFullRefresh("W"),
    QuoteRequest("R"), SecurityDefinition("d"), SecurityStatus("f"), Unknown("");

    private final String fixType;

    SemanticMsgType(String fixType) {
        this.fixType = fixType;
    }

    /** The type of a template's semanticType attribute; Unknown for one not listed. */
    public static SemanticMsgType fromFixValue(String value) {
        for (SemanticMsgType t : values()) {
            if (t != Unknown && t.fixType.equals(value)) {
                return t;
            }
        }
        return Unknown;
    }
}
