/*
 * Builds a ticker subscribe request by supplying only the type byte 'T'; the inherited constructor
 * and getBytes encode either one currency pair or the all-pairs form.
 */
package com.melnodor.sb.adapter.hotspotitch.messages;

public class TickerSubscribeRequest extends SubscribeUnsubscribeRequest {
	
	/**
	 * @see com.melnodor.sb.adapter.hotspotitch.messages.SubscribeUnsubscribeRequest#getType()
	 */
	@Override
	public byte getType() {
		return (byte) 'T';
	}

	public static final String getName() {
		return TickerSubscribeRequest.class.getSimpleName();
	}

	/**
	 * @param currencyPair
	 * @throws Exception 
	 */
	public TickerSubscribeRequest(String currencyPair) throws Exception {
		super(currencyPair);
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			println(new TickerSubscribeRequest("GBP/JPY").dump());
			println();
			// Null and "ALL" in any case both set the inherited all flag, so these two requests
			// encode identically.
			println(new TickerSubscribeRequest("ALL").dump());
			println();
			println(new TickerSubscribeRequest(null).dump());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
