package com.tibco.ep.streambase.configuration.adapter;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;

/**
 * A JMS server the adapter connects to: either through JNDI (a context factory, provider URL and
 * connection factory name) or through a connection factory class.
 */
public final class JMSServer extends Configuration
{
	String providerContextFactory;
	String providerURL;
	String connectionFactoryName;
	String connectionFactoryClassName;
	String connectionBuilderClassName;
	String userName;
	String password;
	String clientID;
	Map<String> jndiProperties;

	/**
	 * @throws ConfigurationException if neither way to connect is complete, or the password
	 *         cannot be decrypted
	 */
	void runtimeValidate()
		throws ConfigurationException
	{
		boolean jndi = providerContextFactory != null && providerURL != null && connectionFactoryName != null;
		if (!jndi && connectionFactoryClassName == null) {
			throw new ConfigurationException("JMS server needs providerContextFactory, providerURL and "
					+ "connectionFactoryName, or connectionFactoryClassName");
		}
		if (password != null) {
			try {
				MasterSecretManager.getInstance().decryptIfNeeded(password);
			} catch (SecurityRuntimeException e) {
				throw new ConfigurationException("JMS server has a password that is improperly encrypted");
			}
		}
	}
}
