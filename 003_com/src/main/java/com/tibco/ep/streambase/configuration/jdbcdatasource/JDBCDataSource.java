/*
 * Holds one JDBC data source's settings read from configuration, and ties its lifecycle to the
 * shared JDBCDataSourceRegistry, keyed by object id. Activation validation rejects an id that is
 * already registered, then runs the same common checks that replacement runs. commonValidate
 * gathers every problem it finds into one exception rather than stopping at the first. After
 * validation, onActivate registers this object, onReplace points the existing entry at this
 * object, and onDeactivate removes the entry, so replacing relies on an earlier activation having
 * registered the id.
 */
package com.tibco.ep.streambase.configuration.jdbcdatasource;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferences;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.configuration.hocon.parser.StartupOnlyProcessedConfiguration;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.text.MessageFormat;

/** JDBC data source configuration attributes. */
public final class JDBCDataSource extends StartupOnlyProcessedConfiguration {

	@Configuration.Mandatory String serverURL;

	@Configuration.Mandatory String driverClassName;

	String userName;

	String password;

	int fetchSize = 0;

	int operationTimeoutMilliseconds = 15000;

	int queryTimeoutMilliseconds = 0;

	int connectionTimeoutMilliseconds = 0;

	long maxColumnSizeBytes = 2048;

	String[] retrySQLStateValues;

	/**
	 * Zero by default; the XML generator writes a batch size only when this is positive.
	 */
	int operationBatchSize;

	int batchTimeoutMilliseconds = 60000;

	String[] reconnectRegexps = { ".*" }; /* match everything */

	String[] dontReconnectRegexps;

	int maxTypeCheckReconnectAttempts = 0;

	int maxReconnectAttempts = 0;

	int reconnectSleepMilliseconds = 500;

	boolean shareConnection = false;

	boolean useConnectionPool = false;

	/**
	 * At zero, commonValidate does not compare the minimum and initial counts against it.
	 */
	int maximumNumberOfConnections = 0;

	int minimumNumberOfConnections = 0;

	int initialNumberOfConnections = 0;

	int connectionWaitMilliseconds = 10000;

	boolean attemptTransactionIsolation = true;

	boolean quoteStrings = false;

	ZeroValue[] zeroValues;

	Map<String> additionalDriverArguments;

	/**
	 * Fails when the registry already holds an entry under objectId, and names the configuration
	 * that owns that entry, before running the checks it shares with replacement.
	 */
	void runtimeValidateActivate(String objectId) throws ConfigurationException {
		ConfigurationObjectReferences r = JDBCDataSourceRegistry.getInstance().getReferenceable(objectId);
		if (r != null) {
			String msg = MessageFormat.format(
					"configuration ({0}, {1}, {2}) contains a data source with name "
							+ "\"{3}\", which already exists with the same name in {4}",
					groupId, groupKind, versionId, objectId, r.getOwningConfigDesc());
			throw new ConfigurationException(msg);
		}
		commonValidate();
	}

	void runtimeValidateReplace(String objectId) throws ConfigurationException {
		commonValidate();
	}

	void runtimeValidateDeactivate(String objectId) throws ConfigurationException {
	}

	/**
	 * Each failed check appends a message ending in ", " instead of throwing at once, so a single
	 * exception reports every problem.
	 */
	void commonValidate() throws ConfigurationException {
		StringBuilder sb = new StringBuilder();
		if (serverURL != null && !serverURL.isEmpty()) {
			try {
				// Only the exception matters here; the decrypted result is discarded, so this
				// works purely as a check that the stored text can be decrypted.
				MasterSecretManager.getInstance().decryptIfNeeded(serverURL);
			} catch (SecurityRuntimeException e1) {
				sb.append("JDBC data source has a server URL that is improperly encrypted, ");
			}
		}
		if (userName != null && !userName.isEmpty()) {
			try {
				MasterSecretManager.getInstance().decryptIfNeeded(userName);
			} catch (SecurityRuntimeException e1) {
				sb.append("JDBC data source has a user name that is improperly encrypted, ");
			}
		}
		if (password != null && !password.isEmpty()) {
			try {
				MasterSecretManager.getInstance().decryptIfNeeded(password);
			} catch (SecurityRuntimeException e1) {
				sb.append("JDBC data source has a password that is improperly encrypted, ");
			}
		}
		if (additionalDriverArguments != null) {
			for (java.util.Map.Entry<String, Object> ent : additionalDriverArguments.entrySet()) {
				try {
					MasterSecretManager.getInstance().decryptIfNeeded((String) ent.getValue());
				} catch (SecurityRuntimeException e1) {
					sb.append(MessageFormat.format(
							"JDBC data source additional driver argument \"{0}\" has a value that is improperly encrypted, ",
							ent.getKey()));
				}
			}
		}
		if (shareConnection && useConnectionPool) {
			sb.append("JDBC data source set both shareConnection and useConnectionPool to true, ");
		}
		// Pool sizes are compared only when pooling is on and the maximum is positive; for
		// example, max 5 with min 8 adds a message, while max 0 accepts any min or initial value.
		if (useConnectionPool && maximumNumberOfConnections > 0) {
			if (minimumNumberOfConnections > maximumNumberOfConnections) {
				sb.append("JDBC data source set minimumNumberOfConnections greater than maximumNumberOfConnections, ");
			}
			if (initialNumberOfConnections > maximumNumberOfConnections) {
				sb.append("JDBC data source set initialNumberOfConnections greater than maximumNumberOfConnections, ");
			}
		}
		if (sb.length() > 0) {
			// Drops the ", " left after the last message, so two failures read "A, B" rather than
			// "A, B, ".
			sb.setLength(sb.length() - 2);
			throw new ConfigurationException(sb.toString());
		}
	}

	void onActivate(String objectId) {
		JDBCDataSourceRegistry.getInstance().createReferenceable(objectId, this);
	}

	void onDeactivate(String objectId) {
		JDBCDataSourceRegistry.getInstance().deleteReferenceable(objectId);
	}

	void onReplace(String objectId) {
		ConfigurationObjectReferences r = JDBCDataSourceRegistry.getInstance().getReferenceable(objectId);
		// The entry is expected to exist because onActivate created it; with assertions disabled,
		// a missing entry instead fails with a NullPointerException on the next line.
		assert r != null;
		// Reuses the existing registry entry rather than deleting and recreating it.
		r.objectContents = this;
	}

}
