// Stand-in for the Autobahn FX API's TradeResult: the server's answer to a trade (status 1 accepted, 2 rejected).
package ratesapi.fx;

/**
 * Carries the server's answer to a trade: a status that is compared with ACCEPTED or REJECTED, the
 * legs' amounts, rates and value dates, and the error details. The server code fills these package
 * fields and callers read them through getters. toString adds the error code and message only when
 * a message is set.
 */
public class TradeResult {
    public static final int ACCEPTED = 1;
    public static final int REJECTED = 2;
    int status;
    boolean outright;
    boolean swap;
    String currencyPair;
    String tradeId;
    String clientReference;
    String clientId;
    String clientName;
    String counterpartyName;
    String dealerUserId;
    String errorCode;
    String errorMessage;
    String buySell;
    String tradeDateTime;
    String nearValueDate;
    String farValueDate;
    double nearLeftAmount;
    double nearRightAmount;
    double nearRate;
    double forwardPoints;
    double farLeftAmount;
    double farRightAmount;
    double farRate;
    double swapPoints;

    TradeResult() {
    }

    public int getStatus() {
        return status;
    }

    public boolean isOutright() {
        return outright;
    }

    public boolean isSwap() {
        return swap;
    }

    public String getCurrencyPair() {
        return currencyPair;
    }

    public String getTradeId() {
        return tradeId;
    }

    public String getClientReference() {
        return clientReference;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public String getCounterpartyName() {
        return counterpartyName;
    }

    public String getDealerUserId() {
        return dealerUserId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getBuySell() {
        return buySell;
    }

    public String getTradeDateTime() {
        return tradeDateTime;
    }

    public String getNearValueDate() {
        return nearValueDate;
    }

    public String getFarValueDate() {
        return farValueDate;
    }

    public double getNearLeftAmount() {
        return nearLeftAmount;
    }

    public double getNearRightAmount() {
        return nearRightAmount;
    }

    public double getNearRate() {
        return nearRate;
    }

    public double getForwardPoints() {
        return forwardPoints;
    }

    public double getFarLeftAmount() {
        return farLeftAmount;
    }

    public double getFarRightAmount() {
        return farRightAmount;
    }

    public double getFarRate() {
        return farRate;
    }

    public double getSwapPoints() {
        return swapPoints;
    }

    @Override
    public String toString() {
        return "TradeResult[" + status + " " + tradeId + " " + currencyPair + " " + buySell + " " + nearLeftAmount + " @ " + nearRate
            + (errorMessage == null ? "" : " " + errorCode + ": " + errorMessage) + "]";
    }
}
