/*
 * Loads the reader adapter's XML configuration through ConfigurationFileReader when it is
 * constructed, then builds one JMSServer per configured server in a name-keyed map. Later calls
 * build a DestinationSubscription for each destination. They take the destination's own entry or
 * the server's default, load a FromJMSMessageConverter class by reflection, create a consumer and
 * register the subscription on the server. The parsed reader and the server map are the shared
 * state. Every later lookup goes through the reader by server name, so a server missing from the
 * file gets no destinations.
 */
package com.melnodor.sb.adapter.jms.enqueue;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.jms.common.ConfigurationFileReader;
import com.melnodor.sb.adapter.common.jms.common.ConfigurationFileReader.DestinationConfig;
import com.melnodor.sb.adapter.common.jms.common.ConfigurationFileReader.JMSServerConfig;
import com.melnodor.sb.adapter.common.jms.common.JMSServer;
import com.melnodor.sb.adapter.common.jms.enqueue.FromJMSMessageConverter;
import com.melnodor.sb.adapter.common.jms.enqueue.FromJMSMessageConverterConfig;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Destination;
import javax.jms.MessageConsumer;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Configuration
{
	////////////////////////////////////////
	// Member variables
	
	private JMSReaderBase _adapter;
        /**
         * The parsed configuration; every per-server and per-destination lookup below reads from
         * it.
         */
        protected ConfigurationFileReader _configFileReader;
	
	/**
	 * Keyed by server name
	 */
	protected Map<String, JMSServer> _jmsServers	= new ConcurrentHashMap<String, JMSServer>();
	
	protected Map<String, Map<String, Method>> _headerMaps;
	
	////////////////////////////////////////
	// Member functions
	
	public Configuration(
		String 			configurationFileName, 	// name of the configuration resource
		JMSReaderBase	operator)
		throws StreamBaseException
	{
        // The stream is opened before the try block and is closed in its finally clause whether
        // parsing succeeds or fails.
        InputStream fis = operator.getResourceContents(configurationFileName);

		_adapter = operator;

        try
        {
        	// The reader gets the adapter's logger, so _adapter must already be set at this point.
        	_configFileReader = new ConfigurationFileReader(_adapter.getLogger());
        	_configFileReader.open(fis);
        }
        catch (SAXException se)
        {
            _adapter.getLogger().error("Failed to parse configuration file " +  configurationFileName);
            _adapter.getLogger().error("", se);
            // Each parse failure is logged with its stack and then rethrown with its cause, so
            // construction fails and no servers are built.
            throw new StreamBaseException("Failed to parse configuration file " + configurationFileName, se);
        }
        catch (IOException ioe)
        {
            _adapter.getLogger().error("Failed to open configuration file " +  configurationFileName);
            _adapter.getLogger().error("", ioe);
            throw new StreamBaseException("Failed to open configuration file " + configurationFileName, ioe);
        }
        catch (ParserConfigurationException pce)
        {
            _adapter.getLogger().error("Failed to create a SAX parser for reading configuration file " +  configurationFileName);
            _adapter.getLogger().error("", pce);
            throw new StreamBaseException("Failed to create a SAX parser for reading configuration file " + configurationFileName, pce);
        }
        finally
        {
        	// A failure to close the stream is only logged as a warning, so it cannot replace an
        	// exception already being thrown.
        	if (fis!= null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    _adapter.getLogger().warn(e.getMessage());
                }
            }
        }

		_adapter = operator;
	    // Runs only after parsing succeeded, because every failure above throws out of the
	    // constructor.
	    configure();
	}

	protected void configure() throws StreamBaseException
	{
		JMSServer jmsServer	= null;
	
		// Map.put keeps the last server for a given name, so two servers with the same name leave
		// only the later one. A null name would make ConcurrentHashMap throw NullPointerException.
		for (JMSServerConfig serverConfig : _configFileReader.get_jmsServers().values())
		{
			jmsServer = new JMSServer(serverConfig, _adapter.getExpectedJMSProvider(), _adapter.getLogger());
			_jmsServers.put(serverConfig._name, jmsServer);
		}
	}

	/**
	 * Clears the server's destination subscriptions and re-adds the
	 * destinations listed in the configuration.
	 * @param jmsServer the server in question
	 */
	public void configureDestinations(JMSServer jmsServer)
	{
		// A server with no entry in the file is left as it is, and its current subscriptions are
		// kept.
		JMSServerConfig serverConfig = _configFileReader.get_jmsServer(jmsServer.getName());
		if (serverConfig == null)
			return;
		// Clearing first drops subscriptions for destinations that are no longer in the
		// configuration before the listed ones are added again.
		jmsServer.clearDestinationSubscriptions();
		
		// addDestination logs its own failures and returns normally, so one bad destination does
		// not stop the others from being added.
		for (DestinationConfig dest : serverConfig._destinations.values())
		    addDestination(jmsServer, dest._name);
	}
	
	/**
	 * Add all destinations listed in config, to this server. 
	 * @param jmsServer the server in question
	 */
	public void addAllDestinations(JMSServer jmsServer)  
	{
		// The same steps as configureDestinations: an unknown server returns early, and a known
		// one is cleared and then refilled from its configured destinations.
		JMSServerConfig serverConfig = _configFileReader.get_jmsServer(jmsServer.getName());
		if (serverConfig == null)
			return;
		jmsServer.clearDestinationSubscriptions();
		
		for (DestinationConfig dest : serverConfig._destinations.values())
			addDestination(jmsServer, dest._name);
	}

	/**
	 * Add a single destination to this server. If the config file has no entry for it,
	 * the server's default destination configuration is used.
	 * @param jmsServer a server in _jmsServers
	 * @param destName the destination to add
	 * @return the new subscription, or null if no configuration was found
	 */
	public DestinationSubscription addDestination(JMSServer jmsServer, String destName)
	{
		DestinationSubscription 	destSub 					= null;
		MessageConsumer				messageConsumer				= null;
		
		JMSServerConfig serverConfig = _configFileReader.get_jmsServer(jmsServer.getName());
		if (serverConfig == null)
			return null;

		// Fallback example: if "orders" has no entry but the server has a default destination, the
		// default's settings are used for "orders".
		DestinationConfig destinationConfig = serverConfig._destinations.get(destName);
		if (destinationConfig == null)
		{
			if (serverConfig._defaultDestination == null)
			{
				_adapter.getLogger().error(String.format("Error creating destination '%s': No configuration was found for this destination and no default configuration exists.", destName));
				return null;
			}
			destinationConfig = serverConfig._defaultDestination;				// Default config, use it
		}
			
		try
		{
			// The subscription takes the config's own name when it has one, or else the requested
			// name. In the fallback example that is the default's name if it is set, otherwise
			// "orders".
			destSub = new DestinationSubscription (destinationConfig._name != null ? destinationConfig._name : destName, jmsServer, _adapter);
			
			// Create and set the FromJMSMessageConverter
			//
			String messageConverterClass = destinationConfig._fromMessageConverter;
			//
			// If the converter class for this destination is unspecified, set it to
			// the default
			//
			if (messageConverterClass == null || (messageConverterClass.trim().isEmpty()))
			{
				// A null, empty or whitespace-only class name falls back to the default
				// map-message converter.
				messageConverterClass = "com.melnodor.sb.adapter.common.jms.enqueue.DefaultFromJMSMapMessageConverter";
			}
			
			// The converter builds tuples for the adapter's first output port, so every
			// destination converts to the same schema.
			Schema schema = _adapter.getOutputSchema(0);
			
			FromJMSMessageConverter messageConverter = instantiateFromJMSMessageConverter(
			    messageConverterClass,
			    schema,
			    _configFileReader.get_nameMap(destinationConfig._nameMap), 
			    _configFileReader.get_headerMap(destinationConfig._headerMap), 
			    _configFileReader.get_propertyMap(destinationConfig._propertyMap),
			    destinationConfig._timestampFormat,
			    destinationConfig._deliveryTimeField,
			    destinationConfig._converterCustomSettings			    
			    );
			
			// Create the consumer we'll use for this destination
			//
			Destination				destination		= jmsServer.lookupOrCreateDestination(destName, destinationConfig, true);
			// The consumer is created only after the converter is built, so a converter failure
			// leaves no consumer to clean up.
			messageConsumer = jmsServer.createMessageConsumer(destination, destinationConfig);
			
			destSub.setJMSDestination (destination);
			destSub.setJMSSession(jmsServer.getMessageConsumingSession());
			// setConsumer also registers this subscription as the message listener, so the
			// converter is set before it.
			destSub.setMessageConverter(messageConverter);
			destSub.setConsumer (messageConsumer);
			// Any earlier subscription under the same name has its consumer closed before the new
			// one replaces it. This leaves one listener per destination name.
			DestinationSubscription oldDest = (DestinationSubscription) jmsServer.getDestinationSubscription(destName);
			if (oldDest != null){
			    oldDest.getConsumer().close();
			}
			jmsServer.addDestinationSubscription(destName, destSub);
		}
		catch (Exception e)
		{
		    // If a later step failed after the consumer was made, the consumer is closed so it
		    // does not keep taking messages; a close failure is only logged.
		    if (messageConsumer != null) {
		        try {
		            messageConsumer.close();
		        } catch (Exception ce) {
		            _adapter.getLogger().warn(ce.getMessage());
		        }
		    }
		    // The full stack trace is logged only when debug logging is on; otherwise just the
		    // message is logged.
		    if (_adapter.getLogger().isDebugEnabled()){
		        _adapter.getLogger().error(String.format("Error creating destination '%s'", destName), e);
		    } else {
		         _adapter.getLogger().error(String.format("Error creating destination '%s': %s", destName, e.getLocalizedMessage()));
		    }
		}
		return destSub;
	}

	/**
	 * Remove all destinations from this server. Do not touch anything else. 
	 * 
	 * @param server the server in question
	 */
	public void removeAllDestinations(JMSServer server)
	{
		// Only the subscriptions are cleared; the server stays in _jmsServers and can be given
		// destinations again.
		server.clearDestinationSubscriptions();
	}

	/**
	 * Returns all JMS servers defined in the configuration file.
	 * @return the JMS servers defined in the configuration file, keyed by server name
	 */
	public Map<String, JMSServer> getJMSServers()
	{
		// Returns the live map, so callers see the same instance that configure filled.
		return _jmsServers;
	}
	 
    /**
     * Instantiate the FromJMSMessageConverter with the provided parameters
     * 
     * @param fromJMSMessageConverterClassName
     * @param schema
     * @param nameMap
     * @param jmsHeaderMap
     * @param jmsPropertyMap
     * @param timestampFormat
     * @param deliveryTimeFieldName
     * @param customSettings
     * @return the configured converter
     * @throws StreamBaseException
     */
	private FromJMSMessageConverter instantiateFromJMSMessageConverter(
	    String fromJMSMessageConverterClassName,     
        Schema 							        schema,
        Map<String, String> 			        nameMap, 
        Map<String, Method> 					jmsHeaderMap, 
        Map<String, String> 					jmsPropertyMap,
        String 			                        timestampFormat,
        String                                  deliveryTimeFieldName,
        String                                  customSettings
        )
        throws StreamBaseException
	{
	    
	    FromJMSMessageConverter fromJMSMessageConverter = null;
	    
	    
	    // A null name falls back to the default converter. Blank names are already replaced by
	    // addDestination.
	    if (fromJMSMessageConverterClassName == null)
        {
            fromJMSMessageConverterClassName = "com.melnodor.sb.adapter.common.jms.enqueue.DefaultFromJMSMapMessageConverter";
        }
        
        Class<?> fromJMSMessageConverterClass = null;
        
        Constructor<?> fromJMSMessageConverterCtor;
        try
        {
            // Class.forName with one argument loads through the class loader that defined
            // Configuration, so the converter class must be visible to it.
            fromJMSMessageConverterClass = Class.forName(fromJMSMessageConverterClassName);
            fromJMSMessageConverterCtor = null;
            
            
        }
        catch (ClassNotFoundException e)
        {
            String couldNotFindClassErrorString = "Could not find Class for " + fromJMSMessageConverterClassName;
            _adapter.getLogger().error(couldNotFindClassErrorString);
            _adapter.getLogger().error("", e);
            throw new StreamBaseException(couldNotFindClassErrorString);
        }

        try
        {
            // getConstructor finds only a public no-argument constructor; a class without one
            // fails here.
            fromJMSMessageConverterCtor = fromJMSMessageConverterClass.getConstructor();
        }
        catch (Exception e)
        {
            String errorString = "Could not find default constructor for messageToTupleConverter class";
            _adapter.getLogger().error(errorString);
            _adapter.getLogger().error("", e);
            throw new StreamBaseException(errorString, e);
        }

        try
        {
            // The cast throws ClassCastException if the class does not implement
            // FromJMSMessageConverter. That exception is caught below and reported as a
            // construction failure.
            fromJMSMessageConverter = (FromJMSMessageConverter) fromJMSMessageConverterCtor
                    .newInstance();
            
            FromJMSMessageConverterConfig config = new FromJMSMessageConverterConfig
            (
                schema, 
                nameMap, 
                jmsHeaderMap, 
                jmsPropertyMap, 
                timestampFormat,
                deliveryTimeFieldName,
                customSettings,
                _adapter.getLogger() 
            ); 
            
            // setConfig runs before the converter is returned, so every converter handed back by
            // this method is already configured.
            fromJMSMessageConverter.setConfig(config);
        }
        catch (Exception e)
        {
            String errorString = "Failed to construct " + fromJMSMessageConverterClassName;
            _adapter.getLogger().error(errorString);
            _adapter.getLogger().error("", e);
            throw new StreamBaseException(errorString);
        }
	    
		return fromJMSMessageConverter;
	}

}
