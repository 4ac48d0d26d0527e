package com.melnodor.sb.adapter.common.jms.common;

import com.melnodor.sb.StreamBaseException;

import javax.jms.Connection;

import org.slf4j.Logger;

/**
 * Interface to allow customization of the generation of a connection
 * object from the ConfigurationFileReader.JMSServerConfig and JNDISettings
 * objects.
 */
public interface ConnectionBuilderInterface {

	/**
	 * Creates a JMS connection object given a JMSServerConfig and
	 * a JNDISettings object.
	 * 
	 * @param serverConfig JMSServerConfig object describing JMS server connection.
	 * @param jndiSettings JNDISettings settings object used for JNDI lookup of
	 * connection factory.
	 * @param logger org.slf4j.Logger logger for tracing connection creation.
	 * @return JMS Connection object described by serverConfig and jndiSettings.
	 * @throws StreamBaseException
	 */
	public Connection createConnectionObject(ConfigurationFileReader.JMSServerConfig serverConfig, JNDISettings jndiSettings,
			Logger logger) throws StreamBaseException;

}
