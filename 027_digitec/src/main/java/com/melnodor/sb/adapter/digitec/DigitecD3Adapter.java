/*
 * Connects a D3 streaming price service to a StreamBase operator. Input tuples carrying command,
 * subscriptionID and symbol become subscribe or unsubscribe calls on a StreamingService. The
 * service's callbacks return through the inner listener as tuples on the status, update, error and
 * exception ports. typecheck validates the schemas and fixes the four output port schemas, and
 * init configures log4j, creates the service, starts it on a daemon thread and registers run. run
 * reconnects at each ReconnectInterval and sets the volatile isConnected flag, which processTuple
 * checks before it calls the service.
 */
package com.melnodor.sb.adapter.digitec;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.digitec.schema.ErrorSchemaHelper;
import com.melnodor.sb.adapter.digitec.schema.ExceptionSchemaHelper;
import com.melnodor.sb.adapter.digitec.schema.StatusSchemaHelper;
import com.melnodor.sb.adapter.digitec.schema.StatusSchemaHelper.StatusAction;
import com.melnodor.sb.adapter.digitec.schema.StatusSchemaHelper.StatusType;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.internal.OperatorUtil;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.license.LicenseHolder;

import de.digitec.d3.pricing.streaming.ErrorMessage;
import de.digitec.d3.pricing.streaming.Field;
import de.digitec.d3.pricing.streaming.StreamingException;
import de.digitec.d3.pricing.streaming.StreamingService;
import de.digitec.d3.pricing.streaming.StreamingServiceFactory;
import de.digitec.d3.pricing.streaming.StreamingServiceListener;
import de.digitec.d3.pricing.streaming.UpdateMessage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.EnumSet;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;

/**
 * Input adapter for the Digitec D3 Streaming Interface.
 */

public class DigitecD3Adapter extends InputAdapter implements Parameterizable, Runnable
{

	private static final long serialVersionUID = -1451496903869668833L;

	private String ADAPTER_SHORT_NAME = "Digitec D3 Streaming";
	private String ADAPTER_NAME = "TIBCO StreamBase Adapter for Digitec D3 Streaming Interface";
	/**
	 * Output port indices, in the order typecheck sets their schemas; sendStatusTuple writes to
	 * the literal port 0, which is the same port as STATUS_PORT.
	 */
	private final int STATUS_PORT = 0;
	private final int UPDATE_PORT = 1;
	private final int ERROR_PORT = 2;
	private final int EXCEPTION_PORT = 3;

	/**
	 * The constructor fills this from getLogger; init replaces it with a logger at the configured
	 * log level, so messages before init use the default logger.
	 */
	Logger logger = null;
	
	/**
	 * The update schema from the Schema property. typecheck replaces it with the schema returned
	 * for the update port, and processUpdate reads it for every message.
	 */
	private Schema outputSchema;
	private Schema inputSchema;
	
	private String  serverName;
	private int     serverPort;
	private int     reconnectInterval;
	private boolean fieldWarn;
	
	/**
	 * Written by the run loop thread and read by processTuple on the caller's thread, which is why
	 * it is volatile.
	 */
	private volatile boolean isConnected = false; // True when subscriptions can be made
	/**
	 * Lets resumed send INITIALIZING on its first call and RESUMING on every later call.
	 */
	private boolean firstTime = true;
	private Operator.LogLevel logLevel = Operator.LogLevel.INFO;

    /**
     * Created in init and used by run, processTuple and shutdown; shutdown sets it to null only
     * when the service reports it is connected.
     */
    private StreamingService     _service  = null;


	/**
	 * Per instance. Each init() sets it from its own logger's debug setting.
	 */
	private boolean isDebug2Enabled;

	/**
	 * Lists the data types allowed in output schemas, with true as the value for the six scalar
	 * types; the check at the end of typecheck uses this registry.
	 */
	private static DataType.Registry<DataType.Registry.Value<Boolean>> supportedDataTypes
	= new DataType.Registry<DataType.Registry.Value<Boolean>>(new DataType.Registry.Value<Boolean>(true),
			new DataType[]{DataType.BOOL, DataType.DOUBLE, DataType.INT, DataType.LONG, DataType.STRING, DataType.TIMESTAMP});

	static
	{
		// Marks blob, list, tuple, capture and function as unsupported, so an update schema with
		// such a field fails typecheck; registration is then closed.
		supportedDataTypes.register(EnumSet.of(DataType.BLOB, DataType.LIST, DataType.TUPLE, DataType.CAPTURE, DataType.FUNCTION),
				new DataType.Registry.Value<Boolean>(false));
		supportedDataTypes.finishedRegistering();
	}

