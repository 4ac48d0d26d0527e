// Stand-in for an event of a space: the tuple it concerns.
package com.tibco.as.space.event;

import com.tibco.as.space.Tuple;

public abstract class SpaceEvent {
    private final Tuple tuple;

    protected SpaceEvent(Tuple tuple) {
        this.tuple = tuple;
    }

    public Tuple getTuple() {
        return tuple;
    }
}
