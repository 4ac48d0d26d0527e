package com.melnodor.sb.adapter.reutersrmdscontrib;

import com.reuters.rfa.omm.OMMMsg;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.prefs.Preferences;

/**
 * Runs the contributor's main() in this process beside the test provider of its RFA configuration (args[0]: the
 * folder of that configuration and its dictionaries); at exit, prints the posts the provider received.
 */
public final class ContribMainRun {
    private ContribMainRun() {
    }

    public static void main(String[] args) throws Exception {
        try (InputStream in = new FileInputStream(args[0] + "/rfa-config-jtk.xml")) {
            Preferences.importPreferences(in);
        }
        RfaProvider provider = new RfaProvider("SBContributorNamespace::SBProviderSession", args[0]);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (OMMMsg post : provider.posts) {
                System.out.println("POST " + post.getAttribInfo().getServiceName() + " " + post.getAttribInfo().getName()
                    + " " + post.getId() + " " + post.getPayload());
            }
        }));
        ReutersRMDSContrib.main(args);
    }
}
