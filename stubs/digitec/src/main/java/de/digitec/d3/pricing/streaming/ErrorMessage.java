// Stand-in for the Digitec D3 streaming client's ErrorMessage: the server's refusal of a subscription.
package de.digitec.d3.pricing.streaming;

public class ErrorMessage {
    private final String subscriptionId;
    private final int errorCode;
    private final String errorText;

    public ErrorMessage(String subscriptionId, int errorCode, String errorText) {
        this.subscriptionId = subscriptionId;
        this.errorCode = errorCode;
        this.errorText = errorText;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    @Override
    public String toString() {
        return "Error[" + subscriptionId + "," + errorCode + "," + errorText + "]";
    }
}
