/*
 * Adapter settings read by the adapter, with mock mode as the only value that can also be set.
 */
package com.melnodor.sb.adapter.deutsche.services.interfaces;

public interface AdapterConfigurationService {
	int getReconnectionWaitInterval();
	String getInitialSubscriptionsFile();
	String getFxApiProperties();
	double getDefaultTradableAmount();
	void setMockMode(boolean mockMode);
	boolean isMockMode();
	boolean getIncludeLatencyData();
	int getWorkerThreadCount();
}
