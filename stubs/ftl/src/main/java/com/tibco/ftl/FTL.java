// Stand-in for com.tibco.ftl.FTL of the FTL Java client: connects to realm servers, makes property sets, sets the
// library log level.
package com.tibco.ftl;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public final class FTL {
    private static final List<String> LOG_LEVELS = Arrays.asList("off", "severe", "warn", "info", "verbose", "debug");
    private static volatile String logLevel = "info";

    private FTL() {
    }

    /**
     * Connects to the first realm server of the list (URLs separated by '|') that can be reached.
     *
     * @param properties com.tibco.ftl.client.username/userpassword (any user is admitted),
     *        com.tibco.ftl.trust.type/trust.file (a trust file must be readable)
     */
    public static Realm connectToRealmServer(String urlList, String applicationName, TibProperties properties)
        throws FTLException {
        String trustFile = TibProperties.string(properties, "com.tibco.ftl.trust.file");
        if (TibProperties.get(properties, "com.tibco.ftl.trust.type") != null
            && (trustFile == null || !new File(trustFile).canRead())) {
            throw new FTLException(String.format("Cannot read trust file '%s'", trustFile));
        }
        FTLException failure = new FTLException("No realm server URL given");
        for (String url : (urlList == null ? "" : urlList).split("\\|")) {
            if (!url.trim().isEmpty()) {
                try {
                    return new Realm(RealmServer.at(url), url.trim());
                } catch (FTLException e) {
                    failure = e;
                }
            }
        }
        throw failure;
    }

    public static TibProperties createProperties() {
        return new TibProperties();
    }

    public static void setLogLevel(String level) throws FTLException {
        if (level == null || !LOG_LEVELS.contains(level.toLowerCase())) {
            throw new FTLException("Invalid log level: " + level);
        }
        logLevel = level.toLowerCase();
    }

    public static String getVersionInformation() {
        return "FTL 6.10.0 (stand-in), log level " + logLevel;
    }
}
