package com.melnodor.sb.adapter.httpclient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.core.Cookie;

/**
 * 
 * Adds the passed in headers and cookies as a {@link ClientRequestFilter} to the {@link ClientRequestContext}
 * 
 */
public class ClientRequestFilter implements javax.ws.rs.client.ClientRequestFilter {
	private Map<String, List<String>> headers;
	private Map<String, Cookie> cookies;
	
	/**
	 * Constructor
	 * @param headers the headers to be added
	 * @param cookies the cookies to be added
	 */
	public ClientRequestFilter(Map<String, List<String>> headers, Map<String, Cookie> cookies) {
		this.headers = headers;
		this.cookies = cookies;
	}
	
	/**
	 * Sets the headers to the passed in headers
	 * @param headers the headers
	 */
	public void setHeaders(Map<String, List<String>> headers) {
		this.headers = headers;
	}
	
	/**
	 * Sets the cookies to the passed in cookies
	 * @param cookies the cookies
	 */
	public void setCookies(Map<String, Cookie> cookies) {
		this.cookies = cookies;
	}

	@Override
	public void filter(ClientRequestContext requestContext) throws IOException {
		if (headers != null) {
			// Headers are appended with add, so values already on the request under the same name
			// are kept.
			headers.entrySet().stream().forEach(item -> {
				// Each value in the list is added as a separate header value.
				item.getValue().forEach(value -> requestContext.getHeaders().add(item.getKey(), value));
			});
		}
		
		if (cookies != null && cookies.size() > 0) {
			List<Object> setCookies = new ArrayList<Object>();
			
			// Cookies already on the request come first, then the configured ones. Put replaces
			// the whole Cookie header with this combined list.
			requestContext.getCookies().entrySet().stream().forEach(entry -> {
				setCookies.add(entry.getValue());
			});
			
			cookies.entrySet().stream().forEach(entry -> {
				setCookies.add(entry.getValue());
			});
			
			requestContext.getHeaders().put("Cookie", setCookies);
		}
	}

}
