/*
 * Jetty web socket endpoint for one client connected to an output context path. onConnect stores
 * the session and adds this socket to the server's handlers for that path, and onClose removes it.
 * A text message that parses as a JSON object with an "id" key sets the id exposed by getId. Other
 * text, and all binary data, is ignored. sendTuple serializes a tuple to JSON in map form and
 * writes it asynchronously to the session.
 */
package com.melnodor.sb.adapter.webserver.streams;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;

import java.util.EnumSet;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WriteCallback;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;

@WebSocket
public class WebOutputWebSocket {
	private Session session;
    private ServletUpgradeRequest servletUpgradeRequest;
    private WebStreamsServer webServer;
	private String contextPath;
	/**
	 * Stays null until the client sends a JSON object containing "id".
	 */
	private String id = null;
	
	public String getId() {
		return id;
	}

	public WebOutputWebSocket(WebStreamsServer webServer, String contextPath, ServletUpgradeRequest servletUpgradeRequest) {
		this.servletUpgradeRequest = servletUpgradeRequest;
		this.webServer = webServer;
		this.contextPath = contextPath;
	}
	public void sendTuple(Tuple tuple, String timestampFormat) throws StreamBaseException {
		// Tuples are dropped silently before onConnect sets the session and after it closes.
		if (session != null && session.isOpen()) {
			EnumSet<TupleJSONUtil.Options> options = EnumSet.of(TupleJSONUtil.Options.PREFER_MAP);
			String json = TupleJSONUtil.toJSONString(tuple, options, timestampFormat);
			if (webServer.getLogger().isTraceEnabled()) {
				webServer.getLogger().trace("Sending tuple to web socket '{}': {}",
						servletUpgradeRequest.getRequestURI(), json);
			}
			// The send is asynchronous. A write failure is only logged in the callback and never
			// thrown back to the caller.
			session.getRemote().sendString(json, new WriteCallback() {

				@Override
				public void writeFailed(Throwable x) {
					webServer.getLogger().error(String.format("Unable to send websocket string %s", json), x);
				}

				@Override
				public void writeSuccess() {

					if (webServer.getLogger().isTraceEnabled()) {
						webServer.getLogger().trace(String.format("Sent JSON %s", json));
					}
				}
			});
		}
		
	}
	@OnWebSocketClose
    public void onClose(int statusCode, String reason) {
		// Unregisters from the path so no more tuples are routed to this closed socket.
		webServer.removeWebHandler(contextPath, this);
        if (webServer.getLogger().isInfoEnabled()) {
            webServer.getLogger().info("Connection to web socket '{}' closed with status {} and reason: {}", servletUpgradeRequest.getRequestURI(), statusCode,(reason==null)?"None":reason);
        }
    }
    @OnWebSocketError
    public void onError(Throwable t) {
        if (webServer.getLogger().isErrorEnabled()) {
            webServer.getLogger().error("Web socket error for '{}': {}", servletUpgradeRequest.getRequestURI(), t.getMessage());
        }
    }
    @OnWebSocketConnect
    public void onConnect(Session session) {
        this.session = session;
		// The session is stored before registration, so a tuple routed right after registration
		// can already be sent.
		webServer.addWebHandler(contextPath, this);
        if (webServer.getLogger().isInfoEnabled()) {
            webServer.getLogger().info("Connection to web socket '{}' started", servletUpgradeRequest.getRequestURI());
        }
    }
    @OnWebSocketMessage
    public void onMessage(String message) {
    	Object jsonObject=null;
    	try {
    		jsonObject=JSON.parse(message);
    	}catch (JSONException e){
            if (webServer.getLogger().isInfoEnabled()) {
                webServer.getLogger().info("Ignoring inbound web socket data for '{}' parse error", servletUpgradeRequest.getRequestURI());
            }
            return;    		
    	}
        // For example, {"id":"abc"} sets id to "abc". An array, a plain value or an object without
        // "id" is only logged at debug level.
        if (jsonObject!=null
        		&& jsonObject instanceof JSONObject
        		&& ((JSONObject)jsonObject).containsKey("id")){
        	// Each later message carrying "id" replaces the previous value.
        	id=((JSONObject)jsonObject).getString("id");
            if (webServer.getLogger().isInfoEnabled()) {
                webServer.getLogger().info("Connection to web socket '{}' set id '{}'", servletUpgradeRequest.getRequestURI(), id);
            }
        }else if (webServer.getLogger().isDebugEnabled()) {
            webServer.getLogger().debug("Ignoring inbound web socket data for '{}'", servletUpgradeRequest.getRequestURI());
        }
    }
    @OnWebSocketMessage
    public void onMessage(byte[] payload, int offset, int len) {
            if (webServer.getLogger().isDebugEnabled()) {
                webServer.getLogger().debug("Ignoring inbound web socket data for '{}'", servletUpgradeRequest.getRequestURI());
            }        
    }
}
