// Stand-in for BLPAPI's CorrelationID: an object or a number identifying a request, subscription or service open.
package com.bloomberglp.blpapi;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps no value type, unlike BLPAPI: an autogen id equals a CorrelationID(long) of the same
 * number, and both print as AUTOGEN.
 */
public class CorrelationID {
    private static final AtomicLong AUTO = new AtomicLong();
    private final Object object;
    private final long value;

    /** An internally generated (autogen) id. */
    public CorrelationID() {
        this.object = null;
        this.value = AUTO.incrementAndGet();
    }

    public CorrelationID(Object object) {
        this.object = object;
        this.value = 0;
    }

    public CorrelationID(long value) {
        this.object = null;
        this.value = value;
    }

    public boolean isObject() {
        return object != null;
    }

    public Object object() {
        return object;
    }

    public long value() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CorrelationID && Objects.equals(((CorrelationID) o).object, object)
                && ((CorrelationID) o).value == value;
    }

    @Override
    public int hashCode() {
        return object != null ? object.hashCode() : Long.hashCode(value);
    }

    @Override
    public String toString() {
        return object != null ? "[ valueType=OBJECT classId=0 value=" + object + " ]" : "[ valueType=AUTOGEN classId=0 value=" + value + " ]";
    }
}
