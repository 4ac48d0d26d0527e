/*
 * Runs as a StreamBase input adapter that receives FXall maker-side events through a TCPI instance
 * and emits each one as a tuple on the event port, with connection status on a separate status
 * port. typecheck validates the connection properties and an optional custom order schema, then
 * fixes both output schemas. init builds the TCPI instance, registers this object as its listener
 * and hands the run loop to the runtime. run starts TCPI once and then only sleeps; the work
 * happens in the callbacks, which fill FXallEventSchemaHelper.Args, turn them into a tuple and
 * pass it to sendOutput, which drops tuples while the module is suspended. The debugging flag
 * changes several paths: the license check is skipped, emitted tuples are logged, deal requests
 * are auto-accepted, latency reports are not emitted and run signals connectionUpSignal for the
 * standalone driver in main.
 */
package com.melnodor.sb.adapter.fxallmaker;

import com.fxall.comm.IConnectionHandle;
import com.fxall.constants.CConnectionError;
import com.fxall.constants.CFXOrderType;
import com.fxall.constants.CInfoRequestType;
import com.fxall.constants.COrderState;
import com.fxall.constants.OfferToDealVariants;
import com.fxall.constants.PriceSide;
import com.fxall.constants.SettlementType;
import com.fxall.constants.TradingProtocol;
import com.fxall.coreOrder.CDealRemarks;
import com.fxall.coreOrder.CFXLeg;
import com.fxall.coreOrder.CFXOrder;
import com.fxall.coreOrder.CFXQuote;
import com.fxall.coreOrder.CFXRateComponent;
import com.fxall.coreOrder.CFXRequirement;
import com.fxall.coreOrder.CFXSettlementDetails;
import com.fxall.coreOrder.COrder;
import com.fxall.coreOrder.FixingOrderDetails;
import com.fxall.coreOrder.ICOrder;
import com.fxall.provider.LatencyData;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.fxallmaker.schema.FXallEventSchemaHelper;
import com.melnodor.sb.adapter.fxallmaker.schema.OrderSchemaHelper;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.license.LicenseHolder;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements Runnable so init can register it with the runtime, and SBAdvancedInterfaceHandler so
 * the TCPI instance can call the On... methods once registerListener(this) has run.
 */
