package com.melnodor.sb.adapter.reutersrmdspub;

import com.reuters.rfa.omm.OMMMsg;
import com.reuters.rfa.rdm.RDMMsgTypes;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.prefs.Preferences;

/**
 * Runs the provider's main() in this process (from a folder holding config/) with the test as a consumer of its
 * Market By Price item IBM.N, printing each message the consumer receives.
 */
public final class PubMainRun {
    private PubMainRun() {
    }

    public static void main(String[] args) throws Exception {
        try (InputStream in = new FileInputStream("config/rfa-config.xml")) {
            Preferences.importPreferences(in);
        }
        RfaConsumer consumer = new RfaConsumer("SBProviderNamespace::SBConsumerSession");
        consumer.open(RDMMsgTypes.LOGIN, (byte) 1, null, "tester");
        consumer.open(RDMMsgTypes.MARKET_BY_PRICE, (byte) 1, "DIRECT_FEED", "IBM.N");
        Thread main = new Thread(() -> ReutersRMDSPublish.main(args));
        main.setDaemon(true);
        main.start();
        while (true) {
            OMMMsg m = consumer.next();
            System.out.println("MSG " + OMMMsg.MsgType.toString(m.getMsgType()) + " " + m.getPayload());
        }
    }
}
