/*
 * Runs a streaming-platform input adapter that connects to an FX market data API, takes
 * subscription commands and price-rung updates on two input ports, and publishes status,
 * subscription status, quotes and subscription-ended tuples on four output ports. The platform
 * calls typecheck, then init, which registers run as the adapter's own thread. That thread builds
 * the quote cache, the service bundle and the listener manager, makes the first connection, and
 * then loops: it reconnects after drops and sends a heartbeat status. processTuple routes commands
 * to the subscription service, and the service layer calls back into the send methods here to emit
 * tuples. The doReconnect flag and the services reference are shared between the run thread,
 * processTuple and shutdown.
 */
package com.melnodor.sb.adapter.deutsche.marketdata;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.ResourceOrFile;
import com.melnodor.sb.adapter.deutsche.DBAdapter;
import com.melnodor.sb.adapter.deutsche.schema.MarketDataStatusSchemaHelper;
import com.melnodor.sb.adapter.deutsche.schema.PriceRungSchemaHelper;
import com.melnodor.sb.adapter.deutsche.schema.QuotesTopSchemaHelper;
import com.melnodor.sb.adapter.deutsche.schema.RungSchemaHelper;
import com.melnodor.sb.adapter.deutsche.schema.SubscriptionEndedSchemaHelper;
import com.melnodor.sb.adapter.deutsche.schema.SubscriptionStatusSchemaHelper;
import com.melnodor.sb.adapter.deutsche.schema.SubscriptionsSchemaHelper;
import com.melnodor.sb.adapter.deutsche.services.impls.ServicesImplFactory;
import com.melnodor.sb.adapter.deutsche.services.interfaces.AdapterServices;
import com.melnodor.sb.adapter.deutsche.services.interfaces.AdapterTradeServices;
import com.melnodor.sb.adapter.deutsche.services.interfaces.FxApiListenerManager;
import com.melnodor.sb.adapter.deutsche.services.interfaces.FxApiManager;
import com.melnodor.sb.adapter.deutsche.services.interfaces.StatusService;
import com.melnodor.sb.adapter.deutsche.util.ConnectionManager;
import com.melnodor.sb.adapter.deutsche.util.DBAdapterConstants;
import com.melnodor.sb.adapter.deutsche.util.InitialSubscriptionsLoader;
import com.melnodor.sb.adapter.deutsche.util.QuoteCache;
import com.melnodor.sb.adapter.deutsche.util.Subscription;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.license.LicenseHolder;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Also serves as the DBAdapter callback target, so services reach the output ports and
 * configuration getters through this instance; the trade-side operations of that interface are
 * rejected.
 */
public class DBMarketDataAdapter extends InputAdapter implements Parameterizable, Runnable, DBAdapterConstants, DBAdapter  {
	
	/**
	 * Replaced in init by a logger set to the configured log level, so messages before init use
	 * the platform default level.
	 */
	private Logger logger;  
	
	private static String	ADAPTER_SHORT_NAME = "Deutsche Bank Market Data";
	private static String	ADAPTER_NAME = "TIBCO StreamBase Adapter for Deutsche Bank Autobahn FX Market Data";
	private String		displayName = ADAPTER_SHORT_NAME;
	
	/**
	 * In seconds: both the minimum gap between reconnect attempts and, divided by four, the
	 * polling sleep of the run loop.
	 */
	private static int		DEFAULT_RECONNECT_INTERVAL = 5;
	private static int		DEFAULT_QUOTE_CACHE_SIZE = 10000;
	/**
	 * Copied into the shared QuoteCache when run initializes, together with the cache size above,
	 * so later changes to these properties have no effect on a running adapter.
	 */
	private static int		DEFAULT_QUOTE_TIMEOUT = 10;
	private static int		DEFAULT_WORKER_THREAD_COUNT = 4;

	// properties	
	private String 			autobahnPropertiesFileName;
	private String 			initialSubscriptionsFile;
	private double			defaultTradableAmount;

	/**
	 * Zero or a negative value makes the run loop sleep for zero milliseconds, and every iteration
	 * becomes eligible for a reconnect attempt.
	 */
	private int				reconnectWaitInterval;
	private int				workerThreadCount;
	private int				quoteCacheSize;
	private int				quoteTimeout;
	private String			globalId;
	private LogLevel 		logLevel = LogLevel.INFO;
	/**
	 * Chooses between the quote schema with latency fields and the plain one for output port 2, so
	 * it must be set before typecheck.
	 */
	private boolean			includeLatencyData = false;
	
