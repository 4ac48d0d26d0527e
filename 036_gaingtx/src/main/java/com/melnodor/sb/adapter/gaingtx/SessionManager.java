/*
 * Connects one StreamBase input adapter and its matching output adapter to one Forexster API
 * session. A static map keyed by the input adapter's fully qualified name holds one manager per
 * input adapter; the input adapter creates it, and an output adapter is attached later through
 * setOutputAdapter. Tuples arriving on the output adapter's ports go through processTuple to
 * command, subscription, trading and firm feed handlers that call the API. API callbacks for
 * connection status, market data, trades, executions and async order events become tuples sent
 * asynchronously on the input adapter's ports. Execution reports are cached by sequence number
 * until an acknowledge command arrives, and the session disconnects and unregisters only after
 * both adapters have shut down.
 */
package com.melnodor.sb.adapter.gaingtx;

import com.forexster.api.ApiException;
import com.forexster.api.ConnectionStatus;
import com.forexster.api.ConnectionStatusListener;
import com.forexster.api.ExecutionHandler;
import com.forexster.api.ExecutionReport;
import com.forexster.api.FIXCompatibleProperties;
import com.forexster.api.FeedApi;
import com.forexster.api.FirmFeedApi;
import com.forexster.api.FirmFeedApiFactory;
import com.forexster.api.ForexsterApi;
import com.forexster.api.MarketDataEntry;
import com.forexster.api.MarketDataListener;
import com.forexster.api.MarketParameters;
import com.forexster.api.OrderListener;
import com.forexster.api.TradeListener;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.gaingtx.input.GainGTXInputAdapter;
import com.melnodor.sb.adapter.gaingtx.output.GainGTXOutputAdapter;
import com.melnodor.sb.adapter.gaingtx.schemas.AsyncOrderStatusSchema;
import com.melnodor.sb.adapter.gaingtx.schemas.CommandSchema;
import com.melnodor.sb.adapter.gaingtx.schemas.ExecReportSchema;
import com.melnodor.sb.adapter.gaingtx.schemas.FirmFeedAPISchema;
import com.melnodor.sb.adapter.gaingtx.schemas.MarketDataSchema;
import com.melnodor.sb.adapter.gaingtx.schemas.SharedSchemas;
import com.melnodor.sb.adapter.gaingtx.schemas.StatusSchema;
import com.melnodor.sb.adapter.gaingtx.schemas.SubscriptionSchema;
import com.melnodor.sb.adapter.gaingtx.schemas.TradingSchema;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.util.Version;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;

public class SessionManager implements ConnectionStatusListener, MarketDataListener, TradeListener, ExecutionHandler
{
	/**
	 * Registry of live managers, keyed by the input adapter's fully qualified name. It is
	 * concurrent because adapters from different threads can look up, add and remove entries.
	 */
	static private ConcurrentMap<String, SessionManager>	managers;
	
	private GainGTXOutputAdapter 							outAdapter;
	private GainGTXInputAdapter 							inAdapter;
	private ForexsterApi 									api;
	private FirmFeedApiFactory             					firmFeedFactory;
	/**
	 * Set by connect and cleared by disconnect. It is volatile because commands and API callbacks
	 * can run on different threads. While it is true, connect skips its retry loop.
	 */
	private volatile boolean 								isConnected = false;
	/**
	 * Set only when the input adapter is suspended. While it is true, connect does nothing and
	 * every event sink drops its event instead of emitting a tuple, so events received during
	 * suspension are lost rather than queued.
	 */
	private volatile boolean 								isInAdapterSuspended = false;
	/**
	 * These two flags let shutdown wait until both adapters have stopped before it disconnects and
	 * unregisters the session.
	 */
	private volatile boolean 								isInAdapterShutdown = false;
	private volatile boolean 								isOutAdapterShutdown = false;
	/**
	 * Captured once in the constructor from the input adapter, so later changes to that adapter's
	 * log level or profiling setting are not picked up here.
	 */
	private final boolean 									isInAdapterReportingProfilingData;
	private final boolean									isInAdapterDebugEnabled;
	/**
	 * These are not final because the output adapter is attached after construction, and
	 * setOutputAdapter fills them in. Until then they stay false.
	 */
	private boolean 										isOutAdapterReportingProfilingData;
	private boolean 										isOutAdapterDebugEnabled;
	private final LinkedBlockingQueue<Tuple> 				outgoingQueue = new LinkedBlockingQueue<Tuple>();
	/**
	 * Firm feed handles keyed by makeFirmFeedKey(symbol, key). Firm feed commands can reach only
	 * the feeds registered here, and disconnect empties the map.
	 */
	ConcurrentMap<String, FirmFeedApi> 						firmFeeds = new ConcurrentHashMap<String, FirmFeedApi>();
	/**
	 * Execution reports from onExecution, keyed by sequence number. Each report waits here until
	 * ackReport removes and acknowledges it, or until emitting its tuple fails.
	 */
	private final ConcurrentMap<Long, ExecutionReport>		reportsToAcknowledge = new ConcurrentHashMap<Long, ExecutionReport>();
	
	/**
	 * One listener is created for each async order. Each callback turns the server event into a
	 * tuple on the input adapter's async order status port, carrying the application's own order
	 * ID so the application can match events to its order.
	 */
	public static class MyOrderListener implements OrderListener {
		private final SessionManager mgr;
		/**
		 * The application's order ID, taken from the trading tuple, is used to correlate events
		 * until the server's order ID is known.
		 */
		private final String tempID;
		private String orderID;
		
		public MyOrderListener(SessionManager mgr, String tempID) {
			this.mgr = mgr;
			this.tempID = tempID;
		}
		
		@Override
		public void orderAccepted(ForexsterApi api, String symbol, String side, BigDecimal orderQty, BigDecimal cashOrderQty, BigDecimal limitPx, FIXCompatibleProperties props, String orderID) {
			// The GTX order ID is kept so that later messages can name it. In
			// orderStatusUnknown it is still null if no acceptance has arrived.
			this.orderID = orderID;
			try {
				Tuple t = AsyncOrderStatusSchema.Helper.tupleFromOrderAccepted(symbol, side, orderQty, cashOrderQty, limitPx, props, orderID, tempID);
				mgr.inAdapter.sendOutputAsync(mgr.inAdapter.getAsyncOrderStatusPort(), t);
			} catch (StreamBaseException e) {
				String msg = String.format("Error processing Order Accepted message from GTX; tempOrderID: %s, orderID: %s", tempID, orderID);
				// The full stack trace is logged only when debug logging is on. Otherwise only the
				// message is logged, so a failed callback never throws back into the API.
				if (mgr.inAdapter.logger.isDebugEnabled()) {
					mgr.inAdapter.logger.warn(msg, e);
				} else {
					mgr.inAdapter.logger.warn(msg + ": " + e.getLocalizedMessage());
				}
			}
		}

