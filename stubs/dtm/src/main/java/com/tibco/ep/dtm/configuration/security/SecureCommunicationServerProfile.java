// Stand-in for the host platform's secure communication server profile configuration type: the
// TLS settings of a server endpoint. Activating one makes it known to the registries.
package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.security.comm.SecureCommunicationConfigRegistry;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;

public class SecureCommunicationServerProfile extends Configuration implements SecureCommunicationServerConfig {
	@Mandatory
	String name;
	String keyStore;
	String keyStoreType = "JKS";
	String keyStorePassword;
	String keyPassword;
	String trustStore;
	String trustStoreType = "JKS";
	String trustStorePassword;
	String[] ciphers = new String[0];
	String[] excludedCipherSuitePatterns = new String[0];
	String[] tlsProtocols = new String[0];
	boolean requireClientAuthentication;

	/** Makes the profile usable by name. */
	public void activate() {
		SecureCommunicationConfigRegistry.getInstance().register(this);
		SecureCommunicationProfileRegistry.getInstance().register(name);
	}

	/** The active server profile of this name. */
	public static SecureCommunicationServerProfile get(String name) throws ConfigurationException {
		SecureCommunicationServerConfig config = SecureCommunicationConfigRegistry.getInstance().getServerConfig(name);
		if (!(config instanceof SecureCommunicationServerProfile)) {
			throw new ConfigurationException("Secure communication server profile " + name + " does not exist");
		}
		return (SecureCommunicationServerProfile) config;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getKeyStore() {
		return keyStore;
	}

	@Override
	public String getKeyStoreType() {
		return keyStoreType;
	}

	@Override
	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	@Override
	public String getKeyPassword() {
		return keyPassword;
	}

	@Override
	public String getTrustStore() {
		return trustStore;
	}

	@Override
	public String getTrustStoreType() {
		return trustStoreType;
	}

	@Override
	public String getTrustStorePassword() {
		return trustStorePassword;
	}

	@Override
	public String[] getIncludedCipherSuites() {
		return ciphers.clone();
	}

	@Override
	public String[] getExcludedCipherSuitePatterns() {
		return excludedCipherSuitePatterns.clone();
	}

	@Override
	public String[] getIncludedProtocols() {
		return tlsProtocols.clone();
	}

	@Override
	public boolean isRequireClientAuthentication() {
		return requireClientAuthentication;
	}
}
