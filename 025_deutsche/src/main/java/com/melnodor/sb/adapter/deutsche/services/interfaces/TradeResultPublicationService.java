/*
 * Callback target that publishes each trade result it receives.
 */
package com.melnodor.sb.adapter.deutsche.services.interfaces;

import ratesapi.fx.TradeResult;

public interface TradeResultPublicationService {

	void fireTradeResultReceived(TradeResult result);
}
