/*
 * Polls a list of RSS or Atom feed URLs on a fixed period and emits one data tuple for each entry
 * that is new or carries a later date than last time. typecheck builds the output schema from the
 * field flags, and init gives every configured feed an empty date cache and starts run on the
 * adapter's thread. Each pass of the polling loop applies at most one queued control command,
 * waits out the period, then fetches every feed with retries, filters its entries against that
 * feed's title-keyed date cache, and fills and sends a reused tuple per entry. processTuple only
 * validates control tuples and queues them, so the feed list and caches are changed by the polling
 * thread alone. When the status port is enabled, each add, remove, read, failure and warning is
 * also reported there.
 */
package com.melnodor.sb.adapter.rssreader;

import com.rometools.rome.feed.synd.SyndCategory;
import com.rometools.rome.feed.synd.SyndContent;
import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.FeedException;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;

public class RSSReader extends InputAdapter implements Parameterizable, Runnable
{
	public static final long serialVersionUID = 1181166182129L;

    /**
     * Input 0 is the optional control port. Output 0 carries feed entries, and output 1 exists
     * only when the status port is enabled.
     */
    private static final int CONTROL_INPUT_PORT_NUMBER = 0;
    private static final int DATA_OUTPUT_PORT_NUMBER  = 0;
    private static final int STATUS_OUTPUT_PORT_NUMBER  = 1;
    
    /**
     * The status types and actions below are the first two arguments of every StatusPort.onStatus
     * call: what part of the adapter an event concerns and what happened.
     */
    private static final String STATUS_TYPE_SYSTEM = "System";
    private static final String STATUS_TYPE_USER_INPUT = "User Input";
    private static final String STATUS_TYPE_PROXY = "Proxy";
    private static final String STATUS_TYPE_FEED = "Feed";

    private static final String STATUS_ACTION_START = "Start";
    private static final String STATUS_ACTION_STOP = "Stop";
    private static final String STATUS_ACTION_READ = "Read";
    private static final String STATUS_ACTION_REMOVED = "Removed";
    private static final String STATUS_ACTION_ADDED = "Added";
    private static final String STATUS_ACTION_FAILED = "Failed";
    private static final String STATUS_ACTION_ERROR = "Error";
    private static final String STATUS_ACTION_MAX_UNSUCCESSFUL = "Max Unsuccessful";
    private static final String STATUS_ACTION_EMPTY = "Empty";
    private static final String STATUS_ACTION_LIST = "List";
    private static final String STATUS_ACTION_MISSING_FIELDS = "Missing Fields";
    
    /**
     * The two string fields expected on control tuples. createControlSchema declares them and
     * getControlFieldValue reads them.
     */
    private static final String COMMAND_CONTROL_FIELD = "Command";
    private static final String FEED_CONTROL_FIELD = "Feed";
    
    /**
     * Commands are compared after lower-casing both sides, so "ADD", "Add" and "add" all match.
     */
    private static final String COMMAND_ADD = "Add";
    private static final String COMMAND_REMOVE = "Remove";
    private static final String COMMAND_LIST = "List";
    
    // Properties
    private boolean _useProxy;
    private String  _proxyHost;
    private String  _proxyPort;
    /**
     * Feed URLs polled each round. Add and Remove replace this array with a new one rather than
     * editing it in place.
     */
    private String[] _rssFeeds;
    /**
     * typecheck rejects values of zero or below; the loop multiplies by 1000 to get milliseconds.
     */
    private int _period = 5;//start with default to 5 sec. 
    private int _maxStringSize = 500;
    /**
     * Connection attempts per feed per round. -1 never counts down, so it retries while the
     * adapter runs; 0 makes no attempt, which counts as failure and removes the feed.
     */
    private int _numRetries = 5;
    private static String ADAPTER_SHORT_NAME = "RSS Reader";
    private static String ADAPTER_NAME = "TIBCO StreamBase RSS Reader";

    private LogLevel _logLevel = LogLevel.INFO;
    /**
     * Replaced in init by a logger built for _logLevel.
     */
    private Logger _logger = null;
    /**
     * Created in typecheck only when the status port is enabled, which is why every use is guarded
     * by _enableStatusPort.
     */
    private StatusPort _statusPort = null;

    /**
     * One parser is reused for every fetch, and only the polling thread calls build on it.
     */
    private SyndFeedInput _input;

    private boolean _enableControlPort = false;
    private boolean _enableStatusPort = false;
    
    /**
     * These flags choose the output fields: typecheck reads them to build the schema and
     * fillAndOutputTuple reads them to fill each tuple.
     */
    private boolean _hasTitle   = true;
    private boolean _hasLink    = true;
    private boolean _hasDescr   = true;
    private boolean _hasContents = false;
    private boolean _hasAuthor  = false;
    private boolean _hasCat     = false;
    private boolean _hasPubdateAsString   = true;
    private boolean _hasPubdateAsTimestamp   = false;
    private boolean _hasUri     = false;
    private boolean _hasRSSFeed  = false;

    /**
     * Field handles looked up once at the start of fillAndOutputTuple; only those whose flag is
     * set get assigned.
     */
    private Schema.Field _fldTitle;
    private Schema.Field _fldLink;
    private Schema.Field _fldDescr;
    private Schema.Field _fldContents;
    private Schema.Field _fldAuthor;
    private Schema.Field _fldCat;
    private Schema.Field _fldPubDate;
    private Schema.Field _fldUri;
    private Schema.Field _fldRSSFeed;

