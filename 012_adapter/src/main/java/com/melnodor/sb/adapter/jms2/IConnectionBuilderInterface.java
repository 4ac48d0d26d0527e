package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.StreamBaseException;

import javax.jms.Connection;

import org.slf4j.Logger;

/**
 * Lets the way connections are created be replaced; DefaultConnectionBuilder is one
 * implementation.
 */
public interface IConnectionBuilderInterface {

	/**
	 * This method creates a JMS connection object using a connection factory from JNDI
	 * or using a connection factory class from a Class in the project. 
	 */
	public abstract Connection createConnectionObject(
			ConfigurationFileReader.ServerConfig serverConfig, JNDISettings jndiSettings, Logger logger)
			throws StreamBaseException;

}