	/**
	 * Constructor.  Initializes the operator display name and sets the log level default.
	 */
	public DigitecD3Adapter()
	{
		super();
		//We hint that the adapter has 1 input port and 4 output ports
		setPortHints(1,4);
		setShortDisplayName(ADAPTER_SHORT_NAME);
		setDisplayName(ADAPTER_NAME);

		// Set defaults
		setFieldWarn(false);

		// Gives the constructor a usable logger before init runs.
		logger = getLogger();
	}


	/**
	 * Checks run in order and stop at the first failure: license, input layout, server port, a
	 * positive reconnect interval, then the update schema. The input must start with three string
	 * fields named command, subscriptionID and symbol, compared ignoring case, so a first field
	 * named COMMAND passes.
	 */
	@Override
	public void typecheck() throws TypecheckException
	{
		if (!LicenseHolder.allowFeature(ADAPTER_SHORT_NAME))
		{
			throw new TypecheckException("A license is required to use the "+getDisplayName());
		}

		inputSchema = getInputSchema(0);

		if (inputSchema.getFieldCount()<3)
		{
			throw new TypecheckException("Input schema must have at least three fields");
		}

		Schema.Field field0 = inputSchema.getFields()[0];
		Schema.Field field1 = inputSchema.getFields()[1];
		Schema.Field field2 = inputSchema.getFields()[2];

		if (!field0.getDataType().equals(DataType.STRING) || !field1.getDataType().equals(DataType.STRING) || !field2.getDataType().equals(DataType.STRING))
		{
			throw new TypecheckException("The first three fields of the input must be of type string.");
		}
		if ("command".compareToIgnoreCase(field0.getName()) != 0)
		{
			throw new TypecheckException(MessageFormat.format("The name of the first field of the input must be \"command\", is: {0}",field0.getName()));
		}
		if ("subscriptionID".compareToIgnoreCase(field1.getName()) != 0)
		{
			throw new TypecheckException(MessageFormat.format("The name of the second field of the input must be \"subscriptionID\", is: {0}",field1.getName()));
		}
		if ("symbol".compareToIgnoreCase(field2.getName()) != 0)
		{
			throw new TypecheckException(MessageFormat.format("The name of the third field of the input must be \"symbol\", is: {0}",field2.getName()));
		}
		
		AdapterUtil.validateIPPortNumber(serverPort, this, "ServerPort");
		if (getReconnectInterval() <= 0)
		{
			throw new PropertyTypecheckException(this,"ReconnectInterval","Reconnect interval must be greater then 0");
		}

    	// The update schema is required; its Symbol and SubscriptionID fields are optional but
    	// must be strings when present.
    	if (outputSchema == null)
    	{
    		throw new PropertyTypecheckException(this,"Schema","An update schema must be set");
    	}
    	// A missing field may show up as null or as a TupleException, and both count as absent, so
    	// a schema without Symbol is accepted.
    	try
    	{
    		Schema.Field fieldCheck = outputSchema.getField("Symbol");
    		if (fieldCheck != null)
    		{
    			if (!fieldCheck.getDataType().equals(DataType.STRING))
        		{
    				throw new PropertyTypecheckException(this,"Schema","The field name \"Symbol\" must be a string");
        		}
    		}
    		
    	}
    	catch (TupleException e) {}

       	try
    	{
    		Schema.Field fieldCheck = outputSchema.getField("SubscriptionID");
    		if (fieldCheck != null)
    		{
    			if (!fieldCheck.getDataType().equals(DataType.STRING))
        		{        		
    				throw new PropertyTypecheckException(this,"Schema","The field name \"SubscriptionID\" must be a string");
        		}
    		}
    	}
    	catch (TupleException e) {}
    	
		// Each port's returned schema goes back into the helper's static SCHEMA field, which is
		// shared by every instance of this adapter.
		StatusSchemaHelper.SCHEMA = setOutputSchema(STATUS_PORT, StatusSchemaHelper.SCHEMA);

    	// Since outputSchema can be anything make sure it exists after setOutputSchema()
		outputSchema = setOutputSchema(UPDATE_PORT, outputSchema);
		
		ErrorSchemaHelper.SCHEMA = setOutputSchema(ERROR_PORT, ErrorSchemaHelper.SCHEMA);

		ExceptionSchemaHelper.SCHEMA = setOutputSchema(EXCEPTION_PORT, ExceptionSchemaHelper.SCHEMA);
		
		// Require all input ports to be connected
		requireInputPortCount(1);
		
		// The adapter should check to see if the output schema contains types that tuples can handle
		OperatorUtil.checkSchemaSupportedDataTypes(this, supportedDataTypes, getLocation());
	}


