/*
 * Mutable holder of twelve connection settings: service endpoint, basic credentials, the two
 * timeouts, proxy address and proxy credentials, and the WITSML version. The constructor takes
 * every setting at once, and each has a getter and a setter, so a caller can build one from
 * defaults and then replace single fields. No value is checked: nulls, zeros and negative numbers
 * are kept exactly as given.
 */
package com.melnodor.sb.adapter.witsml;

import com.melnodor.sb.adapter.witsml.WitsmlBase.WITSMLVersion;

/**
 * The connection settings of one WITSML store request: the operator's properties, overridden field by field by the
 * connection tuple of the input tuple.
 */
public class WitsmlConnection {
	private String serviceURI;
	/**
	 * A flag kept apart from username and password, so credentials can stay set while
	 * authentication is turned off.
	 */
	private boolean enableAuth;
	private String username;
	private String password;
	/**
	 * The field names give both timeouts in milliseconds; this class never converts or bounds
	 * them.
	 */
	private int connectTimeoutMS;
	private int readTimeoutMS;
	/**
	 * The proxy host, port and credentials are stored whatever useProxy says; honouring the flag
	 * is left to the code that reads them.
	 */
	private boolean useProxy;
	private String proxyHost;
	private int proxyPort;
	private String proxyUser;
	private String proxyPass;
	/**
	 * The enum comes from WitsmlBase; this class only carries the choice.
	 */
	private WITSMLVersion witsmlVersion;

	/**
	 * The arguments are positional in field order. Swapping two of the same type, such as the two
	 * int timeouts or the proxy user and password, still compiles.
	 */
	public WitsmlConnection(String serviceURI, boolean enableAuth, String username, String password, int connectTimeoutMS,
			int readTimeoutMS, boolean useProxy, String proxyHost, int proxyPort, String proxyUser, String proxyPass,
			WITSMLVersion witsmlVersion) {
		this.serviceURI = serviceURI;
		this.enableAuth = enableAuth;
		this.username = username;
		this.password = password;
		this.connectTimeoutMS = connectTimeoutMS;
		this.readTimeoutMS = readTimeoutMS;
		this.useProxy = useProxy;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPass = proxyPass;
		this.witsmlVersion = witsmlVersion;
	}

	public String getServiceURI() {
		return serviceURI;
	}

	/**
	 * Like every setter here, it overwrites the field without validation, so a replacement value
	 * is used as given.
	 */
	public void setServiceURI(String serviceURI) {
		this.serviceURI = serviceURI;
	}

	public boolean isEnableAuth() {
		return enableAuth;
	}

	public void setEnableAuth(boolean enableAuth) {
		this.enableAuth = enableAuth;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getConnectTimeoutMS() {
		return connectTimeoutMS;
	}

	public void setConnectTimeoutMS(int connectTimeoutMS) {
		this.connectTimeoutMS = connectTimeoutMS;
	}

	public int getReadTimeoutMS() {
		return readTimeoutMS;
	}

	public void setReadTimeoutMS(int readTimeoutMS) {
		this.readTimeoutMS = readTimeoutMS;
	}

	public boolean isUseProxy() {
		return useProxy;
	}

	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public String getProxyPass() {
		return proxyPass;
	}

	public void setProxyPass(String proxyPass) {
		this.proxyPass = proxyPass;
	}

	public WITSMLVersion getWitsmlVersion() {
		return witsmlVersion;
	}

	public void setWitsmlVersion(WITSMLVersion witsmlVersion) {
		this.witsmlVersion = witsmlVersion;
	}
}
