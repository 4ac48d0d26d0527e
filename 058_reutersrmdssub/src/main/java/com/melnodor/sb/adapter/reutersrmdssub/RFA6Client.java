package com.melnodor.sb.adapter.reutersrmdssub;

import com.reuters.rfa.common.Context;
import com.reuters.rfa.common.Event;
import com.reuters.rfa.common.EventQueue;
import com.reuters.rfa.omm.OMMEncoder;
import com.reuters.rfa.omm.OMMMsg;
import com.reuters.rfa.omm.OMMPool;
import com.reuters.rfa.rdm.RDMMsgTypes;
import com.reuters.rfa.session.Session;
import com.reuters.rfa.session.omm.OMMConsumer;
import com.melnodor.sb.adapter.reuterscommon.GenericOMMParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Wraps the RFA API and provides methods the adapter can use to interact with
 * it.
 * 
 */
public class RFA6Client extends RFAClient {
    
    private String className = "RFA6Client";
    private ReutersRMDSSubscribe adapter;
    private Logger logger;
	
    private String sessionName;

	protected Session session;
    protected EventQueue eventQueue;
    protected OMMPool ommPool;
	protected OMMConsumer ommConsumer;
	
	
	@Override
	public Subscription[] getSubscriptions(){
		return adapter.itemManagerClient.getSubscriptions();
	}
	
	@Override
	public EventQueue getEventQueue(){
		return eventQueue;
	}
	
	public OMMConsumer getOMMConsumer(){
		return ommConsumer;
	}
	
	public OMMPool getOMMPool(){
		return ommPool;
	}
	
	public OMMEncoder getOMMEncoder() {
		return threadLocaOMMEncoded.get();
	}
	
	/**
	 * One encoder per thread, acquired from ommPool on that thread's first getOMMEncoder call. It
	 * must not be used before the constructor has created ommPool.
	 */
	private final ThreadLocal<OMMEncoder> threadLocaOMMEncoded = new ThreadLocal<OMMEncoder>() {
		@Override protected OMMEncoder initialValue() {
			OMMEncoder ommEncoder = ommPool.acquireEncoder();
			// encoder type 270 with a 5000 byte buffer
			ommEncoder.initialize( (short) 270, 5000) ;
			return ommEncoder;
		}
	};
	
    /**
     * Context is initialized before the session is acquired and uninitialized again if acquisition
     * fails, so initialize and uninitialize stay paired when construction throws.
     */
    public RFA6Client(ReutersRMDSSubscribe adapter, Logger logger) throws Exception {
        this.adapter = adapter;
        this.logger = logger;
        
        // Open a Session    
        sessionName = adapter.getRFASessionName();
        Context.initialize();
        if (logger.isDebugEnabled()){
        	logger.debug("RFA session name: '" + sessionName + "'");
        }
        session =  Session.acquire(sessionName);    
        if (session == null)
        {
        	Context.uninitialize();
            throw new Exception ("unable to acquire RFA session '"+ sessionName +"'");
        } 
	    
	    // Create an OMM EventQueue
	    eventQueue = EventQueue.create("myEventQueue");
	    
	    // Create OMM memory pool which will be used to acquire OMM Messages 
	    ommPool = OMMPool.create();
	    
	    // Create an OMM Consumer event source (event source type 108)
	    ommConsumer = (OMMConsumer) session.createEventSource(108, "myOMMConsumer", true);
    }

    
	/* 
	 * (non-Javadoc)
	 * @see com.reuters.rfa.common.Client#processEvent(com.reuters.rfa.common.Event)
	 */
    public void processEvent(Event event){
    	// Only logs events delivered to this client.
    	if (logger.isDebugEnabled()){
    		logger.debug( className + ", processing event: '" + event.toString() + "'");
    	}
    }

    /**
     * Subscription failures are not rethrown. They are reported downstream as a "Rejected" event
     * tuple and logged with the stack trace.
     */
    public void subscribe(Subscription sub){
    	try {
    		adapter.itemManagerClient.subscribe(sub);
    	} catch (Throwable t){
    		String info =  String.format("%s, error subscribing to %s: %s", 
    							   className, sub.toString(), t.getMessage());
    		adapter.sendEventTuple("Subscription", sub.toString(), 
    							   null, "Rejected", null, null, info);
    		logger.warn(info, t);
    	}
    }
    
    /**
     * The child subscription, if any, is unsubscribed before the parent, and only when the
     * identifier passed is itself a Subscription.
     */
    public void unsubscribe(ItemIdentifier itemIdentifier){
    	if (itemIdentifier instanceof Subscription){
    		Subscription sub = adapter.itemManagerClient.getSubscription(itemIdentifier);
	    	if ((sub != null) && (sub.getChildSubscription() != null)){
	    		// unsubscribe the child subscription as well
	    		adapter.itemManagerClient.unsubscribe(sub.getChildSubscription());
	    	}
    	}
    	
    	adapter.itemManagerClient.unsubscribe(itemIdentifier);
    }
    
    /** Shutdown RFA */
    public void shutdown() {
	    
	    /* Destroy the OMM consumer */
	    if (ommConsumer != null)
	    	ommConsumer.destroy();
	    
	    /* Deactivate the event queue */
	    eventQueue.deactivate();
	    
	    /* Release the session */
		session.release();
	    
	    /* Uninitialize the context */
		Context.uninitialize();
    }
    
