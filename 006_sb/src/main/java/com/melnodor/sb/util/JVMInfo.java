package com.melnodor.sb.util;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.internal.InternalProperties;

import java.util.Arrays;

/**
 * Utility methods for detecting JVM type and version and VM specific
 * information.
 */
public class JVMInfo {

    private static final String AZUL_VENDOR_STRING = "Azul Systems, Inc.";

    /**
     * Flag to indicate if using Azul's JVM.
     */
    public static final boolean IS_AZUL_JVM = System.getProperty("java.vendor").startsWith(AZUL_VENDOR_STRING);

    private static final String IBM_VENDOR_STRING = "IBM Corporation";

    /**
     * Flag to indicate if using IBM's JVM.
     */
    public static final boolean IS_IBM_JVM = System.getProperty("java.vendor").startsWith(IBM_VENDOR_STRING);

    /**
     * Version prefixes matched by startsWith. For example, "1.8.0_292", "11.0.12" and "17.0.1"
     * match, while "21.0.2" does not.
     */
    private final static String[] supportedVersions = { "1.8", "11.0", "17.0" };

    /**
     * Detect unsupported JVM versions.
     *
     * @throws StreamBaseException if the JVM version is not supported by the Streaming Server.
     */
    public static void checkJVMVersion() throws StreamBaseException {
        String version = System.getProperty("java.version");
        String vendor = System.getProperty("java.vendor");

        // When this property is set, the version check is skipped entirely and only a debug line
        // is logged.
        if (!InternalProperties.System.DONT_CHECK_JVM_VERSION) {
            Msg.debug("Checking version/vendor:");
            Msg.debug("java.version: {0}", version);
            Msg.debug("java.vendor: {0}", vendor);
            if (!versionSupportsStreamingServer(version)) {
                throw new StreamBaseException("Unsupported Java Version found: " + Util.quote(version) +
                                                " SupportedVersions are: " + Arrays.asList(supportedVersions));
            }
        } else {
            Msg.debug("Not checking JVM version: {0} or vendor: {1}", Util.quote(version), Util.quote(vendor));
        }
    }

    static boolean versionSupportsStreamingServer(String version) {
        boolean versionFound = false;
        for (int i = 0; i < supportedVersions.length; ++i) {
            if (version.startsWith(supportedVersions[i])) {
                versionFound = true;
                break;
            }
        }

        return versionFound;
    }

    /**
     * Same result as versionSupportsStreamingServer.
     */
    static boolean supportsStreamingServer(String version) {
        return versionSupportsStreamingServer(version);
    }
}
