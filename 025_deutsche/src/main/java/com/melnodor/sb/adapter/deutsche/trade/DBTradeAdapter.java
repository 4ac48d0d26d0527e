/*
 * A StreamBase output adapter that takes trade-request tuples on one input port and passes them to
 * the trade service, with trade status on output port 0 and trade results on output port 1.
 * typecheck checks the license, the market data adapter global ID and the input schema, then sets
 * both output schemas. init sets the log level, checks that the FxApi classes load, creates the
 * FxApiManager and registers run. run builds the trade services and the result listener, then
 * polls each second until the shared services report an admin connection, and then registers the
 * listener once.
 */
package com.melnodor.sb.adapter.deutsche.trade;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.deutsche.DBAdapter;
import com.melnodor.sb.adapter.deutsche.schema.TradeRequestSchemaHelper;
import com.melnodor.sb.adapter.deutsche.schema.TradeResultSchemaHelper;
import com.melnodor.sb.adapter.deutsche.schema.TradeStatusSchemaHelper;
import com.melnodor.sb.adapter.deutsche.services.impls.ServicesImplFactory;
import com.melnodor.sb.adapter.deutsche.services.interfaces.AdapterServices;
import com.melnodor.sb.adapter.deutsche.services.interfaces.AdapterTradeServices;
import com.melnodor.sb.adapter.deutsche.services.interfaces.FxApiManager;
import com.melnodor.sb.adapter.deutsche.services.interfaces.StatusService;
import com.melnodor.sb.adapter.deutsche.util.DBAdapterConstants;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

import org.slf4j.Logger;