	private FxApiManager 	fxApiManager;
    private FxApiListenerManager 				fxApiListenerManager;  
    /**
     * Stays null until run completes its first initialization pass, so methods that dereference
     * it, such as resumed, suspend and the send helpers, expect that pass to have happened.
     */
    private AdapterServices		services = null;
    private StatusService		statusService = null;
    private QuoteCache			quoteCache;

	/**
	 * Set just before each connect attempt; run compares it with the current time to space out
	 * reconnects.
	 */
	private Date					lastReconnectionAttemptTime;
	/**
	 * Only ever incremented, so resumed reports an event for every resume after the first suspend.
	 */
	private int						suspendCount = 0;
	/**
	 * Volatile because processTuple and shutdown write it on other threads while the run loop
	 * reads it each iteration; false stops automatic reconnects.
	 */
	private volatile boolean		doReconnect = true;
	/**
	 * Counts quotes sent since the last heartbeat check; run reads and clears it in one atomic
	 * step, so increments that land between the read and the reset are not lost.
	 */
	private AtomicInteger			quotesSend = new AtomicInteger(0); // purpose: adapter health
    

	public DBMarketDataAdapter() 
	{
		this.logger = getLogger();
		
		// Port hints match getPortCounts: input 0 carries commands and input 1 price rungs;
		// outputs 0 to 3 are status, subscription status, quotes and subscription ended.
		setPortHints( 2 /*minInputPorts */, 4 /*minOutputPorts*/ );
		setDisplayName( ADAPTER_NAME );
		setShortDisplayName( ADAPTER_SHORT_NAME );
		// Setters are used so that defaults go through the same path as user-supplied properties.
		setReconnectWaitInterval(DEFAULT_RECONNECT_INTERVAL);
		setQuoteCacheSize(DEFAULT_QUOTE_CACHE_SIZE);
		setQuoteTimeout(DEFAULT_QUOTE_TIMEOUT);
		setWorkerThreadCount(DEFAULT_WORKER_THREAD_COUNT);
	}
	
	public PortCounts getPortCounts()
		throws TypecheckException
	{
		return new PortCounts( 2, 4 );	
	}	

	/**
	 * Validates properties and input schemas and fixes the output schemas; any failure throws a
	 * TypecheckException, and the adapter does not start.
	 */
	@Override
	public void typecheck()
			throws TypecheckException 
	{
		// In debugging mode there is no platform license context, so the check is skipped;
		// otherwise either the market-data feature or the broader FX feature is enough.
		if ( ! isDebugging() ) {
			if ( ! LicenseHolder.allowFeature("Deutsche Bank AutobahnFX Market Data") ) {
				if ( ! LicenseHolder.allowFeature("Deutsche Bank AutobahnFX") ) {
					throw new TypecheckException(getLocation(), "A license is required to use the " + ADAPTER_NAME);
				}
			}			
		}
		if ( autobahnPropertiesFileName == null || autobahnPropertiesFileName.equals("") ) {
			throw new Operator.PropertyTypecheckException(this, "autobahnPropertiesFileName", "AutobahnFX Properties File must be specified");
		} else {
			try {
				// Opening and closing at once only proves the resource or file can be found; its
				// contents are read later.
				ResourceOrFile.open(autobahnPropertiesFileName, this).close();
			} catch (Exception e) {
				throw new Operator.PropertyTypecheckException(this, "autobahnPropertiesFileName", String.format("AutobahnFX Properties File '%s' does not exist", autobahnPropertiesFileName));
			}			
		}
		
		// The initial subscriptions file is optional; an empty or null name skips the check, but a
		// named file must exist.
		if ( initialSubscriptionsFile == null || initialSubscriptionsFile.equals("") ) {
		} else {
			try {
				ResourceOrFile.open(initialSubscriptionsFile, this).close();
			} catch (Exception e) {
				throw new Operator.PropertyTypecheckException(this, "initialSubscriptionsFile", String.format("Initial Subscriptions File '%s' does not exist", initialSubscriptionsFile));
			}
		}
		
		if ( globalId == null || globalId.equals("") ) {
			throw new Operator.PropertyTypecheckException(this, "globalId", String.format("Global ID must be specified"));
		}
		
		Schema expectedSchema;
		Schema actualSchema;
		
		expectedSchema = SubscriptionsSchemaHelper.getSchema();
		// When debugging no input ports are wired, so the expected schema is compared with itself
		// and the check always passes.
		actualSchema = debugging ? SubscriptionsSchemaHelper.getSchema() : getInputSchema(0);
	    AdapterUtil.validateSchema(this, expectedSchema, actualSchema, true, 0, "Subscriptions");

		expectedSchema = PriceRungSchemaHelper.getSchema();
		actualSchema = debugging ? PriceRungSchemaHelper.getSchema() : getInputSchema(1);
		AdapterUtil.validateSchema(this, expectedSchema, actualSchema, true, 1, "PriceRungs");

		// set output schemas
		try {
			setOutputSchema(0, MarketDataStatusSchemaHelper.SCHEMA);
			setOutputSchema(1, SubscriptionStatusSchemaHelper.SCHEMA);
			// Output 2 depends on includeLatencyData, so a change to that property needs a new
			// typecheck before the schema matches.
			if ( getIncludeLatencyData() ) 
				setOutputSchema(2, QuotesTopSchemaHelper.SCHEMA_WITH_LATENCY);
			else
				setOutputSchema(2, QuotesTopSchemaHelper.SCHEMA);
			setOutputSchema(3, SubscriptionEndedSchemaHelper.SCHEMA);

		} catch (Exception e) {
			if ( debugging )
				logger.error("Exception on set output schema operation: " + e.getLocalizedMessage(), e);
			// Any schema error is rethrown as a TypecheckException carrying only the message; the
			// stack trace is logged only when debugging.
			throw new TypecheckException(getLocation(), e.getMessage());
		}			

	}
	
