package com.melnodor.sb.adapter.exegy;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import org.slf4j.Logger;

/**
 * InputAdapter that acts as a visual monitoring tool when Exegy tickerplant
 * is running.
 */

public class ExegyMonitoringAdapter extends InputAdapter implements Parameterizable{

    // String constants
    private String ADAPTER_SHORT_NAME = "Exegy Monitoring";
    private String ADAPTER_NAME = "TIBCO StreamBase Monitoring Adapter for Exegy";
    private static final int ONE_SECOND			= 1000;
    private static final int ONE_MINUTE         = 60 * ONE_SECOND;

    // Servver params
    private String serverAddress;
    private String username;
    private String password;

    // Adapter Params
    private boolean connectOnStartup = true;
    private LogLevel logLevel = LogLevel.INFO;
    
    // port Constants
    public static final int ADMIN_INPUT_PORT_NUMBER    = 0;
    public static final int FEEDS_OUTPUT_PORT_NUMBER   = 0;
    public static final int LINES_OUTPUT_PORT_NUMBER   = 1;
    private static final int TOTAL_INPUT_PORTS         = 1; 
    private static final int TOTAL_OUTPUT_PORTS        = 2; 

    public static final String COMMAND_FIELD_NAME = "command";
    public static final String LINE_STATS_FIELD_NAME = "LINE_STATS";
    
    private Schema feedsSchema = null;
    private Schema linesSchema = null;
    private Schema singleLineSchema = null;

    public Schema getSingleLineSchema() {
		return singleLineSchema;
	}

    /**
     * Each thread lazily builds its own reusable feeds tuple from feedsSchema. The first get() on
     * a thread must come after typecheck() has set feedsSchema, or initialValue() throws a
     * NullPointerException.
     */
    public final ThreadLocal<Tuple> threadLocalFeedsTuple = new ThreadLocal<Tuple>() { 
  	  @Override protected Tuple initialValue() { 
  		  return feedsSchema.createTuple();  
  	  } 
  	}; 
    /**
     * This is the per-thread lines tuple, with the same rule: linesSchema must already be set by
     * typecheck() before the first get().
     */
    public final ThreadLocal<Tuple> threadLocalLinesTuple = new ThreadLocal<Tuple>() { 
    	  @Override protected Tuple initialValue() { 
    		  return linesSchema.createTuple();  
    	  } 
    	}; 

	/** Logging */
   private Logger logger;

    // ExegyMonitoringManager
    ExegyMonitoringManager exegyMonitoringManager;
    
    /** Constructor */
    public ExegyMonitoringAdapter() { 
    	
    	// This is the framework default logger, used until init() replaces it with one at the
    	// configured log level.
    	logger = getLogger();
    	setPortHints(TOTAL_INPUT_PORTS, TOTAL_OUTPUT_PORTS);

    	// Set adapter display name, i.e. the name in the list of adapters
    	setShortDisplayName(ADAPTER_SHORT_NAME);

    	setDisplayName(ADAPTER_NAME);

    	setDisplayDescription("The Monitoring Adapter for Exegy allows a StreamBase application to monitor " +
    			              "the feeds and lines of an Exegy Ticker Plant. The adapter is currently " + 
    			              "supported on 64-bit Linux only.");

    	// The connection parameters start as empty strings rather than null.
    	setServerAddress("");
    	setUsername("");
    	setPassword("");
	}

    /**
     * Typecheck() verifies that the runtime parameters are valid and that the tuple types
     * on the operator's input ports meet the operator's requirement.  It also sets the tuple
     * types that will exit the operator on its output ports.  The StreamBase Server will 
     * call typecheck() every time the application file (EventFlow module) is saved and when
     * the server loads the application.
     */

    @Override
    public void typecheck() throws TypecheckException {

        requireInputPortCount(TOTAL_INPUT_PORTS); 

        // Validate all input schemas
        // Admin Input
        Schema actualSchema;
        // When debugging is set by main() there is no server-supplied input port, so the expected
        // schema stands in and validation compares it with itself.
        if( isDebugging() ){
        	actualSchema = createExpectedAdminSchema("");
        }
        else{
        	actualSchema = getInputSchema(ADMIN_INPUT_PORT_NUMBER);
        }
        // An empty prefix yields an empty schema name. A non-empty prefix gets a suffix, e.g.
        // "Exegy" becomes "ExegyAdminSchema".
        Schema expectedSchema = createExpectedAdminSchema("");
        AdapterUtil.validateSchema(this, expectedSchema, actualSchema, true, 
        		                   ADMIN_INPUT_PORT_NUMBER, "Admin");

        // Output schemas
        feedsSchema = setOutputSchema(FEEDS_OUTPUT_PORT_NUMBER,
        		                      createFeedOutputSchema(""));
        // linesSchema must be assigned before the single-line schema is derived from it below.
        linesSchema = setOutputSchema(LINES_OUTPUT_PORT_NUMBER,
        		                      createLinesOutputSchema(""));

        // Set SingpleLine schema
        try {
			// The single-line schema is taken from the element type of the LINE_STATS list. This
			// keeps it identical to the nested tuple type that is actually on the port.
			singleLineSchema = linesSchema.getField(LINE_STATS_FIELD_NAME).getElementType().getSchema();
		} catch (TupleException e) {
			throw new TypecheckException(String.format("Error getting single line schema: %s", e.getMessage()), e);
		}
    }