public class DBTradeAdapter extends OutputAdapter implements
		Parameterizable, Runnable, DBAdapterConstants, DBAdapter {
	private Logger logger;
	/**
	 * Returned by getGlobalId as well; typecheck fails while it is null or empty.
	 */
	private String marketDataAdapterGlobalId;
	private static String ADAPTER_SHORT_NAME = "Deutsche Bank Trade";
	private static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Deutsche Bank Autobahn FX Trade";
	private String displayName = ADAPTER_SHORT_NAME;
	private LogLevel logLevel = LogLevel.INFO;
	/**
	 * Created in run, so it stays null until run has started.
	 */
	TradeResultListenerManager tradeResultListenerManager;
	
	private FxApiManager fxApiManager;
	/**
	 * Set by the run loop and null until then, so the logging paths fall back to logger while it
	 * is null.
	 */
	private AdapterServices services = null;
	private AdapterTradeServices tradeServices = null;

	/**
	 * Counts suspend calls; resumed reports only after at least one suspend.
	 */
	private int suspendCount = 0;

	public DBTradeAdapter() {
		logger = getLogger();
		// One input and two outputs, matching getPortCounts.
		setPortHints(1, 2);
		setDisplayName(ADAPTER_NAME);
		setShortDisplayName(ADAPTER_SHORT_NAME);
		// Starts empty, so typecheck fails until the property is configured.
		setMarketDataAdapterGlobalId("");
	}

	public PortCounts getPortCounts() throws TypecheckException {
		return new PortCounts(1, 2);
	}
	
	@Override
	public void typecheck() throws TypecheckException {
		// Skipped while debugging; otherwise either of the two license features is enough.
		if (!this.isDebugging()
				&& !LicenseHolder.allowFeature("Deutsche Bank AutobahnFX Trades")
				&& !LicenseHolder.allowFeature("Deutsche Bank AutobahnFX")) {
			throw new TypecheckException(getLocation(),
					"A license is required to use the " + ADAPTER_NAME);
		}

		if (marketDataAdapterGlobalId == null
				|| marketDataAdapterGlobalId.equals("")) {
			throw new PropertyTypecheckException(this,
					"MarketDataAdapterGlobalId",
					"Market Data Adapter Global ID must be specified");
		}

		
		Schema expectedSchema = TradeRequestSchemaHelper.getSchema();
		// In debug mode the expected schema is compared with itself, so no input schema is needed.
		Schema actualSchema = debugging ? TradeRequestSchemaHelper.getSchema() : getInputSchema(0);

		AdapterUtil.validateSchema(this, expectedSchema, actualSchema, true, 0,
				"Trade Requests");

		try {
			// Port 0 carries status and port 1 trade results, matching sendStatusTuple and
			// sendTradeResultTuple.
			this.setOutputSchema(0, TradeStatusSchemaHelper.SCHEMA);
			this.setOutputSchema(1, TradeResultSchemaHelper.SCHEMA);
		} catch (Exception e) {
			throw new TypecheckException(getLocation(), e.getMessage(), e);
		}

	}

	@Override
	public void init() throws StreamBaseException {
		super.init();

		
		try {
			// A failure only logs a warning and leaves the current StreamBase log level in effect.
			Operator.setLogLevel(logger, getLogLevel());
		} catch (StreamBaseException e) {
			logger.warn(String.format(
					"Failed to set the log level to %s, most likely because a logging backend other than the default is being used. Current StreamBase log level will be used instead.",
					getLogLevel()));
		}

		try {
			// Fails init with a clear message when the FxApi library is not on the classpath.
			Class.forName("ratesapi.fx.FxApi");
		} catch (ClassNotFoundException e) {
			throw new StreamBaseException(
					"Could not load Deutsche AutobahnFX libraries. Ensure you have installed them correctly.");
		}

		fxApiManager = new FxApiManager();
		// Registers run with the operator so it serves as the adapter's background loop.
		registerRunnable(this, true);
	}

	@Override
	public void resumed() {
		// With suspendCount still zero, no resume event is sent.
		if (suspendCount > 0) {
			String info = "Adapter has been resumed";
			this.sendSuspendResumeEventTuple(this.getName(), "Resumed", info);
			if (services != null) {
				services.getLoggingService().info(info);
			} else {
				logger.info(info);
			}
		}
	}

	/**
	 * Sends a SuspendResume status tuple, logs the event and increments suspendCount, which
	 * resumed checks.
	 */
	public void suspend() {
		String info = "Adapter is being suspended";
		this.sendSuspendResumeEventTuple(getName(), "Suspended", info);
		if (services != null) {
			services.getLoggingService().info(info);
		} else {
			logger.info(info);
		}
		suspendCount++;
	}

	@Override
	public void shutdown() {
		logger.info(displayName + " shutting down");
	}

	@Override
	public void run() {
		try {
			// If either call throws, the Throwable handler prints it and run ends without entering
			// the loop.
			tradeServices = ServicesImplFactory.getTradeAdapterServices(this);
			tradeServices.init();

			this.tradeResultListenerManager = new TradeResultListenerManager(this.tradeServices);
			
			boolean initialized = false;
			// In debug mode the loop lasts until stopDebugging is set; otherwise it lasts until
			// shouldRun returns false.
			while ((debugging && !stopDebugging) || shouldRun()) {

				if (!initialized) {
					// Retried on each pass, after a one-second sleep, until the services exist and
					// the admin publication service is connected.
					services = ServicesImplFactory.getAdapterServices(null);
					if (services == null
							|| !services.getAdminEventPublicationService()
									.isConnected()) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						continue;
					}
					// Guarded by initialized, so the FxApiManager receives the listener only once.
					fxApiManager.addTradeResultListener(this.tradeResultListenerManager.getListener());
					initialized = true;
				}

				// After initialization the loop only idles in one-second steps until the loop
				// condition fails.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/*
	 * Overrides the similarly named method from
	 * com.melnodor.sb.operator#processTuple().
	 * 
	 * @param port Port from which the tuple was received.
	 * 
	 * @param t Tuple that was received at the input.
	 * 
	 * @return None
	 */
	@Override
	public void processTuple(int port, Tuple t) {

		try {
			// Only port 0 is valid. Tuples on other ports are logged as errors and dropped.
			switch (port) {
			case 0:
				// Trade request
				processTradeRequest(t);
				break;
			default:
				services.getLoggingService()
						.error(String
								.format("ProcessTuple received tuple from unknown input port %d, (expected port %d), tuple: %s",
										port, 0, t));
				break;
			}
		} catch (Exception e) {
			if (services != null) {
				services.getLoggingService().error(
						"ProcessTuple caught Exception: ", e);
			} else {
				logger.error("ProcessTuple caught Exception: ", e);
			}
		}
	}

	private void processTradeRequest(Tuple t) {
		// DBAdapterConstants.DO_SYNCHRONOUS_TRADES picks doTrade or submitTrade, and the choice is
		// fixed for every request.
		if (DO_SYNCHRONOUS_TRADES) {
			tradeServices.getTradeService().doTrade(t);
		} else {
			tradeServices.getTradeService().submitTrade(t);
		}
	}

	@Override
	public void outputTuple(Tuple t, int port) {
		// Tuples produced while suspended are dropped, not queued.
		if (!this.isSuspended()) {
			if (debugging) {
				// The logged port is 1-based, so a tuple for port 0 is logged as port 1.
				services.getLoggingService().info(
						String.format("Sending tuple on port %d downstream: %s",
								port + 1, t.toString(true)));
			}
			try {
				// A send failure is only logged, and the tuple is lost.
				sendOutputAsync(port, t);
			} catch (StreamBaseException e) {
				logger.error("Exception sending output to port " + port, e);
			}
		}
	}

	@Override
	public void sendTradeResultTuple(Tuple tradeResultTuple) {
		outputTuple(tradeResultTuple, 1);
	}

	@Override
	public void sendStatusTuple(Tuple statusTuple) {
		outputTuple(statusTuple, 0);
	}
	
	public void sendSuspendResumeEventTuple(String object, String action,
			String info) {

		try {
			// Fills the status tuple with type SuspendResume, the object name, the action, the
			// info text and a null last field, then sends it on the status port.
			Tuple t = TradeStatusSchemaHelper.createNullTuple();
			TradeStatusSchemaHelper.populateTuple(t, StatusService.StatusType.SuspendResume.toString(),
					object, action, info, null);
			outputTuple(t, 0);
		} catch (TupleException e) {
			services.getLoggingService().error(
					"Error sending status tuple: " + e.toString());
		}
	}

	@Override
	public Logger log() {
		return logger;
	}

	@Override
	public FxApiManager getFxApiManager() {
		return fxApiManager;
	}

	/**
	 * Replaces the manager and registers the existing trade result listener on it, so run must
	 * already have created tradeResultListenerManager.
	 */
	public void setFxApi(FxApiManager api) {
		fxApiManager = api;
		api.addTradeResultListener(this.tradeResultListenerManager.getListener());
	}

	@Override
	public AdapterServices getServices() {
		return services;
	}

	@Override
	public AdapterTradeServices getTradeServices() {
		return tradeServices;
	}

	public void setMarketDataAdapterGlobalId(String marketDataAdapterGlobalId) {
		this.marketDataAdapterGlobalId = marketDataAdapterGlobalId;
	}

	public String getMarketDataAdapterGlobalId() {
		return marketDataAdapterGlobalId;
	}

	@Override
	public String getGlobalId() {
		// Returns the same configured value as getMarketDataAdapterGlobalId.
		return marketDataAdapterGlobalId;
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(LogLevel level) {
		logLevel = level;
	}

	/*
	 * This next section includes methods used by this adapter's superclasses.
	 * They are left empty because they are not relevant here.
	 */

	public int getWorkerThreadCount() {
		// Fixed at one; the setter below ignores its argument.
		return 1;
	}

	public void setWorkerThreadCount(int tc) {
		// nop
	}

	public boolean shouldEnableMDAdapterID() {
		return true;
	}

	// The adapter does not deal with any of the methods below this line;
	// throw exceptions rather than returning bogus values.

	@Override
	public double getDefaultTradableAmount() {
		throw new UnsupportedOperationException(
				"Operation getDefaultTradableAmount is not supported by the Trade adapter api");
	}

	@Override
	public String getInitialSubscriptionsFile() {
		throw new UnsupportedOperationException(
				"Operation getInitialSubscriptionsFile is not supported by the Trade adapter api");
	}

	@Override
	public int getReconnectWaitInterval() {
		throw new UnsupportedOperationException(
				"Operation getReconnectWaitInterval is not supported by the Trade adapter api");
	}

	@Override
	public String getAutobahnPropertiesFileName() {
		throw new UnsupportedOperationException(
				"Operation getAutobahnPropertiesFileName is not supported by the Trade adapter api");
	}

	public String getValidPairsFile() {
		throw new UnsupportedOperationException(
				"Operation getValidPairsFile is not supported by the Trade adapter api");
	}

	@Override
	public void sendQuotesTuple(Tuple quotesTuple) {
		throw new UnsupportedOperationException(
				"Operation sendQuotesTuple is not supported by the Trade adapter api");
	}

	@Override
	public void sendSubscriptionEndedTuple(Tuple subscriptionEndedTuple) {
		throw new UnsupportedOperationException(
				"Operation sendSubscriptionEndedTuple is not supported by the Trade adapter api");
	}

	@Override
	public void sendSubscriptionStatusTuple(Tuple subscriptionStatusTuple) {
		throw new UnsupportedOperationException(
				"Operation sendSubscriptionStatusTuple is not supported by the Trade adapter api");
	}

	@Override
	public void sendSubscriptionEventTuple(Tuple request, String action,
			String info) {
		throw new UnsupportedOperationException(
				"Operation sendSubscriptionEventTuple is not supported by the Trade adapter api");
	}

	@Override
	public boolean getIncludeLatencyData() {
		throw new UnsupportedOperationException(
				"Operation getIncludeLatencyData is not supported by the Trade adapter api");
	}

	/****
	 * Support for debugging
	 */
	private boolean debugging = false;
	/**
	 * Volatile, so the run loop sees a change made from another thread.
	 */
	private volatile boolean stopDebugging = false;

	public boolean isDebugging() {
		return debugging;
	}

	public void setDebugging(boolean debugging) {
		this.debugging = debugging;
	}

	public boolean isStopDebugging() {
		return stopDebugging;
	}

	public void setStopDebugging(boolean stopDebugging) {
		this.stopDebugging = stopDebugging;
	}

	/**
	 * For debugging/testing only
	 */
	public static void main(String[] args) {
		try {
			// Debug mode skips the license check and the input schema lookup in typecheck.
			DBTradeAdapter adapter = new DBTradeAdapter();
			adapter.setDebugging(true);
			adapter.typecheck();
			adapter.init();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
