/*
 * Connects to an Itch market-data server, logs in, and turns the server's messages into tuples on
 * up to seven output ports. A subscription input port lets callers change which currency pairs
 * stream. A SocketManager thread owns the socket: it reconnects on a fixed interval, splits the
 * byte stream into newline-terminated messages, and drives the chain onConnectionUp, login,
 * onLoginAccepted, instrument directory request and onInstrumentDirectoryReceived; that last step
 * makes the start-up subscriptions once and replays the recorded ones on each later directory. The
 * adapter's own run loop starts that thread and sends heartbeats while logged in.
 * SubscriptionManager records each subscribe and unsubscribe so reconnects and resumes can replay
 * them, while suspend has the server drop everything and makes sendOutput discard tuples.
 * typecheck must run before init, because it fixes the output port numbers and schemas that init
 * uses to build the reusable output tuples.
 */
package com.melnodor.sb.adapter.hotspotitch;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.hotspotitch.messages.CancelOrderMessage;
import com.melnodor.sb.adapter.hotspotitch.messages.ClientHeartbeat;
import com.melnodor.sb.adapter.hotspotitch.messages.EndOfSession;
import com.melnodor.sb.adapter.hotspotitch.messages.InstrumentDirectory;
import com.melnodor.sb.adapter.hotspotitch.messages.InstrumentDirectoryRequest;
import com.melnodor.sb.adapter.hotspotitch.messages.LoginRejected;
import com.melnodor.sb.adapter.hotspotitch.messages.LoginRequest;
import com.melnodor.sb.adapter.hotspotitch.messages.MarketDataSubscribeRequest;
import com.melnodor.sb.adapter.hotspotitch.messages.MarketDataUnsubscribeRequest;
import com.melnodor.sb.adapter.hotspotitch.messages.MarketSnapshotMessage;
import com.melnodor.sb.adapter.hotspotitch.messages.MarketSnapshotRequest;
import com.melnodor.sb.adapter.hotspotitch.messages.MessageBase;
import com.melnodor.sb.adapter.hotspotitch.messages.ModifyOrderMessage;
import com.melnodor.sb.adapter.hotspotitch.messages.NewOrderMessage;
import com.melnodor.sb.adapter.hotspotitch.messages.SequencedDataPacket;
import com.melnodor.sb.adapter.hotspotitch.messages.TickerMessage;
import com.melnodor.sb.adapter.hotspotitch.messages.TickerSubscribeRequest;
import com.melnodor.sb.adapter.hotspotitch.messages.TickerUnsubscribeRequest;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * <h1>TIBCO StreamBase Input Adapter for Hotspot Itch</h1>
 * 
 * <p>Receives market data from a Hotspot Itch server.</p>
 * 
 * <p>The Adapter:</p>
 * <ul>
 * <li>Connects to the Itch server at the host and port given in the properties, reconnecting when the connection drops.</li>
 * <li>Logs into the Itch server with the user name and password given in the properties.</li>
 * <li>Requests the instrument directory (the list of valid currency pairs) after login.</li>
 * <li>Subscribes to market and/or ticker data for the initial currency pairs (or "ALL") when the first instrument directory is received,
 * and re-subscribes after a reconnect.</li>
 * <li>Subscribes to, or unsubscribes from, market or ticker data for currency pairs received on the Subscription Input Port.</li>
 * <li>Sends heartbeats to the Itch server while logged in.</li>
 * </ul>
 * 
 * <h3>Input Ports</h3>
 * <p>Subscription Input Port (0), with fields isSubscribe (bool), isMarketData (bool) and currencyPairs (list of string).
 * Null isSubscribe and isMarketData default to true; a null or empty currencyPairs defaults to "ALL".</p>
 * 
 * <h3>Output Ports</h3>
 * <p>The Status Output Port is always present. The Instrument Directory, Market Snapshot, New Order, Modify Order,
 * Cancel Order and Ticker Output Ports follow in that order, each only if enabled in the properties.</p>
 */
public class HotspotItchInputAdapter extends InputAdapter implements Parameterizable, Runnable, AdapterConstants, AdapterLogger
{
	//-------------------------------------------------------
	// General Configuration
	//-------------------------------------------------------
	
	private String ADAPTER_NAME = "TIBCO StreamBase Input Adapter for Hotspot Itch";
	private String ADAPTER_SHORT_NAME = "Hotspot Itch Input";
	
	//-------------------------------------------------------
	// Property Fields
	//-------------------------------------------------------

	private String hostName;
	/**
	 * Raw Port Number property text. setPortNumberString and typecheck both parse it into
	 * portNumber, but only typecheck rejects text that is not an integer.
	 */
	private String portNumberString;
	private int portNumber;
	private String username;
	private String password;
	/**
	 * Seconds to wait between connection attempts. SocketManager sleeps reconnectInterval * 1000
	 * ms, so the default of 10 waits 10000 ms, and typecheck rejects any value below
	 * MIN_RECONNECT_INTERVAL.
	 */
	private int reconnectInterval;
	/**
	 * Seconds of send silence after which run sends a client heartbeat. Any send through
	 * SocketManager restarts the count.
	 */
	private int heartbeatInterval;
	
	private boolean subscribeToMarketDataAtStartup;
	private String initialMarketDataCurrencyPairs; 
	/**
	 * Filled by typecheck by splitting the trimmed property on commas, and only when
	 * subscribeToMarketDataAtStartup is true; processInitialSubscriptions iterates it under the
	 * same flag.
	 */
	String[] initialMarketDataCurrencyPairsArray;
	private boolean subscribeToTickerDataAtStartup;
	private String initialTickerDataCurrencyPairs; 
	/**
	 * Filled by typecheck the same way as the market data array, and only when
	 * subscribeToTickerDataAtStartup is true.
	 */
	String[] initialTickerDataCurrencyPairsArray;

	private String quoteSource;
	private String symbols;
	
	private boolean enableInstrumentDirectory;
	private boolean enableNewOrder;
	private boolean enableModifyOrder;
	private boolean enableCancelOrder;
	private boolean enableMarketSnapshot;
	private boolean enableTicker;

	private LogLevel logLevel = Operator.LogLevel.INFO;
	
	//-------------------------------------------------------
	// General Constants
	//-------------------------------------------------------

	private static final int MIN_RECONNECT_INTERVAL = 1;
	private static final int DEFAULT_RECONNECT_INTERVAL = 10;
	private static final int DEFAULT_HEARTBEAT_INTERVAL = 1;
	private static final int ONE_SECOND = 1000;
	private static final boolean DEFAULT_SUBSCRIBE_TO_MARKET_DATA_AT_STARTUP = true;
	private static final String DEFAULT_INITIAL_MARKET_DATA_CURRENCY_PAIRS = "ALL";
	private static final boolean DEFAULT_SUBSCRIBE_TO_TICKER_DATA_AT_STARTUP = true;
	private static final String DEFAULT_INITIAL_TICKER_DATA_CURRENCY_PAIRS = "ALL";

	//-------------------------------------------------------
	// Port Constants
	//-------------------------------------------------------

	private static final boolean DEFAULT_ENABLE_INSTRUMENT_DIRECTORY_PORT = true;
	private static final boolean DEFAULT_ENABLE_NEW_ORDER_PORT = true;
	private static final boolean DEFAULT_ENABLE_MODIFY_ORDER_PORT = true;
	private static final boolean DEFAULT_ENABLE_CANCEL_ORDER_PORT = true;
	private static final boolean DEFAULT_ENABLE_MARKET_SNAPSHOT_PORT = true;
	private static final boolean DEFAULT_ENABLE_TICKER_PORT = true;

	
	/**
	 * Only the subscription input port is fixed. typecheck assigns the output port numbers below
	 * by counting up from 0 over the enabled ports, so they shift when a port is turned off.
	 */
	private static final int SUBSCRIPTION_PORT = 0;
    /**
     * Set to 0 by typecheck, because the status port is the first one assigned and is always
     * present.
     */
    private int STATUS_PORT;
	private int INSTRUMENT_DIRECTORY_PORT;
	private int NEW_ORDER_PORT;
	private int MODIFY_ORDER_PORT;
	private int CANCEL_ORDER_PORT;
	private int MARKET_SNAPSHOT_PORT;
	private int TICKER_PORT;

