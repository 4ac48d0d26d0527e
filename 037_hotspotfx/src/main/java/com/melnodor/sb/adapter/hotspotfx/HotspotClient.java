/*
 * Keeps one process-wide connection to the Hotspot FX API that every adapter with identical
 * settings shares, created on the first getInstance call. A background ConnectionManager thread
 * creates or reconnects the LLHsfxClient while connecting is enabled, reports Connected,
 * Disconnected and FailedToConnect events, and prunes expired partially-fillable trades on every
 * pass. Messages from the client reach a static MessageDispatcher, which hands each one first to
 * listeners registered for its type and then to listeners that want every message.
 * Partially-fillable trades are kept for ten seconds so sendTradeProcessAckQty can find them by
 * id, and their listeners hear of each arrival and expiry. The remaining methods pass straight
 * through to the current client, turning numeric prices and amounts into decimal strings.
 */
package com.melnodor.sb.adapter.hotspotfx;

import com.hotspotfx.apiclient.CurrencyPair;
import com.hotspotfx.apiclient.HsfxClient;
import com.hotspotfx.apiclient.HsfxMsgListener;
import com.hotspotfx.apiclient.LLHsfxClient;
import com.hotspotfx.message.HsfxException;
import com.hotspotfx.message.HsfxMessage;
import com.hotspotfx.message.Quote;
import com.hotspotfx.message.Trade;
import com.melnodor.sb.util.Msg;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HotspotClient {

	/**
	 * Created once under the class lock in getInstance; every later call returns this same object.
	 */
	private static HotspotClient _instance = null;
	/**
	 * Handed to the connection manager and from there to the LLHsfxClient constructor, so every
	 * message the client receives arrives at MessageDispatcher.onMessage.
	 */
	private static MessageDispatcher _messageDispatcher = null;

	public static enum ConnectionEvent {
		FailedToConnect, Connected, Disconnected
	};

	public static enum PartialFillableTradeEvent {
		Received, Expired
	};

	/**
	 * Returns false while the connection loop has not yet created a client.
	 */
	public boolean isConnected() {
		HsfxClient client = getHsfxClient();
		return (client != null && client.isConnectionAlive());
	}

	public interface ConnectionEventListener {
		public void onConnectionEvent(ConnectionEvent event, String reason, String version);
	}

	/**
	 * Maps a message type to its listeners; a listener registered for several types sits in
	 * several lists. Dispatch holds this map's lock while calling listeners, so a registration
	 * waits until the current message has been delivered.
	 */
	private static Map<Integer, List<HsfxMsgListener>> _registeredListeners = new HashMap<Integer, List<HsfxMsgListener>>();
	/**
	 * Filled by registerListener when it is given a null type array; these listeners get each
	 * message after the type-specific ones.
	 */
	private static List<HsfxMsgListener> _allMessageListeners = new LinkedList<HsfxMsgListener>();

	/**
	 * Static, assigned by the private constructor, so the singleton and its static helpers all
	 * reach the one manager.
	 */
	private static ConnectionManager _connectionManager = null;
	/**
	 * Interrupted by connect, disconnect and shutdown to cut the loop's sleep short.
	 */
	private Thread _connectionManagerThread;

	/**
	 * The adapter from the first getInstance call; its name appears only in the
	 * configuration-mismatch error.
	 */
	private static HotspotFXAdapterBase _masterAdapter;
	
	/**
	 * Returns null until the connection loop's first connect attempt has created the client.
	 */
	private LLHsfxClient getHsfxClient() {
		return _connectionManager.getHsfxClient();
	}
	
	public boolean getIsConnected() {
		return _connectionManager.getIsConnected();
	}
	
	public interface PartialFillableTradeListener {
		public void onPartialFillableTrade(PartialFillableTradeEvent event, Trade trade, long expirationTimeMs);
	}
	
	/**
	 * Guarded by its own monitor, and listeners are called while that lock is held; as a HashSet
	 * it ignores a second add of the same listener.
	 */
	Set<PartialFillableTradeListener> _partialFillableTadeListeners = new HashSet<PartialFillableTradeListener>();

	private static class PartiallyFillableTrade {
		/**
		 * A trade added at t=1000 ms expires at 11000 ms, but it is only removed by the next prune
		 * pass, so it can stay visible for up to one more reconnect interval.
		 */
		public static final long MAX_TRADE_LIFETIME_MS = 10000; // 10 seconds
		private long expirationTime;
		private Trade trade;
		
		public PartiallyFillableTrade(Trade trade) {
			expirationTime = System.currentTimeMillis() + MAX_TRADE_LIFETIME_MS;
			this.trade = trade;
		}
		
		@Override
		public String toString() {
			// The remaining time goes negative for a trade that has expired but not yet been
			// pruned.
			long now = System.currentTimeMillis();
			return String.format("Trade id: '%s', Expires in %d ms, Trade: '%s'", trade.tradeId, expirationTime - now, trade);
		}
	}
	
	/**
	 * Insertion order equals expiration order because every entry gets the same lifetime from its
	 * insertion time. Pruning relies on this to stop at the first unexpired entry. A repeated
	 * tradeId moves to the end and takes the later expiration.
	 */
	private Map<String, PartiallyFillableTrade> _partiallyFillableTrades = new LinkedHashMap<String, PartiallyFillableTrade>();

	public void addPartiallyFillableTrade(Trade trade) {
		PartiallyFillableTrade partiallyFillableTrade = new PartiallyFillableTrade(trade);
		synchronized(_partiallyFillableTrades) {
			// LinkedHashMap.put on an existing key keeps the old position, so this remove is what
			// moves a repeated id to the end.
			_partiallyFillableTrades.remove(trade.tradeId);
			_partiallyFillableTrades.put(trade.tradeId, partiallyFillableTrade); 
		}
		// The map lock has already been released, so listeners may call getPartiallyFillableTrade
		// from inside the callback.
		synchronized(_partialFillableTadeListeners) {
			for (PartialFillableTradeListener l: _partialFillableTadeListeners) {
				l.onPartialFillableTrade(PartialFillableTradeEvent.Received, trade, partiallyFillableTrade.expirationTime);
			}
		}
	}

	/**
	 * Returns null both for an unknown id and for a trade that has already been pruned.
	 */
	public Trade getPartiallyFillableTrade(String tradeId) {
		Trade result = null;
		synchronized(_partiallyFillableTrades) {
			PartiallyFillableTrade trade = _partiallyFillableTrades.get(tradeId);
			result = (trade == null) ? null : trade.trade;
		}
		return result;
	}
	
	/**
	 * Runs on the connection thread once per loop pass. Expired trades are removed under the map
	 * lock and announced afterwards; for example, with expirations 5000, 8000 and 12000 and now
	 * 9000, the first two go and the scan stops at the third.
	 */
	public void  prunePartiallyFillableTrades() {
		long now = System.currentTimeMillis();
		List<PartiallyFillableTrade> prunedTrades = new LinkedList<PartiallyFillableTrade>();
		synchronized(_partiallyFillableTrades) {
			// Removal goes through the iterator; calling remove on the map during this loop would
			// throw ConcurrentModificationException.
			Iterator<String> iter = _partiallyFillableTrades.keySet().iterator();
			while(iter.hasNext()) {
				String tradeId = iter.next();
				PartiallyFillableTrade trade = _partiallyFillableTrades.get(tradeId);
				// The test uses >=, so a trade whose expiration equals now counts as expired.
				if (now >= trade.expirationTime) {
					prunedTrades.add(trade);
					iter.remove();
				} else {
					// Since we are keeping the trades in order, we can quit
					// as soon as we come across a trade that has not expired
					break;
				}
			}
		}
		// Expired events go out in expiration order, and the listener lock is taken again for each
		// trade.
		for (PartiallyFillableTrade trade: prunedTrades) {
			synchronized(_partialFillableTadeListeners) {
				for (PartialFillableTradeListener l: _partialFillableTadeListeners) {
					l.onPartialFillableTrade(PartialFillableTradeEvent.Expired, trade.trade, trade.expirationTime);
				}
			}
		}
	}
	
	/**
	 * Prints every stored trade to standard output in expiration order while holding the map lock.
	 */
	public void dumpPartiallyFillableTrades() {
		synchronized(_partiallyFillableTrades) {
			Iterator<String> iter = _partiallyFillableTrades.keySet().iterator();
			while(iter.hasNext()) {
				String key = iter.next();
				System.out.println(_partiallyFillableTrades.get(key));
			}
		}
	}
	
	/**
	 * Only the first call builds the client and starts its connection thread. Every later call
	 * must repeat all seven settings, password included, or it throws; its masterAdapter is used
	 * only to name itself in that error.
	 */
	public static synchronized HotspotClient getInstance(HotspotFXAdapterBase masterAdapter, String server, int port,
			String username, String password, int reconnectInterval, boolean connectOnStartup, boolean receiveBBOOnly)
			throws HsfxException, Exception {
		if (_instance == null) {
			// The dispatcher has to exist before the constructor runs, because the constructor
			// passes it on as the client's message listener.
			_messageDispatcher = new MessageDispatcher();
			_instance = new HotspotClient(server, port, username, password, reconnectInterval, connectOnStartup,
					receiveBBOOnly, _messageDispatcher);
			// If the constructor throws, _instance stays null, so a later call tries again.
			_masterAdapter = masterAdapter;
		} else {
			// Check to see if the new adapter is configured in the same way
			// as the master adapter.
			if (!_connectionManager.compareConfiguration(server, port, username, password, reconnectInterval,
					connectOnStartup, receiveBBOOnly)) {
				throw new Exception("'" + masterAdapter.getName() + "' is configured differently than '"
						+ _masterAdapter.getName() + "'.");
			}
		}
		return _instance;
	}

	/**
	 * Starting the thread here means the first connect attempt begins before getInstance returns,
	 * when connectOnStartup is true.
	 */
	private HotspotClient(String server, int port, String username, String password, int reconnectInterval,
			boolean connectOnStartup, boolean receiveBBOOnly, HsfxMsgListener listener) throws HsfxException, Exception {

		_connectionManager = new ConnectionManager(this, server, port, username, password, reconnectInterval,
				connectOnStartup, receiveBBOOnly, listener);
		_connectionManagerThread = new Thread(_connectionManager);
		_connectionManagerThread.start();
	}

	/**
	 * Runs the connect and prune loop. It owns the client, which it creates lazily; _shouldConnect
	 * is changed through connect and disconnect, and _shouldRun is cleared by shutdown.
	 */
	private static class ConnectionManager implements Runnable {
		private HotspotClient client;
		private LLHsfxClient _hsfxClient;
		public LLHsfxClient getHsfxClient() {
			return _hsfxClient;
		};
				
		/**
		 * Sent with every connection event; it stays "unknown" until the first success and keeps
		 * the last known version after a disconnect.
		 */
		private String _hotspotVersion = "unknown";
		private String _server;
		private int _port;
		private String _username;
		private String _password;
		/**
		 * Also sets how often trades are pruned, since the loop sleeps this long on each pass.
		 */
		private int _reconnectInterval; // in seconds
		private boolean _connectOnStartup;
		private boolean _receiveBBOOnly;
		HsfxMsgListener _listener;
		private boolean _shouldRun = true;
		/**
		 * The interrupt ends a sleep in progress; the loop swallows the InterruptedException, sees
		 * _shouldRun false and exits.
		 */
		public void shutdown(Thread thread) {
			_shouldRun = false;
			thread.interrupt();
		};

		/**
		 * The constructor overwrites this with connectOnStartup. While it is false the loop keeps
		 * pruning and still reports disconnects, but makes no connect attempts.
		 */
		private boolean _shouldConnect = true;
		public void setShouldConnect(boolean flag) {
			_shouldConnect = flag;
		}
		
		Set<ConnectionEventListener> _connectionEventListeners = new HashSet<ConnectionEventListener>();
		
		public boolean getIsConnected() {
			return _hsfxClient != null && _hsfxClient.isConnectionAlive();
			
		}

		/**
		 * connectOnStartup is kept twice: _connectOnStartup unchanged for compareConfiguration,
		 * and _shouldConnect as the runtime switch.
		 */
		public ConnectionManager(HotspotClient client, String server, int port, String username, String password,
				int reconnectInterval, boolean connectOnStartup, boolean receiveBBOOnly, HsfxMsgListener listener) {
			super();
			this.client = client;
			_server = server;
			_port = port;
			_username = username;
			_password = password;
			_listener = listener;
			_reconnectInterval = reconnectInterval;
			_connectOnStartup = connectOnStartup;
			_shouldConnect = connectOnStartup;
			_receiveBBOOnly = receiveBBOOnly;
		}

		public boolean compareConfiguration(String server, int port, String username, String password,
				int reconnectInterval, boolean connectOnStartup, boolean receiveBBOOnly) {
			// Strings are compared with equals, so an argument must be non-null and equal in
			// value, not merely the same object.
			return (server.equals(_server) && port == _port && username.equals(_username)
					&& password.equals(_password) && reconnectInterval == _reconnectInterval
					&& connectOnStartup == _connectOnStartup && receiveBBOOnly == _receiveBBOOnly);
		}

		public void run() {
			// Three failed passes in a row produce a single FailedToConnect; after a success, the
			// next failure produces another.
			boolean okToSendFailedToConnectEvent = true;
			// Last known state, so Disconnected is sent only when a live connection goes away, not
			// on every dead pass.
			boolean isConnected = false;
			while (_shouldRun) {
				try {
					// While the connection is alive, a pass does nothing but prune and sleep.
					if (_hsfxClient == null || !_hsfxClient.isConnectionAlive()) {
						if (isConnected) {
							// We had a live connection before, but we don't now;
							// send out a disconnect msg.
							isConnected = false;
							sendConnectionEventToListeners(ConnectionEvent.Disconnected, null, _hotspotVersion);
						}
						if (_shouldConnect) {
							// receiveBestBidOfferOnly is applied only when the client is created;
							// reconnects reuse the same object through connect.
							if (_hsfxClient == null) {
								// We haven't connected before, so create an HsfxClient
								_hsfxClient = new LLHsfxClient(_server, _port, _username, _password, _listener);
								System.out.println(String.format("In ConnectionManager.run(), calling hsfxClient.receiveBestBidOfferOnly(%s)",
										_receiveBBOOnly));
								_hsfxClient.receiveBestBidOfferOnly(_receiveBBOOnly);
							} else {
								// We just lost the connection and need to
								// re-establish it.
								_hsfxClient.connect(_server, _port, _username, _password);
							}
							// The version is read after connecting so that the Connected event
							// carries it.
							_hotspotVersion = _hsfxClient.getVersion();
							isConnected = true;
							okToSendFailedToConnectEvent = true;
							sendConnectionEventToListeners(ConnectionEvent.Connected, null, _hotspotVersion);
						}
					}
				} catch (Exception e) {
					String msg = e.getMessage();
					// Failures whose message starts with "Server is not available" are expected
					// while retrying and get no stack trace; other failures, and those with a null
					// message, are printed.
					if (msg == null || !msg.startsWith("Server is not available")) {
						e.printStackTrace();
					}
					if (okToSendFailedToConnectEvent) {
						// Only send this once until the next successful connection
						okToSendFailedToConnectEvent = false;
						sendConnectionEventToListeners(ConnectionEvent.FailedToConnect, e.getMessage(), _hotspotVersion);
					}
				}
				// Delete expired partially-fillable trades
				try {
            		client.prunePartiallyFillableTrades();
            		// A reconnectInterval of 5 gives a 5000 ms sleep. An interrupt that arrives
            		// while not sleeping leaves the thread's interrupt flag set, so the next sleep
            		// throws at once and the following pass starts immediately.
            		Thread.sleep(_reconnectInterval * 1000);
            	} catch (InterruptedException e) {
                }
			}
			Msg.info("Leaving ConnectionManager.run");

		}
		
		//
		//==========
		// API for registering listeners for connection and disconnection
		// availability messages
		//
		public void registerConnectionEventListener(ConnectionEventListener listener) {
			synchronized (_connectionEventListeners) {
				_connectionEventListeners.add(listener);
			}
		}
		private void sendConnectionEventToListeners(ConnectionEvent connectionEvent, String reason, String version) {
			ConnectionEventListener[] list = null;
			synchronized (_connectionEventListeners) {
				// The listeners are copied under the lock and called after it is released, so a
				// callback can register further listeners.
				list = _connectionEventListeners.toArray(new ConnectionEventListener[0]);
			}
			for (ConnectionEventListener listener : list ) {
				listener.onConnectionEvent(connectionEvent, reason, version);
			}
		}
		//=====
	}

	/**
	 * Unsubscribes, cancels all orders, then disconnects, and only after that stops the loop. An
	 * exception in those steps is printed, and the loop is still stopped.
	 */
	public synchronized void shutdown() {
		try {
			HsfxClient hsfxClient = getHsfxClient();
			if (hsfxClient != null) {
				hsfxClient.unsubscribeFromAll();
				hsfxClient.submitCancelAll();
				hsfxClient.disconnect();
				hsfxClient = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		_connectionManager.shutdown(_connectionManagerThread);
	}

	/**
	 * Static, and it reads the static listener collections. A listener registered both for a type
	 * and for all messages gets such a message twice, and each group is delivered while its lock
	 * is held.
	 */
	private static class MessageDispatcher implements HsfxMsgListener {
		@Override
		public void onMessage(HsfxMessage message) {
			int msgType = message.getMessageType();
			
			// Send messages to all registered listeners
			//
			synchronized(_registeredListeners) {
				List<HsfxMsgListener> listeners = _registeredListeners.get(msgType);
				if (listeners != null) {
					for (HsfxMsgListener listener : listeners) {
						listener.onMessage(message);
					}
				}
			}
			// Send messages to listeners that express an interest in
			// seeing all messages
			//
			synchronized(_allMessageListeners) {
				for (HsfxMsgListener listener : _allMessageListeners) {
					listener.onMessage(message);
				}
			}
		}
	}
	
	/**
	 * A null array means all messages. Otherwise lists are created on demand for each type, an
	 * empty array registers nothing, and a type listed twice, such as {3,3}, adds the listener
	 * twice, so it is called twice per message.
	 */
	public void registerListener(HsfxMsgListener listener, int[] messageTypesOfInterest) {
		if (messageTypesOfInterest == null) {
			synchronized(_allMessageListeners) {
				_allMessageListeners.add(listener);
			}
		} else {
			synchronized(_registeredListeners) {
				for (int msgType : messageTypesOfInterest) {
					List<HsfxMsgListener> listeners = _registeredListeners.get(msgType);
					if (listeners == null) {
						listeners = new LinkedList<HsfxMsgListener>();
						_registeredListeners.put(msgType, listeners);
					}
					listeners.add(listener);
				}
			}
		}
	}
	
	public void registerConnectionEventListener(ConnectionEventListener listener) {
		// A listener added after a Connected event does not receive that earlier event.
		_connectionManager.registerConnectionEventListener(listener);
	}
	
	public void registerPartialFillableTradeListener(PartialFillableTradeListener listener) {
		synchronized(_partialFillableTadeListeners) {
			_partialFillableTadeListeners.add(listener);
		}
	}

	
	//
	// Convenience API for submitting orders, canceling, trades, etc.
	//
	
	public void averagingTrades(String[] tradeIds) throws HsfxException {
		// Like every pass-through method below, this expects the connection loop to have created
		// the client already, since getHsfxClient returns null before that.
		getHsfxClient().averagingTrades(tradeIds);
	}

	public void cancelMultiwayBidOffer(String ccypair) throws HsfxException {
		getHsfxClient().cancelMultiwayBidOffer(ccypair);
	}

	public void cancelOrder(long hotspotOrderId) throws HsfxException {
		// The numeric order id is turned into its decimal string, e.g. 42 becomes "42".
		getHsfxClient().cancelOrder(Long.toString(hotspotOrderId));
	}

	/**
	 * The interrupt wakes the loop so it tries to connect at once instead of waiting up to a full
	 * reconnect interval.
	 */
	public void connect() throws HsfxException {
		_connectionManager.setShouldConnect(true);
		_connectionManagerThread.interrupt(); // wake the connection manager so it acts right away
	}

	/**
	 * The flag is cleared before disconnecting, so when the loop sees the dead connection it
	 * reports Disconnected instead of reconnecting.
	 */
	public void disconnect() throws HsfxException {
		_connectionManager.setShouldConnect(false);
		getHsfxClient().disconnect();
		_connectionManagerThread.interrupt(); // wake the connection manager so it acts right away
	}

	public Trade[] getAllTrades() throws HsfxException {
		return getHsfxClient().getAllTrades();
	}

	public boolean getBestBidOfferOnlyFlag() {
		return getHsfxClient().getBestBidOfferOnlyFlag();
	}

	public boolean getHeartBeatSubscriptionFlag() {
		return getHsfxClient().getHeartBeatSubscriptionFlag();
	}

	public Trade[] getInitTrades() throws HsfxException {
		return getHsfxClient().getInitTrades();
	}

	public double getMinMDSize() throws HsfxException {
		return getHsfxClient().getMinMDSize();
	}

	public void setMinMDSize(double d) throws HsfxException {
		getHsfxClient().setMinMDSize(d);
	}

	public HsfxMsgListener getMsgListener() {
		return getHsfxClient().getMsgListener();
	}

	public long getOutboundQueueSize() {
		return getHsfxClient().getOutboundQueueSize();
	}

	public long getQueueSize() {
		return getHsfxClient().getQueueSize();
	}

	public String getVersion() {
		return getHsfxClient().getVersion();
	}

	public CurrencyPair[] getTradeable() {
		return getHsfxClient().getTradeable();
	}

	public String getTradeDate() {
		return getHsfxClient().getTradeDate();
	}

	public Trade[] getTrades(String tradeId1, String tradeId2) throws HsfxException {
		return getHsfxClient().getTrades(tradeId1, tradeId2);
	}

	public Trade[] getTrades(String tradeId) throws HsfxException {
		return getHsfxClient().getTrades(tradeId);
	}

	public boolean isConnectionAlive() {
		return getHsfxClient().isConnectionAlive();
	}

	public boolean isPartialFillable(Trade trade) {
		return getHsfxClient().isPartialFillable(trade);
	}

	public void requestOrderHistory(String orderId) throws HsfxException {
		getHsfxClient().requestOrderHistory(orderId);
	}

	public void receiveBestBidOfferOnly(boolean flag) {
		getHsfxClient().receiveBestBidOfferOnly(flag);
	}

	public void sendTradeProcessAck(String tradeId) throws HsfxException {
		getHsfxClient().sendTradeProcessAck(tradeId);
	}

	/**
	 * The Trade object is looked up because the quantity acknowledgement takes the Trade, not its
	 * id; this throws if the trade never arrived or has already been pruned.
	 */
	public void sendTradeProcessAckQty(String tradeId, double qty) throws Exception {
		Trade trade = getPartiallyFillableTrade(tradeId);
		if (trade == null) {
			throw new Exception(String.format("No partially-fillable trade is available for tradeId: '%s'", tradeId));
		}
		getHsfxClient().sendTradeProcessAck(trade, qty);
	}

	public void sendTradeProcessAck(Trade trade) throws HsfxException {
		getHsfxClient().sendTradeProcessAck(trade);
	}

	public void sendTradeProcessNak(String tradeId) throws HsfxException {
		getHsfxClient().sendTradeProcessNak(tradeId);
	}

	public void sendTradeProcessNak(Trade trade) throws HsfxException {
		getHsfxClient().sendTradeProcessNak(trade);
	}

	public void setMsgListener(HsfxMsgListener msgListener) {
		getHsfxClient().setMsgListener(msgListener);
	}

	public void cancelOrder(String id) throws HsfxException {
		getHsfxClient().cancelOrder(id);
	}

	public void submitCancel(String requestId) throws HsfxException {
		getHsfxClient().submitCancel(requestId);
	}

	public void submitCancelAll() throws HsfxException {
		getHsfxClient().submitCancelAll();
	}

	public void submitCancelAll(String ccypair) throws HsfxException {
		getHsfxClient().submitCancelAll(ccypair);
	}

	public Integer[] submitMultiwayBidOffer(String ccypair, Quote[] quotes, long idleTimeMs) throws HsfxException {
		return (Integer[]) ConversionHelper.arrayCast(getHsfxClient().submitMultiwayBidOffer(ccypair, quotes, idleTimeMs));
	}

	public String[] submitMultiwayBidOffer(String ccypair, Quote[] quotes) throws HsfxException {
		return getHsfxClient().submitMultiwayBidOffer(ccypair, quotes);
	}

	/**
	 * Synchronized on the instance, as are submitOrder and shutdown, so these three never overlap.
	 * The amount goes as a decimal string, e.g. 1000000 becomes "1000000".
	 */
	public synchronized String submitMarketBuySell(String ccypair, SideType sideType, long amount, String amountCurrency) throws HsfxException {
        return getHsfxClient().submitMarketBuySell(ccypair, ConversionHelper.TX_SIDETYPE.toHotspot(sideType), "" + amount, amountCurrency);
    }

	public synchronized String submitOrder(String ccypair, SideType sideType, long amount, double price, OrderType orderType, String comments)
        throws HsfxException {
        // A price built with "" + double follows Double.toString, so 1.2345 becomes "1.2345",
        // while values below 0.001 take exponent form, such as "1.0E-4".
        return getHsfxClient().submitOrder(ccypair, ConversionHelper.TX_SIDETYPE.toHotspot(sideType), "" + amount, "" + price,
                        ConversionHelper.TX_ORDERTYPE.toHotspot(orderType), comments);
    }

    public String submitSpotBidMinTradeSize(String ccypair, double price, long amount, long showAmount, String amountCurrency,
                    long minTradeSize) throws HsfxException {
        // The MinTradeSize and MinTradingSize variants always pass true for the minimum-trade-size
        // flag, together with the size as a string.
        return getHsfxClient().submitSpotBid(ccypair, "" + price, "" + amount, "" + showAmount, amountCurrency, true, "" + minTradeSize);
    }

    public String submitSpotBid(String ccypair, double price, long amount, long showAmount, String amountCurrency) throws HsfxException {
        return getHsfxClient().submitSpotBid(ccypair, "" + price, "" + amount, "" + showAmount, amountCurrency);
    }

    public String submitSpotBid(String ccypair, double price, long amount, long showAmount) throws HsfxException {
        return getHsfxClient().submitSpotBid(ccypair, "" + price, "" + amount, "" + showAmount);
    }

	
	public String[] submitSpotBidOfferWithExternalId(String ccypair, double bidPrice, long bidAmount, long bidShowAmount,
            double offerPrice, long offerAmount, long offerShowAmount, String externalId) throws HsfxException {
		// In the bid/offer calls only the prices are turned into strings; amounts and show amounts
		// stay longs.
		return getHsfxClient().submitSpotBidOffer(ccypair, "" + bidPrice, bidAmount, bidShowAmount, "" + offerPrice,
				offerAmount, offerShowAmount, externalId);
	}
	
	public String[] submitSpotBidOffer(String ccypair, double bidPrice, long bidAmount, long bidShowAmount,
			double offerPrice, long offerAmount, long offerShowAmount) throws HsfxException {
		return getHsfxClient().submitSpotBidOffer(ccypair, "" + bidPrice, bidAmount, bidShowAmount, "" + offerPrice,
				offerAmount, offerShowAmount);
	}

	public String submitSpotBuy(String ccypair, double price, long amount, boolean minimumTradeSize, long minTradeSize) throws HsfxException {
		// Unlike the MinTradingSize variants, this one forwards the caller's minimumTradeSize flag
		// unchanged.
		return getHsfxClient().submitSpotBuy(ccypair, "" + price, "" + amount, minimumTradeSize, "" + minTradeSize);
	}

	public String submitSpotBuyMinTradingSize(String ccypair, double price, long amount, String amountCurrency, long minTradeSize)
        throws HsfxException {
        return getHsfxClient().submitSpotBuy(ccypair, "" + price, "" + amount, amountCurrency, true, "" + minTradeSize);
    }

	public String submitSpotBuy(String ccypair, double price, long amount, String amountCurrency) throws HsfxException {
		return getHsfxClient().submitSpotBuy(ccypair, "" + price, "" + amount, amountCurrency);
	}

	public String submitSpotOfferMinTradingSize(String ccypair, double price, long amount, long showAmount, String amountCurrency,
            long minTradeSize) throws HsfxException {
        return getHsfxClient().submitSpotOffer(ccypair, "" + price, "" + amount, "" + showAmount, amountCurrency, true, "" + minTradeSize);
    }

	public String submitSpotOffer(String ccypair, double price, long amount, long showAmount, String amountCurrency) throws HsfxException {
		return getHsfxClient().submitSpotOffer(ccypair, "" + price, "" + amount, "" + showAmount, amountCurrency);
	}

	public String submitSpotOffer(String ccypair, double price, long amount, String amountCurrency) throws HsfxException {
		return getHsfxClient().submitSpotOffer(ccypair, "" + price, "" + amount, amountCurrency);
	}

	public String submitSpotSell(String ccypair, double price, long amount, boolean minimumTradeSize, long minTradeSize) throws HsfxException {
        return getHsfxClient().submitSpotSell(ccypair, "" + price, "" + amount, minimumTradeSize, "" + minTradeSize);
    }

	public String submitSpotSellMinTradingSize(String ccypair, double price, long amount, String amountCurrency, long minTradeSize)
            throws HsfxException {
            return getHsfxClient().submitSpotSell(ccypair, "" + price, "" + amount, amountCurrency, true, "" + minTradeSize);
        }

	public String submitSpotSell(String ccypair, double price, long amount, String amountCurrency) throws HsfxException {
		return getHsfxClient().submitSpotSell(ccypair, "" + price, "" + amount, amountCurrency);
	}

	public void subscribeTo(String ccypair) throws HsfxException {
		getHsfxClient().subscribeTo(ccypair);
	}

	public void subscribeToAll() throws HsfxException {
		getHsfxClient().subscribeToAll();
	}

	public void subscribeToHeartBeat(boolean flag) {
		getHsfxClient().subscribeToHeartBeat(flag);
	}

	public void unsubscribeFrom(String ccypair) throws HsfxException {
		getHsfxClient().unsubscribeFrom(ccypair);
	}

	/**
	 * shutdown calls the same library method directly before cancelling all orders.
	 */
	public void unsubscribeFromAll() throws HsfxException {
		getHsfxClient().unsubscribeFromAll();
	}
}