	/**
	 * Runs after typecheck. It fails fast when the FX API library is missing from the classpath,
	 * configures that library's logging, and starts run on its own thread.
	 */
	@Override
	public void init() 
			throws StreamBaseException 
	{
		super.init();

		try	{
			// Loads the API entry class by name so a missing library gives a clear error here
			// instead of a NoClassDefFoundError later.
			Class.forName("ratesapi.fx.FxApi");
		} catch (ClassNotFoundException e) {
            throw new StreamBaseException("Could not load Deutsche AutobahnFX libraries. Ensure you have installed them correctly.");
		}

		fxApiManager = new FxApiManager();
		if (ENABLE_FXAPI_QUOTESDETAIL_LOG) fxApiManager.setProperty("fxapi.log.level.debug", "TRUE");
		// A constant of "0" leaves the library's log size at its default; any other value is
		// passed through as the property value.
		if ( ! "0".equals(ENABLE_FXAPI_LOG_SIZE) ) fxApiManager.setProperty("fxapi.log.size", ENABLE_FXAPI_LOG_SIZE);
		logger = AdapterUtil.getLogger(this, getLogLevel());
		// After this call the platform runs the run method on a separate thread; everything that
		// run creates, such as services, is absent until that thread initializes it.
		registerRunnable(this, true);
	}	
	

	/**
	 * Clears doReconnect before disconnecting, so the run loop does not reconnect in the window
	 * between the disconnect and the thread's exit.
	 */
	public void shutdown() {
		doReconnect = false;
		if(fxApiListenerManager != null) fxApiListenerManager.shouldStop();
		logger.info(displayName + ": Shutting down");
		if(services != null) services.getLifeCycleService().doDisconnect();
		// The quote cache is a shared singleton obtained through getInstance, so it is shut down
		// through the static method, not through the quoteCache field.
		QuoteCache.shutdown();
	}
	
	/**
	 * Returns 0 until run has created the listener manager, and otherwise defers to the manager's
	 * count.
	 */
	public int size() {
		if ( fxApiListenerManager != null ) return fxApiListenerManager.size();
	    return 0;
	}