    @Override
    public Schema[] getProposedInputSchemas(String prefix) { 
    	// An empty prefix is replaced so that proposed schemas always get names, e.g.
    	// "ExegyFeedOutputSchema".
    	if( Util.isEmpty(prefix) ){
    		prefix = "Exegy";
    	}
    	return new Schema[] { 
    		createExpectedAdminSchema(prefix)
    	};
    }
    @Override
    public Schema[] getProposedOutputSchemas(String prefix) { 
    	if( Util.isEmpty(prefix) ){
    		prefix = "Exegy";
    	}
        // The third entry is the element schema of the LINE_STATS list field, not a third output
        // port.
        return new Schema[] { 
            createFeedOutputSchema(prefix), 
            createLinesOutputSchema(prefix),
            createSingleLineOutputSchema(prefix)
        }; 
    }

    private static Schema createExpectedAdminSchema(String prefix) { 
        return new Schema(prefix + (Util.isEmpty(prefix) ? "" : "AdminSchema"),
        		          new Field[] { 
                new Field(COMMAND_FIELD_NAME, CompleteDataType.forString())
            }); 
    }

    private static Schema createFeedOutputSchema(String prefix) { 
        return new Schema( prefix + (Util.isEmpty(prefix) ? "" : "FeedOutputSchema"),
        		           new Field[] {
                new Field("FEED_IDENTIFIER", CompleteDataType.forString()),
                new Field("EXCHANGE", CompleteDataType.forString()),
                new Field("COUNTRY", CompleteDataType.forString()),
                new Field("MARKET_STATUS", CompleteDataType.forString()),
                new Field("USERBBO_MEMBER", CompleteDataType.forBoolean()),
                new Field("EXCHANGE_HITIME", CompleteDataType.forTimestamp())
            });
    }

    /**
     * The nested element schema uses the same prefix, e.g. "ExegySingleLineOutputSchema" inside
     * "ExegyLinesOutputSchema".
     */
    private static Schema createLinesOutputSchema(String prefix) {
        return new Schema(prefix + (Util.isEmpty(prefix) ? "" : "LinesOutputSchema"), new Field[] { 
                new Field("TIMESPAN", CompleteDataType.forLong()),
                new Field("PEAK_QUOTE_HIRATE", CompleteDataType.forLong()),
                new Field("PEAK_TRADE_HIRATE", CompleteDataType.forLong()),
                new Field("PEAK_QUOTE_BURSTRATE", CompleteDataType.forLong()),
                new Field("PEAK_TRADE_BURSTRATE", CompleteDataType.forLong()),
                new Field("LINE_COUNT", CompleteDataType.forInt()),
                new Field(LINE_STATS_FIELD_NAME, CompleteDataType.forList(CompleteDataType.forTuple(
                		                          createSingleLineOutputSchema(prefix))))

            }); 
    }

