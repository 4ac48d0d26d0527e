// Stand-in for the RFA Java client: the RDM message models.
package com.reuters.rfa.rdm;

public final class RDMMsgTypes {
    public static final short LOGIN = 1, DIRECTORY = 4, DICTIONARY = 5, MARKET_PRICE = 6, MARKET_BY_ORDER = 7,
        MARKET_BY_PRICE = 8, MARKET_MAKER = 9, SYMBOL_LIST = 10, SERVICE_PROVIDER_STATUS = 11;

    private RDMMsgTypes() {
    }

    public static String toString(short model) {
        switch (model) {
            case 1: return "LOGIN";
            case 4: return "DIRECTORY";
            case 5: return "DICTIONARY";
            case 6: return "MARKET_PRICE";
            case 7: return "MARKET_BY_ORDER";
            case 8: return "MARKET_BY_PRICE";
            case 9: return "MARKET_MAKER";
            case 10: return "SYMBOL_LIST";
            case 11: return "SERVICE_PROVIDER_STATUS";
            default: return "UNKNOWN(" + model + ")";
        }
    }
}
