// Stand-in for the Forexster API's FeedApi: a price feed the session publishes.
package com.forexster.api;

public interface FeedApi {
    String getSymbol();

    void dispose();
}