	//-------------------------------------------------------
	// Schemas
	//-------------------------------------------------------
	
	private Schema subscribeInputSchema = null;
	/**
	 * Handles set as a side effect of createSubscribeInputSchema and read by
	 * processSubscriptionTuple to pull the three subscription fields.
	 */
	private Schema.Field subscribeIsSubscribeField = null;
	private Schema.Field subscribeIsMarketDataField = null;
	private Schema.Field subscribeCurrencyPairsField = null;

	private Schema instrumentDirectorySchema;
	private Schema marketSnapshotSchema;
	private Schema newOrderSchema;
	private Schema modifyOrderSchema;
	private Schema cancelOrderSchema;
	private Schema tickerSchema;

	/**
	 * One tuple per enabled output port, created once in init and refilled by populateTuple for
	 * every message, so each send reuses the same object. It stays null for a disabled port.
	 */
	private Tuple instrumentDirectoryTuple = null;
	private Tuple marketSnapshotTuple = null;
	private Tuple newOrderTuple = null;
	private Tuple modifyOrderTuple = null;
	private Tuple cancelOrderTuple = null;
	private Tuple tickerTuple = null;

	//-------------------------------------------------------
	// Runtime Fields
	//-------------------------------------------------------
	
	SocketManager socketManager = null;
	/**
	 * Currency pairs from the latest instrument directory. The socket thread replaces the contents
	 * while processTuple and processInitialSubscriptions read them, hence the synchronized
	 * wrapper.
	 */
	private final Set<String> validCurrencyPairs = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Emits status tuples; typecheck gives it output port STATUS_PORT and stores back the schema
	 * returned for that port.
	 */
	StatusPort statusPort = new StatusPort(0, this, this, true);
	/**
	 * Every status report in the adapter funnels through here, then through sendStatusTuple, to
	 * statusPort.onStatus.
	 */
	public void onStatus(StatusPort.StatusType type, String object, String action, String message)
	{
		sendStatusTuple(type, object, action, message);
	}
   	public Set<StatusPort.StatusType> getEventsOfInterest()
   	{
   		return null;
   	}

	/**
	 * Set when the server accepts the login and cleared on each new connection and at end of
	 * session. It gates heartbeats and dynamic subscriptions, and it is volatile because the
	 * socket thread writes it while the run loop and processTuple read it.
	 */
	private volatile boolean loggedIn = false;
	/**
	 * While true, sendOutput drops every tuple; suspend sets it and resumed clears it.
	 */
	private volatile boolean suspended = false;
	private Logger logger;
	/**
	 * Pairs listed in the latest market snapshot; order messages for other pairs are not emitted.
	 * The set starts empty, so order messages that arrive before the first snapshot are dropped.
	 */
	private Set<String> activeCurrencyPairs = new HashSet<String>();

	/**
	 * Value object used only to describe a subscription in the object field of rejection status
	 * tuples.
	 */
	private static class Subscription
	{
		/**
		 * Initial labels the start-up subscriptions taken from properties; Dynamic labels those
		 * arriving on the input port.
		 */
		private enum Type
		{
			Initial,
			Dynamic,
		}
		
		private Type type;
		private boolean isSubscribe;
		private boolean isMarketData;
		private List<String> currencyPairs;
		
		public Subscription(Type type, boolean isSubscribe, boolean isMarketData, List<String> currencyPairs)
		{
			this.type = type;
			this.isSubscribe = isSubscribe;
			this.isMarketData = isMarketData;
			this.currencyPairs = currencyPairs;
		}
		
		/**
		 * Renders for example Subscription{type: 'Dynamic', isSubscribe: 'true', isMarketData:
		 * 'false', currencyPairs: ['X, Y']}. All pairs share one pair of quotes because join
		 * separates them with ", ".
		 */
		@Override
		public String toString()
		{
			return String.format(
				"Subscription{type: '%s', isSubscribe: '%s', isMarketData: '%s', currencyPairs: ['%s']}",
				type, isSubscribe, isMarketData, join(currencyPairs));
		}
	}

	/**
	 * Keeps the net subscription state for each data kind so it can be replayed. Each map holds
	 * either per-pair true entries only, or an ALL=true entry followed by per-pair false
	 * exceptions, because ALL is put first right after a clear.
	 */
	private class SubscriptionManager
	{
		/**
		 * Insertion order is kept so that resubscribe sends ALL before its exceptions.
		 */
		private Map<String, Boolean> marketDataSubscriptions = new LinkedHashMap<String, Boolean>();
		private Map<String, Boolean> tickerSubscriptions = new LinkedHashMap<String, Boolean>();
		
		/**
		 * Synchronized on the manager itself, the same monitor resubscribe holds, so a replay
		 * never sees a half-applied change. Example for one map: subscribe ALL gives {ALL=true};
		 * unsubscribe X gives {ALL=true, X=false}; subscribe X again removes X; unsubscribe ALL
		 * empties the map.
		 */
		private synchronized void record(boolean isSubscribe, boolean isMarketData, String currencyPair)
		{
			Map<String, Boolean> map = isMarketData ? marketDataSubscriptions : tickerSubscriptions;
			
			// ALL replaces whatever was recorded, so earlier per-pair entries and exceptions are
			// discarded either way.
			if (currencyPair.equals("ALL"))
			{
				map.clear();
				if (isSubscribe)
				{
					map.put("ALL", true);
				}
			}
			else if (isSubscribe)
			{
				// A per-pair subscribe is recorded only while ALL is absent, because an ALL
				// subscription already covers the pair; under ALL it removes any false exception.
				if (!map.containsKey("ALL"))
				{
					map.put(currencyPair, isSubscribe);
				}
				else
				{
					map.remove(currencyPair);
				}
			}
			else
			{
				// A per-pair unsubscribe is stored as a false exception under ALL. Without ALL it
				// removes the pair's entry.
				if (map.containsKey("ALL"))
				{
					map.put(currencyPair, isSubscribe);
				}
				else
				{
					map.remove(currencyPair);
				}
			}
			
			dump();
		}
		
		private void dump()
		{
			if (!debugging)
				return;

			System.out.println(String.format("Current market data subscriptions: %s",
				marketDataSubscriptions.size() == 0 ? "<none>" : ""));
			for (String symbol : marketDataSubscriptions.keySet())
			{
				System.out.println(String.format("    %s: %s", symbol, marketDataSubscriptions.get(symbol)));
			}

			System.out.println(String.format("Current ticker subscriptions: %s",
				tickerSubscriptions.size() == 0 ? "<none>" : ""));
			for (String symbol : tickerSubscriptions.keySet())
			{
				System.out.println(String.format("    %s: %s", symbol, tickerSubscriptions.get(symbol)));
			}
		}
	}

	private SubscriptionManager subscriptionManager = new SubscriptionManager();
	
	/**
	 * Set by shutdown and polled by the SocketManager loop, which stops reconnecting once it sees
	 * true.
	 */
	private volatile boolean shuttingDown = false;

	//-------------------------------------------------------
	// Itch server event handlers
	//-------------------------------------------------------
	
