/*
 * Builds and shares Cassandra driver clusters and sessions, keyed by the cluster name used in
 * configuration. startCluster reads that name's configuration section and deciphers its passwords.
 * It builds any load-balancing policy, child first and then the wrapping parent, and sets query
 * options, optional SSL and credentials. It then connects, stores the cluster and session together
 * and calls onConnect on each helper registered for that name. close tears down one name and calls
 * onDisconnect. shutdownObject closes everything without notifying helpers. Helpers join or leave
 * a name's notification set through registerHelper and unregisterHelper.
 */
package com.melnodor.sb.operator.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.JdkSSLOptions;
import com.datastax.driver.core.QueryOptions;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.policies.DCAwareRoundRobinPolicy;
import com.datastax.driver.core.policies.LatencyAwarePolicy;
import com.datastax.driver.core.policies.LoadBalancingPolicy;
import com.datastax.driver.core.policies.RoundRobinPolicy;
import com.datastax.driver.core.policies.TokenAwarePolicy;
import com.datastax.driver.core.policies.WhiteListPolicy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;
import com.melnodor.sb.operator.Operator;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ClusterMgr implements Operator.SharedObject {

	/**
	 * Filled together only after a successful connect in startCluster, and emptied by close or
	 * shutdownObject.
	 */
	private ConcurrentHashMap<String, Cluster> clusters = new ConcurrentHashMap<String, Cluster>();
	private ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	/**
	 * Helpers to notify on connect and disconnect, grouped by cluster name.
	 */
	private ConcurrentHashMap<String, HashSet<IConnectionEvent>> eventConsumers = new ConcurrentHashMap<String, HashSet<IConnectionEvent>>();

	private HashSet<String> alreadyWarned = new HashSet<String>();

	private final CassandraConfigurationMgr config;

	public ClusterMgr(CassandraConfigurationMgr cfg, Operator.LogLevel loglevel) {
		this.config = cfg;
	}

	/**
	 * Returns null for a name that has not been started or has since been closed.
	 */
	public synchronized Cluster getCluster(String clusterName) throws StreamBaseException {
		return clusters.get(clusterName);
	}

	/**
	 * Registering the same helper twice leaves one entry, because the set is a HashSet.
	 */
	public void registerHelper(String clusterName, IConnectionEvent h) {
		HashSet<IConnectionEvent> helpers = eventConsumers.get(clusterName);

		if (helpers == null) {
			helpers = new HashSet<IConnectionEvent>();
			eventConsumers.put(clusterName, helpers);
		}

		helpers.add(h);
	}

	public void unregisterHelper(String clusterName, IConnectionEvent h) {
		HashSet<IConnectionEvent> helpers = eventConsumers.get(clusterName);

		if (helpers == null) {
			// Creating the set even on removal leaves an entry for the name, which startCluster
			// and close iterate directly.
			helpers = new HashSet<IConnectionEvent>();
			eventConsumers.put(clusterName, helpers);
		}

		helpers.remove(h);
	}

	/**
	 * Judged only by whether a session is stored for the name, which startCluster does only after
	 * connect succeeds.
	 */
	public boolean isConnected(String clusterName) {
		Session sess = sessions.get(clusterName);

		return sess != null;
	}

	public synchronized Session getSession(String clusterName) throws StreamBaseException {
		return sessions.get(clusterName);
	}

	public synchronized Cluster startCluster(String clusterName) throws StreamBaseException {

		AdapterConfigurationMgr.Section sect = config.getClusterDefinition(clusterName);

		String connectionPtString = sect.getValAsString("contact-points");
		String[] connectionPts = connectionPtString.split(",");
		// Unset numeric settings fall back to these defaults, such as port 9042 and a fetch size
		// of 5000 rows.
		int port = sect.getValAsInt("port", 9042);
		String username = sect.getValAsString("username");
		String pwd = sect.getValAsString("password");
		String consistencyLvl = sect.getValAsString("consistency-level");
		String serialConsistencyLvl = sect.getValAsString("serial-consistency-level");
		boolean defIdempotence = sect.getValAsBool("default-idempotence");
		int fetchSize = sect.getValAsInt("fetch-size", 5000);
		int maxPendingRefreshNodeListRequests = sect.getValAsInt("max-pending-refresh-node-list-requests", 20);
		int maxPendingRefreshNodeRequests = sect.getValAsInt("max-pending-refresh-node-requests", 20);
		int maxPendingRefreshSchemaRequests = sect.getValAsInt("max-pending-refresh-schema-requests", 20);
		int refreshNodeListIntervalMS = sect.getValAsInt("refresh-node-list-interval-millis", 1000);
		int refreshNodeIntervalMS = sect.getValAsInt("refresh-node-interval-millis", 1000);
		int refreshSchemaIntervalMS = sect.getValAsInt("refresh-schema-interval-millis", 1000);
		boolean reprepareOnUp = sect.getValAsBool("reprepare-on-up");
		boolean useSSL = sect.getValAsBool("use-ssl");
		String sslKeyStore = sect.getValAsString("ssl-key-store");
		String sslKeyStorePwd = sect.getValAsString("ssl-key-store-pwd");
		String sslTrustStore = sect.getValAsString("ssl-trust-store");
		String sslTrustStorePwd = sect.getValAsString("ssl-trust-store-pwd");

		// Blank passwords become null here; see decipherPwd.
		pwd = decipherPwd(pwd);

		sslKeyStorePwd = decipherPwd(sslKeyStorePwd);

		sslTrustStorePwd = decipherPwd(sslTrustStorePwd);

		LoadBalancingPolicy lbp = null, clbp = null;
 		String policy = sect.getValAsString("load-balancing-policy");
 		String childPolicy = sect.getValAsString("load-balancing-child-policy");

 		// The child is built first, with no child of its own, so the parent can wrap it. For
 		// example, policy TokenAwarePolicy with child RoundRobinPolicy yields a token-aware policy
 		// around round-robin.
 		if (childPolicy != null) {
 			clbp = configureLoadBalancing(sect, childPolicy, null);
 		}

 		if (policy != null) {
 			lbp = configureLoadBalancing(sect, policy, clbp);
 		}

		Cluster cl = null;

		try {
			QueryOptions qo = new QueryOptions();

			if (consistencyLvl != null) {
				// valueOf needs an exact ConsistencyLevel constant name such as "QUORUM". Any
				// other text throws, and the outer catch reports it as a connect failure.
				qo.setConsistencyLevel(ConsistencyLevel.valueOf(consistencyLvl));
			}

			if (serialConsistencyLvl != null) {
				qo.setSerialConsistencyLevel(ConsistencyLevel.valueOf(serialConsistencyLvl));
			}

			qo.setDefaultIdempotence(defIdempotence);
			qo.setFetchSize(fetchSize);
			qo.setMaxPendingRefreshNodeListRequests(maxPendingRefreshNodeListRequests);
			qo.setMaxPendingRefreshNodeRequests(maxPendingRefreshNodeRequests);
			qo.setMaxPendingRefreshSchemaRequests(maxPendingRefreshSchemaRequests);
			qo.setRefreshNodeIntervalMillis(refreshNodeIntervalMS);
			qo.setRefreshNodeListIntervalMillis(refreshNodeListIntervalMS);
			qo.setRefreshSchemaIntervalMillis(refreshSchemaIntervalMS);
			qo.setReprepareOnUp(reprepareOnUp);

			Cluster.Builder bldr = Cluster.builder().addContactPoints(connectionPts).withPort(port).withQueryOptions(qo);

			// A null policy, including an unrecognized policy name, leaves the driver's default
			// load balancing in place.
			if (lbp != null) {
				bldr = bldr.withLoadBalancingPolicy(lbp);
			}

			if (useSSL) {
				// With both stores named, a custom context is built and limited to the two listed
				// cipher suites. Otherwise withSSL() uses the JDK's default SSL setup.
				if (sslKeyStore != null && sslTrustStore != null) {

			        try {
			                String[] cipherSuites = { "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA" };
			                SSLContext ctx = getSSLContext(sslTrustStore, sslTrustStorePwd, sslKeyStore, sslKeyStorePwd);
			                JdkSSLOptions.Builder sslBuilder = JdkSSLOptions.builder().withSSLContext(ctx).withCipherSuites(cipherSuites);
			                bldr = bldr.withSSL(sslBuilder.build());
			        } catch (Throwable t) {
			        	// This wrapped error is caught again below and rewrapped as a connect
			        	// failure for the cluster.
			        	throw new StreamBaseException("Could not create SSL context", t);
			        }

				}
				else {
					bldr = bldr.withSSL();
				}
			}

			// Credentials are sent only when a username is configured; the password may be null
			// after deciphering.
			if (username != null) {
				bldr = bldr.withCredentials(username, pwd);
			}

			cl = bldr.build();

			Session session = cl.connect();

			// The cluster and session are stored only after connect succeeds, so a failed attempt
			// leaves no entry behind.
			clusters.put(clusterName, cl);
			sessions.put(clusterName, session);

			for (IConnectionEvent evt : eventConsumers.get(clusterName)) {
				evt.onConnect();
			}

			alreadyWarned.clear();

			return cl;

		}
		catch (Throwable t) {
			// A cluster built but not yet stored, for example when connect() throws, is closed
			// here. If the failure comes from a helper's onConnect after the put, the stored
			// cluster stays open and registered.
			if (cl != null && clusters.get(clusterName) != cl) {
				cl.close();
			}
			throw new StreamBaseException("Could not connect to cluster " + clusterName, t);
		}
	}

	private LoadBalancingPolicy configureLoadBalancing(AdapterConfigurationMgr.Section sect, String policy, LoadBalancingPolicy childPolicy) throws StreamBaseException {

		Object o = null;

		// Matching is on the driver class's simple name, ignoring case, so "tokenawarepolicy"
		// selects TokenAwarePolicy. No match returns null.
		if (DCAwareRoundRobinPolicy.class.getSimpleName().equalsIgnoreCase(policy)) {
			o = buildDCAwareRoundRobinPolicy(sect);
		}
		else
		if (TokenAwarePolicy.class.getSimpleName().equalsIgnoreCase(policy)) {
			o = buildTokenAwarePolicy(sect, policy, childPolicy);
		}
		else
		if (WhiteListPolicy.class.getSimpleName().equalsIgnoreCase(policy)) {
			o = buildWhitelistPolicy(sect, policy, childPolicy);
		}
		else
		if (LatencyAwarePolicy.class.getSimpleName().equalsIgnoreCase(policy)) {
			o = buildLatencyAwarePolicy(sect, policy, childPolicy);
		}
		else
		if (RoundRobinPolicy.class.getSimpleName().equalsIgnoreCase(policy)) {
			o = new RoundRobinPolicy();
		}

		return (LoadBalancingPolicy) o;
	}

	private LoadBalancingPolicy buildDCAwareRoundRobinPolicy(AdapterConfigurationMgr.Section sect) {

		DCAwareRoundRobinPolicy.Builder bld = DCAwareRoundRobinPolicy.builder();

		String localDC = sect.getValAsString("local-dc");
		if (localDC != null) {
			bld = bld.withLocalDc(localDC);
		}
		// -1 marks the setting as absent, leaving the builder's default.
		int usedHosts = sect.getValAsInt("used-hosts-per-remote-dc", -1);
		if (usedHosts != -1){
			bld = bld.withUsedHostsPerRemoteDc(usedHosts);
		}
		boolean allowRemoteDCs = sect.getValAsBool("allow-remote-dc-for-local-consistency-level");
		if (allowRemoteDCs) {
			bld = bld.allowRemoteDCsForLocalConsistencyLevel();
		}

		return bld.build();
	}

	private LoadBalancingPolicy buildTokenAwarePolicy(AdapterConfigurationMgr.Section sect, String policy, LoadBalancingPolicy childPolicy) throws StreamBaseException {

		// The wrapping policies need a child to delegate to, so a missing
		// load-balancing-child-policy is an error rather than a silent default.
		if (childPolicy == null) {
			throw new StreamBaseException(String.format("Could not create load balancing policy %s without a child policy spcecifed", policy));
		}

		boolean shuffle = sect.getValAsBool("shuffle-replicas");

		return new TokenAwarePolicy(childPolicy, shuffle);
	}

	private LoadBalancingPolicy buildWhitelistPolicy(AdapterConfigurationMgr.Section sect, String policy, LoadBalancingPolicy childPolicy) throws StreamBaseException {

		if (childPolicy == null) {
			throw new StreamBaseException(String.format("Could not create load balancing policy %s without a child policy spcecifed", policy));
		}

		String hostsAndPorts = sect.getValAsString("whitelist-hosts");

		if (hostsAndPorts != null) {
			ArrayList<InetSocketAddress> hosts = new ArrayList<InetSocketAddress>();

			// Expected format is host:port entries separated by semicolons, e.g. "h1:9042;h2:9043"
			// gives two addresses. "h1" alone splits into one part and is rejected, and a
			// non-numeric port is wrapped as the same parse error.
			String[] hostAndPortArray = hostsAndPorts.split(";");

			for (String hostAndPortString : hostAndPortArray) {

				String[] hostAndPort = hostAndPortString.split(":");

				if (hostAndPort.length != 2) {
					throw new StreamBaseException("Error parsing host:port{;host:port} format for whitelist-hosts");
				}

				try {
					int port = Integer.parseInt(hostAndPort[1]);

					// Addresses are created unresolved, so no name lookup happens while the policy
					// is built.
					InetSocketAddress addy = InetSocketAddress.createUnresolved(hostAndPort[0], port);

					hosts.add(addy);
				} catch (Throwable t) {
					throw new StreamBaseException("Error parsing host:port{;host:port} format for whitelist-hosts", t);
				}
			}

			if (hosts.size() > 0) {
				return new WhiteListPolicy(childPolicy, hosts);
			}
		}

		// Reached when whitelist-hosts is absent; the null means no policy is applied.
		return null;
	}

	private LoadBalancingPolicy buildLatencyAwarePolicy(AdapterConfigurationMgr.Section sect, String policy, LoadBalancingPolicy childPolicy) throws StreamBaseException {

		if (childPolicy == null) {
			throw new StreamBaseException(String.format("Could not create load balancing policy %s without a child policy spcecifed", policy));
		}

		LatencyAwarePolicy.Builder bld = LatencyAwarePolicy.builder(childPolicy);

		// Each optional tuning value uses -1 to mean unset, and the builder's default then
		// applies.
		int mm = sect.getValAsInt("with-minimum-measurements", -1);

		if (mm != -1) {
			bld = bld.withMininumMeasurements(mm);
		}

		String exclThresholdString = sect.getValAsString("with-exclusion-threshold");

		if (exclThresholdString != null) {
			try {
				double exclThreshold = Double.parseDouble(exclThresholdString);
				bld = bld.withExclusionThreshold(exclThreshold);
			} catch (NumberFormatException nfe) {
				throw new StreamBaseException("Error parsing with-exclusion-threshold into Double");
			}
		}

		// The integer setting is widened to long. Units must name a TimeUnit constant exactly,
		// such as "MILLISECONDS".
		long scale = sect.getValAsInt("with-scale", -1);
		String scaleUnits = sect.getValAsString("with-scale-units");

		if (scale != -1) {
			try {
				TimeUnit unit = TimeUnit.valueOf(scaleUnits);
				bld = bld.withScale(scale, unit);
			} catch (IllegalArgumentException iae) {
				throw new StreamBaseException("Invalid TimeUnit for with-exclusion-threshold: " + scaleUnits);
			}
		}

		long retry = sect.getValAsInt("with-retry-period", -1);
		scaleUnits = sect.getValAsString("with-retry-period-units");

		if (retry != -1) {
			try {
				TimeUnit unit = TimeUnit.valueOf(scaleUnits);
				bld = bld.withRetryPeriod(retry, unit);
			} catch (IllegalArgumentException iae) {
				throw new StreamBaseException("Invalid TimeUnit for with-retry-period-units: " + scaleUnits);
			}
		}

		long updateRate = sect.getValAsInt("with-update-rate", -1);
		scaleUnits = sect.getValAsString("with-update-rate-units");

		if (updateRate != -1) {
			try {
				TimeUnit unit = TimeUnit.valueOf(scaleUnits);
				bld = bld.withUpdateRate(updateRate, unit);
			} catch (IllegalArgumentException iae) {
				throw new StreamBaseException("Invalid TimeUnit for with-update-rate-units: " + scaleUnits);
			}
		}

		return bld.build();
	}

	private SSLContext getSSLContext(String truststorePath, String truststorePassword, String keystorePath, String keystorePassword) throws Exception {

	    // Both files are opened in try-with-resources and closed on every exit path.
	    try (FileInputStream tsf = new FileInputStream(truststorePath);
	         FileInputStream ksf = new FileInputStream(keystorePath)) {

	    SSLContext ctx = SSLContext.getInstance("SSL");

	    KeyStore ts = KeyStore.getInstance("JKS");
	    // A null truststore password loads the store without checking its integrity.
	    ts.load(tsf, truststorePassword == null ? null : truststorePassword.toCharArray());

	    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	    tmf.init(ts);

	    KeyStore ks = KeyStore.getInstance("JKS");
	    // The keystore password both loads the store and unlocks its private keys, so it must be
	    // non-null on this path.
	    ks.load(ksf, keystorePassword.toCharArray());

	    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
	    kmf.init(ks, keystorePassword.toCharArray());

	    ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

	    return ctx;
	    }
	}

	private final String decipherPwd(String val) {

		// Null, "" and whitespace-only values all yield null.
		if (val == null || val.trim().isEmpty()) {
			return null;
		}

		try {
			return MasterSecretManager.getInstance().decryptIfNeeded(val);
		}
		catch (SecurityRuntimeException e) {
			return val;
		}
	}

	public void close(String clusterName, Operator op) {

		// The session is closed before its cluster. Helpers are notified even when nothing was
		// open for the name.
		Session session = sessions.remove(clusterName);

		if (session != null) {
			session.close();
		}

		Cluster cluster = clusters.remove(clusterName);

		if (cluster != null) {
			cluster.close();
		}

		for (IConnectionEvent evt : eventConsumers.get(clusterName)) {
			evt.onDisconnect();
		}
	}

	/**
	 * The lifecycle hooks other than shutdown need no work, because clusters are started on demand
	 * by startCluster.
	 */
	public void startObject() throws StreamBaseException {
	}

	public void resumeObject() throws StreamBaseException {
	}

	public void suspendObject() throws StreamBaseException {
	}

	/**
	 * Unlike close, shutdown does not call onDisconnect on any helper.
	 */
	public void shutdownObject() throws StreamBaseException {

		for (Session s : sessions.values()) {
			s.close();
		}

		sessions.clear();

		for (Cluster c : clusters.values()) {
			c.close();
		}

		clusters.clear();
	}


}
