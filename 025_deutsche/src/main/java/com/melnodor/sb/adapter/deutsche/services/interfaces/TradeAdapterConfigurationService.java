/*
 * Trade-side settings: a global id and a lookup of the registered session.
 */
package com.melnodor.sb.adapter.deutsche.services.interfaces;

public interface TradeAdapterConfigurationService {

	
	String getGlobalId();
	void findRegisteredSession();
}
