/*
 * Carries an AdapterWebSocket alongside the context path and request adapter kept by
 * AbstractWebObject.
 */
package com.melnodor.sb.adapter.webserver.common;

public class WebSocketObject extends AbstractWebObject {

	private AdapterWebSocket adapterWebSocket;
	
    public WebSocketObject(AdapterWebSocket adapterWebSocket, String contextPath, IWebServerRequestAdapter requestAdapter) {
        super(contextPath, requestAdapter);
        this.adapterWebSocket = adapterWebSocket;
    }
    
    public AdapterWebSocket getAdapterWebSocket() {
    	return this.adapterWebSocket;
    }

}
