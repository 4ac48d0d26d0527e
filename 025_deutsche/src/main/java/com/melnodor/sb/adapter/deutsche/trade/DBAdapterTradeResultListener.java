/*
 * Forwards trade outcomes from the FX API to the adapter's publication service, which is fetched
 * once at construction. Accepted and rejected results take the same fireTradeResultReceived call
 * unchanged, so consumers must tell them apart from the TradeResult itself.
 */
package com.melnodor.sb.adapter.deutsche.trade;

import com.melnodor.sb.adapter.deutsche.services.interfaces.AdapterTradeServices;
import com.melnodor.sb.adapter.deutsche.services.interfaces.TradeResultPublicationService;
import com.melnodor.sb.adapter.deutsche.util.DBAdapterConstants;

import ratesapi.fx.TradeResult;
import ratesapi.fx.TradeResultListener;

public class DBAdapterTradeResultListener implements TradeResultListener, DBAdapterConstants
{
	private final TradeResultPublicationService tradeResultPublicationService;
	
	public DBAdapterTradeResultListener(AdapterTradeServices tradeServices)
	{
			tradeResultPublicationService = tradeServices.getTradeResultPublicationService();
	}
	
	@Override
	public void tradeAccepted(TradeResult tradeResult)
	{
		tradeResultPublicationService.fireTradeResultReceived(tradeResult);
	}
	
	@Override
	public void tradeRejected(TradeResult tradeResult)
	{
		tradeResultPublicationService.fireTradeResultReceived(tradeResult);
	}	
}
