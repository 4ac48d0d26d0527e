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

        /** When set, the server does not check that it runs on a supported Java version. */
        public static final boolean DONT_CHECK_JVM_VERSION = Util
                .getBooleanSystemProperty("streambase.dont-check-jvm-version", false);

        private System()
        {
        }
    }


}
