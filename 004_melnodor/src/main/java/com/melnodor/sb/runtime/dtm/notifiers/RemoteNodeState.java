/*
 * Names the two remote node states carried by node notifications; their text, Active or
 * Unavailable, becomes the state field of the enqueued tuple.
 */
package com.melnodor.sb.runtime.dtm.notifiers;

public enum RemoteNodeState {
    NODE_ACTIVE,
    NODE_UNAVAILABLE;
    
    @Override
    public String toString() {
        switch (this) {
            case NODE_ACTIVE:
                return "Active";
            case NODE_UNAVAILABLE:
                return "Unavailable";
            default:
                String msg = "unknown RemoteNodeStateValue: " + ordinal();
                assert false : msg;
                throw new IllegalArgumentException(msg);
        }
    }
}
