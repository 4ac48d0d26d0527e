/*
 * Holds a registry from adapter names to JMXControl objects, filled by registerConnectionAdapter
 * and read by getJMXControl; the lifecycle callbacks do nothing, so entries stay through start,
 * suspend, resume and shutdown.
 */
package com.melnodor.sb.adapter.jmx;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;

import java.util.concurrent.ConcurrentHashMap;

public class JMXSharedObject implements Operator.SharedObject {
    protected final ConcurrentHashMap<String, JMXControl> jmxControls;
    public static final String SharedInstanceKey = "TibcoStreamBaseJMXSharedObject";

    public JMXSharedObject() {
        jmxControls = new ConcurrentHashMap<String, JMXControl>();
    }

    @Override
    public void startObject() throws StreamBaseException {
    }

    @Override
    public void suspendObject() throws StreamBaseException {
    }

    @Override
    public void resumeObject() throws StreamBaseException {
    }

    @Override
    public void shutdownObject() throws StreamBaseException {
    }

    /**
     * Returns null for a name that was never registered.
     */
    protected JMXControl getJMXControl(String adapterName) {
        return jmxControls.get(adapterName);
    }

    /**
     * A repeated name replaces the earlier control, and a null name or control makes
     * ConcurrentHashMap throw NullPointerException.
     */
    public void registerConnectionAdapter(String adapterName, JMXControl jmxControl) {
        jmxControls.put(adapterName, jmxControl);
    }
}
