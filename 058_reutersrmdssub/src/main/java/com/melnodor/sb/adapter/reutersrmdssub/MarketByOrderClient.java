/*
 * Binds OrderBookClient to the market-by-order message model, naming both the client and the
 * model.
 */
package com.melnodor.sb.adapter.reutersrmdssub;

import com.reuters.rfa.rdm.RDMMsgTypes;

/**
 * Client that listens to Market-By-Order updates.
 */

public class MarketByOrderClient extends OrderBookClient {

	@Override
	public String getClassName() {
		return "MarketByOrderClient";
	}

	@Override
	public short getMessageModel() {
		return RDMMsgTypes.MARKET_BY_ORDER;
	}

	@Override
	public String getMessageModelName() {
		// Derived from getMessageModel, so changing the model constant also changes this name.
		return RDMMsgTypes.toString(getMessageModel());
	}

}