		@Override
		public void orderFrozen(ForexsterApi api, String symbol, String side,
				BigDecimal orderQty, BigDecimal cashOrderQty,
				BigDecimal limitPx, FIXCompatibleProperties props,
				String orderID, String text) {
			try {
				// Uses the order ID that the callback supplies rather than the stored field, so
				// this event does not depend on an earlier acceptance having arrived.
				Tuple t = AsyncOrderStatusSchema.Helper.tupleFromOrderFrozen(symbol, side, orderQty, cashOrderQty, limitPx, props, orderID, text);
				mgr.inAdapter.sendOutputAsync(mgr.inAdapter.getAsyncOrderStatusPort(), t);
			} catch (StreamBaseException e) {
				String msg = String.format("Error processing Order Frozen message from GTX; tempOrderID: %s, orderID: %s", tempID, orderID);
				if (mgr.inAdapter.logger.isDebugEnabled()) {
					mgr.inAdapter.logger.warn(msg, e);
				} else {
					mgr.inAdapter.logger.warn(msg + ": " + e.getLocalizedMessage());
				}
			}
		}

		@Override
		public void orderMatched(ForexsterApi api, String symbol, String side,
				BigDecimal orderQty, BigDecimal cashOrderQty,
				BigDecimal limitPx, FIXCompatibleProperties props,
				String orderID, Set<String> tradeIDs, BigDecimal cumAmt,
				BigDecimal cumCounterAmt, BigDecimal avgPx) {
			try {
				// Besides the order details, the tuple carries the matched trade IDs and the
				// cumulative amount, counter amount and average price the server reports.
				Tuple t = AsyncOrderStatusSchema.Helper.tupleFromOrderMatched(symbol, side, orderQty, cashOrderQty, limitPx, props, orderID, tradeIDs, cumAmt, cumCounterAmt, avgPx);
				mgr.inAdapter.sendOutputAsync(mgr.inAdapter.getAsyncOrderStatusPort(), t);
			} catch (StreamBaseException e) {
				String msg = String.format("Error processing Order Matched message from GTX; tempOrderID: %s, orderID: %s", tempID, orderID);
				if (mgr.inAdapter.logger.isDebugEnabled()) {
					mgr.inAdapter.logger.warn(msg, e);
				} else {
					mgr.inAdapter.logger.warn(msg + ": " + e.getLocalizedMessage());
				}
			}
		}

		@Override
		public void orderStatusUnknown(ForexsterApi api, String symbol,
				String side, BigDecimal orderQty, BigDecimal cashOrderQty,
				BigDecimal limitPx, FIXCompatibleProperties props) {
			try {
				// This callback receives no order ID, so the tuple uses the stored field together
				// with tempID to let the application identify which of its orders is in doubt.
				Tuple t = AsyncOrderStatusSchema.Helper.tupleFromOrderStatusUnknown(symbol, side, orderQty, cashOrderQty, limitPx, props, orderID, tempID);
				mgr.inAdapter.sendOutputAsync(mgr.inAdapter.getAsyncOrderStatusPort(), t);
			} catch (StreamBaseException e) {
				String msg = String.format("Error processing Order Status Unknown message from GTX; tempOrderID: %s, orderID: %s", tempID, orderID);
				if (mgr.inAdapter.logger.isDebugEnabled()) {
					mgr.inAdapter.logger.warn(msg, e);
				} else {
					mgr.inAdapter.logger.warn(msg + ": " + e.getLocalizedMessage());
				}
			}
		}
		
	}
	
	// Static Access
	//
	
	static
	{
		// The registry exists before any adapter can call addSessionManager.
		managers = new ConcurrentHashMap<String, SessionManager>();
	}
	
	/**
	 * Returns null when no manager is registered under the key, and callers must handle that case.
	 */
	public static SessionManager getSessionManager(String key)
	{
		if ( managers.containsKey(key))
		{
			return managers.get(key);
		}
		return null;
	}
	
	/**
	 * Builds and registers the manager for an input adapter. A second call for the same adapter
	 * name throws rather than replacing the existing session.
	 */
	public static SessionManager addSessionManager(GainGTXInputAdapter adapter) throws StreamBaseException
	{
		String adapterName = adapter.getFullyQualifiedName();
		if ( managers.containsKey(adapterName) )
		{
			throw new StreamBaseException(String.format("Adapter %s already has a SessionManager", adapterName) );
		}
		
		// Create the SessionManager
		SessionManager mgr = new SessionManager(adapter);
		
		// If init fails, the manager is never put in the map, so a failed adapter leaves no entry
		// behind and can try again.
		if (!mgr.init())
		{
			throw new StreamBaseException(String.format("Error creating SessionManager '%s | %s'. Adapter will not connect to GAIN GTX server.", adapterName, mgr.toString()));
		}
		
		adapter.logger.debug(String.format("Adding '%s | %s' to SessionManager map", adapterName, mgr.toString()));
		// Registration happens only after the API instance exists, so any manager found in the map
		// has a usable api field.
		managers.put(adapterName, mgr);
		return mgr;
	}
	
	/**
	 * A missing entry only logs a warning. That path is normal when shutdown has already removed
	 * the manager.
	 */
	public static void removeSessionManager(GainGTXInputAdapter adapter)
	{
		String adapterName = adapter.getFullyQualifiedName();
		if ( !managers.containsKey(adapterName) )
		{
			adapter.logger.warn(String.format("Adapter %s does not have a SessionManager", adapterName) );
			return;
		}
		// Logged before removal so that the message can still show which manager is being dropped.
		adapter.logger.debug(String.format("Removing '%s | %s' from SessionManager map", adapterName, managers.get(adapterName)));
		managers.remove(adapterName);
	}

	// Constructor
	//
	
	private SessionManager(GainGTXInputAdapter adapter)
	{
		// Only the input adapter is known here. outAdapter stays null until setOutputAdapter runs,
		// and every output-side path dereferences it.
		inAdapter = adapter;
		isInAdapterReportingProfilingData = adapter.getIsReportingProfilingData();
		isInAdapterDebugEnabled = adapter.logger.isDebugEnabled();
	}
	