    private static Schema createSingleLineOutputSchema(String prefix) { 
        return new Schema(prefix + (Util.isEmpty(prefix) ? "" : "SingleLineOutputSchema"), 
        		          new Field[] { 
                new Field("LINE_NAME", CompleteDataType.forString()),
                new Field("LINE_IDENTIFIER", CompleteDataType.forString()),
                new Field("TIMESTAMP", CompleteDataType.forTimestamp()),
                new Field("ON_SCHEDULE", CompleteDataType.forBoolean()),
                new Field("TEST", CompleteDataType.forBoolean()),
                new Field("CONNECTED", CompleteDataType.forBoolean()),
                new Field("LOGGED_IN", CompleteDataType.forBoolean()),
                new Field("ALARM", CompleteDataType.forBoolean()),
                new Field("ABORTED", CompleteDataType.forBoolean()),
                new Field("PENDING_DOWN", CompleteDataType.forBoolean()),
                new Field("LINE_STATE", CompleteDataType.forString()),
                new Field("UDP_SOCKET_COUNT", CompleteDataType.forLong()),
                new Field("TCP_SOCKET_COUNT", CompleteDataType.forLong()),
                new Field("LAST_GAP_TIME", CompleteDataType.forTimestamp()),
                new Field("LINE_SKEW", CompleteDataType.forLong()),
                new Field("EXCHANGE_SKEW", CompleteDataType.forLong()),
                new Field("MESSAGE_COUNT", CompleteDataType.forLong()),
                new Field("BYTE_COUNT", CompleteDataType.forLong()),
                new Field("PACKET_COUNT", CompleteDataType.forLong()),
                new Field("QUOTE_COUNT", CompleteDataType.forLong()),
                new Field("TRADE_COUNT", CompleteDataType.forLong()),
                new Field("PEAK_MESSAGE_RATE", CompleteDataType.forLong()),
                new Field("PEAK_BYTE_RATE", CompleteDataType.forLong()),
                new Field("PEAK_PACKET_RATE", CompleteDataType.forLong()),
                new Field("PEAK_QUOTE_RATE", CompleteDataType.forLong()),
                new Field("PEAK_TRADE_RATE", CompleteDataType.forLong()),
                new Field("PEAK_MESSAGE_HIRATE", CompleteDataType.forLong()),
                new Field("PEAK_BYTE_HIRATE", CompleteDataType.forLong()),
                new Field("PEAK_PACKET_HIRATE", CompleteDataType.forLong()),
                new Field("PEAK_MESSAGE_BURSTRATE", CompleteDataType.forLong()),
                new Field("PEAK_BYTE_BURSTRATE", CompleteDataType.forLong()),
                new Field("PEAK_PACKET_BURSTRATE", CompleteDataType.forLong())

            }); 
    }

    /** Perform some initialization. The StreamBase Server  calls this method before resumed().
     * Input parameters and other instance variables of this class are valid at this point.
     */
    @Override
    public void init() throws StreamBaseException {
    	super.init();
        // Parameters are set by now, so the logger can be rebuilt at the configured level.
        logger = AdapterUtil.getLogger(this, getLogLevel());

        try {
        	// The manager exists only after init() succeeds. suspend(), resumed() and
        	// processTuple() use it without a null check.
        	exegyMonitoringManager = new ExegyMonitoringManager(this, logger);
            exegyMonitoringManager.init();
        } 
        catch (Exception e) {
        	e.printStackTrace();
            // Any failure, including runtime exceptions, is wrapped with the adapter name so the
            // server reports which instance failed.
            throw new StreamBaseException(String.format("Error inititlizing %s: %s", 
            		                      getName(), e.getMessage()), e);
        }    	
    }

    /**
     * suspend() delegates to exegyMonitoringManager.suspend().
     */
    public void suspend() throws Exception {
        // This requires init() to have created the manager.
        exegyMonitoringManager.suspend();
    }

    /**
     * resumed() delegates to exegyMonitoringManager.resumed().
     */
    public void resumed() throws StreamBaseException {
    	exegyMonitoringManager.resumed();
    }

    /**
     * processTuple() is called for every tuple it receives on the specified input port. Any return
     * value is ignored. You may emit tuples on its output port(s) by calling sendOutput() or 
     * sendOutputAsync().  When called, this ExegyAdapter will call 
     * ExegyMonitoringManager.processTuple(port, tuple) to do the processing.  
     *
     * @param port--The index of the input port that this tuple was received on. This value
     * will be between zero and the number actual input ports the adapter has.
     * @param tuple -- The new Tuple 
     */
    public void processTuple(int port, Tuple tuple) { 
        exegyMonitoringManager.processTuple(port, tuple);
    } 

    /**
     * Sends the specified Tuple on the given output port by delegating to sendOutputAsync().
     *
     * @param port, The index of the output port to send the tuple on
     * @param tuple The tuple to send
     * @throws StreamBaseException if there is an unexpected problem with the operator (note that 
     * sending tuples on an unconnected port is not an error). 
     */ 
    public void sendOutput(int port, Tuple tuple) throws StreamBaseException {
    	// Routing through sendOutputAsync means the debug suppression and trace logging below also
    	// apply here.
    	sendOutputAsync(port, tuple);
	}  

