/*
 * Holds the settings for the webstreams web server, starting from built-in defaults and optionally
 * overriding them from the operator's adapter configuration. setupValuesFromConfig fetches the XML
 * blocks for the webstreams adapter, parses them with AdapterConfigurationMgr and copies values
 * from the first webstreams section into the fields. The getters then expose the result. No other
 * method assigns the fields, so callers must run setupValuesFromConfig before reading the getters
 * if they want configured values rather than defaults.
 */
package com.melnodor.sb.adapter.webserver.streams;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;
import com.melnodor.sb.operator.Operator;

import java.util.Iterator;

import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.w3c.dom.NodeList;

public class WebStreamsConfig {

	private boolean	enabled = true;
	private int		port = 10090;
	private int		idleTimeoutMS = 30000;
	private int		outputBufferSize = 32768;
	private int		requestHeaderSize = 8192;
	private int		responseHeaderSize = 8192;
	private boolean	sendServerVersion = true;
	private boolean	sendDateHeader = false;
	/**
	 * The -1 defaults here and below are passed through unchanged when no setting is given; the
	 * code that reads the getters decides what they mean.
	 */
	private int		acceptorThreads = -1;
	private int		selectorThreads = -1;
	private boolean	reuseAddress = true;
	private int		lingerTime = -1;
	private int		securePort = -1;
	/**
	 * The SSL strings stay empty unless the webstreams section supplies them.
	 */
	private String	sslKeyStorePath = "";
	private String	sslKeyStorePassword = "";
	private String	sslKeyStoreManagerPassword = "";
	private String	sslTrustStorePath = "";
	private String	sslTrustStorePassword = "";

	private int		webSocketAsyncWriteTimeoutMS = 5000;
	/**
	 * A default of 0 is kept as is; nothing here treats it specially.
	 */
	private int		webSocketIdleTimeoutMS = 0;
	
	/**
	 * One comma-separated string; splitting it into separate types is left to the caller.
	 */
	private String	GZipMimeTypes = "text/html,text/plain,text/xml,application/xhtml+xml,text/css,application/javascript,text/javascript,image/svg+xml";

	
	public boolean getEnabled() { return enabled; }
	public int getPort() { return port; }
	public int getIdleTimeoutMS() { return idleTimeoutMS; }
	public int getOutputBufferSize() { return outputBufferSize; }
	public int getRequestHeaderSize() { return requestHeaderSize; }
	public int getResponseHeaderSize() { return responseHeaderSize; }
	public boolean getSendServerVersion() { return sendServerVersion; }
	public boolean getSendDateHeader() { return sendDateHeader; }
	public int getAcceptorThreads() { return acceptorThreads; }
	public int getSelectorThreads() { return selectorThreads; }
	public boolean getReuseAddress() { return reuseAddress; }
	public int getLingerTime() { return lingerTime; }
	public int getSecurePort() { return securePort; }
	public String getSSLKeyStorePath() { return sslKeyStorePath; }
	public String getSSLKeyStorePassword() { return sslKeyStorePassword; }
	public String getSSLKeyStoreManagerPassword() { return sslKeyStoreManagerPassword; }
	public String getSSLTrustStorePath() { return sslTrustStorePath; }
	public String getSSLTrustStorePassword() { return sslTrustStorePassword; }
	public int getWebSocketAsyncWriteTimeoutMS() { return webSocketAsyncWriteTimeoutMS; }
	public int getWebSocketIdleTimeoutMS() { return webSocketIdleTimeoutMS; }
	public String getGZipMimeTypes() { return this.GZipMimeTypes; }

