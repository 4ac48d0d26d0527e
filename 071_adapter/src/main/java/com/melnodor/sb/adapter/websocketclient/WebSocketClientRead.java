/*
 * Input adapter that opens WebSocket client connections and emits received data as tuples, with
 * optional control and status ports. Typecheck validates the properties and builds the output
 * schema, init fetches runtime schemas and the process-wide SessionSharedObject, and the first
 * resumed call connects to the configured URI when connect at startup is on. Control tuples then
 * connect to or disconnect from a URI. One WebSocketClient is created on the first connect and
 * reused; activeSessions maps each URI to the ID under which its session sits in the shared
 * object.
 */
package com.melnodor.sb.adapter.websocketclient;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.LogStatusManager;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.slf4j.Logger;

/** Read Adapter for a WebSocket Client. */
public class WebSocketClientRead extends InputAdapter implements Parameterizable {
	/**
	 * Names of the control input fields; command values are matched case-insensitively in
	 * processTuple.
	 */
	public static final String COMMAND_FIELD_NAME = "command";
    public static final String COMMAND_TYPE_CONNECT = "connect";
    public static final String COMMAND_TYPE_DISCONNECT = "disconnect";
    public static final String DATA_TYPE_PARAMETER_NAME = "dataType";
        
    public static final String DATA_FIELD_NAME = "data";
    public static final String URI_FIELD_NAME = "uri";
    
    public static final String SESSION_ID_FIELD_NAME = "sessionID";
 
    /**
     * The control port is input 0 and data is output 0; the status port, when enabled, is output
     * 1.
     */
    public static final int CONTROL_INPUT_PORT_NUMBER = 0;
    public static final int OUTPUT_PORT_NUMBER = 0;
    public static final int STATUS_PORT_NUMBER = 1;
	    
    // Data enum for Blob and String
    public static enum ReadDataType {
    	/**
    	 * toString returns this label, which typecheck compares case-insensitively to pick the
    	 * data field type.
    	 */
    	STRING("String"),
    	BLOB("Blob");
    	
    	private String type;
        
        ReadDataType(String type){
    		this.type = type;
    	}
                
    	@Override
    	public String toString() {
    		return this.type;
    	}
    }

    // UI Properties
    private String displayName = "TIBCO StreamBase(R) Read Adapter for WebSocket Client";
    private String shortDisplayName = "WebSocket Client Read";
    private Logger logger;
    private LogLevel logLevel = LogLevel.INFO;
    private String uri;
    private ReadDataType dataType = ReadDataType.STRING;
    private boolean enableControlPort;
    private boolean enableStatusPort;
    private boolean connectAtStartup;
    /**
     * Timeouts in milliseconds, copied onto the client in setupClient; typecheck rejects negative
     * values.
     */
    private int connectTimeoutMS;
    private int idleTimeoutMS;
    private int asyncWriteTimeoutMS;
    
    // Runtime Properties
    private Schema 					controlInputPortSchema = null;
    /**
     * The control fields are resolved in init only when the control port is enabled and stay null
     * otherwise.
     */
    private Field   				controlInputPortCommandField = null;
    private Field   				controlInputPortUriField = null;
    private Schema 					outputPortSchema = null;
    private Field 					outputPortUriField = null;
    private Field   				outputPortDataField = null;
    private Field   				outputPortSessionIDField = null;
    private StatusPort 				statusPort;
    /**
     * When true, setupClient installs a trust manager that accepts any certificate and the key and
     * trust store settings below are not applied.
     */
    private boolean                 trustAllCertificates = false;
    /**
     * Empty strings mean unset: setupClient passes each of these to the SSL factory only when it
     * is not empty.
     */
    private String 					sslKeyStorePath = "";
    private String 					sslKeyStorePassword = "";
    private String 					sslKeyStoreManagerPassword = "";
    private String 					sslTrustStorePath = "";
    private String 					sslTrustStorePassword = "";
    /**
     * True until the first resumed call, so the startup connect runs at most once even if the
     * container resumes again.
     */
    private boolean 				isInit = true;
    /**
     * Maps a URI to the session ID of its connection; connect skips a URI already present, and
     * disconnect looks the ID up here to fetch the session from sessionSharedObject.
     */
    private ConcurrentHashMap<String, String> activeSessions;
    private WebSocketClient 		client;
    /**
     * Process-wide map of session ID to Session, obtained in init.
     */
    private SessionSharedObject 	sessionSharedObject;
    private CallbackManager			callbackManager;
    private LogStatusManager 		logStatusManager;
       
