package com.melnodor.sb.adapter.mdp3;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.mdp3.schemas.BuildMDPDataTypeMap;
import com.melnodor.sb.adapter.mdp3.schemas.CommandSchema;
import com.melnodor.sb.adapter.mdp3.schemas.StatusSchema;
import com.melnodor.sb.adapter.mdp3.schemas.SubscriptionSchema;
import com.melnodor.sb.adapter.mdp3.schemas.XMLToSchema;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Input adapter with two input ports (command, subscription) and six output ports. All feed work
 * is delegated to an IMDP3Helper loaded by name in init(). If loading fails, helper stays null and
 * every lifecycle and tuple method here does nothing.
 */
public class MDP3 extends InputAdapter implements Parameterizable {
	public static final long serialVersionUID = 0;
	public Logger logger;
	
	/**
	 * toString() returns the human-readable label, not the constant name; use name() wherever the
	 * constant itself is needed.
	 */
	public static enum MDTYPE {
		MarketByPrice ("Market By Price (MBP)"),
		MarketByOrder ("Market By Order (MBO)");
		
		private final String humanRedableName;
		
		private MDTYPE(String name) {
			humanRedableName = name;
		}
		@Override
		public String toString() {
			return humanRedableName;
		}
	}
	
	/**
	 * toString() returns the short label. FeedAB is accepted for the incremental feed only;
	 * typecheck() rejects it for the snapshot feed.
	 */
	public static enum MDP3Feed {
		FeedA ("A"),
		FeedB ("B"),
		FeedAB ("A & B");
		
		private final String name;
		
		private MDP3Feed(String name) {
			this.name = name;
		}
		@Override
		public String toString() {
			return this.name;
		}
	}


	// Port counts and names of the operator

    /**
     * The number of input ports.
     */
    protected int inPorts = 2;

    /**
     * The number of output ports.
     */
    protected int outPorts = 6;

    /**
     * A short name for the TIBCO StreamBase component.
     */
    protected String OPERATOR_SHORT_NAME = "CME MDP3";

    /**
     * The full TIBCO StreamBase component name.
     */
    protected String OPERATOR_NAME = "TIBCO StreamBase Adapter for CME Market Data";

    
    //---------------------------------------------------------------------
    // The following are values set by the operator
    protected int channelID = 0;
    /**
     * Relative defaults; typecheck() resolves both through getResourceFile/getResourceContents.
     */
    protected String configFile = "./config.xml";
    protected String templateFile = "./templates_FixBinary.xml";
    protected String subscriptionFile = null;
    protected MDTYPE mdtype = MDTYPE.MarketByOrder;
    protected boolean subscribeToAll = true;
    protected boolean enableSecDef = true;
    /**
     * The property descriptions define 0 as "use the default" for these fields, and replayThreads
     * 0 as "no TCP replay". None of them is range-checked here.
     */
    protected int gapThreshold = 0;
    protected int incrFeedQ = 0;
    protected int rcvBuf = 0;
    protected int replayThreads = 0;
    protected int maxNumberOfTCPAttempts = 0;
    protected String feedAInterface = null;
    protected String feedBInterface = null;

    /**
     * Snapshot data may come from only one feed; incremental data may use both.
     */
    private MDP3Feed snapshotFeed = MDP3Feed.FeedA;
    private MDP3Feed incrementalFeed = MDP3Feed.FeedAB;

    protected String userName = null;
    /**
     * Shown masked in the property editor (see MDP3BeanInfo).
     */
    protected String password = null;
    protected boolean connectOnStartup = true;

    private int outputStatisticsEveryXSeconds = 0;
    
    /**
     * Set to INFO by the constructor and applied to the per-instance logger in init().
     */
    protected LogLevel logLevel;
    
    //---------------------------------------------------------------------
    // The following are set on typecheck() and init()
    public Schema incrSchema; // output tuple schema for the incremental feed
    public Schema rfqSchema; // output tuple schema for the RFQ feed
    public Schema snapSchema; // output tuple schema for the snapshot feed
    public Schema secDefSchema; // output tuple schema for the SecurityDefinition feed
    public Schema secStatSchema; // output tuple schema for the SecurityStatus feed

