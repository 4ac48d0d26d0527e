package com.melnodor.sb.adapter.common.jms.common;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.jms.common.Util;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

import javax.jms.Message;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the configuration file of the JMS Reader and Writer adapters: global defaults, timestamp
 * formats, name / JMS header / JMS property maps and the JMS servers with their destinations.
 * <p>
 * The file's top element (any name, e.g. {@code sb-jms-adapter-config}) holds:
 * <ul>
 * <li>{@code timestamp-formats/timestamp-format @name @format}</li>
 * <li>{@code name-maps/name-map @name}, {@code jms-property-maps/jms-property-map @name} and
 * {@code jms-header-maps/jms-header-map @name}, each a list of {@code field @name @jms-name}: the
 * body field, property, or the {@link Message} method (getJMS... for a reader, setJMS... for a
 * writer) a tuple field maps to;</li>
 * <li>{@code default-...} settings, the same as a destination's attributes, and
 * {@code jms-servers/default-...} settings, the same as a server's attributes;</li>
 * <li>{@code jms-servers/jms-server} with its attributes, {@code jndi-extra-properties/extra-property
 * @name @value}, {@code destinations/default-destination} (the settings of destinations not listed)
 * and {@code destinations/destination @name}.</li>
 * </ul>
 * A destination takes what it does not set from its server's default destination, then from the
 * global defaults. A value that is wholly "${name}" is read from the system property name.
 */
public class ConfigurationFileReader
{
	public static final String DEFAULT_CONNECTION_BUILDER = "com.melnodor.sb.adapter.common.jms.common.DefaultConnectionBuilder";
	public static final String DEFAULT_JNDI_INITIAL_CONTEXT_BUILDER = "com.melnodor.sb.adapter.common.jms.common.DefaultJNDIInitialContextBuilder";

	/**
	 * Configuration of one destination of a JMS server.
	 */
	public static class DestinationConfig implements Cloneable
	{
		public String  _name;
		public boolean _isTopic = false;
		public String  _msgSelector;
		public int     _deliveryMode = 1;  // NON_PERSISTENT
		public long    _timeToLive = 0;
		public int     _priority = 4;
		public boolean _disableMessageID = false;
		public boolean _disableMessageTimestamp = false;
		public String  _timestampFormat;
		public String  _deliveryTimeField;
		public String  _nameMap;
		public String  _headerMap;
		public String  _propertyMap;
		public String  _toMessageConverter;
		public String  _fromMessageConverter;
		public String  _converterCustomSettings;

