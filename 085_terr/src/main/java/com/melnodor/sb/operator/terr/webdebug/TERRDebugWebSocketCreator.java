/*
 * Gives Jetty a factory that builds a new socket for each upgrade request on one debug endpoint,
 * and each socket gets the server and context path this creator was built with.
 */
package com.melnodor.sb.operator.terr.webdebug;

import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;

public class TERRDebugWebSocketCreator implements WebSocketCreator {

	private TERRDebugWebServer webServer;
	private String contextPath;
	
	public TERRDebugWebSocketCreator(TERRDebugWebServer webServer,String contextPath)
	{
		this.webServer = webServer;
		this.contextPath = contextPath;
	}
	
	/**
	 * The response is not changed, so the upgrade goes ahead and registration is left to
	 * onConnect.
	 */
	@Override
	public Object createWebSocket(ServletUpgradeRequest servletUpgradeRequest, ServletUpgradeResponse servletUpgradeResponse) {
		
		return new TERRDebugWebSocket(webServer,contextPath,servletUpgradeRequest);
	}

	
}