    /**
     * Output field names. Both publish-date flags map to the same name, which is why typecheck
     * allows at most one of them.
     */
    private final String FLD_TITLE    = "title"; 
    private final String FLD_LINK     = "link"; 
    private final String FLD_DESC     = "description"; 
    private final String FLD_CONTENTS     = "contents";
    private final String FLD_AUTHOR   = "authors"; 
    private final String FLD_CAT      = "categories"; 
    private final String FLD_PUBDATE = "publishedDate"; 
    private final String FLD_URI      = "uri"; 
    private final String FLD_RSS_FEED = "rssFeed"; 
    
    /**
     * For each feed URL, a map from entry title to the newest date seen. An entry is emitted only
     * when its title is absent or its date is later than the cached one.
     */
    private ConcurrentMap<String, ConcurrentMap<String,Date> > _currentPubDates;
    /**
     * Feeds already warned about, so each of these warnings is logged once per feed for the life
     * of the adapter.
     */
    private Set<String> _alreadyWarnedForMissingFields = new TreeSet<String>();
    private Set<String> _alreadyWarnedForMissingPubDate = new TreeSet<String>();
    /**
     * Built lazily and cached by getAdapterPrefix.
     */
    private String adapterPrefix = null;
    /**
     * Copied from the logger in init so the per-entry loop can skip building debug strings. Being
     * static, it is shared by every instance in the JVM.
     */
    private static boolean isDebugEnabled;
    /**
     * Stays null when the control port is disabled, and processTuple rejects any tuple while it is
     * null.
     */
    private Schema controlSchema = null;
    /**
     * Carries commands from processTuple to the polling thread, which takes at most one per loop
     * pass.
     */
    private final ConcurrentLinkedQueue<ControlData> commandsQueue =
        new ConcurrentLinkedQueue<ControlData>();


    /**
     * Starts with an empty feed array and a 5-second period, so the getters return usable values
     * before any properties are set.
     */
    public RSSReader()
    {
        _logger = this.getLogger();
        setPortHints(CONTROL_INPUT_PORT_NUMBER, STATUS_OUTPUT_PORT_NUMBER);
        setShortDisplayName(ADAPTER_SHORT_NAME);
        setDisplayName(ADAPTER_NAME);
        setDisplayDescription("The RSS Reader is an embedded adapter that reads RSS data from any number of HTTP feeds. " +
                "Utilizing the schema of RSS (versions 0.90, 0.91N, 0.91U, 0.92, 0.93, 0.94, 1.0 or 2.0.x) or Atom " +
                "(versions 0.3 or 1.0), the adapter interprets this data and emits tuples containing the relevant " +
                "information from the feeds. One tuple will be emitted for each entry of each feed.");
        this.setRSSFeeds(new String[]{});
        this.setPeriod(5);

        _input = new SyndFeedInput();
    }

    
    @Override
	public int[] getAsyncInputPorts()
	{
		return new int[] {CONTROL_INPUT_PORT_NUMBER};
	}

	/**
	 * With both optional ports on this gives 1 input and 2 outputs; with both off it gives 0
	 * inputs and 1 output.
	 */
	public PortCounts getPortCounts()
    {
		// Optional control port, data port plus optional status port
        return new PortCounts(_enableControlPort ? 1 : 0, _enableStatusPort ? 2 : 1);
    }

    /**
     * Any other icon kind gets null.
     */
    public URL getIconResource(IconKind iconType)
    {
        switch(iconType)
        {
            case CANVAS_OVERLAY_ICON:       return this.getClass().getResource( "rss_reader_24x24.png" ); 
            case PALETTE_ICON_LARGE:        return this.getClass().getResource( "rss_reader_32x32.png" ); 
            case PALETTE_ICON_SMALL:        return this.getClass().getResource( "rss_reader_16x16.png" );
        }

        return null;
    }

