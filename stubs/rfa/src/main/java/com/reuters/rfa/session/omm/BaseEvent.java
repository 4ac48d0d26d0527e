// Stand-in for the RFA Java client: the common part of the session layer's events.
package com.reuters.rfa.session.omm;

import com.reuters.rfa.common.Event;
import com.reuters.rfa.common.Handle;

abstract class BaseEvent implements Event {
    private final int type;
    private final Handle handle;
    private final Object closure;

    BaseEvent(int type, Handle handle, Object closure) {
        this.type = type;
        this.handle = handle;
        this.closure = closure;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public Handle getHandle() {
        return handle;
    }

    @Override
    public Object getClosure() {
        return closure;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{handle: " + handle + ", closure: " + closure + "}";
    }
}
