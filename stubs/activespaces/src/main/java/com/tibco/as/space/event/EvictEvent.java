// Stand-in for the event of a tuple being evicted from a space (Evict listeners get it).
package com.tibco.as.space.event;

import com.tibco.as.space.Tuple;

public class EvictEvent extends SpaceEvent {
    public EvictEvent(Tuple tuple) {
        super(tuple);
    }
}