    public Schema statusSchema; // output tuple schema
    
    /**
     * Built only in typecheck(). init() dereferences it when starting the helper, so if it is null
     * the failure is caught there and the helper stays unloaded.
     */
    public BuildMDPDataTypeMap mdpDataTypeMap;
    
    
    //--------------------------------------------------------------------
    // The following are constants defining the input and output ports
    protected static final int COMMAND_INPUT_PORT = 0;
    protected static final int SUB_INPUT_PORT = 1;
    /**
     * Output port indexes must stay below outPorts (6), and input indexes below inPorts (2).
     */
    protected static final int STATUS_OUTPUT_PORT = 0;
    protected static final int SNAP_OUTPUT_PORT = 1;
    protected static final int INC_OUTPUT_PORT = 2;
    protected static final int RFQ_OUTPUT_PORT = 3;
    protected static final int SECSTATUS_OUTPUT_PORT = 4;
    protected static final int SECDEF_OUTPUT_PORT = 5;
    
    /**
     * Guards the one-time connect on the first resume(); getAndSet does the check and the clear as
     * a single atomic step.
     */
    protected AtomicBoolean firstResume = new AtomicBoolean(true);
    protected URI confFileURI = null;
    protected URI templateFileURI = null;

    public XMLToSchema xmlToSchema;
    
    /**
     * Constructs and initializes this MDP3 operator instance.
     */
    public MDP3() {
        // Replaced in init() by a logger named after this operator instance.
        logger = getLogger();
        setLogLevel(Operator.LogLevel.INFO);
        // Must agree with getPortCounts() and with the port index constants.
        setPortHints(inPorts, outPorts);
        setDisplayName(OPERATOR_NAME);
        setShortDisplayName(OPERATOR_SHORT_NAME);
    }
    
    /**
     * Sets the port counts for the MDP3 operator.
     * 
     * @return A PortCounts object representing inPorts and outPorts as the number of input
     *         and output ports for this operator.
     * @throws TypecheckException
     */
    public PortCounts getPortCounts() throws TypecheckException {
        return new PortCounts(inPorts, outPorts);
    }

