/*
 * Jetty factory that builds a new WebOutputWebSocket for each upgrade request, tied to the server
 * and context path given at construction.
 */
package com.melnodor.sb.adapter.webserver.streams;

import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;

public class WebOutputWebSocketCreator implements WebSocketCreator {
	
	private WebStreamsServer webServer;
	private String contextPath;
	
	public WebOutputWebSocketCreator(WebStreamsServer webServer, String contextPath) {
		this.webServer = webServer;
		this.contextPath = contextPath;
	}
	
	@Override
	public Object createWebSocket(ServletUpgradeRequest servletUpgradeRequest,
			ServletUpgradeResponse servletUpgradeResponse) {

		// A new socket object is built per connection, so each client keeps its own session and
		// id.
		return new WebOutputWebSocket(webServer, contextPath, servletUpgradeRequest);
	}

}
