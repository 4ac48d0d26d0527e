/*
 * Binds OrderBookClient to the market-by-price message model, naming both the client and the
 * model.
 */
package com.melnodor.sb.adapter.reutersrmdssub;

import com.reuters.rfa.rdm.RDMMsgTypes;

/**
 * Client that listens to Market-By-Price updates.
 */
public class MarketByPriceClient extends OrderBookClient {

	@Override
	public String getClassName() {
		return "MarketByPriceClient";
	}
	
	@Override
	public short getMessageModel() {
		return RDMMsgTypes.MARKET_BY_PRICE;
	}

	@Override
	public String getMessageModelName() {
		// Built from getMessageModel, so the printed name follows whatever model constant that
		// method returns.
		return RDMMsgTypes.toString(getMessageModel());
	}

}