	/**
	 * Merges connection settings from three sources, creates the API instance and registers this
	 * object as its connection listener. Returns false on any failure so that addSessionManager
	 * can reject the adapter.
	 */
	private boolean init()
	{
		try
		{
			 Properties props = new Properties();
			
			 // The config file is optional. A null or blank name skips it, and the properties
			 // start empty.
			 if (inAdapter.getConfigFile() != null && !inAdapter.getConfigFile().trim().isEmpty())
			 {		
				 InputStream configStream = inAdapter.getResourceContents(inAdapter.getConfigFile() );
				 // The stream is closed in the finally block, so a malformed file cannot leave it
				 // open. The IOException from load still propagates to the catch below.
				 try {
					 props.load(configStream);
				 } finally {
					 configStream.close();
				 }
			 }
			
			 // override with jvm props
			 Properties sysProps = System.getProperties();
			 // JVM system properties override the config file for these five keys only. Any other
			 // key comes solely from the file.
			 if (sysProps.containsKey("forexster.serverUrl"))
				props.put("forexster.serverUrl",sysProps.get("forexster.serverUrl"));
			 if (sysProps.containsKey("forexster.username"))
			 	props.put("forexster.username",sysProps.get("forexster.username"));
			 if (sysProps.containsKey("forexster.password"))
			 	props.put("forexster.password",sysProps.get("forexster.password"));
			 if (sysProps.containsKey("forexster.backoff.schedule"))
               props.put("forexster.backoff.schedule",sysProps.get("forexster.backoff.schedule"));
			 if (sysProps.containsKey("forexster.exit.if.cannot.reconnect"))
                  props.put("forexster.exit.if.cannot.reconnect",sysProps.get("forexster.exit.if.cannot.reconnect"));
			
             // override all with any nonempty property settings from layout
			 String url = inAdapter.getServerURL();
			 String user = inAdapter.getUserName();
			 String pwd = inAdapter.getPassword();
			 // Nonempty adapter parameters win over both earlier sources. For example, if the file
			 // gives URL A and the JVM gives URL B, an adapter URL of C is used, but a blank
			 // adapter URL leaves B in effect.
			 if (url != null && !url.trim().isEmpty())
				props.put("forexster.serverUrl",url);
			 if (user != null && !user.trim().isEmpty())
			 	props.put("forexster.username",user);
			 if (pwd != null && !pwd.trim().isEmpty())
			 	props.put("forexster.password",pwd);
			
			 //update settings in the input adapter UI
			 inAdapter.setServerURL(props.getProperty("forexster.serverUrl"));
			 inAdapter.setUserName(props.getProperty("forexster.username"));
			 inAdapter.setPassword(props.getProperty("forexster.password"));
	
	
	         // Create the application name
	         final String sAPIAppName = String.format("%s, %s", inAdapter.getAppName(), Version.INFO_LINE);
	
	         // Create the API instance
	         api = ForexsterApi.createInstance(sAPIAppName, props);
	         // Registering here routes every connection status change to connectionStatusChanged,
	         // including changes caused by connect and disconnect.
	         api.addConnectionStatusListener(this);
	         
	         // The factory is kept for the master switch commands and is exposed through
	         // getFirmFeedFactory.
	         firmFeedFactory = api.getFirmFeedApiFactory();
	         
	         return true;
		}
		catch ( ApiException e )
		{
			// An API failure returns false at once. The other three catches only log and then
			// reach the final return false.
			inAdapter.logger.error("Error creating Forexster API object", e);
			return false;
		} catch (ResourceNotFoundException e) {
			inAdapter.logger.error("Error locating adapter config file", e);
		} catch (IOException e) {
			inAdapter.logger.error("Error loading Java properties from adapter config file", e);
		} catch (StreamBaseException e) {
			inAdapter.logger.error("Error reading adapter config file", e);
		}
		
		return false;
	}
	
	// Public Methods
	//
	
	public void connect() throws StreamBaseException
	{
		// Tries up to reconnectRetries + 1 times, sleeping reconnectInterval seconds between
		// attempts, and sends a connect or connection-failed status tuple.
		if (isInAdapterDebugEnabled)
			inAdapter.logger.debug("SessionManager.connect()");
		
		// A suspended input adapter makes this call do nothing, with no status tuple and no
		// exception.
		if (isInAdapterSuspended)
			return;
		
		Exception mostRecentException = null;
		// For example, 2 retries give 3 attempts and at most 2 sleeps. Decrementing before each
		// attempt makes attempts reach 0 on the last try, which selects the give-up branch.
		int attempts = inAdapter.getReconnectRetries() + 1;
		while (attempts > 0 && !isConnected) {
			// Connect to the ForexsterAPI
			--attempts;
			isConnected = api.connect();
			
			if (!isConnected) {
				if (attempts > 0) {
					inAdapter.logger.warn(String.format("Connection attempt to GAIN GTX server %s has failed. Retrying in %d seconds.", inAdapter.getServerURL(), inAdapter.getReconnectInterval()));
					try {
						// The interval is in seconds and is converted here to milliseconds for
						// Thread.sleep.
						Thread.sleep(1000 * inAdapter.getReconnectInterval());
					} catch (InterruptedException e) {
						// The interrupt flag is restored before throwing, so the caller's thread
						// still sees the interruption.
						Thread.currentThread().interrupt();
						throw new StreamBaseException(String.format("Interrupted while waiting to reconnect to GAIN GTX server %s", inAdapter.getServerURL()), e);
					}
				} else {
					// The failure is reported on the status port first and then thrown. A failure
					// to emit the tuple is only logged, so the exception below is still thrown.
					String msg = String.format("Connection attempt to GAIN GTX server %s has failed, and the number of connection retries has been exceeded.", inAdapter.getServerURL());
					Tuple eventTuple = StatusSchema.Helper.tupleFromConnectionFailed(msg);
					try {
						inAdapter.sendOutputAsync(inAdapter.getStatusPort(), eventTuple);
					} catch (StreamBaseException e) {
						inAdapter.logger.error(String.format("Error sending connection error tuple to the Event port: %s", e.getMessage()), e);
					}

					throw new StreamBaseException(msg, mostRecentException);
				}
			}
		}
		
		// Also reached when the session was already connected, because the loop is skipped. In
		// that case a fresh connect tuple is still emitted.
		inAdapter.logger.info(String.format("Connected to GAIN GTX server %s", inAdapter.getServerURL()));
		Tuple t = StatusSchema.Helper.tupleFromConnectEvent(inAdapter.getServerURL());
		try
		{
			inAdapter.sendOutputAsync(inAdapter.getStatusPort(), t);
		}
		catch (StreamBaseException e)
		{
			inAdapter.logger.error(String.format("Error sending connect tuple to the Event port: %s", e.getMessage()), e);
		}
	}
	
	/**
	 * Does nothing if not connected. Otherwise it disconnects the API, forgets every firm feed
	 * handle and, unless the input adapter is suspended, sends a disconnect status tuple.
	 */
	public void disconnect()
	{
		inAdapter.logger.debug("SessionManager.disconnect()");
		if ( !isConnected )
			return;
		
		api.disconnect();
		isConnected = false;
		
		// The firm feed handles are dropped with the connection. Until feeds are added again, firm
		// feed commands fail with a not-found error.
		firmFeeds.clear();
		
		inAdapter.logger.info(String.format("Disconnected from GAIN GTX server %s", inAdapter.getServerURL()));
		// The connection is still closed while suspended; only the status tuple is skipped.
		if (isInAdapterSuspended)
			return;
		
		try
		{
			Tuple t = StatusSchema.Helper.tupleFromDisonnectEvent(inAdapter.getServerURL());
			inAdapter.sendOutputAsync(inAdapter.getStatusPort(), t);
		}
		catch (StreamBaseException e)
		{
			inAdapter.logger.error(String.format("Error sending disconnect tuple to the Status port: %s", e.getMessage()), e);
		}
	}
	
	/**
	 * Only suspending the input adapter changes behavior. For the output adapter this method just
	 * logs.
	 */
	public void suspend(Operator op)
	{
		String sMsg = String.format("SessionManager.suspend(%s)", op.getName());
		if (op instanceof GainGTXOutputAdapter)
			outAdapter.logger.debug(sMsg);
		else
		{
			inAdapter.logger.debug(sMsg);
			isInAdapterSuspended = true;
		}
	}
	
	/**
	 * Clears the suspend flag only for the input adapter. Events that arrived during suspension
	 * are not replayed.
	 */
	public void resume(Operator op)
	{
		String sMsg = String.format("SessionManager.resume(%s)", op.getName());
		if (op instanceof GainGTXOutputAdapter)
			outAdapter.logger.debug(sMsg);
		else
		{
			isInAdapterSuspended = false;
			inAdapter.logger.debug(sMsg);
		}
	}
	
