// Stand-in for the Autobahn FX API's TradeRequest: a request to trade a quote (type 1 at the quote's rate, 2 at a
// client rate), optionally for part of its amount or on behalf of a client.
package ratesapi.fx;

public class TradeRequest {
    final int type;
    final String clientReference;
    final Quote quote;
    String clientName;
    Double clientRate;
    Double nearClientRate;
    Double farClientRate;
    Double partialFillAmount;

    TradeRequest(int type, String clientReference, Quote quote) {
        this.type = type;
        this.clientReference = clientReference;
        this.quote = quote;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setClientRate(Double clientRate) {
        this.clientRate = clientRate;
    }

    public void setNearClientRate(Double nearClientRate) {
        this.nearClientRate = nearClientRate;
    }

    public void setFarClientRate(Double farClientRate) {
        this.farClientRate = farClientRate;
    }

    public void setPartialFillAmount(Double partialFillAmount) {
        this.partialFillAmount = partialFillAmount;
    }
}
