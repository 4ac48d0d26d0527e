/*
 * Creates one DBAdapterTradeResultListener from the trade services at construction, and
 * getListener always returns that same instance.
 */
package com.melnodor.sb.adapter.deutsche.trade;

import com.melnodor.sb.adapter.deutsche.services.interfaces.AdapterTradeServices;

public class TradeResultListenerManager {
	
	DBAdapterTradeResultListener listener;
	
	public TradeResultListenerManager(AdapterTradeServices tradeServices)
	{
		super();
		this.listener = new DBAdapterTradeResultListener(tradeServices);
	}

	public DBAdapterTradeResultListener getListener() {
		return listener;
	}			
}