	/**
	 * Marks the calling adapter as stopped. The second adapter to shut down, in either order,
	 * triggers disconnect and removal from the registry.
	 */
	public void shutdown(Operator op)
	{
		if (isOutAdapterDebugEnabled)
		{
			String sMsg = String.format("SessionManager.shutdown(%s)", op.getName());
			if (op instanceof GainGTXOutputAdapter)
				outAdapter.logger.debug(sMsg);
			else
				inAdapter.logger.debug(sMsg);
		}
		
		// Any operator that is not the input adapter counts as the output adapter.
		if (op instanceof GainGTXInputAdapter)
			isInAdapterShutdown = true;
		else
			isOutAdapterShutdown = true;
		
		// Disconnect runs before removal, so disconnect can still log through the input adapter
		// while the manager is registered.
		if (isInAdapterShutdown && isOutAdapterShutdown)
		{
			disconnect();
			removeSessionManager(inAdapter);
		}
	}
	
	/**
	 * Entry point for tuples on the output adapter's input ports. It needs setOutputAdapter to
	 * have run, because the port numbers and logger come from outAdapter.
	 */
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException
	{
		long lProcessingStartTime = 0;
		// The start time is taken before any work, so the receipt time stored for trading and firm
		// feed tuples includes the debug logging below.
		if (isOutAdapterReportingProfilingData)
		{
			lProcessingStartTime = System.nanoTime();
		}

		if (isOutAdapterDebugEnabled)
			outAdapter.logger.debug(String.format("SessionManager.processTuple(). Port %d, Tuple: %s", inputPort, tuple.toString()));
		
		// Routing compares port numbers. A tuple on a port that matches none of the four is
		// silently ignored.
		if ( inputPort == outAdapter.getCommandPort() )
			processCommand(tuple);
		else if ( inputPort == outAdapter.getSubscriptionsPort() )
			processSubscription(tuple);
		else if ( inputPort == outAdapter.getTradingPort() )
		{
			if (isOutAdapterReportingProfilingData) {
				outAdapter.setLastMessageReceiptTime(tuple, lProcessingStartTime);
			}
			processTrade(tuple);	
		}
		else if ( inputPort == outAdapter.getFirmFeedAPIPort() )
		{
			if (isOutAdapterReportingProfilingData) {
				outAdapter.setLastMessageReceiptTime(tuple, lProcessingStartTime);
			}
			processFirmFeed(tuple);	
		}
	}
	
	// Private Methods Forexster API Access
	//
	
	private void processCommand(Tuple tuple) throws StreamBaseException {
		// Command names are matched without regard to case, so "connect" and "CONNECT" behave the
		// same. An unknown name throws back to the caller.
		String sCmd = tuple.getString(CommandSchema.FIELDIDX_COMMAND);
		
		// Call the correct method
		if ( sCmd.compareToIgnoreCase(CommandSchema.Commands.CONNECT.toString()) == 0 ) {
			connect();
		}
		else if ( sCmd.compareToIgnoreCase(CommandSchema.Commands.DISCONNECT.toString()) == 0 ) {
			disconnect();
		}
		else if ( sCmd.compareToIgnoreCase(CommandSchema.Commands.GET_CONNECTION_STATUS.toString()) == 0 ) {
			getConnectionStatus();
		}
		else if ( sCmd.compareToIgnoreCase(CommandSchema.Commands.GET_ORDER_STATUS.toString()) == 0 ) {
			getOrderStatus(tuple);
		}
		else if ( sCmd.compareToIgnoreCase(CommandSchema.Commands.DOWNLOAD_TRADES.toString()) == 0 ) {
			downloadTrades(tuple);
		}
		else if ( sCmd.compareToIgnoreCase(CommandSchema.Commands.ACKNOWLEDGE_REPORT.toString()) == 0 ) {
			ackReport(tuple);
		}
		else if (sCmd.compareToIgnoreCase(CommandSchema.Commands.GET_MASTER_SWITCH_STATE.toString()) == 0) {
			reportMasterSwitchState();
		}
		else if (sCmd.compareToIgnoreCase(CommandSchema.Commands.SET_MASTER_SWITCH_STATE.toString()) == 0) {
			setMasterSwitchState(tuple);
		}
		else {
			throw new StreamBaseException("Unsupported command: " + sCmd);
		}
	}
	
	private void processTrade(Tuple t) throws StreamBaseException {
		// The type field selects the operation, again matched without regard to case. A null or
		// unknown type throws before the API is called.
		if (t.isNull(TradingSchema.FIELDIDX_TYPE))
			throw new StreamBaseException(String.format("Field %s must not be null", "type"));
		
		String sType = t.getString(TradingSchema.FIELDIDX_TYPE);
		if (0 == sType.compareToIgnoreCase(TradingSchema.OrderType.SEND_ORDER.toString()))
			processSendOrder(t);
		else if (0 == sType.compareToIgnoreCase(TradingSchema.OrderType.SEND_ORDER_ASYNC.toString())) {
			processSendOrderAsync(t);
		}
		else if (0 == sType.compareToIgnoreCase(TradingSchema.OrderType.CANCEL.toString()))
			processCancelOrder(t);
		else if (0 == sType.compareToIgnoreCase(TradingSchema.OrderType.CANCEL_ALL.toString()))
			processCancelAllOrders();
		else
			throw new StreamBaseException("Unrecognized trade type " + sType);
	}
	
