// Stand-in for a listener told of a space's state changes.
package com.tibco.as.space.listener;

import com.tibco.as.space.SpaceDef.SpaceState;

public interface SpaceStateListener {
    void onStateChange(String spaceName, SpaceState state);
}
