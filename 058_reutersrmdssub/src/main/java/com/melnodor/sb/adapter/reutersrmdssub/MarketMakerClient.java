/*
 * Binds OrderBookClient to the market-maker message model, naming both the client and the model.
 */
package com.melnodor.sb.adapter.reutersrmdssub;

import com.reuters.rfa.rdm.RDMMsgTypes;

/**
 * Client that listens to Market-Maker updates.
 */
public class MarketMakerClient extends OrderBookClient {

	@Override
	public String getClassName() {
		return "MarketMakerClient";
	}

	@Override
	public short getMessageModel() {
		return RDMMsgTypes.MARKET_MAKER;
	}

	@Override
	public String getMessageModelName() {
		// Reads the model through getMessageModel, so an override there also changes this name.
		return RDMMsgTypes.toString(getMessageModel());
	}

}
