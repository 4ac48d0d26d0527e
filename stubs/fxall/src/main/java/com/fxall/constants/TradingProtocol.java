// Stand-in for the FXall TCPI API's TradingProtocol: the trading protocol of an order
package com.fxall.constants;

public enum TradingProtocol {
    CLASSIC_RFQ, STREAMING, LIST
}
