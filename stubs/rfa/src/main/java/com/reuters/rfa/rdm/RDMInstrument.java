// Stand-in for the RFA Java client: the instrument message models and their update response types.
package com.reuters.rfa.rdm;

public final class RDMInstrument {
    private RDMInstrument() {
    }

    public static boolean isInstrumentMsgModelType(short model) {
        return model >= RDMMsgTypes.MARKET_PRICE && model <= RDMMsgTypes.SERVICE_PROVIDER_STATUS;
    }

    public static final class Update {
        public static final short UNSPECIFIED = 0, QUOTE = 1, TRADE = 2, NEWS_ALERT = 3, VOLUME_ALERT = 4,
            ORDER_INDICATION = 5, CLOSING_RUN = 6, CORRECTION = 7, MARKET_DIGEST = 8, QUOTES_TRADE = 9,
            MULTIPLE = 10, VERIFY = 11;

        private Update() {
        }

        public static String toString(short type) {
            String[] names = { "UNSPECIFIED", "QUOTE", "TRADE", "NEWS_ALERT", "VOLUME_ALERT", "ORDER_INDICATION",
                "CLOSING_RUN", "CORRECTION", "MARKET_DIGEST", "QUOTES_TRADE", "MULTIPLE", "VERIFY" };
            return type >= 0 && type < names.length ? names[type] : "UNKNOWN(" + type + ")";
        }
    }
}
