// Stand-in for ActiveSpaces' process-wide entry points: the metaspaces this process is connected to and the log level.
package com.tibco.as.space;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ASCommon {
    static final Map<String, Metaspace> CONNECTED = new ConcurrentHashMap<>();
    private static volatile LogLevel logLevel = LogLevel.INFO;

    private ASCommon() {
    }

    /** The metaspace of that name this process is connected to, or null. */
    public static Metaspace getMetaspace(String name) {
        return name == null ? null : CONNECTED.get(name);
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static LogLevel getLogLevel() {
        return logLevel;
    }
}
