/*
 * Captures, from one input tuple, every setting that shapes how an HTTP client is built: request
 * type, proxy, authentication, certificate handling and timeouts. The constructor pulls each value
 * through HTTPClient getters that take the tuple, and all fields are final, so an instance is a
 * fixed snapshot. equals and hashCode cover all twelve fields, so instances can serve as map keys.
 * Two tuples that yield the same settings then compare equal.
 */
package com.melnodor.sb.adapter.httpclient;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

public class ClientBuilderSettings {
    private final HTTPClient.RequestType requestType;
	private final boolean useProxy;
	private final String proxyHost;
	private final int proxyPort;
	private final String proxyUser;
	private final String proxyPass;
	private final HTTPClient.AuthType authType;
	private final String authUsername;
	private final String authPassword;
	private final boolean ignoreCertificateErrors;
	private final int connectTimeout;
	private final int readTimeout;

	/**
	 * Reads the values in field order. A StreamBaseException from any getter propagates and no
	 * instance is created. requestType is supplied by the caller rather than read from the tuple.
	 */
	public ClientBuilderSettings(HTTPClient client, Tuple tuple, HTTPClient.RequestType requestType) throws StreamBaseException {
	    this.requestType = requestType;
		useProxy = client.getUseProxyFromTuple(tuple);
		proxyHost = client.getProxyHostFromTuple(tuple);
		proxyPort = client.getProxyPortFromTuple(tuple);
		proxyUser = client.getProxyUserFromTuple(tuple);
		proxyPass = client.getProxyPassFromTuple(tuple);
		authType = client.getAuthTypeFromTuple(tuple);
		authUsername = client.getAuthUserFromTuple(tuple);
		authPassword = client.getAuthPassFromTuple(tuple);
		ignoreCertificateErrors = client.getIgnoreCertErrorsFromTuple(tuple);
		connectTimeout = client.getConnectionTimeoutFromTuple(tuple);
		readTimeout = client.getReadTimeoutFromTuple(tuple);
	}

	public HTTPClient.RequestType getRequestType() {
	    return requestType;
	}
	
	public boolean getUseProxy() {
		return useProxy;
	}
	
	public String getProxyHost() {
		return proxyHost;
	}
	
	public int getProxyPort() {
		return proxyPort;
	}
	
	public String getProxyUser() {
		return proxyUser;
	}
	
	public String getProxyPass() {
		return proxyPass;
	}
	
	public HTTPClient.AuthType getAuthType() {
		return authType;
	}
	
	public String getAuthUsername() {
		return authUsername;
	}
	
	public String getAuthPassword() {
		return authPassword;
	}
	
	public boolean getIgnoreCertificateErrors() {
		return ignoreCertificateErrors;
	}
	
	public int getConnectTimeout() {
		return connectTimeout;
	}
	
	public int getReadTimeout() {
	    return readTimeout;
	}
	
	/**
	 * Compares every field with null-safe checks: for the enum fields a null matches only null.
	 * Example: two settings that differ only in readTimeout, 5000 against 0, are unequal, so they
	 * would not share a cache entry keyed on them.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof ClientBuilderSettings)) return false;
		
		ClientBuilderSettings in = (ClientBuilderSettings) obj;

		if (in.requestType == null) {
		    if (this.requestType != null) return false;
		} else {
		    if (this.requestType == null) return false;
		    else if (!in.requestType.equals(this.requestType)) return false;
		}

		if (in.useProxy != this.useProxy) return false;
		if (!stringMatchWithNullCheck(in.proxyHost, this.proxyHost)) return false;
		if (in.proxyPort != this.proxyPort) return false;
		if (!stringMatchWithNullCheck(in.proxyUser, this.proxyUser)) return false;
		if (!stringMatchWithNullCheck(in.proxyPass, this.proxyPass)) return false;
		
		if (in.authType == null) {
			if (this.authType != null) return false;
		} else {
			if (this.authType == null) return false;
			else if (!in.authType.equals(this.authType)) return false;
		}
		
		if (!stringMatchWithNullCheck(in.authUsername, this.authUsername)) return false;
		if (!stringMatchWithNullCheck(in.authPassword, this.authPassword)) return false;
		
		if (in.ignoreCertificateErrors != this.ignoreCertificateErrors) return false;
		if (in.connectTimeout != this.connectTimeout) return false;
        if (in.readTimeout != this.readTimeout) return false;

		return true;
	}
	
	/**
	 * True when both are null or s1.equals(s2), and false when exactly one is null, so the
	 * argument order never changes the result.
	 */
	private boolean stringMatchWithNullCheck(String s1, String s2) {
		if (s1 == null) return s2 == null;
		return s1.equals(s2);
	}
	
	/**
	 * Adds one term per field to a base of 31. Null references add 0, and booleans add 1 when
	 * false and 0 when true. Each term depends only on a field that equals compares, so equal
	 * settings always produce equal hashes, though different settings may collide.
	 */
	@Override
	public int hashCode() {
		int result = 31;
		
		result += this.requestType != null ? this.requestType.hashCode() : 0;
		result += this.useProxy ? 0 : 1;
		result += this.proxyHost != null ? this.proxyHost.hashCode() : 0;
		result += this.proxyPort ^ (this.proxyPort >>> 32);
		result += this.proxyUser != null ? this.proxyUser.hashCode() : 0;
		result += this.proxyPass != null ? this.proxyPass.hashCode() : 0;
		result += this.authType != null ? this.authType.hashCode() : 0;
		result += this.authUsername != null ? this.authUsername.hashCode() : 0;
		result += this.authPassword != null ? this.authPassword.hashCode() : 0;
		result += this.ignoreCertificateErrors ? 0 : 1;
		result += this.connectTimeout ^ (this.connectTimeout >>> 32);
        result += this.readTimeout ^ (this.readTimeout >>> 32);
		
		return result;
	}
}