		@Override
		public DestinationConfig clone()
		{
			try {
				return (DestinationConfig) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Configuration of one JMS server.
	 */
	public static class JMSServerConfig
	{
		public String  _name;
		public String  _providerName;
		public String  _providerContextFactory;
		public String  _providerURL;
		public String  _connectionFactoryName;
		public String  _connectionFactoryClass;
		public String  _connectionFactoryURL;
		public String  _connectionBuilder = DEFAULT_CONNECTION_BUILDER;
		public String  _customSettings = "";
		public String  _clientID;
		public String  _subscriberName;
		public String  _userName;
		public String  _password;
		public int     _acknowledgeMode = 1;  // AUTO_ACKNOWLEDGE
		public boolean _useTopics = false;
		public boolean _createDestinations = true;
		public boolean _cacheDestinations = true;
		public int     _serverReconnectInterval = 30;
		public int     _serverNumRetries = -1;
		public long    _destinationMonitorInterval = 0;
		public String  _jndiSecurityPrincipal;
		public String  _jndiSecurityCredentials;
		public String  _jndiSecurityAuthentication;
		public String  _jndiSecurityProtocol;
		public String  _jndiReferral;
		public String  _jndiDNSURL;
		public String  _jndiAuthoritative;
		public String  _jndiInitialContextBuilder = DEFAULT_JNDI_INITIAL_CONTEXT_BUILDER;
		public Map<String, String> _jndiExtraProperties = new TreeMap<String, String>();
		public DestinationConfig _defaultDestination;
		public Map<String, DestinationConfig> _destinations = new TreeMap<String, DestinationConfig>();

		/**
		 * @return true if the server's connection factory is looked up in JNDI (context factory,
		 *         provider URL and connection factory name all given), false if it is made from
		 *         the connection factory class
		 */
		public boolean isJNDI()
		{
			return !Util.isEmpty(_providerContextFactory) && !Util.isEmpty(_providerURL) && !Util.isEmpty(_connectionFactoryName);
		}
	}

	private final XPath _xpath = XPathFactory.newInstance().newXPath();
	private final Logger _logger;

	private final Map<String, String> _timestampFormats = new TreeMap<String, String>();
	private final Map<String, Map<String, String>> _nameMaps = new TreeMap<String, Map<String, String>>();
	private final Map<String, Map<String, Method>> _headerMaps = new TreeMap<String, Map<String, Method>>();
	private final Map<String, Map<String, String>> _propertyMaps = new TreeMap<String, Map<String, String>>();
	private final Map<String, JMSServerConfig> _jmsServers = new TreeMap<String, JMSServerConfig>();

	public ConfigurationFileReader(Logger logger)
	{
		_logger = logger;
	}

	/**
	 * Reads and checks the configuration file.
	 * @param stream the file's contents
	 */
	public void open(InputStream stream) throws ParserConfigurationException, SAXException, IOException, StreamBaseException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Node top = factory.newDocumentBuilder().parse(stream).getDocumentElement();
		try {
			readTimestampFormats(top);
			readMaps(top, "name-maps/name-map", _nameMaps, false);
			readMaps(top, "jms-property-maps/jms-property-map", _propertyMaps, false);
			readMaps(top, "jms-header-maps/jms-header-map", _headerMaps, true);

			DestinationConfig defaults = readDestination(top, "default-", new DestinationConfig());
			defaults._name = null;
			JMSServerConfig serverDefaults = readServer(firstNode("jms-servers", top), "default-", new JMSServerConfig(), null);
			NodeList servers = (NodeList) _xpath.evaluate("jms-servers/jms-server", top, XPathConstants.NODESET);
			for (int i = 0; i < servers.getLength(); ++i) {
				JMSServerConfig server = readServer(servers.item(i), "@", serverDefaults, defaults);
				_jmsServers.put(server._name, server);
			}
		} catch (XPathExpressionException e) {
			throw new StreamBaseException("Error reading configuration: " + e.getLocalizedMessage(), e);
		}
		if (_jmsServers.isEmpty()) {
			_logger.warn("No JMS servers were configured.");
		}
	}

	private void readTimestampFormats(Node top) throws XPathExpressionException
	{
		NodeList formats = (NodeList) _xpath.evaluate("timestamp-formats/timestamp-format", top, XPathConstants.NODESET);
		for (int i = 0; i < formats.getLength(); ++i) {
			_timestampFormats.put(getXMLString("@name", formats.item(i)), getXMLString("@format", formats.item(i)));
		}
	}

	/**
	 * Reads the maps at path: each a named list of field name to JMS name; for header maps the JMS
	 * name is the name of a {@link Message} method.
	 */
	@SuppressWarnings("unchecked")
	private <V> void readMaps(Node top, String path, Map<String, Map<String, V>> maps, boolean methods) throws XPathExpressionException, StreamBaseException
	{
		NodeList mapNodes = (NodeList) _xpath.evaluate(path, top, XPathConstants.NODESET);
		for (int i = 0; i < mapNodes.getLength(); ++i) {
			Map<String, V> map = new TreeMap<String, V>();
			NodeList fields = (NodeList) _xpath.evaluate("field", mapNodes.item(i), XPathConstants.NODESET);
			for (int j = 0; j < fields.getLength(); ++j) {
				String field = getXMLString("@name", fields.item(j));
				String jmsName = getXMLString("@jms-name", fields.item(j));
				map.put(field, (V) (methods ? headerMethod(jmsName) : jmsName));
			}
			maps.put(getXMLString("@name", mapNodes.item(i)), map);
		}
	}

	private static Method headerMethod(String name) throws StreamBaseException
	{
		for (Method m : Message.class.getMethods()) {
			if (m.getName().equals(name) && m.getName().contains("JMS")) {
				return m;
			}
		}
		throw new StreamBaseException(String.format("'%s' is not a JMS header method of javax.jms.Message", name));
	}

	/**
	 * Reads a server's settings: attributes of a jms-server (prefix "@"), or the
	 * jms-servers/default-... elements (prefix "default-"), over a copy of defaults.
	 */
	private JMSServerConfig readServer(Node node, String prefix, JMSServerConfig defaults, DestinationConfig destDefaults)
			throws XPathExpressionException, StreamBaseException
	{
		JMSServerConfig s = new JMSServerConfig();
		if (node == null) {
			return s;
		}
		boolean dflt = prefix.startsWith("default");
		s._name = getXMLString(prefix + "name", node);
		s._providerName = getXMLString(prefix + "provider-name", node);
		if (!dflt && Util.isEmpty(s._name)) {
			throw new StreamBaseException(String.format("Expected a 'name' attribute for tag '%s'", node.getNodeName()));
		}
		s._providerContextFactory = get(node, prefix + "provider-context-factory", defaults._providerContextFactory);
		s._providerURL = get(node, prefix + "provider-url", defaults._providerURL);
		s._connectionFactoryName = get(node, prefix + "connection-factory-name", defaults._connectionFactoryName);
		s._connectionFactoryClass = get(node, prefix + "connection-factory-class", defaults._connectionFactoryClass);
		s._connectionFactoryURL = get(node, prefix + "connection-factory-url", defaults._connectionFactoryURL);
		s._connectionBuilder = get(node, prefix + "connection-builder", defaults._connectionBuilder);
		s._customSettings = get(node, prefix + (dflt ? "jms-server-custom-settings" : "custom-settings"), defaults._customSettings);
		s._clientID = get(node, prefix + "client-id", defaults._clientID);
		s._subscriberName = get(node, prefix + (dflt ? "durable-subscriber-name" : "subscriber-name"), defaults._subscriberName);
		s._userName = get(node, prefix + "username", defaults._userName);
		s._password = decipher(get(node, prefix + "password", defaults._password));
		if (!Util.isEmpty(s._userName) && s._password == null) {
			s._password = "";
		}
		String ack = getXMLString(prefix + "acknowledge-mode", node);
		s._acknowledgeMode = Util.isEmpty(ack) ? defaults._acknowledgeMode
				: com.melnodor.sb.adapter.jms2.ConfigurationFileReader.decodeAcknowledgeMode(ack, _logger);
		s._useTopics = Boolean.parseBoolean(get(node, prefix + "use-topics", Boolean.toString(defaults._useTopics)));
		s._createDestinations = Boolean.parseBoolean(get(node, prefix + "create-destinations", Boolean.toString(defaults._createDestinations)));
		s._cacheDestinations = Boolean.parseBoolean(get(node, prefix + "cache-destinations", Boolean.toString(defaults._cacheDestinations)));
		s._serverReconnectInterval = Integer.parseInt(get(node, prefix + "server-reconnect-interval", Integer.toString(defaults._serverReconnectInterval)));
		s._serverNumRetries = Integer.parseInt(get(node, prefix + "server-num-retries", Integer.toString(defaults._serverNumRetries)));
		s._destinationMonitorInterval = Long.parseLong(get(node, prefix + "destination-monitor-interval", Long.toString(defaults._destinationMonitorInterval)));
		s._jndiSecurityPrincipal = get(node, prefix + "jndi-security-principal", defaults._jndiSecurityPrincipal);
		s._jndiSecurityCredentials = decipher(get(node, prefix + "jndi-security-credentials", defaults._jndiSecurityCredentials));
		s._jndiSecurityAuthentication = get(node, prefix + "jndi-security-authentication", defaults._jndiSecurityAuthentication);
		s._jndiSecurityProtocol = get(node, prefix + "jndi-security-protocol", defaults._jndiSecurityProtocol);
		s._jndiReferral = get(node, prefix + "jndi-referral", defaults._jndiReferral);
		s._jndiDNSURL = get(node, prefix + "jndi-dns-url", defaults._jndiDNSURL);
		s._jndiAuthoritative = get(node, prefix + "jndi-authoritative", defaults._jndiAuthoritative);
		s._jndiInitialContextBuilder = get(node, prefix + "jndi-initial-context-builder", defaults._jndiInitialContextBuilder);
		Node extra = firstNode((dflt ? "default-" : "") + "jndi-extra-properties", node);
		if (extra == null) {
			s._jndiExtraProperties.putAll(defaults._jndiExtraProperties);
		} else {
			NodeList props = (NodeList) _xpath.evaluate("extra-property", extra, XPathConstants.NODESET);
			for (int i = 0; i < props.getLength(); ++i) {
				s._jndiExtraProperties.put(getXMLString("@name", props.item(i)), getXMLString("@value", props.item(i)));
			}
		}
		if (dflt) {
			return s;
		}

		NodeList dd = (NodeList) _xpath.evaluate("destinations/default-destination", node, XPathConstants.NODESET);
		if (dd.getLength() > 1) {
			throw new StreamBaseException(String.format("Configuration for JMS server %s must not contain more than one destinations/default-destination entry", s._name));
		}
		DestinationConfig base = destDefaults;
		if (dd.getLength() == 1) {
			s._defaultDestination = readDestination(dd.item(0), "@", destDefaults);
			s._defaultDestination._name = null;
			base = s._defaultDestination;
		}
		NodeList dests = (NodeList) _xpath.evaluate("destinations/destination", node, XPathConstants.NODESET);
		for (int i = 0; i < dests.getLength(); ++i) {
			DestinationConfig d = readDestination(dests.item(i), "@", base);
			if (Util.isEmpty(d._name)) {
				throw new StreamBaseException(String.format("Expected a 'name' attribute for tag '%s'", dests.item(i).getNodeName()));
			}
			s._destinations.put(d._name, d);
		}
		return s;
	}

	/**
	 * Reads a destination's settings: attributes of a destination (prefix "@"), or the top
	 * default-... elements (prefix "default-"), over a copy of defaults.
	 */
	private DestinationConfig readDestination(Node node, String prefix, DestinationConfig defaults) throws XPathExpressionException, StreamBaseException
	{
		DestinationConfig d = defaults.clone();
		d._name = getXMLString(prefix + "name", node);
		d._isTopic = Boolean.parseBoolean(get(node, prefix + "is-topic", Boolean.toString(d._isTopic)));
		d._msgSelector = get(node, prefix + "message-selector", d._msgSelector);
		String deliveryMode = getXMLString(prefix + "delivery-mode", node);
		if (!Util.isEmpty(deliveryMode)) {
			d._deliveryMode = com.melnodor.sb.adapter.jms2.ConfigurationFileReader.decodeDeliveryMode(deliveryMode, _logger);
		}
		d._timeToLive = Long.parseLong(get(node, prefix + "time-to-live", Long.toString(d._timeToLive)));
		d._priority = Integer.parseInt(get(node, prefix + "priority", Integer.toString(d._priority)));
		if (d._priority < 0 || d._priority > 9) {
			throw new StreamBaseException(String.format("The priority value specified for %s must be between 0 and 9.", Util.isEmpty(d._name) ? "the default destination" : d._name));
		}
		d._disableMessageID = Boolean.parseBoolean(get(node, prefix + "disable-message-id", Boolean.toString(d._disableMessageID)));
		d._disableMessageTimestamp = Boolean.parseBoolean(get(node, prefix + "disable-message-timestamp", Boolean.toString(d._disableMessageTimestamp)));
		String tsFormatName = getXMLString(prefix + "timestamp-format", node);
		if (!Util.isEmpty(tsFormatName)) {
			d._timestampFormat = _timestampFormats.get(tsFormatName);
			if (d._timestampFormat == null) {
				throw new StreamBaseException(String.format("Invalid timestamp-format name '%s' for destination '%s'", tsFormatName, d._name));
			}
		}
		d._deliveryTimeField = get(node, prefix + "delivery-time-field", d._deliveryTimeField);
		d._nameMap = checkMapName(get(node, prefix + "name-map", d._nameMap), _nameMaps);
		d._headerMap = checkMapName(get(node, prefix + "jms-header-map", d._headerMap), _headerMaps);
		d._propertyMap = checkMapName(get(node, prefix + "jms-property-map", d._propertyMap), _propertyMaps);
		d._toMessageConverter = get(node, prefix + "tuple-to-message-converter", d._toMessageConverter);
		d._fromMessageConverter = get(node, prefix + "message-to-tuple-converter", d._fromMessageConverter);
		d._converterCustomSettings = get(node, prefix + "converter-custom-settings", d._converterCustomSettings);
		return d;
	}

	private static String checkMapName(String name, Map<String, ?> maps) throws StreamBaseException
	{
		if (!Util.isEmpty(name) && !maps.containsKey(name)) {
			throw new StreamBaseException(String.format("No map named '%s' is defined", name));
		}
		return name;
	}

	private Node firstNode(String path, Node node) throws XPathExpressionException
	{
		return (Node) _xpath.evaluate(path, node, XPathConstants.NODE);
	}

	/**
	 * @return the value at key, or dflt if it is absent or empty
	 */
	private String get(Node node, String key, String dflt) throws XPathExpressionException
	{
		String val = getXMLString(key, node);
		return Util.isEmpty(val) ? dflt : val;
	}

	/**
	 * Returns the trimmed text at key ("" if absent); a value that is wholly "${name}" is replaced
	 * by the system property name ("" if unset).
	 */
	private String getXMLString(String key, Node node) throws XPathExpressionException
	{
		String val = _xpath.evaluate(key, node).trim();
		if (val.startsWith("${") && val.endsWith("}")) {
			val = System.getProperty(val.substring(2, val.length() - 1), "");
		}
		return val;
	}

	private static String decipher(String enciphered)
	{
		try {
			return MasterSecretManager.getInstance().decryptIfNeeded(enciphered);
		} catch (SecurityRuntimeException e) {
			// can't tell if it is enciphered; assume not.
		}
		return enciphered;
	}

	public Map<String, JMSServerConfig> get_jmsServers()
	{
		return _jmsServers;
	}

	/**
	 * @return the named server's configuration, or null if none is configured by that name
	 */
	public JMSServerConfig get_jmsServer(String name)
	{
		return _jmsServers.get(name);
	}

	/**
	 * @return the named name map (tuple field name to message body field name), null if name is empty
	 */
	public Map<String, String> get_nameMap(String name)
	{
		return name == null ? null : _nameMaps.get(name);
	}

	/**
	 * @return the named JMS header map (tuple field name to javax.jms.Message method), null if name is empty
	 */
	public Map<String, Method> get_headerMap(String name)
	{
		return name == null ? null : _headerMaps.get(name);
	}

	/**
	 * @return the named JMS property map (tuple field name to message property name), null if name is empty
	 */
	public Map<String, String> get_propertyMap(String name)
	{
		return name == null ? null : _propertyMaps.get(name);
	}
}
