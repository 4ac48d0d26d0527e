/*
 * Groups the services used for trading; TradeServiceImpl fetches its logging and status services
 * from here in its own init.
 */
package com.melnodor.sb.adapter.deutsche.services.interfaces;

public interface AdapterTradeServices {

	void init();
	LoggingService getLoggingService();
	StatusService getStatusService();
	TradeAdapterConfigurationService getTradeAdapterConfigurationService();
	TradeResultPublicationService getTradeResultPublicationService();
	TradeService getTradeService();
	
}