	// runnable
	public void run() {

		boolean initialized = false;
		
		long sendHeartBeatMs = System.currentTimeMillis();
		// Minimum heartbeat period in seconds, read from a system property with a default of 10.
		long sendHeartBeatS = Util.getIntSystemProperty("streambase.fxapi.minimum-heartbeat", 10);

		try	{

			// In debugging mode the platform's shouldRun is ignored, and the loop ends only when
			// stopDebugging is set.
			while ( debugging || shouldRun()) {
				if ( stopDebugging ) {
					break;
				}
				
				// Setup happens inside the loop, so a failed first connection leaves initialized
				// false, and the next pass rebuilds the services and listener manager and tries
				// again after the sleep.
				if ( ! initialized ) {
					sendHeartBeatMs = System.currentTimeMillis();
					quoteCache = QuoteCache.getInstance();
					quoteCache.setMaxCacheSize(this.quoteCacheSize);
					quoteCache.setQuoteTimeout(this.quoteTimeout);

					services = ServicesImplFactory.getAdapterServices(this);
		    		statusService = services.getStatusService();
					fxApiListenerManager = new FxApiListenerManager(services);
					// Initial subscriptions are loaded before services.init and handed to the
					// admin event publication service only after it, so services can apply them on
					// connection.
					Subscription[] initialSubscriptions = InitialSubscriptionsLoader.load(this, this);
					services.init(this, getRuntimeEnvironment());
					services.getAdminEventPublicationService().setInitialSubscriptions(initialSubscriptions);

					try {
						lastReconnectionAttemptTime = new Date();
						services.getLifeCycleService().doInitialConnect(fxApiListenerManager);
						// In mock mode no real connection event arrives, so status 1 is pushed to
						// the listener manager by hand to mark the connection as up.
						if (services.getAdapterConfigurationService().isMockMode()) {			
							fxApiListenerManager.onConnectionChanged(1);
						}
						initialized = true;
					} catch (Throwable t) {
						logger.error(displayName + ": " + t.getMessage(), t);
					} 

				} else {
					// With the default of 10 seconds, the check fires once more than 10000 ms have
					// passed since the last heartbeat; the timestamp resets each time, whether or
					// not a status is sent.
					if ( (System.currentTimeMillis() - sendHeartBeatMs) > (sendHeartBeatS*1000) ) {
						sendHeartBeatMs = System.currentTimeMillis();
						int sent = quotesSend.getAndSet(0);
						// no quote was sent in the interval although the adapter is connected: report the connection as up
						if ( services.getLifeCycleService().isConnected() && sent == 0 ) {
							statusService.sendStatus(StatusService.StatusType.Connection, getName(), "Connected", String.format("No quotes received in %dS, but connection reported up.", sendHeartBeatS), null);
						}
					}
				}

				Date now = new Date();
				// Integer division floors the gap, so 4999 ms counts as 4 seconds and does not yet
				// meet a 5-second interval.
				long deltaSecs = (now.getTime()-lastReconnectionAttemptTime.getTime())/1000;
				// Reconnects only while automatic reconnect is on, the link is down and at least
				// reconnectWaitInterval seconds have passed; the disconnected event is fired
				// before each attempt.
				if ( doReconnect && services.getLifeCycleService().isConnected() == false && deltaSecs >= reconnectWaitInterval) {
						services.getAdminEventPublicationService().fireDisconnected();
						services.getLifeCycleService().doTryConnect();
						lastReconnectionAttemptTime = new Date();
				} 
				try	{
					// A quarter of the interval: the default of 5 seconds gives a 1250 ms poll, so
					// a drop is retried between 5 and about 6.25 seconds after the last attempt.
					Thread.sleep(reconnectWaitInterval * 1000 / 4);
				} catch (InterruptedException ex) {
					// do nothing
				}
			}

		} finally {
			// Stops the listener manager however the loop exits, including on an uncaught
			// exception from setup.
			if(fxApiListenerManager != null) fxApiListenerManager.shouldStop();
		}
    }
    	

    /**
     * Port 0 carries subscription and connection commands; port 1 carries price-rung updates,
     * which are applied through the helper, and their errors are logged, not propagated.
     */
    @Override
    public void processTuple(int port, Tuple t) 
	{
    	if ( port == 0 ) {
    		doAction(t);
    	} else 
        if ( port == 1 ) {
    		try	{
    			RungSchemaHelper.addPriceRungs(t);
    		} catch (Exception e) {
    			// Uses services, so a port 1 tuple that arrives before run has initialized them is
    			// not handled through this path.
    			services.getLoggingService().error(e.getLocalizedMessage());
    		}
        } else {
    		this.logger.error(getDisplayName()+": processTuple received tuple from unknown input port " + port + "tuple: " + t);
    	}
    }

	// lower case, commands are looked up case-insensitively
	private static Set<String> validCommands = new HashSet<>(Arrays.asList(
		 new String[] {"subscribe", "unsubscribe", "subscribeall", "unsubscribeall", "connect", "disconnect"}));
	
