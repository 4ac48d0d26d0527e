// Stand-in for the Hotspot FX API's CurrencyPair: a pair the ECN trades.
package com.hotspotfx.apiclient;

public class CurrencyPair {
    public final String ccy1;
    public final String ccy2;

    public CurrencyPair(String ccy1, String ccy2) {
        this.ccy1 = ccy1;
        this.ccy2 = ccy2;
    }

    @Override
    public String toString() {
        return ccy1 + "/" + ccy2;
    }
}
