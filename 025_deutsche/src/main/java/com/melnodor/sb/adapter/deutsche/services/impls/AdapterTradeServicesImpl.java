package com.melnodor.sb.adapter.deutsche.services.impls;

import com.melnodor.sb.adapter.deutsche.DBAdapter;
import com.melnodor.sb.adapter.deutsche.services.interfaces.AdapterTradeServices;
import com.melnodor.sb.adapter.deutsche.services.interfaces.LoggingService;
import com.melnodor.sb.adapter.deutsche.services.interfaces.StatusService;
import com.melnodor.sb.adapter.deutsche.services.interfaces.TradeAdapterConfigurationService;
import com.melnodor.sb.adapter.deutsche.services.interfaces.TradeResultPublicationService;
import com.melnodor.sb.adapter.deutsche.services.interfaces.TradeService;

/**
 * 
 * Implementation of AdapterTradeServices
 *
 */
public class AdapterTradeServicesImpl implements AdapterTradeServices {
	private LoggingService loggingService;
	private StatusService statusService;
	private TradeAdapterConfigurationService tradeAdapterConfigurationService = null;
	private TradeResultPublicationService tradeResultPublicationService = null;
	private TradeService tradeService = null;

	/**
	 * Class Constructor
	 * 
	 * @param hostAdapter
	 */
	AdapterTradeServicesImpl(DBAdapter hostAdapter) {
		// Each services holder builds its own logging service, so the market data and trade
		// holders do not share an instance.
		loggingService = new LoggingServiceImpl(hostAdapter);
		// true selects the trade status schema; the market data holder passes false.
		statusService = new StatusServiceImpl(hostAdapter, true);
		tradeAdapterConfigurationService = new TradeAdapterConfigurationServiceImpl(hostAdapter);
		tradeResultPublicationService = new TradeResultPublicationServiceImpl(hostAdapter);
		tradeService = new TradeServiceImpl(hostAdapter);
	}

	/**
	 * Initialize the trade service.
	 */
	@Override
	public void init() {
		// The other services held here have empty init methods, so only the trade service needs
		// initialising.
		tradeService.init();
	}

	/**
	 * Implementation of LoggingService interface.
	 * 
	 * @see com.melnodor.sb.adapter.deutsche.services.interfaces.LoggingService
	 * 
	 * @return the logging service
	 */
	@Override
	public LoggingService getLoggingService() {
		return loggingService;
	}

	/**
	 * Implementation of StatusService interface.
	 * 
	 * @see com.melnodor.sb.adapter.deutsche.services.interfaces.StatusService
	 * 
	 * @return the status service
	 */
	@Override
	public StatusService getStatusService() {
		return statusService;
	}

	/**
	 * Implementation of TradeAdapterConfigurationService interface.
	 * 
	 * @see com.melnodor.sb.adapter.deutsche.services.interfaces.
	 *      TradeAdapterConfigurationService
	 * 
	 * @return the trade adapter configuration service
	 */
	@Override
	public TradeAdapterConfigurationService getTradeAdapterConfigurationService() {
		return tradeAdapterConfigurationService;
	}

	/**
	 * Implementation of TradeResultPublicationService interface.
	 * 
	 * @see com.melnodor.sb.adapter.deutsche.services.interfaces.
	 *      TradeResultPublicationService
	 * 
	 * @return the trade result publication service
	 */
	@Override
	public TradeResultPublicationService getTradeResultPublicationService() {
		return tradeResultPublicationService;
	}

	/**
	 * Implementation of TradeService interface.
	 * 
	 * @see com.melnodor.sb.adapter.deutsche.services.interfaces.TradeService
	 * 
	 * @return the trade service
	 */
	@Override
	public TradeService getTradeService() {
		return tradeService;
	}
}
