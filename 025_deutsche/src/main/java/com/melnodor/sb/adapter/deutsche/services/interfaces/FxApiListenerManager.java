/*
 * Adds nothing to the base FX API listener; it only passes the adapter services to its
 * constructor.
 */
package com.melnodor.sb.adapter.deutsche.services.interfaces;

import com.melnodor.sb.adapter.deutsche.marketdata.DBAdapterFxApiListener;

public class FxApiListenerManager extends DBAdapterFxApiListener {

	public FxApiListenerManager(AdapterServices adapterServicesDelegate) {
		super(adapterServicesDelegate);
	}
}
