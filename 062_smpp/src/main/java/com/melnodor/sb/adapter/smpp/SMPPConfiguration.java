package com.melnodor.sb.adapter.smpp;

/**
 * The connection settings of one SMSC instance, kept by instance id so that a resume or a connect
 * command without full params can rebuild the session. The attempt count starts at 1 and is
 * advanced by each connect try; it is changed from reconnect tasks on pool threads.
 */
public class SMPPConfiguration {
	private final String host;
	private final int port;
	private final String systemId;
	private final String password;
	private final String systemType;
	private final int keepAliveIntervalMS;
	private final int connectionTimeoutMS;
	private final int retryIntervalMS;
	private final int maxNumberOfRetries;
	private volatile int attempt = 1;

	public SMPPConfiguration(String host, int port, String systemId, String password, String systemType,
			int keepAliveIntervalMS, int connectionTimeoutMS, int retryIntervalMS, int maxNumberOfRetries) {
		this.host = host;
		this.port = port;
		this.systemId = systemId;
		this.password = password;
		this.systemType = systemType;
		this.keepAliveIntervalMS = keepAliveIntervalMS;
		this.connectionTimeoutMS = connectionTimeoutMS;
		this.retryIntervalMS = retryIntervalMS;
		this.maxNumberOfRetries = maxNumberOfRetries;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getSystemId() {
		return systemId;
	}

	public String getPassword() {
		return password;
	}

	public String getSystemType() {
		return systemType;
	}

	/**
	 * @return the interval between enquire_link requests of the session: the keep alive interval
	 */
	public int getEnquireLinkTimer() {
		return keepAliveIntervalMS;
	}

	/**
	 * @return how long the session waits for a response to a request: the connection timeout
	 */
	public Long getTransactionTimer() {
		return Long.valueOf(connectionTimeoutMS);
	}

	public int getRetryIntervalMS() {
		return retryIntervalMS;
	}

	public int getMaxNumberOfRetries() {
		return maxNumberOfRetries;
	}

	public int getAttempt() {
		return attempt;
	}

	public void setAttempt(int attempt) {
		this.attempt = attempt;
	}
}