    /**
     * Checks property combinations, checks the connected control schema, and sets the data and
     * status output schemas that the runtime methods later rely on.
     */
    public void typecheck() throws TypecheckException
    {
    	// Without a control port no feed can be added later, so an empty list would leave the
    	// polling loop idling forever.
    	if (!_enableControlPort && this.getRSSFeeds().length < 1)
    	{
    		throw new PropertyTypecheckException(this, "RSSFeeds", "At least one RSS feed must be specified when the control port is disabled");
    	}

        /**
		 * Ensure that control port exist if enabled, and schema matches current expectation.
		 */
        requireInputPortCount(_enableControlPort ? 1 : 0);
        if (_enableControlPort) 
        {
        	controlSchema = this.getInputSchema(CONTROL_INPUT_PORT_NUMBER);
    		AdapterUtil
            .validateSchema(this, createControlSchema(""), controlSchema, true, 
                    CONTROL_INPUT_PORT_NUMBER, "control port", null, true, null);
        }    	
        if (_enableControlPort) 
        { 
        	controlSchema = this.getInputSchema(CONTROL_INPUT_PORT_NUMBER);
    		AdapterUtil
            .validateSchema(this, createControlSchema(""), controlSchema, true, 
                    CONTROL_INPUT_PORT_NUMBER, "control port", null, true, null);
            }
        
    	if (_useProxy)
    	{
    		if (Util.isEmpty(_proxyHost))
    			throw new PropertyTypecheckException(this, "ProxyHost", "A Proxy Host must be specified when using a proxy");
    		if (Util.isEmpty(_proxyPort))
    			throw new PropertyTypecheckException(this, "ProxyPort", "A Proxy Port must be specified when using a proxy");
			// Parsing here means the parseInt in fillAndOutputTuple, which reads the same trimmed
			// string, cannot fail there. For example, " 8080 " passes as 8080.
			try
			{
				Integer.parseInt(_proxyPort.trim());
			} catch (NumberFormatException nfe) {
				throw new PropertyTypecheckException(this, "ProxyPort", String.format("Invalid Proxy Port: %s", nfe.getMessage()));
			}
    	}

    	if (this.getPeriod() <= 0)
    		throw new PropertyTypecheckException(this, "Period", "Polling Frequency property must be positive");
        // Both options would create a field named publishedDate, and a schema cannot hold two
        // fields with one name.
        if(_hasPubdateAsString && _hasPubdateAsTimestamp)
            throw new PropertyTypecheckException(this, "Pubdate", "At most one of 'Show Publish Date (As String)' "
            		+ "or 'Show Publish Date (As Timestamp)' can be selected");
            
        // Fields are added in a fixed order. With the default flags the schema is (title, link,
        // description, publishedDate as a string).
        List<Schema.Field> fields = new ArrayList<Schema.Field>();

        if( _hasTitle )
            fields.add( Schema.createField( DataType.STRING, FLD_TITLE) );
        if( _hasLink )
            fields.add( Schema.createField( DataType.STRING, FLD_LINK) );
        if( _hasDescr )
            fields.add( Schema.createField( DataType.STRING, FLD_DESC) );
        if( _hasContents)
        	fields.add( Schema.createField( DataType.STRING, FLD_CONTENTS) );
        if( _hasAuthor )
            fields.add( Schema.createField( DataType.STRING, FLD_AUTHOR) );
        if( _hasCat )
            fields.add( Schema.createField( DataType.STRING, FLD_CAT) );
        if( _hasPubdateAsString )
            fields.add( Schema.createField( DataType.STRING, FLD_PUBDATE) );
        if( _hasPubdateAsTimestamp )
            fields.add( Schema.createField( DataType.TIMESTAMP, FLD_PUBDATE) );
        if( _hasUri )
            fields.add( Schema.createField( DataType.STRING, FLD_URI) );
        if( _hasRSSFeed )
            fields.add( Schema.createField( DataType.STRING, FLD_RSS_FEED) );
        Schema schemaData = new Schema(null, fields);
            
        this.setOutputSchema(DATA_OUTPUT_PORT_NUMBER,schemaData);

        
        // The status schema comes from StatusPort itself. The object is created here and gets its
        // runtime logger in init.
        if (_enableStatusPort)
        {
        	_statusPort = new StatusPort(STATUS_OUTPUT_PORT_NUMBER, this, _logger, null, false, true);
            this.setOutputSchema(STATUS_OUTPUT_PORT_NUMBER, _statusPort.getSchema());
        }
    }
    
    
    /**
     * Builds the two-field string schema used both to check the connected control schema and to
     * propose one. mainName only prefixes the schema name, so "x" gives "xControlSchema".
     */
    private Schema createControlSchema(String mainName)
    {
    	return new Schema(mainName + "ControlSchema", new Schema.Field[] {
                new Schema.Field(COMMAND_CONTROL_FIELD, 
                        String.format("Command to process [%s, %s, or %s]", COMMAND_ADD, COMMAND_REMOVE, COMMAND_LIST), CompleteDataType.forString()),
                new Schema.Field(FEED_CONTROL_FIELD, "The URL to the RSS feed", CompleteDataType.forString()) 
          });
    }


    
    /**
     * Offers the control schema as the default for the single input port.
     */
    @Override
	public Schema[] getProposedInputSchemas(String mainName)
	{
		return new Schema[]{createControlSchema(mainName)};
	}
    
    
    /**
     * Called prior to adapter thread start.
     */
    @Override
    public void init() throws StreamBaseException
    {
    	// Runs before the thread starts, so the caches and logger exist before run reads them.
    	super.init();

    	// The runtime schema is the one getControlFieldValue checks for field names on each
    	// control tuple.
    	if (_enableControlPort) controlSchema = this.getRuntimeInputSchema(CONTROL_INPUT_PORT_NUMBER);
    	
    	// Every configured feed starts with an empty date cache, so all entries of its first
    	// successful fetch are emitted.
    	_currentPubDates = new ConcurrentHashMap<String, ConcurrentMap<String,Date> >(this.getRSSFeeds().length);
    	for (String sFeed : this.getRSSFeeds())
    	{
    	    _currentPubDates.put(sFeed, new ConcurrentHashMap<String,Date>());
    	}

        _logger = AdapterUtil.getLogger(this, getLogLevel());
        if (_enableStatusPort) _statusPort.setLogger(_logger);

    	// Cache value for speed.
	    isDebugEnabled = _logger.isDebugEnabled();
	    
		// Launch adapter thread.
	    registerRunnable(this, true);
    }
    
    @Override
    public void shutdown()
    {
    }
	
	/**
	 * Runs on the framework's input thread. It only validates a control tuple and queues it; the
	 * feed list itself is changed on the polling thread.
	 */
	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException
	{
		String msg = "";
		if (controlSchema == null)
		{
			msg = String.format("The control port schema is unknown for incoming tuple: %s", tuple.toString(true));
			_logger.warn(msg);
			if (_enableStatusPort) _statusPort.onStatus(STATUS_TYPE_USER_INPUT, STATUS_ACTION_FAILED, null, msg);
			return;
		}
		
		if (inputPort == CONTROL_INPUT_PORT_NUMBER)
		{
			// Missing or null fields read as empty strings, so command and feed are never null
			// from here on.
			String command = this.getControlFieldValue(COMMAND_CONTROL_FIELD, tuple).toLowerCase();
			String feed = this.getControlFieldValue(FEED_CONTROL_FIELD, tuple);
			if (!command.equals(COMMAND_ADD.toLowerCase()) &&
				!command.equals(COMMAND_REMOVE.toLowerCase()) &&
				!command.equals(COMMAND_LIST.toLowerCase()))
			{
				msg = String.format("The command %s is unknown, allowed values are %s, %s, and %s", command, COMMAND_ADD, COMMAND_REMOVE, COMMAND_LIST);
				_logger.warn(msg);
				if (_enableStatusPort) _statusPort.onStatus(STATUS_TYPE_USER_INPUT, STATUS_ACTION_FAILED, null, msg);
				return;
			}
			if ((feed.length() <= 0) && (command.equals(COMMAND_ADD.toLowerCase()) || command.equals(COMMAND_REMOVE.toLowerCase())))
			{
				msg = String.format("The feed must have a value");
				_logger.warn(msg);
				if (_enableStatusPort) _statusPort.onStatus(STATUS_TYPE_USER_INPUT, STATUS_ACTION_FAILED, null, msg);
				return;
			}
			
        	// Add control parameters to the queue for deque execution on the thread
  		  	synchronized(commandsQueue)
  		  	{
  		  		// Holding the queue's monitor is required to call notify, which wakes any thread
  		  		// waiting on that monitor.
  		  		commandsQueue.add(new ControlData(command, feed));
  		  		commandsQueue.notify();
  		  	}
		}  
	}
	
