/*
 * Enqueues tuples that arrive on this operator's input ports onto named streams of a downstream
 * application, using a StreamBaseClient held by the shared Common helper. Each data input port
 * maps by index to an OutputStreamInfo in the streams list, which grows on demand: port 0 feeds
 * the main downstream stream, and ports 1 and up feed the additional streams.
 * Common.SBD2SBDAdapter supplies the connected, disconnected and connecting callbacks. connected
 * enables client buffering and builds a tuple copier for each stream, and processTuple relies on
 * those copiers. An optional control input port passes commands to Common, and an optional event
 * output on port 0 reports connection events.
 */
package com.melnodor.sb.adapter.sbd2sbdoutput;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCaptureTransformer;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.sbd2sbdcommon.Common;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.internal.SharedPropertyNames;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.internal.InternalProperties;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class SBD2SBDOutput extends OutputAdapter implements
                  				   Parameterizable, Common.SBD2SBDAdapter
								   {
    private Common common;
    private Common.Reconnector reconnector;

	/**
	 * Holds the state of one stream, whose port number is its index among the input ports; when no
	 * typecheck schema is set, it falls back to this adapter's input schema for that port.
	 */
	private class OutputStreamInfo extends Common.StreamInfo
	{

		public OutputStreamInfo(int _port, boolean validate) {
			super(SBD2SBDOutput.this, _port, validate);
		}
		
		@Override
		public Schema getTypecheckSchema()
			{
			// The schema is filled only once, by the first call that finds none, from whatever
			// input schema the port has at that moment.
			if (super.getTypecheckSchema() == null) {
				setSchema(SBD2SBDOutput.this.getInputSchema(port()));
				}
			return super.getTypecheckSchema();
			}
		
	}
	
	/**
	 * Index i holds the stream for input port i; streams(int) creates entries lazily, and
	 * setAdditionalDownStreamStreams trims them.
	 */
	private final List<OutputStreamInfo> streams = new ArrayList<OutputStreamInfo>();

	/**
	 * connected passes the buffer size and flush interval to client.enableBuffering, unless low
	 * latency is on or the size is zero or negative.
	 */
	private int enqueueBufferSize;
	private long enqueueFlushInterval;
	/**
	 * Instance-level setting; isLowLatency is also true when the global low-latency property is
	 * set, but the shouldEnable methods read only this field.
	 */
	private boolean lowLatency;

    private static String ADAPTER_SHORT_NAME = "StreamBase to StreamBase Output";
    private static String ADAPTER_NAME = "TIBCO StreamBase SBD-to-SBD Output (Upstream) Adapter";
    private static int DEFAULT_BUFFER_SIZE = 100;
    private static long DEFAULT_FLUSH_INTERVAL_MSEC = 100L;

    /**
     * getAdapterPrefix fills this on first use and never resets it, so a later rename does not
     * change it.
     */
    private String adapterPrefix = null;

    private static final int EVENT_OUTPUT_PORT = 0;
    /**
     * Built during typecheck and also handed to Common.
     */
    private Schema eventOutputSchema;

    @Override
    public int getEventOutputPort() {
        return EVENT_OUTPUT_PORT;
    }

    /**
     * init replaces this with a logger at the adapter's configured level and passes that logger to
     * Common.
     */
    private Logger logger = getLogger();

    /**
     * Constructor for the SBD-to-SBD output adapter.  The name,
     * description, etc are set.
     */
    public SBD2SBDOutput() {
        // Set adapter name, description, etc.
        setShortDisplayName(ADAPTER_SHORT_NAME);
        setDisplayName(ADAPTER_NAME);
        setDisplayDescription(
            "The SBD-to-SBD Output (Upstream) Adapter runs within an upstream application, sending tuples to a downstream application.");

        common = new Common(this, false);
        
        // Defaults are 100 buffered tuples and a 100 ms flush interval until properties override
        // them.
        setEnqueueBufferSize(DEFAULT_BUFFER_SIZE);
        setEnqueueFlushInterval(DEFAULT_FLUSH_INTERVAL_MSEC);
        setPortHints(1, 0);
    }

    public URL getIconResource(Operator.IconKind iconType) {
       switch (iconType) {
           case CANVAS_OVERLAY_ICON:
               return getClass().getResource("streambase-to-streambase_24x24.png");
            case PALETTE_ICON_LARGE:
                return getClass().getResource("streambase-to-streambase_32x32.png");
            case PALETTE_ICON_SMALL:
                return getClass().getResource("streambase-to-streambase_16x16.png");
       }
       // Any other icon kind yields no resource.
       return null;
    }

    @Override
    public void typecheck() throws TypecheckException {
    	int port = common.getPort();
        // Rejects ports outside the TCP range 1 to 65535; for example, 0 or 70000 fails with a
        // property error on the downstream port property.
        if( port < 1 || port > 0xffff ) {
            SharedPropertyNames.SBD2SBDOutput names = new SharedPropertyNames.SBD2SBDOutput();
            throw new PropertyTypecheckException(
            		this, names.DownStreamPort.name, String.format(
                    "Downstream port (currently %d) must be an integer between %d and %d, inclusive",
                    port, 1, 0xffff));
        }
        
        common.typecheck(this);
        
        // The schema is created once for Common; when the event port is enabled, that port gets
        // its schema from a second call to the same factory.
        eventOutputSchema = common.createEventOutputSchema();
		common.setEventOutputSchema(eventOutputSchema);
        if (isEnableEventPort()) {
            setOutputSchema(getEventOutputPort(), common.createEventOutputSchema());
        }

    }
    
	/**
	 * Proposes a single input schema: the control port schema that Common builds for the given
	 * name.
	 */
	public Schema[] getProposedInputSchemas(String mainName) {
		return new Schema[] { common.createControlPortSchema(mainName) };
	}


	@Override 
    public void init() throws StreamBaseException {
    	
    	// Use a logger at the adapter's configured log level.
    	logger = AdapterUtil.getLogger(this, getLogLevel());
    	common.setLogger(logger);
    	
    	// Debug logging also enables debugging of sent tuples.
    	if (logger.isDebugEnabled()) setDebugging(true);

    	// Call base-class init() after changing logger.
        super.init();
        
        common.init();
        
        // Only logs the current settings at debug level; it stores nothing into fields.
        extractParameterValues();

        try 
        	{
			// The reconnector is an inner object of common and is registered as a runnable; a
			// StreamBaseException from creating or registering it is logged, and init still
			// completes.
			reconnector = common.new Reconnector();
			registerRunnable(reconnector, true);
			if (logger.isDebugEnabled()) {
	     	   logger.debug(common.getUri() + " initialized");
			}
        } catch (StreamBaseException e) {
        	logger.error(String.format("%s: %s", common.getUri(), e.getMessage()), e);
        }
    }

    private void extractParameterValues() throws StreamBaseException {
        if (logger.isDebugEnabled()) {
            logger.debug(common.getUri() + ": downStreamURI");
            logger.debug(getStreamName() + ": downStreamStream");
            logger.debug(enqueueBufferSize + ": enqueueBufferSize");
            logger.debug(enqueueFlushInterval + ": flushInterval");
            logger.debug(String.valueOf(
                common.getReconnectIntervalIntMsec()) + ": reconnectInterval");
        }
    }

    @Override
    public void resume() throws Exception {
        // Logs the settings again before the base class resumes.
        extractParameterValues();
        super.resume();
    }

    @Override
    public void shutdown() {
        // Only delegates to Common; cleanup below does nothing beyond logging.
        common.shutdown();
    }

    public void processTuple(int inputPort, Tuple inputTuple) 
    throws StreamBaseException {
    	// Tuples on the control port go to Common as commands; every other port is treated as data
    	// for the stream at the same index.
    	if( isEnableControlPort() && 
		   (inputPort == common.getControlPort() )) 
    	{
            common.doCommand(inputTuple);
        }
        else {
        	// streams(inputPort) creates an entry if none exists yet for this port.
        	OutputStreamInfo stream = streams(inputPort);
        	// A null client means there is no connection, so the tuple is dropped and a Connection
        	// Down event is sent.
        	StreamBaseClient client = common.connected();
        	if( client != null ) {
            	try {
            		Tuple enqueueTuple;
	            	TupleCaptureTransformer tupleCaptureTransFormer = stream.getTupleCaptureTransformer();

            		if (stream.haveSameFieldTypes()) {
            			// Matching field types: the tuple can be enqueued as is.
            			enqueueTuple = inputTuple;
					} 
            		else
            		{
            			// Copy into the stream's cached tuple for the downstream schema.
                    	if (stream.tupleCopier() == null) 
                		{
                        	// The copier is built in connected; without one, the tuple is logged
                        	// at warn level and discarded.
                        	if (logger.isWarnEnabled()) {
                        	   logger.warn(String.format(
                               	"Container connection to %s on %s has not been established yet." +
                               	" Discarding tuple [%s]",
                               	getStreamName(), 
                               	getDownStreamHost() + ":" + getDownStreamPort(),
                               	inputTuple.toString(true)));
                        		}
                        	return;
                		}

                		// With a capture transformer the input tuple is expanded before copying,
                		// otherwise it is copied as is; every call overwrites the same cached
                		// tuple.
                		stream.tupleCopier().copyTuple(
                    		(tupleCaptureTransFormer == null)
                    			? inputTuple
                    			: tupleCaptureTransFormer.expand(inputTuple),
                    		stream.cachedTuple());

                		enqueueTuple = stream.cachedTuple();
            		}
	               	// Both paths enqueue against the remote stream properties resolved in
	               	// connected.
	               	client.enqueue(stream.remoteStreamProperties(), enqueueTuple);
            	} 
            	catch (StreamBaseException e) {
                	Msg.debug(e);
                	logger.warn("{}: caught exception during enqueue: {}",
                    	common.getUri(), ErrorFormatter.format(e));
                	// After any enqueue failure a warning is logged and the connection is torn
                	// down through Common; the tuple is lost.
                	common.disconnect();
            	}
        	} 
        	else {
        		if (logger.isDebugEnabled()) {
            		logger.debug("{}: Dropping tuple, not connected",
                		common.getUri());
        		}
            	// One event is sent for each dropped tuple, with the tuple's text in the message.
            	common.sendEventTuple("Connection", getName(), "Down", 
            			"Dropping tuple, not connected: " + inputTuple.toString());
        	}
        }
    }

    public void cleanup() {
        if (logger.isDebugEnabled())
            logger.debug(common.getUri() + " cleaning up");
    }

    public String getDownStreamHost() {
        return common.getHostName();
    }

    public void setDownStreamHost(String upStreamHost) {
        common.setHostName(upStreamHost);
    }

    public String getDownStreamStream() {
        return this.streams(0).streamName();
    }

    /**
     * Sets the name of stream 0, the main downstream stream, creating it if needed.
     */
    public void setDownStreamStream(String downStreamStream) {
        this.streams(0).setStreamName(downStreamStream);
    }

    /**
     * Keeps only stream 0, then rebuilds streams 1..n from the array; for example, {"x","y"}
     * yields three streams, and a null array leaves only the main stream.
     */
    public void setAdditionalDownStreamStreams(String[] additionalStreams) {
    	while (streams.size() > 1) Util.removeLast(streams);
    	if (additionalStreams == null) return;
    	// streams(i + 1) fills any gap, so stream 0 exists afterwards even if the list started
    	// empty.
    	for (int i = 0; i < additionalStreams.length; i++)
    		streams(i + 1).setStreamName(additionalStreams[i]);
	}
    
	@Override
	public Common.StreamInfo getControlPort() {
        if( isEnableControlPort()) {
            try {
				// Uses the last input index, which is one past the data streams when the control
				// port is enabled; for example, two streams give 3 inputs and control port 2.
				return new OutputStreamInfo(getPortCounts().inputs - 1, true);
			} catch (TypecheckException e) {
				logger.debug(getName(), e);
				return null;
			}
        }
        return null;
	}

	public String[] getAdditionalDownStreamStreams() {
		if (streams.size() > 0) {
			// One entry per stream after the first; a single stream gives an empty array.
			String[] additionalStreams = new String[streams.size() - 1];
			for( int i=0; i<additionalStreams.length; i++ )
				additionalStreams[i] = streams(i + 1).streamName();
			return additionalStreams;
		}
		else {
			return new String[0];
		}
	}

	public int getDownStreamPort() {
        return common.getPort();
    }

    public void setDownStreamPort(int downStreamPort) {
        common.setPort(downStreamPort);
    }

    /**
     * Exposed in seconds; Common also provides the interval in milliseconds, which
     * extractParameterValues logs.
     */
    public long getReconnectInterval() {
    	return common.getReconnectIntervalSeconds();
    }

    public void setReconnectInterval(long reconnectIntervalSeconds) {
        common.setReconnectIntervalSeconds(reconnectIntervalSeconds);
    }

    public int getEnqueueBufferSize() {
    	return enqueueBufferSize;
    }

    public void setEnqueueBufferSize(int bufferSize) {
    	enqueueBufferSize = bufferSize;
    }

    /**
     * Both shouldEnable methods read only the lowLatency field, not the global low-latency
     * property.
     */
    public boolean shouldEnableEnqueueBufferSize()  {
    	return !lowLatency;
    }

    public long getEnqueueFlushInterval() {
    	return enqueueFlushInterval;
    }

    public void setEnqueueFlushInterval(long flushInterval) {
    	enqueueFlushInterval = flushInterval;
    }

	public boolean shouldEnableEnqueueFlushInterval() {
		return !lowLatency;
	}
	
	/**
	 * Backs a property that the bean info marks deprecated: the getter returns an empty string and
	 * the setter ignores its argument.
	 */
	public String getMaxEnqueueBufferSize() { return ""; }
	public void setMaxEnqueueBufferSize(String maxBufferSize) {}
	
    @Override
    public boolean isLowLatency() {
        return InternalProperties.StreamBase.LOW_LATENCY_MODE || lowLatency;
    }

    public void setLowLatency(boolean lowLatency) {
        this.lowLatency = lowLatency;
    }    
	
    @Override
	public void sendOutput(int port, Tuple tuple)
	throws StreamBaseException 
		{
		// debugging is set by init when debug logging is on, or through setDebugging.
		if (debugging) {
			// The logged port number is one higher than the index, so port 0 appears as 1.
			logger.info(String.format("Sending tuple on port %d downstream: %s", port + 1, tuple.toString(true)));
			}
		super.sendOutput(port, tuple);
		}
    
    public String getAdapterPrefix() {
        if( adapterPrefix == null ) {
            String instance = getName();
            // For an instance named out1 the prefix is "StreamBase to StreamBase Output(out1): ";
            // with no name it is "StreamBase to StreamBase Output: ".
            adapterPrefix = ADAPTER_SHORT_NAME 
                          + ( instance == null ? "" : "("+instance+")" ) 
                          + ": ";
        }
        return adapterPrefix;
    }
    
    public String getDownStreamContainer() {
    	return common.getContainerName();
    }
    
    public void setDownStreamContainer(String downStreamContainer) {
    	common.setContainerName(downStreamContainer);
    }

	public boolean isUseSSL() {
		return common.isUseSSL();
	}

	public void setUseSSL(boolean useSSL) {
		common.setUseSSL(useSSL);
	}

	public String getExplicitURI() {
		return common.getExplicitURI();
	}

	public void setExplicitURI(String explicitURI) {
		common.setExplicitURI(explicitURI);
	}

	public String getAuthnType() {
		return common.getAuthnType();
	}

	public void setAuthnType(String authnType) {
		common.setAuthnType(authnType);
	}

	public String getKeystore() {
		return common.getKeystore();
	}

	public void setKeystore(String keystore) {
		common.setKeystore(keystore);
	}

	public String getUserName() {
		return common.getUserName();
	}

	public void setUserName(String userName) {
		common.setUserName(userName);
	}

	public String getPassword() {
		return common.getPassword();
	}

	public void setPassword(String userPassword) {
		common.setPassword(userPassword);
	}

	public String getSchemaMatching() {
		return common.getSchemaMatching();
	}

	public void setSchemaMatching(String schemaMatching) {
		common.setSchemaMatching(schemaMatching);
	}

	public boolean isEnableEventPort() {
		return common.isEnableEventPort();
	}

	public void setEnableEventPort(boolean enableEventPort) {
		common.setEnableEventPort(enableEventPort);
	}

	public boolean isConnectOnInit() {
		return common.isConnectOnInit();
	}

	public void setConnectOnInit(boolean connectOnInit) {
		common.setConnectOnInit(connectOnInit);
	}

	public boolean isEnableControlPort() {
		return common.isEnableControlPort();
	}

	public void setEnableControlPort(boolean enableControlPort) {
		common.setEnableControlPort(enableControlPort);
	}
	
	public LogLevel getLogLevel() {
		return common.getLogLevel();
	}

	public void setLogLevel(LogLevel level) {
		common.setLogLevel(level);
	}
	
	public PortCounts getPortCounts() throws TypecheckException 
		{
    	// Inputs are one per stream plus the control port if enabled; outputs are only the
    	// optional event port. For example, two streams with both ports enabled give 3 inputs and
    	// 1 output.
    	return new PortCounts(streams.size() + (isEnableControlPort() ? 1 : 0), isEnableEventPort() ? 1 : 0);
		}
	
	/**
	 * Reports the client's enqueue buffer size, or 0 while no client exists.
	 */
	public int size() {
		StreamBaseClient client = common.getClient();
		return client == null ? 0 : client.getEnqueueBufferSize();
	}
	
	@Override
	public void connected(StreamBaseClient client) 
		throws StreamBaseException {
		// Low latency turns on tuple reuse and skips enableBuffering.
		if (isLowLatency()) setReuseTuple(true);
    	if (! isLowLatency() && enqueueBufferSize > 0) {
        	client.enableBuffering(enqueueBufferSize, enqueueFlushInterval);
    	}
		for(OutputStreamInfo stream : streams)
		{
	    	// For each stream, checks the remote stream and builds a copier from the local runtime
	    	// schema to the remote schema; processTuple needs this copier whenever field types
	    	// differ.
	    	client.ensureIsConnected(stream.remoteStreamProperties());
	    	stream.setupTupleCopier(stream.runtimeSchema(),
						  stream.remoteStreamProperties().getSchema(),
						  common);
		}
	}

	@Override
	public void disconnected() 
	{
		for(OutputStreamInfo stream : streams)
		{
			stream.disconnect();
		}
		// Notifies the reconnector after resetting every stream.
		Util.notify(reconnector);
	}
	
	@Override
	public void connecting() {
	    if (logger.isDebugEnabled()) {
		logger.debug(String.format("%s%s: connecting",
		      getAdapterPrefix(), common.getUri()));
	    }
	}

	public String getStreamName() {
		return streams(0).streamName();
	}

	@Override
	public Operator getSBD2SBDOperator() {
		return this;
	}

	@Override
	public List<? extends Common.StreamInfo> getStreams() {
		return streams;
	}
	/**
	 * Grows the list until the index exists, giving each new entry its own position as its port;
	 * for example, index 2 on an empty list adds entries for ports 0, 1 and 2.
	 */
	private OutputStreamInfo streams(int index) {
		while (streams.size() < index + 1) streams.add(new OutputStreamInfo(streams.size(), true));
		return streams.get(index);
	}
	
    private boolean debugging = false;
    private boolean stopDebugging = false;

	public boolean isDebugging() {
		return debugging;
	}
	public void setDebugging(boolean debugging) {
		this.debugging = debugging;
	}
	public boolean isStopDebugging() {
		return stopDebugging;
	}
	public void setStopDebugging(boolean stopDebugging) {
		this.stopDebugging = stopDebugging;
	}

	public Schema createInputSchema() 
		{
		// Fixed two-field schema: an int field a and a string field b.
		return new Schema(null, new Schema.Field[] {
								new Schema.Field("a", CompleteDataType.forInt()),
								new Schema.Field("b", CompleteDataType.forString())
								});
		}
}