    /**
     * Matches the command case-insensitively and dispatches it; every exception, including the
     * null-id check, is caught and reported as a Rejected subscription status carrying the
     * original tuple.
     */
    private void doAction(Tuple tuple) {
    	try	{
    		String command = SubscriptionsSchemaHelper.getCommand(tuple);
    		// A null command is rejected with the same status as an unknown one, and nothing is
    		// thrown.
    		if (command == null || ! validCommands.contains(command.toLowerCase())) {
    			statusService.sendStatus(StatusService.StatusType.Subscription, tuple.toString(true), "Rejected", 
    					String.format("Invalid Command: '%s', valid values are '%s', '%s', '%s', '%s'", command, "subscribe", "unsubscribe", "subscribeAll", "unsubscribeAll"), tuple);
    		} else {
        		if ( command.equalsIgnoreCase("subscribe") ) {
        			// Subscribe is the only command whose client subscription id is checked here;
        			// the throw is caught below and turned into a Rejected status with this
        			// message.
        			if ( tuple.isNull("ClientSubscriptionId") ) {
        				throw new StreamBaseException("ClientSubscriptionId Can not be null");
        			}

        			services.getSubscriptionService().subscribe(tuple);
        			
        		} else
        		if ( command.equalsIgnoreCase("unsubscribe") ) {
        			services.getSubscriptionService().unsubscribe(tuple);
            	} else 	
            	if ( command.equalsIgnoreCase("subscribeAll") ) {
            		services.getSubscriptionService().subscribeAll(tuple);        			
            	} else
            	if ( command.equalsIgnoreCase("unsubscribeAll") ) {
            		services.getSubscriptionService().unsubscribeAll(tuple);
            	} else
            	if ( command.equalsIgnoreCase("connect") ) {
            		// Only re-enables automatic reconnection; the connection itself is made by the
            		// next run-loop pass once the wait interval has elapsed.
            		doReconnect = true;
            	} else
            	if ( command.equalsIgnoreCase("disconnect") ) {
            		// Turns off automatic reconnection first, so the run loop does not reconnect
            		// right after this disconnect.
            		doReconnect = false;
					if ( services.getLifeCycleService().isConnected() ) {
						services.getAdminEventPublicationService().doDisconnect();
						services.getAdminEventPublicationService().fireDisconnected();
					}             		
            	}
        	}
    	} catch (Exception e) {
    		// Logged at debug only, because the failure is already reported downstream as a status
    		// tuple.
    		logger.debug(getName(), e);
    		statusService.sendStatus(StatusService.StatusType.Subscription, tuple.toString(true), "Rejected", e.getMessage(), tuple);
    	}
	}

	/**
	 * Emits a Resumed status only if suspend was called at least once before.
	 */
	@Override
	public void resumed() {
		if (suspendCount > 0) {
            final String info = "Adapter has been resumed";
            this.sendSuspendResumeEventTuple(getName(), "Resumed", info);
            services.getLoggingService().info(info);
		}
	}

	/**
	 * Sends the Suspended status before the platform marks the adapter suspended, because
	 * outputTuple drops tuples once isSuspended is true.
	 */
	public void suspend() {
        final String info = "Adapter is being suspended";
        this.sendSuspendResumeEventTuple(getName(), "Suspended", info);
        services.getLoggingService().info(info);
        this.suspendCount++;
	}

    /**
     * Central output path for all four ports: while suspended, tuples are dropped silently;
     * otherwise they are stamped with a handoff time and queued asynchronously.
     */
    public void outputTuple( Tuple t, int port ) {
    	if ( ! this.isSuspended() ) {
    		// The debug log numbers ports from one, so port 2 appears as port 3.
    		if (debugging) services.getLoggingService().info(String.format("Sending tuple on port %d downstream: %s", port+1, t.toString(true)));
    		try {
    			QuotesTopSchemaHelper.populateHandoffTime(t);
    			sendOutputAsync(port, t);
    		} catch (StreamBaseException e) {
    			logger.error(this.displayName + ": Exception sending output to port " + port, e);
    		}
    	}
    }

    /**
     * Counting each quote here lets the run loop tell a quiet but connected feed from an active
     * one at each heartbeat.
     */
    public void sendQuotesTuple(Tuple quotesTuple) {
    	this.quotesSend.incrementAndGet();
    	this.outputTuple(quotesTuple, 2);
    }

    public void sendSubscriptionEndedTuple(Tuple adminTuple) {
    	this.outputTuple(adminTuple, 3);
    }

    public void sendSubscriptionStatusTuple(Tuple adminTuple) {
    	this.outputTuple(adminTuple, 1);
    }

    
    public FxApiManager getFxApiManager() {
    	return this.fxApiManager;
    }
    
