/*
 * Holds one parsed HTTP request: method, path and protocol from the request line, an optional body
 * buffer, and headers and query parameters kept as multi-valued maps. Keys are lower-cased on each
 * insert and lookup, so lookups ignore case, and both maps are created lazily on first use.
 * HttpResponseMessage reuses the static addValue helper for its own headers.
 */
package com.melnodor.sb.sbd.net;

import com.melnodor.sb.util.Base64;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRequestMessage {
	private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

	/**
	 * Each name maps to its values in arrival order; null until first written or queried.
	 */
	private Map<String, String[]> headers = null;
	private Map<String, String[]> parameters = null;
	
	private String method;
	private String path;
	private String protocol;

	private ChannelBuffer body;

	public void setMethod(String method) {
		this.method = method;
	}
	
	public String getMethod() {
		return method;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public String getPath() {
		return path;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setBody(ChannelBuffer body) {
		this.body = body;
	}

	/**
	 * @return the body of the message
	 */
	public ChannelBuffer getBody() {
		return body;
	}

	/**
	 * Replaces all values under a name, whereas addParameter appends.
	 */
	public void setParameter(String name, String value) {
		// keys are stored lower case
		checkParameters().remove(name == null ? null : name.toLowerCase());
		addParameter(name, value);
	}

	public void addParameter(String name, String value) {
		addValue(checkParameters(), name, value);
	}

	public void setHeader(String name, String value) {
		// keys are stored lower case
		checkHeaders().remove(name == null ? null : name.toLowerCase());
		addHeader(name, value);
	}

	public void addHeader(String name, String value) {
		addValue(checkHeaders(), name, value);
	}

	/**
	 * Grows the value array by copying: adding "Accept"="a" and then "ACCEPT"="b" leaves key
	 * "accept" mapped to ["a","b"]. A null name throws NullPointerException from toLowerCase.
	 */
	static void addValue(Map<String, String[]> map, String name, String value) {
		name = name.toLowerCase();
		String[] param = map.get(name);
		if (param == null) {
			param = new String[1];
			map.put(name, param);
			param[0] = value;
		} else {
			String[] nparam = new String[param.length + 1];
			System.arraycopy(param, 0, nparam, 0, param.length);
			nparam[param.length] = value;
			map.put(name, nparam);
		}
	}

	public String getParameter(String name, String defaultValue) {
		String value = getParameter(name);
		return value == null ? defaultValue : value;
	}
	
	/**
	 * Returns only the first value; a null name throws NullPointerException, and the lookup
	 * creates the empty map if none exists yet.
	 */
	public String getParameter(String name) {
		String[] param = checkParameters().get(name.toLowerCase());
		return param == null ? null : param[0];
	}

	public String[] getParameters(String name) {
		String[] param = checkParameters().get(name.toLowerCase());
		return param == null ? null : param;
	}
	
	private Map<String, String[]> checkParameters() {
		if (parameters == null) {
			parameters = new HashMap<String, String[]>();
		}
		return parameters;
	}

	/**
	 * Read-only view that reflects later changes; a request with no parameters returns an empty
	 * map without allocating one.
	 */
	public Map<String, String[]> getParameters() {
		if (parameters == null) {
			return Collections.emptyMap();
		} else {
			return Collections.unmodifiableMap(parameters);
		}
	}

	public String getHeader(String name, String defaultValue) {
		String value = getHeader(name);
		return value == null ? defaultValue : value;
	}
		
	public String getHeader(String name) {
		String[] param = checkHeaders().get(name.toLowerCase());
		return param == null ? null : param[0];
	}

	/**
	 * Reads the field directly, so the check does not create the map.
	 */
	public boolean hasHeaders() {
		return headers != null && headers.size() > 0;
	}

	public String[] getHeaders(String name) {
		String[] param = checkHeaders().get(name.toLowerCase());
		return param == null ? null : param;
	}
	
	private Map<String, String[]> checkHeaders() {
		if (headers == null) {
			headers = new HashMap<String, String[]>();
		}
		return headers;
	}

	public Map<String, String[]> getHeaders() {
		if (headers == null) {
			return Collections.emptyMap();
		} else {
			return Collections.unmodifiableMap(headers);
		}
	}
	
	/**
	 * Returns a basic authorization string array from the request, otherwise null
	 * @return [0] : username, [1] : password
	 */
	public String[] getBasicAuth() {
		// Check if a basic authorization header is supplied
		String basicAuth = getHeader("authorization");
		// The prefix test is case-sensitive. After Base64 decoding with the platform default
		// charset, the text is split at the first colon, so "user:pa:ss" gives user "user" and
		// password "pa:ss"; a missing header or a missing colon yields null.
		if (basicAuth != null && basicAuth.startsWith("Basic ")) {
			basicAuth = basicAuth.substring("Basic ".length());

			// Decode and split into username and password
			String userPassword = new String(Base64.decode(basicAuth));
			if (userPassword != null) {
				String[] result = new String[2];
				int colonLocation = userPassword.indexOf(":");
				if (colonLocation != -1) {
					result[0] = userPassword.substring(0, colonLocation);
					result[1] = userPassword.substring(colonLocation + 1);
					logger.debug("BasicAuth: User={}", result[0]);
					return result;
				}
			}
		} 
		return null;
	}
}
