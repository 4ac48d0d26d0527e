package com.melnodor.sb.adapter.etp;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.dotnet.DotNETBase;
import com.melnodor.sb.util.security.SBDecipher;
import com.melnodor.sb.util.security.SBDecipherFactory;

import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.w3c.dom.NodeList;

/**
 * Common base for the ETP operators. The Java side reads the server definition and hands its
 * settings to the .NET class named by getDotNETClassName, which fetches each one by name through
 * getParameterAsString.
 */
public abstract class ETPBase extends DotNETBase implements Parameterizable {
	// configuration values

	protected static final int INPUT_DATA_PORT_NUMBER = 0;

	protected static final int DATA_PORT_NUMBER = 0;

	protected Operator.LogLevel logLevel = Operator.LogLevel.INFO;

	protected String etpServerID = ""; // not a .NET property, handled internally

	protected boolean connectOnStartup = false; // control operator only

	// these are read in from the server definition section of configuration
	protected String etpServerURL = "";

	protected String etpUser = "";

	protected String etpPassword = "";

	protected String etpProxyHost = "";

	protected int etpProxyPort = 0;

	protected String etpProxyUser = "";

	protected String etpProxyPassword = "";

	protected int etpNumRetries;

	protected int etpRetryIntervalMs;

	public Schema statusSchema;

	public ETPConfigurationMgr configMgr = null;

	public Logger logger;
	
	protected AdapterConfigurationMgr.Section serverSection;


	/**
	 * The abstract getters run here, before the subclass constructor body, so overrides must not
	 * depend on subclass instance fields. The shown overrides return static constants.
	 */
	public ETPBase() {
		this.assemblyName = "ETPAdapter.dll";

		this.assemblies.add("ETP.DevKit.dll");
		this.assemblies.add("ETP.Messages.dll");
		this.assemblies.add("Avro.dll");
		this.assemblies.add("log4net.dll");
		this.assemblies.add("Newtonsoft.Json.dll");
		this.assemblies.add("SuperSocket.ClientEngine.dll");
		this.assemblies.add("SuperSocket.Common.dll");
		this.assemblies.add("SuperSocket.SocketBase.dll");
		this.assemblies.add("SuperSocket.SocketEngine.dll");
		this.assemblies.add("SuperWebSocket.dll");
		this.assemblies.add("WebSocket4Net.dll");

		this.className = this.getDotNETClassName();

		// These are default hints; each subclass sets its own after calling super().
		this.setPortHints(1, 1); // inputports, outputports

		this.setShortDisplayName(getETPShortDisplayName());
		this.setDisplayName(getETPDisplayName());

		this.logger = getLogger();
	}

	abstract public String getETPShortDisplayName();

	abstract public String getETPDisplayName();

	abstract public String getDotNETClassName();

	/**
	 * Specify the number of input ports and output ports when getOutputPortCount() is called.
	 */
	public PortCounts getPortCounts() throws TypecheckException {
		// Every shown subclass overrides this. ETPControl has only a status output; the others
		// have a data output and a status output.
		return new PortCounts(1, 2);
	}

	/**
	 * Creates the schema proposed for the command input port.
	 */
	protected abstract Schema createCommandPortSchema(String mainName);

	/**
	 * This is called when an operator is dropped on the canvas or when its ports are changed. The returned schemas are then used
	 * when connecting input and output arcs.
	 */
	public Schema[] getProposedInputSchemas(String mainName) {
		return new Schema[] { createCommandPortSchema(mainName), };
	}


	/**
	 * This is called when the application is deployed. Checks the input schemas and reads the ETP server definition
	 * from the adapter configuration.
	 */
	public void typecheck() throws TypecheckException {
		typecheckDataInputSchema();
		typecheckControlInputSchema();

		// obtain the XML from within the application (only)
		NodeList settingsXML = null;
		try {
			settingsXML = getOperatorConfigurationAccessor().getConfigurationBlocksAsXML("adapter-configuration[@name='etp']");
		} catch (XPathExpressionException xpee) {
			throw new TypecheckException("Error parsing <adapter-configuration name='etp'> section", xpee);
		}
		// An empty result is an error, because without an etp section there is no server
		// definition to look up.
		if (settingsXML.getLength() == 0) {
			throw new TypecheckException("Expected at least one <adapter-configuration name='etp'> section to be present under <adapter-configurations>");
		}
		configMgr = new ETPConfigurationMgr();
		try {
			configMgr.init(settingsXML);
		} catch (Exception e) {
			throw new TypecheckException("Error reading configuration settings", e);
		}
		
		// get the server definition
		serverSection = configMgr.getServerDefinition(getEtpServerID());
		// This is also null when no definition has a matching id. The id comparison ignores case.
		if(serverSection==null)
			throw new TypecheckException(String.format("Server %s not configured",getEtpServerID()));
		
		// there must at least be a server URL
		{
			// Once this check passes, etpServerURL is non-null in init.
			String url = serverSection.getValAsString(ETPConfigurationMgr.TAG_URL);
			if (null == url) {
				throw new TypecheckException(String.format("Expected a setting for %s in server definition %s", ETPConfigurationMgr.TAG_URL,serverSection.name));
			}
		}
	}

	protected void typecheckDataInputSchema() throws TypecheckException {

	}

	protected void typecheckControlInputSchema() throws TypecheckException {

	}