public class FXallTCPIInput extends InputAdapter
	implements Parameterizable, SBAdvancedInterfaceHandler, Runnable
{
	//
	// CONSTANTS
	//
	/** The short name of the adapter. */
	protected static String ADAPTER_SHORT_NAME =
		"FXall Relationship Trading Provider Input";

	/** The full name of the adapter. */
	protected static String ADAPTER_NAME =
		"TIBCO StreamBase Adapter for FXall Relationship Trading Provider";
	
	/**
	 * Inclusive bounds for the reconnect interval, enforced in typecheck: 1 and 60 pass, 0 and 61
	 * are rejected.
	 */
	private static final int MIN_RECONNECT_INTERVAL = 1;
    private static final int MAX_RECONNECT_INTERVAL = 60;
    private static final int DEFAULT_RECONNECT_INTERVAL = 1;
    private static final boolean DEFAULT_CONNECT_AT_STARTUP = true;
    private static final boolean DEFAULT_VERBOSE_RECONNECT = false;
	private static final boolean DEFAULT_LOG_XML_AT_INFO = false;
    
	/**
	 * Milliseconds slept per pass by the run loop and by the polling loop in main.
	 */
	private static final int ONE_SECOND = 1000;
	
	//
	// VARIABLES
	//

    /** A logger for the adapter */
	private Logger logger = null;
	
	/** Flag whether output should be suspended */
	private boolean suspended = false;
	
	/** The Status Port Number */
	final static int STATUS_PORT_NUMBER = 0;
	
	/** The StatusPort to use for the adapter */
    private StatusPort statusPort = new StatusPort(STATUS_PORT_NUMBER,
                this, isDebugging(), (Schema) null);

    /**
     * Index of the output port that carries every event tuple; the status port uses index 0.
     */
    final static int FXALL_EVENT_PORT_NUMBER = 1;

	
    /** The ConnectionInfo used to connect to TCPI */	
	private String url;
	/**
	 * Only the URL, username and certificate directory are required by typecheck; the password is
	 * passed to TCPI.ConnectionInfo in init exactly as set, including null.
	 */
	private String username;
	private String password;	
	private String certificateDirectory;

	/** The reconnect interval.  Defaults to 1. */
	private int reconnectInterval;
	/** The Connect at startup flag. Defaults to true. */
	private boolean connectAtStartup;
    /** The Verbose reconnect attempt flag. Defaults to false. */
	private boolean verboseReconnect;
	/** The Log XML at INFO flag. Defaults to false. */
	private boolean LogXmlAtInfo;
    /** The log level of adapter. Defaults to INFO. */
	private Operator.LogLevel logLevel = Operator.LogLevel.INFO;
    
    /** The FXall events output schema. */
	private Schema outputSchema;
    
	/** Whether to substitute a custom order schema for the default one that FXall provides
	 * Defaults to "false" (use default schema)
	 */
	private boolean useCustomOrderSchema;
	
	/** Custom version of the FXallEvent schema to use instead of the default FXallEvent schema */
	private Schema customOrderSchema;
	
    /** The TCPI instance handling connectivity to FXall */
	private TCPI tcpi = null;
	
	/** Object used to signal connection-up while debugging */
	private Object connectionUpSignal = new Object();

	/** The object used to generate the events emitted on the FXall event output port */
	private FXallEventSchemaHelper fxallEventSchemaHelper
		= new FXallEventSchemaHelper(null);
	
	//
	// METHODS 
	//

	public FXallTCPIInput() {
		// Defaults are applied through the setters so that property setters called after
		// construction overwrite them.
		setShortDisplayName(ADAPTER_SHORT_NAME);
		setDisplayName(ADAPTER_NAME);		
		this.setReconnectInterval(DEFAULT_RECONNECT_INTERVAL);
		this.setConnectAtStartup(DEFAULT_CONNECT_AT_STARTUP);
		this.setVerboseReconnect(DEFAULT_VERBOSE_RECONNECT);
		this.setLogXmlAtInfo(DEFAULT_LOG_XML_AT_INFO);
		
		// The second hint is the event port index plus one, 1 + 1 = 2, so output indexes 0
		// (status) and 1 (events) both exist.
		setPortHints(STATUS_PORT_NUMBER, FXALL_EVENT_PORT_NUMBER + 1);
	}
	
	/**
	 * Throwing an exception means StreamBase thinks you
	 * have problems.
	 * typically have operator throw one of these:
	 *     Operator.PropertyTypecheckException
	 *     Operator.ParameterTypecheckException
	 *     Operator.DimensionTypecheckException
	 *     Operator.DuplicateParameterValueExecption
	 *     Operator.DuplicateDimensionValueException
	 */
	public void typecheck() throws TypecheckException {
		// Runs first so an unlicensed deployment fails before any property is inspected; in
		// debugging mode checkLicense does nothing.
		checkLicense();
		
		// Uses the same name as init, so log output from typecheck and from the running adapter
		// share one logger.
		logger = LoggerFactory.getLogger(getName());

		// The trim makes a value of only spaces count as missing, the same as null or "".
		if (url == null || url.trim().length() == 0) {
			throw new Operator.PropertyTypecheckException(this, "URL",
				"FXall URL is a required property");
		}

		if (username == null || username.trim().length() == 0) {
			throw new Operator.PropertyTypecheckException(this, "Username",
				"User Name is a required property");
		}

		if (certificateDirectory == null || certificateDirectory.trim().length() == 0) {
			throw new Operator.PropertyTypecheckException(this, "CertificateDirectory",
				"Certificate Directory is a required property");
		}

		// The local File shadows the String field of the same name; the field still holds the path
		// text that init later passes to TCPI.
		File certificateDirectory = new File(this.certificateDirectory);
		if (!certificateDirectory.exists() || !certificateDirectory.isDirectory()) {
			throw new Operator.PropertyTypecheckException(this, "CertificateDirectory",
					String.format("The Certificate Directory property must point to a valid directory: '%s'",
							certificateDirectory.getAbsolutePath()));
		}

		// The check runs on the value set by the property or by the constructor default of 1.
		if (reconnectInterval < MIN_RECONNECT_INTERVAL || reconnectInterval > MAX_RECONNECT_INTERVAL) {
    		throw new Operator.PropertyTypecheckException(this, "ReconnectInterval",
    				String.format("Reconnect Interval must be a value between %d and %d",
    						MIN_RECONNECT_INTERVAL, MAX_RECONNECT_INTERVAL));

		}

		// setOutputSchema registers the schema on the port and its return value is stored back, so
		// the status port emits with the registered schema.
		statusPort.setSchema(setOutputSchema(STATUS_PORT_NUMBER, statusPort.getSchema()));
		
		//Create and validate the custom order schema if being used
    	if (useCustomOrderSchema) {
    		
    		// Ensure the custom schema isn't empty
        	if (customOrderSchema == null || customOrderSchema.getFieldCount() == 0) {
        		// An empty custom schema is rejected up front; without this check
        		// validateCustomOrderSchema would find no field to complain about and accept it.
        		throw new Operator.PropertyTypecheckException(this, "OutputSchema",
        				"The Custom Order Schema must contain at least one field");
        	}

    		// Errors are collected rather than thrown one by one, so a single failure message
    		// lists every mismatch, joined with "; ".
    		List<String> validationErrors = new LinkedList<String>();
    		// Starts with an empty prefix; nested fields are reported with dotted paths such as
    		// "InstrumentOrders.Legs.Num".
    		validateCustomOrderSchema("", OrderSchemaHelper.DEFAULT_SCHEMA, customOrderSchema, validationErrors);
    		if (validationErrors.size() > 0) {
    			throw new Operator.PropertyTypecheckException(this, "CustomOrderSchema", String.format
    					("Invalid Custom Order Schema: %s", Util.join("; ", validationErrors)));
    		}
    		
    		// The helper is replaced only after validation passes, so a rejected schema never
    		// reaches the tuple builder.
    		fxallEventSchemaHelper = new FXallEventSchemaHelper(this.customOrderSchema);
    	}
    	
		// Set the general output
    	fxallEventSchemaHelper.setSchema(setOutputSchema(FXALL_EVENT_PORT_NUMBER, fxallEventSchemaHelper.getSchema()));		
	}
	
	// Validate that every field of the custom order schema also appears in the default schema, and that
	// such fields are of the same type as in the default schema
	private void validateCustomOrderSchema(String prefix, Schema defaultSchema, Schema customSchema, List<String>validationErrors) {
		
		// Checks each field of the custom schema against the default one, recursing into tuple
		// fields and lists of tuples; default fields absent from the custom schema are allowed, so
		// the custom schema may be any subset of the default.
		for (Schema.Field customField : customSchema.fields()) {
			
			String customFieldName = customField.getName();
			
			// An unknown name is recorded and the field skipped, since there is no default field
			// to compare its type with.
			if (!defaultSchema.hasField(customFieldName)) {
				validationErrors.add(String.format("Unexpected field: '%s%s'", prefix, customFieldName));
				continue;
			}
			
			Schema.Field defaultField = null;
			try {
				// hasField was true above, so getField finds the field; defaultField is then
				// non-null for the type checks that follow.
				defaultField = defaultSchema.getField(customFieldName);
			}
			catch (TupleException tupleException) {
				// Can never happen
			}

			// Verify that the complete data type (scalar, tuple, or list/element type) is the same as expected
			DataType customType = customField.getDataType();
			DataType expectedType = defaultField.getDataType();
			// Compares only the top-level kind first, such as int, string, tuple or list; element
			// types and nested schemas are checked further down.
			if (customType != expectedType) {
				// For a list the message names its element type, for example "list(string)",
				// because the bare LIST name would not tell the user what to fix.
				String expectedTypeName = (expectedType != DataType.LIST) ? expectedType.getName() :
					String.format("list(%s)", defaultField.getElementType().getName());
				
				validationErrors.add(String.format("Field: '%s%s' is expected to be of type '%s'",
						prefix, customFieldName, expectedTypeName));
				continue;
			}
			
			// Verify any nested schemas
			if (customType == DataType.TUPLE) {
					// The prefix grows by the field name and a dot, so an error two levels deep
					// reads like "FixingOrderDetails.FixingDate".
					validateCustomOrderSchema(String.format("%s%s.", prefix, customFieldName), defaultField.getSchema(),
							customField.getSchema(), validationErrors);
			}
			else if (customType == DataType.LIST) {
				// Both fields are lists here, so their element types are compared next; a list of
				// strings against a list of tuples is reported and not descended into.
				DataType customElementType = customField.getElementType().getDataType();
				DataType expectedElementType = defaultField.getElementType().getDataType();
				if (customElementType != expectedElementType) {
					validationErrors.add(String.format("Field: '%s%s' is expected to be of type 'list(%s)'",
							prefix, customFieldName, expectedElementType));
					continue;
				}
 				
				// Only lists of tuples have nested schemas to check; lists of scalars are complete
				// once the element types match.
				if (expectedElementType == DataType.TUPLE) {
					validateCustomOrderSchema(String.format("%s%s.", prefix, customFieldName),
							defaultField.getElementType().getSchema(), customField.getElementType().getSchema(),
							validationErrors);
				}
			}
    	}
	}

	protected void checkLicense() throws TypecheckException { 
	    // Debug runs, such as main, skip the license lookup entirely.
	    if (  !isDebugging() 
	       && !LicenseHolder.allowFeature("FXall Relationship Trading Provider adapter")) 
	        throw new TypecheckException("A license is required to use the " + ADAPTER_NAME); 
	} 
	
	/**
	 * Operator.init() is called as part of application deploy or an internal
	 * debugger event.  It is the responsibility of the operator to setup the
	 * log messages and remember the schemas.
	 */
	@Override
	public void init() throws StreamBaseException {
		// The base class init runs first, before any state of this adapter is set up.
		super.init();
		
		// Recreated here because init can run without typecheck having set the field in this
		// instance.
		logger = LoggerFactory.getLogger(getName());

		try {
			// A failure to apply the configured level is only warned about; the adapter keeps
			// running at the current StreamBase level.
			Operator.setLogLevel(logger, getLogLevel());	
		}
		catch (StreamBaseException sbException) {
			logger.warn(String.format("Failed to set the log level to %s, most likely because a logging backend " +
					"other than the default is being used. Current StreamBase log level will be used instead.",
					getLogLevel()));
		}

		// Instantiate the TCPI instance
		tcpi = TCPI.createInstance(this, this.getName(), new TCPI.ConnectionInfo(url, username, password,
    			certificateDirectory, reconnectInterval), logger, null, statusPort, this.reconnectInterval, false);
		
		// Without this registration none of the callbacks below would be invoked and no event
		// tuple would ever be emitted.
		tcpi.registerListener(this);
     
        // If "Connect at start up" is specified we immediately arrange for connection-up
        if (this.isConnectAtStartup()) {
    		// Only sets a flag; the TCPI instance is started later, on the first pass of run.
    		tcpi.setShouldConnect(true);
    	}
        
    	if (this.isVerboseReconnect()) {
    		tcpi.setVerboseReconnect(true);
    	}

		// In debugging mode the runtime does not drive run; main starts it on its own thread
		// instead.
		if (!this.debugging) {
		    this.registerRunnable(this,true);
		}
	}

	/**
	 * Run method to drive the FXall session.
	 */
	@Override
	public void run() {

		if (logger.isDebugEnabled()) {
			logger.debug("In run method");
		}
     
		// Ensures tcpi.start is called once, on the first pass; later passes only sleep and, in
		// debugging mode, signal.
		boolean firstPass = true;

		// In debugging mode the loop ignores shouldRun and runs until the process exits.
		while (debugging || shouldRun()) {				
				if (firstPass) {
					tcpi.start();
					firstPass = false;
				}

				// Notifies on every pass while connected, so a thread that starts waiting after
				// the connection came up is still woken on a following pass.
				if (debugging) {
					if (tcpi.isConnected()) {
						synchronized(connectionUpSignal) {
							connectionUpSignal.notify();
						}
					}
				}

				// An interrupt only cuts the sleep short; the loop condition is checked again on
				// the next pass.
				try {
					Thread.sleep(ONE_SECOND);
				}
				catch(InterruptedException iEx) {
				}				
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Leaving run method");
		}
	}
	
	/** Class to store the necessary information for connecting to a queue at a
	 * WebSphere MQ server
	 */
	public static class ConnectionInfo {
		/**
		 * Five connection values kept only for toString, which prints them all in one line.
		 */
		private String host;
		private int port;
		private String channel;
		private String queueManager;
		private String queue;
		
		public ConnectionInfo(String host, int port, String channel, String queueManager, String queue)	{
			
			this.host = host;
			this.port = port;
			this.channel = channel;
			this.queueManager = queueManager;
			this.queue = queue;
		}

		@Override
		public String toString() {
			return String.format("WebSphere MQ{host: '%s', port: %d, channel: '%s', queue manager: '%s', queue: '%s'}",
					this.host, this.port, this.channel, this.queueManager, this.queue);
		}
	}
	
	/**
	 * Sends the tuple to the output port unless output is suspended.
	 */
	@Override
	public void sendOutput(int port, Tuple tuple) throws StreamBaseException {
		// Tuples arriving while suspended are dropped, not queued, so events received during
		// suspension are never emitted.
		if (suspended == false) {
			// Logs the whole tuple at INFO in debugging mode, independent of the configured log
			// level.
			if (this.debugging) {
				this.logger.info(String.format("Emitting tuple on port %d: %s", port,
						tuple.toString(true)));
			}

			// Call Operator.sendOutput to send the tuple to the output stream.
			super.sendOutput(port, tuple);
		}
	}
	
	// Called from API when the module corresponding to this instance is
	// suspended.
	public void suspend() {
		if (logger.isDebugEnabled() ) {
			logger.debug( "Suspending" );
		}
		
		String name = this.getFullyQualifiedName();
		// The status tuple is sent before the flag is set, so it still reaches the status port.
		statusPort.onStatus(StatusPort.StatusType.SuspendResume, 
				name,
				StatusPort.ACTION_SUSPENDING, 
				String.format("Adapter '%s' is suspending", name));

		suspended = true;
	}
	
	// True iff this is the first time the adapter has been resumed
	private boolean firstResume = true;

	// Called from API when the module corresponding to this instance is
	// resumed, before its output ports are resumed.
	public void resume() {
		// The first resume is part of normal startup, so it is not logged.
		if(!firstResume && logger.isDebugEnabled() ) {
			logger.debug("Resuming");
		}
	}
	
	// Called from API when the module corresponding to this instance is
	// resumed, after its output ports are resumed.
	public void resumed() {
		// Cleared before the status tuple is sent, so the status message and later events are not
		// dropped by sendOutput.
		suspended = false;
		String name = this.getFullyQualifiedName();

		// The status message happens after logging so the debug log message "Resumed" always happens
		// first.
		if (!firstResume) {
			// Logging precedes the status tuple so the debug line always appears first.
			if( logger.isDebugEnabled() ) {
				logger.debug("Resumed");
			}
			statusPort.onStatus(StatusPort.StatusType.SuspendResume, 
					name,
					StatusPort.ACTION_RESUMED,
					String.format("Adapter '%s' has resumed", name));
		}
	
		// After this, every later resumed call produces the log line and status tuple.
		firstResume = false;
	}
	
	// Called from API when the module corresponding to this instance is
	// shutting down.
	public void shutdown() {
		if (logger.isDebugEnabled()) {
			logger.debug("Shutting down");
		}
        // tcpi is null when init never ran, for example after a failed typecheck.
        if (tcpi != null) {
    		tcpi.shutdown(this);
        }
	}
	
	protected void logError(Exception exception) {
		// In debugging mode the trace goes to standard error and only the message is logged;
		// otherwise the exception is attached to the log entry.
		if (this.debugging) {
			exception.printStackTrace();
			this.logger.error(exception.getMessage());
		} else {
			this.logger.error("Error: " + exception.getMessage(), exception);
		}
	}

	
	// BEGIN ADVANCED INTERFACE
	////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void OnAcceptTermsAck(String fxallId, long arrivalTime) {
		
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("In OnAcceptTermsAck, fxallId: '%s'", fxallId));
		}

		
		// Create and populate the output Tuple and send it to the configured output Port
		try {
	        // Fields of Args left unset keep their default values; the helper maps whatever is set
	        // into the event schema.
	        FXallEventSchemaHelper.Args args = FXallEventSchemaHelper.createArgs();
	        args.eventType = "AcceptTermsAck";
	        args.fxallId = fxallId;
	        args.arrivalTime = arrivalTime;
	        Tuple outputTuple = fxallEventSchemaHelper.populateTuple(args);
       
	        sendOutput(FXALL_EVENT_PORT_NUMBER, outputTuple);
	      } catch (Exception ex) {
	       // Exceptions are printed and not rethrown, so a failure to build or send one tuple does
	       // not propagate into the caller of the callback.
	       ex.printStackTrace();
	      } 		
}


	@Override
	public void OnPostTradeRequest(ICOrder order, long arrivalTime) {
		
		// The two conditions exclude each other, so the order XML is logged at most once: at INFO
		// when LogXmlAtInfo is true, otherwise at DEBUG.
		if (isLogXmlAtInfo() && logger.isInfoEnabled()) {
			// toXML is evaluated only when the chosen level is enabled.
			logger.info(String.format("In OnPostTradeRequest, fxallId: '%s', order: %s", 
					order.FXallId(), order.toXML()));
		}
		if (!isLogXmlAtInfo() && logger.isDebugEnabled()) {
			logger.debug(String.format("In OnPostTradeRequest, fxallId: '%s', order: %s", 
					order.FXallId(), order.toXML()));
		}

		// Extract the relevant order data and place in the output Tuple
		// and send it to the configured output Port.
		try {
	        FXallEventSchemaHelper.Args args = FXallEventSchemaHelper.createArgs();
	        args.eventType = "PostTradeRequest";
	        args.order = order;
	        args.arrivalTime = arrivalTime;
	        Tuple outputTuple = fxallEventSchemaHelper.populateTuple(args);
       
	        sendOutput(FXALL_EVENT_PORT_NUMBER, outputTuple);
	      } catch (Exception ex) {
	       ex.printStackTrace();
	      } 
	}
	
	/**
	 * Handler for the OnQuoteRequest event
	 */
	@Override
	public void OnQuoteRequest(ICOrder order, LatencyData latencyData, long arrivalTime) {
		
		if (isLogXmlAtInfo() && logger.isInfoEnabled()) {
			logger.info(String.format("In OnQuoteRequest, fxallId: '%s', order: %s", 
					order.FXallId(), order.toXML()));
		}
		if (!isLogXmlAtInfo() && logger.isDebugEnabled()) {
			logger.debug(String.format("In OnQuoteRequest, fxallId: '%s', order: %s", 
					order.FXallId(), order.toXML()));
		}

		// Extract the relevant order data and place in the output Tuple
		// and send it to the configured output Port.
		try {
	        // The id is read from the order itself, since the callback does not receive it
	        // separately.
	        String fxallId = order.FXallId();
	        FXallEventSchemaHelper.Args args = FXallEventSchemaHelper.createArgs();
	        args.eventType = "QuoteRequest";
	        args.fxallId = fxallId;
	        args.order = order;
	        // Latency data from the request is carried into the same tuple as the order.
	        args.latencyData = latencyData;
	        args.arrivalTime = arrivalTime;
	        Tuple outputTuple = fxallEventSchemaHelper.populateTuple(args);
       
	        sendOutput(FXALL_EVENT_PORT_NUMBER, outputTuple);
	      } catch (Exception ex) {
	       ex.printStackTrace();
	      } 
	}

	/**
	 * Handler for the onCustomerLatencyReport event
	 */
	@Override
	public void onCustomerLatencyReport(Map latencyData, long arrivalTime) {
		
		// Unlike the other handlers this one logs nothing and passes the raw map to the helper.
		try {
	        FXallEventSchemaHelper.Args args = FXallEventSchemaHelper.createArgs();
	        args.eventType = "CustomerLatencyReport";
	        args.customerLatencyData = latencyData;
	        args.arrivalTime = arrivalTime;
	        Tuple outputTuple = fxallEventSchemaHelper.populateTuple(args);
	        sendOutput(FXALL_EVENT_PORT_NUMBER, outputTuple);
	      } catch (Exception ex) {
	       ex.printStackTrace();
	      } 
	}

	/**
	 * Handler for the onLatencyReport event
	 */
	@Override
	public void onLatencyReport(LatencyData latencyData, long arrivalTime) {
		
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("In onLatencyReport, latencyData: '%s'", latencyData));
		}

		// Extract the relevant latency data and place in the output Tuple and send it to the configured output Port.
		try {
	        FXallEventSchemaHelper.Args args = FXallEventSchemaHelper.createArgs();
	        args.eventType = "LatencyReport";
	        args.latencyData = latencyData;
	        args.arrivalTime = arrivalTime;
			Tuple outputTuple = fxallEventSchemaHelper.populateTuple(args);
		    // In debugging mode the tuple is still built, so a mapping error still shows up, but
		    // it is not emitted.
		    if (!debugging) {
		        sendOutput(FXALL_EVENT_PORT_NUMBER, outputTuple);
		    }
	      } catch (Exception ex) {
	       ex.printStackTrace();
	      } 
	}

	/**
	 * Handler for the OnChatMessage event
	 */
	@Override
	public void OnChatMessage(String fxallId, String chatMessage, long arrivalTime) {
		
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("In OnChatMessage, fxallId: '%s', chatMessage: '%s'",
					fxallId, chatMessage));
		}

		// Extract the relevant info and place in the output Tuple and send it
		// to the configured output Port.
		try {
	        // The chat text is emitted as received, without parsing.
	        FXallEventSchemaHelper.Args args = FXallEventSchemaHelper.createArgs();
	        args.eventType = "ChatMessage";
	        args.fxallId = fxallId;
	        args.chatMessage = chatMessage;
	        args.arrivalTime = arrivalTime;
	        Tuple outputTuple = fxallEventSchemaHelper.populateTuple(args);
       
	        sendOutput(FXALL_EVENT_PORT_NUMBER, outputTuple);
	      } catch (Exception ex) {
	       ex.printStackTrace();
	      } 
	}

	@Override
	public void OnDealCompletion(ICOrder order, Boolean completed, long arrivalTime) {
		
		if (isLogXmlAtInfo() && logger.isInfoEnabled()) {
			logger.info(String.format("In OnDealCompletion, fxallId: '%s', completed: '%s', order: %s", 
					order.FXallId(), completed, order.toXML()));
		}
		if (!isLogXmlAtInfo() && logger.isDebugEnabled()) {
			logger.debug(String.format("In OnDealCompletion, fxallId: '%s', completed: '%s', order: %s", 
					order.FXallId(), completed, order.toXML()));
		}

		// Extract the relevant order data and place in the output Tuple
		// and send it to the configured output Port.
		try {
	        FXallEventSchemaHelper.Args args = FXallEventSchemaHelper.createArgs();
	        // The event type is always "DealCompleted"; whether the deal completed is carried in
	        // the completed argument.
	        args.eventType = "DealCompleted";
	        args.order = order;
	        args.fxallId = order.FXallId();
	        args.completed = completed;
	        args.arrivalTime = arrivalTime;
			Tuple outputTuple = fxallEventSchemaHelper.populateTuple(args);
       
	        sendOutput(FXALL_EVENT_PORT_NUMBER, outputTuple);
	      } catch (Exception ex) {
	       ex.printStackTrace();
	      } 
	}

	@Override
	public void OnDealRequest(ICOrder order, long arrivalTime) {
		
		if (isLogXmlAtInfo() && logger.isInfoEnabled()) {
			logger.info(String.format("In OnDealRequest, fxallId: '%s', order: %s", 
					order.FXallId(), order.toXML()));
		}

		if (!isLogXmlAtInfo() && logger.isDebugEnabled()) {
			logger.debug(String.format("In OnDealRequest, fxallId: '%s', order: %s", 
					order.FXallId(), order.toXML()));
		}

		// The tuple is emitted before any debugging auto-answer, so downstream sees the request
		// first.
		try {
	        FXallEventSchemaHelper.Args args = FXallEventSchemaHelper.createArgs();
	        args.eventType = "DealRequest";
	        args.order = order;
	        args.fxallId = order.FXallId();
	        args.arrivalTime = arrivalTime;
	        Tuple outputTuple = fxallEventSchemaHelper.populateTuple(args);
	        sendOutput(FXALL_EVENT_PORT_NUMBER, outputTuple);
	        // Outside debugging the adapter never answers a deal itself; the answer has to come
	        // from elsewhere.
	        if (debugging) {
	            boolean acceptDeal = true;
	            String fxallId = order.FXallId();
	            if (acceptDeal) {
	            	tcpi.sendAcceptDeal(fxallId);
	            } else {
	            	tcpi.sendRejectDeal(fxallId, 4007);
	            }
	        }
	      } catch (Exception ex) {
	       ex.printStackTrace();
	      } 
	}
	
	@Override
	public void OnInfoRequest(String fxallId, CInfoRequestType infoRequestType, Object argument, long arrivalTime) {

		if (logger.isDebugEnabled()) {
			logger.debug(String.format("In OnInfoRequest, fxallId: '%s', infoRequestType: '%s', argument: '%s'",
					fxallId, TCPI.getInfoRequestTypeString(infoRequestType), argument));
		}

		try {
	        FXallEventSchemaHelper.Args args = FXallEventSchemaHelper.createArgs();
	        args.eventType = "InfoRequest";
	        args.fxallId = fxallId;
	        // The request type is converted to its string form through TCPI, the same conversion
	        // used in the debug log above.
	        args.infoRequestType = TCPI.getInfoRequestTypeString(infoRequestType);
	        // The argument is emitted as its toString text, whatever its runtime type.
	        args.infoRequestArgument = argument.toString();
	        args.arrivalTime = arrivalTime;
	        Tuple outputTuple = fxallEventSchemaHelper.populateTuple(args);
       
	        sendOutput(FXALL_EVENT_PORT_NUMBER, outputTuple);
	      } catch (Exception ex) {
	       ex.printStackTrace();
	      } 
	}
	@Override
	public void OnQuoteAck(String fxallId, long arrivalTime) {

		if (logger.isDebugEnabled()) {
			logger.debug(String.format("In OnQuoteAck, fxallId: '%s'", fxallId));
		}

		try {
	        FXallEventSchemaHelper.Args args = FXallEventSchemaHelper.createArgs();
	        args.eventType = "QuoteAck";
	        args.fxallId = fxallId;
	        args.arrivalTime = arrivalTime;
	        Tuple outputTuple = fxallEventSchemaHelper.populateTuple(args);
       
	        sendOutput(FXALL_EVENT_PORT_NUMBER, outputTuple);
	      } catch (Exception ex) {
	       ex.printStackTrace();
	      } 
	}

	// Called when the order has not yet been accepted by any maker has been canceled
	@Override
	public void OnQuoteRequestWithdraw(ICOrder order, long arrivalTime) {
		
		if (isLogXmlAtInfo() && logger.isInfoEnabled()) {
			logger.info(String.format("In OnQuoteRequestWithdraw, fxallId: '%s', order: %s", 
					order.FXallId(), order.toXML()));
		}
		if (!isLogXmlAtInfo() && logger.isDebugEnabled()) {
			logger.debug(String.format("In OnQuoteRequestWithdraw, fxallId: '%s', order: %s", 
					order.FXallId(), order.toXML()));
		}

		try {
	        FXallEventSchemaHelper.Args args = FXallEventSchemaHelper.createArgs();
	        // Emitted under the name "QuoteRequestWithdrawn", which differs from the callback
	        // name.
	        args.eventType = "QuoteRequestWithdrawn";
	        args.fxallId = order.FXallId();
	        args.order = order;
	        args.arrivalTime = arrivalTime;
	        Tuple outputTuple = fxallEventSchemaHelper.populateTuple(args);
       
	        sendOutput(FXALL_EVENT_PORT_NUMBER, outputTuple);
	      } catch (Exception ex) {
	       ex.printStackTrace();
	      } 
	}


	@Override
	public void OnConnect(IConnectionHandle connectionHandle, CConnectionError connectionError, long arrivalTime) {
		
		// Connection events produce no event tuple here, only a debug line.
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("In OnConnect, handle: '%s', connectionError: '%s'",
					connectionHandle, connectionError));
		}
	}

	@Override
	public void OnDisconnect(IConnectionHandle connectionHandle, CConnectionError connectionError, long arrivalTime) {
		
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("In OnDisconnect, handle: '%s', connectionError: '%s'",
					connectionHandle, connectionError));
		}
	}

	@Override
	public void onReconnect(IConnectionHandle connectionHandle, CConnectionError connectionError, long arrivalTime) {
		
		// Like OnConnect and OnDisconnect, a reconnect is only logged.
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("In onReconnect, handle: '%s', connectionError: '%s'",
					connectionHandle, connectionError));
		}

	}
	
	// END ADVANCED INTERFACE
	////////////////////////////////////////////////////////////////////////////

	//
	// ACCESSOR (GET) / MUTATOR (SET) METHODS
	//
    
    public String getURL() {
        return url;
    }
    
    public void setURL(String url) {
        this.url = url;
    }
    
    public String getUsername() {
        return username;
    }
    
    public void setUsername(String username) {
        this.username = username;
    }   
    
    public String getPassword() {
        return password;
    }
    
    public void setPassword(String password) {
        this.password = password;
    }    
    
    public String getCertificateDirectory() {
    	return certificateDirectory;
    }
    
    public void setCertificateDirectory(String certificateDirectory) {
    	this.certificateDirectory = certificateDirectory;
    }

    public int getReconnectInterval() {
        return reconnectInterval;
    }
    
    public void setReconnectInterval( int reconnectInterval) {
        // No range check here; typecheck rejects values outside 1 to 60.
        this.reconnectInterval = reconnectInterval;
    }

    public boolean isConnectAtStartup() {
		return connectAtStartup;
	}
    
    public void setConnectAtStartup(boolean connectAtStartup) {
		this.connectAtStartup = connectAtStartup;
	}

    public boolean isVerboseReconnect() {
		return verboseReconnect;
	}
    
    public void setVerboseReconnect(boolean verboseReconnect) {
		this.verboseReconnect = verboseReconnect;
	}
    
    public boolean isLogXmlAtInfo() {
		return LogXmlAtInfo;
	}

	public void setLogXmlAtInfo(boolean logXmlAtInfo) {
		// Read by the order-carrying callbacks to choose between INFO and DEBUG for the order XML.
		LogXmlAtInfo = logXmlAtInfo;
	}

	public Operator.LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Operator.LogLevel level) {
		this.logLevel = level;
	}
	
    public void setOutputSchema(Schema outputSchema) {
		this.outputSchema = outputSchema;
	}

	public Schema getOutputSchema() {
		return outputSchema;
	}
	
	public boolean isUseCustomOrderSchema() {
		return this.useCustomOrderSchema;
	}
	
	public void setUseCustomOrderSchema(boolean useCustomOrderSchema) {
		this.useCustomOrderSchema = useCustomOrderSchema;
	}
	
	public Schema getCustomOrderSchema() {
		return this.customOrderSchema;
	}
	
	public void setCustomOrderSchema(Schema customOrderSchema) {
		this.customOrderSchema = customOrderSchema;
	}		

	public boolean shouldEnableCustomOrderSchema() {
		// Returns the same flag as isUseCustomOrderSchema.
		return useCustomOrderSchema;
	}

	/**
	 * Set by main before typecheck; it changes the license check, tuple logging, deal handling,
	 * latency emission and the run loop.
	 */
	private boolean debugging = false;

	protected boolean isDebugging() {
		return debugging;
	}
	
	public void setDebugging(boolean debugging) {
		this.debugging = debugging;
	}

	@Override
	public String getName() {
		// Override Operator.getName so the name is never empty.
		String ret = super.getName();
		// Falls back to the short display name when the runtime name is empty, so the logger
		// always gets a non-empty name.
		return Util.isEmpty(ret) ? ADAPTER_SHORT_NAME : ret;
	}
	
	public static void main(String[] args) {
		
		try { 
			// Turns off java.util.logging at the root, so only the slf4j output configured below
			// remains.
			LogManager.getLogManager().getLogger("").setLevel(Level.OFF);

			// the venue and certificate directory can be given as system properties fxall.url and
			// fxall.certificateDirectory
			String url = System.getProperty("fxall.url", "ssl://203.0.113.10:443");
			// One set of credentials is shared by the input and output adapters, as is the maker
			// identity used in the commands.
			String username = "demo-user@example-bank";
			String password = "<password>";
			String makerId = "MyMakerId";
			String makerName = "MyMakerName";
			String makerGroupName = "MyMakerGroupName";
			String certificateDirectory = System.getProperty("fxall.certificateDirectory", "config");
        	
			FXallTCPIInput inputAdapter = new FXallTCPIInput();
			// Set before typecheck so the license check is skipped and run signals
			// connectionUpSignal.
			inputAdapter.setDebugging(true);
			inputAdapter.setURL(url);
			inputAdapter.setUsername(username);
			inputAdapter.setPassword(password);
			inputAdapter.setCertificateDirectory(certificateDirectory);
			inputAdapter.setConnectAtStartup(true);
			inputAdapter.setVerboseReconnect(true);
			inputAdapter.setLogLevel(Operator.LogLevel.DEBUG);
			
			FXallTCPIOutput outputAdapter = new FXallTCPIOutput();
			outputAdapter.setDebugging(true);
			outputAdapter.setURL(url);
			outputAdapter.setUsername(username);
			outputAdapter.setPassword(password);
			outputAdapter.setMakerId(makerId);
			// Makes the pickup commands below carry per-requirement maker ids.
			outputAdapter.setSetRequirementMakerIds(true);
			outputAdapter.setMakerName(makerName);
			outputAdapter.setMakerGroupName(makerGroupName);
			outputAdapter.setCertificateDirectory(certificateDirectory);
			outputAdapter.setConnectAtStartup(true);
			outputAdapter.setLogLevel(Operator.LogLevel.INFO);
			// The hand-built schema must pass validateCustomOrderSchema in the typecheck that
			// follows.
			inputAdapter.setUseCustomOrderSchema(true);
			inputAdapter.setCustomOrderSchema(createCustomOrderSchema());
			
			// typecheck must precede init: it builds the helper and registers the schemas that the
			// callbacks use.
			inputAdapter.typecheck();
			outputAdapter.typecheck();
			inputAdapter.init();
			outputAdapter.init();
			// Started by hand because in debugging mode init does not register the runnables with
			// the runtime.
			new Thread(inputAdapter).start();
			new Thread(outputAdapter).start();

			inputAdapter.logger.debug("Waiting for input adapter connection-up signal");
			// Blocks until the input run loop, once connected, calls notify; it repeats each
			// second, so waiting late still wakes up.
			synchronized(inputAdapter.connectionUpSignal) {
				inputAdapter.connectionUpSignal.wait();
			}

			inputAdapter.logger.debug("Waiting for output adapter connection-up signal");
			synchronized(outputAdapter.connectionUpSignal) {
				outputAdapter.connectionUpSignal.wait();
			}

			inputAdapter.logger.debug("Done waiting for connection-up signals");
        	
			// Records ids already picked up, so each quote request gets exactly one pickup
			// command.
			Set<String> pickupsSent = new HashSet<String>();       	
			// Step 2: Send a real quote (in response to pickup event)
			// in response to a quote request
			String[] bidPrices = new String[] {"1.23012", "1.23013", "1.23014"};
			String[] askPrices = new String[] {"1.34012", "1.34013", "1.34014"};
			byte[] inputByte = new byte[1];
			boolean quotesSent = false;
			int priceIndex = 0;
			while (true) {
				List<String> quoteRequestIDs = inputAdapter.tcpi.getQuoteRequestIDs(); // Needs robustness: accessing object from different threads
				for (String fxallId : quoteRequestIDs) {
					
					// A fresh command tuple is made for each id on every pass, so nothing leaks
					// between ids.
					@SuppressWarnings("deprecation")
					Tuple outputTuple = outputAdapter.createCommandInputSchema("").createTuple();
					
					if (!pickupsSent.contains(fxallId)) {

						pickupsSent.add(fxallId);
					
						outputTuple.setString("Command", FXallTCPIOutput.CommandAction.SendPickup.toString());
						outputTuple.setString("FXallId", fxallId);
						outputTuple.setString("MakerId", outputAdapter.getMakerId());
						outputTuple.setString("MakerName", outputAdapter.getMakerName());
						outputTuple.setString("MakerGroupName", outputAdapter.getMakerGroupName());
						
						if (outputAdapter.isSetRequirementMakerIds()) {
							// Builds one list per entry of the counts, naming makers by id plus
							// position: counts {2, 1} give [[MyMakerId0, MyMakerId1],
							// [MyMakerId0]].
							int[] requirementCounts = inputAdapter.tcpi.getRequirementCounts(fxallId);
							List<List<String>> requirementMakerIds = new LinkedList<List<String>>();
							for (int requirementCount : requirementCounts) {
								List<String> makerIDs = new LinkedList<String>();

								for (int count = 0; count < requirementCount; ++count) {
									makerIDs.add(String.format("%s%d", outputAdapter.getMakerId(), count));
								}
								
								requirementMakerIds.add(makerIDs);
							}

							outputTuple.setList("RequirementMakerIds", requirementMakerIds);
						}

						// Port 0 of the output adapter takes the command tuples.
						outputAdapter.processTuple(0, outputTuple);
					}
					
					// A quote is built only once the TCPI instance reports at least one leg for
					// the request.
					int legCount = inputAdapter.tcpi.getLegCount(fxallId);
					
					if (legCount > 0) {
							
						// The same tuple is reused, so fields set for a pickup, such as
						// RequirementMakerIds, are still present on the quote.
						outputTuple.setString("Command", FXallTCPIOutput.CommandAction.SendQuote.toString());
						outputTuple.setString("FXallId", fxallId);
						outputTuple.setString("MakerId", outputAdapter.getMakerId());
						outputTuple.setString("MakerName", outputAdapter.getMakerName());
						outputTuple.setString("MakerGroupName", outputAdapter.getMakerGroupName());
						
						List<Tuple> priceLegTuples = new LinkedList<Tuple>();
						for (int i = 0; i < legCount; ++i) {
							// Each leg tuple is created from the element schema of PriceLegs, so
							// its Bid and Ask sub-schemas match what the output adapter expects.
							Tuple priceLegTuple = outputTuple.getSchema().getField("PriceLegs").getElementType()
								.getSchema().createTuple();
							Tuple bid = priceLegTuple.getSchema().getField("Bid").getSchema().createTuple();
							bid.setString("Reference", "MyBidQuoteId");
							bid.setInt("TimeToLive", outputAdapter.getDefaultQuoteTimeToLive());
							bid.setString("SpotRate", bidPrices[priceIndex % bidPrices.length]);
							priceLegTuple.setTuple("Bid", bid);
							Tuple ask = priceLegTuple.getSchema().getField("Ask").getSchema().createTuple();
							ask.setString("Reference", "MyAskQuoteId");
							ask.setInt("TimeToLive", outputAdapter.getDefaultQuoteTimeToLive());
							ask.setString("SpotRate", askPrices[priceIndex % askPrices.length]);
							priceLegTuple.setTuple("Ask", ask);
							priceLegTuples.add(priceLegTuple);
							
							// Advances per leg, so consecutive legs and later passes take the next
							// price pair in the cycle.
							++priceIndex;
						}

						outputTuple.setList("PriceLegs", priceLegTuples);
							
						if (!quotesSent) {
							outputAdapter.processTuple(0, outputTuple);
						}
					}
				}
			
				// After each pass the loop sleeps, then polls standard input without blocking by
				// checking available first.
				Thread.sleep(ONE_SECOND);

				// Typing 'x' on standard input stops the test
				if (System.in.available() > 0) {
					System.in.read(inputByte);
					if (inputByte[0] == 'x') {
						// Both adapters are shut down before leaving the loop; System.exit below
						// then ends any remaining threads.
						inputAdapter.shutdown();
						outputAdapter.shutdown();

						break;
					}					
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		System.exit(0);
	}
	
	private static Schema createCustomOrderSchema() {
		
		// Every field and nested field here must exist with the same type in the default order
		// schema, or typecheck in main fails with the collected errors.
		return new Schema(null,
			new Schema.Field[] {
				new Schema.Field("AutoTradable", CompleteDataType.forBool()),
				new Schema.Field("DealDate", CompleteDataType.forString()),
				new Schema.Field("DealRemarks", CompleteDataType.forList(CompleteDataType.forTuple(new Schema(null,
					new Schema.Field[] {
						new Schema.Field("Num", CompleteDataType.forInt()),
						new Schema.Field("BackwardsCompatible", CompleteDataType.forBool()),
						new Schema.Field("DealRemarkLines", CompleteDataType.forList(CompleteDataType.forString()))
					})))),
				new Schema.Field("DealTime", CompleteDataType.forString()),
				new Schema.Field("ExecOnSpot", CompleteDataType.forBool()),
				new Schema.Field("Fee", CompleteDataType.forString()),
				new Schema.Field("FeeCurrency", CompleteDataType.forString()),
				new Schema.Field("FixingOrderDetails", CompleteDataType.forTuple(new Schema(null,
					new Schema.Field[] {
						new Schema.Field("FixingDate", CompleteDataType.forString()),
						new Schema.Field("FixingSeries", CompleteDataType.forString()),
						new Schema.Field("FixingTime", CompleteDataType.forString()),
						new Schema.Field("FixingTimeZone", CompleteDataType.forString()),
						new Schema.Field("GMTFixingDate", CompleteDataType.forString()),
						new Schema.Field("GMTFixingTime", CompleteDataType.forString()),
						new Schema.Field("MakerFixingKey", CompleteDataType.forString())
					}))),
				new Schema.Field("FXallId", CompleteDataType.forString()),
				new Schema.Field("InCompetition", CompleteDataType.forBool()),
				new Schema.Field("Instrument", CompleteDataType.forString()),
				new Schema.Field("InstrumentOrders", CompleteDataType.forList(CompleteDataType.forTuple(new Schema(null,
					new Schema.Field[] {
						new Schema.Field("Type", CompleteDataType.forString()),
						new Schema.Field("BaseCurrency", CompleteDataType.forString()),
						new Schema.Field("TermsCurrency", CompleteDataType.forString()),
						new Schema.Field("DealtCurrency", CompleteDataType.forString()),
						new Schema.Field("ContraAmount", CompleteDataType.forString()),
						new Schema.Field("Legs", CompleteDataType.forList(CompleteDataType.forTuple(new Schema(null,
							new Schema.Field[] {
								new Schema.Field("Num", CompleteDataType.forInt()),
								new Schema.Field("TakerBuysBase", CompleteDataType.forBool()),
								new Schema.Field("SpotDate", CompleteDataType.forString()),
								new Schema.Field("ValueDate", CompleteDataType.forString()),
								new Schema.Field("ValueDateType", CompleteDataType.forString()),
								new Schema.Field("DealtCurrency", CompleteDataType.forString()),
								new Schema.Field("DealtAmount", CompleteDataType.forString()),
								new Schema.Field("ContraAmount", CompleteDataType.forString()),
								new Schema.Field("Components", CompleteDataType.forList(CompleteDataType.forTuple(new Schema(null,
									new Schema.Field[] {
										new Schema.Field("Num", CompleteDataType.forInt()),
										new Schema.Field("IndicativeQuote", CompleteDataType.forTuple(new Schema(null,
											new Schema.Field[] {
												new Schema.Field("SpotRate", CompleteDataType.forString()),
												new Schema.Field("ForwardPoints", CompleteDataType.forString()),
												new Schema.Field("AllInRate", CompleteDataType.forString()),
												new Schema.Field("TimeToLive", CompleteDataType.forInt()),
												new Schema.Field("Reference", CompleteDataType.forString()),
												new Schema.Field("Size", CompleteDataType.forString())
											}))),
										new Schema.Field("Quote", CompleteDataType.forTuple(new Schema(null,
											new Schema.Field[] {
												new Schema.Field("SpotRate", CompleteDataType.forString()),
												new Schema.Field("ForwardPoints", CompleteDataType.forString()),
												new Schema.Field("AllInRate", CompleteDataType.forString()),
												new Schema.Field("TimeToLive", CompleteDataType.forInt()),
												new Schema.Field("Reference", CompleteDataType.forString()),
												new Schema.Field("Size", CompleteDataType.forString())
											}))),
										new Schema.Field("SpotDecimalPlaces", CompleteDataType.forInt()),
										new Schema.Field("FwdPtsDecimalPlaces", CompleteDataType.forInt()),
										new Schema.Field("FwdPtsCoefficient", CompleteDataType.forInt()),
										new Schema.Field("FractionalDecimalPlaces", CompleteDataType.forInt()),
										new Schema.Field("FractionalFwdPtsDecimalPlaces", CompleteDataType.forInt()),
										new Schema.Field("AllInDecimalPlaces", CompleteDataType.forInt())
									})))),
								new Schema.Field("Requirements", CompleteDataType.forList(CompleteDataType.forTuple(new Schema(null,
									new Schema.Field[] {
										new Schema.Field("Num", CompleteDataType.forInt()),
										new Schema.Field("TakerBuysBase", CompleteDataType.forBool()),
										new Schema.Field("Account", CompleteDataType.forString()),
										new Schema.Field("AccountLongName", CompleteDataType.forString()),
										new Schema.Field("DealtCurrency", CompleteDataType.forString()),
										new Schema.Field("DealtAmount", CompleteDataType.forString()),
										new Schema.Field("ContraAmount", CompleteDataType.forString()),
										new Schema.Field("MakerCustom", CompleteDataType.forString()),
										new Schema.Field("TakerCustom", CompleteDataType.forString()),
										new Schema.Field("SettlementDetails", CompleteDataType.forList(CompleteDataType.forTuple(new Schema(null,
											new Schema.Field[] {
												new Schema.Field("Type", CompleteDataType.forString()),
												new Schema.Field("Lines", CompleteDataType.forList(CompleteDataType.forString()))
											}))))
									}))))
							}))))
					})))),
				new Schema.Field("IsMbeOrder", CompleteDataType.forBool()),
				new Schema.Field("MakerGroupName", CompleteDataType.forString()),
				new Schema.Field("MakerId", CompleteDataType.forString()),
				new Schema.Field("MakerInstitution", CompleteDataType.forString()),
				new Schema.Field("MakerLocation", CompleteDataType.forString()),
				new Schema.Field("MakerName", CompleteDataType.forString()),
				new Schema.Field("MakerOrderConfirmation", CompleteDataType.forString()),
				new Schema.Field("MakerOrderCustom", CompleteDataType.forString()),
				new Schema.Field("MakerOrderReference", CompleteDataType.forString()),
				new Schema.Field("NonNegotiated", CompleteDataType.forBool()),
				new Schema.Field("NumCompetitors", CompleteDataType.forInt()),
				new Schema.Field("OrderBatchCount", CompleteDataType.forInt()),
				new Schema.Field("OrderBatchId", CompleteDataType.forInt()),
				new Schema.Field("OriginalFXallId", CompleteDataType.forString()),
				new Schema.Field("OriginalMakerId", CompleteDataType.forString()),
				new Schema.Field("OriginalTakerId", CompleteDataType.forString()),
				new Schema.Field("OtdVariant", CompleteDataType.forString()),
				new Schema.Field("PrimeBrokerTaker", CompleteDataType.forString()),
				new Schema.Field("Protocol", CompleteDataType.forString()),
				new Schema.Field("ServerMatched", CompleteDataType.forBool()),
				new Schema.Field("State", CompleteDataType.forString()),
				new Schema.Field("TakerGroupName", CompleteDataType.forString()),
				new Schema.Field("TakerId", CompleteDataType.forString()),
				new Schema.Field("TakerInstitution", CompleteDataType.forString()),
				new Schema.Field("TakerName", CompleteDataType.forString()),
				new Schema.Field("TakerOrderConfirmation", CompleteDataType.forString()),
				new Schema.Field("TakerOrderCustom", CompleteDataType.forString()),
				new Schema.Field("TakerOrderReference", CompleteDataType.forString()),
				new Schema.Field("TruncationOrder", CompleteDataType.forBool())
			});
	}

	@SuppressWarnings({ "static-access", "unused" })
	private void customizedOrderSchemaTest() {

		// Builds one order with a single spot FX instrument order, one leg, a bid and an ask rate
		// component and one requirement with settlement lines, then maps it through the helper and
		// prints the resulting tuple.
		COrder order = new COrder();

		order.AutoTradable(true);
		order.DealDate("20110224");
		CDealRemarks dealRemarks = new CDealRemarks();
		dealRemarks.Num(0);
		dealRemarks.setBackwardsCompatible(true);
		dealRemarks.AddDealRemarkLine("This is deal remark line 1");
		dealRemarks.AddDealRemarkLine("This is deal remark line 2");
		order.AddDealRemarks(dealRemarks);
		order.DealTime("04:24:25");
		order.Fee("This is the fee");
		order.FeeCurrency("USD");

		FixingOrderDetails fixingOrderDetails = new FixingOrderDetails();
		fixingOrderDetails.FixingDate("Fixing date");
		fixingOrderDetails.FixingSeries("Fixing series");
		fixingOrderDetails.FixingTime("Fixing time");
		fixingOrderDetails.FixingTimeZone("Fixing time zone");
		fixingOrderDetails.FixingSeries("Fixing series");
		fixingOrderDetails.GMTFixingDate("GMT Fixing date");
		fixingOrderDetails.GMTFixingTime("GMT Fixing time");
		fixingOrderDetails.MakerFixingKey("Maker Fixing key");
		order.FixingOrderDetails(fixingOrderDetails);

		order.FXallId("12168918");
		order.NumCompetitors(0);
		order.InCompFiveOrMore("InCompFiveOrMore");
		order.Instrument("FX.CROSS");
		order.MakerGroupName("demo-user@example-bank");
		order.MakerId("MakerId");
		order.MakerInstitution("MakerInstitution");
		order.MakerLocation("MakerLocation");
		order.MakerName("MakerName");
		order.MakerOrderConfirmation("MakerOrderConfirmation");
		order.MakerOrderCustom("MakerOrderCustom");
		order.MakerOrderReference("MakerOrderReference");
		order.NonNegotiated(false);
		order.OrderBatchCount(12);
		order.OrderBatchId(34);
		order.OriginalMakerId("OriginalMakerId");
		order.OriginalFXallId("OriginalFXallId");
		order.OriginalTakerId("OriginalTakerId");
		order.OtdVariant(OfferToDealVariants.AT_QUOTE);
		order.PrimeBrokerTaker("PrimeBrokerTaker");
		order.Protocol(TradingProtocol.CLASSIC_RFQ);
		order.ServerMatched(false);
		order.State(COrderState.LIVE);
		order.TakerGroupName("exampleorg");
		order.TakerInstitution("exampleorg"); 
		order.TakerName("demo.taker@example");
		order.TakerOrderConfirmation("TakerOrderConfirmation");
		order.TakerOrderCustom("TakerOrderCustom");
		order.TakerOrderReference("TakerOrderReference");
		order.TakerId("TakerId");
		order.TruncationOrder(false);

		CFXOrder fxOrder = new CFXOrder();
		fxOrder.Type(CFXOrderType.SPOT);
		fxOrder.BaseCurrency("EUR");
		fxOrder.TermsCurrency("USD");
		fxOrder.DealtCurrency("EUR");
		fxOrder.DealtAmount("100.00");
		fxOrder.ContraAmount("ContraAmount");
		fxOrder.BaseAmountDPs(2);
		fxOrder.TermsAmountDPs(2);
		fxOrder.RoundDownCurrencies("RoundDownCurrencies");
		fxOrder.EmergingMarketCurrency("EmergingMarketCurrency");
		fxOrder.AdditionalCurrencyInfo(null);

		CFXLeg fxLeg = new CFXLeg();
	    
		fxLeg.Num(0);
		fxLeg.ValueDateType("SPOT");
		fxLeg.ValueDate("20110228");
		fxLeg.TakerBuysBase(false);
		fxLeg.SpotDate("20110228");
		fxLeg.DealtCurrency("EUR");
		fxLeg.DealtAmount("100.00");
		fxLeg.ContraAmount("ContraAmount");
		fxLeg.RiskCurrency("RiskCurrency");
		fxLeg.RiskAmount("RiskAmount");
		fxLeg.TakerLegCustom("TakerLegCustom");
		fxLeg.MakerLegCustom("MakerLegCustom");


		CFXRateComponent rateComponent0     = new CFXRateComponent();

		rateComponent0.Num(0);
		rateComponent0.CurrencyPair("EUR.USD");

		CFXQuote indicitiveQuote = new CFXQuote();
		indicitiveQuote.SpotRate("1.23");
		indicitiveQuote.ForwardPoints("ForwardPoints");
		indicitiveQuote.AllInRate("AllInRate");
		indicitiveQuote.Indicative(false);
		indicitiveQuote.Reference("Reference");
		indicitiveQuote.TimeToLive(56);
	        
		rateComponent0.IndicativeQuote(indicitiveQuote);

		CFXQuote quote = new CFXQuote();
		quote.SpotRate("SpotRate");
		quote.ForwardPoints("ForwardPoints");
		quote.AllInRate("AllInRate");		
		quote.Indicative(false);
		quote.Reference("Reference");
		quote.TimeToLive(0);

		rateComponent0.Quote(quote);
		rateComponent0.QuoteBreakdown(null);
		rateComponent0.Side(PriceSide.BID);
		rateComponent0.SpotDecimalPlaces(5);
		rateComponent0.FwdPtsDecimalPlaces(2);
		rateComponent0.FwdPtsCoefficient(4);
		rateComponent0.FractionalDecimalPlaces(1);
		rateComponent0.FractionalFwdPtsDecimalPlaces(0);
		rateComponent0.AllInDecimalPlaces(6);
		rateComponent0.Size("Size");

		fxLeg.AddComponent(rateComponent0);

		CFXRateComponent rateComponent1     = new CFXRateComponent();

		rateComponent1.Num(1);
		rateComponent1.CurrencyPair("EUR.USD");
		indicitiveQuote = new CFXQuote();
		indicitiveQuote.SpotRate("SpotRate");
		indicitiveQuote.ForwardPoints("ForwardPoints");
		indicitiveQuote.AllInRate("AllInRate");
		indicitiveQuote.Indicative(false);
		indicitiveQuote.Reference("Reference");
		indicitiveQuote.TimeToLive(0);

		rateComponent1.IndicativeQuote(indicitiveQuote);

		quote = new CFXQuote();
		quote.SpotRate("SpotRate");
		quote.ForwardPoints("ForwardPoints");
		quote.AllInRate("AllInRate");		
		quote.Indicative(false);
		quote.Reference("Reference");
		quote.TimeToLive(0);

		rateComponent1.Quote(quote);
		rateComponent1.QuoteBreakdown(null);
		rateComponent1.Side(PriceSide.ASK);
		rateComponent1.SpotDecimalPlaces(5);
		rateComponent1.FwdPtsDecimalPlaces(2);
		rateComponent1.FwdPtsCoefficient(4);
		rateComponent1.FractionalDecimalPlaces(1);
		rateComponent1.FractionalFwdPtsDecimalPlaces(0);
		rateComponent1.AllInDecimalPlaces(6);
		rateComponent1.Size("Size");

		fxLeg.AddComponent(rateComponent1);
		
		CFXRequirement requirement = new CFXRequirement();
		
		requirement.Num(0);
		requirement.Account("ACCT1");
		requirement.AccountLongName("ACCT1");
		requirement.MakerCustom("MakerCustom");
		requirement.TakerAccountName("TakerAccountName");
		requirement.TakerCustom("TakerCustom");
		requirement.MakerId("MakerId");
		requirement.ContraAmount("ContraAmount");
		requirement.DealtAmount("100.00");
		requirement.DealtCurrency("EUR");
		requirement.TakerBuysBase(false);
		requirement.IndicativeTakerBuysBase(false);
		requirement.TakerId("TakerId");

		CFXSettlementDetails settlementDetails = new CFXSettlementDetails();
		
		settlementDetails.Type(SettlementType.STANDARD);
		settlementDetails.AddLine("Settlement details line 1");
		settlementDetails.AddLine("Settlement details line 2");
		settlementDetails.Num(0);

		requirement.AddSettlementDetails(settlementDetails);
		
		fxLeg.AddRequirement(requirement);
		fxOrder.AddLeg(fxLeg);

		order.AddInstrumentOrder(fxOrder);

		System.out.println(String.format("Order created: %s", order.toXML()));
		
		// Only the order is set, so the other event fields of the tuple stay at their defaults;
		// the helper in use is the custom one if typecheck installed it.
		FXallEventSchemaHelper.Args args = new FXallEventSchemaHelper.Args();
		args.order = order;
		Tuple t = fxallEventSchemaHelper.populateTuple(args);

		try {
			System.out.println(t.toString(true));
			// Prints the nested Order field indented by level, which is easier to compare with the
			// XML printed above than the flat toString.
			displayTuple(t.getTuple("Order"), "");
		}
		catch (TupleException tupleException) {
			tupleException.printStackTrace();
		}

		// Ends the process after one run.
		System.exit(0);

	}
	/**
	 * Prints each field of the tuple in schema order, indenting nested levels by two spaces more.
	 */
	private void displayTuple(Tuple tuple, String prefix) throws TupleException {
		for (Schema.Field field : tuple.getSchema().fields()) {
			displayField(tuple, field, prefix);
		}
	}
	
	private void displayField(Tuple tuple, Schema.Field field, String prefix) throws TupleException {

		// Null is checked first so that getTuple and getList are only called on fields that hold a
		// value.
		if (tuple.isNull(field)) {
			System.out.println(String.format("%s%s: null", prefix, field.getName()));
		}
		else if (field.getDataType() == DataType.TUPLE) {
			System.out.println(String.format("%s%s:", prefix, field.getName()));
			displayTuple(tuple.getTuple(field), prefix + "  ");
		}
		else if (field.getDataType() == DataType.LIST) {
			// Each list element is printed on its own; for a list of two tuples the field name
			// header appears twice, each followed by that element's indented fields.
			List<?> elements = tuple.getList(field);
			for (Object element : elements) {

				if (field.getElementType().getDataType() == DataType.TUPLE) {
					System.out.println(String.format("%s%s:", prefix, field.getName()));
					displayTuple((Tuple)element, prefix + "  ");
				}
				else {
					System.out.println(String.format("%s%s: %s", prefix, field.getName(), element));
				}
			}
		}
		else {
			// Scalar fields are printed through getField, which returns the value as an object of
			// its Java type.
			System.out.println(String.format("%s%s: %s", prefix, field.getName(), tuple.getField(field)));
		}
	}
}
