package com.melnodor.sb.adapter.deutsche.util;

import com.melnodor.sb.util.Util;

/**
 * An interface to collect static constants
 *
 */
public interface DBAdapterConstants
{
    //=====================================
    // Constants used for port numbers
    //=====================================
   
    /** InputPort for subscriptions */
    public static final int SUBSCRIPTION_PORT = 0;
    
    /** Port for price rungs */
    public static final int PRICE_RUNGS_PORT = 1;
    
    /** InputPort for trade requests */
    public static final int TRADE_REQUESTS_PORT = 0;
    
    /** OutputPort for trade results */
    public static final int TRADE_RESULT_PORT  = 1;
    
    /** OutputPort for quotes */
    public static final int QUOTES_PORT = 2;
    
    /** OutputPort for subscription status */
    public static final int STATUS_PORT = 0;
    
    /** OutputPort for matching quote ids on trade requests */
    public static final int SUBSCRIPTION_IDS_PORT = 1;
    
    /** OutputPort for ended subscriptions */
    public static final int SUBSCRIPTION_ENDED_PORT = 3;
    
    //=====================================
    // Constants used for adapter parameters
    //=====================================
	
    /** 
     * Constants used for trade type
     */
    public static final String TRADE_TYPE_SPOT = "Spot";
    /**
     * Trade type names. The constants hold this exact text, so renaming one changes any value
     * compared against it.
     */
    public static final String TRADE_TYPE_OUTRIGHT = "Outright";
    public static final String TRADE_TYPE_SWAP = "Swap";
    
    //=====================================
    // Constants used for schema names
    //=====================================
    
    /**
     * Schema reference identifiers 
     */
    public static final String TRADE_RESULT_SCHEMA = "tradeResultSchema";
    /**
     * QUOTES_SCHEMA and QUOTE_SCHEMA differ by one letter but name separate schema references, one
     * for quote groups and one for a single quote.
     */
    public static final String QUOTES_SCHEMA = "quotesSchema";
    public static final String QUOTE_SCHEMA = "quoteSchema";
    public static final String SUBSCRIPTION_ENDED_SCHEMA = "subscriptionEndedSchema";
    public static final String CONNECTION_CHANGED_SCHEMA = "connectionChangedSchema";
    public static final String SUBSCRIPTION_SCHEMA = "subscriptionSchema";
    public static final String SUBSCRIPTION_STATUS_SCHEMA = "subscriptionStatusSchema";
       
    /** Subscribe/Unsubscribe actions */
    public static final String SUBSCRIBE = "subscribe";
    /**
     * Action names are matched as plain strings. Keep them distinct from the status action labels
     * below.
     */
    public static final String UNSUBSCRIBE = "unsubscribe";    

    /** SubscribeAll/UnsubscribeAll and connection actions */
    public static final String SUBSCRIBE_ALL = "subscribeAll";
    /**
     * Bulk and connection actions share the same action-string space as subscribe and unsubscribe,
     * so every value here must be unique.
     */
    public static final String UNSUBSCRIBE_ALL = "unsubscribeAll";
    public static final String CONNECT = "connect";
    public static final String DISCONNECT = "disconnect";
    
    /** One second, in milliseconds */
    public static final int ONE_SECOND = 1000;
    
    /** Status object types */
    public static final String STATUS_OBJECT_DB_AUTOBAHN_CONNECTION = "DB Autobahn FX";

    /** Status actions */
    public static final String STATUS_ACTION_CONNECTED = "Connected";
    /**
     * Status action labels sent with status tuples. The initial subscriptions loader sends
     * Rejected once for each invalid line and File read once after the whole file is read.
     */
    public static final String STATUS_ACTION_DISCONNECTED = "Disconnected";
    public static final String STATUS_ACTION_UNAVAILABLE = "Unavailable";
    public static final String STATUS_ACTION_UNKNOWN = "Unknown";
    public static final String STATUS_ACTION_FILE_READ = "File read";
    public static final String STATUS_ACTION_FILE_PROCESSED = "File processed";
    public static final String STATUS_ACTION_ACCEPTED = "Accepted";
    public static final String STATUS_ACTION_REJECTED = "Rejected";
    public static final String STATUS_ACTION_DISCARDED = "Discarded";
    public static final String STATUS_ACTION_SUSPENDED = "Suspended";
    public static final String STATUS_ACTION_RESUMED = "Resumed";
    
    /**
     * The initial subscriptions loader drops everything from an unpaired '#' to the end of the
     * line. A doubled "##" stands for one literal '#', so "a##b#c" keeps "a#b".
     */
    public static final char INITIAL_SUBSCRIPTION_FILE_COMMENT_CHAR = '#';
    
    //================================
    // Adapter behavior params
    //================================
    
    public static final boolean DO_SYNCHRONOUS_TRADES = 
    	Util.getBooleanSystemProperty("streambase.fxapi.synchronous-trades", false);
    
    /** Include subtuple with all quote details in QUOTES or QUOTE tuple */
    public static final boolean INCLUDE_QUOTES_SUBTUPLE = 
    	Util.getBooleanSystemProperty("streambase.fxapi.include-quotes-parameters", false);
    
    /** Enable the quotes detail log */
    public static final boolean ENABLE_FXAPI_QUOTESDETAIL_LOG =
    	Util.getBooleanSystemProperty("streambase.fxapi.enable-quotes-detail-log", false);
    
    /** fxapi log size. Defaults to 0 */
    public static final String ENABLE_FXAPI_LOG_SIZE = Util.getSystemProperty("streambase.fxapi.log-size", "0");
}