    /**
     * This method is called to check the operator parameters at design time.
     * Validates the input schemas and properties, reads the message templates file and
     * sets the output schemas from it.
     * 
     * @see com.melnodor.sb.operator.Operator#typecheck()
     * 
     * @throws TypecheckException Throws this exception for any errors encountered.
     */
    public void typecheck() throws TypecheckException {
        requireInputPortCount(inPorts);
        
        // Make sure the input schemas have the required fields
        validateCommandSchema(getInputSchema(COMMAND_INPUT_PORT));
        validateSubscriptionSchema(getInputSchema(SUB_INPUT_PORT));
        
        // Validate our Property variables here
        if(getChannelID() < 1) {
        	// The default channelID of 0 fails this check, so the property must always be set.
        	throw new Operator.PropertyTypecheckException(this, "channelID",
                    "Channel ID must be specified");
        }
        
        if(Util.isEmpty(getConfigFile())) {
        	throw new Operator.PropertyTypecheckException(this, "configFile",
                    "Config File must be specified");
        }
        if(Util.isEmpty(getTemplateFile())) {
        	throw new Operator.PropertyTypecheckException(this, "templateFile",
                    "Template File must be specified");
        }
        
        checkResourceFile(getConfigFile(), "configFile", "Channel Config File", true);
        checkResourceFile(getTemplateFile(), "templateFile", "Message Templates File", true);
        
        // Declared outside the try so the error message can name the file. It is still empty if
        // resolving the resource itself throws.
        String templateFileName = ""; 
        try {
        	templateFileName = getResourceFile(getTemplateFile()).getAbsolutePath();
            xmlToSchema = new XMLToSchema(Paths.get(templateFileName).toUri());
            // The same template file is parsed twice: once for the output schemas, once for the
            // field data-type map handed to the helper in init().
            mdpDataTypeMap = new BuildMDPDataTypeMap(Paths.get(templateFileName).toUri());
        } catch (StreamBaseException e) {
        	throw new Operator.PropertyTypecheckException(this, "templateFile",
                    "unable to read template file " + templateFileName, e);
        }
        
        // Now set the output stuff
        statusSchema = setOutputSchema(STATUS_OUTPUT_PORT, com.melnodor.sb.adapter.mdp3.schemas.StatusSchema.SCHEMA);
        // Map keys must match the names XMLToSchema produces; a missing key makes get() return
        // null for that port's schema.
        snapSchema = setOutputSchema(SNAP_OUTPUT_PORT, xmlToSchema.getMapping().get("Snapshot"));
        incrSchema = setOutputSchema(INC_OUTPUT_PORT, xmlToSchema.getMapping().get("Incremental"));
        rfqSchema = setOutputSchema(RFQ_OUTPUT_PORT, xmlToSchema.getMapping().get("RFQ"));
        secStatSchema = setOutputSchema(SECSTATUS_OUTPUT_PORT, xmlToSchema.getMapping().get("SecurityStatus"));
        secDefSchema = setOutputSchema(SECDEF_OUTPUT_PORT, xmlToSchema.getMapping().get("SecurityDef")); 

        // The subscription file is checked only when not subscribing to all. Even then it may be
        // left blank (required = false).
        if (!getSubscribeToAll()) {
			checkResourceFile(getSubscriptionFile(), "subscriptionFile", "   Subscription File", false);
        }
        
		// FeedAB can be selected in the property editor, so the combination is refused here.
		if (snapshotFeed == MDP3Feed.FeedAB) {
			throw new Operator.PropertyTypecheckException(this, "snapshotFeed",
					"The snapshot feed must either be Feed A or Feed B but cannot be both");
		}
   }
    
    /**
     * Verifies that the given resource file can be located and opened.
     * @param name The name to be resolved using getResourceContents.
     * @param propName The name of the property to be flagged if there is an issue.
     * @param propDisplayName The name of the property being checked for inclusion in an error if thrown.
     * @param required If true and the name string is null/empty an error will be thrown.
     * @throws Operator.PropertyTypecheckException
     */
    protected void checkResourceFile(String name, String propName, String propDisplayName, boolean required ) throws Operator.PropertyTypecheckException {
		// An empty name is an error when required; otherwise there is nothing further to check.
		if(Util.isEmpty(name)) {
			if (required) {
				throw new Operator.PropertyTypecheckException(this, propName,
						String.format("%s must be specified", propDisplayName));
			} else {
				// Not required yet not given, so we're done
				return;
			}
		}
    	
    	try {
			if (name != null && name.trim().length() > 0) {
				try {
					// Opened only to prove the resource exists and is readable, then closed at
					// once; a null stream counts as success.
					InputStream inputStream = getResourceContents(name);
					if (inputStream != null)
						inputStream.close();
				} catch (IOException e) {
					throw new Operator.PropertyTypecheckException(this,
							propName, String.format(
									"Error reading resource file %s", name), e);
				}
			}
    	} catch (ResourceNotFoundException e) {
        	throw new Operator.PropertyTypecheckException(this, propName, String.format("Can't find resource file %s", name), e);
    	} catch (StreamBaseException e) {
			throw new Operator.PropertyTypecheckException(this,
					propName, String.format( "Error reading resource file %s", name), e);
		}	
    }
    
    /**
     * This gives the set of input schemas that propose themselves as sensible values
     * for the two input ports of this operator.
     * @param aSessionID ignored and unused
     * @return returns the array of input schemas.
     */
    public Schema[] getProposedInputSchemas(String aSessionID) {
        // Order matches the input port indexes: command on 0, subscription on 1.
        return new Schema[] {
        		CommandSchema.SCHEMA,
        		SubscriptionSchema.SCHEMA
                };
    }

