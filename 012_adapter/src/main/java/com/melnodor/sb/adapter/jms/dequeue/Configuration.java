package com.melnodor.sb.adapter.jms.dequeue;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.jms.common.ConfigurationFileReader;
import com.melnodor.sb.adapter.common.jms.common.ConfigurationFileReader.DestinationConfig;
import com.melnodor.sb.adapter.common.jms.common.ConfigurationFileReader.JMSServerConfig;
import com.melnodor.sb.adapter.common.jms.common.JMSServer;
import com.melnodor.sb.adapter.common.jms.dequeue.ToJMSMessageConverter;
import com.melnodor.sb.adapter.common.jms.dequeue.ToJMSMessageConverterConfig;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Destination;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Holds the parsed configuration file and one JMSServer per configured server, keyed by server
 * name, and builds DestinationSubscriptions for those servers on demand.
 */
public class Configuration {

	protected ConfigurationFileReader _configFileReader;
	protected Map<String, JMSServer> _jmsServers = new ConcurrentHashMap<String, JMSServer>();
	public Schema.Field[] _destinationFieldCache;
	private JMSWriterBase _adapter;
	protected Map<String, Map<String, Method>> _headerMaps;

	/**
	 * 
	 * Read in the configuration file as defined by the parameter properties.
	 * Construct the related structures that allow us to process tuples for
	 * delivery on the various destinations.
	 * 
	 * @param configurationFileName
	 *            Name of the configuration file resource
	 * @param adapter
	 *            Reference to the parent writer adapter
	 * 
	 * @throws StreamBaseException
	 *             Some part of this initialization failed
	 */
	public Configuration(String configurationFileName, JMSWriterBase adapter) throws StreamBaseException {
		// The stream is fetched before the try so the finally block can close it whether or not
		// parsing succeeds.
		InputStream stream = adapter.getResourceContents(configurationFileName);
		_adapter = adapter;

		// Parse and I/O failures are logged and rethrown, so the adapter does not start on partial data.
		try {
			_configFileReader = new ConfigurationFileReader(_adapter.getLogger());
			_configFileReader.open(stream);
		} catch (SAXException se) {
			_adapter.getLogger().error("Failed to parse configuration file " + configurationFileName, se);
			throw new StreamBaseException("Failed to parse configuration file " + configurationFileName, se);
		} catch (IOException ioe) {
			_adapter.getLogger().error("Failed to open configuration file " + configurationFileName, ioe);
			throw new StreamBaseException("Failed to open configuration file " + configurationFileName, ioe);
		} catch (ParserConfigurationException pce) {
			_adapter.getLogger().error("Failed to create a SAX parser for reading configuration file " + configurationFileName, pce);
			throw new StreamBaseException("Failed to create a SAX parser for reading configuration file " + configurationFileName, pce);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					_adapter.getLogger().warn(e.getMessage());
				}
			}
		}
		configure();
	}

	/**
	 * 
	 * Creates a JMSServer for each server defined in the configuration file.
	 * 
	 * @throws StreamBaseException
	 */
	protected void configure() throws StreamBaseException {
		JMSServer jmsServer = null;
		// Map.put keeps only the last server config for a given _name.
		for (JMSServerConfig serverConfig : _configFileReader.get_jmsServers().values()) {
			jmsServer = new JMSServer(serverConfig, _adapter.getExpectedJMSProvider(), _adapter.getLogger());
			_jmsServers.put(serverConfig._name, jmsServer);
		}
	}

	/*
	 * Given the JMSServer, clear its destination subscriptions and add all the destinations configured for it.
	 */
	public void addAllDestinations(JMSServer jmsServer) {
		JMSServerConfig serverConfig = _configFileReader.get_jmsServer(jmsServer.getName());
		// A server with no entry in the configuration keeps its current subscriptions untouched.
		if (serverConfig == null) {
			return;
		}
		// Existing subscriptions are dropped before re-adding, so a destination that fails in
		// addDestination stays absent afterwards.
		jmsServer.clearDestinationSubscriptions();
		for (DestinationConfig dest : serverConfig._destinations.values()) {
			addDestination(jmsServer, dest._name);
		}
	}

	/*
	 * Given a JMSServer and a destination name, try to add that destination to the server's destination subscriptions.
	 * Returns null if the destination could not be configured.
	 */
	public DestinationSubscription addDestination(JMSServer jmsServer, String destName) {
		DestinationConfig destinationConfig = null;
		DestinationSubscription destSub = null;
		JMSServerConfig serverConfig = _configFileReader.get_jmsServer(jmsServer.getName());

		if (serverConfig == null) {
			return null;
		}
		destinationConfig = serverConfig._destinations.get(destName);

		// Names not listed for the server use the server's default destination config, and only if
		// one exists.
		if (destinationConfig == null) {
			if (serverConfig._defaultDestination == null) {
				_adapter.getLogger().error(
						String.format("Error creating destination '%s': " + "No configuration was found for this destination and no default configuration exists.", destName));
				return null;
			}
			// use the server's default for the destination metadata
			destinationConfig = serverConfig._defaultDestination;
		}

		try {
			// name of the destination subscription wrapper object is the
			// destName, unless the actual name is overridden
			destSub = new DestinationSubscription(destinationConfig._name != null ? destinationConfig._name : destName, jmsServer, _adapter);

			String messageConverterClass = destinationConfig._toMessageConverter;
			// A null or whitespace-only converter class selects the default map message converter.
			if (messageConverterClass == null || messageConverterClass.trim().isEmpty()) {
				messageConverterClass = "com.melnodor.sb.adapter.common.jms.dequeue.DefaultToJMSMapMessageConverter";
			}

			// The converter is always built against the schema of input port 0, whatever port the
			// tuples arrive on.
			Schema schema = _adapter.getInputSchema(0);

			ToJMSMessageConverter messageConverter = instantiateToJMSMessageConverter(messageConverterClass, jmsServer.getMessageProducingSession(), schema, _configFileReader
					.get_nameMap(destinationConfig._nameMap), _configFileReader.get_headerMap(destinationConfig._headerMap),
					_configFileReader.get_propertyMap(destinationConfig._propertyMap), destinationConfig._timestampFormat, destinationConfig._converterCustomSettings);

			// set both the Destination and the Producer
			Destination destination = jmsServer.lookupOrCreateDestination(destName, destinationConfig, false);
			MessageProducer messageProducer = jmsServer.createMessageProducer(destination, destinationConfig);
			destSub.setJMSDestination(destination);
			destSub.setJMSSession(jmsServer.getMessageProducingSession());
			destSub.setProducer(messageProducer);

			destSub.setMessageConverter(messageConverter);

			// close the old producer
			DestinationSubscription oldDest = (DestinationSubscription) jmsServer.getDestinationSubscription(destName);
			// The old producer is closed only after the new converter, destination and producer
			// are all built, so an exception above leaves the old subscription registered.
			if (oldDest != null) {
				oldDest.getProducer().close();
			}
			// The subscription is keyed by the requested destName, even when the subscription's
			// own name comes from the destination config.
			jmsServer.addDestinationSubscription(destName, destSub);

		} catch (Exception e) {
			// The full stack trace is logged only at debug level; otherwise only the message is
			// logged.
			if (_adapter.getLogger().isDebugEnabled()) {
				_adapter.getLogger().error(String.format("Error creating destination '%s'", destName), e);
			} else {
				_adapter.getLogger().error(String.format("Error creating destination '%s': %s", destName, e.getLocalizedMessage()));
			}
			destSub = null;
		}
		return destSub;
	}

	public void removeAllDestinations(JMSServer server) {
		server.clearDestinationSubscriptions();
	}

	/**
	 * Loads the named ToJMSMessageConverter class, creates an instance with its
	 * default constructor and configures it with the given settings.
	 * 
	 * @param toJMSMessageConverterClassName
	 *            Fully qualified class name of the converter; the default map
	 *            message converter is used if null
	 * @param session
	 *            JMS session used to create messages
	 * @param schema
	 *            Schema of the incoming tuples
	 * 
	 * @return a configured ToJMSMessageConverter instance
	 * 
	 * @throws StreamBaseException
	 *             anything went wrong creating the converter
	 */
	private ToJMSMessageConverter instantiateToJMSMessageConverter(String toJMSMessageConverterClassName, Session session, Schema schema, Map<String, String> nameMap,
			Map<String, Method> jmsHeaderMap, Map<String, String> jmsPropertyMap, String timestampFormat, String customSettings) throws StreamBaseException {
		ToJMSMessageConverter toJMSMessageConverter = null;
		Constructor<?> toJMSMessageConverterCtor = null;
		Class<?> toJMSMessageConverterClass = null;
		String couldNotFindClassErrorString = null;
		String errorString = null;

		// Only null is replaced here; callers handle blank names themselves.
		if (toJMSMessageConverterClassName == null) {
			toJMSMessageConverterClassName = "com.melnodor.sb.adapter.common.jms.dequeue.DefaultToJMSMapMessageConverter";
		}

		try {
			toJMSMessageConverterClass = Class.forName(toJMSMessageConverterClassName);
		} catch (ClassNotFoundException e) {
			couldNotFindClassErrorString = "Could not find Class for " + toJMSMessageConverterClassName;
			_adapter.getLogger().error(couldNotFindClassErrorString, e);
			throw new StreamBaseException(couldNotFindClassErrorString);
		}

		try {
			// getConstructor only finds a public no-argument constructor.
			toJMSMessageConverterCtor = toJMSMessageConverterClass.getConstructor();
		} catch (Exception e) {
			errorString = "Could not find default constructor for messageToTupleConverter class";
			_adapter.getLogger().error(errorString, e);
			throw new StreamBaseException(errorString, e);
		}
		// Any failure in newInstance, the cast or setConfig is reported as a construction failure;
		// the cause is logged but not attached to the thrown exception.
		try {
			toJMSMessageConverter = ((ToJMSMessageConverter) toJMSMessageConverterCtor.newInstance());

			ToJMSMessageConverterConfig config = new ToJMSMessageConverterConfig(schema, session, nameMap, jmsHeaderMap, jmsPropertyMap, timestampFormat, customSettings, _adapter
					.getLogger());
			
			toJMSMessageConverter.setConfig(config);
		} catch (Exception e) {
			errorString = "Failed to construct " + toJMSMessageConverterClassName;
			_adapter.getLogger().error(errorString, e);
			throw new StreamBaseException(errorString);
		}

		return toJMSMessageConverter;
	}

	public Map<String, JMSServer> getJMSServers() {
		return _jmsServers;
	}
}
