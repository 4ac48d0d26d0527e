/*
 * Creates a JMS Connection for one configured server. createConnectionObject first stores the
 * server config, JNDI settings and logger in protected fields, then calls createConnectionFactory,
 * which reads those fields. With non-null JNDI settings it looks the factory name up in JNDI;
 * otherwise it loads the configured factory class by reflection and builds it from the broker URL.
 * The connection is then created with or without credentials and, if a client ID is configured,
 * tagged with it. Factory and connection failures are thrown as StreamBaseException, while a
 * client ID failure is only logged.
 */
package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.StreamBaseException;

import java.lang.reflect.Constructor;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import org.slf4j.Logger;

public class DefaultConnectionBuilder implements IConnectionBuilderInterface {
	/**
	 * These fields are reassigned on each createConnectionObject call, and createConnectionFactory
	 * depends on them, so it must run only after they are set.
	 */
	protected ConfigurationFileReader.ServerConfig config;
	protected JNDISettings jndi;
	protected Logger logger;

	public Connection createConnectionObject(ConfigurationFileReader.ServerConfig serverConfig, JNDISettings jndiSettings, Logger lggr) throws StreamBaseException {
			Connection connection;
			config = serverConfig;
			jndi = jndiSettings;
			logger = lggr;
	        ConnectionFactory _connectionFactoryInstance = createConnectionFactory();
	        try {
	            // A null or empty user name, for example "", selects the no-argument
	            // createConnection; otherwise the name and the password are both passed.
	            if (config.userName == null || config.userName.length() == 0) {
	                connection = _connectionFactoryInstance.createConnection();
	            } else {
	                connection = _connectionFactoryInstance.createConnection(config.userName, config.password);
	            }
	        } catch (JMSException jmsException) {
	            String connectionCreationErrorString = "";
	            // The error text follows config.isJNDI(): it gives the factory name for JNDI, and
	            // the class and URL otherwise.
	            if (config.isJNDI()) {
	                connectionCreationErrorString = "Could not create connection using factory " + config.connectionFactoryName;
	            } else {
	                connectionCreationErrorString = String.format("Could not create connection using %s at URL %s", config.connectionFactoryClass, config.connectionFactoryURL);
	            }
	            throw new StreamBaseException(connectionCreationErrorString, jmsException);
	        }
	       
	        // An empty client ID counts as unset. A failure to set it is logged as a warning, with
	        // the stack trace at debug level, and the connection is still returned.
	        if (config.clientID != null && config.clientID.length() > 0) {
	            try {
	                connection.setClientID(config.clientID);
	            } catch (JMSException e) {
	                String sMsg = "Could not set ClientID for connection created by factory " + config.connectionFactoryName;
	                logger.warn(sMsg);
	                logger.debug("", e);
	            }
	        }
	        
	        return connection;
	    }
	    
	    protected ConnectionFactory createConnectionFactory() throws StreamBaseException {
	        if (jndi != null) {
	            Object lookupResult = null;
	            lookupResult = jndi.jndiLookup(config.connectionFactoryName);
	            // instanceof is also false for a null lookup result, so a missing name and an
	            // object of the wrong type raise the same error.
	            if (!(lookupResult instanceof ConnectionFactory)) {
	                String connectionFactoryLookupErrorString = "Could not find connection factory " + config.connectionFactoryName + " in JNDI for server " + config.name;
	                throw new StreamBaseException(connectionFactoryLookupErrorString);
	            }
	            
	            return (ConnectionFactory)lookupResult;
	        } else {
	            // instantiate the connection factory by reflection:
	            Constructor<?> ctor = null;
	            try {
	                // The factory class must have a public constructor taking one String, which
	                // receives connectionFactoryURL.
	                Class<?> connectionFactoryClass = Class.forName(config.connectionFactoryClass);

	                // Find the constructor for the connection factory class that takes a single String parameter
	                ctor = connectionFactoryClass.getConstructor(new Class[] { String.class });

	                // Call the found constructor on the class with the URL parameter for the broker
	                return (javax.jms.ConnectionFactory)ctor.newInstance(new Object[] { config.connectionFactoryURL });
	            } catch (java.lang.ClassNotFoundException cnfe) {
	                // Couldn't load the class
	                String instantiationError = "Could not find JMS ConnectionFactory class " + config.connectionFactoryClass;
	                throw new StreamBaseException(instantiationError, cnfe);
	            } catch (Exception exception) {
	                // There was an error using reflection to do the constructor call
	                String instantiationError = "Could not instantiate connection factory class " + config.connectionFactoryClass;
	                // Covers every other reflective failure, such as no String constructor, a
	                // constructor that throws, or a class that is not a ConnectionFactory
	                // (ClassCastException).
	                throw new StreamBaseException(instantiationError, exception);
	            }
	        }
	    }
}
