// Stand-in for a listener told of evict events of a space.
package com.tibco.as.space.listener;

import com.tibco.as.space.event.EvictEvent;

public interface EvictListener extends SpaceListener {
    void onEvict(EvictEvent event);
}
