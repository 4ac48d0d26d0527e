/*
 * Base for operators that manage one eFTL connection through an IEFTLRuntime supplied by the
 * subclass's createRuntime. Bean properties hold the default connection settings. typecheck
 * validates them and the optional control port, and init builds the logger, the status manager and
 * the runtime. When the subclass opts into managed connections, resumed() makes one startup
 * connect. processConnectCommand and processDisconnectCommand record or clear the request tuple in
 * connectionTuple, so suspend and resume can drop a connection and later restore it. Subclasses
 * fix the port counts, the control port number and schema, and whether these lifecycle connects
 * happen.
 */
package com.melnodor.sb.adapter.eftl;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.LogStatusManager;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;

public abstract class EFTL extends Operator 
		implements Parameterizable, IEFTLOperator {

	/**
	 * Field names looked up in control tuples; url, clientId, authenticationKey and username can
	 * override the matching properties on connect, as createConnectParams shows.
	 */
	protected static final String FIELD_COMMAND = "command";
	protected static final String FIELD_URL = "url";
	protected static final String FIELD_CLIENT_ID = "clientId";
	protected static final String FIELD_AUTHENTICATION_KEY = "authenticationKey";
	protected static final String FIELD_USERNAME = "username";
		
	protected static final String FIELD_MATCHER = "matcher";
	
	protected static final String FIELD_DURABLE_NAME = "durableName";
	protected static final String FIELD_DURABLE_TYPE = "durableType";
	protected static final String FIELD_DURABLE_KEY = "durableKey";
	
	protected static final String FIELD_SUBSCRIPTION_ID = "subscriptionId";
	
	protected static final String COMMAND_SUBSCRIBE = "subscribe";
	protected static final String COMMAND_UNSUBSCRIBE = "unsubscribe";
	
	protected static final String COMMAND_CONNECT = "connect";
	protected static final String COMMAND_DISCONNECT = "disconnect";
			
	protected String url = "";
	protected String clientId = "";
	protected boolean	appendUniqueId	= false;
	protected String authenticationKey = "";
	protected String username = "";
	/**
	 * Defaults for the connect parameters; typecheck rejects negative values of these three but
	 * accepts zero.
	 */
	protected int	connectionTimeout		= 15;
	protected int	autoReconnectAttempts	= 5;
	protected int	autoReconnectMaxDelay	= 30;
	protected String notificationToken = "";
	public static final String AUTO_RECONNECT_ATTEMPTS_PARAMETER_NAME = "autoReconnectAttempts";
	public static final String AUTO_RECONNECT_MAX_DELAY_PARAMETER_NAME = "autoReconnectMaxDelay";
	
	/**
	 * typecheck requires this or enableControlPort to be true, so at least one path can start a
	 * connection.
	 */
	protected boolean connectOnStartup = true;
	
	protected boolean enableStatusPort = true;
	protected boolean enableControlPort = false;

	protected String trustStoreFilePath = "";
	protected String trustStorePassword = "";

	protected Operator.LogLevel logLevel = Operator.LogLevel.INFO;

	protected Logger logger;

	/** The status port optionally contains a detailed tuple for each status emitted. */
	protected StatusPort statusPort = null;
	/**
	 * Created in init from the logger and statusPort; it is null before init, so the command
	 * handlers that report through it must not run earlier.
	 */
	protected LogStatusManager logStatusManager;

	/** Tuple used to make connect during resume. */
	protected Tuple connectionTuple = null;

	/**
	 * Built by the subclass's createRuntime and initialized in init; every connect, disconnect and
	 * isConnected check in this class goes through it.
	 */
	protected IEFTLRuntime eftlRuntime;
	
	/**
	 * Constructor
	 */
	public EFTL() {
		// This logger is provisional; init replaces it with one that follows the logLevel
		// property.
		logger = getLogger();

		// The port-count methods are subclass overrides called before the subclass constructor
		// body runs, so they should not depend on subclass instance fields.
		setPortHints(getNumInputPorts(), getNumOutputPorts());
		// Sets a fixed default that the clientId property may later replace.
		setClientId("Streambase");
	}

	/**
	 * This method is to define operator icons.
	 * Icons must be 16x16, 32x32, and 48x48 pixels.
	 */
	@Override
	public URL getIconResource(Operator.IconKind iconType) {
		switch (iconType) {
		case CANVAS_OVERLAY_ICON:
			return this.getClass().getResource("TIBCO_icon_48x48.png");
		case PALETTE_ICON_LARGE:
			return this.getClass().getResource("TIBCO_icon_32x32.png");
		case PALETTE_ICON_SMALL:
			return this.getClass().getResource("TIBCO_icon_16x16.png");
		default:
			return null;
		}
	}
	
	/**
	 * This is the output port number for the status port.
	 */
	protected int getStatusOutputPortNumber() {
		return 0;
	}
	
	protected abstract int getControlInputPortNumber();

	public abstract int getNumInputPorts();
	public abstract int getNumOutputPorts();

	// Input/output port settings
	public PortCounts getPortCounts() throws TypecheckException {
		return new PortCounts(getNumInputPorts(), getNumOutputPorts());
	}

	// Propose input port schema
	@Override
	public Schema[] getProposedInputSchemas(String mainName) {
		// Proposes exactly one schema, the control port schema built for mainName.
		return new Schema[] { createControlPortSchema(mainName) };
	}
	
	/**
	 * This method must be overridden to return the schema for the control port.
	 */
	protected abstract Schema createControlPortSchema(String mainName);
		
	/**
	 * 	If there is a status port then this returns the source schema for the status port.
	 */
	protected Schema getStatusPortInputTupleSchema() {
		return null;
	}
	
	/**
	 * Override to specify that some or all of the control port fields are optional.
	 */
	protected Set<String> getOptionalControlPortFields() {
		// Returns a new mutable set on each call, so an override can add to the result of super;
		// these four are the fields createConnectParams falls back to properties for when they are
		// absent or null.
		Set<String> optional = new HashSet<String>();
		
		optional.add(EFTL.FIELD_URL);
		optional.add(EFTL.FIELD_CLIENT_ID);
		optional.add(EFTL.FIELD_AUTHENTICATION_KEY);
		optional.add(EFTL.FIELD_USERNAME);
		
		return optional;
	}
	
	/* Typecheck */
	@Override
	public void typecheck() throws TypecheckException
	{
		// The status port object created here is kept, and init later swaps its schema for the
		// runtime output schema.
		requireInputPortCount(getNumInputPorts());
		if (getEnableStatusPort()) {
			statusPort = new StatusPort(getStatusOutputPortNumber(), this, getLogger(), getStatusPortInputTupleSchema(), true, false);
			setOutputSchema(getStatusOutputPortNumber(), statusPort.getSchema());
		}

		// Rejects the one setup with no way to connect: control port off and startup connect off.
		if ( ! getEnableControlPort() && ! getConnectOnStartup() ) {
			throw new Operator.PropertyTypecheckException(this,
					EFTLBeanInfo.CONNECT_ON_STARTUP_PARAMETER_NAME,
					"If the control port is not enabled then connect on startup must be enabled");
		}
		
		if (getEnableControlPort()) {
			// Checks the control input schema against createControlPortSchema; fields in
			// getOptionalControlPortFields may be missing.
			AdapterUtil.validateSchema(
					this, 
					createControlPortSchema(""), 
					getInputSchema(getControlInputPortNumber()), 
					true,
					getControlInputPortNumber(), 
					"Control",
					getOptionalControlPortFields(),
					false,
					null
					);
		}
		
		// Zero passes these checks; only negative values fail.
		if ( connectionTimeout < 0 ) {
			throw new Operator.PropertyTypecheckException(this, "connectionTimeout", "The connection timeout must be a positive number");
		}
		if ( autoReconnectAttempts < 0 ) {
			throw new Operator.PropertyTypecheckException(this, "autoReconnectAttempts", "The auto reconnect attempts must be a positive number");
		}
		if ( autoReconnectMaxDelay < 0 ) {
			throw new Operator.PropertyTypecheckException(this, "autoReconnectMaxDelay", "The auto reconnect max delay must be a positive number");
		}
		
		// A url is required when connecting on startup
		if ( ( (url != null) && (url.length() > 0) ) || ( ! connectOnStartup ) ) {
			// Reached when url is non-empty or startup connect is off. For example, an empty url
			// with connectOnStartup true goes to the else branch and fails with "The url must be
			// set". The trust store is opened and loaded only to prove that the path and password
			// work, and the loaded KeyStore is then discarded.
			try {
				// A blank or whitespace-only path skips loading entirely.
				if ( getTrustStoreFilePath().trim().length() > 0 ) {
					try (FileInputStream is = new FileInputStream(getTrustStoreFilePath().trim())) {
						KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
						keystore.load(is, getTrustStorePassword().toCharArray());
					}
				}
			} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
				throw new Operator.PropertyTypecheckException( this,
						EFTLBeanInfo.TRUST_STORE_PARAMETER_NAME,
						"Error loading trust store: " + getTrustStoreFilePath(),
						e);
			}
			
		} else {
			throw new Operator.PropertyTypecheckException(this, "url", "The url must be set");
		}
	}
	
	public EFTLSharedObject getSharedObject() {
		// Looks up the object registered under a fixed key in the runtime's shared object manager
		// and casts it to EFTLSharedObject.
		return (EFTLSharedObject) this.getRuntimeEnvironment().getSharedObjectManager()
							.getSharedObject("TibcoStreamBaseEFTLSharedObject");
	}


	@Override
	public void init() throws StreamBaseException {
		super.init();
		// Replaces the constructor's logger so that logging follows this operator's logLevel
		// property.
		logger = AdapterUtil.getLogger(this, getLogLevel());
		
		if ( getEnableStatusPort() ) {
			// statusPort is set only by typecheck; here its schema is replaced with the runtime
			// output schema of the status port.
			if ( statusPort != null ) {
				statusPort.setSchema(this.getRuntimeOutputSchema(getStatusOutputPortNumber()));
			}
		}

		// statusPort may still be null when the status port is disabled; the manager is built with
		// whatever value it holds.
		this.logStatusManager = new LogStatusManager (logger, this.statusPort, false);
		
		this.eftlRuntime = createRuntime();
		this.eftlRuntime.init();
	}
	
	protected abstract IEFTLRuntime createRuntime();

	
	/**
	 * Builds a connection parameter object from the tuple contents.
	 */
	protected EFTLConnectParams createConnectParams(Tuple tuple) throws StreamBaseException {
		// A null tuple takes every value from the properties; this covers the startup connect and
		// a resume with no stored command.
		if ( tuple == null ) {
			return new EFTLConnectParams(	getUrl(), 
											getClientIdInternal(), 
											getAuthenticationKey(), 
											getUsername(),
											getConnectionTimeout(), 
											getAutoReconnectAttempts(), 
											getAutoReconnectMaxDelay(), 
											getNotificationToken(),
											getTrustStoreFilePath(),
											getTrustStorePassword()
											);
		}
		
		// Each of these four values comes from the tuple only when the schema has the field and
		// the field is not null; otherwise the property is used. For example, a tuple with url set
		// and clientId null connects to the tuple's url using getClientIdInternal's id. Timeout,
		// reconnect, token and trust store settings always come from properties.
		String connectURL = (tuple.getSchema().hasField(FIELD_URL) && ! tuple.isNull(FIELD_URL)) ? tuple.getString(FIELD_URL) : getUrl();
		String connectClientId = (tuple.getSchema().hasField(FIELD_CLIENT_ID) && ! tuple.isNull(FIELD_CLIENT_ID)) ? tuple.getString(FIELD_CLIENT_ID) : getClientIdInternal();
		String connectAuthenticationKey = (tuple.getSchema().hasField(FIELD_AUTHENTICATION_KEY) && ! tuple.isNull(FIELD_AUTHENTICATION_KEY)) ? tuple.getString(FIELD_AUTHENTICATION_KEY) : getAuthenticationKey();
		String connectUsername = (tuple.getSchema().hasField(FIELD_USERNAME) && ! tuple.isNull(FIELD_USERNAME)) ? tuple.getString(FIELD_USERNAME) : getUsername();
		
		return new EFTLConnectParams(	connectURL, 
										connectClientId, 
										connectAuthenticationKey, 
										connectUsername,
										getConnectionTimeout(), 
										getAutoReconnectAttempts(), 
										getAutoReconnectMaxDelay(), 
										getNotificationToken(),
										getTrustStoreFilePath(),
										getTrustStorePassword()
										);
	}


	/**
	 * Handle the connect command by passing on request to the
	 * runtime code.
	 */
	protected void processConnectCommand(Tuple tuple) throws StreamBaseException {
		// A connect while already connected is reported as an error and leaves connectionTuple
		// unchanged.
		if ( eftlRuntime.isConnected()  ) {
			this.getLogStatusManager().sendLogAndStatusOutput(
					LogLevel.ERROR, 
					LogLevel.ERROR,
					"Control", "", 
					String.format("Already connected"));
			return;
		}
		
		// Stored so that a later resume reconnects with the same tuple overrides.
		connectionTuple = tuple;
		eftlRuntime.connect( createConnectParams(tuple) );
	
		return;
	}
	
	protected void processDisconnectCommand(Tuple tuple) {
		// Disconnecting while not connected is reported as an error and changes nothing.
		if ( ! eftlRuntime.isConnected()  ) {
			this.getLogStatusManager().sendLogAndStatusOutput(
					LogLevel.ERROR, 
					LogLevel.ERROR,
					"Control", "", 
					String.format("Not connected"));
			return;
		}
		eftlRuntime.disconnect();
		// Cleared so a later resume does not reuse the dropped command's overrides.
		connectionTuple = null;
		return;
	}
	
	
	/**
	 * When this returns false, suspend, resume, shutdown and resumed leave the connection alone.
	 */
	protected abstract boolean performSuspendAndResumeConnections();
	
	/**
	 * Set by suspend only when it actually dropped a live connection, so resume reconnects only
	 * what suspend disconnected.
	 */
	protected boolean connectionOnResume = false;
	
	@Override
	public void resume() throws Exception
	{
		super.resume();
		if ( performSuspendAndResumeConnections() ) {
			if ( connectionOnResume ) {
				// connectionTuple is null after a startup connect, so the properties are used.
				// With appendUniqueId on, a new client id is drawn for this reconnect.
				eftlRuntime.connect( createConnectParams(connectionTuple) );
				connectionOnResume = false;
			}
		}
	}
	

	@Override
	public void suspend() throws Exception
	{
		super.suspend();
		if ( performSuspendAndResumeConnections() ) {
			if ( eftlRuntime.isConnected() ) {
				eftlRuntime.disconnect();
				connectionOnResume = true;
			}
		}
	}
	
	
	@Override
	public void shutdown() {
		// Disconnects only under the same subclass opt-in that governs suspend and resume.
		if ( performSuspendAndResumeConnections() ) {
			if ( eftlRuntime.isConnected() ) {
				eftlRuntime.disconnect();
			}
		}
	}
	
	/**
	 * True until the first resumed call; later calls do nothing.
	 */
	protected boolean initialResumed = true;
	
	@Override
	public void resumed() {
		if ( initialResumed ) {
			initialResumed = false;
			if ( performSuspendAndResumeConnections() ) {
				if ( getConnectOnStartup() ) {
					try {
						// Connects with property values only. A failure is logged and sent to the
						// status port rather than thrown, so resumed returns normally.
						eftlRuntime.connect(createConnectParams(null));
					} catch (StreamBaseException e) {
						this.getLogStatusManager().sendLogAndStatusOutput(
								LogLevel.ERROR, 
								LogLevel.ERROR,
								"Connect", "", 
								String.format("Error during startup connect: %s", e.getMessage(), e));
					}
				}
			}
		}
	}
	
	public String getUrl() {
		return url;
	}


	public void setUrl(String url) {
		this.url = url;
	}


	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public boolean getAppendUniqueId() {
		return appendUniqueId;
	}

	public void setAppendUniqueId(boolean appendUniqueId) {
		this.appendUniqueId = appendUniqueId;
	}

	protected String getClientIdInternal() {
		// Each call with appendUniqueId on builds a new id. For example, clientId "abc" gives
		// "abc" followed directly by a random 36-character UUID string, so every connect,
		// including a reconnect on resume, uses a different id.
		if ( getAppendUniqueId()  ) {
			// Generate a unique identifier string;
		    UUID uuid = UUID.randomUUID();
		    return getClientId() + uuid.toString();
		}
		
		return getClientId();
	}
	
	public String getAuthenticationKey() {
		return authenticationKey;
	}


	public void setAuthenticationKey(String authenticationKey) {
		this.authenticationKey = authenticationKey;
	}



	public String getUsername() {
		return username;
	}



	public void setUsername(String username) {
		this.username = username;
	}

	public String getTrustStoreFilePath() {
		return trustStoreFilePath;
	}

	public void setTrustStoreFilePath(String trustStoreFilePath) {
		this.trustStoreFilePath = trustStoreFilePath;
	}

	public String getTrustStorePassword() {
		return trustStorePassword;
	}

	public void setTrustStorePassword(String trustStorePassword) {
		this.trustStorePassword = trustStorePassword;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}



	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}



	public int getAutoReconnectAttempts() {
		return autoReconnectAttempts;
	}



	public void setAutoReconnectAttempts(int autoReconnectAttempts) {
		this.autoReconnectAttempts = autoReconnectAttempts;
	}



	public int getAutoReconnectMaxDelay() {
		return autoReconnectMaxDelay;
	}



	public void setAutoReconnectMaxDelay(int autoReconnectMaxDelay) {
		this.autoReconnectMaxDelay = autoReconnectMaxDelay;
	}



	public String getNotificationToken() {
		return notificationToken;
	}



	public void setNotificationToken(String notificationToken) {
		this.notificationToken = notificationToken;
	}



	public boolean getConnectOnStartup() {
		return connectOnStartup;
	}

	public void setConnectOnStartup(boolean connectOnStartup) {
		this.connectOnStartup = connectOnStartup;
	}
	
	public boolean getEnableControlPort() {
		return enableControlPort;
	}

	public void setEnableControlPort(boolean enableControlPort) {
		this.enableControlPort = enableControlPort;
	}

	
	public boolean getEnableStatusPort() {
		return enableStatusPort;
	}

	public void setEnableStatusPort(boolean enableStatusPort) {
		this.enableStatusPort = enableStatusPort;
	}

	
	public LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Operator.LogLevel level) {
		this.logLevel = level;
	}

	public LogStatusManager getLogStatusManager() {
		return logStatusManager;
	}

}
