/*
 * Market data subscription request for one currency pair. This class only supplies type byte 'A'
 * and its name. Storing and encoding the pair are inherited from SubscribeUnsubscribeRequest. main
 * dumps one request with a pair and one with null.
 */
package com.melnodor.sb.adapter.hotspotitch.messages;

public class MarketDataSubscribeRequest extends SubscribeUnsubscribeRequest {

  public static final byte MARKET_DATA_SUBSCRIBE = 'A';

  @Override
  public byte getType() {
    return MARKET_DATA_SUBSCRIBE;
  }

  public static final String getName() {
    return MarketDataSubscribeRequest.class.getSimpleName();
  }

  public MarketDataSubscribeRequest(String currencyPair) throws Exception {
    super(currencyPair);
  }

  public static void main(String[] args) {
    try {
      println(new MarketDataSubscribeRequest("USD/CAD").dump());
      println();
      println(new MarketDataSubscribeRequest(null).dump());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