	/**
	 * Validates a synchronous order, sends it and reports both the application's order ID and the
	 * server's order ID on the status port.
	 */
	private void processSendOrder(Tuple t) throws StreamBaseException {
		if (t.isNull(TradingSchema.FIELDIDX_ORDER_ID))
			throw new StreamBaseException(String.format("Field %s must not be null for %s operation", "orderID", TradingSchema.OrderType.SEND_ORDER.toString()));
		
		if ( t.isNull(TradingSchema.FIELDIDX_SYMBOL) )
			throw new StreamBaseException(String.format("Field %s must not be null for %s operation", "symbol", TradingSchema.OrderType.SEND_ORDER.toString()));

		if ( t.isNull(TradingSchema.FIELDIDX_SIDE) )
			throw new StreamBaseException(String.format("Field %s must not be null for %s operation", "side", TradingSchema.OrderType.SEND_ORDER.toString()));

		//tested above that orderID is not null
		String sAppOrderID = t.getString(TradingSchema.FIELDIDX_ORDER_ID);
		String symbol = t.getString(TradingSchema.FIELDIDX_SYMBOL);
		String side = t.getString(TradingSchema.FIELDIDX_SIDE);
		// The case-insensitive check accepts "buy" as well as "BUY", and the side string is passed
		// to the API exactly as received.
		if (side.compareToIgnoreCase(TradingSchema.Side.BUY.toString()) != 0
				&& side.compareToIgnoreCase(TradingSchema.Side.SELL.toString()) != 0)
			throw new StreamBaseException(String.format("Field %s: Expected a value of '%s' or '%s', got '%s' in %s operation", 
					"side", TradingSchema.Side.BUY.toString(), TradingSchema.Side.SELL.toString(), side, TradingSchema.OrderType.SEND_ORDER.toString()));
		boolean bQtyNull = t.isNull(TradingSchema.FIELDIDX_QTY);
		boolean bCashQtyNull = t.isNull(TradingSchema.FIELDIDX_CASH_QTY);
		// Exactly one of qty and cashQty must be set. The one that is set is sent, and the other
		// is passed as null.
		if (bQtyNull && bCashQtyNull)
			throw new StreamBaseException(String.format("One of %s or %s must not be null for %s operation", "qty", "cashQty", TradingSchema.OrderType.SEND_ORDER.toString()));
		if (!bQtyNull && !bCashQtyNull)
			throw new StreamBaseException(String.format("Only one of %s or %s must be non-null for %s operation", "qty", "cashQty", TradingSchema.OrderType.SEND_ORDER.toString()));
		BigDecimal qty = null;
		BigDecimal cashQty = null;
		// BigDecimal.valueOf uses the double's shortest decimal string, so 0.1 becomes 0.1 rather
		// than the long binary expansion that new BigDecimal(double) would give.
		if (!bQtyNull)
			qty = BigDecimal.valueOf(t.getDouble(TradingSchema.FIELDIDX_QTY));
		else
			cashQty = BigDecimal.valueOf(t.getDouble(TradingSchema.FIELDIDX_CASH_QTY));
		BigDecimal px = null;
		// A null price is sent to the API as null.
		if (!t.isNull(TradingSchema.FIELDIDX_PX))
			px = BigDecimal.valueOf(t.getDouble(TradingSchema.FIELDIDX_PX));
		
		String sProps = null;
		// The optional tag/value list is flattened into a single string by the shared helper
		// before it is sent.
		if (!t.isNull(TradingSchema.FIELDIDX_PROPS)) {
			List<?> props = t.getList(TradingSchema.FIELDIDX_PROPS);
			sProps = SharedSchemas.TagValueSchema.Helper.advancedPropsFromList(props);
		}
		
		try {
			// This call returns the server's order ID directly, so it can go into the order-sent
			// tuple at once.
			String gtxOrderID = api.sendOrder(symbol, side, qty, cashQty, px, sProps);
			Tuple orderSentTuple = StatusSchema.Helper.tupleFromOrderSent(sAppOrderID, gtxOrderID);
			inAdapter.sendOutputAsync(inAdapter.getStatusPort(), orderSentTuple);
		} catch (ApiException e) {
			// API failures are logged and not rethrown, so the tuple stream keeps running and no
			// order-sent tuple is emitted.
			outAdapter.logger.error(String.format("Unable to send order for tuple: %s", t.toString()), e);
		}
	}
	
	/**
	 * Same validation as processSendOrder, but the order is sent with a listener, and the server's
	 * order ID later arrives through MyOrderListener.orderAccepted.
	 */
	private void processSendOrderAsync(Tuple t) throws StreamBaseException {
		if (t.isNull(TradingSchema.FIELDIDX_ORDER_ID))
			throw new StreamBaseException(String.format("Field %s must not be null for %s operation", "orderID", TradingSchema.OrderType.SEND_ORDER_ASYNC.toString()));
		
		if ( t.isNull(TradingSchema.FIELDIDX_SYMBOL) )
			throw new StreamBaseException(String.format("Field %s must not be null for %s operation", "symbol", TradingSchema.OrderType.SEND_ORDER_ASYNC.toString()));

		if ( t.isNull(TradingSchema.FIELDIDX_SIDE) )
			throw new StreamBaseException(String.format("Field %s must not be null for %s operation", "side", TradingSchema.OrderType.SEND_ORDER_ASYNC.toString()));

		//tested above that orderID is not null
		String sAppOrderID = t.getString(TradingSchema.FIELDIDX_ORDER_ID);
		String symbol = t.getString(TradingSchema.FIELDIDX_SYMBOL);
		String side = t.getString(TradingSchema.FIELDIDX_SIDE);
		if (side.compareToIgnoreCase(TradingSchema.Side.BUY.toString()) != 0
				&& side.compareToIgnoreCase(TradingSchema.Side.SELL.toString()) != 0)
			throw new StreamBaseException(String.format("Field %s: Expected a value of '%s' or '%s', got '%s' in %s operation", 
					"side", TradingSchema.Side.BUY.toString(), TradingSchema.Side.SELL.toString(), side, TradingSchema.OrderType.SEND_ORDER_ASYNC));
		boolean bQtyNull = t.isNull(TradingSchema.FIELDIDX_QTY);
		boolean bCashQtyNull = t.isNull(TradingSchema.FIELDIDX_CASH_QTY);
		if (bQtyNull && bCashQtyNull)
			throw new StreamBaseException(String.format("One of %s or %s must not be null for %s operation", "qty", "cashQty", TradingSchema.OrderType.SEND_ORDER_ASYNC));
		if (!bQtyNull && !bCashQtyNull)
			throw new StreamBaseException(String.format("Only one of %s or %s must be non-null for %s operation", "qty", "cashQty", TradingSchema.OrderType.SEND_ORDER_ASYNC));
		BigDecimal qty = null;
		BigDecimal cashQty = null;
		if (!bQtyNull)
			qty = BigDecimal.valueOf(t.getDouble(TradingSchema.FIELDIDX_QTY));
		else
			cashQty = BigDecimal.valueOf(t.getDouble(TradingSchema.FIELDIDX_CASH_QTY));
		BigDecimal px = null;
		if (!t.isNull(TradingSchema.FIELDIDX_PX))
			px = BigDecimal.valueOf(t.getDouble(TradingSchema.FIELDIDX_PX));
		
		String sProps = null;
		if (!t.isNull(TradingSchema.FIELDIDX_PROPS)) {
			List<?> props = t.getList(TradingSchema.FIELDIDX_PROPS);
			sProps = SharedSchemas.TagValueSchema.Helper.advancedPropsFromList(props);
		}
		
		try {
			// Each async order gets its own listener holding the application's order ID, which is
			// how later async status tuples are correlated.
			api.sendOrder(symbol, side, qty, cashQty, px, sProps, new MyOrderListener(this, sAppOrderID));
			// Only the application's order ID is known at this point, so the status tuple reports
			// that the order was sent, without a server order ID.
			Tuple orderSentTuple = StatusSchema.Helper.tupleFromAsyncOrderSent(sAppOrderID);
			inAdapter.sendOutputAsync(inAdapter.getStatusPort(), orderSentTuple);
		} catch (ApiException e) {
			outAdapter.logger.error(String.format("Unable to send order for tuple: %s", t.toString()), e);
		}
	}
		
	/**
	 * Cancels one order. Only a null orderID is rejected here; an API refusal is logged rather
	 * than thrown.
	 */
	private void processCancelOrder(Tuple t) throws StreamBaseException {
		if ( t.isNull(TradingSchema.FIELDIDX_ORDER_ID) )
			throw new StreamBaseException(String.format("Field %s must not be null for %s operation", "orderID", TradingSchema.OrderType.CANCEL.toString()));
		
		// Here the orderID field is passed straight to api.cancel as the server's order ID, unlike
		// the send paths, where it holds the application's ID.
		String sGTXOrderID = t.getString(TradingSchema.FIELDIDX_ORDER_ID);
		try {
			api.cancel(sGTXOrderID);
		} catch (ApiException e) {
			outAdapter.logger.error(String.format("Unable to cancel order for tuple: %s", t.toString()), e.getLocalizedMessage());
		}
	}
	
	/**
	 * Forwards directly to the API with no status tuple.
	 */
	private void processCancelAllOrders() throws StreamBaseException {
		api.cancelAll();
	}
	