    // GenericParser
    private Map<String, GenericOMMParser> parsers = new HashMap<String, GenericOMMParser>();
    /**
     * Set on the first dumpMsg call, so the display filter is validated and rewritten only once
     * per client.
     */
    private boolean filterChecked  = false;
    
    
	/**
     *
     * Use the GenericOMMParser utility to dump the OMM messages.
     * @param service - service name
     * @param msg - OMM message, either sent or received
     */
    
    public void dumpMsg(String service,OMMMsg msg){
    	dumpMsg(service,msg, true,false);
    }
    
    /**
     * @param service - service name
     * @param msg - OMM message, either sent or received
     * @param displayPayload - true will cause the payload to be displayed
     */
    public void dumpMsg(String service,OMMMsg msg,boolean displayPayload){
    	dumpMsg(service,msg, displayPayload,false);
    }
    
    
    /**
     * Use the GenericOMMParser utility to dump the OMM messages. The adapter's
     * message display filter decides whether the message content is displayed.
     * It is validated on first use. Valid values are:
     * ADAPTER_STATE, LOGIN, DIRECTORY, DICTIONARY, MARKET_PRICE, MARKET_BY_ORDER, MARKET_BY_PRICE,
     * MARKET_MAKER, SYMBOL_LIST, UNKNOWN.*
     */
    public  void dumpMsg(String service,OMMMsg msg,boolean displayPayload,boolean ignoreFilter) {
    	GenericOMMParser parser = null;
    	// Do lazy creation of parsers for services
    	synchronized(parsers){
	    	// A null service shares one parser entry, and the dictionary is looked up with the
	    	// same key.
	    	if (service == null){
	    		service = ""; // for the map key
	    	}
	    	parser = parsers.get(service);
	    	if (parser == null){
	    		 parser =  new GenericOMMParser();
	    		 parsers.put(service, parser);
	    	}
	    	// Set on every call, so a dictionary that loads after the parser was created is picked
	    	// up.
	    	parser.setDictionary(DictionaryClient.getDictionary(service, adapter, false));
		}
        try {
        	if (!filterChecked){
        		filterChecked = true;
        		// Check any message display filter:
        		String[] validDisplayFiltersArray = { "ADAPTER_STATE", "LOGIN", "DIRECTORY",
        				                              "DICTIONARY", 
        				  							  "MARKET_PRICE", "MARKET_BY_ORDER", "MARKET_BY_PRICE", "MARKET_MAKER",
        				                              "SYMBOL_LIST",
        				                              "UNKNOWN.*" };
        		Set<String> validDisplayFilters = new HashSet<String>();
        		for (String validDisplayFilter:validDisplayFiltersArray){
        			validDisplayFilters.add(validDisplayFilter);
        		}
        		
        		StringBuilder validFilters = new StringBuilder();
        		StringBuilder invalidFilters = new StringBuilder();
        		String validDelim = "";
        		String invalidDelim = "";
				// Entries are split on "|" and matched case-insensitively against the valid names.
				// Example: "LOGIN|Foo||MARKET_PRICE" is rewritten to "LOGIN|MARKET_PRICE", and
				// 'Foo' is warned about.
				for (String filter:adapter.getMessageDisplayFilter().split("\\|")){
        			// Allow any empty filter() entries as a way of just ignoring filters()
        			if (filter.trim().length() == 0){
        				continue;
        			}
        			if (validDisplayFilters.contains(filter.trim().toUpperCase())){
        				validFilters.append(validDelim+filter.trim().toUpperCase());
        				validDelim = "|";
        			} else {
        				invalidFilters.append(invalidDelim+"'"+filter+"'");
        				invalidDelim = ", ";
        			}
        		}
        		
        		adapter.setMessageDisplayFilter(validFilters.toString());
        		if (invalidFilters.length() > 0){
        			logger.warn("The following invalid value(s) in the OMM Message Display Filter are being ignored: "+invalidFilters.toString());
        		}
        	}
        	
        	String messageModel = RDMMsgTypes.toString(msg.getMsgModelType());
        	String  messageType = OMMMsg.MsgType.toString(msg.getMsgType());
        	// Direction is inferred from the message type name: request types end in "_REQ" and
        	// count as sent.
        	boolean sending = messageType.endsWith("_REQ");
        	// The stored filter is used as a regular expression over the model name, so
        	// "UNKNOWN.*" matches any name starting with UNKNOWN. An empty filter shows every
        	// model, and ignoreFilter bypasses both the direction and model checks.
        	String messageDisplayFilter = adapter.getMessageDisplayFilter();
        	// Apply filters
        	if (ignoreFilter || 
        			(((sending && adapter.isDisplayMessagesSent())||(!sending && adapter.isDisplayMessagesReceived())) &&
        			(messageDisplayFilter == null || messageDisplayFilter.trim().length() == 0 || 
        					messageModel.matches(messageDisplayFilter)) ) ){
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            PrintStream ps = new PrintStream(baos);
	            parser.parseMsg(msg, ps, displayPayload);
	            logger.info((sending?"Sending message":"Message received:")+
	            		"\n-----------------------------------------------------------\n"+
	            		baos.toString().replaceAll("\r\n", "\n")+
	            		"-----------------------------------------------------------");
        	}
        } catch (Exception e) {
        	if (adapter.isDebugging()){
        		e.printStackTrace();
        	}
        	logger.warn("exception while dumping OMM message: " + e.getMessage());
        }  
    }

}
