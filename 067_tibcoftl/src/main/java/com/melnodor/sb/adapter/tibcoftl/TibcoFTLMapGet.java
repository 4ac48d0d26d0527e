/*
 * Input adapter operator that takes command tuples on one control port and emits status and data
 * tuples on two output ports, handing all connection and command work to an FTL manager object.
 * Typecheck checks the license, the required properties and the control port fields, creates the
 * status port, and builds the data schema by placing FTLMapName and FTLKeyName ahead of the user's
 * fields. Init must follow typecheck, because it sets the schema of the status port made there.
 * Init then builds the logger and an FTLManagerMapGetImpl and registers this object as a runnable.
 * From then on run, processTuple, suspend, resume and shutdown each pass their work to that
 * manager, which is constructed with this operator.
 */
package com.melnodor.sb.adapter.tibcoftl;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.license.LicenseHolder;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class TibcoFTLMapGet extends InputAdapter implements Parameterizable, Runnable {
	private static final String ADAPTER_SHORT_NAME = "TIBCO FTL Map Get";
	private static final String ADAPTER_NAME = "TIBCO StreamBase Map Get Operator for TIBCO FTL";
	
	private static final int INPUT_PORT_COUNT = 1;
	/**
	 * Port 0 is the only input, and control tuples arriving there go straight to the manager's
	 * processTuple.
	 */
	protected static final int CONTROL_INPUT_PORT_NUMBER = 0;

	private static final int OUTPUT_PORT_COUNT = 2;
	/**
	 * Status goes out on port 0 and data on port 1. Typecheck sets both schemas by these numbers,
	 * and init reads the runtime schemas back by the same numbers.
	 */
	private static final int STATUS_OUTPUT_PORT_NUMBER = 0;
	protected static final int MESSAGES_RECEIVED_OUTPUT_PORT_NUMBER = 1;
	
	/**
	 * Only the constructor uses this, as the starting realm server URL. The property can replace
	 * it before typecheck validates it.
	 */
	private static String DEFAULT_REALM_SERVER_URL = "http://localhost:8080";
	private static Operator.LogLevel DEFAULT_LOG_LEVEL = Operator.LogLevel.INFO;

	/*
	 * Control port commands
	 */
	public enum ControlPortCommand { 
		/**
		 * Each constant carries its display text, which toString returns, so commands print in
		 * mixed case such as GetJoinedGroupNames rather than as the lowercase constant names.
		 */
		connect("Connect"), 
		disconnect("Disconnect"),  
		get("Get"),
		joingroup("JoinGroup"),
		leavegroup("LeaveGroup"), 
		getjoinedgroupnames("GetJoinedGroupNames");
		private final String displayName;
		ControlPortCommand(String dname) {
			this.displayName = dname;
		}
		@Override
		public String toString() { return displayName; }
	};
	/**
	 * Keys are the lowercased display names, so GetJoinedGroupNames is stored under
	 * getjoinedgroupnames. A lookup must lowercase the command text first, or a mixed-case command
	 * gets null back. The six commands give six distinct keys.
	 */
	protected static final Map<String, ControlPortCommand> controlPortCommandLookup = 
			new HashMap<String, ControlPortCommand>();
	static {
		for( ControlPortCommand command : ControlPortCommand.values()) {
			controlPortCommandLookup.put(command.toString().toLowerCase(), command);
		}
	}

	/**
	 * Defaults to true, unlike securityEnabled and removeMap, which start false.
	 */
	private boolean connectOnStartup = true;
	private String realmServerURL;
	private String username;
	private String password;
	private String applicationName;
	private String applicationInstance;
	private String endpointName;
	private boolean securityEnabled;
	private String trustFileName;
	private boolean removeMap = false;
	private Operator.LogLevel logLevel = Operator.LogLevel.INFO;
	private FTLLibraryLogLevel.Level ftlLibraryLogLevel = FTLLibraryLogLevel.Level.INFO;

	// Schema of the messages output port.
	private Schema schema;
	/**
	 * Filled by typecheck from the control port's schema and null until then.
	 */
	private Schema inputSchema = null;
	/**
	 * Created in typecheck, so init and suspend depend on typecheck having run first.
	 */
	private StatusPort statusPort = null;
	
	public StatusPort getStatusPort() {
		return statusPort;
	}

	/**
	 * Built in init from the adapter's own log level and null before init.
	 */
	private Logger logger = null;
	public Logger getLogger() {
		return logger;
	}

	private FTLManager ftlManager;
	
	/**
	 * Create a new Tibco FTL adapter with default settings.
	 */
	public TibcoFTLMapGet() {
		// Stays null until init, yet suspend, resume, run, processTuple and shutdown all
		// dereference it.
		ftlManager = null;
		this.setPortHints(INPUT_PORT_COUNT, OUTPUT_PORT_COUNT);
		setShortDisplayName(ADAPTER_SHORT_NAME);
		setDisplayName(ADAPTER_NAME);
		// Defaults go through the setters, so the URL and log level start with values even if
		// those properties are never supplied.
		setRealmServerURL(TibcoFTLMapGet.DEFAULT_REALM_SERVER_URL);
		setLogLevel(DEFAULT_LOG_LEVEL);
	}
	
	@Override
	public URL getIconResource(IconKind iconType) {
		// Any icon kind other than these three falls through to the null return.
		switch (iconType) {
            case PALETTE_ICON_LARGE:
                return getClass().getResource("TIBCO_icon_32x32.png");
            case PALETTE_ICON_SMALL:
                return getClass().getResource("TIBCO_icon_16x16.png");
            case CANVAS_OVERLAY_ICON:
                return getClass().getResource("TIBCO_icon_24x24.png");
		}
		return null;
	}

	@Override
	public PortCounts getPortCounts() throws TypecheckException {
		return new PortCounts(INPUT_PORT_COUNT, OUTPUT_PORT_COUNT);
	}

	@Override
	public void typecheck() throws TypecheckException {
		// The license check runs before any property check, so an unlicensed setup reports only
		// the license error.
		if( ! LicenseHolder.allowFeature("TIBCO StreamBase Adapter for TIBCO FTL")) {
			throw new TypecheckException(this.getLocation(), "A license is required to use the "+ADAPTER_NAME);
		}
		// Validate the input data.
		try {
			// Any exception from URL validation, of whatever type, is reported against the
			// RealmServerURL property together with its message.
			com.melnodor.sb.adapter.tibcoftl.TibcoFTLCommon.validateURL(realmServerURL);
		} catch( Exception e) {
			throw new Operator.PropertyTypecheckException(this, "RealmServerURL", String.format("Invalid Realm Server URL: %s", e.getMessage()));
		}
		if( Util.isEmpty(applicationName)) {
			throw new Operator.PropertyTypecheckException(this, "ApplicationName", "An Application Name must be specified");
		}
		if( Util.isEmpty(endpointName)) {
			throw new Operator.PropertyTypecheckException(this, "EndpointName", "An Endpoint Name must be specified");
		}
		inputSchema = getInputSchema(CONTROL_INPUT_PORT_NUMBER);
		// Command, FTLMapName and FTLKeyName use the three-argument check, while the later checks
		// pass false. contentMatcher is checked here but is not among the fields that
		// createExpectedControlPortSchema proposes.
		AdapterUtil.ensureFieldExists(inputSchema, DataType.STRING, "Command");
		AdapterUtil.ensureFieldExists(inputSchema, DataType.STRING, "FTLMapName");
		AdapterUtil.ensureFieldExists(inputSchema, DataType.STRING, "FTLKeyName");
		AdapterUtil.ensureFieldExists(inputSchema, DataType.STRING, "contentMatcher", false);
		AdapterUtil.ensureFieldExists(inputSchema, DataType.STRING, "GroupID", false);
		AdapterUtil.ensureFieldExists(inputSchema, DataType.BOOL, "IsObserver", false);
		AdapterUtil.ensureFieldExists(inputSchema, DataType.STRING, "GroupMemberDescriptor", false);
		AdapterUtil.ensureFieldExists(inputSchema, DataType.DOUBLE, "GroupActivationInterval", false);

		// Validate the output data.
		// Create and allocate a new status port based on the schema that the adapter specifies 
		// for its messages whose purpose is to provide status rather than data. 
		statusPort = new StatusPort(STATUS_OUTPUT_PORT_NUMBER, this, getLogger());
		
		// Validate the schema string and construct the output schema from it.
		List<String> errors = new LinkedList<String>();
		// Validation appends its messages to errors instead of throwing, so every problem in the
		// configured schema is reported together in the one exception below.
		TibcoFTLCommon.validateSchema("", this.schema, errors);
		if( ! errors.isEmpty()) {
			throw new Operator.PropertyTypecheckException(this, "Schema", 
					String.format("Error(s) in schema of susbcribe output port (%d): %s", 
					2, Util.join(", ", errors)));
		} 
		// Prepending the FTLMapName and FTLKeyName fields as metadata
		List<Schema.Field> fields = new LinkedList<Schema.Field>(Arrays.asList(this.schema.getFields()));
		// FTLKeyName is inserted at index 0 and then FTLMapName, which leaves FTLMapName first.
		// For example, user fields [price, qty] become [FTLMapName, FTLKeyName, price, qty].
		fields.add(0, new Schema.Field("FTLKeyName", CompleteDataType.forString()));
		fields.add(0, new Schema.Field("FTLMapName", CompleteDataType.forString()));
		// this.schema keeps the schema the user configured; the prefixed, unnamed schema is only
		// set on the output port.
		Schema outputSchema = new Schema(null, fields);

		// Allocate the output ports.
		setOutputSchema(STATUS_OUTPUT_PORT_NUMBER, statusPort.getSchema());
		// Port 1 gets the prefixed schema built above, while port 0 takes whatever schema the
		// status port defines.
		setOutputSchema(MESSAGES_RECEIVED_OUTPUT_PORT_NUMBER, outputSchema);
	}

    @Override
    public Schema[] getProposedInputSchemas(String mainName) {
        // Returns one proposed schema, matching the single control input port.
        return(new Schema[] {createExpectedControlPortSchema(mainName)});
    }

	/**
	 * The types here match the checks in typecheck: the names and IDs are strings, IsObserver is
	 * boolean and GroupActivationInterval is double. A main name of Op gives OpControlSchema.
	 */
	private static Schema createExpectedControlPortSchema(String mainName) {
		final List<Schema.Field> fields = new LinkedList<Schema.Field>();
		fields.add(new Schema.Field("Command", CompleteDataType.forString()));
		fields.add(new Schema.Field("FTLMapName", CompleteDataType.forString()));
		fields.add(new Schema.Field("FTLKeyName", CompleteDataType.forString()));
		fields.add(new Schema.Field("GroupID", CompleteDataType.forString()));
		fields.add(new Schema.Field("IsObserver", CompleteDataType.forBoolean()));
		fields.add(new Schema.Field("GroupMemberDescriptor", CompleteDataType.forString()));
		fields.add(new Schema.Field("GroupActivationInterval", CompleteDataType.forDouble()));
		return new Schema(mainName + "ControlSchema", fields);
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();	    	
		try {
			// The logger is built first, because the catch block below writes to it.
			logger = AdapterUtil.getLogger(this, getLogLevel());
		    FTLLibraryLogLevel.setLevel(this, logger, ftlLibraryLogLevel);
	        // From here, schema holds the runtime output schema of port 1, which includes the
	        // FTLMapName and FTLKeyName prefix. So after init, getSchema no longer returns the
	        // schema as it was configured.
	        schema = getRuntimeOutputSchema(MESSAGES_RECEIVED_OUTPUT_PORT_NUMBER);
	        statusPort.setSchema(this.getRuntimeOutputSchema(STATUS_OUTPUT_PORT_NUMBER));
	        // The manager is created only after the logger, both port schemas and the status port
	        // are ready, and it receives this operator.
	        ftlManager = new FTLManagerMapGetImpl(this);
			// Registering this object under the name run_thread lets the framework call run, and
			// through it the manager's run.
			registerRunnable("run_thread", this, true);
		} catch( Throwable t) {
			String msg = String.format("Error initializing: %s", t.getMessage());
			if( logger.isErrorEnabled()) logger.error(msg, t);
			throw new StreamBaseException(msg, t);
		}
	}

	@Override
	public int size() {
		return super.size();
	}

	@Override
	public void suspend() throws Exception {
	    // The status is emitted before the manager is told to suspend.
	    statusPort.onStatus("Suspending");
		ftlManager.suspend();
	}

	@Override
	public void resume() throws Exception {
    	ftlManager.resume();
	}

	/**
	 * Starts true, so the first resumed call emits no status. After that call the flag stays false
	 * for good.
	 */
	private boolean firstResume = true;
	@Override
	public void resumed() throws Exception {
	    // There is no "resumed" status on the first resume, only on
	    // the 2nd and subsequent resumes.
	    if (!firstResume) statusPort.onStatus("Resumed");
	    firstResume = false;
	}

	@Override
	public void shutdown() {
		ftlManager.shutdown();
	}

	@Override
	public void run() {
		ftlManager.run();
	}
	
	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		// Every tuple is handed on with its port number, which can only be the single control
		// port.
		ftlManager.processTuple(inputPort, tuple);
	}

	public boolean isConnectOnStartup() {
		return connectOnStartup;
	}

	public void setConnectOnStartup( boolean connectOnStartup) {
		this.connectOnStartup = connectOnStartup;
	}

	public String getRealmServerURL() {
		return realmServerURL;
    }

    /**
     * @param realmServerURL the realmServerURL to set
     */
    public void setRealmServerURL(String realmServerURL) {
    	this.realmServerURL = realmServerURL;
    }

	public String getUsername() {
		return username;
    }

    /**
     * @param username the username to set
     */
    public void setUsername(String username) {
    	this.username = username;
    }

	public String getPassword() {
		return password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
    	this.password = password;
    }

	public String getApplicationName() {
		return applicationName;
    }

    /**
     * @param applicationName the applicationName to set
     */
    public void setApplicationName(String applicationName) {
    	this.applicationName = applicationName;
    }

	public String getApplicationInstance() {
		return applicationInstance;
    }

    /**
     * @param applicationInstance the applicationInstance to set
     */
    public void setApplicationInstance(String applicationInstance) {
    	this.applicationInstance = applicationInstance;
    }

	public String getEndpointName() {
		return endpointName;
    }

    /**
     * @param endpointName the endpointName to set
     */
    public void setEndpointName(String endpointName) {
    	this.endpointName = endpointName;
    }

	public boolean isSecurityEnabled() {
        return securityEnabled;
    }

    /**
     * @param val whether secure connection is enabled
     */
    public void setSecurityEnabled(boolean val) {
    	this.securityEnabled = val;
    }

    public String getTrustFileName() {
        return trustFileName;
    }

    /**
     * @param val the trust file name to set
     */
    public void setTrustFileName(String val) {
    	this.trustFileName = val;
    }

    /**
     * The trust file setting applies exactly when a secure connection is enabled.
     */
    public boolean shouldEnableTrustFileName() {
        return isSecurityEnabled();
    }

    public boolean getRemoveMap() {
        return removeMap;
    }

    public void setRemoveMap(boolean val) {
        this.removeMap = val;
    }

    public Operator.LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel( Operator.LogLevel level) {
		logLevel = level;
	}
	
	public FTLLibraryLogLevel.Level getFTLLibraryLogLevel() {
		return ftlLibraryLogLevel;
    }

	public void setFTLLibraryLogLevel(FTLLibraryLogLevel.Level ftlLibraryLogLevel) {
		this.ftlLibraryLogLevel = ftlLibraryLogLevel;
    }

	public Schema getSchema() {
		return schema;
	}

	/**
	 * Holds the configured output fields until init replaces the value with the runtime schema of
	 * port 1.
	 */
	public void setSchema(Schema s) {
		this.schema = s;
	}


}