    public AdapterServices getServices() { 
    	return this.services;
    }
    
    /**
     * This adapter handles only market data, so the trade-side members of DBAdapter throw instead
     * of returning services.
     */
    @Override
	public AdapterTradeServices getTradeServices() {
    	throw new UnsupportedOperationException("Operation getTradeServices is not supported by the DB Market Data Adapter");
	}

	@Override
	public Logger log() {
		return this.logger;
	}
	
	public void setAutobahnPropertiesFileName(String autobahnPropertiesFileName) {
		this.autobahnPropertiesFileName = autobahnPropertiesFileName;
	}
	
	public String getAutobahnPropertiesFileName() {
		return this.autobahnPropertiesFileName;
	}
	
	public double getDefaultTradableAmount() {
		return this.defaultTradableAmount;
	}
	
	public void setDefaultTradableAmount(double defaultTradableAmount) {
		this.defaultTradableAmount = defaultTradableAmount;
	}
	
	public int getReconnectWaitInterval() {
		return this.reconnectWaitInterval;
	}
	
    public void setReconnectWaitInterval(int interval) {
		this.reconnectWaitInterval = interval;
    }

    public int getWorkerThreadCount() {
		return this.workerThreadCount;
	}
	
    public void setWorkerThreadCount(int tc) {
		this.workerThreadCount = tc;
    }

	public int getQuoteCacheSize() {
		return quoteCacheSize;
	}
	
	public void setQuoteCacheSize(int quoteCacheSize) {
		this.quoteCacheSize = quoteCacheSize;
	}
	
	public int getQuoteTimeout()
	{
		return quoteTimeout;
	}

	public void setQuoteTimeout(int quoteTimeout)
	{
		this.quoteTimeout = quoteTimeout;
	}
	
	public String getGlobalId() {
    	return this.globalId;
    }
    
    public void setGlobalId(String globalId) {
    	this.globalId = globalId;
    }
    
    public String getInitialSubscriptionsFile() {
    	return this.initialSubscriptionsFile;
    }
    
    public void setInitialSubscriptionsFile(String initialSubscriptionsFile) {
    	this.initialSubscriptionsFile = initialSubscriptionsFile;
    }

    public LogLevel getLogLevel() { 
    	return this.logLevel; 
    }
    public void setLogLevel(LogLevel level) {
    	this.logLevel = level;
    }
    
    public boolean getIncludeLatencyData() {
    	return this.includeLatencyData; 
    }
    public void setIncludeLatencyData(boolean includeLatencyData) {
    	this.includeLatencyData = includeLatencyData; 
    }


	@Override
	public void sendTradeResultTuple(Tuple tradeResultTuple) {
		throw new UnsupportedOperationException("Operation sendTradeResultTuple is not supported by the DB Market Data Adapter");
	}

	@Override
	public void sendStatusTuple(Tuple statusTuple) {
		this.outputTuple(statusTuple, 0);		
	}

	/**
	 * Builds the status tuple from output schema 0, so it needs typecheck to have set that schema;
	 * tuple errors are logged, not thrown.
	 */
	public void sendSuspendResumeEventTuple(String object, String action, String info) {
		try {
			Tuple t = getOutputSchema(0).createTuple();
			MarketDataStatusSchemaHelper.populateTuple(t, StatusService.StatusType.SuspendResume.toString(), object, action, info, null);
			this.sendStatusTuple(t);
	    } 
	    catch (TupleException e) {
	    	services.getLoggingService().error("Error sending status tuple: "+ e.toString());
   		}
	}
	
	/**
	 * Builds the status tuple from the request, so the subscription details travel with the status
	 * event.
	 */
	public void sendSubscriptionEventTuple(Tuple request, String action, String info) {
		try {
			Tuple t = MarketDataStatusSchemaHelper.createTuple(request);
			MarketDataStatusSchemaHelper.populateTuple(t, StatusService.StatusType.Subscription.toString(), getName(), action, info, request);
			this.sendStatusTuple(t);
	    } 
	    catch (TupleException e) {
	    	services.getLoggingService().error("Error sending status tuple: "+ e.toString());
   		}
	}
	

	/**
	 * Debugging mode skips the license check, fakes input schemas in typecheck and keeps the run
	 * loop alive regardless of shouldRun.
	 */
	private boolean debugging = false;
	public boolean isDebugging() {
		return debugging;
	}

	public void setDebugging(boolean debugging) {
		this.debugging = debugging;
	}

