/*
 * Jetty WebSocketCreator that builds a new AdapterWebSocket for each upgrade request. Every socket
 * shares the same WebServerRequestAdapterData and gets its own upgrade request.
 */
package com.melnodor.sb.adapter.webserver.common;

import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;

public class AdapterWebSocketCreator implements WebSocketCreator {
		private WebServerRequestAdapterData webServerRequestAdapterData;
	
    public AdapterWebSocketCreator(WebServerRequestAdapterData webServerRequestAdapterData) {
    	this.webServerRequestAdapterData = webServerRequestAdapterData;
    } 

    @Override
    public Object createWebSocket(ServletUpgradeRequest servletUpgradeRequest, ServletUpgradeResponse servletUpgradeResponse) {
      return new AdapterWebSocket(webServerRequestAdapterData, servletUpgradeRequest);
    }
}
