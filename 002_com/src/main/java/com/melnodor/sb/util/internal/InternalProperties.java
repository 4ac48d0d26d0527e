package com.melnodor.sb.util.internal;

import com.melnodor.sb.util.Util;

import java.io.File;

/**
 * NOTE: do not modify any value in this file
 *
 */
public class InternalProperties
{
    public static class StreamBase
    {
        public static final String HOME = Util.getSystemProperty("streambase.home");

        public static final String TEST_HOME = Util
                .getSystemProperty("streambase.test.home");

        public static final String FUNCTIONAL_TEST_HOME = Util
                .getSystemProperty("streambase.functional-test.home");

        public static final String STABILITY_TEST_HOME = Util
                .getSystemProperty("streambase.stability-test.home");

        public static final String SAMPLES_TEST_HOME = Util
                .getSystemProperty("streambase.samples-test.home");

        public static final String ADAPTER_LIB_DIR = Util
                .getSystemProperty("streambase.adapter-lib-dir", HOME
                        + File.separatorChar + "lib" + File.separatorChar
                        + "adapter");

        public static final String OPERATOR_LIB_DIR = Util
                .getSystemProperty("streambase.operator-lib-dir", HOME
                        + File.separatorChar + "lib" + File.separatorChar
                        + "operator");

        public static final String STREAMBASE_LICENSE_FILE = java.lang.System.getenv("STREAMBASE_LICENSE");

        public static final boolean CHECK_SBD = Boolean.getBoolean("streambase.test.check-sbd");

        public static final int LONG_RUN_TEST_HOURS = Util.getIntSystemProperty("streambase.test.hours", -1);

        public static final int TEST_PORT = Util.getIntSystemProperty("streambase.test.port", -1);

        /** Where the log4j jars are, which the server puts on the application class path. */
        public static final String LOG4J_LIB_DIR = Util
                .getSystemProperty("streambase.log4j-lib-dir", HOME
                        + File.separatorChar + "lib" + File.separatorChar
                        + "log4j");

        /** Trades throughput for latency: output queues are flushed at once. */
        public static final boolean LOW_LATENCY_MODE = Util
                .getBooleanSystemProperty("streambase.low-latency-mode", false);

        /** Logs the stack traces of exceptions that are otherwise reported by message only. */
        public static final boolean PRINT_JAVA_STACK_TRACES = Util
                .getBooleanSystemProperty("streambase.print-java-stack-traces", false);
        
        // do not instantiate
        private StreamBase()
        {
        }
    }

    /**
     * Values of commonly used Java system properties.
     */
    public static class System
    {
        public static final String CLASS_PATH = Util
                .getSystemProperty("java.class.path");

        public static final String JAVA_HOME = Util
                .getSystemProperty("java.home");

        public static final String OS_NAME = Util.getSystemProperty("os.name");

        public static final String USER_HOME = Util
                .getSystemProperty("user.home");

        public static final boolean IS_WINDOWS = (OS_NAME.indexOf("Windows") >= 0);

        public static final boolean IS_MACOSX = OS_NAME.startsWith("Mac");

        /** Whether network buffers are allocated outside the Java heap. */
        public static final boolean DIRECT_BYTEBUFFERS = Util
                .getBooleanSystemProperty("streambase.direct-bytebuffers", false);

        /** Java operators send every output tuple asynchronously, through their queue. */
        public static final boolean JAVA_SEND_ALL_ASYNC = Util
                .getBooleanSystemProperty("streambase.java-operator.send-all-async", false);

        /**
         * A Java operator's own thread takes its parallel region's lock before sending output
         * synchronously, so that it cannot deadlock with the region's thread.
         */
        public static final boolean JAVA_AVOID_DEADLOCK = Util
                .getBooleanSystemProperty("streambase.java-operator.avoid-deadlock", true);

        /** Errors that Java operators emit are logged with their stack traces. */
        public static final boolean JAVA_OPERATOR_STACKTRACE_ON_WARN = Util
                .getBooleanSystemProperty("streambase.java-operator.stacktrace-on-warn", false);

        /** When set, the server does not check that it runs on a supported Java version. */
        public static final boolean DONT_CHECK_JVM_VERSION = Util
                .getBooleanSystemProperty("streambase.dont-check-jvm-version", false);

        private System()
        {
        }
    }

    /**
     * Switches for tests of the product itself.
     */
    public static class Test
    {
        /** Every generated EventFlow debugger interceptor throws, to test the error paths. */
        public static final boolean THROW_EXCEPTIONS_FROM_INTERCEPTORS = Util
                .getBooleanSystemProperty("streambase.test.throw-exceptions-from-interceptors", false);

        private Test()
        {
        }
    }
}