    /**
     * Checks that the schema provided on the command port has a field
     * of type String named "Command".
     * @param sch The schema to check
     * @throws TypecheckException If an improper schema is detected
     */
    private void validateCommandSchema(Schema sch) throws TypecheckException {
		// We don't care about the offset -- this will throw the
		// appropriate error if there isn't a proper command field found.
    	AdapterUtil.ensureFieldExists(sch, DataType.STRING, "Command", true); 
    }
    
    /**
     * Ensures the incoming subscription schema has the Command, SecurityID and
     * SecurityDesc fields.
     * @param sch the subscription schema to check
     * @throws TypecheckException if problems are found
     */
    private void validateSubscriptionSchema(Schema sch) throws TypecheckException {
    	// We don't care about the offset -- these will throw the
    	// appropriate error if issues are found.
    	
    	AdapterUtil.ensureFieldExists(sch, DataType.STRING, "Command", true);
    	AdapterUtil.ensureFieldExists(sch, DataType.INT, "SecurityID", true);
    	AdapterUtil.ensureFieldExists(sch, DataType.STRING, "SecurityDesc", true);
    }
    
    /**
     * Overridable so a subclass can supply a different IMDP3Helper implementation.
     */
    protected String getHelperClassName() {
    	return "com.melnodor.sb.adapter.mdp3.MDP3Helper";
    }
    
    /**
     * Called on initial startup of the operator.
     * @throws StreamBaseException Standard catch-all for streambase type exceptions.
     */
    @Override
    public void init() throws StreamBaseException {
    	super.init();
    	
    	// Per-instance logger, so the Log Level property can be applied without changing the
    	// global StreamBase level.
    	logger = LoggerFactory.getLogger(getName());
    	
    	try {
    		Operator.setLogLevel(logger, getLogLevel()); 
    	} catch (StreamBaseException e) {
    		logger.warn(String.format(
    			"Failed to set the log level to %s, most likely because a logging " +
    			"backend other than the default is being used. Current StreamBase log level will be used instead.",
    			getLogLevel()));
    	}
    	
    	// Populate the tuple definitions
    	statusSchema = getOutputSchema(STATUS_OUTPUT_PORT);
    	// Runtime schemas are read back from the ports rather than reusing the values computed in
    	// typecheck().
    	snapSchema = getOutputSchema(SNAP_OUTPUT_PORT);
    	incrSchema = getOutputSchema(INC_OUTPUT_PORT);
        rfqSchema = getOutputSchema(RFQ_OUTPUT_PORT);
        secStatSchema = getOutputSchema(SECSTATUS_OUTPUT_PORT);
        secDefSchema = getOutputSchema(SECDEF_OUTPUT_PORT);    
        
        // The helper is loaded by name so that only it references the MDP3 classes
        Class<?> helperClass = null;

        try {
        	helperClass = Class.forName(getHelperClassName());
        	// Class.newInstance requires a public no-argument constructor on the helper.
        	helper = (IMDP3Helper) helperClass.newInstance();
        	// mdpDataTypeMap comes from typecheck(). If it is null, the resulting exception lands
        	// in the catch below like any load failure.
        	helper.init(this, mdpDataTypeMap.getMapping());
        } catch(Throwable t) {
        	// failed to load the class --> we're done
        	helper = null;
        	String message = "";
        	// A missing dependency of the helper surfaces as an error whose cause is
        	// ClassNotFoundException, which gets the classpath hint. A ClassNotFoundException for
        	// the helper class itself has no cause and gets the generic message.
        	if (t.getCause() != null && ClassNotFoundException.class.isAssignableFrom(t.getCause().getClass()))
        		message = String.format("Error initializing %s: Could not load MDP classes. Is Java Market Data Handler for CME Market Data's \"b2bits-jmdp3-*.jar\" on the classpath?", OPERATOR_NAME);
        	else
        		message = String.format("Error initializing %s: %s", OPERATOR_NAME, t.getMessage());
        	sendErrorOutput(message);
            // The stack trace is logged only at debug level; the message itself is always logged
            // and sent to the error output.
            if(logger.isDebugEnabled()) {
                logger.error(message, t);
            } else {
               	logger.error(message);
            }
            // With no helper, the template warnings below are not logged.
            return;
        }
        
        // Here we log warnings from the template and schema mapping parsers.
        if (!xmlToSchema.getWarnings().isEmpty() || !mdpDataTypeMap.getWarnings().isEmpty()) {
        	// Warnings from both template parsers are only logged; they never stop init().
        	for (String warning : xmlToSchema.getWarnings())
        		logger.warn(warning);
        	for (String warning : mdpDataTypeMap.getWarnings())
        		logger.warn(warning);
        }
    }
    
