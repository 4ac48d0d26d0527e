/*
 * Turns the adapter's XML configuration section into plain config objects: a table of named
 * timestamp formats, a set of global defaults, and a map of JMS server settings, each holding an
 * optional default destination plus named destinations. open drives the flow. read evaluates XPath
 * against the section's first node in a fixed order: log level, timestamp formats, defaults, then
 * servers. Within each server, the default destination is read before the named destinations. Each
 * setting is taken from the most specific place that gives it: the element's own attribute, then
 * server or default-destination values, then global defaults, then the constants declared here.
 * validate then checks ranges and, at run time only, whether configured classes load; getters
 * expose the results, including the live maps.
 */
package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.jms.common.Util;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ConfigurationFileReader {
	/** XPath instance used by methods in this class */
	private XPath xpath = XPathFactory.newInstance().newXPath();
	
	/**
	 * Supplied by the constructor and used for every warning and error, including by the static
	 * decode methods, which take a logger as a parameter.
	 */
	private final Logger logger;


	//=====================================================================
	//  Defaults and classes for returned configuration info
	//=====================================================================

	public static final String DEFAULT_TS_FORMAT = "MM/dd/yyyy hh:mm:ss aa";
	/**
	 * The delivery mode, time-to-live and priority constants seed both the DestinationConfig field
	 * initializers and this reader's global defaults; 4 lies inside the 0 to 9 range that validate
	 * enforces.
	 */
	public static final int DEFAULT_DELIVERY_MODE = 1;  // NON_PERSISTENT
	public static final long DEFAULT_TTL = 0L;
	public static final int DEFAULT_PRIO = 4;

	/**
	 * Converters are held as class-name strings; these names apply when neither a destination
	 * attribute nor a default converter element gives one.
	 */
	public static final String DEFAULT_TO_JMS_CONVERTER = "com.melnodor.sb.adapter.jms2.converters.DefaultToJMSMapMessageConverter";
	public static final String DEFAULT_FROM_JMS_CONVERTER = "com.melnodor.sb.adapter.jms2.converters.DefaultFromJMSMapMessageConverter";
	
	
	/**
	 * Configuration information for a JMS Destination instance.
	 */
	public static class DestinationConfig
	{
		/**
		 * Stays null for a server's default destination; named destinations must have a non-empty
		 * name.
		 */
		public String  name;
		public String  timestampFormat = DEFAULT_TS_FORMAT;
		/**
		 * Uses the same integer codes that decodeAcknowledgeMode returns.
		 */
		public int     acknowledgeMode = 1;  // AUTO_ACKNOWLEDGE
		public int     deliveryMode = DEFAULT_DELIVERY_MODE;
		public long    timeToLive = DEFAULT_TTL;
		public int     priority = DEFAULT_PRIO;
		public boolean disableMessageID = false;
		public boolean disableMessageTimestamp = false;
		public boolean isTopic = false;
		public boolean isTemp = false;
		public boolean isTransacted = false;
		/**
		 * Null means no selector; it is set only from a non-empty attribute or copied from the
		 * default destination.
		 */
		public String  msgSelector = null;
		public String  subscriberName;

		public String  toMessageConverter = DEFAULT_TO_JMS_CONVERTER;
		public String  fromMessageConverter = DEFAULT_FROM_JMS_CONVERTER;
		public String  converterCustomSettings = null;
		
		public String  sessionID;
		public String  destinationID;

		@Override
		public DestinationConfig clone()
		{
			// Copies all 18 fields one by one. Each field is a primitive or a String, so the copy
			// shares no mutable state with the original. A field added to the class must also be
			// added here, or clones will silently keep its initial value.
			DestinationConfig cfg = new DestinationConfig();
			cfg.name = this.name;
			cfg.timestampFormat = this.timestampFormat;
			cfg.acknowledgeMode = this.acknowledgeMode;
			cfg.deliveryMode = this.deliveryMode;
			cfg.timeToLive = this.timeToLive;
			cfg.priority = this.priority;
			cfg.disableMessageID = this.disableMessageID;
			cfg.disableMessageTimestamp = this.disableMessageTimestamp;
			cfg.isTopic = this.isTopic;
			cfg.isTemp = this.isTemp;
			cfg.isTransacted = this.isTransacted;
			cfg.toMessageConverter = this.toMessageConverter;
			cfg.fromMessageConverter = this.fromMessageConverter;
			cfg.msgSelector = this.msgSelector;
			cfg.subscriberName = this.subscriberName;
			cfg.converterCustomSettings = this.converterCustomSettings;
			cfg.sessionID = this.sessionID;
			cfg.destinationID = this.destinationID;
			
			return cfg;
		}
	}
	
	/**
	 * Configuration information for a JMS Server instance.
	 */
	public class ServerConfig
	{
		/**
		 * Non-static inner class, so each instance belongs to an enclosing reader. readJMSServers
		 * creates one per jms-server element and fills every field, either from attributes or from
		 * the reader's global defaults.
		 */
		public String  name;
		public String  providerName;
		/**
		 * Both flags stay true unless the matching attribute is present. A present value other
		 * than a case-insensitive "true" turns the flag off.
		 */
		public boolean createDestinations = true;
		public boolean cacheDestinations = true;
		public String  userName;
		/**
		 * Passed through decipher when read. validate replaces a null or empty password with ""
		 * when a user name is set.
		 */
		public String  password;
		public int     acknowledgeMode = 1;  // AUTO_ACKNOWLEDGE
		public String  providerContextFactory;
		public String  providerURL;
		public String  connectionFactoryName;
		public String  clientID;
		public String  subscriberName;
		public String  jndiSecurityPrincipal;
		public String  jndiSecurityCredentials;
		public String  jndiSecurityAuthentication;
		public String  jndiSecurityProtocol;
		public String  jndiReferral;
		public String  jndiDNSURL;
		public String  jndiAuthoritative;
		public String  jndiInitialContextBuilder;
		/**
		 * Either filled from the server's own extra-property elements, or replaced by the reader's
		 * global default map itself when the server has none. In that case several servers share
		 * one map instance.
		 */
		public Map<String, String>  jndiExtraProperties = new TreeMap<String, String>();
		/**
		 * These three initial values are always overwritten by readJMSServers, with the attribute
		 * value or the global default.
		 */
		public int     serverReconnectInterval = 30;
		public int     serverNumRetries = -1;
		public long    destinationMonitorInterval = 0;
		public String  connectionFactoryClass;
		public String  connectionFactoryURL;
		public String  connectionBuilder;
		public String customSettings;

		/**
		 * Stays null when the server has no default-destination element. readDestinations checks
		 * for null before inheriting from it.
		 */
		public DestinationConfig       defaultDestination = null;
		/**
		 * Keyed by destination name; a later destination with the same name replaces an earlier
		 * one.
		 */
		public Map<String, DestinationConfig>  destinations = new TreeMap<String, DestinationConfig>();

		/**
		 * Whether this server is configured via an initial context
		 * factory rather than a connection factory class.
		 * @return true if config has valid JNDI info to build a context
		 */
		public boolean isJNDI()
		{
			// All three JNDI values must be non-empty. For example, a context factory and URL
			// without a connection-factory-name gives false. validate then treats the server as
			// configured by connection factory class and tries to load that class.
			if (providerContextFactory == null ||
				providerContextFactory.length() <= 0 ||
				providerURL == null ||
				providerURL.length() <= 0 ||
				connectionFactoryName == null ||
				connectionFactoryName.length() <= 0)
			{
				return false;
			}

			return true;
		}
	}
	
	
	//=====================================================================
	//  Members
	//=====================================================================

	
	private Map<String, String>      timestampFormats = new TreeMap<String, String>();
	/**
	 * Keyed by server name, so validate and callers of getJMSServers see servers in name order,
	 * not document order.
	 */
	private Map<String, ServerConfig> jmsServers      = new TreeMap<String, ServerConfig>();

	/**
	 * The three default maps are only read and handed out through getters; nothing in this reader
	 * applies them.
	 */
	private String defaultNameMap;
	private String defaultHeaderMap;
	private String defaultPropertyMap;

	/**
	 * Holds a key into timestampFormats, not a pattern; destinations resolve it when no
	 * timestamp-format attribute is given.
	 */
	private String defaultTimestampFormatName;

	/**
	 * These start as the built-in converter names and are replaced only when readDefaults finds a
	 * non-empty element.
	 */
	private String defaultToMessageConverter = DEFAULT_TO_JMS_CONVERTER;
	private String defaultFromMessageConverter = DEFAULT_FROM_JMS_CONVERTER;

	private String defaultJMSServer;
	private String defaultClientID;
	private String defaultSubscriberName;
	private String defaultJndiSecurityPrincipal;
	private String defaultJndiSecurityCredentials;
	private String defaultJndiSecurityAuthentication;
	private String defaultJndiSecurityProtocol;
	private String defaultJndiReferral;
	private String defaultJndiDNSURL;
	private String defaultJndiAuthoritative;

	/**
	 * Replaced by readDefaults only with a non-empty value. Servers fall back to it when their own
	 * attribute is blank.
	 */
	private String defaultJndiInitialContextBuilder = 
			"com.melnodor.sb.adapter.jms2.DefaultJNDIInitialContextBuilder";
	/**
	 * Also handed by reference to every server that lacks its own jndi-extra-properties element.
	 */
	private Map<String, String> defaultJndiExtraProperties = new TreeMap<String, String>();
	private int defaultServerReconnectInterval = 30;
	private int defaultServerNumRetries = -1;
	private long defaultDestinationMonitorInterval = 0;

	private String defaultDeliveryTimeField;
	private String defaultConverterCustomSettings;
	private String defaultJMSServerCustomSettings;

	private String defaultJMSConnectionBuilder = "com.melnodor.sb.adapter.jms2.DefaultConnectionBuilder";

	private int defaultDeliveryMode = DEFAULT_DELIVERY_MODE;
	private long defaultTimeToLive = DEFAULT_TTL;
	private int defaultPriority = DEFAULT_PRIO;

	private boolean defaultDisableMessageID = false;
	private boolean defaultDisableMessageTimestamp = false;

	/**
	 * Filled by read, and forced to "INFO" when the log-level element is missing or blank.
	 */
	private String logLevel;

	
	//=====================================================================
	//  Ctor
	//=====================================================================
	
	public ConfigurationFileReader(Logger logger)
	{
		// Only stores the logger; every map and default keeps its initial value until open is
		// called.
		this.logger = logger;
	}
	
	
	//=====================================================================
	//  Entry point
	//=====================================================================
	
	/**
	 * Read and validate the configuration section.
	 * @param nodes
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws StreamBaseException 
	 */
	public void open(NodeList nodes, boolean designTime) throws ParserConfigurationException, SAXException, StreamBaseException
	{
		// An empty list is rejected. When there are several nodes, only the first one is read.
		if (nodes.getLength() < 1) {
			throw new StreamBaseException("Expected exactly one 'sb-jms-adapter-config' section");
		}
		try {
			// Must come before validate, which checks the maps and defaults that read fills in.
			read(nodes.item(0));
			validate(designTime);
		} catch (XPathExpressionException xpe) {
			final String msg = "Error reading or validating configuration";
			// With debug logging on, the full stack trace is logged; otherwise only the message
			// is. Either way the cause is wrapped under one message. Exceptions of other types,
			// such as NumberFormatException from a non-numeric attribute, pass through unwrapped.
			if (logger.isDebugEnabled()) {
				logger.error(msg, xpe);
			} else {
				logger.error(msg + ": " + xpe.getLocalizedMessage());
			}
			throw new StreamBaseException(msg, xpe);
		} catch (StreamBaseException sbe) {
			final String msg = "Error reading or validating configuration";
			if (logger.isDebugEnabled()) {
				logger.error(msg, sbe);
			} else {
				logger.error(msg + ": " + sbe.getLocalizedMessage());
			}
			// A validation or read failure gets wrapped again here, so callers always see the same
			// outer message with the original failure as its cause.
			throw new StreamBaseException(msg, sbe);
		}
	}

	
	//=====================================================================
	//  Methods
	//=====================================================================
	
	/**
	 * Read a configuration file.
	 * @param top the top node of the configuration
	 * @throws XPathExpressionException
	 * @throws StreamBaseException 
	 */
	private void read(Node top) throws XPathExpressionException, StreamBaseException
	{
		// Paths are relative to the section's top node, for example "log-level" matches a child
		// element of that name.
		this.logLevel = getXMLString("log-level", top);
		if (this.logLevel == null || this.logLevel.length() == 0)
			this.logLevel = "INFO";
		// Timestamp formats are read first because destination reading looks names up in that
		// table. Defaults come before servers because server and destination values fall back to
		// them.
		readTimestampFormats(top);
		readDefaults(top);
		readJMSServers(top);
	}

	/**
	 * Read default settings from the configuration file and
	 * retain them as overall defaults.
	 * 
	 * @param root root node of the configuration
	 * @throws XPathExpressionException
	 * @throws StreamBaseException 
	 */
	private void readDefaults(Node root) throws XPathExpressionException, StreamBaseException
	{
		// these get overridden by node-local parameters
		this.defaultNameMap = getXMLString("default-name-map", root);
		this.defaultHeaderMap = getXMLString("default-jms-header-map", root);
		this.defaultPropertyMap = getXMLString("default-jms-property-map", root);

		// these are defaults for config on each of the default servers
		this.defaultJMSServer = getXMLString("default-jms-server", root);
		// The "jms-servers/..." paths read server-wide defaults from child elements of the
		// jms-servers element, separate from the per-server attributes.
		this.defaultClientID = getXMLString("jms-servers/default-client-id", root);
		this.defaultSubscriberName = getXMLString("jms-servers/default-durable-subscriber-name", root);
		this.defaultJndiSecurityPrincipal = getXMLString
				("jms-servers/default-jndi-security-principal", root);
		
		// The credentials are deciphered once here, so servers that fall back to this default
		// receive the deciphered text.
		this.defaultJndiSecurityCredentials = decipher
				(getXMLString("jms-servers/default-jndi-security-credentials", root));
		
		this.defaultJndiSecurityAuthentication = getXMLString
				("jms-servers/default-jndi-security-authentication", root);

		this.defaultJndiSecurityProtocol = getXMLString
				("jms-servers/default-jndi-security-protocol", root);

		this.defaultJndiReferral = getXMLString
				("jms-servers/default-jndi-security-referral", root);

		this.defaultJndiDNSURL = getXMLString
				("jms-servers/default-jndi-dns-url", root);

		this.defaultJndiAuthoritative = getXMLString
				("jms-servers/default-jndi-authoritative", root);

		String sInitialContextBuilder = getXMLString
				("jms-servers/default-jndi-initial-context-builder", root);
		// A blank element keeps the built-in builder class name rather than clearing it.
		if ((sInitialContextBuilder != null) &&
			(sInitialContextBuilder.length() > 0))
		{
			this.defaultJndiInitialContextBuilder = sInitialContextBuilder;
		}

		// Each extra-property element contributes its name and value attributes. A repeated name
		// replaces the earlier value in the TreeMap.
		Node extraProperties = (Node) xpath.evaluate("jms-servers/default-jndi-extra-properties", root, XPathConstants.NODE);
		if(extraProperties!=null)
		{
			NodeList extraPropertiesList = (NodeList) xpath.evaluate("extra-property", extraProperties, XPathConstants.NODESET);
			for(int i=0; i<extraPropertiesList.getLength(); i++)
			{
				Node extraProperty = extraPropertiesList.item(i);
				NamedNodeMap attrs = extraProperty.getAttributes();
				
				Attr name = (Attr) attrs.getNamedItem("name");
				Attr value = (Attr) attrs.getNamedItem("value");
				
				this.defaultJndiExtraProperties.put(name.getTextContent(),value.getTextContent());				
			}
		}

		// A non-empty value must parse as a number, or NumberFormatException propagates out of
		// open. A blank or missing value keeps the initial 30.
		String sServerReconnectInterval = getXMLString("jms-servers/default-server-reconnect-interval", root);
		if ((sServerReconnectInterval != null) &&
			(sServerReconnectInterval.length() > 0))
		{
			defaultServerReconnectInterval = Integer.parseInt(sServerReconnectInterval);
		}

		String sServerNumRetries = getXMLString("jms-servers/default-server-num-retries", root);
		if ((sServerNumRetries != null) &&
			(sServerNumRetries.length() > 0))
		{
			defaultServerNumRetries = Integer.parseInt(sServerNumRetries);
		}

		String sDestMonitorInterval = getXMLString("jms-servers/default-destination-monitor-interval", root);
		if ((sDestMonitorInterval != null) &&
			(sDestMonitorInterval.length() > 0))
		{
			defaultDestinationMonitorInterval = Long.parseLong(sDestMonitorInterval);
		}

		// Only the name is stored here. It is resolved against timestampFormats later, per
		// destination, and checked in validate.
		this.defaultTimestampFormatName = getXMLString("default-timestamp-format", root);
		String toConverter = getXMLString("default-tuple-to-message-converter", root);
		// The converter default is replaced only when Util reports the element as non-empty, so a
		// blank element keeps the built-in class name.
		if (!Util.isEmpty(toConverter)) {
			this.defaultToMessageConverter = toConverter;
		}
		String fromConverter = getXMLString("default-message-to-tuple-converter", root);
		if (!Util.isEmpty(fromConverter)) {
			this.defaultFromMessageConverter = fromConverter;
		}
		this.defaultDeliveryTimeField = getXMLString("default-delivery-time-field", root);
		this.defaultConverterCustomSettings = getXMLString("default-converter-custom-settings", root);


		String sConnectionBuilder = getXMLString("jms-servers/default-connection-builder", root);
		if ((sConnectionBuilder != null) &&
			(sConnectionBuilder.length() > 0))
		{
			defaultJMSConnectionBuilder = sConnectionBuilder;
		}
		this.defaultJMSServerCustomSettings = getXMLString("jms-servers/default-jms-server-custom-settings", root);

		// these are defaults for delivery of messages
		String sDefaultDeliveryModeNode = getXMLString("default-delivery-mode", root);
		// An unrecognised text such as "SLOW" is logged by decodeDeliveryMode and yields 1.
		if ((sDefaultDeliveryModeNode != null) && (sDefaultDeliveryModeNode.length() > 0))
		{
			defaultDeliveryMode = decodeDeliveryMode(sDefaultDeliveryModeNode, logger);
		}

		String sDefaultTimeToLive = getXMLString("default-time-to-live", root);
		if ((sDefaultTimeToLive != null) && (sDefaultTimeToLive.length() > 0))
		{
			// Time-to-live and priority are parsed without range checks here; validate checks the
			// default priority against 0 to 9.
			defaultTimeToLive = Long.parseLong(sDefaultTimeToLive);
		}

		String  sDefaultPriority = getXMLString("default-priority", root);
		if ((sDefaultPriority != null) && (sDefaultPriority.length() > 0))
		{
			defaultPriority = Integer.parseInt(sDefaultPriority);
		}

		// Boolean.parseBoolean returns true only for a case-insensitive "true", so for example
		// "yes" sets false.
		String  sDefaultDisableMessageID = getXMLString("default-disable-message-id", root);
		if ((sDefaultDisableMessageID != null) && (sDefaultDisableMessageID.length() > 0))
		{
			defaultDisableMessageID = Boolean.parseBoolean(sDefaultDisableMessageID);
		}

		String  sDefaultDisableMessageTimestamp = getXMLString("default-disable-message-timestamp", root);
		if ((sDefaultDisableMessageTimestamp != null) && (sDefaultDisableMessageTimestamp.length() > 0))
		{
			defaultDisableMessageTimestamp = Boolean.parseBoolean(sDefaultDisableMessageTimestamp);
		}
	}

	/**
	 * Read JMS server configuration from the configuration file,
	 * including destinations for each JMS server.
	 * 
	 * @param root root node for the configuration
	 * @throws XPathExpressionException
	 * @throws StreamBaseException 
	 */
	private void readJMSServers(Node root) throws XPathExpressionException, StreamBaseException
	{
		// One ServerConfig is built for each jms-server element, in document order.
		NodeList jmsServerList = (NodeList) xpath.evaluate("jms-servers/jms-server", root, XPathConstants.NODESET);

		for(int i=0; i<jmsServerList.getLength(); ++i)
		{
			Node node = jmsServerList.item(i);
			
			ServerConfig jmsServerConfig = new ServerConfig();
			
			// Both name and provider-name are required. The first server missing either one aborts
			// reading with an exception naming the element tag.
			jmsServerConfig.name = getXMLString("@name", node);
			if (jmsServerConfig.name == null || jmsServerConfig.name.length() == 0)
				throw new StreamBaseException(String.format("Expected a 'name' attribute for tag '%s'", node.getNodeName()));

			jmsServerConfig.providerName = getXMLString("@provider-name", node);
			if (jmsServerConfig.providerName == null || jmsServerConfig.providerName.length() == 0)
				throw new StreamBaseException(String.format("Expected a 'provider-name' attribute for tag '%s'", node.getNodeName()));
			
			// extract the provider information
			jmsServerConfig.providerContextFactory =
				getXMLString("@provider-context-factory", node);
			// These three attributes have no global fallback; together they decide isJNDI.
			jmsServerConfig.providerURL =
				getXMLString("@provider-url", node);
			jmsServerConfig.connectionFactoryName =
				getXMLString("@connection-factory-name", node);

			jmsServerConfig.jndiSecurityPrincipal =
				getXMLString("@jndi-security-principal", node);
			// Same pattern for each JNDI setting below: take the attribute, and if it is missing
			// or blank use the matching global default, which may itself be null.
			if ((jmsServerConfig.jndiSecurityPrincipal == null) ||
				(jmsServerConfig.jndiSecurityPrincipal.length() == 0))
			{
				jmsServerConfig.jndiSecurityPrincipal = defaultJndiSecurityPrincipal;
			}

			// Deciphering comes before the blank check, so an empty attribute leads to the
			// already-deciphered global credentials.
			jmsServerConfig.jndiSecurityCredentials =
				decipher(getXMLString("@jndi-security-credentials", node));
			if ((jmsServerConfig.jndiSecurityCredentials == null) ||
				(jmsServerConfig.jndiSecurityCredentials.length() == 0))
			{
				jmsServerConfig.jndiSecurityCredentials = defaultJndiSecurityCredentials;
			}


			jmsServerConfig.jndiSecurityAuthentication =
				getXMLString("@jndi-security-authentication", node);
			if ((jmsServerConfig.jndiSecurityAuthentication == null) ||
				(jmsServerConfig.jndiSecurityAuthentication.length() == 0))
			{
				jmsServerConfig.jndiSecurityAuthentication  = defaultJndiSecurityAuthentication;
			}

			jmsServerConfig.jndiSecurityProtocol =
				getXMLString("@jndi-security-protocol", node);
			if ((jmsServerConfig.jndiSecurityProtocol == null) ||
				(jmsServerConfig.jndiSecurityProtocol.length() == 0))
			{
				jmsServerConfig.jndiSecurityProtocol  = defaultJndiSecurityProtocol;
			}

			jmsServerConfig.jndiReferral =
				getXMLString("@jndi-referral", node);
			if ((jmsServerConfig.jndiReferral == null) ||
				(jmsServerConfig.jndiReferral.length() == 0))
			{
				jmsServerConfig.jndiReferral  = defaultJndiReferral;
			}

			jmsServerConfig.jndiDNSURL =
				getXMLString("@jndi-dns-url", node);
			if ((jmsServerConfig.jndiDNSURL == null) ||
				(jmsServerConfig.jndiDNSURL.length() == 0))
			{
				jmsServerConfig.jndiDNSURL  = defaultJndiDNSURL;
			}

			jmsServerConfig.jndiAuthoritative =
				getXMLString("@jndi-authoritative", node);
			if ((jmsServerConfig.jndiAuthoritative == null) ||
				(jmsServerConfig.jndiAuthoritative.length() == 0))
			{
				jmsServerConfig.jndiAuthoritative  = defaultJndiAuthoritative;
			}

			jmsServerConfig.jndiInitialContextBuilder  = 
					getXMLString("@jndi-initial-context-builder", node);
			if ((jmsServerConfig.jndiInitialContextBuilder == null) ||
				(jmsServerConfig.jndiInitialContextBuilder.length() == 0))
			{
				jmsServerConfig.jndiInitialContextBuilder  = 
						defaultJndiInitialContextBuilder;
			}

			// A server's own extra-property list replaces the defaults wholesale, with no merge.
			// For example, defaults {a=1} and server {b=2} give the server only {b=2}. Without the
			// element, the server points at the shared default map.
			Node extraProperties = (Node) xpath.evaluate("jndi-extra-properties", node, XPathConstants.NODE);
			if(extraProperties!=null)
			{
				NodeList extraPropertiesList = (NodeList) xpath.evaluate("extra-property", extraProperties, XPathConstants.NODESET);
				for(int j=0; j<extraPropertiesList.getLength(); j++)
				{
					Node extraProperty = extraPropertiesList.item(j);
					NamedNodeMap attrs = extraProperty.getAttributes();
					
					Attr name = (Attr) attrs.getNamedItem("name");
					Attr value = (Attr) attrs.getNamedItem("value");
					
					jmsServerConfig.jndiExtraProperties.put(name.getTextContent(),value.getTextContent());				
				}
			}
			else
			{
				jmsServerConfig.jndiExtraProperties = this.defaultJndiExtraProperties;
			}

			// The connection factory class and URL have no defaults. validate tries to load the
			// class only for non-JNDI servers at run time.
			jmsServerConfig.connectionFactoryClass =
				getXMLString("@connection-factory-class", node);
			
			jmsServerConfig.connectionFactoryURL =
				getXMLString("@connection-factory-url", node);

			jmsServerConfig.clientID =
				getXMLString("@client-id", node);
			if ((jmsServerConfig.clientID == null) ||
				(jmsServerConfig.clientID.length() == 0))
			{
				jmsServerConfig.clientID = defaultClientID;
			}

			jmsServerConfig.subscriberName =
				getXMLString("@subscriber-name", node);
			if ((jmsServerConfig.subscriberName == null) ||
				(jmsServerConfig.subscriberName.length() == 0))
			{
				jmsServerConfig.subscriberName = defaultSubscriberName;
			}

			// The user name has no fallback. The password is deciphered, and left as read if
			// deciphering reports an error.
			jmsServerConfig.userName =
				getXMLString("@username", node);
			jmsServerConfig.password =
				decipher(getXMLString("@password", node));

			// Without the attribute, the field keeps its initial 1; there is no global default
			// acknowledge mode.
			String sAcknowledgeMode =
				getXMLString("@acknowledge-mode", node);
			if ((sAcknowledgeMode != null) && (sAcknowledgeMode.length() > 0))
				jmsServerConfig.acknowledgeMode = decodeAcknowledgeMode(sAcknowledgeMode, logger);

			// The per-server values for reconnect interval, retries and monitor interval use the
			// same rule: a non-empty attribute is parsed, otherwise the global default is copied.
			String sServerReconnectInterval = getXMLString("@server-reconnect-interval", node);
			if ((sServerReconnectInterval != null) && (sServerReconnectInterval.length() != 0)) {
    			jmsServerConfig.serverReconnectInterval =
    				Integer.parseInt(sServerReconnectInterval);
			} else {
				jmsServerConfig.serverReconnectInterval = defaultServerReconnectInterval;
			}

			String sServerNumRetries = getXMLString("@server-num-retries", node);
			if ((sServerNumRetries != null) && (sServerNumRetries.length() != 0)) {
				jmsServerConfig.serverNumRetries =
    				Integer.parseInt(sServerNumRetries);
			} else {
				jmsServerConfig.serverNumRetries = defaultServerNumRetries;
			}

			String sDestMonitorInterval = getXMLString("@destination-monitor-interval", node);
			if ((sDestMonitorInterval != null) && (sDestMonitorInterval.length() != 0)) {
				jmsServerConfig.destinationMonitorInterval =
    				Long.parseLong(sDestMonitorInterval);
			} else {
				jmsServerConfig.destinationMonitorInterval = 
						defaultDestinationMonitorInterval;
			}

			jmsServerConfig.customSettings =
					getXMLString("@custom-settings", node);
			if ((jmsServerConfig.customSettings == null) ||
				(jmsServerConfig.customSettings.length() == 0))
			{
				jmsServerConfig.customSettings = defaultJMSServerCustomSettings;
			}

			jmsServerConfig.connectionBuilder =
					getXMLString("@connection-builder", node);
			if ((jmsServerConfig.connectionBuilder == null) ||
				(jmsServerConfig.connectionBuilder.length() == 0))
			{
				jmsServerConfig.connectionBuilder = defaultJMSConnectionBuilder;
			}

			// The attribute node's presence is checked first, so only a present attribute can
			// override the true default. For example, create-destinations="false" turns it off,
			// while no attribute leaves it on.
			Node createDestNode = (Node) xpath.evaluate("@create-destinations", node, XPathConstants.NODE);
			if(createDestNode!=null)
			{
				jmsServerConfig.createDestinations = Boolean.parseBoolean(getXMLString("@create-destinations", node));
			}
		         
			Node cacheDestinationsNode = (Node) xpath.evaluate("@cache-destinations", node, XPathConstants.NODE);
			if(cacheDestinationsNode != null)
			{
				jmsServerConfig.cacheDestinations = Boolean.parseBoolean(getXMLString("@cache-destinations", node));
			}
			
			// extract other destination information for this provider
			// readDestinations works off the jmsServerConfig, so read the default settings first
			readDefaultDestination(node, jmsServerConfig);
			// readDestinations inherits topic, temporary, transacted, selector and subscriber
			// settings from serverConfig.defaultDestination, so that has to be set first.
			readDestinations(node, jmsServerConfig);

			// A later server with the same name replaces the earlier entry.
			jmsServers.put(jmsServerConfig.name, jmsServerConfig);
		}
	}

	/**
	 * Extract specific configuration information into the default destination configuration
	 * for the designated server, including defaults that override global JMS defaults.
	 * @param root the root node of the DOM inserted by the user via the module editor
	 * @param serverConfig output parameter that will hold the server config data
	 * @throws XPathExpressionException
	 * @throws StreamBaseException 
	 */
	private void readDefaultDestination(Node root, ServerConfig serverConfig) throws XPathExpressionException, StreamBaseException
	{
		// At most one default-destination is allowed per server; with none, defaultDestination
		// stays null.
		NodeList destinations = (NodeList) xpath.evaluate("destinations/default-destination", root, XPathConstants.NODESET);
		if(destinations.getLength()>1)
			throw new StreamBaseException(String.format("Configuration section for JMS Server %s must not contain more than one destinations/default-destination entry", serverConfig.name));
		
		if(destinations.getLength()==0)
			return;

		Node node = destinations.item(0);

		// The default destination is not added to the destinations map; it is reachable only
		// through serverConfig.defaultDestination.
		DestinationConfig dest = new DestinationConfig();
		// the default destination has no name
		dest.name = null;

		String timestampFormatName =
			getXMLString("@timestamp-format", node);
		// A named format that is not in timestampFormats is fatal. Because the default destination
		// has no name, the message shows 'null' for it.
		if ((timestampFormatName != null) && (timestampFormatName.length() > 0))
		{
			if (!timestampFormats.containsKey(timestampFormatName)) {
				String msg = String.format("Invalid timestamp-format name '%s' for destination '%s'", timestampFormatName, dest.name);
				logger.warn(msg);
				throw new StreamBaseException(msg);
			}
			dest.timestampFormat = timestampFormats.get(timestampFormatName);
		} else {
			// No DEFAULT_TS_FORMAT substitution follows here, so a missing or unknown global
			// default name leaves the value null.
			dest.timestampFormat = timestampFormats.get(this.defaultTimestampFormatName);
		}

		// For converters, delivery mode, time-to-live, priority and the disable flags: use the
		// attribute if present, otherwise the reader's global default.
		dest.toMessageConverter =
				getXMLString("@tuple-to-message-converter", node);
		if ((dest.toMessageConverter == null) ||
			(dest.toMessageConverter.length() == 0))
		{
			dest.toMessageConverter  = this.defaultToMessageConverter ;
		}

		dest.fromMessageConverter =
				getXMLString("@message-to-tuple-converter", node);
		if ((dest.fromMessageConverter == null) ||
			(dest.fromMessageConverter.length() == 0))
		{
			dest.fromMessageConverter  = this.defaultFromMessageConverter ;
		}

		String sDeliveryMode =
			getXMLString("@delivery-mode", node);
		if ((sDeliveryMode != null) && (sDeliveryMode.length() > 0))
		{
			dest.deliveryMode = decodeDeliveryMode(sDeliveryMode, logger);
		}
		else
		{
			dest.deliveryMode = this.defaultDeliveryMode;
		}

		String sTimeToLive =
			getXMLString("@time-to-live", node);
		if ((sTimeToLive != null) && (sTimeToLive.length() > 0))
		{
			dest.timeToLive = Long.parseLong(sTimeToLive);
		}
		else
		{
			dest.timeToLive = this.defaultTimeToLive;
		}

		String  sPriority = getXMLString("@priority", node);
		if ((sPriority != null) && (sPriority.length() > 0))
		{
			dest.priority = Integer.parseInt(sPriority);
		}
		else
		{
			dest.priority = defaultPriority;
		}

		String  sDisableMessageID = getXMLString("@disable-message-id", node);
		if ((sDisableMessageID != null) && (sDisableMessageID.length() > 0))
		{
			dest.disableMessageID = Boolean.parseBoolean(sDisableMessageID);
		}
		else
		{
			dest.disableMessageID = defaultDisableMessageID;
		}

		String  sDisableMessageTimestamp = getXMLString("@disable-message-timestamp", node);
		if ((sDisableMessageTimestamp != null) && (sDisableMessageTimestamp.length() > 0))
		{
			dest.disableMessageTimestamp = Boolean.parseBoolean(sDisableMessageTimestamp);
		}
		else
		{
			dest.disableMessageTimestamp = defaultDisableMessageTimestamp;
		}

		dest.converterCustomSettings = getXMLString("@converter-custom-settings", node);
		if ((dest.converterCustomSettings == null) ||
			(dest.converterCustomSettings.length() == 0))
		{
			dest.converterCustomSettings = defaultConverterCustomSettings;
		}

		// The topic, temporary and transacted flags and the selector are set only from non-empty
		// attributes; otherwise they keep their field initial values.
		String isTopic =
			getXMLString("@is-topic", node);
		if ((isTopic != null) && (isTopic.length() > 0)) {
			dest.isTopic = Boolean.parseBoolean(isTopic);
		}

		String isTemp =
			getXMLString("@is-temporary-destination", node);
		if ((isTemp != null) && (isTemp.length() > 0)) {
			dest.isTemp = Boolean.parseBoolean(isTemp);
		}

		String isTransacted =
			getXMLString("@is-transacted-session", node);
		if ((isTransacted != null) && (isTransacted.length() > 0)) {
			dest.isTransacted = Boolean.parseBoolean(isTransacted);
		}

		String selector = getXMLString("@message-selector", node);
		if ((selector != null) && (selector.length() > 0)) {
			dest.msgSelector = selector;
		}

		// inherit the server's acknowledge mode
		dest.acknowledgeMode = serverConfig.acknowledgeMode;
		
		// Publishing the default destination happens last, after every field is set.
		serverConfig.defaultDestination = dest;
	}
	
	/**
	 * Read the named destinations of a JMS server, falling back to the
	 * server's default destination and the global defaults.
	 * @param root
	 * @param serverConfig
	 * @throws XPathExpressionException
	 * @throws StreamBaseException 
	 */
	private void readDestinations(Node root, ServerConfig serverConfig) throws XPathExpressionException, StreamBaseException
	{
		// Alias of the server's own map, so each put below fills serverConfig.destinations
		// directly.
		Map<String, DestinationConfig>  destinationMap = serverConfig.destinations;
		
		NodeList destinations = (NodeList) xpath.evaluate("destinations/destination", root, XPathConstants.NODESET);
		
		for(int i=0; i<destinations.getLength(); i++)
		{
			Node node = destinations.item(i);
			
			DestinationConfig dest = new DestinationConfig();
			
			// A destination without a name aborts reading, even after earlier destinations have
			// been added.
			dest.name = getXMLString("@name", node);
			if (dest.name == null || dest.name.length() == 0)
				throw new StreamBaseException(String.format("Expected a 'name' attribute for tag '%s'", node.getNodeName()));

			String timestampFormatName =
					getXMLString("@timestamp-format", node);
			if ((timestampFormatName != null) && (timestampFormatName.length() > 0))
			{
				if (!timestampFormats.containsKey(timestampFormatName)) {
					String msg = String.format("Invalid timestamp-format name '%s' for destination '%s'", timestampFormatName, dest.name);
					logger.warn(msg);
					throw new StreamBaseException(msg);
				}
				dest.timestampFormat = timestampFormats.get(timestampFormatName);
			} else {
				dest.timestampFormat = timestampFormats.get(this.defaultTimestampFormatName);
			}
			// Covers both a missing global default name and one not found in the table. For
			// example, with no default-timestamp-format element, the lookup gives null and
			// DEFAULT_TS_FORMAT is used.
			if (dest.timestampFormat == null || dest.timestampFormat.trim().isEmpty()) {
				dest.timestampFormat = DEFAULT_TS_FORMAT;
			}

			// Converters, delivery mode, time-to-live, priority, disable flags and custom settings
			// fall back to the reader's global defaults, not to the server's default destination.
			dest.toMessageConverter =
					getXMLString("@tuple-to-message-converter", node);
			if ((dest.toMessageConverter == null) ||
				(dest.toMessageConverter.length() == 0))
			{
				dest.toMessageConverter  = this.defaultToMessageConverter ;
			}

			dest.fromMessageConverter =
					getXMLString("@message-to-tuple-converter", node);
			if ((dest.fromMessageConverter == null) ||
				(dest.fromMessageConverter.length() == 0))
			{
				dest.fromMessageConverter  = this.defaultFromMessageConverter ;
			}

			String sDeliveryMode =
				getXMLString("@delivery-mode", node);
			if ((sDeliveryMode != null) && (sDeliveryMode.length() > 0))
			{
				dest.deliveryMode = decodeDeliveryMode(sDeliveryMode, logger);
			}
			else
			{
				dest.deliveryMode = this.defaultDeliveryMode;
			}

			String sTimeToLive =
				getXMLString("@time-to-live", node);
			if ((sTimeToLive != null) && (sTimeToLive.length() > 0))
			{
				dest.timeToLive = Long.parseLong(sTimeToLive);
			}
			else
			{
				dest.timeToLive = this.defaultTimeToLive;
			}

			String  sPriority = getXMLString("@priority", node);
			if ((sPriority != null) && (sPriority.length() > 0))
			{
				dest.priority = Integer.parseInt(sPriority);
			}
			else
			{
				dest.priority = this.defaultPriority;
			}

			String  sDisableMessageID = getXMLString("@disable-message-id", node);
			if ((sDisableMessageID != null) && (sDisableMessageID.length() > 0))
			{
				dest.disableMessageID = Boolean.parseBoolean(sDisableMessageID);
			}
			else
			{
				dest.disableMessageID = this.defaultDisableMessageID;
			}

			String  sDisableMessageTimestamp = getXMLString("@disable-message-timestamp", node);
			if ((sDisableMessageTimestamp != null) && (sDisableMessageTimestamp.length() > 0))
			{
				dest.disableMessageTimestamp = Boolean.parseBoolean(sDisableMessageTimestamp);
			}
			else
			{
				dest.disableMessageTimestamp = this.defaultDisableMessageTimestamp;
			}

			dest.converterCustomSettings = getXMLString("@converter-custom-settings", node);
			if ((dest.converterCustomSettings == null) ||
				(dest.converterCustomSettings.length() == 0))
			{
				dest.converterCustomSettings = this.defaultConverterCustomSettings;
			}

			// The topic, temporary and transacted flags and the selector inherit from the default
			// destination when one exists; otherwise they keep the field initial values (false, or
			// null for the selector).
			String isTopic =
				getXMLString("@is-topic", node);
			if ((isTopic != null) && (isTopic.length() > 0)) {
				dest.isTopic = Boolean.parseBoolean(isTopic);
			} else if (serverConfig.defaultDestination != null) {
				dest.isTopic = serverConfig.defaultDestination.isTopic;
			}

			String isTemp =
				getXMLString("@is-temporary-destination", node);
			if ((isTemp != null) && (isTemp.length() > 0)) {
				dest.isTemp = Boolean.parseBoolean(isTemp);
			} else if (serverConfig.defaultDestination != null) {
				dest.isTemp = serverConfig.defaultDestination.isTemp;
			}

			String isTransacted =
				getXMLString("@is-transacted-session", node);
			if ((isTransacted != null) && (isTransacted.length() > 0)) {
				dest.isTransacted = Boolean.parseBoolean(isTransacted);
			} else if (serverConfig.defaultDestination != null) {
				dest.isTransacted = serverConfig.defaultDestination.isTransacted;
			}

			String selector = getXMLString("@message-selector", node);
			if ((selector != null) && (selector.length() > 0)) {
				dest.msgSelector = selector;
			} else if (serverConfig.defaultDestination != null) {
				dest.msgSelector = serverConfig.defaultDestination.msgSelector;
			}

			String subName = getXMLString("@subscriber-name", node);
			// The server-level subscriber name is used when the server has no default
			// destination, or when the default destination carries no subscriber name.
			if ((subName != null) && (subName.length() > 0)) {
				dest.subscriberName = subName;
			} else if ((serverConfig.defaultDestination != null) &&
					(serverConfig.defaultDestination.subscriberName != null)) {
				dest.subscriberName = serverConfig.defaultDestination.subscriberName;
			} else {
				dest.subscriberName = serverConfig.subscriberName;
			}

			// Acknowledge mode comes from the attribute, else from the server, never from the
			// default destination.
			String sAcknowledgeMode =
				getXMLString("@acknowledge-mode", node);
			if ((sAcknowledgeMode != null) && (sAcknowledgeMode.length() > 0))
				dest.acknowledgeMode = decodeAcknowledgeMode(sAcknowledgeMode, logger);
			else 
				dest.acknowledgeMode = serverConfig.acknowledgeMode;
			
			
			// A duplicate name replaces the earlier destination of this server.
			destinationMap.put(dest.name, dest);
		}
	}

	/**
	 * Read timestamp format configuration from the given configuration file.
	 * 
	 * @param root
	 * @throws XPathExpressionException
	 */
	private void readTimestampFormats(Node root) throws XPathExpressionException
	{
		// Builds the name-to-pattern table used by every destination lookup and by validate. A
		// repeated name keeps the last pattern.
		NodeList tsFormats = (NodeList) xpath.evaluate("timestamp-formats/timestamp-format", root, XPathConstants.NODESET);
		
		for(int i=0; i<tsFormats.getLength(); i++) {
			Node node = tsFormats.item(i);
			String sTSFormatName = getXMLString("@name", node);
			String sTSFormat = getXMLString("@format", node);
			
			timestampFormats.put(sTSFormatName, sTSFormat);
		}
	}
	
	/**
	 * Return an integer code corresponding to an acknowledgement mode.
	 * 
	 * @param acknowledgeMode
	 * @return an integer code for the acknowledgement mode
	 */
	static public int decodeAcknowledgeMode
			(String acknowledgeMode, Logger logger)
	{
		// Names are matched case-insensitively in a fixed order. For example, "client_acknowledge"
		// returns 2 and "INDIVIDUAL_ACKNOWLEDGE" returns 4.
		if (acknowledgeMode.equalsIgnoreCase("AUTO_ACKNOWLEDGE"))
			return 1;   // AUTO_ACKNOWLEDGE
		if (acknowledgeMode.equalsIgnoreCase("CLIENT_ACKNOWLEDGE"))
			return 2;   // CLIENT_ACKNOWLEDGE
		if (acknowledgeMode.equalsIgnoreCase("DUPS_OK_ACKNOWLEDGE"))
			return 3;   // DUPS_OK_ACKNOWLEDGE

		// provider-specific acknowledge modes, given as raw codes
		if (acknowledgeMode.equalsIgnoreCase("NO_ACKNOWLEDGE"))
			return 22;  // NO_ACKNOWLEDGE
		if (acknowledgeMode.equalsIgnoreCase("EXPLICIT_CLIENT_ACKNOWLEDGE"))
			return 23;  // EXPLICIT_CLIENT_ACKNOWLEDGE
		
		if (acknowledgeMode.equalsIgnoreCase("INDIVIDUAL_ACKNOWLEDGE"))
			return 4;   // INDIVIDUAL_ACKNOWLEDGE

		if (acknowledgeMode.equalsIgnoreCase
					("EXPLICIT_CLIENT_DUPS_OK_ACKNOWLEDGE"))
		{
			return 24;  // EXPLICIT_CLIENT_DUPS_OK_ACKNOWLEDGE
		}
		
		// alias for INDIVIDUAL_ACKNOWLEDGE
		if (acknowledgeMode.equalsIgnoreCase("SOL_CLIENT_ACKNOWLEDGE"))
			return 4;   // INDIVIDUAL_ACKNOWLEDGE

		// try to decode the acknowledge mode as an integer
		try
		{
			// A numeric text is accepted as a raw code with no range check. For example, "5"
			// returns 5.
			return Integer.parseInt(acknowledgeMode);
		}
		catch(Throwable t)
		{
			// Any text that is neither a known name nor an integer, such as "LAZY", is logged and
			// ends at the return of 1 below.
			logger.error("Unsupported acknowledge mode " +
					acknowledgeMode + " for jms endpoint; using " +
					"AUTO_ACKNOWLEDGE.");
		}

		// return AUTO_ACKNOWLEDGE for unknown settings
		return 1;
	}  

	/**
	 * Return an integer code corresponding to a delivery mode.
	 * 
	 * @param deliveryModeAsString
	 * @return an integer code for the delivery mode
	 */
	static public int decodeDeliveryMode
		(String deliveryModeAsString, Logger logger)
	{
		// Only the three names are recognised, case-insensitively. Numeric text is not parsed, so
		// "2" is logged as unexpected and returns 1.
		if (deliveryModeAsString.equalsIgnoreCase("PERSISTENT")) {
			return 2;   // PERSISTENT
		}

		if (deliveryModeAsString.equalsIgnoreCase("NON_PERSISTENT")) {
			return 1;   // NON_PERSISTENT
		}

		if (deliveryModeAsString.equalsIgnoreCase("RELIABLE_DELIVERY")) {
			return 22;  // RELIABLE_DELIVERY
		}

		logger.error("Unexpected delivery mode for jms endpoint " + 
				deliveryModeAsString + " using NON_PERSISTENT.");
		return 1;
	}

	/**
	 * Validate the configuration to ensure that all settings are
	 * correct, producing actionable error messages as appropriate.
	 * 
	 * @throws StreamBaseException
	 * @param designTime whether running via design-time or run-time; 
	 * 		  certain things are checked at design-time only, while 
	 * 		  others are checked at runtime only.
	 */
	public void validate(boolean designTime) throws StreamBaseException
	{
		// Having no servers is only a warning; reading and validation continue.
		if (jmsServers.size() == 0) {
			logger.warn("No JMS servers were configured.");
		}

		// The default priority must be within 0 to 9 inclusive. For example, 10 throws, even when
		// every destination sets its own priority.
		if ((defaultPriority < 0) ||
			(defaultPriority > 9))
		{
			String errorString =
					"The default priority value must be between 0 and 9.";
			logger.error(errorString);
			throw new StreamBaseException(errorString);
		}

		// Applies only when a default name was given: that name must exist in the timestamp format
		// table, or validation fails.
		if ((defaultTimestampFormatName != null) &&
			(defaultTimestampFormatName.length() > 0) &&
			(timestampFormats.get(defaultTimestampFormatName) == null))
		{
			String msg = String.format("The default-timestamp-format '%s' is not valid -- no timestamp format by that name was defined.", defaultTimestampFormatName);
			logger.warn(msg);
			throw new StreamBaseException(msg);
		}

		Collection<ServerConfig>  jmsServerConfigs = jmsServers.values();
		for(ServerConfig serverConfig : jmsServerConfigs)
		{
			 // Validate class used to configure connection factory, if
			 // we will eventually need it, and class used to build JMS
			 // connections
			 if (designTime == false)
			 {
				 // At run time, a connection factory class that will not load only logs warnings;
				 // the server stays configured.
				 if (serverConfig.isJNDI() == false)
				 {
					try
					{
						Class.forName(serverConfig.connectionFactoryClass);
					}
					catch (ClassNotFoundException classNotFoundException)
					{
					      String errorString =
					    	  String.format("Cound not resolve class '%s' defined in jms server '%s'.", serverConfig.connectionFactoryClass, serverConfig.name);
					      logger.warn(errorString);
					      logger.warn("", classNotFoundException);
					}
				}

				try
				{
					 // A connection builder class that will not load is fatal, and any servers
					 // after this one in name order are not checked.
					 Class.forName(serverConfig.connectionBuilder);
				}
				catch (ClassNotFoundException classNotFoundException)
				{
				      String errorString =
				    	  String.format("Cound not resolve connection builder class '%s' defined in jms server '%s'.", serverConfig.connectionBuilder, serverConfig.name);
				      logger.error(errorString);
				      logger.error("", classNotFoundException);
				      throw new StreamBaseException(errorString);
				}
			}

			// if user name is supplied, ensure JMS password is at
			// least an empty string
			if ((serverConfig.userName != null) &&
				(serverConfig.userName.length() > 0) &&
				((serverConfig.password == null) ||
				 (serverConfig.password.length() == 0)))
			{
				// Changes the stored config in place, so callers reading the server after open see
				// "" rather than null.
				serverConfig.password = "";
			}

			Collection<DestinationConfig>  destConfigs = serverConfig.destinations.values();
			
			// validate destinations
			for(DestinationConfig dest : destConfigs)
			{
				// Each named destination's priority must lie in 0 to 9; the first out-of-range
				// value throws.
				if ((dest.priority < 0) || (dest.priority > 9))
				{
					String errorString = "The priority value specified for "
						+ dest.name + " must be between 0 and 9.";
					logger.error(errorString);
					throw new StreamBaseException(errorString);
				}
			}
		}
	}
	
	/**
	 * Return a string from the config node, resolving "${name}" values
	 * from system properties.
	 * @param key xpath into node value to read
	 * @param node XML configuration node to read
	 * @return null or a string
	 * @throws XPathExpressionException
	 */
	private String getXMLString(String key, Object node) throws XPathExpressionException {
		// Central lookup used for every element and attribute read in this class.
		String val = null;

		// XPath's string evaluation returns the text of the first matching node, or an empty
		// string when nothing matches, so missing settings usually arrive as "".
		val = xpath.evaluate(key, node);
		if (val != null) {
			val = val.trim();
			// The check runs on the trimmed value. For example, "${jms.url}" gives the name
			// "jms.url" and is replaced by that system property, or by "" when the property is
			// unset or Util reports it as empty.
			if (val.startsWith("${") && val.endsWith("}")) {
				try {
					final String varName = val.substring(2, val.length()-1);
					String propertyValue = System.getProperty(varName);
					if (!Util.isEmpty(propertyValue)) {
						val = propertyValue;
					} else {
						val = "";
					}
				} catch (Throwable t) {
					// A failing lookup also yields "". For example, "${}" gives an empty name, and
					// System.getProperty rejects it with IllegalArgumentException.
					val = "";
				}
			}
		}

		return val;
	}
	
	/**
	 * Convenience method for deciphering values.
	 * @param enciphered
	 * @return a string (perhaps deciphered).
	 */
	private String decipher(String enciphered) {
		// The master secret manager decides whether the text needs decrypting. An error from it is
		// taken to mean the value is plain, so the input is returned unchanged.
		try {
			return MasterSecretManager.getInstance().decryptIfNeeded(enciphered);
		} catch (SecurityRuntimeException e) {
			// can't tell if it is enciphered; assume not.
		}
		return enciphered;
	}


	//=====================================================================
	//  Accessors
	//=====================================================================
	
	/**
	 * Returns the timestamp format string corresponding to the
	 * named timestamp format.
	 * 
	 * @param name the name of the timestamp format to find
	 * @return the timestamp format string or null if the name is invalid
	 */
	public String getTimestampFormat(String name)
	{
		// Returns null for an unknown name.
		return timestampFormats.get(name);
	}

	/**
	 * Returns a ServerConfig instance for the named JMS server.
	 * 
	 * @param name the name of the JMS server
	 * @return a ServerConfig instance
	 */
	public ServerConfig getJMSServer(String name)
	{
		// Returns null for a server name that was not configured.
		return jmsServers.get(name);
	}
	
	/**
	 * Returns a map of timestamp formats available to the
	 * JMS adapter for message parsing.
	 * 
	 * @return a Map containing all timstamp formats supported by the adapter
	 */
	public Map<String, String> getTimestampFormats()
	{
		// Returns the reader's own map, not a copy, so changes made by callers are seen by this
		// reader.
		return timestampFormats;
	}

	/**
	 * Returns a map of configuration informs for each 
	 * configure JMS Server instance.
	 *  
	 * @return a map of ServerConfig instances keyed by their name
	 */
	public Map<String, ServerConfig> getJMSServers()
	{
		// Also the live map; the ServerConfig objects inside are the same ones that validate may
		// have adjusted.
		return jmsServers;
	}

	/**
	 * The simple getters below return values as read or defaulted by readDefaults; before open
	 * they return their initial values.
	 */
	public String getDefaultNameMap() {
		return defaultNameMap;
	}

	public String getDefaultHeaderMap() {
		return defaultHeaderMap;
	}

	public String getDefaultPropertyMap() {
		return defaultPropertyMap;
	}

	public String getDefaultTimestampFormatName() {
		return defaultTimestampFormatName;
	}

	public String getDefaultToMessageConverter() {
		return defaultToMessageConverter;
	}

	public String getDefaultFromMessageConverter() {
		return defaultFromMessageConverter;
	}

	public String getDefaultJMSServer() {
		return defaultJMSServer;
	}

	public String getDefaultDeliveryTimeField() {
		return defaultDeliveryTimeField;
	}

	public String getDefaultConverterCustomSettings() {
		return defaultConverterCustomSettings;
	}

	public int getDefaultDeliveryMode() {
		return defaultDeliveryMode;
	}

	public long getDefaultTimeToLive() {
		return defaultTimeToLive;
	}

	public int getDefaultPriority() {
		return defaultPriority;
	}

	public boolean getDefaultDisableMessageID() {
		return defaultDisableMessageID;
	}

	public boolean getDefaultDisableMessageTimestamp() {
		return defaultDisableMessageTimestamp;
	}

	public int getDefaultServerReconnectInterval() {
		return defaultServerReconnectInterval;
	}

	public int getDefaultServerNumRetries() {
		return defaultServerNumRetries;
	}

	public long getDefaultDestinationMonitorInterval() {
		return defaultDestinationMonitorInterval;
	}

	/**
	 * @return the logLevel
	 */
	public String getLogLevel() {
		// Never null or blank after read, because read substitutes "INFO".
		return logLevel;
	}


}
