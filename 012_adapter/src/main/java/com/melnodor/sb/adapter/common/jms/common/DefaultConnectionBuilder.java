package com.melnodor.sb.adapter.common.jms.common;

import com.melnodor.sb.StreamBaseException;

import java.lang.reflect.Constructor;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;

import org.slf4j.Logger;

/**
 * The default JMS Connection builder uses JNDISettings and JMSServerConfig to
 * create the Connection, or falls back to instantiating the configured
 * connection factory class. Subclasses need only override this if they wish to
 * do something unusual to make the connection.
 * 
 */
public class DefaultConnectionBuilder implements ConnectionBuilderInterface {
	
	/** Server this connection is being built for */
	protected ConfigurationFileReader.JMSServerConfig _config;
	
	/** Settings being used to look up the JMS connection factory */
	protected JNDISettings _jndi;
	
	/** Adapter logger */
	protected Logger _logger;
	
	@Override
	public Connection createConnectionObject(ConfigurationFileReader.JMSServerConfig serverConfig, JNDISettings jndiSettings, Logger logger) throws StreamBaseException {
		// These fields must be set before createConnectionFactory, which reads _config and _jndi
		// instead of taking parameters.
		_config = serverConfig;
		_jndi = jndiSettings;
		_logger = logger;
		ConnectionFactory _connectionFactoryInstance = createConnectionFactory();
		Connection connection;
		try {
			// A null or empty user name creates the connection without credentials, and the
			// password is then ignored.
			if (_config._userName != null && _config._userName.length() != 0) {
				// The queue- or topic-specific factory method is used only when the factory type
				// matches _useTopics. Any mismatch, such as a QueueConnectionFactory with
				// _useTopics set, falls back to the generic createConnection.
				if (_connectionFactoryInstance instanceof QueueConnectionFactory && !_config._useTopics) {
					connection = ((QueueConnectionFactory)_connectionFactoryInstance).createQueueConnection(_config._userName, _config._password);
				} else if (_connectionFactoryInstance instanceof TopicConnectionFactory && _config._useTopics) {
					connection = ((TopicConnectionFactory)_connectionFactoryInstance).createTopicConnection(_config._userName, _config._password);
				} else {
					connection = _connectionFactoryInstance.createConnection(_config._userName, _config._password);
				}
			} else {
				if (_connectionFactoryInstance instanceof QueueConnectionFactory  && !_config._useTopics) {
					connection = ((QueueConnectionFactory)_connectionFactoryInstance).createQueueConnection();
				} else if (_connectionFactoryInstance instanceof TopicConnectionFactory && _config._useTopics) {
					connection = ((TopicConnectionFactory)_connectionFactoryInstance).createTopicConnection();
				} else {
					connection = _connectionFactoryInstance.createConnection();
				}
			}
		} catch(JMSException jmsException) {
			String connectionCreationErrorString = "";
			// The message names what was actually used: the factory name for JNDI, or the class
			// and URL otherwise.
			if(_config.isJNDI()) {					
				connectionCreationErrorString = "Could not create connection using factory " + _config._connectionFactoryName;
			} else {
				connectionCreationErrorString  =  
					String.format("Could not create connection using %s at URL %s",
								_config._connectionFactoryClass,
								_config._connectionFactoryURL);
			}			
			throw new StreamBaseException(connectionCreationErrorString,jmsException);
		}
		
		// If the client ID is set, attempt to set the connection's
		// Client ID so we can support durable subscriptions.
		if (_config._clientID != null && _config._clientID.length() > 0) {
			try {
				connection.setClientID(_config._clientID);
			}
			catch (JMSException e) {
				final String sMsg;
				sMsg = "Could not set ClientID for connection created by factory "
						+ _config._connectionFactoryName;
				_logger.warn(sMsg);
				_logger.error("", e);
			}
		}
		return connection;
	}
	
	/**
	 * Create the connection factory, either by looking it up in JNDI or
	 * by instantiating the class. In either case, the JMSServerConfig
	 * has already been filled in, so it can be used to build the factory
	 * or lookup the proper JNDI settings.
	 * 
	 * @return Connection factory used to generate the JMS connection object.
	 * @throws StreamBaseException
	 */
	protected ConnectionFactory createConnectionFactory() throws StreamBaseException {
		if (_jndi != null) {
			Object lookupResult = null;
			lookupResult = _jndi.jndiLookup(_config._connectionFactoryName);
			// This instanceof check also rejects a null lookup result, so a missing name fails
			// with this message.
			if (!(lookupResult instanceof ConnectionFactory)) {
				String connectionFactoryLookupErrorString = 
					"Could not find connection factory " + _config._connectionFactoryName  + 
					" in JNDI for server " + _config._name;
				throw new StreamBaseException(connectionFactoryLookupErrorString);
			}
			return (ConnectionFactory)lookupResult;
		} else {
			Constructor<?> ctor = null;
			try {
				Class<?> connectionFactoryClass = Class.forName(_config._connectionFactoryClass);
				// The class must have a public constructor taking a single String, which receives
				// the factory URL.
				ctor = connectionFactoryClass.getConstructor(String.class);
				return (ConnectionFactory)ctor.newInstance(_config._connectionFactoryURL);
			} catch (ClassNotFoundException cnfe) {
				String instantiationError = "Could not find JMS ConnectionFactory class " + 
				_config._connectionFactoryClass;
				throw new StreamBaseException(instantiationError, cnfe);
			} catch (Exception exception) {
				// No usable String constructor, the constructor failed,
				// or the class is not a ConnectionFactory
				String instantiationError = 
					"Could not instantiate connection factory class "+ _config._connectionFactoryClass;
				throw new StreamBaseException(instantiationError, exception);
			}
		}
	}
}