	/**
	 * Each lookup passes the field's current value as its fallback, so keys missing from the
	 * section leave that field unchanged. Any early return leaves every field as it was.
	 */
	public void setupValuesFromConfig(Operator op, Logger logger) throws StreamBaseException {

		NodeList settingsXML = null;

		try {
			// The XPath selects adapter-configuration elements whose name attribute is webstreams;
			// an invalid expression is swallowed and settingsXML stays null.
			settingsXML = op.getOperatorConfigurationAccessor().getConfigurationBlocksAsXML("adapter-configuration[@name='webstreams']");
		} catch (XPathExpressionException e) { } // OK if this is not found just keep it null

		// A null result and an empty node list are both treated as having no configuration.
		if (settingsXML == null || settingsXML.getLength() == 0) {
			logger.info("No webstreams config found so using default config");
			return;
		}

		AdapterConfigurationMgr adapterConfigurationManager = new AdapterConfigurationMgr();

		AdapterConfigurationMgr.Section adapterConfigurationSectionObject = null;

		try {
			// Any exception from parsing is logged with its stack trace and not rethrown, so a
			// malformed block leaves the defaults in place.
			adapterConfigurationSectionObject = adapterConfigurationManager.init(settingsXML);
		} catch (Exception e) {
			logger.error("webstreams config failed to load settings: {}", e.getMessage(), e);
			return;
		}

		if (adapterConfigurationSectionObject == null)
			return;

		AdapterConfigurationMgr.Section webStreamsSectionObject = null;

		// only the first 'webstreams' section is used
		Iterator<AdapterConfigurationMgr.Section> iter = adapterConfigurationSectionObject.getSections("webstreams").iterator();
		// Additional webstreams sections after the first are ignored.
		if (iter.hasNext())
			webStreamsSectionObject = iter.next();

		if (webStreamsSectionObject == null) {
			logger.info("No webstreams config found so using default config");
			return;
		}

		//Set local values based on 'webstreams' values from the underlying XML
		this.enabled = webStreamsSectionObject.getValAsBool("Enabled", this.enabled);		

		this.port = webStreamsSectionObject.getValAsInt("Port", this.port);
		// securePort stays -1 unless SecurePort is present in the section.
		this.securePort = webStreamsSectionObject.getValAsInt("SecurePort", this.securePort);
		this.idleTimeoutMS = webStreamsSectionObject.getValAsInt("IdleTimeoutMS", this.idleTimeoutMS);
		this.outputBufferSize = webStreamsSectionObject.getValAsInt("OutputBufferSize", this.outputBufferSize);
		this.requestHeaderSize = webStreamsSectionObject.getValAsInt("RequestHeaderSize", this.requestHeaderSize);
		this.responseHeaderSize = webStreamsSectionObject.getValAsInt("ResponseHeaderSize", this.responseHeaderSize);
		this.acceptorThreads = webStreamsSectionObject.getValAsInt("AcceptorThreads", this.acceptorThreads);
		// The thread counts are copied without range checks, so configured values reach the server
		// settings as given.
		this.selectorThreads =  webStreamsSectionObject.getValAsInt("SelectorThreads", this.selectorThreads);
		this.reuseAddress = webStreamsSectionObject.getValAsBool("ReuseAddress", this.reuseAddress);
		this.lingerTime = webStreamsSectionObject.getValAsInt("LingerTime", this.lingerTime);

		// The WebSocket timeouts follow the same rule: the configured value or else the default
		// above.
		this.webSocketAsyncWriteTimeoutMS = webStreamsSectionObject.getValAsInt("WebSocketAsyncWriteTimeoutMS", this.webSocketAsyncWriteTimeoutMS);
		this.webSocketIdleTimeoutMS = webStreamsSectionObject.getValAsInt("WebSocketIdleTimeoutMS", this.webSocketIdleTimeoutMS);
		this.sendServerVersion = webStreamsSectionObject.getValAsBool("SendServerVersion", this.sendServerVersion);
		this.sendDateHeader = webStreamsSectionObject.getValAsBool("SendDateHeader", this.sendDateHeader);

		// A configured value replaces the whole default list rather than adding to it.
		this.GZipMimeTypes = webStreamsSectionObject.getValAsString("GZipMimeTypes", this.GZipMimeTypes);

		// TODO: should encrypt the passwords here

		this.sslKeyStorePath = webStreamsSectionObject.getValAsString("SSLKeyStorePath", this.sslKeyStorePath);
		// Passwords are stored exactly as read and the getters return them unchanged.
		this.sslKeyStorePassword = webStreamsSectionObject.getValAsString("SSLKeyStorePassword", this.sslKeyStorePassword);
		this.sslKeyStoreManagerPassword = webStreamsSectionObject.getValAsString("SSLKeyStoreManagerPassword", this.sslKeyStoreManagerPassword);
		this.sslTrustStorePath = webStreamsSectionObject.getValAsString("SSLTrustStorePath", this.sslTrustStorePath);
		// The trust store settings are read independently of the key store, so either can be set
		// without the other.
		this.sslTrustStorePassword = webStreamsSectionObject.getValAsString("SSLTrustStorePassword", this.sslTrustStorePassword);
	}

}