	@Override
	public void init() throws StreamBaseException 
	{
		super.init();
		// isDebug2Enabled is cached from the new logger so that frequent paths can skip building
		// debug strings.
		logger = AdapterUtil.getLogger(this, getLogLevel());
		isDebug2Enabled = logger.isDebugEnabled();

		logger.debug(MessageFormat.format("{0}: initing",getName()));

		Properties p = new Properties();
		// If the log4j.configuration system property is set, that resource is loaded as
		// properties; a missing or unreadable file is logged, and configure still runs with
		// whatever was loaded.
		String d3Log4jConf = Util.getSystemProperty("log4j.configuration");
		if (d3Log4jConf != null)
		{
			try
			{
				try (InputStream in = getResourceContents(d3Log4jConf))
				{
					p.load(in);
				}
			}
			catch (FileNotFoundException e)
			{
				logger.warn(MessageFormat.format("{0}: D3 Streaming log4j configuration file not found: {1}",getName(),d3Log4jConf));
			}
			catch (IOException e)
			{
				logger.debug(getName(),e);
				logger.warn(MessageFormat.format("{0}: Exception parsing D3 Streaming log4j configuration file: {1}",getName(),d3Log4jConf), e);
			}
		}
		else
		{
			// streambase.log-level is used, then log-level, then 0; any value above 0 gives a
			// debug root logger, for example log-level=1 gives "debug,R", and 0 gives "info,R".
			int sbLevel = Util.getIntSystemProperty("streambase.log-level", Util.getIntSystemProperty("log-level", 0));
			if (sbLevel > 0)
			{
				p.setProperty("log4j.rootLogger","debug,R");
			}
			else
			{
				p.setProperty("log4j.rootLogger","info,R");
			}

	        // Both appenders write to the console with a pattern of date, thread name and message.
	        p.setProperty("log4j.appender.stdout","org.apache.log4j.ConsoleAppender");
	        p.setProperty("log4j.appender.stdout.layout","org.apache.log4j.PatternLayout");
	        p.setProperty("log4j.appender.stdout.layout.ConversionPattern","%d [%t] %m%n");

	        p.setProperty("log4j.appender.R","org.apache.log4j.ConsoleAppender");
	        p.setProperty("log4j.appender.R.layout","org.apache.log4j.PatternLayout");
	        p.setProperty("log4j.appender.R.layout.ConversionPattern","%d [%t] %m%n");
		}
		PropertyConfigurator.configure(p);


        // The listener is attached before the service thread starts; the thread is a daemon, so it
        // does not keep the JVM alive. registerRunnable then hands this object's run loop to the
        // framework.
        StreamingServiceFactory factory = new StreamingServiceFactory();
	    _service = factory.createStreamingService(getServerAddr(), getServerPort());
	    _service.addServiceListener(new D3Listener());

	    Thread t = new Thread(_service);
	    t.setDaemon(true);
	    t.start();
	    registerRunnable(this, true);
	}


	/**
	 * The INITIALIZING status carries host and port. Integer.toString keeps MessageFormat from
	 * adding locale grouping, so port 9000 prints as 9000, not 9,000.
	 */
	@Override
	public void resumed()
	{
		logger.debug(MessageFormat.format("{0}: Resumed",getName()));
		if (firstTime == true)
		{
			firstTime = false;
			sendStatusTuple(StatusType.CONNECTION.toString(), getName(), StatusAction.INITIALIZING.toString(), 
					MessageFormat.format("Host={0}, port={1}", getServerAddr(), Integer.toString(getServerPort())));
		}
		else
		{
			logger.info(MessageFormat.format("{0}: Resuming",getName()));
			sendStatusTuple(StatusType.CONNECTION.toString(), getName(), StatusAction.RESUMING.toString(), null);
		}
	}


	@Override
	public void suspend()
	{
		logger.info(MessageFormat.format("{0}: Suspending",getName()));
	}

	@Override
	public void resume()
	{
		logger.debug(MessageFormat.format("{0}: Resuming",getName()));
	}