	/**
	 * Returns an empty string when the tuple is null, when the runtime control schema lacks the
	 * field, when the value is null, or when reading it throws a TupleException.
	 */
	private String getControlFieldValue(String field, Tuple tuple)
	{
		try
		{
			return tuple == null ? "" : controlSchema.hasField(field) ? tuple.getString(field) : "";
		}
		catch (NullValueException ve)
		{
		    return "";
		}
		catch (TupleException e)
		{
			return "";
		}
	}
    
	/**
	 * Entry point of the thread registered in init. The thread ends when fillAndOutputTuple
	 * returns.
	 */
	@Override
    public void run()
    {
        fillAndOutputTuple();
    }

	/**
	 * Polling loop that runs until shouldRun turns false or a fatal error occurs. Each pass
	 * applies one queued command, sleeps in 100 ms steps until the period has passed, then reads
	 * every feed in order. Each new or updated entry goes through one shared tuple to the data
	 * port.
	 */
	protected void fillAndOutputTuple()
    {
	    Tuple tuple;
		try
        {
	        Schema schema = this.getOutputSchema(DATA_OUTPUT_PORT_NUMBER);
    	    // One tuple is created here and reused for every entry; it is cleared before each
    	    // fill.
    	    tuple = schema.createTuple();
                
            try
            {
            	// Cache field reference for speed of enqueue
                if (_hasTitle)
                    _fldTitle = schema.getField(FLD_TITLE);
                if (_hasLink)
	                _fldLink = schema.getField(FLD_LINK);
                if (_hasDescr)
                    _fldDescr = schema.getField(FLD_DESC);
                if (_hasContents)
                	_fldContents = schema.getField(FLD_CONTENTS);
                if (_hasAuthor)
                    _fldAuthor = schema.getField(FLD_AUTHOR);
                if (_hasCat)
                    _fldCat= schema.getField(FLD_CAT);
                if (_hasPubdateAsString || _hasPubdateAsTimestamp)
                    _fldPubDate= schema.getField(FLD_PUBDATE);
                if (_hasUri)
                    _fldUri= schema.getField(FLD_URI);
                if (_hasRSSFeed)
                    _fldRSSFeed= schema.getField(FLD_RSS_FEED);
       	    } catch (TupleException e1) {
    	        // The error is only logged, and the loop still starts.
    	        _logger.error("Error caching tuple fields: " + e1.toString() + "\n");
            }

            ControlData controlData = null;
            
			Proxy proxy = null;
			// Zero makes the first round that has feeds start at once.
			long lastProcessTime = 0;
			

			while (this.shouldRun())
            {
    	        // At most one command is taken per pass. The 100 ms waits between rounds keep
    	        // passes frequent, so queued commands are applied while the loop waits for the
    	        // next round.
    	        controlData = commandsQueue.poll();
    	        if (controlData != null)
    	        {
    	        	// Remove and List go straight to the next pass. Add falls through, so the new
    	        	// feed is polled in this same pass if the period has already passed.
    	        	if (controlData.command.equals(COMMAND_REMOVE.toLowerCase()))
    	        	{
    	        		removeFeed(controlData.feed);
    	        		continue;
    	        	}
    	        	else if (controlData.command.equals(COMMAND_ADD.toLowerCase()))
    	        	{
    	        		// Adding a URL that is already listed appends a second copy and replaces
    	        		// that URL's date cache with an empty one. On the next round the first
    	        		// copy emits all current entries and the second copy finds them cached.
    	        		ArrayList<String> al = new ArrayList<String>(Arrays.asList(this.getRSSFeeds()));
    	        		al.add(controlData.feed);
    	        		this.setRSSFeeds(al.toArray(new String[]{}));
    	        		_currentPubDates.put(controlData.feed, new ConcurrentHashMap<String,Date>());
    	        		if (_enableStatusPort) _statusPort.onStatus(STATUS_TYPE_FEED, STATUS_ACTION_ADDED, controlData.feed, String.format("Feed '%s' added", controlData.feed));
    	        	}
    	        	if (controlData.command.equals(COMMAND_LIST.toLowerCase()))
    	        	{
    	        		if (_enableStatusPort) 
    	        			for (String feed : this.getRSSFeeds())	
    	        				_statusPort.onStatus(STATUS_TYPE_FEED, STATUS_ACTION_LIST, feed, feed);
    	        		continue;
    	        	}
    	        }
		
				// The proxy is built once, on the first pass, and reused for every connection;
				// creating the InetSocketAddress resolves the host name at that point.
				if ((proxy == null) && _useProxy)
				{
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(_proxyHost, Integer.parseInt(_proxyPort.trim())));
					if (_enableStatusPort) _statusPort.onStatus(STATUS_TYPE_PROXY, STATUS_ACTION_START, null, String.format("Starting proxy to %s:%s", _proxyHost, _proxyPort));
				}
                // With no feeds only a command can change anything, so the loop waits briefly and
                // checks the queue again.
                if (this.getRSSFeeds().length == 0 )
                {
    		        try
                    {
    					Thread.sleep(100); // Wait 100ms to empty the queue or to feed
    				} catch (InterruptedException e)
                    {
    					// Nothing to do, will loop back to outer loop 
    				}
    				continue;
                }
                // Example: with a period of 5 and the last round at 10,000 ms, the next round
                // starts at 15,000 ms or later; passes before then sleep 100 ms each.
                if (System.currentTimeMillis() <  (lastProcessTime + _period * 1000))
                {
    				try
                    {
    					Thread.sleep(100); // Wait 100ms to empty the queue
    				} catch (InterruptedException e)
                    {
    					// Nothing to do, will loop back to outer loop 
    				}
    				continue;
                }
				// Recorded before fetching, so the period counts from the start of a round. A
				// round that lasts longer than the period is followed at once by the next.
				lastProcessTime = System.currentTimeMillis();

                // The bound is read again on each iteration because removeFeed swaps in a shorter
                // array.
                for( int i = 0; i<this.getRSSFeeds().length; i++)
                {
                    ConcurrentMap<String, Date> dateCache = _currentPubDates.get(_rssFeeds[i]);
                    
                    try
                    {
		                String feed = _rssFeeds[i];
		                URL rssLink = new URL( feed );
                        SyndFeed syndFeed = null;
                    	if (_enableStatusPort) _statusPort.onStatus(STATUS_TYPE_FEED, STATUS_ACTION_READ, _rssFeeds[i], String.format("Processing feed '%s'", _rssFeeds[i]));

        				// With the default of 5, a dead feed gets up to 5 attempts with a 30 s
        				// pause after each failure, about 150 s before it is dropped.
        				int nRetries = getNumRetries();
        				
                        while (nRetries != 0 && this.shouldRun())
                        {
                        	try
	                        {
	                        	if (_logger.isInfoEnabled())
	    							_logger.info(String.format("Opening RSS feed '%s'%s", 
	    									feed, 
	    									_useProxy ? String.format(" through proxy '%s'", proxy.toString()) : ""));
	    							// XmlReader reads the connection's stream and works out its
	    							// character encoding before the parser builds the feed model.
	    							syndFeed = _input.build(new XmlReader(_useProxy ? rssLink.openConnection(proxy) : rssLink.openConnection()));
	    							break;
	                        }
	                        catch (IOException ioe)
	                        {
	    						_logger.warn(String.format("%s: Could not connect to feed '%s': %s", this.getName(), feed, ioe.toString()));
	    						if (_enableStatusPort) _statusPort.onStatus(STATUS_TYPE_FEED, STATUS_ACTION_FAILED, feed, String.format("Could not connect to feed '%s': %s", feed, ioe.toString()));

	    						try
								{
									Thread.sleep(30000); // 30 s
								} catch (InterruptedException e)
								{
									// Move on to next retry
								}
								// -1 is never decremented, so that setting keeps retrying until
								// shouldRun turns false.
								if (nRetries != -1) nRetries--;
	                        }
						}
                        // Stopping during retries ends the thread without treating the feed as
                        // failed or removing it.
                        if (syndFeed == null && !this.shouldRun()) return;
                        // Retries are used up, or were set to 0, so the feed and its date cache
                        // are dropped.
                        if (syndFeed == null)
                        {
    						if (_enableStatusPort) _statusPort.onStatus(STATUS_TYPE_FEED, STATUS_ACTION_MAX_UNSUCCESSFUL, feed, String.format("Exceeded maximum of %d unsuccessful retries connecting to feed '%s'", getNumRetries(), feed));
    						_logger.error(String.format("%s %s: Exceeded maximum of %d unsuccessful retries connecting to feed '%s'", this.getAdapterPrefix(), this.getName(), getNumRetries(), feed));
    						removeFeed(feed);
    						// With a control port a later Add can still arrive, so the thread
    						// keeps running with no feeds. Otherwise the for loop is left, because
    						// the array has shrunk; feeds after this one wait for the next round.
    						if ((this.getRSSFeeds().length == 0) && !_enableControlPort)
    						{
       							_logger.error(String.format("%s %s: No more feeds to watch; exiting", this.getAdapterPrefix(), this.getName()));
    							if (_enableStatusPort) _statusPort.onStatus(STATUS_TYPE_SYSTEM, STATUS_ACTION_STOP, null, "There are no more feeds to watch");
    							return;
    						}
    						else
    							break; // for-loop
                        }
                        
                        List<?> entries = syndFeed.getEntries();
                        // An empty fetch only sends a status event; the date cache is left as it
                        // was, so entries that reappear later are not emitted again.
                        if (entries.size() == 0)
                        {
    						if (_enableStatusPort) _statusPort.onStatus(STATUS_TYPE_FEED, STATUS_ACTION_EMPTY, feed, String.format("The feed '%s' has no entries", feed));
                        }
                        else
                        {
                            List<SyndEntry> itemsToSend = new ArrayList<SyndEntry>();
                            
                            // Add any new (or updated) ones to the cache and stream list
                            for (Object obj : entries)
                            {
                            	SyndEntry se = (SyndEntry) obj;
                                
                            	// Null titles become "", so all untitled entries of a feed share
                            	// one cache slot and only the first of them in a fetch can be
                            	// emitted.
                            	String sCurrentEntryTitle = se.getTitle() == null ? "" : se.getTitle(); // treat title as unique
                                // The date falls back from the entry's updated date to its
                                // published date, then to the feed's published date.
                                Date newDate = se.getUpdatedDate();
                                if( newDate == null )
                                    newDate = se.getPublishedDate();

                                if( newDate == null )
                                    newDate = syndFeed.getPublishedDate();
                                
                                if( newDate == null )
                                {
                                    // An entry with no date anywhere is cached at the epoch. A
                                    // later fetch also yields the epoch and after() is false, so
                                    // the entry is emitted only the first time its title appears.
                                    newDate = new Date( 0 );
                                    // Set.add returns true only the first time, so this warning
                                    // appears once per feed.
                                    if( _alreadyWarnedForMissingPubDate.add( feed ) )
                                        _logger.warn( String.format("%s: Some or all entries of feed '%s' will not be updated because no publish date was found for them.", this.getName(), feed) );                                    
                                }
                                
                                if( !dateCache.containsKey( sCurrentEntryTitle ) )
                                {
                                    dateCache.put( sCurrentEntryTitle, newDate );
                                    itemsToSend.add( se );
                                    if( isDebugEnabled )
                                        _logger.debug( String.format("%s: Adding '%s' to date cache of feed '%s'\n", 
    	                                				this.getName(), sCurrentEntryTitle, feed ) );
                                }
                                else
                                {
                                    Date previousDate = dateCache.get(sCurrentEntryTitle);
                                    // Example: cached at 10:00 and now dated 10:05, the entry is
                                    // sent and the cache moves to 10:05. An equal or earlier date
                                    // sends nothing.
                                    if( newDate.after( previousDate ) )
                                    {
                                        dateCache.put( sCurrentEntryTitle, newDate );
                                        itemsToSend.add( se );
                                        if( isDebugEnabled )
                                            _logger.debug( String.format("%s: Updating '%s' in date cache of feed '%s'\n", 
        	                                				this.getName(), sCurrentEntryTitle, feed ) );
                                    }
                                }
                            }//for, each entry
                            
                            // Remove entries from the cache that no longer exist in this 'dump' so we 
                            // don't keep growing the cache if entries go away.                            
                            for( String sTitle : dateCache.keySet() )
                            {
                                // Titles missing from this fetch are pruned. Removing keys while
                                // iterating a ConcurrentHashMap key set does not throw
                                // ConcurrentModificationException.
                                boolean bFound = false;
                                for (Object obj : entries)
                                {
                                	SyndEntry se = (SyndEntry)obj;
                                	// Uses the same null-to-empty mapping as the cache key, so the
                                	// "" key matches untitled entries.
                                	if( sTitle.equals( se.getTitle() == null ? "" : se.getTitle() ) )
                                    {
                                        bFound = true;
                                        break;
                                    }
                                }
                                if( !bFound )
                                {
                                    if( isDebugEnabled )
                                        _logger.debug( String.format("%s: Removing '%s' from date cache of feed '%s'\n",
                                            this.getName(), sTitle, feed ));
                                    
                                    // A title that drops out and later comes back is treated as
                                    // new and emitted again.
                                    dateCache.remove( sTitle );
                                }
                            }
                            
                            // Send the entries as a stream
                        	List<String> lstFieldsToWarn = null; // lazy-load on warn
                        	// bWarn is worked out again every round, but once a warning is issued
                        	// the feed joins the set and is never warned about again.
                        	boolean bWarn = !_alreadyWarnedForMissingFields.contains(feed);
                        	if (bWarn) lstFieldsToWarn = new ArrayList<String>();

                            for (SyndEntry e : itemsToSend)
                            {
                                // Clearing drops the previous entry's values so fields not set
                                // below are not carried over.
                                tuple.clear();

                                if (_hasTitle)
                                {
                                	// A missing title leaves the field unset and, when warning is
                                	// still on, adds it to the list of missing fields.
                                	String s = e.getTitle();
                                	if (s != null)
                                		tuple.setString(_fldTitle, s);
                                	else if (bWarn)
                                		lstFieldsToWarn.add(_fldTitle.getName());
                                }
                                if (_hasLink)
                                {
                                	String s = e.getLink();
                                	if (s != null)
                                		tuple.setString(_fldLink, s);
                                	else if (bWarn)
                                		lstFieldsToWarn.add(_fldLink.getName());
                                }
                                
                                if (_hasDescr)
                                {
                                	// Only the description's text value is written.
                                	SyndContent descr = e.getDescription();
                                	if (descr != null)
                                	{
                                		String s = descr.getValue();
		                                tuple.setString(_fldDescr, s);
                                	} else if (bWarn) // Description is optional
                                		lstFieldsToWarn.add(_fldDescr.getName());

                                }
                                
                                if (_hasContents)
                                {
                                	List<?> contents = e.getContents();
                                	
                                	if (contents != null && contents.size() > 0)
                                	{
                                		// Only the first content element is used, through its
                                		// value.
                                		String s = ((SyndContent) contents.get(0)).getValue();
		                                tuple.setString(_fldContents, s);
                                	} else if (bWarn) // Contents is optional
                                		lstFieldsToWarn.add(_fldContents.getName());
                                }
                                // Each optional field below follows the title's pattern: write
                                // when present, otherwise leave it unset and note it for the
                                // warning.
                                if (_hasAuthor)
                                {
                                	if (e.getAuthor() != null)
                                	{
                                		String s = e.getAuthor();
		                                tuple.setString(_fldAuthor, s);
                                	} else if (bWarn) // Author is optional
                                		lstFieldsToWarn.add(_fldAuthor.getName());
                                }
                                if (_hasCat)
                                {
                                	List<?> categories = e.getCategories();
                                	if (categories != null && categories.size() > 0)
                                	{
										// Category names are joined with commas in list order;
										// "news" and "tech" give "news,tech".
										StringBuilder sb = new StringBuilder();
										for (int x = 0; x < categories.size(); x++)
										{
											if (x != 0) sb.append(",");
											sb.append(((SyndCategory) categories.get(x)).getName());
										}
		                                String s = sb.toString();
		                                tuple.setString(_fldCat, s);
                                	} else if (bWarn) // Categories is optional
                                		lstFieldsToWarn.add(_fldCat.getName());
                                }
        
                                if (_hasPubdateAsString)
                                {
                                	// Only the entry's own published date is used here, not the
                                	// fallback chain used for caching. So an entry sent because of
                                	// an updated date can carry an older or absent publish date.
                                	if (e.getPublishedDate() != null)
                            		{
                                		// Date.toString renders the pattern "EEE MMM dd HH:mm:ss
                                		// zzz yyyy" in the JVM's default time zone.
                                		String s = e.getPublishedDate().toString();
	                                	tuple.setString(_fldPubDate, s);
                            		} else if (bWarn) // Pubdate is optional
                                		lstFieldsToWarn.add(_fldPubDate.getName());
                                }
                                if (_hasPubdateAsTimestamp)
                                {
                                	if (e.getPublishedDate() != null)
                            		{
                                		tuple.setTimestamp(_fldPubDate, new Timestamp(e.getPublishedDate()));
                            		} else if (bWarn) // Pubdate is optional
                                		lstFieldsToWarn.add(_fldPubDate.getName());
                                }
                                if (_hasUri)
                                {
                                	if (e.getUri() != null)
                                	{
                                		String s = e.getUri();
		                                tuple.setString(_fldUri, s);
                                	} else if (bWarn) // Uri is optional
                                		lstFieldsToWarn.add(_fldUri.getName());
                                }
                                // Always filled from the URL being polled, so nothing about it is
                                // ever missing.
                                if (_hasRSSFeed)
                                {
                            		tuple.setString(_fldRSSFeed, feed);
                                }
                                
								// Warn about fields we were unable to fill in for this feed
                                if (bWarn && lstFieldsToWarn.size() > 0)
                                {
                                	// Warning is checked after each entry, so the list reported is
                                	// the missing fields of the first entry that lacked any.
                                	StringBuilder sbMsg = new StringBuilder("The following fields will be set to null for feed '");
                                	sbMsg.append(feed);
                                	sbMsg.append("' because they were unavailable:\n");
                                	for (String sField : lstFieldsToWarn)
                                		sbMsg.append(String.format("\t\t%s\n", sField));
                                	sbMsg.append("       (The fields may not be part of the specification for this feed's version, or they may simply be optional and were not specified.)");
                                	_logger.warn(sbMsg.toString());
                                	if (_enableStatusPort) _statusPort.onStatus(STATUS_TYPE_FEED, STATUS_ACTION_MISSING_FIELDS, feed, sbMsg.toString());
									_alreadyWarnedForMissingFields.add(feed);
                                	bWarn = false; // Do not warn again for this feed.
                                }

                                try
                                {
                                    if( isDebugEnabled )
                                        _logger.debug( String.format("%s: Sending update tuple for feed '%s':\n\t%s\n", 
                                            this.getName(), feed, tuple.toString() ));

            	        			// A failure to send ends the polling thread after logging.
            	        			this.sendOutput(DATA_OUTPUT_PORT_NUMBER, tuple);
            		            } catch (StreamBaseException se) {
            						_logger.error(String.format("%s Exception sending output to port: %s", this.getAdapterPrefix(), DATA_OUTPUT_PORT_NUMBER),se);
            			            System.err.println(se);
            		                return;
            		            }
                            }
                        }
                    } catch (StreamBaseException sbe) {
	                    // Any StreamBaseException raised while filling the tuple ends the polling
	                    // thread without logging.
	                    return;
                    } catch (FeedException e) {
	                    // A parse failure is logged and the feed stays in the list, so it is tried
	                    // again next round.
	                    _logger.error(String.format("%s Error in feed '%s'", this.getAdapterPrefix(), _rssFeeds[i]), e);
						if (_enableStatusPort) _statusPort.onStatus(STATUS_TYPE_SYSTEM, STATUS_ACTION_ERROR, null, String.format("Error in feed '%s': %s", _rssFeeds[i], e.getMessage()));
                    } catch (MalformedURLException e) {
	                    // MalformedURLException is a subclass of IOException, so catching it first
	                    // keeps a bad URL from ending the thread; such a feed is reported again
	                    // each round.
	                    _logger.error(String.format("%s Invalid URL for feed '%s'", this.getAdapterPrefix(), _rssFeeds[i]), e);
						if (_enableStatusPort) _statusPort.onStatus(STATUS_TYPE_SYSTEM, STATUS_ACTION_ERROR, null, String.format("Invalid URL for feed '%s': %s", _rssFeeds[i], e.getMessage()));
                    } catch (IOException e) {
	                    // Any other I/O error ends the polling thread.
	                    _logger.error(String.format("IO Error processing feed '%s'", _rssFeeds[i]), e);
						if (_enableStatusPort) _statusPort.onStatus(STATUS_TYPE_SYSTEM, STATUS_ACTION_ERROR, null, String.format("IO Error processing feed '%s': %s", _rssFeeds[i], e.getMessage()));
	                    return;
	                }
                }
            }
        } finally {
            // Runs on every exit from the loop, including the returns above.
            _logger.debug("Exiting enqueuing thread");
        }
    }

    /**
     * Rebuilds the feed array without every copy equal to the URL. The Removed status is sent even
     * when the URL was not listed.
     */
    private void removeFeed(String feed)
    {
		ArrayList<String> al = new ArrayList<String>();
		String[] feeds = this.getRSSFeeds();
		for (int x = 0; x < feeds.length; x++)
		{
			if (!feeds[x].equals(feed))
				al.add(feeds[x]);
		}
		this.setRSSFeeds(al.toArray(new String[]{}));
	    // Dropping the cache means a later Add of the same URL starts empty and emits all current
	    // entries.
	    _currentPubDates.remove(feed);
		if (_enableStatusPort) _statusPort.onStatus(STATUS_TYPE_FEED, STATUS_ACTION_REMOVED, feed, String.format("Feed '%s' removed", feed));
    }

    /**
     * Example: an instance named "r1" gives "RSS Reader(r1): ". A null name gives "RSS Reader: ".
     * The result is computed once and cached.
     */
    public String getAdapterPrefix()
    {
    	if (adapterPrefix == null)
    	{
    		String instance = this.getName();
    		adapterPrefix =  ADAPTER_SHORT_NAME + (instance == null ? "" : "(" + instance + ")") + ": ";
    	}
    	return adapterPrefix;
    }
    
    /**
     * Pairs a lower-cased command with its feed URL as queued by processTuple.
     */
    private class ControlData
    {
    	public ControlData(String command, String feed)
    	{
    		this.command = command;
    		this.feed = feed;
    	}
    	public String command;
    	public String feed;
    };
    
    // Properties getters and setters
    public boolean isControlPort()
    {
		return _enableControlPort;
	}

	public void setControlPort(boolean enableControlPort)
    {
		this._enableControlPort = enableControlPort;
	}


    public boolean isStatusPort()
    {
		return _enableStatusPort;
	}

	public void setStatusPort(boolean statusPort)
    {
		this._enableStatusPort = statusPort;
	}

    
	public boolean isUseProxy()
    {
		return _useProxy;
	}

	public void setUseProxy(boolean _useProxy) 
    {
		this._useProxy = _useProxy;
	}

	public String getProxyHost()
    {
		return _proxyHost;
	}

	public void setProxyHost(String _proxyHost)
    {
		this._proxyHost = _proxyHost;
	}

	/**
	 * Reports the same flag as isUseProxy.
	 */
	public boolean shouldEnableProxyHost()
    {
		return _useProxy;
	}
    
	public String getProxyPort()
    {
		return _proxyPort;
	}

	public void setProxyPort(String _proxyPort)
    {
		this._proxyPort = _proxyPort;
	}

	/**
	 * Reports the same flag as isUseProxy.
	 */
	public boolean shouldEnableProxyPort()
    {
		return _useProxy;
	}
    
    public int getMaxStringSize()
    {
        return _maxStringSize;
    }

    public void setMaxStringSize( int size )
    {
        _maxStringSize = size;
    }
    
    /**
     * Stores the given array reference as is. The polling thread later replaces it on Add and
     * Remove.
     */
    public void setRSSFeeds( String[] _rssFeeds )
    {
        this._rssFeeds = _rssFeeds;
    }

    public String[] getRSSFeeds()
    {
        return _rssFeeds;
    }
    
    /**
     * Period in seconds between polling rounds.
     */
    public void setPeriod( int period )
    {
        _period = period;
    }

    public int getPeriod()
    {
        return _period;
    }

    public boolean getTitle()
    {
        return _hasTitle;
    }

    public void setTitle( boolean title )
    {
        _hasTitle = title;
    }

    public boolean getLink()
    {
        return _hasLink;
    }

    public void setLink( boolean link )
    {
        _hasLink = link;
    }

    public boolean getDescr()
    {
        return _hasDescr;
    }

    public void setDescr( boolean descr )
    {
        _hasDescr = descr;
    }

    public boolean getContents()
    {
        return _hasContents;
    }

    public void setContents( boolean contents )
    {
        _hasContents = contents;
    }

    public boolean getAuthor()
    {
        return _hasAuthor;
    }

    public void setAuthor( boolean author )
    {
        _hasAuthor = author;
    }

    public boolean getCat()
    {
        return _hasCat;
    }

    public void setCat( boolean cat )
    {
        _hasCat = cat;
    }

    /**
     * Refers to the string form of the publish date; getPubdateAsTimestamp covers the timestamp
     * form.
     */
    public boolean getPubdate()
    {
        return _hasPubdateAsString;
    }

    public void setPubdate( boolean pubdate )
    {
        _hasPubdateAsString = pubdate;
    }

    public boolean getPubdateAsTimestamp()
    {
        return _hasPubdateAsTimestamp;
    }

    public void setPubdateAsTimestamp( boolean pubdate )
    {
        _hasPubdateAsTimestamp = pubdate;
    }
    
    public boolean getUri()
    {
        return _hasUri;
    }

    public void setUri( boolean uri )
    {
        _hasUri = uri;
    }

    public boolean getRSSFeed()
    {
        return _hasRSSFeed;
    }

    public void setRSSFeed(boolean hasRSSFeed)
    {
        _hasRSSFeed = hasRSSFeed;
    }

    public int getNumRetries()
    {
        return _numRetries;
    }

    /**
     * Read at the start of each feed's fetch, so a change applies from the next feed read.
     */
    public void setNumRetries(int n)
    {
        _numRetries = n;
    }

    /**
     * Read once in init to build the logger; a later change does not affect the logger already
     * built.
     */
    public LogLevel getLogLevel()
    {
       return _logLevel;
    }

    public void setLogLevel(LogLevel level)
    {
        _logLevel = level;
    }
}
