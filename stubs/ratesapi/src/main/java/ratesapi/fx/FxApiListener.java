// Stand-in for the Autobahn FX API's FxApiListener: connection changes (0 connected, 1 disconnected, 2 unavailable),
// quotes of the subscriptions, subscriptions the server ended, and the API's log messages.
package ratesapi.fx;

public interface FxApiListener {
    void onConnectionChanged(int connectionStatus);

    void onQuotes(Quotes quotes);

    void onSubscriptionEnded(String subscriptionId);

    void onDebug(String message);

    void onInfo(String message);

    void onWarning(String message);

    void onError(String message);
}
