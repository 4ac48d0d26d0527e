/*
 * Builds a ticker unsubscribe request, which differs from the subscribe request only in its type
 * byte 'U'.
 */
package com.melnodor.sb.adapter.hotspotitch.messages;

public class TickerUnsubscribeRequest extends SubscribeUnsubscribeRequest {
	
	/**
	 * @see com.melnodor.sb.adapter.hotspotitch.messages.SubscribeUnsubscribeRequest#getType()
	 */
	@Override
	public byte getType() {
		return (byte) 'U';
	}

	public static final String getName() {
		return TickerUnsubscribeRequest.class.getSimpleName();
	}

	/**
	 * @param currencyPair
	 * @throws Exception 
	 */
	public TickerUnsubscribeRequest(String currencyPair) throws Exception {
		super(currencyPair);
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			println(new TickerUnsubscribeRequest("GBP/JPY").dump());
			println();
			// A null pair sets the all flag, so getBytes writes ALL padded to seven characters in
			// place of a pair.
			println(new TickerUnsubscribeRequest(null).dump());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
