/*
 * Holds one FX API instance in a static field, shared by all managers and created lazily on the
 * first getApi call.
 */
package com.melnodor.sb.adapter.deutsche.services.interfaces;

import com.melnodor.sb.adapter.deutsche.trade.DBAdapterTradeResultListener;

import ratesapi.fx.FxApi;

public class FxApiManager {
	static FxApi api = null;
	
	public final int DISCONNECTED = 1;
	public final String LOG_LEVEL_DEBUG = "fxapi.log.level.debug";
	public final String LOG_SIZE = "fxapi.log.size";


	public FxApi getApi() {
		if (api == null) {
			api = FxApi.getInstance();
		}
		return api;
	}
	
	public void addTradeResultListener(DBAdapterTradeResultListener listener) {
		// Reads the static field directly, so getApi must have run before this call.
		api.addTradeResultListener(listener);
	}
	
	public void setProperty(String key, String value){
		getApi().setProperty(key, value);
	}
	
}
