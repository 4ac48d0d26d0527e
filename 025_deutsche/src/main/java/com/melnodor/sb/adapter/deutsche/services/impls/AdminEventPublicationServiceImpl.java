/*
 * Keeps the connection and subscription state for an FX rates adapter: it connects through the API
 * manager, reports connection changes as status tuples, and turns subscription requests into FX
 * API subscriptions whose ids it records. Requests from action tuples or from the initial
 * subscription list go through subscribe, which validates the request and dispatches on its
 * variant. Each successful path stores the subscription under the returned id and emits a
 * subscription-status tuple. Forward, NDF and swap requests for a currency pair can share one API
 * subscription, with per-tenor entries kept in a tenor filter. Unsubscribing drops one client
 * entry and cancels the API subscription only when no entry is left under that id. init must run
 * before anything that logs or reports status, because it fills in those services.
 */
package com.melnodor.sb.adapter.deutsche.services.impls;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.deutsche.DBAdapter;
import com.melnodor.sb.adapter.deutsche.exceptions.InvalidSubscriptionException;
import com.melnodor.sb.adapter.deutsche.schema.SubscriptionEndedSchemaHelper;
import com.melnodor.sb.adapter.deutsche.schema.SubscriptionStatusSchemaHelper;
import com.melnodor.sb.adapter.deutsche.schema.SubscriptionsSchemaHelper;
import com.melnodor.sb.adapter.deutsche.services.interfaces.AdminEventPublicationService;
import com.melnodor.sb.adapter.deutsche.services.interfaces.FxApiListenerManager;
import com.melnodor.sb.adapter.deutsche.services.interfaces.LifeCycleService;
import com.melnodor.sb.adapter.deutsche.services.interfaces.LoggingService;
import com.melnodor.sb.adapter.deutsche.services.interfaces.StatusService;
import com.melnodor.sb.adapter.deutsche.services.interfaces.SubscriptionService;
import com.melnodor.sb.adapter.deutsche.util.ConnectionManager;
import com.melnodor.sb.adapter.deutsche.util.DBAdapterConstants;
import com.melnodor.sb.adapter.deutsche.util.Subscription;
import com.melnodor.sb.adapter.deutsche.util.SubscriptionValidator;
import com.melnodor.sb.adapter.deutsche.util.VariantType;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import ratesapi.fx.FxApi;
import ratesapi.fx.FxApiException;
import ratesapi.fx.FxApiListener;

/**
 * Plays the admin publication, life cycle and subscription service roles at once, so all three
 * roles share the maps and the connection flag below.
 */
