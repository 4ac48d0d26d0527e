/*
 * Market data unsubscription request for one currency pair. This class only supplies type byte 'B'
 * and its name. Storing and encoding the pair are inherited from SubscribeUnsubscribeRequest. main
 * dumps one request with a pair and one with null.
 */
package com.melnodor.sb.adapter.hotspotitch.messages;

public class MarketDataUnsubscribeRequest extends SubscribeUnsubscribeRequest {

  public static final byte MARKET_DATA_UNSUBSCRIBE = 'B';

  @Override
  public byte getType() {
    return MARKET_DATA_UNSUBSCRIBE;
  }

  public static final String getName() {
    return MarketDataUnsubscribeRequest.class.getSimpleName();
  }

  public MarketDataUnsubscribeRequest(String currencyPair)
      throws Exception {
    super(currencyPair);
  }

  public static void main(String[] args) {
    try {
      println(new MarketDataUnsubscribeRequest("EUR/USD").dump());
      println();
      println(new MarketDataUnsubscribeRequest(null).dump());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