	/**
	 * Firm feed commands need type, symbol and key, and a feed registered under that symbol and
	 * key before any operation runs.
	 */
	private void processFirmFeed(Tuple t) throws StreamBaseException {
		if (t.isNull(FirmFeedAPISchema.FIELDIDX_TYPE))
			throw new StreamBaseException(String.format("Field %s must not be null", "type"));
		
		String sType = t.getString(FirmFeedAPISchema.FIELDIDX_TYPE);
		
		if ( t.isNull(FirmFeedAPISchema.FIELDIDX_SYMBOL) )
			throw new StreamBaseException(String.format("Tuples sent to the Firm Feed input port must specify a non-null value for field %s", "symbol"));
		if ( t.isNull(FirmFeedAPISchema.FIELDIDX_KEY) )
			throw new StreamBaseException(String.format("Tuples sent to the Firm Feed input port must specify a non-null value for field %s", "key"));
		String symbol = t.getString(FirmFeedAPISchema.FIELDIDX_SYMBOL);
		int key = t.getInt(FirmFeedAPISchema.FIELDIDX_KEY);
		
		// The feed lookup comes before the type dispatch, so a command for an unregistered feed
		// reports not-found even when its type is also unknown.
		FirmFeedApi ffa = firmFeeds.get(makeFirmFeedKey(symbol, key));
		if ( ffa == null ) {
			throw new StreamBaseException(String.format("FirmFeed for symbol '%s', key %d not found", symbol, key));
		}
		
		if (0 == sType.compareToIgnoreCase(FirmFeedAPISchema.OrderType.SET_SPOT_TIERS.toString()))
			processSetSpotTiers(t, ffa);
		else if (0 == sType.compareToIgnoreCase(FirmFeedAPISchema.OrderType.PUT_FEED_PROPERTIES.toString()))
			processPutFeedProps(t, ffa);
		else if (0 == sType.compareToIgnoreCase(FirmFeedAPISchema.OrderType.CLEAR_SPOT_TIERS.toString())) {
			ffa.clearSpotTiers();
		}
		else
			throw new StreamBaseException("Unrecognized Firm Feed command type " + sType);
	}
	
	/**
	 * Converts the sizes and prices lists to BigDecimal in their original order and passes them
	 * with the feed item number and optional value date to the feed.
	 */
	private void processSetSpotTiers(Tuple t, FirmFeedApi ffa) throws StreamBaseException {
		// to set spot tiers, sizes, prices and the feed item number must be non-null
		if (t.isNull(FirmFeedAPISchema.FIELDIDX_SIZES)) {
			throw new StreamBaseException(String.format("Firm Feed commands of type '%s' require the field '%s' to be non-null", FirmFeedAPISchema.OrderType.SET_SPOT_TIERS.toString(), "sizes"));
		}
		if (t.isNull(FirmFeedAPISchema.FIELDIDX_PRICES)) {
			throw new StreamBaseException(String.format("Firm Feed commands of type '%s' require the field '%s' to be non-null", FirmFeedAPISchema.OrderType.SET_SPOT_TIERS.toString(), "prices"));
		}
		if (t.isNull(FirmFeedAPISchema.FIELDIDX_FEED_ITEM_NUM)) {
			throw new StreamBaseException(String.format("Firm Feed commands of type '%s' require the field '%s' to be non-null", FirmFeedAPISchema.OrderType.SET_SPOT_TIERS.toString(), "feedItemNum"));
		}
		
		// get the values from the tuple
		List<BigDecimal> bigDecSizes = new ArrayList<BigDecimal>();
		// The list elements are read as Double, matching a list-of-double field, and each is
		// converted with BigDecimal.valueOf.
		List<?> sizes = t.getList(FirmFeedAPISchema.FIELDIDX_SIZES);
		for (Object obj : sizes) {
			Double d = (Double)obj;
			bigDecSizes.add(BigDecimal.valueOf(d));
		}
		
		List<BigDecimal> bigDecPrices = new ArrayList<BigDecimal>();
		List<?> prices = t.getList(FirmFeedAPISchema.FIELDIDX_PRICES);
		for (Object obj : prices) {
			Double d = (Double)obj;
			bigDecPrices.add(BigDecimal.valueOf(d));
		}
		
		int feedItemNum = t.getInt(FirmFeedAPISchema.FIELDIDX_FEED_ITEM_NUM);
		
		String sFeedValueDate = null;
		// The value date is optional. When it is present it becomes a yyyyMMdd string, and when it
		// is absent null is passed.
		if (!t.isNull(FirmFeedAPISchema.FIELDIDX_FEED_VALUE_DATE)) {
			Timestamp ts = t.getTimestamp(FirmFeedAPISchema.FIELDIDX_FEED_VALUE_DATE);
			sFeedValueDate = timestampToGTXDateString(ts);
		}
		
		ffa.setSpotTiers(bigDecSizes, bigDecPrices, feedItemNum, sFeedValueDate, null);
	}
	
	/**
	 * Applies each tag/value tuple in the list to the feed as a separate property.
	 */
	private void processPutFeedProps(Tuple t, FirmFeedApi ffa) throws StreamBaseException {
		if (t.isNull(FirmFeedAPISchema.FIELDIDX_PROPS)) {
			throw new StreamBaseException(String.format("Firm Feed commands of type '%s' require the field '%s' to be non-null", FirmFeedAPISchema.OrderType.PUT_FEED_PROPERTIES.toString(), "feedProperties"));
		}
		
		List<?> feedProps = t.getList(FirmFeedAPISchema.FIELDIDX_PROPS);
		// Properties are applied one at a time, so a null or incomplete entry partway through
		// throws after the earlier entries have already been applied.
		for (Object obj : feedProps) {
			if (obj == null) {
				throw new StreamBaseException(String.format("Firm Feed commands of type '%s' require the field '%s' to contain non-null tuples", FirmFeedAPISchema.OrderType.PUT_FEED_PROPERTIES.toString(), "feedProperties"));
			}
			Tuple feedProp = (Tuple)obj;
			if (feedProp.isNull(SharedSchemas.TagValueSchema.FIELDIDX_FIX_TAG) || feedProp.isNull(SharedSchemas.TagValueSchema.FIELDIDX_FIX_VAL)) {
				throw new StreamBaseException(String.format("Firm Feed commands of type '%s' require the field '%s' to contain non-null tuples with non-null values", FirmFeedAPISchema.OrderType.PUT_FEED_PROPERTIES.toString(), "feedProperties"));
			}
			String tag = feedProp.getString(SharedSchemas.TagValueSchema.FIELDIDX_FIX_TAG);
			String val = feedProp.getString(SharedSchemas.TagValueSchema.FIELDIDX_FIX_VAL);
			
			ffa.putFeedProperty(tag, val);
		}
	}
	
	/**
	 * All subscription handling is delegated to the schema helper, which receives this manager.
	 */
	private void processSubscription(Tuple t) throws StreamBaseException {
		SubscriptionSchema.Helper.subscribe(this, t);
	}
	
	/**
	 * Sends the current connection status with a null previous status. When the API returns no
	 * status, nothing is sent.
	 */
	private void getConnectionStatus() throws StreamBaseException {
		ConnectionStatus cs =  api.getConnectionStatus();
		if (cs != null) {
			Tuple t = StatusSchema.Helper.tupleFromConnectionStatus(cs, null);
			inAdapter.sendOutputAsync(inAdapter.getStatusPort(), t);
		}
	}
	