public class AdminEventPublicationServiceImpl extends BaseServiceImpl 
                           implements AdminEventPublicationService, 
                                      LifeCycleService,
                                      SubscriptionService,
                                      DBAdapterConstants {

    /**
     * Guards compound steps on the maps, such as the get-then-put in addToSubscriptionsMap and the
     * clear of all four maps. Each ConcurrentHashMap protects only its own single operations.
     */
    private Object subscriptionLock = new Object();
    /**
     * Two-level store: API subscription id, then client subscription id, then subscription.
     * Several client requests can sit under one API id when ladder tenors are carried on a shared
     * subscription.
     */
    private final Map<String,Map<String,Subscription>> subscriptionsMap = new ConcurrentHashMap<String,Map<String,Subscription>>();
    
    /**
     * Builds debug text with one numbered line per client entry, counting across all ids, for
     * example "0) id -> subscription".
     */
    private String dumpSubscriptionsMap() {
        StringBuilder sb = new StringBuilder();
        sb.append("Subscription cache:\n");
        int i = 0;
        for (String subscriptionId : subscriptionsMap.keySet()) {
            Map<String,Subscription> m = subscriptionsMap.get(subscriptionId);
            Collection<Subscription> c = m.values();
            Iterator<Subscription> it = c.iterator();
            while (it.hasNext()) {
                Subscription s = it.next();
                sb.append(String.format("%d) %s -> %s\n", i++, subscriptionId, s));
            }
        }
        return sb.toString();
    }
    
    /**
     * Maps currency pair plus tenor key to the client subscription id that claimed that slot.
     * subscribeLadder uses it to reject a second request for the same pair and tenor.
     */
    private final Map<String,String> tenorSubscriptionsMap = new ConcurrentHashMap<String,String>();
    /**
     * For each currency pair, lists the ladder subscriptions whose tenors ride on a shared API
     * subscription. Having a key here is what makes isFilteredSubscription true for that pair.
     */
    private Map<String,List<Subscription>> subscriptionTenorFilter = new ConcurrentHashMap<String,List<Subscription>>();
    /**
     * Maps a "ccyPair-variant" key, such as "EURUSD-Forward", to the API subscription id shared by
     * that pair and variant.
     */
    private Map<String,String> ladderSubscriptionIds = new ConcurrentHashMap<String, String>();
    /**
     * Cleared on disconnect along with the subscription maps.
     */
    private final Set<Subscription> pendingSubscriptions = new HashSet<Subscription>();
    /**
     * Stays null until setInitialSubscriptions is called. Null makes both fireInitialSubscriptions
     * and subscribeAll return at once.
     */
    private Subscription[] initialSubscriptions = null;
    /**
     * Created once in the constructor and refilled by every fireUnsubscribed call, so each ended
     * event reuses this one tuple instance.
     */
    private Tuple subscriptionEndedTuple = null;
    /**
     * Created once in the constructor and refilled by every fireSubscribed call.
     */
    private Tuple subscriptionStatusTuple = null;
    private LoggingService loggingService = null;
    private StatusService statusService = null;
    /**
     * Filled by init. unsubscribe sends its ended event through this service instead of calling
     * fireUnsubscribed directly.
     */
    private AdminEventPublicationService adminService = null;
    /**
     * Taken from the listener manager in doInitialConnect and passed again on every later
     * doTryConnect.
     */
    private FxApiListener listener = null;
    /**
     * Singleton registry. A successful connect registers the API manager here under the adapter's
     * global id.
     */
    private ConnectionManager connectionManager = ConnectionManager.getInstance();
    private SubscriptionValidator validator = new SubscriptionValidator();
    
    /**
     * Builds debug text with one numbered heading per currency pair, followed by its filtered
     * subscriptions indented beneath it.
     */
    private String dumpForwardSubscriptionTenorFilter() {
        StringBuilder sb = new StringBuilder();
        sb.append("Forward Subscription Tenor Filter:\n");
        int i = 0;
        for (String ccypair : subscriptionTenorFilter.keySet()) {
            sb.append(String.format("%d) %s:\n", i++, ccypair));
            List<Subscription> subscriptions = subscriptionTenorFilter.get(ccypair);
            for (Subscription s : subscriptions) {
                sb.append(String.format("    %s\n", s));
            }
        }
        return sb.toString();
    }
    
    /**
     * Builds debug text listing each ladder key with its shared API subscription id.
     */
    private String dumpForwardSubscriptionIds() {
        StringBuilder sb = new StringBuilder();
        sb.append("Forward Subscription IDs:\n");
        int i = 0;
        for (String ccypair : ladderSubscriptionIds.keySet()) {
            sb.append(String.format("%d) %s -> %s\n", i++, ccypair, ladderSubscriptionIds.get(ccypair)));
        }
        return sb.toString();
    }
    
    /**
     * Chooses which API calls subscribeLadder makes. subscribe always passes Standard; Custom
     * selects the custom-price calls that take side, tenor and amounts.
     */
    private static enum SubType {
        Standard,
        Custom
    }
    
    /**
     * Set to true for the whole of each subscribe call. The finally block resets it even when the
     * API throws.
     */
    private AtomicBoolean spinLock = new AtomicBoolean();

    /**
     * Declared volatile because connect, disconnect and status callbacks may run on different
     * threads. fireConnected sets it and doDisconnect clears it.
     */
    private volatile boolean isConnected;

    /**
     * Constructor for AdminEventPublicationService.
     * Sets the hostAdapter to be the argument DBAdapter.
     * @param hostadapter The DBAdapter to set for this service
     */
    public AdminEventPublicationServiceImpl(DBAdapter hostadapter) {
        super(hostadapter);
        
        // Built here so the fire methods only repopulate the tuples and never create new ones.
        subscriptionEndedTuple  = SubscriptionEndedSchemaHelper.createTuple();
        subscriptionStatusTuple = SubscriptionStatusSchemaHelper.createTuple();
    }

    /**
     * Looks up the logging, status and admin services from the host adapter.
     */
    @Override
    public void init() {
        // Must run before doTryConnect, which logs through loggingService as its first step.
        loggingService = hostAdapter.getServices().getLoggingService();
        statusService = hostAdapter.getServices().getStatusService();
        adminService = hostAdapter.getServices().getAdminEventPublicationService();
    }
    
    @Override
    public void setInitialSubscriptions(Subscription[] initialSubscriptions) {
        // Keeps the caller's array reference as given. Later changes to that array show up in
        // fireInitialSubscriptions and subscribeAll.
        this.initialSubscriptions = initialSubscriptions;
    }
    
    @Override
    public int doInitialConnect(FxApiListenerManager listener) {
        // Stores the listener so a later doTryConnect, for example a retry after the service was
        // unavailable, passes the same one.
        this.listener = listener.getListener();
        return doTryConnect();
    }
    
    @Override
    public int doTryConnect() {
    	loggingService.debug("Attempting to connect to DB Autobahn FX");
        // The return code decides the outcome. 1 sends a disconnected status and clears the maps,
        // and 2 sends unavailable, which also disconnects. Any other value, 0 included, is treated
        // as connected.
        int rc = getApiManager().getApi().connect(this.listener);

        // 1: login failed, 2: service unavailable
        if (rc == 1) {
            loggingService.error("Login Failed");
            fireDisconnected();
        }
        else if (rc == 2) {
            fireUnavailable();
        }
        else {
        	loggingService.info("Connected to DB Autobahn FX");
            // The API manager is registered under the global id before the connected status tuple
            // is sent.
            connectionManager.registerConnection(hostAdapter.getGlobalId(), getApiManager());
            loggingService.debug("Market Data adapter " + hostAdapter.getGlobalId() + " registered");
        	
            fireConnected();
        }
        // Returns the raw code so the caller can decide whether to retry.
        return rc;
    }
    
    /**
     * Sends an adapter status tuple noting a connection to DB Autobahn FX.
     */
    @Override
    public void fireConnected() throws StreamBaseRuntimeException {
    	
    	// The flag is set before the status is sent, so it is already true even if sendStatus
    	// throws.
    	isConnected = true;
        
        statusService.sendStatus(StatusService.StatusType.Connection,
        						 "DB Autobahn FX",
        						 "Connected",
        		                 String.format("Connected to %s", "DB Autobahn FX"),
        		                 null);
    
    }

    @Override 
    public void fireDisconnected() throws StreamBaseRuntimeException {
    	
    	loggingService.info("Disconnected from DB Autobahn FX");
    	// Forgets every pending and mapped subscription, so after a reconnect no old subscription
    	// is known. This method does not change isConnected.
    	pendingSubscriptions.clear();
    	clearSubscriptionMaps();
        
    	try {
            statusService.sendStatus(StatusService.StatusType.Connection,
            						 "DB Autobahn FX",
            						 "Disconnected",
            						 String.format("Disconnected from %s", 
            		                 "DB Autobahn FX"),null);
    	} catch (Exception e) {
    		// Any failure while sending status is rethrown wrapped as a runtime exception.
    		throw new StreamBaseRuntimeException(e);
    	}
    }
    
    /**
     * Sends an adapter status tuple noting a connection to DB Autobahn FX is
     * unavailable.
     */
    
    @Override
    public void fireUnavailable() throws StreamBaseRuntimeException {
    	loggingService.info("DB Autobahn FX is unavailable");
    	try {                
            statusService.sendStatus(StatusService.StatusType.Connection,
            						 "DB Autobahn FX",
            						 "Unavailable",
            						 String.format("Connection to %s is unavailable", 
            						 "DB Autobahn FX"),null);
            // Maps are cleared first. doDisconnect then calls the API only if isConnected is still
            // true, so an attempt that never connected ends without an API disconnect.
            clearSubscriptionMaps();
    		doDisconnect();
    	} catch (Exception e) {
    		throw new StreamBaseRuntimeException(e);
    	}
    }
    
    private void clearSubscriptionMaps() {
    	
    	// Clears all four maps under the lock, so an add running at the same time cannot land
    	// between the individual clears.
    	synchronized(subscriptionLock) {
			subscriptionsMap.clear();
			subscriptionTenorFilter.clear();
			ladderSubscriptionIds.clear();
			tenorSubscriptionsMap.clear();
		}
    	
    }
    
    /**
     * Disconnects from DB Autobahn FX if currently connected.
     */
    @Override
    public void doDisconnect() {
    	// Only the first call after a connect reaches the API; repeated calls return here.
    	if(!isConnected)
    		return;
    	
    	// The flag is cleared before the API call, so the guard above holds even if the API
    	// disconnect throws.
    	isConnected = false;
    	
    	getApiManager().getApi().disconnect();
    }
    
    /**
     * Sends an adapter status tuple noting an unknown state of connection to DB Autobahn FX.
     */
    @Override 
    public void fireUnknownConnectionStatus() throws StreamBaseRuntimeException {
    	// Unlike the other connection events, this one touches neither the maps nor the connection
    	// flag.
    	loggingService.info("Connection Status unknown on DB Autobahn FX");
    	try {
            statusService.sendStatus(StatusService.StatusType.Connection,
            						 "DB Autobahn FX",
            						 "Unknown",
            						 String.format("State of connection to %s is: %s", 
            						 "DB Autobahn FX","Unknown")
            						 ,null);
    	} catch (Exception e) {
    		throw new StreamBaseRuntimeException(e);
    	}
    }
    
    /**
     * Subscribes to each of the initial subscriptions and reports the outcome
     */
    @Override
    public void fireInitialSubscriptions() {
    	
    	// Returning here also skips the final "File processed" status.
    	if (initialSubscriptions == null || initialSubscriptions.length == 0)
    		return;
    	
        loggingService.debug("Started Load from Initial Subscriptions file: " +
        		getHostAdapter().getInitialSubscriptionsFile());
    	
    	for (Subscription s : initialSubscriptions) {
    		// Stays null when subscribe throws, so the Rejected status then carries no meta tuple.
    		Tuple subscriptionTuple = null;
    		try {
	            // Each entry is handled on its own: a failure is reported as Rejected and logged,
	            // and the loop goes on to the next entry.
	            subscribe(s);
	
	    		String info = String.format("Initial subscription processed successfully: %s", s.toString());
	            subscriptionTuple = SubscriptionsSchemaHelper.fromSubscription(s, false);
	            statusService.sendStatus(StatusService.StatusType.Subscription,
	            		                 s.toString(),
	            		                 "Accepted",
	            		                 info,
	            		                 subscriptionTuple);
	    		
    		} catch (Exception e) {
                String info = String.format("Error processing initial subscription: %s: %s", 
                		s.toString(), 
                		e.getMessage());
                statusService.sendStatus(StatusService.StatusType.Subscription,
                						 s.toString(),
                						 "Rejected",
                		                 info,
                		                 subscriptionTuple);
                loggingService.error(info);
    		}
    	}

		String filename = getHostAdapter().getInitialSubscriptionsFile();
		// The count is the full array length, rejected entries included. For example, three
		// entries with one rejected still report "Processed 3 subscriptions", and one entry
		// reports "1 subscription".
		String info = String.format("Processed %d subscription%s from initial subscription file '%s'",
				initialSubscriptions.length, 
				initialSubscriptions.length == 1 ? "" : "s",
				filename);
		statusService.sendStatus(StatusService.StatusType.Subscription, filename, "File processed", info, null);
        loggingService.debug(info);
    }
    
    @Override
    public void resubscribe() {
    }
    
    @Override
    public void subscribe(Tuple actionTuple) throws Exception {

            try {
                // Only FxApiException becomes a Rejected event tuple. Validation failures and
                // tuple parsing errors propagate to the caller.
                subscribe(Subscription.fromActionTuple(actionTuple));
            } catch (FxApiException e) {
                getHostAdapter().sendSubscriptionEventTuple(actionTuple, "Rejected", e.getLocalizedMessage());
            }

                
    }
        
        
    private void subscribe (Subscription s) throws FxApiException, InvalidSubscriptionException {

        // Validation runs before spinLock is set, so an invalid subscription throws without
        // touching the flag.
        validator.validateSubscription(s);
                
        spinLock.set(true);
        try {
                // Spot gets its own API subscription. Forward, NDF and Swap share one per pair
                // through the ladder path. Each custom variant gets its own subscription per
                // request.
                switch (s.getVariant()) {
                    case Spot:
                        subscribeSpot(s);
                        break;
                    case Forward:
                    case NDF:
                    case Swap:
                        subscribeLadder(s, SubType.Standard);
                        break;
                    case CustomSpot:                
                        subscribeCustom(s);
                        break;
                    case CustomForward:
                    case CustomNDF:

                        // The flag is true only for CustomNDF, which selects subscribeNdf instead
                        // of subscribeForward.
                        subscribeCustomForwardOrNDF(s, s.getVariant() == VariantType.CustomNDF);                
                        break;
                    case CustomSwap:                
                        subscribeCustomSwap(s);
                        break;
                    case CustomSpotRoll:                
                        subscribeCustomSpotRoll(s);
                        break;
                    default:
                    	// An unknown variant is only logged; nothing is thrown.
                    	// fireInitialSubscriptions would therefore still report it as Accepted.
                    	loggingService.warn(String.format("Invalid %s: %s", "Variant", s.getVariant()));
                    	break;                
                }
        } catch (FxApiException e) {
            throw e;
        } finally  {
            spinLock.set(false);
        }
    }


    private void subscribeSpot(Subscription s) throws FxApiException {

        try {            
            // Every spot request gets a fresh API id; no duplicate check happens on this path.
            String id = getApiManager().getApi().subscribeSpot(s.getCcyPair(), s.getClientName());
            s.setSubscriptionId(id);
            addToSubscriptionsMap(id, s);
            loggingService.debug("Subscribed to "+ s + " with subscription id "+ id);
            
            fireSubscribed(id, s);
            
        } catch (FxApiException e) {
        	loggingService.debug("subscribeSpot", e);
        	loggingService.error ("Error during attempt to subscribe to FX Spot: " + e.getMessage());
            throw e;
        }
                
    }
    
    private void subscribeLadder(Subscription s, SubType type) throws FxApiException {
        
        
    	// The tenor key comes from the schema helper. The ladder key joins pair and variant, so,
    	// for example, EURUSD Forward and EURUSD NDF keep separate shared ids.
    	String tenorKey = SubscriptionsSchemaHelper.getTenorKey(s);
    	String ladderKey = s.getCcyPair() + "-" + s.getVariant();
    	
        try {            
        	
        	// For Spot, a single forward subscription covers all tenors of the pair. A repeat
        	// request only logs a warning and prints a stack trace; it neither throws nor sends a
        	// status.
        	if (s.getVariant() == VariantType.Spot) {
        		if (!ladderSubscriptionIds.containsKey(ladderKey)) {
        			String id = getApiManager().getApi().subscribeForward(s.getCcyPair(), s.getClientName());
        			s.setSubscriptionId(id);
        			ladderSubscriptionIds.put(ladderKey, id);
    	            addToSubscriptionsMap(id, s);
        			loggingService.info("Subscribed to " + s + " with subscription id " + id + " for all tenors");
        			fireSubscribed(id, s);
        		}
        		else {
        			loggingService.warn("Already Subscribed to " + s + " with subscription id " + ladderSubscriptionIds.get(ladderKey) + " for all tenors");
        			new Throwable().printStackTrace();
        		}
        	}
        	else {
        		
        		// A second request for the same pair and tenor key, for example EURUSD 1M twice,
        		// is rejected with a status tuple and returns normally. The caller therefore sees
        		// no exception.
        		if (getClientSubscriptionId(s.getCcyPair(), tenorKey) != null) {
        			
        			String msg = "Duplicate subscription for currency pair " + s.getCcyPair() + " and tenor " + s.getNearTenor() + " rejected";
        			loggingService.warn(msg);
        			Tuple metaRequest = null;
                    try {
						// If the meta tuple cannot be built, the Rejected status is still sent,
						// with a null tuple.
						metaRequest = SubscriptionsSchemaHelper.fromSubscription(s, false);
					} catch (TupleException ee) {
						loggingService.warn("Failed to create subscription meta tuple for status reporting");
					}
                    statusService.sendStatus(StatusService.StatusType.Subscription,
									         s.toString(),
									         "Rejected",
									         msg,
									         metaRequest);
					return;

        		}
        		// Claims the pair-and-tenor slot before any API call. The catch below releases the
        		// slot if the API throws.
        		setClientSubscriptionId(s.getCcyPair(), tenorKey, s.getClientSubscriptionId());
        		
        		boolean entryExists = ladderSubscriptionIds.containsKey(ladderKey);
        		// A request joins an existing subscription only when the pair already holds the
        		// same kind of entry. A forward request has no far tenor and needs a forward
        		// entry; a swap request has a far tenor and needs a swap entry. For example, with
        		// EURUSD Forward 1M held, EURUSD Forward 3M reuses its id.
        		boolean addToExisting = (Util.isEmpty(s.getFarTenor()) && hasForwardSubscribe(s.getCcyPair()))
	    				|| (!Util.isEmpty(s.getFarTenor()) && hasSwapSubscribe(s.getCcyPair()));

	    		if (entryExists && addToExisting) {
	    			if (!hasFilteredSubscription(s.getCcyPair(), tenorKey)) {
	    				// Joining makes no API call. The request is appended to the pair's filter
	    				// list and stored under the shared id.
	    				subscriptionTenorFilter.get(s.getCcyPair()).add(s);
	    				String id = ladderSubscriptionIds.get(ladderKey);
	    				s.setSubscriptionId(id);
	    	            addToSubscriptionsMap(id, s);
	    	            loggingService.debug("Subscribed to " + s + " with subscription id " + id + " for tenor " + tenorKey);
	    	            fireSubscribed(id, s);
	    			}
	    			else {
	    				loggingService.warn("Already Subscribed to " + s + " with subscription id " + ladderSubscriptionIds.get(ladderKey) + " for filtered tenors");
	    				new Throwable().printStackTrace();
	    			}
	    		}
	    		else {	
	    			// Otherwise a new API subscription is made. The pair's filter list is created
	    			// as a synchronized list if it is missing.
	    			if (subscriptionTenorFilter.get(s.getCcyPair()) == null)
	    				subscriptionTenorFilter.put(s.getCcyPair(), Collections.synchronizedList(new LinkedList<Subscription>()));
	    			subscriptionTenorFilter.get(s.getCcyPair()).add(s);
	    			String id = null;
	    			VariantType variant = s.getVariant();
	    			if (variant == VariantType.Forward || variant == VariantType.NDF || variant == VariantType.CustomForward || variant == VariantType.CustomNDF) {
		    			if (type == SubType.Custom) 
		    			{
		                	// A null amount falls back to the adapter's default tradable amount,
		                	// and a null client name becomes an empty string.
		                	double amount = s.getAmount() == null ? hostAdapter.getDefaultTradableAmount() : s.getAmount();
		            	    String clientName = s.getClientName() == null ? "" : s.getClientName(); 
		            	    id = getApiManager().getApi().subscribeCustom(s.getCcyPair(), s.getSide().name(), s.getTenor(), s.getTradingCcy(),amount, clientName);
		            	}
	    				else
	    				{ 
	    	    			if (variant == VariantType.Forward)
	    	    				id = getApiManager().getApi().subscribeForward(s.getCcyPair(), s.getClientName());
	    	    			else if (variant == VariantType.NDF)
	    	    				id = getApiManager().getApi().subscribeNdf(s.getCcyPair(), s.getClientName());
	    				} 
	    			}
	    			else if (s.getVariant() == VariantType.Swap || s.getVariant() == VariantType.CustomSwap) {
	    				if (type == SubType.Custom) 
		    			{
		                	double nearAmount = s.getAmount()    == null ? hostAdapter.getDefaultTradableAmount() : s.getNearAmount();
		                	// The far amount falls back to the default tradable amount in the same
		                	// way when it is null.
		                	double farAmount  = s.getFarAmount() == null ? hostAdapter.getDefaultTradableAmount() : s.getFarAmount();		                	
		            	    String clientName = s.getClientName() == null ? "" : s.getClientName(); 
		            	    id = getApiManager().getApi().subscribeCustomSwap(s.getCcyPair(), s.getSide().name(), s.getNearTenor(), s.getFarTenor(), s.getTradingCcy(), nearAmount, farAmount, clientName);
		            	}
	    				else
	    	    			id = getApiManager().getApi().subscribeSwap(s.getCcyPair(), s.getClientName());
	    			} 
	    			else
	    				new Throwable("Internal error: unknown Variant type");
	    			
	    			// The new id replaces any ladder entry for the key. That happens when the key
	    			// exists but the request kind differs, such as a swap request against a
	    			// forward-only list.
	    			s.setSubscriptionId(id);
	    			ladderSubscriptionIds.put(ladderKey, id);
	                addToSubscriptionsMap(id, s);
	        		loggingService.debug("Subscribed to " + s + " with subscription id " + id + " for tenor " + s.getNearTenor());
	                fireSubscribed(id, s);
	    		}
    		
        	}
        } catch (FxApiException e) {
        	
        	// Frees the slot claimed above so that a retry is not rejected as a duplicate.
        	removeClientSubscriptionId(s.getCcyPair(), tenorKey);
        	loggingService.debug("subscribeLadder", e);
            loggingService.error ("Error during attempt to subscribe to FX Forward/Swap: " + e.getMessage());
            throw e;

        }
        
        
    }
    
    private void subscribeCustom(Subscription s) throws FxApiException {
        try {
            // Custom spot: a null amount takes the adapter default, and a null client name becomes
            // an empty string.
            double amount = s.getAmount() == null ? hostAdapter.getDefaultTradableAmount() : s.getAmount();
            String clientName = s.getClientName() == null ? "" : s.getClientName(); 
            // An empty tenor defaults to "SPOT".
            String subTenor = Util.isEmpty(s.getTenor()) ? "SPOT" : s.getTenor();
            String id = getApiManager().getApi().subscribeCustom(
            		s.getCcyPair(), 
            		s.getSide().name(), 
            		subTenor, 
            		s.getTradingCcy(),
            		amount, 
            		clientName);
            s.setSubscriptionId(id);
            addToSubscriptionsMap(id, s);
            loggingService.debug("Subscribed to " + s + " with subscription id " + id);
            fireSubscribed(id, s);
        } catch (FxApiException e) {
        	loggingService.debug("subscribeCustom", e);
            loggingService.error ("Error during attempt to subscribe to FX Custom: " + e.getMessage());
            throw e;
        }
    }
    
    
    private void subscribeCustomSwap(Subscription s) throws FxApiException {
        try {
            // Near and far amounts fall back to the adapter default independently, each when its
            // own source value is null.
            double nearAmount = s.getAmount() == null ? hostAdapter.getDefaultTradableAmount() : s.getAmount();
            double farAmount  = s.getFarAmount() == null ? hostAdapter.getDefaultTradableAmount() : s.getFarAmount();
        	
            String clientName = s.getClientName() == null ? "" : s.getClientName(); 
            
            String id = getApiManager().getApi().subscribeCustomSwap(
            		s.getCcyPair(), 
            		s.getSide().name(), 
            		s.getNearTenor(), 
            		s.getFarTenor(), 
            		s.getTradingCcy(), 
            		nearAmount, 
            		farAmount, 
            		clientName);
            s.setSubscriptionId(id);
            addToSubscriptionsMap(id, s);
            loggingService.debug("Subscribed to " + s + " with subscription id " + id);
            fireSubscribed(id, s);
        } catch (FxApiException e) {
        	loggingService.debug("subscribeCustomSwap", e);
            loggingService.error ("Error during attempt to subscribe to FX Custom Swap: " + e.getMessage());
            throw e;
        }
    }
    
    
    
    private void subscribeCustomForwardOrNDF(Subscription s, boolean isNDF) throws FxApiException {
        try {
            String clientName = s.getClientName() == null ? "" : s.getClientName(); 
            
            FxApi fxapi = getApiManager().getApi();
            String ccypair = s.getCcyPair();
            // Only the pair and client name reach the API, so no tenor filtering or duplicate
            // check applies here.
            String id = isNDF? 	fxapi.subscribeNdf(	ccypair, clientName) : 
            					fxapi.subscribeForward(ccypair, clientName);
            
            s.setSubscriptionId(id);
            addToSubscriptionsMap(id, s);
            loggingService.debug("Subscribed to " + s + " with subscription id " + id);
            fireSubscribed(id, s);
        } catch (FxApiException e) {
        	// The exception is attached to the error log only when debug logging is on.
        	loggingService.error (String.format("Error during attempt to subscribe to FX Custom %s: %s", 
        			isNDF ? "NDF" : "Forward", 
        			e.getMessage()), loggingService.debug() ? e : null);
            throw e;
        }
    }
    
    private void subscribeCustomSpotRoll(Subscription s) throws FxApiException {
        try {
            double amount = s.getAmount() == null ? hostAdapter.getDefaultTradableAmount() : s.getAmount();		            	
            String clientName = s.getClientName() == null ? "" : s.getClientName(); 
            
            // Besides pair, side, trading currency and amount, this passes the historic spot and
            // the outright tenor straight from the subscription.
            String id = getApiManager().getApi().subscribeCustomSpotRoll(
            		s.getCcyPair(), 
            		s.getSide().name(), 
            		s.getTradingCcy(), 
            		amount, 
            		s.getHistSpot(), 
            		s.getOutrightTenor(), 
            		clientName);
            s.setSubscriptionId(id);
            addToSubscriptionsMap(id, s);
            loggingService.debug("Subscribed to " + s + " with subscription id " + id);
            fireSubscribed(id, s);
        } catch (FxApiException e) {
        	loggingService.debug("subscribeCustomSpotRoll", e);
            loggingService.error ("Error during attempt to subscribe to FX Custom Spot Roll: " + e.getMessage());
            throw e;
        }
    }
    
    @Override
    public void fireSubscriptionEnded(String subscriptionId) 
    {
        // Ends every client entry under the id, each with its own ended event, and then drops the
        // id.
        removeAllSubscriptionsMap(subscriptionId);
    }
    
    @Override
    public void subscribeAll(Tuple actionTuple) 
    throws FxApiException {
    	
    	// Sends no status tuples, unlike fireInitialSubscriptions. A FxApiException propagates and
    	// stops the loop, while an invalid subscription is logged and the loop continues.
    	if (initialSubscriptions == null)
    		return;
    	for (Subscription s : initialSubscriptions) {
    		
                try {
                    subscribe(s);
                } catch (InvalidSubscriptionException e) {
                    loggingService.error(e.getMessage(), e);
                }

    	}
    }    
    
    @Override
    public void unsubscribe(Tuple actionTuple) 
    throws NullValueException, TupleException {
        // The subscription id is read from the action tuple; the client id is read later in the
        // private overload.
        String subscriptionId = SubscriptionsSchemaHelper.getSubscriptionId(actionTuple);
    	unsubscribe(subscriptionId, actionTuple);
    }
    
    private void unsubscribe(String subscriptionId, Tuple actionTuple) {
		// A missing id is answered with a Rejected status that echoes the action tuple.
		if (subscriptionId == null) {
        	statusService.sendStatus(StatusService.StatusType.Subscription,
                                     null,
                                     "Rejected",
                                     "A valid SubscriptionId value must be supplied to unsubscribe",
                                     actionTuple);
			return;
		}
		
		// An id with no stored entries is answered with a Rejected status.
		if (!subscriptionsMap.containsKey(subscriptionId)) {
        	statusService.sendStatus(StatusService.StatusType.Subscription,
        			                 subscriptionId,
                                     "Rejected",
                                     String.format("No active subscription exists with SubscriptionId '%s'", 
                                			       subscriptionId),
                                     actionTuple);
			return;
		}

		String clientSubscriptionId = null;
		// If the client id cannot be read, the error is only logged and no status is sent.
		try {
			clientSubscriptionId = SubscriptionsSchemaHelper.getClientSubscriptionId(actionTuple);
		} catch (Exception e) {
			loggingService.error("Tuple exception while attempting to unsubscribe for subscription id " + 
									subscriptionId + ": " + e.getLocalizedMessage(), e);
			return;
		}
		
		// Inner maps are ConcurrentHashMap, so a null client subscription id throws
		// NullPointerException here instead of returning null.
		Subscription s = getFromSubscriptionsMap(subscriptionId, clientSubscriptionId);
		
		if (s == null) {
			loggingService.warn("Subscription with subscription id " + 
								subscriptionId + 
								" and clientSubscriptionId " + 
								clientSubscriptionId + 
								" not found; cannot unsubscribe");
			
			return;
		}

		// True means other client entries still share the id. The API subscription is cancelled
		// only when the last entry is removed.
		boolean subscriptionStillActive = removeFromSubscriptionsMap(subscriptionId, clientSubscriptionId);
		if (!subscriptionStillActive) {
			loggingService.debug("Unsubscribing from id: " + subscriptionId);
        	getApiManager().getApi().unsubscribe(subscriptionId);
		}
		
	    // Ladder variants also hold a pair-and-tenor slot, and possibly a filter entry, which must
	    // be released as well.
	    VariantType variant = s.getVariant(); 
	    if (	variant == VariantType.Forward || 
	    		variant == VariantType.NDF ||
	    		variant == VariantType.Swap ||    	
	    		variant == VariantType.CustomForward || 
	    		variant == VariantType.CustomNDF ||
	    		variant == VariantType.CustomSwap) {
	    	
	    	String tenorKey = SubscriptionsSchemaHelper.getTenorKey(s);
	        // Frees the pair-and-tenor slot so that the same tenor can be requested again.
	        removeClientSubscriptionId(s.getCcyPair(), tenorKey);
	        if (!subscriptionStillActive)
	        	ladderSubscriptionIds.remove(s.getCcyPair() + "-" + s.getVariant(), subscriptionId);
	    	if (isFilteredSubscription(s) && tenorKey != null && hasFilteredSubscription(s.getCcyPair(), tenorKey)) {
	    		// For a filtered pair, s is replaced by the matching filter entry, and that entry
	    		// is the one reported in the ended event.
	    		s = getFilteredSubscription(s.getCcyPair(), tenorKey);
		        removeFilteredSubscription(s.getCcyPair(), tenorKey);
		        // Once the pair's list is empty, its ladder id and filter list are dropped, so the
		        // next request for the pair starts a new API subscription.
		        if (subscriptionTenorFilter.get(s.getCcyPair()).size() == 0) {
		        	ladderSubscriptionIds.remove(s.getCcyPair() + "-" + s.getVariant());
		        	subscriptionTenorFilter.remove(s.getCcyPair());
		        }
		        loggingService.debug("Unsubscribed from filtered Forward"+s + " with subscription id "+subscriptionId+" and tenor " + s.getNearTenor());
	    	}
	    		    		
		}
		
	    // The ended event is sent even when other client entries still keep the API subscription
	    // open.
	    adminService.fireUnsubscribed(subscriptionId, s);
		

    }

	/**
	 * Add a subscription to the store keyed by subscription id and then by
	 * client subscription id, for recovery later when e.g unsubscribing.
	 * Several subscriptions (e.g. sub tenors) may share the same SubscriptionId.
	 * An existing entry for the same client subscription id is kept.
	 * 
	 * @param subscriptionId
	 * @param sub
	 */
	private void addToSubscriptionsMap(String subscriptionId, Subscription sub) {
		
		// The first entry for a client subscription id wins; a later add with the same ids leaves
		// the stored subscription unchanged.
		boolean doAdd = true;
		Subscription s = null;
		// Must be non-null, because the inner ConcurrentHashMap rejects null keys.
		String clientSubscriptionId = sub.getClientSubscriptionId();
		
		synchronized(subscriptionLock) {
			
			Map <String,Subscription> m = subscriptionsMap.get(subscriptionId);
			if (m != null) {
				s = m.get(clientSubscriptionId);
				if (s != null) {
					doAdd = false;
				}
			}
			else
				subscriptionsMap.put(subscriptionId, m = new ConcurrentHashMap<String,Subscription>());
			
			if (doAdd) {
				m.put(clientSubscriptionId, sub);
			}
		}
	}

	
	
	/**
	 * This finds a subscription by SubscriptionId and clientSubscriptionId. 
	 * @param subscriptionId
	 * @param clientSubscriptionId
	 * @return null if subscription has been unsubscribed and has been removed from the map
	 */
	
	@Override
	public Subscription getFromSubscriptionsMap(String subscriptionId,
			String clientSubscriptionId) {
		
		// Returns null when either the id or the client entry is unknown.
		synchronized(subscriptionLock) {
			Map<String,Subscription> m = subscriptionsMap.get(subscriptionId);
			if (m != null) {
				return m.get(clientSubscriptionId);
			}
			else
				return null;
		}
		

	}
	
	/*
	 * Removes the client subscription; returns false if no subscriptions remain for the subscription id
	 */
	private boolean removeFromSubscriptionsMap(String subscriptionId, String clientSubscriptionId) {

		// For example, with entries {A, B} under an id, removing A returns true. Removing B then
		// empties the map, deletes the id and returns false. An unknown id also returns false.
		synchronized(subscriptionLock) {
			
			Map<String,Subscription> m = subscriptionsMap.get(subscriptionId);
			if (m != null)
				m.remove(clientSubscriptionId);
			
			if (m == null || m.isEmpty()) {
	        	loggingService.debug("removeFromSubscriptionsMap: removing the subscription for: " + clientSubscriptionId);
				subscriptionsMap.remove(subscriptionId);
				return false;
			}
			else {
				return true;
			}
		}
		
	}

	private void removeAllSubscriptionsMap(String subscriptionId) {
		
		// Holds the lock while unsubscribe runs for each entry. That works because Java monitors
		// are re-entrant and the helpers take the same lock.
		synchronized(subscriptionLock) {
			
			Map<String,Subscription> m = subscriptionsMap.get(subscriptionId);
			
			if (m == null)
				return;

			Collection<Subscription> c = m.values();
			Iterator<Subscription> it = c.iterator();
			// Iterating the ConcurrentHashMap values while unsubscribe removes entries from them
			// does not throw, because its iterators are weakly consistent.
			while (it.hasNext()) {
				Subscription s = it.next();
				try {
					// The meta tuple carries the subscription and client ids that unsubscribe
					// reads back.
					Tuple metaTuple = SubscriptionsSchemaHelper.fromSubscription(s);
					unsubscribe(metaTuple);
				}
				catch (TupleException e) {
					loggingService.warn(Msg.format("removeAllSubscriptionsMap: Problem removing subscription: %s", s.toString()));
				}
			}
			// Removes the id afterwards in case any entry was not removed, for example after a
			// tuple error.
			subscriptionsMap.remove(subscriptionId);
		}

	}

	/**
	 * With force, any remaining entries are discarded. Without force, entries that remain are kept
	 * and only a warning is logged.
	 */
	private void removeKeyFromSubscriptionsMap(String subscriptionId, boolean force) {
		
		synchronized(subscriptionLock) {
			Map<String,Subscription> m = subscriptionsMap.get(subscriptionId);
			
			if (m == null || m.isEmpty()) {
				subscriptionsMap.remove(subscriptionId);
				return;
			}
		
			if (force) {
				m.clear();
				subscriptionsMap.remove(subscriptionId);
			}
			else 
				loggingService.warn("Subscriptions are still mapped to subscriptionId " + subscriptionId + " and should not be");
		}
		
	}
	
	@Override
	public Subscription getFirstFromSubscriptionsMap(String subscriptionId) {
		// ConcurrentHashMap iteration order is unspecified, so "first" means an arbitrary entry.
		// The result is null when the id is unknown.
		Subscription sub = null;

		synchronized(subscriptionLock) {
			Map<String,Subscription> m = subscriptionsMap.get(subscriptionId);
			if (m != null) {
				Collection<Subscription> c = m.values();
				Iterator<Subscription> it = c.iterator();
				if (it.hasNext()) {
					sub = it.next();
				}
			}
		}
		
		return sub;
	}
    
	/**
	 * Get all the subscriptions that are mapped to the given subscriptionId.
	 * Should correspond to the tenors for that subcription.
	 * @param dbSubscriptionID
	 */
    @Override
    public Collection<Subscription> getSubscriptions(String dbSubscriptionID) {
	
		// An unknown id returns a new empty list. Otherwise the return is the live values view of
		// the inner map, not a copy.
		if(subscriptionsMap.get(dbSubscriptionID) == null){
			return new ArrayList<Subscription>();
		}
		
		return subscriptionsMap.get(dbSubscriptionID).values();
    }
    
    private void removeFilteredSubscription(String ccyPair, String tenorKey) {
    	// Expects a list to exist for the pair; the callers check hasFilteredSubscription first.
    	// Only the first match is removed. Keys are compared ignoring case, with only the given
    	// key trimmed.
    	List<Subscription> subs = subscriptionTenorFilter.get(ccyPair);
    	Subscription remove = null;
    	for (Subscription sub : subs) {
    		if (SubscriptionsSchemaHelper.getTenorKey(sub).equalsIgnoreCase(tenorKey.trim())) {
    			remove = sub;
    			break;
    		}
    	}
    	if (remove != null)
    		subscriptionTenorFilter.get(ccyPair).remove(remove);
    }
    
    /**
     * True if any filter entry for the pair has a tenor key equal, ignoring case, to the trimmed
     * given key.
     */
    private boolean hasFilteredSubscription(String ccyPair, String tenorKey) {
    	if (subscriptionTenorFilter.containsKey(ccyPair)) {
			for (Subscription sub : subscriptionTenorFilter.get(ccyPair)) {
				if (SubscriptionsSchemaHelper.getTenorKey(sub).equalsIgnoreCase(tenorKey.trim()))
					return true;
			}
    	}
    	return false;
    }
    
    /**
     * True if any filter entry for the pair has a far tenor, which marks it as a swap.
     */
    private boolean hasSwapSubscribe(String ccyPair) {
    	if (subscriptionTenorFilter.isEmpty()) {
    		return false;
    	}
    	if(subscriptionTenorFilter.get(ccyPair) == null) {
    		return false;
    	}
    	for (Subscription sub : subscriptionTenorFilter.get(ccyPair)) {
    		if (!Util.isEmpty(sub.getFarTenor()))
    			return true;
    	}
    	return false;
    }
    
    /**
     * True if any filter entry for the pair has a near tenor and no far tenor, which marks it as a
     * forward.
     */
    private boolean hasForwardSubscribe(String ccyPair) {
    	if (subscriptionTenorFilter.isEmpty()) {
    		return false;
    	}
    	if(subscriptionTenorFilter.get(ccyPair) == null) {
    		return false;
    	}
    	for (Subscription sub : subscriptionTenorFilter.get(ccyPair)) {
    		if (!Util.isEmpty(sub.getNearTenor()) && Util.isEmpty(sub.getFarTenor()))
    			return true;
    	}
    	return false;
    }
    
    /**
     * Uses the same matching as hasFilteredSubscription, but throws IllegalStateException when
     * nothing matches.
     */
    private Subscription getFilteredSubscription(String ccyPair, String tenorKey) {
    	if (subscriptionTenorFilter.containsKey(ccyPair)) {
			for (Subscription sub : subscriptionTenorFilter.get(ccyPair)) {
				if (SubscriptionsSchemaHelper.getTenorKey(sub).equalsIgnoreCase(tenorKey.trim()))
					return sub;
			}
    	}
    	throw new IllegalStateException("Illegal state. Subscription is not a valid filtered forward subscription");
    }
    
    /**
     * Unsubscribes all the subscriptions that are mapped to the created subscriptionIds
     * @param actionTuple
     */
	@Override
	public void unsubscribeAll(Tuple actionTuple) {
		
		Set<String> subscriptionIds = null;
		
		synchronized(subscriptionLock) {
			
			// This keySet is a live view of the map, which the loop below changes as it goes.
			subscriptionIds = subscriptionsMap.keySet();
			
            // With nothing registered, the method only logs a warning.
            if(subscriptionIds.size() == 0) {
            	loggingService.warn("Cannot UnsubscribeAll. No registered subscriptions");
            }
            else{
            	for(String subscriptionId:subscriptionIds){
            		// Each id is cancelled at the API and force-removed, and then all four maps
            		// are cleared. No ended events are sent on this path.
            		getApiManager().getApi().unsubscribe(subscriptionId);
            		removeKeyFromSubscriptionsMap(subscriptionId, true);
            		loggingService.debug("Unsubscribing from subscription: "+subscriptionId);
            	}
            	clearSubscriptionMaps();
            }
		}
	}

	@Override
	public void fireSubscribed(String id, Subscription s) {
        try {
			// Builds a meta tuple from the subscription, fills the shared status tuple with
			// variant, pair and id, and sends it. Any failure is rethrown wrapped as a runtime
			// exception.
			Tuple metaRequest = SubscriptionsSchemaHelper.fromSubscription(s, false);
	        
			SubscriptionStatusSchemaHelper.populateTuple(
												subscriptionStatusTuple, 
					                            s.getVariant().toString(),
					                            s.getCcyPair(),
					                            id,
					                            metaRequest
					                            );
			getHostAdapter().sendSubscriptionStatusTuple(subscriptionStatusTuple);
		} catch (Exception e) {
			throw new StreamBaseRuntimeException(e);
		}
	}

	@Override
	public void fireUnsubscribed(String id, Subscription s) {
		try {
			// The ended tuple carries the id and a meta tuple built from the subscription.
			// Failures are wrapped in the same way as in fireSubscribed.
			Tuple metaRequest = SubscriptionsSchemaHelper.fromSubscription(s);
			SubscriptionEndedSchemaHelper.populateTuple(subscriptionEndedTuple, id, metaRequest);
			getHostAdapter().sendSubscriptionEndedTuple(subscriptionEndedTuple);
		} catch (Exception e) {
			throw new StreamBaseRuntimeException(e);
		}
	}
	
    @Override
    public boolean isConnected() {
        // Reads the volatile flag set by fireConnected and cleared by doDisconnect.
        return isConnected;
    }

    @Override
    public boolean isFilteredSubscription(Subscription s) {
   		// True whenever the pair has a filter list, whatever the variant of s.
   		return subscriptionTenorFilter.containsKey(s.getCcyPair());
    }
    
    /**
     * The fixed tenor list that listSubscribedTenors returns when the pair has no filtered
     * subscriptions.
     */
    private final static String[] LEGAL_DB_AUTOBAHNFX_FORWARD_TENORS = {
        "1W", "2W", "3W",
        "1M", "2M", "3M", "4M", "5M", "6M", "7M", "8M", "9M", "10M", "11M", "12M", "15M", "18M",
        "21M", "24M", "30M", "36M", "48M", "60M", "72M", "84M", "96M", "108M", "120M", "5Y", "10Y"
    };
    
    @Override
    public String[] listSubscribedTenors(Subscription s) {
    	// this should find all tenors that are subscribed in via a forward or swap
    	
    	if (!isFilteredSubscription(s))
    		return LEGAL_DB_AUTOBAHNFX_FORWARD_TENORS;
    	else {
    		// Each result entry is "near,far", or "near," when the far tenor is null. For example,
    		// near 1M with no far tenor gives "1M,", and near 1M with far 3M gives "1M,3M".
    		List<Subscription> subs = subscriptionTenorFilter.get(s.getCcyPair());
    		String[] tenors = new String[subs.size()];
    		for (int i = 0; i < subs.size(); i++) {
    		   tenors[i] = subs.get(i).getNearTenor() + ",";
    		   tenors[i] = tenors[i] + (subs.get(i).getFarTenor() == null ? "" : subs.get(i).getFarTenor());
    		}
    		return tenors;
    	}
    }

	
	private void setClientSubscriptionId(String ccyPair,
			String tenor, String clientSubId) {
		
		// A null argument makes the call return silently, and then no slot is claimed.
		if (ccyPair == null || tenor == null || clientSubId == null)
			return;

		// The key joins pair and tenor with no separator, for example "EURUSD" plus "1M" gives
		// "EURUSD1M".
		tenorSubscriptionsMap.put(ccyPair+tenor, clientSubId);

	}

	private void removeClientSubscriptionId(String ccyPair, String tenor) {
		tenorSubscriptionsMap.remove(ccyPair+tenor);
	}

	@Override
	public String getClientSubscriptionId(String ccyPair, String tenor) {
		// Returns null when no request has claimed that pair-and-tenor slot.
		return tenorSubscriptionsMap.get(ccyPair+tenor);
	}
	


}
