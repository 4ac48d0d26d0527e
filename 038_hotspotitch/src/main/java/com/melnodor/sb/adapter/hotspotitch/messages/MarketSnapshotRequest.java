/*
 * A snapshot request for one currency pair or ALL, using the SubscribeUnsubscribeRequest layout
 * but with the 'M' type byte.
 */
package com.melnodor.sb.adapter.hotspotitch.messages;

public class MarketSnapshotRequest extends SubscribeUnsubscribeRequest {
    @Override
    public byte getType() {
    	return 'M';
    }

    public static final String getName() {
    	return MarketSnapshotRequest.class.getSimpleName();
    }
    
    public MarketSnapshotRequest(String currencyPair) throws Exception {
    	super(currencyPair);
    }
    
	// Test
	
	public static void main(String[] args) {
		try {
			// Prints dumps for a single pair, the ALL keyword and null.
			println(new MarketSnapshotRequest("GBP/JPY").dump());
			println();
			println(new MarketSnapshotRequest("ALL").dump());
			println();
			println(new MarketSnapshotRequest(null).dump());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
