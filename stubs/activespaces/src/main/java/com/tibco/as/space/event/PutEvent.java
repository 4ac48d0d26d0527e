// Stand-in for the event of a tuple being put in a space (Put listeners get it).
package com.tibco.as.space.event;

import com.tibco.as.space.Tuple;

public class PutEvent extends SpaceEvent {
    public PutEvent(Tuple tuple) {
        super(tuple);
    }
}
