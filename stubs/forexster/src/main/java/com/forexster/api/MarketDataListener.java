// Stand-in for the Forexster API's MarketDataListener: the book of a symbol each time it changes.
package com.forexster.api;

import java.util.List;

public interface MarketDataListener {
    void marketDataChanged(ForexsterApi source, String requestedSymbol, String requestedBookProperties,
        MarketParameters marketParameters, List<MarketDataEntry> entries);
}
