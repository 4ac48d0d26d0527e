package com.melnodor.sb.adapter.common.jms.common;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Creates the JNDI {@code InitialContext} used for JNDI based JMS connections. The implementing class is named in
 * the server configuration and instantiated through its public no-argument constructor.
 * 
 */
public interface JNDIInitialContextBuilder {
    /**
     * This method should instantiate a JMS InitialContext specific to the JMS server/broker. Implementers will
     * use the fields of the passed JNDISettings to get the configured JNDI properties.
     * 
     * @param jndiSettings
     *            The JNDI settings of the JMS server.
     * @return An InitialContext
     * @throws NamingException
     *            Thrown if an error occurs creating the InitialContext
     */
    public InitialContext createInitialContext(JNDISettings jndiSettings) throws NamingException;

}
