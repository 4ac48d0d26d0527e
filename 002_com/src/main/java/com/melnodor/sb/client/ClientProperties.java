package com.melnodor.sb.client;

import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

/**
 * The non-static fields are read from system properties each time an instance is built. A new
 * client therefore picks up properties changed since an earlier one was created.
 */
public class ClientProperties {
    /**
     * These are static, so they are read once when this nested class is first loaded. Later
     * changes to the properties have no effect.
     */
    public static class Logging {
        private static final String LOG_PATTERN_DEFAULT = "%d{yyyy-MM-dd HH:mm:ss.SSSZ} [%thread] %-5level %logger{36} - %msg%n";
        /**
         * A pattern set through the system property replaces the default entirely. It is not
         * merged with it.
         */
        public final static String LOG_PATTERN = Util.getSystemProperty("streambase.log-pattern", LOG_PATTERN_DEFAULT);
        /**
         * Set to 'streambase.log-level' in preference to the legacy
         * property name of 'log-level'
         */
        public final static int LOG_LEVEL = Util.getIntSystemProperty("streambase.log-level",
                Util.getIntSystemProperty("log-level", 0));
        /**
         * Level at which each Java operator's parameters are logged when it starts: 0 not at all, 1 error,
         * 2 warn, 3 notice (the default).
         */
        public final static int DUMP_OPERATOR_PARAMETERS_LOG_LEVEL =
                Util.getIntSystemProperty("streambase.dump-operator-parameters-log-level", 3);
        /**
         * When set, an adapter logger gets exactly the log level its operator asks for; otherwise the server's log
         * level can make it more verbose.
         */
        public final static boolean DECOUPLE_SYSTEM_LOGGER =
                Util.getBooleanSystemProperty("streambase.decouple-system-logger", false);
    }

    /** Size of the read buffers. Applicable for both producers and consumers. */
    public final int READ_BUF_SIZE = Util.getIntSystemProperty("streambase.read-buf-size", 32768);    // 32k
    /**
     * The field above reads this same key as a literal, so the two must be changed together.
     */
    public static final String READ_BUF_SIZE_PROP = "streambase.read-buf-size";

    /** Size of the TCP write buffer. 32k by default. */
    public static final String WRITE_BUF_SIZE_PROP = "streambase.write-buf-size";
    /**
     * The default is 32768 bytes, the same as the read buffer.
     */
    public final int WRITE_BUF_SIZE = Util.getIntSystemProperty(WRITE_BUF_SIZE_PROP, 32768);    // 32k

    /** @Obsolete  use {@link #MAX_TUPLES_IN_QUEUE_PROP} instead */
    public static final String MAX_QUEUE_SIZE_PROP = "streambase.max-queue-size";
    /**
     * The {@link #MAX_TUPLES_IN_QUEUE_PROP} property is the new
     * mechanism for controlling this number.
     */
    public final int MAX_QUEUE_SIZE = Util.getIntSystemProperty(MAX_QUEUE_SIZE_PROP, 0);

    /**
     * Maximum number of tuples that can be buffered per TupleConnection.
     * This is the new property that supersedes the {@link #MAX_QUEUE_SIZE_PROP}
     * property.
     */
    public static final String MAX_TUPLES_IN_QUEUE_PROP = "streambase.client.max-tuples-in-queue";
    /**
     * Used only when the property is absent. For example, leaving it unset gives 10000 tuples per
     * connection.
     */
    public  static final int MAX_TUPLES_IN_QUEUE_DEFAULT = 10000;
    /** the actual number we would use if the user hasn't set the MAX_TUPLES_IN_QUEUE
     * property
     */
    public final int MAX_TUPLES_IN_QUEUE = Util.getIntSystemProperty(MAX_TUPLES_IN_QUEUE_PROP, MAX_TUPLES_IN_QUEUE_DEFAULT);

    /** Time (ms) to wait before closing the tuple connections after a problem has been detected. */
    public static final String TUPLE_CONNECTION_TIMEOUT_PROP = "streambase.tuple-connection-timeout";
    /**
     * The default is 15000 ms, which is 15 seconds.
     */
    public final long TUPLE_CONNECTION_TIMEOUT = Util.getLongSystemProperty(TUPLE_CONNECTION_TIMEOUT_PROP, 15000);  // 15 seconds

    /** Time (ms) after which we declare tuple connections dead even if no problem detected on the wire. */
    public static final String TUPLE_CONNECTION_QUIESCENT_LIMIT_PROP = "streambase.tuple-connection-quiescent-limit";
    public final long TUPLE_CONNECTION_QUIESCENT_LIMIT = Util.getLongSystemProperty(TUPLE_CONNECTION_QUIESCENT_LIMIT_PROP, 120000);  // 2 minutes

    /** Time (ms) to sleep after consecutive connection failures. */
    public static final String RECONNECT_SLEEP_PROP = "streambase.reconnect-sleep";
    public final long RECONNECT_SLEEP = Util.getLongSystemProperty(RECONNECT_SLEEP_PROP, 5000); // 5 seconds

    /** If true, don't start the dequeue thread for TupleConnections. */
    public static final boolean TUPLE_CONNECTION_NO_DEQUEUE_THREAD = Util.getBooleanSystemProperty("streambase.tuple-connect-no-dequeue-thread", false);
    
    /**
     * Indicate whether we should attempt to keep the socket active via keep-alive heartbeats to the endpoint.
     */
    public static final boolean SO_KEEPALIVE = Boolean.getBoolean("streambase.client.so_keepalive");
    
    /**
     * Whether the connectionless enqueue feature is requested.
     */
    public static final boolean CONNECTIONLESS_ENQUEUE = Boolean.getBoolean("streambase.client.connectionless-enqueue");
    
    /**
     * Each new instance repeats the deprecation check and the debug dump. A process that creates
     * several clients logs them several times.
     */
    public ClientProperties() {
        // Only the presence of the old property is tested. Setting it at all, even to 0, triggers
        // the warning.
        if (System.getProperty(MAX_QUEUE_SIZE_PROP) != null) {
            Msg.warn("The property: \"{0}\" is deprecated use: \"{1}\"",
                    MAX_QUEUE_SIZE_PROP , MAX_TUPLES_IN_QUEUE_PROP);
        }
        // The guard skips building the String.valueOf arguments when this log level is off.
        if (Msg.debug2()) {
            Msg.debug2("{0}: {1}", MAX_QUEUE_SIZE_PROP, String.valueOf(MAX_QUEUE_SIZE));
            Msg.debug2("{0}: {1}", MAX_TUPLES_IN_QUEUE_PROP, String.valueOf(MAX_TUPLES_IN_QUEUE));
            Msg.debug2("{0}: {1}", TUPLE_CONNECTION_TIMEOUT_PROP, String.valueOf(TUPLE_CONNECTION_TIMEOUT));
            Msg.debug2("{0}: {1}", TUPLE_CONNECTION_QUIESCENT_LIMIT_PROP, String.valueOf(TUPLE_CONNECTION_QUIESCENT_LIMIT));
            Msg.debug2("{0}: {1}", RECONNECT_SLEEP_PROP, String.valueOf(RECONNECT_SLEEP));
            Msg.debug2("{0}: {1}", READ_BUF_SIZE_PROP, String.valueOf(READ_BUF_SIZE));
            Msg.debug2("{0}: {1}", WRITE_BUF_SIZE_PROP, String.valueOf(WRITE_BUF_SIZE));
        }
    }
}
