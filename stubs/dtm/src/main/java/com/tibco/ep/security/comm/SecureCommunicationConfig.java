// Stand-in for the host platform's secure communication settings: key store, trust store, cipher
// suites and protocols of a TLS endpoint.
package com.tibco.ep.security.comm;

public interface SecureCommunicationConfig {
	String getName();

	String getKeyStore();

	String getKeyStoreType();

	String getKeyStorePassword();

	String getKeyPassword();

	String getTrustStore();

	String getTrustStoreType();

	String getTrustStorePassword();

	String[] getIncludedCipherSuites();

	String[] getExcludedCipherSuitePatterns();

	String[] getIncludedProtocols();

	boolean isRequireClientAuthentication();
}