	/**
	 * Only read by the run loop; setting it true ends the loop on its next pass.
	 */
	private boolean stopDebugging = false;
	public boolean isStopDebugging() {
		return stopDebugging;
	}

	public void setStopDebugging(boolean stopDebugging) {
		this.stopDebugging = stopDebugging;
	}

	// for testing
	public static void main(String[] args) {
		// Standalone harness: it configures the adapter, starts run on a plain thread, sends a
		// price-rung update, waits up to 120 seconds on the connection notifier, sends two
		// subscriptions, then runs for 300 seconds before shutting down.
		DBMarketDataAdapter adapter = null;
		try {
			adapter = new DBMarketDataAdapter();
			adapter.setDebugging(true);
			adapter.setLogLevel(LogLevel.TRACE);

			adapter.setAutobahnPropertiesFileName("E:/work/project/streambase/frameworks/trading-system/fx/venues/db/FxApi.properties");
			adapter.setDefaultTradableAmount(100000);
			adapter.setGlobalId("JTK1");
			adapter.typecheck();
			adapter.init();

			new Thread(adapter).start();

			Thread.sleep(1000);

			boolean testSubscriptions = false;
			if ( testSubscriptions ) {
				adapter.testSubscriptions();
			}			

			// send price rungs event
			Tuple priceRungTuple = PriceRungSchemaHelper.getSchema().createTuple();
			priceRungTuple.setString("Ccy1", "USD");
			priceRungTuple.setString("Ccy2", "BRL");
			priceRungTuple.setList("BidRungs", Arrays.asList(new String[] {"1000000",  "4000000",  "7000000", "10000000"}));		
			priceRungTuple.setList("AskRungs", Arrays.asList(new String[] {"1000000",  "4000000",  "7000000", "10000000"}));		
			adapter.processTuple(1, priceRungTuple);
			
			// Waits on the connection manager's notifier so subscriptions go out after the
			// connection comes up, or after the 120-second timeout.
			Object o = ConnectionManager.getNotifier();
			synchronized (o) {
				try {
					o.wait(120000);
				} catch (InterruptedException e) {
				}
			}

			// send subscription
			Tuple subscriptionTuple = SubscriptionsSchemaHelper.createTuple();
			// The same tuple is cleared and reused, so no field from the previous request leaks
			// into the next one.
			subscriptionTuple.clear();
			subscriptionTuple.setField("Command", "subscribe");
			subscriptionTuple.setField("CcyPair", "USDBRL");
			subscriptionTuple.setField("Variant", "Forward");
			subscriptionTuple.setField("ClientSubscriptionId", "R-3-1359671777985");
			subscriptionTuple.setField("Side", "BS");
			subscriptionTuple.setField("NearTenor", "1W");
			subscriptionTuple.setField("TradingCcy", "USD");

			adapter.processTuple(0, subscriptionTuple);


			subscriptionTuple.clear();
			subscriptionTuple.setField("Command", "subscribe");
			subscriptionTuple.setField("CcyPair", "USDBRL");
			subscriptionTuple.setField("Variant", "NDF");
			subscriptionTuple.setField("ClientSubscriptionId", "R-3-1359671777985");
			subscriptionTuple.setField("Side", "BS");
			subscriptionTuple.setField("NearTenor", "1M");
			subscriptionTuple.setField("TradingCcy", "USD");

			adapter.processTuple(0, subscriptionTuple);

			Thread.sleep(300000);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs even after an exception, so the connection is closed and the run loop is told to
		// stop.
		if (adapter != null)  {
			adapter.shutdown();
			adapter.stopDebugging = true;
		}

	}

	/**
	 * Sends a series of subscription tuples, adding or correcting one field at a time, so each
	 * validation path in the subscription service is hit and reported as a rejection or an
	 * acceptance.
	 */
	private void testSubscriptions() 
			throws Exception {
		// send test calls to get some exceptions and a few uncommon cases covered
		Tuple t = SubscriptionsSchemaHelper.createTuple();
		// An empty tuple has a null command, so it takes the invalid-command rejection path.
		processTuple(0, t);				
		
		t.setField("Command", "xxx");
		processTuple(0, t);				
		t.setField("Command", "subscribe");
		processTuple(0, t);				
		
		t.setField("Variant", "xxx");
		processTuple(0, t);				
		
		t.setField("Variant", "spot");
		processTuple(0, t);				
		t.setField("CcyPair", "EUR");
		processTuple(0, t);				

		t.setField("CcyPair", "eurusd");
		processTuple(0, t);				
		t.setField("CcyPair", "EURUSD");
		
		// Each clear starts a new variant from only the command, pair and variant fields; the
		// following lines then add tenor, currency and side values one by one.
		t.clear();
		t.setField("Command", "subscribe");
		t.setField("CcyPair", "EURUSD");
		t.setField("Variant", "spot");
		processTuple(0, t);				
		
		t.clear();
		t.setField("Command", "subscribe");
		t.setField("CcyPair", "EURUSD");
		t.setField("Variant", "forward");
		processTuple(0, t);				
		t.setField("NearTenor", "xxx");
		processTuple(0, t);				

		t.setField("NearTenor", "O");
		processTuple(0, t);				

		
		t.clear();
		t.setField("Command", "subscribe");
		t.setField("CcyPair", "EURUSD");
		t.setField("Variant", "swap");
		processTuple(0, t);				
		t.setField("NearTenor", "xxx");
		processTuple(0, t);				
		t.setField("NearTenor", "O");
		processTuple(0, t);				
		t.setField("FarTenor", "xxx");
		processTuple(0, t);				
		t.setField("FarTenor", "O");
		processTuple(0, t);				
		t.setField("TradingCcy", "X");
		processTuple(0, t);				
		t.setField("TradingCcy", "eur");
		processTuple(0, t);				
		t.setField("TradingCcy", "EUR");
		processTuple(0, t);				
		
		t.clear();
		t.setField("Command", "subscribe");
		t.setField("CcyPair", "EURUSD");
		t.setField("Variant", "customSpot");
		processTuple(0, t);				
		t.setField("NearTenor", "xxx");
		processTuple(0, t);				
		t.setField("NearTenor", "O");
		processTuple(0, t);
		t.setField("TradingCcy", "X");
		processTuple(0, t);				
		t.setField("TradingCcy", "eur");
		processTuple(0, t);				
		t.setField("TradingCcy", "EUR");
		processTuple(0, t);				
		t.setField("Side", "xxx");
		processTuple(0, t);						
		t.setField("Side", "B");
		processTuple(0, t);						
		
		t.clear();
		t.setField("Command", "subscribe");
		t.setField("CcyPair", "EURUSD");
		t.setField("Variant", "customForward");
		processTuple(0, t);				
		t.setField("NearTenor", "xxx");
		processTuple(0, t);				
		t.setField("NearTenor", "O");
		processTuple(0, t);
		t.setField("FarTenor", "xxx");
		processTuple(0, t);				
		t.setField("FarTenor", "O");
		processTuple(0, t);				
		t.setField("TradingCcy", "X");
		processTuple(0, t);				
		t.setField("TradingCcy", "eur");
		processTuple(0, t);				
		t.setField("TradingCcy", "EUR");
		processTuple(0, t);				
			
		t.clear();
		t.setField("Command", "subscribe");
		t.setField("CcyPair", "EURUSD");
		t.setField("Variant", "CustomSwap");
		processTuple(0, t);				
		t.setField("NearTenor", "xxx");
		processTuple(0, t);				
		t.setField("NearTenor", "O");
		processTuple(0, t);
		t.setField("FarTenor", "xxx");
		processTuple(0, t);				
		t.setField("FarTenor", "O");
		processTuple(0, t);				
		t.setField("TradingCcy", "X");
		processTuple(0, t);				
		t.setField("TradingCcy", "eur");
		processTuple(0, t);				
		t.setField("TradingCcy", "EUR");
		processTuple(0, t);				
		
		t.clear();
		t.setField("Command", "subscribe");
		t.setField("CcyPair", "EURUSD");
		t.setField("Variant", "CustomSpotRolls");
		processTuple(0, t);				
		t.setField("HistSpot", 0.0);
		processTuple(0, t);				
		t.setField("HistSpot", 1.23);
		processTuple(0, t);				
		t.setField("TradingCcy", "X");
		processTuple(0, t);				
		t.setField("TradingCcy", "eur");
		processTuple(0, t);				
		t.setField("TradingCcy", "EUR");
		processTuple(0, t);				
		t.setField("Side", "xxx");
		processTuple(0, t);						
		t.setField("Side", "B");
		processTuple(0, t);						
		t.setField("OutrightTenor", "xxx");
		processTuple(0, t);				
		t.setField("OutrightTenor", "O");
		processTuple(0, t);				
	}    
}