	/**
	 * Queries one order on a background thread and reports whether it is active, optionally
	 * including its execution reports, on the status port.
	 */
	private void getOrderStatus(Tuple t) throws StreamBaseException {
		if (t.isNull(CommandSchema.FIELDIDX_ORDERID))
			throw new StreamBaseException(String.format("Field %s must not be null when sending a command tuple of type %s", "orderID", CommandSchema.Commands.GET_ORDER_STATUS));
		final String sGTXOrderID = t.getString(CommandSchema.FIELDIDX_ORDERID);
		// A null includeExecRpts field counts as false.
		boolean bIncludeExecRpts = false;
		if (!t.isNull(CommandSchema.FIELDIDX_INCLUDE_EXEC_RPTS))
			bIncludeExecRpts = t.getBoolean(CommandSchema.FIELDIDX_INCLUDE_EXEC_RPTS);
		
		// The list is allocated only when reports are requested. Otherwise null is passed, which
		// tells the API call and the tuple helper that no reports are wanted.
		final ArrayList<com.forexster.api.ExecutionReport> reports = bIncludeExecRpts ? new ArrayList<ExecutionReport>() : null;
		
		// A new thread is started for each command, so the calling thread returns at once and the
		// result arrives later on the status port.
		new Thread(inAdapter.getShortDisplayName() + ": ORDER_STATUS Command Thread") {
			public void run() {
				// call might take a long time to return, so be in a separate thread
				// than the inbound one for this operator
				boolean bIsActive = false;
				try {
					// If the query throws, bIsActive stays false and a status tuple is still sent,
					// so the order then shows as inactive.
					bIsActive = api.orderStatus(sGTXOrderID, reports);
				} catch (ApiException e) {
					inAdapter.logger.error(String.format("Error getting order status using Command tuple '%s'", t.toString()), e);
				}
				// send out the data to our status port
				try {
					Tuple t = StatusSchema.Helper.tupleFromOrderStatus(sGTXOrderID, bIsActive, reports);
					inAdapter.sendOutputAsync(inAdapter.getStatusPort(), t);
				} catch (StreamBaseException e) {
					inAdapter.logger.error(String.format("Error sending order status using Command tuple '%s'", t.toString()), e);
				}
			}
		}.start();
	}
	
	/**
	 * Downloads trades on a background thread, either from a sequence number or for a trade date,
	 * and emits them as one tuple on the status port.
	 */
	private void downloadTrades(Tuple t) throws StreamBaseException {
		new Thread(inAdapter.getShortDisplayName() + ": DOWNLOAD_TRADES Command Thread") {
			public void run() {
				// call might take a long time to return, so be in a separate thread
				// than the inbound one for this operator
				long lSeqNum = 0;
				Timestamp tradeDate = null;
				ExecutionReport[] reports = null;
				
				try {
					// A non-null seqNum takes precedence, and tradeDate is read only when seqNum
					// is null. With both null, trades are downloaded from sequence number 0.
					if ( !t.isNull(CommandSchema.FIELDIDX_SEQNUM))
						lSeqNum = t.getLong(CommandSchema.FIELDIDX_SEQNUM);
					else if (!t.isNull(CommandSchema.FIELDIDX_TRADE_DATE))
						tradeDate = t.getTimestamp(CommandSchema.FIELDIDX_TRADE_DATE);
			
					if (tradeDate != null)
						reports = api.downloadTrades(timestampToGTXDateString(tradeDate));
					else
						reports = api.downloadTrades(lSeqNum);
				} catch (Exception e) {
					inAdapter.logger.error("Error downloading trades using Command tuple " + t.toString(), e);
					// Unlike getOrderStatus, a failed download emits nothing, so the only sign of
					// the failure is the log entry.
					return;
				}
				
				// send out the data to our status port
				try {
					Tuple tradesTuple = StatusSchema.Helper.tupleFromDownloadTrades(reports);
					inAdapter.sendOutputAsync(inAdapter.getStatusPort(), tradesTuple);
				} catch (StreamBaseException e) {
					inAdapter.logger.error("Error sending download trades tuple using Command tuple " + t.toString(), e);
				}
			}
		}.start();
	}
	
	/**
	 * Formats a timestamp as eight digits, yyyyMMdd. Date.getYear counts from 1900, so 1900 is
	 * added back to get the four-digit year. A null timestamp gives null.
	 */
	private String timestampToGTXDateString(Timestamp ts) {
		if (ts == null)
			return null;
		Date date = ts.toDate();
		// yyyyMMdd; Date months are zero-based
		return String.format("%04d%02d%02d", (date.getYear() + 1900), date.getMonth() + 1, date.getDate());
	}
	
	/**
	 * Acknowledges a cached execution report to the server by its sequence number, as emitted by
	 * onExecution.
	 */
	private void ackReport(Tuple t) throws StreamBaseException {
		if (t.isNull(CommandSchema.FIELDIDX_SEQNUM))
			throw new StreamBaseException(String.format("Field %s must not be null when sending a command tuple of type %s", "seqNum", CommandSchema.Commands.ACKNOWLEDGE_REPORT));
		long lSeqNum = t.getLong(CommandSchema.FIELDIDX_SEQNUM);
		// remove both finds and uncaches the report, so a second acknowledge for the same number
		// finds nothing and only logs a warning.
		ExecutionReport rpt = reportsToAcknowledge.remove(lSeqNum);
		if (rpt != null) {
			rpt.acknowledge();
		}
		else {
			outAdapter.logger.warn(String.format("Execution Report #%d not found in cache; could not send acknowledge of this report to GTX server.", lSeqNum));
		}
	}
	
	/**
	 * Reads the master switch from the firm feed factory and reports it on the status port.
	 */
	private void reportMasterSwitchState() throws StreamBaseException {
		Tuple t = StatusSchema.Helper.tupleFromGetFirmFeedMasterSwitchEnabled(firmFeedFactory.isMasterSwitchEnabled());
		inAdapter.sendOutputAsync(inAdapter.getStatusPort(), t);
	}
	
	/**
	 * A null state field, or a NullValueException while reading it, disables the master switch.
	 * Any other TupleException leaves the switch untouched.
	 */
	private void setMasterSwitchState(Tuple tuple) {
		boolean bEnableMasterSwitch = false;
		try {
			if (!tuple.isNull(CommandSchema.FIELDIDX_STATE)) {
				bEnableMasterSwitch = tuple.getBoolean(CommandSchema.FIELDIDX_STATE);
			}
		} catch(NullValueException e) {
			// leave the switch value false
		} catch (TupleException e) {
			outAdapter.logger.warn(String.format("Error getting value of %s field in tuple '%s'; Firm Feed master switch will not be set", "state", tuple.toString()));
			return;
		}
		// This point is reached with false whenever the state was missing, so an empty command
		// turns the switch off.
		firmFeedFactory.setMasterSwitchEnabled(bEnableMasterSwitch);
	}
	
	// Event Sinks
	//