    /** Constructor. */
    public WebSocketClientRead() {
    	super();

        // Logger from the base class, used by typecheck for the status port; init replaces it with
        // one at the configured log level.
        this.logger = this.getLogger();

        // Defines I/O ports full required and optional.
        setPortHints(0, 1);
        
        // UI Properties
        setDisplayName(this.displayName);
        setShortDisplayName(this.shortDisplayName);
        setDisplayDescription("The adapter allows web socket data to flow into the application and send data out on a corrisponding web socket client write adapter.");

        // Set defalts.
        setUri("ws://127.0.0.1:8080");
        setEnableControlPort(false);
        setConnectAtStartup(true);
        setEnableStatusPort(false);
        setAsyncWriteTimeoutMS(10000);
        setConnectTimeoutMS(10000);
        setIdleTimeoutMS(10000);

        // Keeps track of the current sessions.
        this.activeSessions = new ConcurrentHashMap<String, String>();
    }

    
    /**
     * Stops the client if one was ever created; before the first connect the client is null and
     * nothing happens. A stop failure is reported, not rethrown.
     */
    public void shutdown() {
    	try {
            if (this.getClient() == null) {
                return;
            }
            this.getClient().stop();
		} catch (Exception e) {
			this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "shut down", "websocketclient shut down error", e.getMessage());
		}
    }
    
    /**
     * Parameterizable implementation
     */
    public String[] getSearchKeywords() {
        return new String[] { "web", "input", "websocket", "socket"};
    }
    
    public PortCounts getPortCounts() throws TypecheckException {
        // Inputs are 1 with the control port, else 0. Outputs are the data port plus the status
        // port, so 2 when status is enabled and 1 otherwise.
        return new PortCounts(this.isEnableControlPort()? 1 : 0, this.isEnableStatusPort()? 2 : 1);
    }
    
    public void typecheck() throws PropertyTypecheckException, TypecheckException {
        // Checks the input count before reading the control schema, so getInputSchema is called
        // only when port 0 exists.
        this.requireInputPortCount(this.enableControlPort  ? 1 : 0);
        
        if (this.enableControlPort) {
        	this.controlInputPortSchema = this.getInputSchema(CONTROL_INPUT_PORT_NUMBER);
        }
    	
        // The isEnableControlPort test comes first, so the schema, which is unset when the control
        // port is off, is never read in that case.
        if (this.isEnableControlPort() && !this.controlInputPortSchema.hasField(COMMAND_FIELD_NAME)){
            throw new TypecheckException("The " + COMMAND_FIELD_NAME + " field must exist in the input tuple");
        }
        
        if (this.isEnableControlPort() && !this.controlInputPortSchema.hasField(URI_FIELD_NAME)){
            throw new TypecheckException("The " + URI_FIELD_NAME + " field must exist in the input tuple");
        }

        // These rules keep at least one way to connect: with the control port off the URI property
        // must be set, connect at startup also needs a URI, and turning connect at startup off
        // requires the control port.
        if (!this.isEnableControlPort() && Util.isEmpty(this.uri)) {
            throw new PropertyTypecheckException(this, "enableControlPort", "A URI must be specified when the control port is disabled");
        }
        
        if (this.isConnectAtStartup() && Util.isEmpty(this.uri)) {
            throw new PropertyTypecheckException(this, "connectAtStartup", "A URI must be specified when connect at startup is disabled");
        }
        
        if (!this.isConnectAtStartup() && !this.isEnableControlPort()) {
            throw new PropertyTypecheckException(this, "enableControlPort", "Must enable control port if connect at startup is off");
        }

        // Zero is accepted for each timeout; only negative values fail.
        if (this.getIdleTimeoutMS() < 0) {
            throw new PropertyTypecheckException(this, "idleTimeoutMS", "The idle timeout must be greater than or equal to 0");
        }

        if (this.getConnectTimeoutMS() < 0) {
            throw new PropertyTypecheckException(this, "connectTimeoutMS", "The connect timeout must be greater than or equal to 0");
        }

        if (this.getAsyncWriteTimeoutMS() < 0) {
            throw new PropertyTypecheckException(this, "asyncWriteTimeoutMS", "The write timeout must be greater than or equal to 0");
        }
        
        // Sets the uri output schema.
    	this.outputPortUriField = new Field(URI_FIELD_NAME, CompleteDataType.forString());
    	
    	// Set the sessionID output schema.
    	this.outputPortSessionIDField = new Field(SESSION_ID_FIELD_NAME, CompleteDataType.forString());
        
    	// Sets the data output schema.
    	if (this.dataType.toString().equalsIgnoreCase(ReadDataType.STRING.toString()))	{
    		// The data field type follows dataType: STRING gives a string field, BLOB a blob
    		// field.
    		this.outputPortDataField = new Field(DATA_FIELD_NAME, CompleteDataType.forString());
    	} else if (this.dataType.toString().equalsIgnoreCase(ReadDataType.BLOB.toString())) {
    		this.outputPortDataField = new Field(DATA_FIELD_NAME, CompleteDataType.forBlob());
    	}
    	
    	// Field order on the data output is uri, sessionID, data.
    	Schema outputPortSchema = new Schema("", new Field[] { this.outputPortUriField, this.outputPortSessionIDField, this.outputPortDataField });
        
    	setOutputSchema(OUTPUT_PORT_NUMBER, outputPortSchema);
    	
    	//-- Status Port --//
        if (this.isEnableStatusPort()) {
            // statusPort is only created here, so it stays null when the status port is disabled
            // and LogStatusManager receives null in init.
            this.statusPort = new StatusPort(STATUS_PORT_NUMBER, this, this.logger, null, true, true);
            setOutputSchema(STATUS_PORT_NUMBER, this.statusPort.getSchema());
        }      
    }
    
    /**
     * Runs after typecheck; it finds or registers the shared session map, resolves runtime schemas
     * and builds the callback and log helpers that connect and processTuple rely on.
     */
    public void init() throws StreamBaseException {
        super.init();
        
        // Registers the session map only if none exists yet, so every adapter using the key shares
        // one map; the fetch below returns whichever instance is registered.
        if (this.getRuntimeEnvironment().getSharedObjectManager().getSharedObject(SessionSharedObject.SESSION_SHARED_OBJECT_KEY) == null) {
        	this.getRuntimeEnvironment().getSharedObjectManager().registerSharedObject(SessionSharedObject.SESSION_SHARED_OBJECT_KEY, new SessionSharedObject());
        }
        
        this.sessionSharedObject = (SessionSharedObject)this.getRuntimeEnvironment().getSharedObjectManager().getSharedObject(SessionSharedObject.SESSION_SHARED_OBJECT_KEY);
        // Replaces the constructor's logger with one at the configured level, before
        // logStatusManager captures it.
        this.logger = AdapterUtil.getLogger(this, this.getLogLevel());
    	
        if (this.isEnableControlPort()) {
        	// Set the control port schema and fields.
        	this.controlInputPortSchema = getRuntimeInputSchema(CONTROL_INPUT_PORT_NUMBER);
	    	// Resolved once here so processTuple can read each control tuple by field without name
	    	// lookups.
	    	this.controlInputPortCommandField = this.controlInputPortSchema.getField(COMMAND_FIELD_NAME);
	    	this.controlInputPortUriField = this.controlInputPortSchema.getField(URI_FIELD_NAME);		    	
        }
        
    	// Set the output schema.
    	this.outputPortSchema = getRuntimeOutputSchema(OUTPUT_PORT_NUMBER);
    	
    	// Create the callbacks.
    	this.callbackManager = new CallbackManager(this);
    	    	
    	// Prints logs prefixed with a label to the port.
    	this.logStatusManager = new LogStatusManager(this.logger, this.statusPort, true);
    }
    
    /**
     * Builds a new client for the given URI. A URI containing wss gets an SslContextFactory
     * configured from either the trust-all flag or the key and trust store properties, with the
     * listed cipher suites excluded; any other URI gets a plain client. The timeouts are applied
     * in both cases.
     */
    private void setupClient(String uri) {
    	// Check for secure web socket client.
    	if (uri.contains("wss")) {
			// Configure the SSL Context Factory.
			SslContextFactory sslContextFactory = new SslContextFactory();
			
			// Set info based on selection.
			if (this.getTrustAllCertificates()){
				try {
				    // On either checked exception below, the factory keeps its default context and
				    // the client is still built.
				    SSLContext sc = SSLContext.getInstance("SSL");
				        
				    // Defines an implementaion of javax.net.ssl.X509TrustManager that accepts every certificate.
				    TrustManager[] tma = { new X509TrustManager() {
				              // getAcceptedIssuers returns null and both check methods return
				              // normally, so no certificate chain is rejected.
				              public X509Certificate[] getAcceptedIssuers() {
				                  return null;
				              }
				              
				              public void checkClientTrusted(X509Certificate[] certs, String authType) {
				              }
				              
				              public void checkServerTrusted(X509Certificate[] certs, String authType) {
				              }
				           }
				        };
				        
				    // Initialize the SSLContext to work with our trust managers.
				    sc.init(null, tma, null);
				    sslContextFactory.setSslContext(sc);
				} catch (KeyManagementException e) {
					// Do nothing.
				} catch (NoSuchAlgorithmException e) {
					// Do nothing.
				}
			} else {
				// KeyStore Path
				if (!Util.isEmpty(this.getSslKeyStorePath())) {
					sslContextFactory.setKeyStorePath(this.getSslKeyStorePath());
				}
				
				// KeyStore Password
				if (!Util.isEmpty(this.getSslKeyStorePassword())) {
					sslContextFactory.setKeyStorePassword(this.getSslKeyStorePassword());
				}

				// KeyStore Manager Password
				if (!Util.isEmpty(this.getSslKeyStoreManagerPassword())) {
					sslContextFactory.setKeyManagerPassword(this.getSslKeyStoreManagerPassword());
				}

				// TrustStore Path
				if (!Util.isEmpty(this.getSslTrustStorePath())) {
					sslContextFactory.setTrustStorePath(this.getSslTrustStorePath());
				}

				// TrustStore Password
				if (!Util.isEmpty(this.getSslTrustStorePassword())) {
					sslContextFactory.setTrustStorePassword(this.getSslTrustStorePassword());
				}
			}
			
			// Set which cipher suites will be excluded.
			String[] excludeCipherSuites = {
					"SSL_RSA_WITH_DES_CBC_SHA",
					"SSL_DHE_RSA_WITH_DES_CBC_SHA",
					"SSL_DHE_DSS_WITH_DES_CBC_SHA",
					"SSL_RSA_EXPORT_WITH_RC4_40_MD5",
					"SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
					"SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
					"SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA"
					};

			// Applied after whichever trust branch ran.
			sslContextFactory.setExcludeCipherSuites(excludeCipherSuites);
			
			client = new WebSocketClient(sslContextFactory);
    	} else {
        	client = new WebSocketClient();
    	}
    	
    	// Apply the configured timeouts.
    	this.getClient().setConnectTimeout(this.connectTimeoutMS);
    	// The async write and idle timeouts come from the same validated millisecond properties as
    	// the connect timeout above.
    	this.getClient().setAsyncWriteTimeout(this.asyncWriteTimeoutMS);
    	this.getClient().setMaxIdleTimeout(this.idleTimeoutMS);
    }
      
    /**
     * Only the first resume triggers the startup connect; isInit is cleared before connecting, so
     * a failed connect is not retried on later resumes.
     */
    public void resumed() {
    	if (this.isInit) {
    		this.isInit = false;
    		
    		if (this.isConnectAtStartup()) {
    			this.connect(this.uri);
    		}
    	}
    }
    
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        String 	cmd = "";
        String 	newUri = "";
        
        // Use a placeholder command when the command field is null.
        cmd = tuple.isNull(this.controlInputPortCommandField) ? "bad cmd" : tuple.getString(this.controlInputPortCommandField);
                					    						
    	// Use the tuple's uri if present and not null, otherwise fall back to the configured uri.
    	newUri = tuple.getSchema().hasField(this.controlInputPortUriField.getName()) && !tuple.isNull(this.controlInputPortUriField) ? tuple.getString(this.controlInputPortUriField) : this.getUri();
                                	
    	// Make sure we have a valid uri path.
    	if (Util.isEmpty(newUri)) {
    		// When both the tuple and the property give an empty URI, the error is reported and
    		// the tuple dropped before any command runs.
    		this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "uri", newUri, "Error cannot recognize uri: " + newUri);
    		return;
    	}
    	
        if (cmd.equalsIgnoreCase(COMMAND_TYPE_CONNECT)) {
        	this.connect(newUri);
        } else if (cmd.equalsIgnoreCase(COMMAND_TYPE_DISCONNECT)) {     	
    		try {
            	// Disconnect acts only on a URI with an entry in activeSessions; an unknown URI is
            	// ignored without a message, and the entry is not removed here.
            	if (this.activeSessions.containsKey(newUri)) {
	        		this.sessionSharedObject.get(this.activeSessions.get(newUri)).disconnect();	
	        		this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "disconnect", "client", "client disconnected");
            	}
			} catch (Exception e) {
				this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "cmd", cmd, "Error cannot execute command: " + cmd + " " + e.getMessage(), e);
			}
        } else {
            this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "command not recognized", cmd, "Error cannot execute command: " + cmd);
        }
    }
        
    /**
     * Starts the client if none exists or it is not started, then opens a connection unless
     * activeSessions already holds the URI. The client's SSL setup comes from the URI of the
     * connect that created it, and later calls reuse that client whatever their scheme. Start and
     * connect failures are caught separately, so a start failure still lets the connect attempt
     * run.
     */
    private void connect(String uriPath) {
    	try {
        	if (this.getClient() == null || !this.getClient().isStarted()) {
        		this.setupClient(uriPath);
        		this.getClient().start();
        	}
		} catch (Exception e) {
			this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "start", "start", "Erro web socket client cannot start: " + e.getMessage(), e);
		}
    	
    	try {
    		if (!this.activeSessions.containsKey(uriPath)) {
		        // The socket receives this adapter, the URI, the output schema and the shared
		        // session map. Jetty's connect returns a future that is not awaited here, so a
		        // handshake that fails later is not caught by this try block.
		        this.getClient().connect(new WebSocketClientSocket(this, uriPath, this.outputPortSchema, this.sessionSharedObject), new URI(uriPath), new ClientUpgradeRequest());
    		}
     	} catch (Exception e) {
			this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Connect", uriPath, "Error trying to connect: " + e.getMessage(), e);
        }
    }
    
    // Accessors
    public Logger getLogger() {
		return logger;
	}

    public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
	
	public int getConnectTimeoutMS() {
		return connectTimeoutMS;
	}

	public void setConnectTimeoutMS(int connectTimeoutMS) {
		this.connectTimeoutMS = connectTimeoutMS;
	}

	public int getIdleTimeoutMS() {
		return idleTimeoutMS;
	}

	public void setIdleTimeoutMS(int idleTimeoutMS) {
		this.idleTimeoutMS = idleTimeoutMS;
	}

	public int getAsyncWriteTimeoutMS() {
		return asyncWriteTimeoutMS;
	}

	public void setAsyncWriteTimeoutMS(int asyncWriteTimeoutMS) {
		this.asyncWriteTimeoutMS = asyncWriteTimeoutMS;
	}
	
	public ReadDataType getDataType() {
		return dataType;
	}

	public void setDataType(ReadDataType dataType) {
		this.dataType = dataType;
	}

	public boolean isEnableControlPort() {
		return enableControlPort;
	}

	public void setEnableControlPort(boolean enableControlPort) {
		this.enableControlPort = enableControlPort;
	}

	public boolean isEnableStatusPort() {
		return enableStatusPort;
	}

	public void setEnableStatusPort(boolean enableStatusPort) {
		this.enableStatusPort = enableStatusPort;
	}

	public boolean isConnectAtStartup() {
		return connectAtStartup;
	}

	public boolean shouldEnableConnectAtStartup() {
		return this.enableControlPort;
	}

	public void setConnectAtStartup(boolean connect) {
		this.connectAtStartup = connect;
	}
		
	public CallbackManager getCallbackManager() {
		return this.callbackManager;
	}
	
	/**
	 * Stores the URI and session ID of a connection; the ID must match the key used in
	 * sessionSharedObject for disconnect to find the session.
	 */
	public void addSession(String sessionUri, String sessionID) {
		this.activeSessions.put(sessionUri, sessionID);
	}
	
	public String getSessionID(String sessionUri) {
		return this.activeSessions.get(sessionUri);
	}
	
	/**
	 * Removing the URI lets a later connect open a new session for it.
	 */
	public void removeSession(String sessionUri) {
		this.activeSessions.remove(sessionUri);
	}
		
	public LogStatusManager getLogStatusManager() {
		return this.logStatusManager;
	}

	public boolean getTrustAllCertificates() {
		return trustAllCertificates;
	}

	public void setTrustAllCertificates(boolean trustAllCertificates) {
		this.trustAllCertificates = trustAllCertificates;
	}

	public String getSslKeyStorePath() {
		return sslKeyStorePath;
	}

	public void setSslKeyStorePath(String sslKeyStorePath) {
		this.sslKeyStorePath = sslKeyStorePath;
	}

	public String getSslKeyStorePassword() {
		return sslKeyStorePassword;
	}

	public void setSslKeyStorePassword(String sslKeyStorePassword) {
		this.sslKeyStorePassword = sslKeyStorePassword;
	}

	public String getSslKeyStoreManagerPassword() {
		return sslKeyStoreManagerPassword;
	}

	public void setSslKeyStoreManagerPassword(String sslKeyStoreManagerPassword) {
		this.sslKeyStoreManagerPassword = sslKeyStoreManagerPassword;
	}

	public String getSslTrustStorePath() {
		return sslTrustStorePath;
	}

	public void setSslTrustStorePath(String sslTrustStorePath) {
		this.sslTrustStorePath = sslTrustStorePath;
	}

	public String getSslTrustStorePassword() {
		return sslTrustStorePassword;
	}

	public void setSslTrustStorePassword(String sslTrustStorePassword) {
		this.sslTrustStorePassword = sslTrustStorePassword;
	}

	/**
	 * Null until the first connect calls setupClient.
	 */
	public WebSocketClient getClient() {
		return this.client;
	}

}
