// Stand-in for a listener told of take events of a space.
package com.tibco.as.space.listener;

import com.tibco.as.space.event.TakeEvent;

public interface TakeListener extends SpaceListener {
    void onTake(TakeEvent event);
}
