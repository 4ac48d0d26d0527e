// Stand-in for the event of a tuple expiring in a space (Expire listeners get it).
package com.tibco.as.space.event;

import com.tibco.as.space.Tuple;

public class ExpireEvent extends SpaceEvent {
    public ExpireEvent(Tuple tuple) {
        super(tuple);
    }
}