    /**
     * Send the specified Tuple to all output streams currently connected to the given output port. 
     * The tuple may or may not have been sent at the time this method returns. No guarantee is 
     * made regarding batching metadata or application execution; the server will submit the 
     * tuple according to its normal policies.
     * 
     * Sending a tuple on an unconnected port is legal, but the tuple will be discarded. 
     * 
     * @param port The index of the output port to send the tuple on
     * @param tuple The tuple to send 
     * @throws StreamBaseException if there is an unexpected problem with the operator (note that 
     * sending tuples on an unconnected port is not an error). 
     */ 
    @Override
    public void sendOutputAsync(int port, Tuple tuple) throws StreamBaseException {

    	// Should we even send the tuple?
    	if( debugging && suppressSendOutputMessagesWhenDebugging )
    		return;

    	// Add in any debugging log statement(s) as needed.
    	if( logger.isTraceEnabled() || debugging ){
    		// The logged port is 1-based, so output port 0 appears as "port 1". In multi-line mode
    		// the text is split on every comma, including commas inside field values.
    		String message = String.format("Sending tuple on port %d downstream: %s",
    				port+1, debugging && multiLineSentOutputTupleMessges ? 
    						Util.join("\n    ", tuple.toString(true).split(",")) : tuple.toString(true));
    		// Trace output wins when enabled. Otherwise debug-mode messages go out at info so they
    		// are visible.
    		if( logger.isTraceEnabled() )
    			logger.trace(message);
    		else
    			logger.info(message);
    	}
    	super.sendOutputAsync(port, tuple);
    } 


    /** 
     * shutdown() it was called before Adapter was unloaded whether SUSPENDed successfully 
     * or when suspend timed out .
     */ 
    public void shutdown(){
    	// Shutdown can run even when init() failed before the manager was assigned.
    	if ( exegyMonitoringManager != null )
    		exegyMonitoringManager.shutdown();
    }

    public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

    public boolean isConnectOnStartup() {
		return connectOnStartup;
	}

	public void setConnectOnStartup(boolean connectOnStartup) {
		this.connectOnStartup = connectOnStartup;
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}
	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	/**
	 * This replays admin commands in order: connect, disconnect twice, then connect again.
	 */
	private void adminTest() throws Exception {
		Tuple adminTuple = createExpectedAdminSchema("").createTuple();
		// Index 0 is used as the field index. It matches the command field only because that field
		// is first in the admin schema.
		adminTuple.setString(ADMIN_INPUT_PORT_NUMBER, "connect");
		processTuple(ADMIN_INPUT_PORT_NUMBER, adminTuple);
		adminTuple.setString(ADMIN_INPUT_PORT_NUMBER, "disconnect");
		processTuple(ADMIN_INPUT_PORT_NUMBER, adminTuple);
		processTuple(ADMIN_INPUT_PORT_NUMBER, adminTuple);
		adminTuple.setString(ADMIN_INPUT_PORT_NUMBER, "connect");
		processTuple(ADMIN_INPUT_PORT_NUMBER, adminTuple);
		
	}

	/**
	 * This runs a full suspend/resume cycle with one-second pauses on either side.
	 */
	private void suspendResumeTest() throws Exception {
		Thread.sleep(ONE_SECOND);
		suspend();
		Thread.sleep(ONE_SECOND);
		resumed();
		Thread.sleep(ONE_SECOND);
	}

	/**
	 * Only main() sets this. It makes typecheck() skip the input-port lookup and enables the tuple
	 * logging in sendOutputAsync.
	 */
	private boolean debugging = false;
	
	public boolean isDebugging() {
		return debugging;
	}

	private boolean suppressSendOutputMessagesWhenDebugging = false;
	private boolean multiLineSentOutputTupleMessges = true;
	/**
	 * This runs the adapter standalone, outside the server.
	 */
	public static void main(String[] args) {
		ExegyMonitoringAdapter adapter = null;
        try
        {
            // Create the Adapter
        	adapter = new ExegyMonitoringAdapter();
			
			adapter.debugging = true;
			adapter.setServerAddress("203.0.113.10");
			adapter.setUsername("test");
			adapter.setPassword("PASSWORD_PLACEHOLDER");
			adapter.setConnectOnStartup(true);
			adapter.setLogLevel(LogLevel.DEBUG);
			
        	// This call order mirrors the server lifecycle. typecheck() must run first so the
        	// schemas and the ThreadLocal tuples can be built.
        	adapter.typecheck();
        	adapter.init();
			adapter.resumed();
			
			// The adapter runs for 2 × 60 × 1000 = 120000 ms before shutdown.
			Thread.sleep(2 * ONE_MINUTE);
			adapter.shutdown();
		}
        catch (Throwable t)
		{
			t.printStackTrace();
			System.exit(1);
        }
        // The process exits with status 0 when no exception was caught.
        System.exit(0);
   }
}
