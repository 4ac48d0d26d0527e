/*
 * Unpacks an order-history message and passes each contained order through the single-order
 * handler. Each order therefore yields its own tuple, on the same port and with the same schema.
 * An empty history sends nothing.
 */
package com.melnodor.sb.adapter.hotspotfx.listener;

import com.hotspotfx.message.HsfxMessage;
import com.hotspotfx.message.OrderHist;
import com.hotspotfx.message.Orders;
import com.melnodor.sb.adapter.hotspotfx.HotspotFXAdapterBase;

public class OrderHistListener extends OrderListener {

	public OrderHistListener(HotspotFXAdapterBase adapter) {
		super(adapter);
	}

	@Override
	public void onMessage(HsfxMessage msg) {
		OrderHist hist = (OrderHist) msg;
		
		for (Orders order : hist.orderHist) {
			
			super.onMessage(order);
		}
	}
}