	protected void onConnectionUp(String name)
	{
		// Called on the socket thread each time a connection opens. It reports the open
		// connection, then clears loggedIn before logging in, since a fresh connection carries no
		// session; without the reset, login would skip sending the request after a reconnect.
		sendStatus(StatusPort.StatusType.Connection, name, StatusPort.ACTION_OPEN,
			String.format("Connection to %s is open", name));
		try
		{
			loggedIn = false;
			login(username, password);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void onConnectionDown(String name, String reason)
	{
		// The reason is the exception message, or a fixed text when the server ended the stream;
		// it is both logged and sent as a status tuple.
		String message = String.format("Connection to %s is closed: %s", name, reason);
		warn(message);
		sendStatus(StatusPort.StatusType.Connection, name, StatusPort.ACTION_CLOSED, message);
	}
	
	public void sendStatus(StatusPort.StatusType type, String object, String action, String message)
	{
		onStatus(type, object, action, message);
	}
	
	public void onLoginAccepted()
	{
		// Runs on the socket thread once the login is accepted. Asking for the instrument
		// directory here starts the subscription step, because subscriptions are made only when a
		// directory arrives.
		loggedIn = true;
		sendStatus(StatusPort.StatusType.Login, username, StatusPort.ACTION_LOGGED_IN,
			String.format("Logged in to Hotspot Itch server account '%s'", username));
		
		try
		{
			socketManager.send(new InstrumentDirectoryRequest());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// Keep track of the first instrument directory we receive so that we can tell when we need to re-subscribe.
	private boolean firstSubscribe = true;
	
	/**
	 * Replaces the valid-pair set under its lock, so a contains call on the synchronized set never
	 * sees it half cleared. It then forwards the directory if its port is on, and either makes the
	 * start-up subscriptions on the first directory or replays the recorded ones on each later
	 * directory, which follows a re-login.
	 */
	public void onInstrumentDirectoryReceived(InstrumentDirectory msg) throws Exception
	{
		InstrumentDirectory instrumentDirectory = msg;
		
		// Save the list of valid currency pairs so that we can validate subscription requests
		synchronized (validCurrencyPairs)
		{
			validCurrencyPairs.clear();
			validCurrencyPairs.addAll(instrumentDirectory.getCurrencyPairs());
		}
		
		if (enableInstrumentDirectory)
		{
			msg.populateTuple(instrumentDirectoryTuple);
			sendOutput(INSTRUMENT_DIRECTORY_PORT, instrumentDirectoryTuple);
		}
		
		if (firstSubscribe)
		{
			firstSubscribe = false;
			processInitialSubscriptions();
		}
		else
		{
			// We're inside a re-connect.
			resubscribe();
		}
	}
	
	public void onEndOfSession()
	{
		// Clearing loggedIn stops heartbeats, and processSubscriptionTuple rejects tuples until a
		// new login is accepted.
		loggedIn = false;
	}
	
	protected void onMessageReceived(String s)
	{
		// Entry point for each newline-terminated message split off by onBytesRead, on the socket
		// thread. Every s still ends with its '\n', which is why the debug texts cut the last
		// character. Any parsing or handling exception is logged here, and the next message is
		// processed normally.
		try
		{
			// Parse the server message string into domain-specific object
			MessageBase msg = MessageBase.parse(s);
			byte messageType = msg.getType();

			// Handle the message according to its type
			switch (messageType)
			{
				case LOGIN_ACCEPTED: // Login accepted
					debug(String.format("Login accepted packet received: '%s'", s.substring(0, s.length() - 1)));
					onLoginAccepted();
					break;
				case LOGIN_REJECTED: // Login rejected
					// A rejection is only reported. loggedIn stays false, so no heartbeats go out,
					// and login is sent again only when a new connection opens.
					String message = String.format("Login to Hotspot Itch server with User Name '%s' rejected: '%s'",
						username, ((LoginRejected)msg).getReason());
					warn(message);
					onStatus(StatusPort.StatusType.Login, username, StatusPort.ACTION_REJECTED, message);
					break;
				case SEQUENCED_DATA_PACKET: // Sequenced data packet
					debug(String.format("Sequenced data packet received: '%s'", s.substring(0, s.length() - 1)));
					// An end-of-session packet comes in as a sequenced data packet; every other
					// payload goes to onSequencedDataPacket by type.
					if (msg instanceof EndOfSession)
						onEndOfSession();
					else
						onSequencedDataPacket(((SequencedDataPacket)msg).getPayload());
					break;
				case INSTRUMENT_DIRECTORY: // Instrument directory
					debug(String.format("Instrument directory received: '%s'", s.substring(0, s.length() - 1)));
					onInstrumentDirectoryReceived((InstrumentDirectory)msg);
					break;
				case SERVER_HEARTBEAT: // Server heartbeat
					debug(String.format("Server heartbeat received: '%s'", s.substring(0, s.length() - 1)));
					break;
				case ERROR_NOTIFICATION: // Error notification
					// Drops the first character and the last two, the last being the newline
					// terminator, and trims the rest to form the explanation.
					String explanation = s.substring(1, s.length() - 2).trim();
					message = String.format("Error notification packet received: '%s'", explanation);
					onStatus(StatusPort.StatusType.ProtocolError, null, StatusPort.ACTION_ERROR_NOTIFICATION_RECEIVED, message);
					debug(message);
					break;
				default:
					info(String.format("Unrecognized message received: '%s'", s.substring(0, s.length() - 1)));
					break;
			}
		}
		catch (Exception e)
		{
			error(String.format("Error parsing message from Hotspot Itch server: '%s'", s),e);
		}
	}
	
	public void onSequencedDataPacket(MessageBase msg)
	{
		// Routes one payload to its output port. A market snapshot also replaces
		// activeCurrencyPairs, which then filters new, modify and cancel order messages; ticker
		// messages are not filtered. Nothing is sent for a disabled port, and a failure on one
		// message is printed without stopping later ones.
		try
		{
			byte messageType = msg.getType();

			// Handle each kind of Itch message according to its type
			switch (messageType)
			{
				case MARKET_SNAPSHOT_MESSAGE: // Market snapshot
					debug("Market snapshot message received");
					// Keep track of the subscribed currency pairs
					MarketSnapshotMessage marketSnapshotMessage = (MarketSnapshotMessage)msg;

					// The whole set is replaced rather than merged, so a pair missing from the
					// latest snapshot stops passing the order filters.
					activeCurrencyPairs = marketSnapshotMessage.getCurrencyPairs();
					
					if (enableMarketSnapshot)
					{
						marketSnapshotMessage.populateTuple(marketSnapshotTuple);
						sendOutput(MARKET_SNAPSHOT_PORT, marketSnapshotTuple);
					}
					break;
				case NEW_ORDER_MESSAGE: // New order
					debug("New order message received");
					if (enableNewOrder)
					{
						NewOrderMessage newOrderMessage = (NewOrderMessage)msg;
						// Only output new order messages if they belong to a subscribed currency pair
						if (activeCurrencyPairs.contains(newOrderMessage.getCurrencyPair()))
						{
							newOrderMessage.populateTuple(newOrderTuple);
							sendOutput(NEW_ORDER_PORT, newOrderTuple);
						}
					}
					break;
				case MODIFY_ORDER_MESSAGE: // Modify order
					debug("Modify order message received");
					if (enableModifyOrder)
					{
						ModifyOrderMessage modifyOrderMessage = (ModifyOrderMessage)msg;
						// Only output modify order messages if they belong to a subscribed currency pair
						if (activeCurrencyPairs.contains(modifyOrderMessage.getCurrencyPair()))
						{
							modifyOrderMessage.populateTuple(modifyOrderTuple);
							sendOutput(MODIFY_ORDER_PORT, modifyOrderTuple);
						}
					}
					break;
				case CANCEL_ORDER_MESSAGE: // Cancel order
					debug("Cancel order message received");
					if (enableCancelOrder)
					{
						CancelOrderMessage cancelOrderMessage = (CancelOrderMessage)msg;
						// Only output cancel order messages if they belong to a subscribed currency pair
						if (activeCurrencyPairs.contains(cancelOrderMessage.getCurrencyPair()))
						{
							cancelOrderMessage.populateTuple(cancelOrderTuple);
							sendOutput(CANCEL_ORDER_PORT, cancelOrderTuple);
						}
					}
					break;
				case TICKER_MESSAGE: // Ticker
					debug("Ticker message received");
					if (enableTicker)
					{
						((TickerMessage)msg).populateTuple(tickerTuple);
						sendOutput(TICKER_PORT, tickerTuple);
					}
					break;
				default:
					break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Run Initial Subscriptions
	private void processInitialSubscriptions()
	{
		// Runs once, on the first instrument directory. The market data and ticker lists are each
		// checked against validCurrencyPairs, with ALL always accepted. A list containing any
		// invalid pair is rejected whole with one status tuple, and nothing from it is sent or
		// recorded, while the other list is still processed.
		try
		{
			if (subscribeToMarketDataAtStartup)
			{
				List<String> invalidCurrencyPairs = new LinkedList<String>();
				for (String currencyPair : initialMarketDataCurrencyPairsArray)
				{
					// "ALL" is a special case, allow it
					if (!validCurrencyPairs.contains(currencyPair) && !currencyPair.equals("ALL"))
						invalidCurrencyPairs.add(currencyPair);
				}
				
				if (invalidCurrencyPairs.size() > 0)
				{
					statusPort.onStatus(
						StatusPort.StatusType.Subscription,
						new Subscription(Subscription.Type.Initial, true, true, Arrays.asList(initialMarketDataCurrencyPairsArray)).toString(),
						StatusPort.ACTION_REJECTED,
						String.format(
							"Invalid currency pair(s): '%s'", join(invalidCurrencyPairs)));
					// Do not return. Process any remaining subscriptions.				
				}
				else
				{
					// Each request is recorded right after it is sent so a reconnect can replay
					// it. One snapshot request for ALL follows, and snapshots are what fill
					// activeCurrencyPairs.
					for (String currencyPair : initialMarketDataCurrencyPairsArray)
					{
						socketManager.send(new MarketDataSubscribeRequest(currencyPair));
						subscriptionManager.record(true, true, currencyPair);
					}

					// Request market snapshot
					socketManager.send(new MarketSnapshotRequest("ALL"));
				}
			}

			if (subscribeToTickerDataAtStartup)
			{
				List<String> invalidCurrencyPairs = new LinkedList<String>();
				for (String currencyPair : initialTickerDataCurrencyPairsArray)
				{
					// "ALL" is a special case, allow it
					if (!validCurrencyPairs.contains(currencyPair) && !currencyPair.equals("ALL"))
						invalidCurrencyPairs.add(currencyPair);
				}
				
				if (invalidCurrencyPairs.size() > 0)
				{
					statusPort.onStatus(
						StatusPort.StatusType.Subscription,
						new Subscription(Subscription.Type.Initial, true, false, Arrays.asList(initialTickerDataCurrencyPairsArray)).toString(),
						StatusPort.ACTION_REJECTED,
						String.format(
							"Invalid currency pair(s): '%s'", join(invalidCurrencyPairs)));
					// Do not return. Process any remaining subscriptions.
				}
				else
				{
					// Ticker subscriptions request no snapshot; only the market data branch does.
					for (String currencyPair : initialTickerDataCurrencyPairsArray)
					{
						socketManager.send(new TickerSubscribeRequest(currencyPair));
						subscriptionManager.record(true, false, currencyPair);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Resubscribe to all subscribed currency pairs
	private void resubscribe()
	{
		// Holding the manager's lock keeps record from changing the maps mid-iteration. Entries go
		// out in insertion order, so under ALL the ALL subscribe comes before the false
		// exceptions, which are sent as unsubscribes. The ALL snapshot request goes out even when
		// no market data is recorded.
		synchronized (subscriptionManager)
		{
			subscriptionManager.dump();

			try
			{
				// Re-subscribe to market data
				for (String currencyPair : subscriptionManager.marketDataSubscriptions.keySet())
				{
					boolean isSubscribe = subscriptionManager.marketDataSubscriptions.get(currencyPair);
					socketManager.send(isSubscribe ? new MarketDataSubscribeRequest(currencyPair) : new MarketDataUnsubscribeRequest(currencyPair));
				}

				// Request market snapshot
				socketManager.send(new MarketSnapshotRequest("ALL"));

				// Re-subscribe to ticker data
				for (String currencyPair : subscriptionManager.tickerSubscriptions.keySet())
				{
					boolean isSubscribe = subscriptionManager.tickerSubscriptions.get(currencyPair);
					socketManager.send(isSubscribe ? new TickerSubscribeRequest(currencyPair) : new TickerUnsubscribeRequest(currencyPair));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	
	//-------------------------------------------------------
	// Implementation of InputAdapter API
	//-------------------------------------------------------
	
	public HotspotItchInputAdapter()
	{
		setPortHints(1, 0);
		setShortDisplayName(ADAPTER_SHORT_NAME);
		setDisplayName(ADAPTER_NAME);

		// The setters give each property its default, so an unset adapter subscribes to ALL for
		// both data kinds with every output port enabled.
		setReconnectInterval(DEFAULT_RECONNECT_INTERVAL);
		setHeartbeatInterval(DEFAULT_HEARTBEAT_INTERVAL);

		setSubscribeToMarketDataAtStartup(DEFAULT_SUBSCRIBE_TO_MARKET_DATA_AT_STARTUP);
		setInitialMarketDataCurrencyPairs(DEFAULT_INITIAL_MARKET_DATA_CURRENCY_PAIRS);

		setSubscribeToTickerDataAtStartup(DEFAULT_SUBSCRIBE_TO_TICKER_DATA_AT_STARTUP);
		setInitialTickerDataCurrencyPairs(DEFAULT_INITIAL_TICKER_DATA_CURRENCY_PAIRS);

		setEnableInstrumentDirectory(DEFAULT_ENABLE_INSTRUMENT_DIRECTORY_PORT);
		setEnableNewOrder(DEFAULT_ENABLE_NEW_ORDER_PORT);
		setEnableModifyOrder(DEFAULT_ENABLE_MODIFY_ORDER_PORT);
		setEnableCancelOrder(DEFAULT_ENABLE_CANCEL_ORDER_PORT);
		setEnableMarketSnapshot(DEFAULT_ENABLE_MARKET_SNAPSHOT_PORT);
		setEnableTicker(DEFAULT_ENABLE_TICKER_PORT);
	}
	
	public URL getIconResource(IconKind iconType)
	{
		// Icons are looked up beside this class on the classpath; any other kind gets null.
		switch (iconType)
		{
			case CANVAS_OVERLAY_ICON:
				return getClass().getResource("hotspot-itch24x24.png");
			case PALETTE_ICON_LARGE:
				return getClass().getResource("hotspot-itch32x32.png");
			case PALETTE_ICON_SMALL:
				return getClass().getResource("hotspot-itch16x16.png");
			default:
				return null;
		}
	}

	public PortCounts getPortCounts()
		throws TypecheckException
	{
		// One subscription input port, plus the output ports counted by getEnabledOutputPortCount.
		return new PortCounts(1, getEnabledOutputPortCount());
	}
	
	/**
	 * Count the number of optional output ports that are enabled. This count includes 1 required port.
	 * @return count
	 */
	private int getEnabledOutputPortCount()
	{
		// Example: with every flag on this gives 1 + 6 = 7; with only the ticker on, 2.
		return
			1 + // Required Output Port
			(enableInstrumentDirectory ? 1 : 0) +
			(enableNewOrder ? 1 : 0) +
			(enableModifyOrder ? 1 : 0) +
			(enableCancelOrder ? 1 : 0) +
			(enableMarketSnapshot ? 1 : 0) +
			(enableTicker ? 1 : 0);
	}
	
	/**
	 * Validates properties in GUI order and throws on the first bad one, then checks the input
	 * schema and assigns output port numbers and schemas. It also fills portNumber and the
	 * currency-pair arrays used at runtime, so it must run before init and before the
	 * SocketManager starts.
	 */
	public void typecheck()
		throws TypecheckException
	{
		//--------------------------------------------------------
		// Process properties in order, as they appear in the GUI.
		//--------------------------------------------------------
		
		if (!isDebugging() && !LicenseHolder.allowFeature("Hotspot Itch adapter"))
        {
            // Reached only outside debugging mode, when the license feature is not allowed.
            throw new TypecheckException(getLocation(), "A license is required to use the " + ADAPTER_NAME);
        }

		if (isEmpty(hostName))
			throw new PropertyTypecheckException(this, "hostName", "A valid Host Name or IP address must be supplied");
		
		if (isEmpty(portNumberString))
			throw new TypecheckException(getLocation(), "A valid Port Number must be supplied");
		try
		{
			// Re-parsed here because setPortNumberString ignores parse failures and leaves
			// portNumber unchanged.
			portNumber = Integer.parseInt(portNumberString);
		}
		catch (NumberFormatException e)
		{
			throw new PropertyTypecheckException(this, "portNumberString", String.format("Invalid Port Number '%s'", portNumberString));
		}
		AdapterUtil.validateIPPortNumber(portNumber, this, "portNumberString");

		if (isEmpty(username))
			throw new TypecheckException(getLocation(), "A valid User Name must be supplied");

		if (subscribeToMarketDataAtStartup)
		{
			if (initialMarketDataCurrencyPairs == null)
				initialMarketDataCurrencyPairs = "";

			initialMarketDataCurrencyPairs = initialMarketDataCurrencyPairs.trim();
			// Splits on commas and any spaces around them: " X , Y " trims to "X , Y" and yields
			// [X, Y]. An empty property splits to one empty string, so the length() test catches
			// it, not the array length.
			initialMarketDataCurrencyPairsArray = initialMarketDataCurrencyPairs.split("\\s*,\\s*");
			if (initialMarketDataCurrencyPairs.length() == 0 || initialMarketDataCurrencyPairsArray.length == 0)
				throw new PropertyTypecheckException(this, "initialMarketDataCurrencyPairs", String.format(
					"When subscribing to market data at start-up, specify one or more currency pairs or '%s', but not both",
					"ALL"));
			List<String> invalidCurrencyPairs = new LinkedList<String>();
			for (String currencyPair : initialMarketDataCurrencyPairsArray)
			{
				// ALL may only stand alone; [ALL, X] is rejected at once rather than listed among
				// invalid pairs.
				if (currencyPair.equals("ALL"))
				{
					if (initialMarketDataCurrencyPairsArray.length > 1)
						throw new PropertyTypecheckException(this, "initialMarketDataCurrencyPairs", String.format(
							"When subscribing to market data at start-up, specify one or more currency pairs or '%s', but not both",
							"ALL"));
				}
				try
				{
					MessageBase.validateCurrencyPair(currencyPair);
					if (currencyPair.equals("ALL") && initialMarketDataCurrencyPairsArray.length > 1)
						; // Don't add to invalidCurrencyPairs;
				}
				catch (Exception e)
				{
					// The exception text is collected instead of the pair, so every bad pair is
					// reported in a single message.
					invalidCurrencyPairs.add(e.getMessage());
				}
			}
			if (invalidCurrencyPairs.size() > 0)
				throw new PropertyTypecheckException(this, "initialMarketDataCurrencyPairs",
					String.format("Invalid Initial Market Data Currency Pair(s): %s",
					join(invalidCurrencyPairs)));
		}
		
		if (subscribeToTickerDataAtStartup)
		{
			if (initialTickerDataCurrencyPairs == null)
				initialTickerDataCurrencyPairs = "";

			initialTickerDataCurrencyPairs = initialTickerDataCurrencyPairs.trim();
			// Same splitting and empty-property rule as for market data.
			initialTickerDataCurrencyPairsArray = initialTickerDataCurrencyPairs.split("\\s*,\\s*");
			if (initialTickerDataCurrencyPairs.length() == 0 || initialTickerDataCurrencyPairsArray.length == 0)
				throw new PropertyTypecheckException(this, "initialTickerDataCurrencyPairs", String.format(
					"When subscribing to ticker data at start-up, specify one or more currency pairs or '%s', but not both",
					"ALL"));
			List<String> invalidCurrencyPairs = new LinkedList<String>();
			for (String currencyPair : initialTickerDataCurrencyPairsArray)
			{
				if (currencyPair.equals("ALL"))
				{
					if (initialTickerDataCurrencyPairsArray.length > 1)
						throw new PropertyTypecheckException(this, "initialTickerDataCurrencyPairs", String.format(
							"When subscribing to ticker data at start-up, specify one or more currency pairs or '%s', but not both",
							"ALL"));
				}
				try
				{
					// Each failing pair adds its exception text; all of them are reported together
					// below.
					MessageBase.validateCurrencyPair(currencyPair);
				}
				catch (Exception e)
				{
					invalidCurrencyPairs.add(e.getMessage());
				}
			}
			if (invalidCurrencyPairs.size() > 0)
				throw new PropertyTypecheckException(this, "initialTickerDataCurrencyPairs",
					String.format("One or more Initial Ticker Data Currency Pairs are invalid: %s",
					join(invalidCurrencyPairs, ", ")));
		}

		// Example: 0 is rejected, and 1 is the smallest accepted value.
		if (reconnectInterval < MIN_RECONNECT_INTERVAL)
		{
			throw new PropertyTypecheckException(this, "reconnectInterval",
				String.format("The minimum reconnect interval is %d second%s",
					MIN_RECONNECT_INTERVAL, (MIN_RECONNECT_INTERVAL == 1 ? "" : "s")));
		}
		
		//--------------------------------------------------------
		// Input schema and ports
		//--------------------------------------------------------

		subscribeInputSchema = debugging ? createSubscribeInputSchema("") : getInputSchema(0 /* input port number */);

		// In debugging mode the expected schema is also used as the input schema, so the
		// comparison passes. Outside it, this call sets the field handles that
		// processSubscriptionTuple reads, and the strict comparison makes the port's schema match
		// the one they come from.
		Schema requiredSchema = createSubscribeInputSchema("");
		AdapterUtil.validateSchema(
			this, requiredSchema, subscribeInputSchema, true /* strict compare */, 0 /* input port number */, "subscription");

		//--------------------------------------------------------
		// Output schema
		//--------------------------------------------------------

		int outputPortNumber = 0;

		// Port numbers follow the order of the blocks below: status 0, then instrument directory,
		// market snapshot, new order, modify order, cancel order, ticker. With only new order and
		// ticker on, NEW_ORDER_PORT is 1 and TICKER_PORT is 2.
		STATUS_PORT = outputPortNumber++;
		statusPort.setSchema(setOutputSchema(STATUS_PORT, statusPort.getSchema()));

		if (enableInstrumentDirectory)
		{
			INSTRUMENT_DIRECTORY_PORT = outputPortNumber++;
			instrumentDirectorySchema = InstrumentDirectory.createSchema();
			// The schema returned by setOutputSchema is kept, and init creates the port's reusable
			// tuple from it.
			instrumentDirectorySchema = setOutputSchema(INSTRUMENT_DIRECTORY_PORT, instrumentDirectorySchema);
		}

		if (enableMarketSnapshot)
		{
			MARKET_SNAPSHOT_PORT = outputPortNumber++;
			marketSnapshotSchema = MarketSnapshotMessage.createSchema();
			marketSnapshotSchema = setOutputSchema(MARKET_SNAPSHOT_PORT, marketSnapshotSchema);
		}
		
		if (enableNewOrder)
		{
			NEW_ORDER_PORT = outputPortNumber++;
			newOrderSchema = NewOrderMessage.createSchema();
			newOrderSchema = setOutputSchema(NEW_ORDER_PORT, newOrderSchema);
		}

		if (enableModifyOrder)
		{
			MODIFY_ORDER_PORT = outputPortNumber++;
			modifyOrderSchema = ModifyOrderMessage.createSchema();
			modifyOrderSchema = setOutputSchema(MODIFY_ORDER_PORT, modifyOrderSchema);
		}

		if (enableCancelOrder)
		{
			CANCEL_ORDER_PORT = outputPortNumber++;
			cancelOrderSchema = CancelOrderMessage.createSchema();
			cancelOrderSchema = setOutputSchema(CANCEL_ORDER_PORT, cancelOrderSchema);
		}

		if (enableTicker)
		{
			TICKER_PORT = outputPortNumber++;
			tickerSchema = TickerMessage.createSchema();
			tickerSchema = setOutputSchema(TICKER_PORT, tickerSchema);
		}
	}
	
	/**
	 * Example: [A, B] gives "A, B"; an empty collection gives an empty string.
	 */
	private static String join(Collection<String> l)
	{
		return join(l, ", ");
	}

	/**
	 * A null element is appended as the text null by StringBuilder.
	 */
	private static String join(Collection<String> l, String delim)
	{
		boolean first = true;
		StringBuilder sb = new StringBuilder();
		
		for (String s : l)
		{
			if (!first)
				sb.append(delim);
			sb.append(s);
			first = false;
		}
		
		return sb.toString();
	}

	public Schema[] getProposedInputSchemas(String mainName)
	{
		// Proposes the subscription schema for input port 0, named with mainName as a prefix.
		return new Schema[] { createSubscribeInputSchema(mainName) };
	}
	
	public Schema createSubscribeInputSchema(String mainName)
	{
		// Also stores handles to the three fields in declaration order, which
		// processSubscriptionTuple relies on.
		Schema ret = new Schema(mainName + "SubscribeInputSchema", new Schema.Field[] {
			new Schema.Field("isSubscribe", CompleteDataType.forBool()),
			new Schema.Field("isMarketData", CompleteDataType.forBool()),
			new Schema.Field("currencyPairs", CompleteDataType.forList(CompleteDataType.forString()))
		});

		int i = 0;
		subscribeIsSubscribeField = ret.getField(i++);
		subscribeIsMarketDataField = ret.getField(i++);
		subscribeCurrencyPairsField = ret.getField(i++);
		
		return ret;
	}

	// Override 'sendOutput' to drop tuples while suspended and to log them when debugging.
	@Override
	public void sendOutput(int port, Tuple t)
	{
		// The debug log numbers ports from 1, the error log from 0.
		if (!isSuspended())
		{
			if (debugging)
				info(String.format("Sending tuple on port %d downstream: %s", port + 1, t.toString(true)));
			try
			{
				super.sendOutput(port, t);
			}
			catch (StreamBaseException e)
			{
				error(String.format("Error sending tuple on port %d: %s", port, e.getMessage()), e);
			}
		}
	}

	private boolean isEmpty(String s)
	{
		// Whitespace-only text counts as empty.
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Runs after typecheck. It creates the logger that every log method uses, builds one reusable
	 * tuple per enabled output port from the schemas typecheck set, and registers run with the
	 * framework.
	 */
	@Override
	public void init()
		throws StreamBaseException
	{
		super.init();
		logger = AdapterUtil.getLogger(this, getLogLevel());

		if (enableInstrumentDirectory)
			instrumentDirectoryTuple = instrumentDirectorySchema.createTuple();
		
		if (enableMarketSnapshot)
			marketSnapshotTuple = marketSnapshotSchema.createTuple();
		
		if (enableNewOrder)
			newOrderTuple = newOrderSchema.createTuple();
		
		if (enableModifyOrder)
			modifyOrderTuple = modifyOrderSchema.createTuple();
		
		if (enableCancelOrder)
			cancelOrderTuple = cancelOrderSchema.createTuple();

		if (enableTicker)
			tickerTuple = tickerSchema.createTuple();

		registerRunnable(this, true);
	}
	
	// Main logic for heartbeat messages to Itch server.
	@Override
	public void run()
	{
		// Loops until the framework says to stop, or indefinitely in debugging mode. The
		// SocketManager thread is created on the first pass, so the connection starts only once
		// run is executing.
		while ((debugging || shouldRun()))
		{
			if (socketManager == null)
			{
				// Start the socket manager, which connects and reconnects to the Itch server, in a new thread
				socketManager = new SocketManager();
				new Thread(socketManager).start();
			}
			try
			{
				// Send a heartbeat to the Itch server on schedule
				if (loggedIn && socketManager.isConnectionUp() &&
					socketManager.getLastMessageSentTime() + heartbeatInterval * 1000 <= System.currentTimeMillis())
				{
					// Due when heartbeatInterval seconds have passed since the last send of any
					// kind. With an interval of 1 and a last send at 5000 ms, the heartbeat goes
					// on the first pass at or after 6000 ms; since passes are about a second
					// apart, it can be up to about a second late.
					ClientHeartbeat clientHeartbeat = new ClientHeartbeat();
					socketManager.send(clientHeartbeat.getBytes());
					debug("\n" + clientHeartbeat.dump());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			try
			{
				// Interruptions are ignored, so only the loop condition ends the loop.
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
	
	public void shutdown()
	{
		info("Shutting down");
		// Sets the flag that ends the socket thread's loop, and closes the socket so a blocked read returns.
		shuttingDown = true;
		// With no socket yet there is nothing to close; the reconnect loop exits at its next check
		// of shuttingDown, after its current sleep.
		if (socketManager != null && socketManager.socket != null)
		{
			try
			{
				socketManager.socket.close();
			}
			catch (IOException e)
			{
			}
		}
	}
	
	// Unsubscribe from all currency pairs on SB suspend event.
	public void suspend()
	{
		// Asks the server to drop all market and ticker data if connected, but leaves
		// SubscriptionManager unchanged so resumed can replay it. Send failures are ignored, and
		// suspended is set last so sendOutput drops output from then on.
		String name = getName();
		String info = String.format("Adapter '%s' is being suspended", name);
		debug(info);
		statusPort.onStatus(StatusPort.StatusType.SuspendResume, name, StatusPort.ACTION_SUSPENDING, info);

		try
		{
			if (socketManager.isConnectionUp())
			{
				socketManager.send(new MarketDataUnsubscribeRequest("ALL"));
				socketManager.send(new TickerUnsubscribeRequest("ALL"));
			}
		}
		catch (Exception e)
		{
		}

		suspended = true;
	}

	public void resume()
	{
		debug("Resuming");
	}
	
	// Keep track of the very first resumed() event, so we don't send a status
	// tuple the first time around.
	private boolean firstResume = true;
	
	public void resumed()
	{
		// Clears suspended so output flows again. The first call sends no status and replays
		// nothing; each later call reports the resume and, if connected, replays the recorded
		// subscriptions.
		String name = getName();
		String info = String.format("Adapter '%s' has been resumed", name);
		debug(info);
		suspended = false;
		
		if (!firstResume)
		{
			statusPort.onStatus(StatusPort.StatusType.SuspendResume, name, StatusPort.ACTION_RESUMED, info);
			
			// Re-subscribe to all subscribable currency pairs
			if (socketManager.isConnectionUp())
				resubscribe();
		}
		
		firstResume = false;
	}

	// On SB process-tuple event.
	public void processTuple(int port, Tuple tuple)
	{
		// Runs on the framework's thread. Exceptions from handling are logged so that one bad
		// tuple does not stop the adapter.
		debug(String.format("Processing tuple on port %d: '%s'", port, tuple.toString(true)));

		try
		{
			switch (port)
			{
				case SUBSCRIPTION_PORT:
					processSubscriptionTuple(tuple);
					break;

				default:
					error(
						"processTuple received tuple from unknown input port " + port +
						"tuple: " + tuple);
					break;
			}
		}
		catch (Exception e)
		{
			error("processTuple caught Exception: ", e);
		}
	}

	// Send login request message to Itch server during a connection event.
	private void login(String username, String password)
		throws Exception
	{
		// Skipped when already logged in; onConnectionUp clears the flag first, so each new
		// connection sends a login request.
		if (!loggedIn)
			socketManager.send(new LoginRequest(username, password, false).getBytes());
	}

	private void processSubscriptionTuple(Tuple tuple)
		throws Exception
	{
		// Rejected whole, with one status tuple, when not logged in, when ALL is mixed with other
		// pairs, or when any pair is null or absent from the latest instrument directory.
		// Otherwise one request per pair is sent and recorded. Example: isSubscribe null,
		// isMarketData false and an empty list give a ticker subscribe for ALL.
		if (!loggedIn)
		{
			// Send status tuple if we receive a Subscription tuple before logging in to Itch server.
			statusPort.onStatus(StatusPort.StatusType.Subscription, tuple.toString(true), StatusPort.ACTION_REJECTED,
				String.format("Subscription tuple '%s' received when not logged in", tuple.toString(true)));
			return;
		}

		boolean isSubscribe = tuple.isNull(subscribeIsSubscribeField) ? true : tuple.getBoolean(subscribeIsSubscribeField);
		boolean isMarketData = tuple.isNull(subscribeIsMarketDataField) ? true : tuple.getBoolean(subscribeIsMarketDataField);
		List<String> currencyPairs = tuple.isNull(subscribeCurrencyPairsField) || tuple.getList(subscribeCurrencyPairsField).size() == 0
			? Arrays.asList("ALL")
			: tuple.getList(subscribeCurrencyPairsField);
		
		Set<String> invalidCurrencyPairs = new LinkedHashSet<String>();
		for (String currencyPair : currencyPairs)
		{
			if (currencyPair == null)
			{
				// Null entries are collected too and appear as null in the rejection text.
				invalidCurrencyPairs.add(currencyPair);
			}
			else if (currencyPair.equals("ALL"))
			{
				if (currencyPairs.size() > 1)
				{
					statusPort.onStatus(
						StatusPort.StatusType.Subscription,
						new Subscription(Subscription.Type.Dynamic, isSubscribe, isMarketData, currencyPairs).toString(),
						StatusPort.ACTION_REJECTED,
						String.format("When subscribing to, or unsubscribing from, market or ticker data, specify one or more currency pairs or '%s', but not both", "ALL"));
					return;
				}
			}
			else if (!validCurrencyPairs.contains(currencyPair))
				invalidCurrencyPairs.add(currencyPair);
		}
		
		if (invalidCurrencyPairs.size() > 0)
		{
			statusPort.onStatus(StatusPort.StatusType.Subscription,
				new Subscription(Subscription.Type.Dynamic, isSubscribe, isMarketData, currencyPairs).toString(),
				StatusPort.ACTION_REJECTED, String.format("Invalid currency pair(s): '%s'", join(invalidCurrencyPairs)));
			return;
		}
		
		for (String currencyPair : currencyPairs)
		{
			// The four flag combinations map to subscribe or unsubscribe for market data or ticker
			// data, and each request is recorded right after it is sent.
			socketManager.send(isSubscribe && isMarketData ? new MarketDataSubscribeRequest(currencyPair) :
				isSubscribe && !isMarketData ? new TickerSubscribeRequest(currencyPair) :
				!isSubscribe && isMarketData ? new MarketDataUnsubscribeRequest(currencyPair) :
				new TickerUnsubscribeRequest(currencyPair));
			subscriptionManager.record(isSubscribe, isMarketData, currencyPair);
		}

		// Only a market data subscribe asks for a new snapshot; when that snapshot arrives, it
		// replaces activeCurrencyPairs.
		if (isSubscribe && isMarketData)
		{
			// Request market snapshot
			socketManager.send(new MarketSnapshotRequest("ALL"));
		}
	}

	// Send status tuple on the status port upon status event.
	private void sendStatusTuple(StatusPort.StatusType type, String object, String action, String message)
	{
		statusPort.onStatus(type, object, action, message);
	}
	
	//-------------------------------------------------------
	// Implementation of AdapterLogger API
	//-------------------------------------------------------
	
	@Override
	public void debug(String s)
	{
		// These logging methods use the logger created in init, so they are available only after
		// init.
		if (debug())
			logger.debug(s);
	}

	@Override
	public boolean debug()
	{
		return logger.isDebugEnabled();
	}

	@Override
	public void info(String s)
	{
		logger.info(s);
	}

	@Override
	public void warn(String s)
	{
		logger.warn(s);
	}

	@Override
	public void warn(String s, Exception e)
	{
		logger.warn(s, e);
	}

	@Override
	public void error(String s)
	{
		logger.error(s);
	}

	@Override
	public void error(String s, Exception e)
	{
		logger.error(s, e);
	}

	//-------------------------------------------------------
	// Getters and Setters
	//-------------------------------------------------------

	// Check if the adapter is suspended.
	public boolean isSuspended()
	{
		return suspended;
	}
	
	/**
	 * Setting the flag directly changes whether sendOutput drops tuples, without the unsubscribe
	 * or replay that suspend and resumed perform.
	 */
	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	public String getHostName()
	{
		return hostName;
	}

	public String getPortNumberString()
	{
		return portNumberString;
	}

	public void setPortNumberString(String portNumberString)
	{
		this.portNumberString = portNumberString;
		// A failed parse is ignored here and portNumber keeps its previous value; typecheck
		// reports the error.
		try
		{
			this.portNumber = Integer.parseInt(portNumberString);
		}
		catch (NumberFormatException e)
		{
		}
	}
	
	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public int getReconnectInterval()
	{
		return reconnectInterval;
	}

	public void setReconnectInterval(int reconnectInterval)
	{
		this.reconnectInterval = reconnectInterval;
	}

	public int getHeartbeatInterval()
	{
		return heartbeatInterval;
	}

	public void setHeartbeatInterval(int heartbeatInterval)
	{
		this.heartbeatInterval = heartbeatInterval;
	}

	public String getQuoteSource()
	{
		return quoteSource;
	}

	public void setQuoteSource(String quoteSource)
	{
		this.quoteSource = quoteSource;
	}

	public String getSymbols()
	{
		return symbols;
	}

	public void setSymbols(String symbols)
	{
		this.symbols = symbols;
	}

	public boolean isSubscribeToMarketDataAtStartup()
	{
		return subscribeToMarketDataAtStartup;
	}

	public void setSubscribeToMarketDataAtStartup(boolean subscribeToMarketDataAtStartup)
	{
		this.subscribeToMarketDataAtStartup = subscribeToMarketDataAtStartup;
	}

	public String getInitialMarketDataCurrencyPairs()
	{
		return initialMarketDataCurrencyPairs;
	}

	public void setInitialMarketDataCurrencyPairs(String initialMarketDataCurrencyPairs)
	{
		this.initialMarketDataCurrencyPairs = initialMarketDataCurrencyPairs;
	}

	public boolean shouldEnableInitialMarketDataCurrencyPairs()
	{
		// True exactly when start-up market data subscription is on, which is when the initial
		// pairs property applies.
		return subscribeToMarketDataAtStartup;
	}

	public boolean isSubscribeToTickerDataAtStartup()
	{
		return subscribeToTickerDataAtStartup;
	}

	public void setSubscribeToTickerDataAtStartup(boolean subscribeToTickerDataAtStartup)
	{
		this.subscribeToTickerDataAtStartup = subscribeToTickerDataAtStartup;
	}

	public String getInitialTickerDataCurrencyPairs()
	{
		return initialTickerDataCurrencyPairs;
	}

	public void setInitialTickerDataCurrencyPairs(String initialTickerDataCurrencyPairs)
	{
		this.initialTickerDataCurrencyPairs = initialTickerDataCurrencyPairs;
	}

	public boolean shouldEnableInitialTickerDataCurrencyPairs()
	{
		// True exactly when start-up ticker subscription is on, which is when the initial ticker
		// pairs property applies.
		return subscribeToTickerDataAtStartup;
	}

	public boolean isEnableInstrumentDirectory()
	{
		return enableInstrumentDirectory;
	}
	
	public void setEnableInstrumentDirectory(boolean enableInstrumentDirectory)
	{
		this.enableInstrumentDirectory = enableInstrumentDirectory;
	}

	public boolean isEnableNewOrder()
	{
		return enableNewOrder;
	}

	public void setEnableNewOrder(boolean enableNewOrder)
	{
		this.enableNewOrder = enableNewOrder;
	}

	public boolean isEnableModifyOrder()
	{
		return enableModifyOrder;
	}

	public void setEnableModifyOrder(boolean enableModifyOrder)
	{
		this.enableModifyOrder = enableModifyOrder;
	}

	public boolean isEnableCancelOrder()
	{
		return enableCancelOrder;
	}

	public void setEnableCancelOrder(boolean enableCancelOrder)
	{
		this.enableCancelOrder = enableCancelOrder;
	}

	public boolean isEnableMarketSnapshot()
	{
		return enableMarketSnapshot;
	}

	public void setEnableMarketSnapshot(boolean enableMarketSnapshot)
	{
		this.enableMarketSnapshot = enableMarketSnapshot;
	}

	public boolean isEnableTicker()
	{
		return enableTicker;
	}

	public void setEnableTicker(boolean enableTicker)
	{
		this.enableTicker = enableTicker;
	}
	
	public LogLevel getLogLevel()
	{
		return logLevel;
	}

	public void setLogLevel(LogLevel level)
	{
		this.logLevel = level;
	}

	@Override
	public String getFullyQualifiedName()
	{
		// In debugging mode the short display name is returned instead of the framework-built
		// name.
		return debugging ? ADAPTER_SHORT_NAME : super.getFullyQualifiedName();
	}

	/**
	 * Manages the socket connection to the Itch server, reconnecting when it drops,
	 * and splits the incoming byte stream into newline-terminated messages.
	 */
	public class SocketManager implements Runnable
	{
		private Socket socket;
		private InputStream inputStream;
		private OutputStream outputStream;
		private String name;
		public String getName(){ return name;}
		/**
		 * Holds text received after the last newline until the rest of that message arrives.
		 */
		private String readBuffer = "";
		/**
		 * True only while the read loop holds an open socket. The adapter reads it to decide
		 * whether to send heartbeats, suspend unsubscribes and resume replays.
		 */
		private boolean connectionUp = false;
		/**
		 * Lets the very first failed attempt be reported even though no connection was ever up.
		 */
		private boolean firstConnectAttempt = true;

		public boolean isConnectionUp()
		{
			return connectionUp;
		}
		
		public void checkConnectionUp()
			throws Exception
		{
			if (!isConnectionUp())
			{
				throw new Exception("Connection to Hotspot Itch server is down");
			}
		}
		
		// Record the last time we sent a message
		private long lastMessageSentTime = System.currentTimeMillis();

		public long getLastMessageSentTime()
		{
			return lastMessageSentTime;
		}
		
		public SocketManager()
		{
			// Built from hostName and portNumber when the manager is created, for example
			// "localhost:9011", and used as the object name in connection status tuples.
			name = String.format("%s:%d", hostName, portNumber);
		}

		// Continually try to reconnect to the server
		public void run()
		{
			// Loops until shutdown, handling one connection per pass: connect, report it up, read
			// until the stream ends or throws, report it down, close, then sleep reconnectInterval
			// seconds. Messages are handled inline on this thread, so a slow handler delays
			// reading.
			while (!shuttingDown)
			{
				String connectionDownReason;
				try
				{
					// Open a socket to the Itch server
					socket = new Socket(hostName, portNumber);
					
					inputStream = socket.getInputStream();
					outputStream = socket.getOutputStream();
					
					// Notify the input adapter that the connection is up
					connectionUp = true;
					// connectionUp is set before onConnectionUp, so the login and the heartbeat
					// checks that follow see the connection as up.
					onConnectionUp(name);
					
					// Read messages until connection closed
					readBuffer = "";
					// The buffer is reset for each connection, so a partial message from a dropped
					// connection is not joined to the next connection's bytes.
					byte[] buf = new byte[1024];
					while (true)
					{
						int len = inputStream.read(buf);
						// A negative count means the server ended the stream.
						if (len < 0)
						{
							connectionDownReason = "connection closed by Hotspot Itch server";
							break;
						}
						onBytesRead(buf, 0, len);
					}
				}
				catch (Exception e)
				{
					connectionDownReason = e.getMessage();
				}
				
				// Notify the input adapter that the connection is down on the first attempt or if it was up before
				if (firstConnectAttempt || connectionUp)
				{
					// A down report goes out for the first failure and for a connection that was
					// up, so a run of failed reconnects is reported only once.
					onConnectionDown(name, connectionDownReason);
				}
					
				firstConnectAttempt = false;
				connectionUp = false;
				if (socket != null)
				{
					try
					{
						socket.close();
					}
					catch (IOException e)
					{
					}
				}
				
				try
				{
					// Example: the default interval of 10 sleeps 10000 ms before the next attempt.
					Thread.sleep(reconnectInterval * 1000);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
		
		// Look for a newline in the byte stream
		public void onBytesRead(byte[] bytes, int offset, int len)
		{
			// Appends the new bytes, decoded with the platform default charset, then emits each
			// complete line with its '\n'. Example: an empty buffer plus "AB\nC" emits "AB\n" and
			// keeps "C"; a next read of "D\n" emits "CD\n".
			this.readBuffer += new String(bytes, offset, len); 
			while (true)
			{
				int index = this.readBuffer.indexOf('\n');
				if (index == -1)
					break;

				String message = this.readBuffer.substring(0, index + 1);
				onMessageReceived(message);
				readBuffer = readBuffer.substring(index + 1);
			}
		}

		public boolean hasOpenedConnection()
		{
			// Stays true after a connection drops, since outputStream is not cleared.
			return outputStream != null;
		}
		
		// Send a message to the Itch server
		public void send(MessageBase msg)
		{
			// Errors while building or sending the message are printed, not thrown to the caller.
			try
			{
				send(msg.getBytes());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// Send bytes to the server
		public void send(byte[] bytes)
		{
			try
			{
				outputStream.write(bytes);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// Stamped after every write attempt, including one that threw, so the heartbeat timer
			// restarts either way.
			lastMessageSentTime = System.currentTimeMillis();
		}
	}
	
	//-------------------------------------------------------
	// Getters and Setters
	//-------------------------------------------------------

	private boolean debugging = false;
	
	public boolean isDebugging()
	{
		return debugging;
	}

	/**
	 * Debugging mode skips the license check and the input-port lookup, keeps run looping without
	 * the framework, prints subscription dumps and logs every tuple sent.
	 */
	public void setDebugging(boolean debugging)
	{
		this.debugging = debugging;
	}

	public static void main(String[] args)
	{
		try
		{
			// Runs the adapter outside the framework against a local server: typecheck, init,
			// resume and resumed, then the run loop on its own thread. That loop does not end in
			// debugging mode, so join keeps main waiting.
			HotspotItchInputAdapter adapter = new HotspotItchInputAdapter();
			adapter.setDebugging(true);
			adapter.setSubscribeToMarketDataAtStartup(true);
			
			adapter.setHostName("localhost");
			adapter.setPortNumberString("9011");
			adapter.setUsername("example-user");
			adapter.setPassword("PASSWORD_PLACEHOLDER");
			
			adapter.setSubscribeToMarketDataAtStartup(true);
			adapter.setInitialMarketDataCurrencyPairs("ALL");
			adapter.setSubscribeToTickerDataAtStartup(false);
			adapter.typecheck();
			adapter.init();
			adapter.resume();
			adapter.resumed();
			Thread adapterRunThread = new Thread(adapter);
			adapterRunThread.start();
			adapterRunThread.join();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