	/**
	 * When the service is not connected, nothing is called and _service is kept.
	 */
	@Override
	public void shutdown()
	{
		logger.debug(MessageFormat.format("{0}: Shutting down",getName()));
		if (_service != null  &&  _service.isConnected())
		{
			_service.disconnect();
			_service = null;
		}
	}



    /**
     * The background thread that periodically checks to see if D3 has connected and if not tries to.
     */
	public void run()
	{	
		// The interval is in seconds, so a ReconnectInterval of 5 gives a 5000 ms sleep. It is
		// read once, so a later change does not affect a loop that is already running.
		int reconnectMS = getReconnectInterval() * 1000;
		// Records the last state that was logged. Starting at true means the first failure logs a
		// warning and the first success logs no info; after that, one warning is logged per outage
		// and one info per recovery.
		boolean upToDown = true;
		
		while (this.shouldRun())
		{
			// Only a disconnected service triggers a connect attempt, and every attempt sends a
			// status tuple, CONNECTED or UNAVAILABLE, whether or not the state changed.
			if (!_service.isConnected())
			{
				try
				{
					_service.connect();
					isConnected = true;
					if (!upToDown)
					{
						logger.info(MessageFormat.format("{0}: Connection to {1}:{2} succeeded",getName(), getServerAddr(), Integer.toString(getServerPort())));
					}
					upToDown = true;
					sendStatusTuple(StatusType.CONNECTION.toString(), getName(), StatusAction.CONNECTED.toString(), null);
				}
				catch (IOException e)
				{
					isConnected = false;
					logger.debug(MessageFormat.format("{0}: Connect exception",getName()),e);
					sendStatusTuple(StatusType.CONNECTION.toString(), getName(), StatusAction.UNAVAILABLE.toString(), e.getMessage());
					if (upToDown)
					{
						upToDown = false;
						logger.warn(MessageFormat.format("{0}: Connection to {1}:{2} unavailable",getName(),getServerAddr(),Integer.toString(getServerPort())));
					}
				}
			}

			try
			{
				// The sleep follows every check; an interrupt only cuts it short, and the loop
				// then tests shouldRun again.
				Thread.sleep(reconnectMS);
			}
			catch (InterruptedException e){}
		}
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {

		// Requests that arrive while disconnected are not queued; they are reported on the status
		// port and dropped.
		if (!isConnected)
		{
			logger.info(MessageFormat.format("{0}: Not currently connected. {1}",getName(),tuple.toString()));
			sendStatusTuple(StatusType.SUBSCRIPTION.toString(), getName(), StatusAction.UNAVAILABLE.toString(),
					MessageFormat.format("{0}: Received subscription request while disconnected: {1}",getName(), tuple.toString()));
			return;
		}
		
		// Fields are read by index 0, 1 and 2, the positions typecheck requires for command,
		// subscriptionID and symbol.
		if (tuple.isNull(0))
		{
			sendStatusTuple(StatusType.SUBSCRIPTION.toString(), getName(), StatusAction.MALFORMED.toString(), "command can not be null");
			logger.warn(getName() + ": command can not be null");
			return;
		}
		
		String command = tuple.getString(0); 
		boolean isSubscribe;
		
		// Commands are matched ignoring case, so "Subscribe" and "UNSUBSCRIBE" are accepted; any
		// other value is reported as MALFORMED.
		if ("subscribe".compareToIgnoreCase(command)==0)
		{
			isSubscribe = true;
		}
		else if("unsubscribe".compareToIgnoreCase(command)==0)
		{
			isSubscribe = false;
		}
		else
		{
			sendStatusTuple(StatusType.SUBSCRIPTION.toString(), getName(), StatusAction.MALFORMED.toString(),
					MessageFormat.format("Unknown command: {0}",command));
			logger.warn(getName() + ": Unknown command: " + command);
			return;
		}

		if (tuple.isNull(1))
		{
			sendStatusTuple(StatusType.SUBSCRIPTION.toString(), getName(), StatusAction.MALFORMED.toString(), "SubscriptionID can not be null");
			logger.warn(getName() + ": SubscriptionID can not be null");
			return;
		}
		
		String subscriptionID = tuple.getString(1);
		
		if (isSubscribe)
		{
			logger.debug(getName() + ": Subscribing to " + tuple.toString());
			
			// Symbol is checked only for subscribe, because unsubscribe needs just the
			// subscription ID.
			if (tuple.isNull(2))
			{
				sendStatusTuple(StatusType.SUBSCRIPTION.toString(), getName(), StatusAction.MALFORMED.toString(), "Symbol can not be null");
				logger.warn(getName() + ": Symbol can not be null");
				return;
			}
			String symbol = tuple.getString(2);
			
			try
			{
				_service.subscribe(subscriptionID, symbol);
			}
	        catch (StreamingException e)
	        {
	        	logger.debug(getName(),e);
				// Subscribe failures go to the status port as FAILED, but unsubscribe failures
				// below are only logged.
				sendStatusTuple(StatusType.SUBSCRIPTION.toString(), getName(), StatusAction.FAILED.toString(),
						MessageFormat.format("Exception while subscribing: {0}",e.getMessage()));
	        	logger.warn(getName() + ": Exception while subscribing " + e.getMessage());
	        }
		}
		else
		{
			if (isDebug2Enabled)
			{
				logger.debug(getName() + ": Unsubscribing to " + tuple.toString());
			}
			
			try
			{
				_service.unsubscribe(subscriptionID);
			}
	        catch (StreamingException e)
	        {
	        	logger.debug(getName(),e);
	        	logger.warn(getName() + ": Exception while unsubscribing " + e.getMessage());
	        }
		}
	}

	
	/**
	 * Receives the streaming service's callbacks. Each callback turns its message into a tuple on
	 * its own port; when a tuple cannot be built or sent, the message is logged and dropped.
	 */
	public class D3Listener implements StreamingServiceListener
	{
		/** How to parse timestamp fields */
		private final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
		
		public D3Listener() {}
		
		public void processError(ErrorMessage message) 
		{
			if (isDebug2Enabled)
			{
				logger.debug(getName() + ": Listener Error: " + message.toString());
			}
			
			Tuple t = null;
			try
			{
				t = ErrorSchemaHelper.populateTuple(message.getSubscriptionId(), message.getErrorCode(), message.getErrorText());
			}
			catch (TupleException e)
			{
				logger.debug(getName(),e);
				logger.warn(getName() + ": Exception while creating error call back tuple" + e.getMessage());
				return;
			}

			try
			{
				sendOutput(ERROR_PORT, t);
			}
			catch (StreamBaseException e)
			{
				logger.debug(getName(),e);
				logger.warn(getName() + ": Exception while sending error call back tuple" + e.getMessage());
			}
			
		}

		public void processServiceException(Throwable exception) 
		{
			logger.debug(MessageFormat.format("{0}: Listener Exception",getName()), exception);
			
			Tuple t = null;
			try
			{
				t = ExceptionSchemaHelper.populateTuple(exception.getMessage());
			}
			catch (TupleException e)
			{
				logger.debug(getName(),e);
				logger.warn(getName() + ": Exception while creating exception call back tuple" + e.getMessage());
				return;
			}

			try
			{
				sendOutput(EXCEPTION_PORT, t);
			}
			catch (StreamBaseException e)
			{
				logger.debug(getName(),e);
				logger.warn(getName() + ": Exception while sending exception call back tuple" + e.getMessage());
			}
		}


		public void processUpdate(UpdateMessage message) 
		{
			if (isDebug2Enabled)
			{
				logger.debug(getName() + ": Listener Update " + message.toString());
			}
			
			// Builds one tuple per update by walking the update schema. Symbol and SubscriptionID,
			// matched ignoring case, come from the message header. Other fields are looked up in
			// the message by their exact schema name, and a missing, empty or unconvertible value
			// leaves the field null. The tuple is sent even when every field is null.
			Tuple t = outputSchema.createTuple();
			for (Schema.Field sbField : outputSchema.getFields())
			{
				// Declared outside the try so the catch below can report the raw value.
				String val = null;
				
				try
				{
					if ("Symbol".compareToIgnoreCase(sbField.getName())==0)
					{
						t.setField(sbField.getIndex(), message.getSymbol());
						continue;
					}
					if ("SubscriptionID".compareToIgnoreCase(sbField.getName())==0)
					{
						t.setField(sbField.getIndex(), message.getSubscriptionId());
						continue;
					}
					
					Field d3Field = message.getField(sbField.getName());
					if (d3Field == null)
					{
						// fieldWarn selects warn-level logging; otherwise the message appears only
						// when debug logging is enabled.
						if (fieldWarn)
						{
							logger.warn(MessageFormat.format("{0}: Update message does not have field {1}",getName(),sbField.getName()));
						}
						else
						{
							if (isDebug2Enabled)
							{
								logger.debug(MessageFormat.format("{0}: Update message does not have field {1}",getName(),sbField.getName()));
							}
						}
						continue;
					}

					val = d3Field.getValue();
					if (!Util.isEmpty(val))
					{
						if (sbField.getDataType() == DataType.TIMESTAMP)
						{
							try
							{
								// Only TIMESTAMP fields are parsed here; a parse failure leaves
								// the field null.
								t.setTimestamp(sbField.getIndex(), new Timestamp(DATE_FORMAT.parse(val)));
							}
							catch (ParseException e)
							{
								// Use debug to make it optional. Just let field be null.

								if (fieldWarn)
								{
									logger.warn(MessageFormat.format("{0}: Problem parsing timestamp field {1}, data={2}",getName(), sbField.getName(),val));
								}
								else
								{
									if (isDebug2Enabled)
									{
										logger.debug(MessageFormat.format("{0}: Problem parsing timestamp field {1}, data={2}",getName(), sbField.getName(),val));
									}
								}
							}
						}
						else
						{
							// Non-timestamp values are passed to setField as strings; if it throws
							// a TupleException, the field stays null and the catch below reports
							// it.
							t.setField(sbField.getIndex(), val);
						}
					}
				}
				catch (TupleException e)
				{
					// Use debug to make it optional. Just let field be null.
					if (fieldWarn)
					{
						logger.warn(MessageFormat.format("{0}: Problem parsing field {1}, type={2}, data={3}", getName(), sbField.getName(),sbField.getDataType().getName(),val));
					}
					else
					{
						if (isDebug2Enabled)
						{
							logger.debug(MessageFormat.format("{0}: Problem parsing field {1}, as type {2}, data={3}", getName(), sbField.getName(), sbField.getDataType().toString(), val));
						}
					}
				}
			}

			try
			{
				sendOutput(UPDATE_PORT, t);
			}
			catch (StreamBaseException e)
			{
				logger.debug(getName(),e);
				logger.warn(getName() + ": Exception while sending update call back tuple" + e.getMessage());
			}
		}
	}

    /**
     * Failures here are logged and not thrown, so run and processTuple carry on after a status
     * tuple is lost.
     */
    public void sendStatusTuple(String type, String object, String action, String message)
    {
        Tuple t = null;
        try
        {
        	t = StatusSchemaHelper.populateTuple(type, object, action, message);
        }
        catch (TupleException e)
        {
        	logger.debug(getName(),e);
        	logger.warn(getName() + ": Exception while creating status tuple" + e.getMessage());
        	return;
        }

        try
        {
        	sendOutput(0, t);
        }
        catch (StreamBaseException e)
        {
        	logger.debug(getName(),e);
        	logger.warn(getName() + ": Exception while sending status tuple" + e.getMessage());
        }
    }

	public Schema getSchema() 
	{
		return outputSchema;
	}

	/**
	 * Called through the Schema bean property; typecheck rejects a null value.
	 */
	public void setSchema(Schema schema) 
	{
		this.outputSchema = schema;
	}

	/**
	 * Read in init when the service is created, and later for status and log text.
	 */
	public void setServerAddr(String addr)
	{
		this.serverName = addr;
	}

	public String getServerAddr()
	{
		return serverName;
	}
	
	public void setServerPort(int port)
	{
		this.serverPort = port;
	}
	
	public int getServerPort()
	{
		return serverPort;
	}

	/**
	 * Chooses whether absent or unparsable update fields are logged as warnings or only at debug
	 * level.
	 */
	public void setFieldWarn(boolean warn)
	{
		this.fieldWarn = warn;
	}
	
	public boolean getFieldWarn()
	{
		return fieldWarn;
	}

	/**
	 * The value is in seconds; typecheck rejects 0 and negative values.
	 */
	public void setReconnectInterval(int Secs)
	{
		this.reconnectInterval = Secs;
	}
	
	public int getReconnectInterval()
	{
		return reconnectInterval;
	}

	/**
	 * Get the log level for this adapter. The log level is only applied once. Changes
	 * must be set when adapter is started.
	 * 
	 * @return LogLevel The Log level
	 */
	public Operator.LogLevel getLogLevel() 
	{
		return logLevel;
	}

	/**
	 * Set the log level for this adapter. The log level is only applied once. Changes
	 * must be set when adapter is started.
	 * 
	 * @param logLevel The log level
	 */
	public void setLogLevel(Operator.LogLevel logLevel) 
	{
		this.logLevel = logLevel;
	}
	
}
