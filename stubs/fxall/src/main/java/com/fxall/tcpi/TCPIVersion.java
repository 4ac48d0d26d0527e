// Stand-in for the FXall TCPI API's TCPIVersion: the API's version
package com.fxall.tcpi;

public final class TCPIVersion {
    private TCPIVersion() {
    }

    public static String getVersion() {
        return "TCPI stand-in 1.0";
    }

    public static String getAPIVersion() {
        return "1.0";
    }
}
