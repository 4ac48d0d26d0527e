// Stand-in for a listener told of put events of a space.
package com.tibco.as.space.listener;

import com.tibco.as.space.event.PutEvent;

public interface PutListener extends SpaceListener {
    void onPut(PutEvent event);
}
