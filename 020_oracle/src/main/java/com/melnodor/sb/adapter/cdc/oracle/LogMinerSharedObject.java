package com.melnodor.sb.adapter.cdc.oracle;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maintains the LogMiner objects, keyed by the path of the connection
 * adapter, that link each connection adapter to its parser adapters.
 * 
 */
public class LogMinerSharedObject implements Operator.SharedObject {
    /**
     * Fixed key under which the shared instance is registered.
     */
    public static final String SharedInstanceKey = "cdb286b1-7475-4614-9277-5750a24a8ea5"; //$NON-NLS-1$

    protected final ConcurrentHashMap<String, LogMinerObject> logMinerObjects = new ConcurrentHashMap<String, LogMinerObject>();

    /**
     * Get-or-create: whichever registers first under a name, connection or parser, creates the
     * entry that the other later joins.
     */
    protected LogMinerObject getLogMinerObject(String name) {
        LogMinerObject logMinerObject = logMinerObjects.get(name);
        if (logMinerObject == null) {
            logMinerObjects.putIfAbsent(name, new LogMinerObject());
        }
        return logMinerObjects.get(name);
    }

    public void registerConnectionAdapter(String name,
            LogMinerConnection connection) {
        getLogMinerObject(name).setConnection(connection);
    }

    public void registerParserAdapter(String name, LogMinerParser parser) {
        getLogMinerObject(name).getParsers().add(parser);
    }

    /**
     * Each call creates a new runtime for the named connection before starting it.
     */
    public void start(String name, LogMinerStartOptions startOptions) {
        getLogMinerObject(name).createRuntime().start(startOptions);
    }

    /**
     * Stops the runtime most recently created by start for this name.
     */
    public void stop(String name) {
        getLogMinerObject(name).getRuntime().stop();
    }

    public void connectOnStartup(Operator operator, String name) {
        LogMinerObject logMinerObject = getLogMinerObject(name);
        if (logMinerObject != null
                && logMinerObject.checkConnectOnStartup(operator)) {
            // If we get in here then all of the parser adapters are ready for
            // connecting.
            start(name, new LogMinerStartOptions());
        }
    }

    public void startObject() throws StreamBaseException {
    }

    public void resumeObject() throws StreamBaseException {
    }

    public void suspendObject() throws StreamBaseException {
    }

    /**
     * Stops the runtime of every registered connection path.
     */
    public void shutdownObject() throws StreamBaseException {
        for (Map.Entry<String, LogMinerObject> entry : logMinerObjects.entrySet()) {
            entry.getValue().getRuntime().stop();
        }
    }
}