	/**
	 * Outputs a status message to the status port.
	 * 
	 * @param status Human readable text describing the issue.
	 * @param info Additional information added to the status
	 */
	public void sendStatus(String status, String ... info) {
		// Logged before the schema check, so status shows at debug level even when no tuple can be
		// sent.
		if (this.logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("Status: ");
			sb.append(status);
			for (String inf : info)
				sb.append("\n\t" + inf);
			this.logger.debug(sb.toString());
		}
		// With no status schema yet (e.g. before init()), no status tuple is built.
		if (statusSchema == null)
			return;
		try {
			Tuple t = com.melnodor.sb.adapter.mdp3.schemas.StatusSchema.createStatusTuple(statusSchema, status, info);
			// Sent asynchronously. Any failure, including building the tuple, is swallowed, so
			// status reporting never throws into the caller.
			sendOutputAsync(getStatusPort(), t);
		} catch (Throwable t) {
			// Failures to send a status are ignored
		}
	}
    
    
    /**
	 * Passes the shutdown command to the helper
	 */
	public void shutdown() {
		if (helper != null)
			helper.shutdown();
	}

	/**
	 * Resumes the helper and, on the first resume, connects if Connect At Startup is set
	 */
	public void resume() throws StreamBaseException {
		// The helper is resumed before the first-time connect is attempted.
		if (helper != null)
			helper.resume();
		
		// True only on the first call. Later resumes never connect here, even if the first connect
		// failed or was skipped.
		if (firstResume.getAndSet(false)) {
			try {
				// Connect errors are logged and reported on the status port, and not retried.
				if (helper != null && getConnectOnStartup())
					helper.connect();
			} catch (Exception e) {
				String message = String.format("Error connecting %s on startup: %s", OPERATOR_NAME, e.getMessage());
				logger.error(message, e);
				sendStatus("Error", message);
			}
		}
	}     
	

	/**
	 * Passes the suspend command to the helper
	 */
	public void suspend() {
		if (helper != null)
			helper.suspend();
	}
	
	/**
	 * Passes incoming tuples to the helper
	 */
	public void processTuple(int inputPort, Tuple tuple)
			throws StreamBaseException {
		// Tuples arriving while suspended are dropped, not queued.
		if (isSuspended())
			return;
		if (helper == null)
			return;
		helper.processTuple(inputPort, tuple);
	}

	
	// Helper doing the MDP3 work; null if it could not be loaded
	protected IMDP3Helper helper = null;
	
	
	/// Parameter definition methods
	
    public int getChannelID() { return channelID; }

    public void setChannelID(int val) { channelID = val; }
    
    public String getConfigFile() { return configFile; }

    public void setConfigFile(String val) { configFile = val; }

    public String getTemplateFile() { return templateFile; }

    public void setTemplateFile(String val) { templateFile = val; }
    
    public MDTYPE getMdtype() { return mdtype; }

    public void setMdtype(MDTYPE val) { mdtype = val; }

    public boolean getSubscribeToAll() { return subscribeToAll; }

    public void setSubscribeToAll(boolean val) { subscribeToAll = val; }
    
    public String getSubscriptionFile() { return subscriptionFile; }

    public void setSubscriptionFile(String val) { subscriptionFile = val; }
    
