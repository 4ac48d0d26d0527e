// Stand-in for the CME MDP3 handler's channel states.
package com.epam.cme.mdp3;

public enum ChannelState {
    INITIAL, SYNC, OUTOFSYNC, CLOSING, CLOSED
}
