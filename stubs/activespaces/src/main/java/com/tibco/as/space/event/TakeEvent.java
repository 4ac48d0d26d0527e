// Stand-in for the event of a tuple being taken from a space (Take listeners get it).
package com.tibco.as.space.event;

import com.tibco.as.space.Tuple;

public class TakeEvent extends SpaceEvent {
    public TakeEvent(Tuple tuple) {
        super(tuple);
    }
}
