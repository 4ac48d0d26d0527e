// Stand-in for the Autobahn FX API's FxApiException: a request the rates server refused.
package ratesapi.fx;

public class FxApiException extends Exception {
    private static final long serialVersionUID = 1L;

    public FxApiException(String message) {
        super(message);
    }
}