	/*
	 * Reads the server definition settings into member variables, then initializes the .NET side.
	 */
	@Override
	public void init() throws StreamBaseException {

		// pass all the parameters to .net
		etpServerURL = serverSection.getValAsString(ETPConfigurationMgr.TAG_URL);
		// Like the URL, these values come from serverSection, which typecheck sets, so init must
		// follow a successful typecheck. A missing proxy port defaults to 0; missing retry
		// settings default to 5 retries and 10000 ms.
		etpUser = serverSection.getValAsString(ETPConfigurationMgr.TAG_USERNAME);
		etpPassword = serverSection.getValAsString(ETPConfigurationMgr.TAG_PWD);
		etpProxyHost = serverSection.getValAsString(ETPConfigurationMgr.TAG_PROXYHOST);
		etpProxyPort = serverSection.getValAsInt(ETPConfigurationMgr.TAG_PROXYPORT,0);
		etpProxyUser = serverSection.getValAsString(ETPConfigurationMgr.TAG_PROXYUSERNAME);
		etpProxyPassword = serverSection.getValAsString(ETPConfigurationMgr.TAG_PROXYPWD);
		etpNumRetries = serverSection.getValAsInt(ETPConfigurationMgr.TAG_NUMRETRIES, ETPConfigurationMgr.CFG_DEFAULT_NUM_RETRIES);
		etpRetryIntervalMs = serverSection.getValAsInt(ETPConfigurationMgr.TAG_RETRYINTERVAL, ETPConfigurationMgr.CFG_DEFAULT_RETRY_INTERVAL);

		// This must run before super.init, because super.init posts the fields to .NET.
		etpPassword=decipherPwd(etpPassword);
		
		// hold on to a copy of the status schema
		this.statusSchema = getRuntimeOutputSchema(getStatusPort());

		super.init(); // post the above variables to the .net client and init the one on that end

	}

	protected boolean isCommandFieldRequired() {
		return false;
	}

	/*
	 * Returns the value of a named parameter for the .NET side.
	 * 
	 * Values are read on each call, so changes made at runtime are picked up.
	 */
	public String getParameterAsString(String paramName) {

		// An unknown parameter name returns an empty string. A password can return null, because
		// decipherPwd turns a blank value into null.
		String res = "";
		if (paramName.equals("etpServerID")) {
			res = getEtpServerID();
		} else if (paramName.equals("connectOnStartup")) {
			// Booleans and ints are passed as their String.valueOf text, e.g. "true" or "10000".
			res = String.valueOf(getConnectOnStartup());
		} else if (paramName.equals(ETPConfigurationMgr.TAG_URL)) {
			res = etpServerURL;
		} else if (paramName.equals(ETPConfigurationMgr.TAG_USERNAME)) {
			res = etpUser;
		} else if (paramName.equals(ETPConfigurationMgr.TAG_PWD)) {
			res = etpPassword;
		} else if (paramName.equals(ETPConfigurationMgr.TAG_PROXYHOST)) {
			res = etpProxyHost;
		} else if (paramName.equals(ETPConfigurationMgr.TAG_PROXYPORT)) {
			res = String.valueOf(etpProxyPort);
		} else if (paramName.equals(ETPConfigurationMgr.TAG_PROXYUSERNAME)) {
			res = etpProxyUser;
		} else if (paramName.equals(ETPConfigurationMgr.TAG_PROXYPWD)) {
			res = etpProxyPassword;
		} else if (paramName.equals(ETPConfigurationMgr.TAG_NUMRETRIES)) {
			res = String.valueOf(etpNumRetries);
		} else if (paramName.equals(ETPConfigurationMgr.TAG_RETRYINTERVAL)) {
			res = String.valueOf(etpRetryIntervalMs);
		}
		
		if(logger.isDebugEnabled()) {
			// never write passwords to the log
			boolean secret = paramName.equals(ETPConfigurationMgr.TAG_PWD) || paramName.equals(ETPConfigurationMgr.TAG_PROXYPWD);
			logger.debug("GetStringParam(" + paramName + ") = " + (secret ? "****" : res));
		}
		return res;

	}

	/**
	 * A null or blank input returns null. A value starting with "#!" is decrypted with the default
	 * cipher. If decryption fails, a warning is logged and the value comes back unchanged, prefix
	 * included. Any other value is returned as is.
	 */
	private final String decipherPwd(String val) {

		if (val == null || val.trim().isEmpty())
			return null;

		if (val.startsWith("#!")) {
			// we have an encrypted password, so we should decrypt.
			try {
				SBDecipher cipher = SBDecipherFactory.makeDefaultCipher();
				val=cipher.getClearText(val);
			} catch (StreamBaseException e) {
				logger.warn("Error decoding secret phrase",e);
			}
		}

		return val;
	}
	
	/**
	 * Index of the output port that carries status tuples. Subclasses whose port 0 carries data
	 * override it.
	 */
	public int getStatusPort() {
		return 0;
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// Standard set/get functions for our non-dotnet properties

	public String getEtpServerID() {
		return etpServerID;
	}

	public void setEtpServerID(String val) {
		this.etpServerID = val;
	}


	public boolean getConnectOnStartup() {
		return connectOnStartup;
	}

	public void setConnectOnStartup(boolean val) {
		this.connectOnStartup = val;
	}

	public Operator.LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Operator.LogLevel logLevel) {
		this.logLevel = logLevel;
	}


}