    /**
     * Enables the Subscription File property only while Subscribe To All is off.
     */
    public boolean shouldEnableSubscriptionFile() { return !getSubscribeToAll(); } 
    
    public boolean getEnableSecDef() {
		return enableSecDef;
	}

	public void setEnableSecDef(boolean enableSecDef) {
		this.enableSecDef = enableSecDef;
	}

	/**
	 * Always true when subscribing to all; otherwise enableSecDef decides. E.g.
	 * subscribeToAll=false with enableSecDef=false gives false.
	 */
	public boolean isSecurityDefinitionsOn() {
		return getSubscribeToAll() || (!getSubscribeToAll() && enableSecDef);
	}
    
    /**
     * Enable Sec Def is editable only while Subscribe To All is off, matching
     * isSecurityDefinitionsOn(), which ignores it otherwise.
     */
    public boolean shouldEnableEnableSecDef() { return !getSubscribeToAll(); } 
    
    public int getGapThreshold() { return gapThreshold; }

    public void setGapThreshold(int val) { gapThreshold = val; }

    public int getIncrFeedQ() { return incrFeedQ; }

    public void setIncrFeedQ(int val) { incrFeedQ = val; }

    public int getRcvBuf() { return rcvBuf; }

    public void setRcvBuf(int val) { rcvBuf = val; }

    public int getReplayThreads() { return replayThreads; }

    public void setReplayThreads(int val) { replayThreads = val; }

    public int getMaxNumberOfTCPAttempts() { return maxNumberOfTCPAttempts; }

    public void setMaxNumberOfTCPAttempts(int val) { maxNumberOfTCPAttempts = val; }

    public String getFeedAInterface() { return feedAInterface; }

    public void setFeedAInterface(String val) { feedAInterface = val; }

    public String getFeedBInterface() { return feedBInterface; }

    public void setFeedBInterface(String val) { feedBInterface = val; }

    public MDP3Feed getSnapshotFeed() {
		return snapshotFeed;
	}

	public void setSnapshotFeed(MDP3Feed snapshotFeed) {
		this.snapshotFeed = snapshotFeed;
	}

	public MDP3Feed getIncrementalFeed() {
		return incrementalFeed;
	}

	public void setIncrementalFeed(MDP3Feed incrementalFeed) {
		this.incrementalFeed = incrementalFeed;
	}

	public String getUserName() { return userName ; }

    public void setUserName(String val) { userName = val; }

    public String getPassword() { return password; }

    public void setPassword(String val) { password = val; }

    public boolean getConnectOnStartup() { return connectOnStartup; }

    public void setConnectOnStartup(boolean val) { connectOnStartup = val; }
    
	public int getOutputStatisticsEveryXSeconds() {
		return outputStatisticsEveryXSeconds;
	}

	public void setOutputStatisticsEveryXSeconds(int outputStatisticsEveryXSeconds) {
		this.outputStatisticsEveryXSeconds = outputStatisticsEveryXSeconds;
	}

    public void setLogLevel(Operator.LogLevel logLevel) {
        this.logLevel = logLevel;
    }
    
    public Operator.LogLevel getLogLevel() {
        return logLevel;
    }
    
	public URI getConfigFileURI() { return confFileURI; }
	public URI getTemplateFileURI() { return templateFileURI; }
    

    /// Production accessors and helpers
    public int getStatusPort() { return STATUS_OUTPUT_PORT; } 
    public int getSnapshotPort() { return SNAP_OUTPUT_PORT; }
    public int getIncPort() { return INC_OUTPUT_PORT; }
    public int getSecDefPort() { return SECDEF_OUTPUT_PORT; }
    public int getSecStatusPort() { return SECSTATUS_OUTPUT_PORT; }
    public int getRFQPort() { return RFQ_OUTPUT_PORT; }
    
    public int getCommandPort() { return COMMAND_INPUT_PORT; }
    public int getSubscriptionPort() { return SUB_INPUT_PORT; }  
    
    public Schema getStatusSchema() { return statusSchema; }
}