	public void connectionStatusChanged(ForexsterApi source, ConnectionStatus prevStatus, ConnectionStatus newStatus)
	{
		// The change is always logged, even while suspended. Only the tuple is suppressed.
		inAdapter.logger.info(String.format("Connection status changed to %s from %s", newStatus, prevStatus));
		
		if (isInAdapterSuspended)
			return;
		
		try
		{
			Tuple t = StatusSchema.Helper.tupleFromConnectionStatus(newStatus, prevStatus);
			inAdapter.sendOutputAsync(inAdapter.getStatusPort(), t);
		}
		catch ( StreamBaseException e )
		{
			inAdapter.logger.error("Error sending Connection Status Changed tuple to port " + inAdapter.getStatusPort(), e);
		}
	}

	/**
	 * Converts each market data update into a tuple on the market data port, or drops it while the
	 * input adapter is suspended.
	 */
	public void marketDataChanged(ForexsterApi source, String requestedSymbol, String requestedBookProperties, MarketParameters marketParameters, List<MarketDataEntry> entries)
	{
		if (inAdapter.logger.isTraceEnabled()) {
			inAdapter.logger.trace(String.format("MarketDataChanged. Symbol: %s, Book Props: %s, MarketParams: %s, # Entries: %d", requestedSymbol, requestedBookProperties, marketParameters, entries.size()));
		}
		
		if (isInAdapterSuspended)
			return;
		
		try
		{
			long lReceiptTime = 0;
			// When profiling is on, the time between these two readings measures only the tuple
			// conversion, and it is stored on the tuple before sending.
			if (isInAdapterReportingProfilingData) {
				lReceiptTime = System.nanoTime();
			}
			
			Tuple t = MarketDataSchema.Helper.tupleFromMarketData(requestedSymbol, requestedBookProperties, marketParameters, entries);

			if (isInAdapterReportingProfilingData) {
				inAdapter.setLastMessageProcessingTime(t, lReceiptTime, System.nanoTime());
			}

			inAdapter.sendOutputAsync(inAdapter.getMarketDataPort(), t);
		}
		catch ( StreamBaseException e )
		{
			inAdapter.logger.error("Error processing MarketDataChanged event", e);
		}
	}

	/**
	 * Emits trade reports on the trade exec report port. bulkLoad is passed to the same helper
	 * used for firm feed executions, in the flag position.
	 */
	public void tradeReported(ForexsterApi source, ExecutionReport report, boolean bulkLoad)
	{
		if (inAdapter.logger.isDebugEnabled()) {
			inAdapter.logger.debug( String.format("TradeReported. bulkLoad: %s, ExecRpt: %s", bulkLoad, report.toString()) );
		}
		
		if (isInAdapterSuspended)
			return;
		
		try
		{
			long lReceiptTime = 0;
			if (isInAdapterReportingProfilingData) {
				lReceiptTime = System.nanoTime();
			}
			
			// The conversion happens before sending, so a conversion failure is caught and logged
			// without reaching the port.
			Tuple t = ExecReportSchema.Helper.tupleFromFirmFeedExecReport(report, bulkLoad);
			
			if (isInAdapterReportingProfilingData) {
				inAdapter.setLastMessageProcessingTime(t, lReceiptTime, System.nanoTime());
			}

			inAdapter.sendOutputAsync(inAdapter.getTradeExecReportPort(), t);
		}
		catch ( StreamBaseException e )
		{
			inAdapter.logger.error("Error processing TradeReported event", e);
		}
	}

	/**
	 * Emits firm feed executions on the firm feed exec report port and caches each one until the
	 * application acknowledges it through ACKNOWLEDGE_REPORT.
	 */
	public void onExecution(FeedApi feedApi, ExecutionReport report, boolean possDup)
	{
		if (inAdapter.logger.isDebugEnabled()) {
			inAdapter.logger.debug( String.format("OnExecution. possDup: %s, ExecRpt: %s", possDup, report.toString()) );
		}

		// While suspended, the method returns before caching, so such a report is neither emitted
		// nor acknowledged here.
		if (isInAdapterSuspended)
			return;
		
		 try
		{
			long lReceiptTime = 0;
			if (isInAdapterReportingProfilingData) {
				lReceiptTime = System.nanoTime();
			}

			// possDup is passed through to the tuple so the application can tell possible resends
			// apart.
			Tuple t = ExecReportSchema.Helper.tupleFromFirmFeedExecReport(report, possDup);

			if (isInAdapterReportingProfilingData) {
				inAdapter.setLastMessageProcessingTime(t, lReceiptTime, System.nanoTime());
			}

			// keep the report until the application acknowledges it
			reportsToAcknowledge.put(report.getSequenceNumber(), report);
			// The report is cached before the tuple is sent, so an acknowledge command reacting to
			// the tuple always finds it. A later report with the same sequence number replaces the
			// cached one.
			inAdapter.sendOutputAsync(inAdapter.getFirmFeedExecReportPort(), t);
		}
		catch ( StreamBaseException e )
		{
			inAdapter.logger.error("Error processing OnExecution event", e);
			// If the tuple could not be built or sent, the report is removed from the cache and
			// acknowledged at once, because the application never saw it and so can never acknowledge
			// it.
			reportsToAcknowledge.remove(report.getSequenceNumber(), report);
			report.acknowledge();
		}
	}
	
	// Firm Feed API Map Accessors
	//
	
	public void addFirmFeedApi(FirmFeedApi newApi, String symbol, int key) {
		// Keys combine symbol and key by plain concatenation. For example, symbol "EURUSD" with
		// key 3 gives "EURUSD3".
		String firmFeedKey = makeFirmFeedKey(symbol, key);
		// If a feed is already stored under the key, it is kept and newApi is ignored, so
		// re-adding never replaces an active feed.
		if (firmFeeds.get(firmFeedKey) == null) {
			firmFeeds.put(firmFeedKey, newApi);
		}
	}
	
	/**
	 * Returns the removed feed, or null if none was stored under that symbol and key.
	 */
	public FirmFeedApi removeFirmFeedApi(String symbol, int key) {
		return firmFeeds.remove(makeFirmFeedKey(symbol, key));
	}
	
	/**
	 * The same key function as processFirmFeed is used, so any feed found here is reachable by
	 * firm feed commands.
	 */
	public FirmFeedApi getFirmFeedApi(String symbol, int key) {
		return firmFeeds.get(makeFirmFeedKey(symbol, key));
	}
	
	/**
	 * The int key is appended to the symbol with no separator.
	 */
	private String makeFirmFeedKey(String symbol, int key) {
		return symbol + key;
	}
	
	// Accessors
	//
	
	public GainGTXInputAdapter getInputAdapter()
	{
		return inAdapter;
	}
	
	/**
	 * Attaches the output adapter and copies its profiling and debug settings. This must happen
	 * before processTuple or suspend is called for that adapter, since both dereference
	 * outAdapter.
	 */
	public void setOutputAdapter(GainGTXOutputAdapter adapter)
	{
		this.outAdapter = adapter;
		isOutAdapterReportingProfilingData = adapter.getIsReportingProfilingData();
		isOutAdapterDebugEnabled = adapter.logger.isDebugEnabled();
	}
	
	public GainGTXOutputAdapter getOutputAdapter()
	{
		return outAdapter;
	}
	
	public int getOutgoingQueueSize()
	{
		return outgoingQueue.size();
	}
	
	public ForexsterApi getAPI() {
		return api;
	}
	
	public FirmFeedApiFactory getFirmFeedFactory() {
		return firmFeedFactory;
	}
}
