// Stand-in for a listener told of expire events of a space.
package com.tibco.as.space.listener;

import com.tibco.as.space.event.ExpireEvent;

public interface ExpireListener extends SpaceListener {
    void onExpire(ExpireEvent event);
}
