/*
 * Stands for one client connection to a debug endpoint. Jetty calls the annotated methods, and the
 * operator side calls sendTuple, output and getMessages. On connect the socket registers with the
 * server under its context path, and it is closed if another client already holds that path. On
 * close it deregisters. Text messages from the client queue up until getMessages drains them.
 */
package com.melnodor.sb.operator.terr.webdebug;

import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.WriteCallback;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;

@WebSocket
public class TERRDebugWebSocket {

	/**
	 * Is null until onConnect runs, so close, sendTuple and output rely on a connected session;
	 * close and sendTuple throw NullPointerException before that.
	 */
	private Session session;
	private ServletUpgradeRequest servletUpgradeRequest;
	private TERRDebugWebServer webServer;
	private String contextPath;
	private String id = null;
	
	public TERRDebugWebSocket(TERRDebugWebServer webServer,String contextPath,ServletUpgradeRequest servletUpgradeRequest){
		
		this.servletUpgradeRequest = servletUpgradeRequest;
		this.webServer = webServer;
		this.contextPath = contextPath;
	}

	public void close() {
		session.close();
	}
	
	public String getId() {
		return id;
	}
	
	/**
	 * Turns the tuple into JSON, with maps preferred and timestamps formatted with milliseconds
	 * and zone offset, then sends it without blocking. The callback reports success or failure
	 * later on another thread.
	 */
	@SuppressWarnings("unchecked")
	public void sendTuple(Tuple tuple) throws StreamBaseException {		
		
		EnumSet<TupleJSONUtil.Options>options = EnumSet.of(TupleJSONUtil.Options.PREFER_MAP);
		final String json = TupleJSONUtil.toJSONString(tuple,options,"yyyy-MM-dd HH:mm:ss.SSSZ");
		if (webServer.getLogger().isTraceEnabled())
			webServer.getLogger().trace("Sending tuple to TERR Debug web socket '{}': {}", servletUpgradeRequest.getRequestURI(), json);
		
		session.getRemote().sendString(json, new WriteCallback() {
			
			@Override
			public void writeFailed(Throwable e) {
				
				webServer.getLogger().error(String.format("Unable to send TERR Debug WebSocket string %s",json), e);
			}

			@Override
			public void writeSuccess() {
				if (webServer.getLogger().isTraceEnabled())
					webServer.getLogger().trace(String.format("Sent JSON %s",json));
			}
		});
	}
	
	/**
	 * Deregistering frees this path for the next client. For a rejected socket the removal finds
	 * nothing, since the list holds only the accepted instance.
	 */
	@OnWebSocketClose
	public void onClose(int statusCode, String reason) {
		
		webServer.removeDebugHandler(contextPath,this);
		if (webServer.getLogger().isInfoEnabled())
			webServer.getLogger().info("Connection to TERR Debug WebSocket '{}' closed with status {} and reason: {}",
					servletUpgradeRequest.getRequestURI(),statusCode,reason==null?"None":reason);
	}
	
	@OnWebSocketError
	public void onError(Throwable t) {
		
		if (webServer.getLogger().isErrorEnabled())
			webServer.getLogger().error("TERR Debug WebSocket error for '{}': {}", servletUpgradeRequest.getRequestURI(),t.getMessage());
	}

	@OnWebSocketConnect
	public void onConnect(Session session) {
		
		// The session is stored before registering so that a rejected socket can still be closed
		// through it.
		this.session = session;
		if (!webServer.addDebugHandler(contextPath,this)) {
			// A second client on the same path gets a policy-violation close while the first stays
			// connected.
			session.close(StatusCode.POLICY_VIOLATION, "Too many connections, only a single connection is allowed at a time");
			if (webServer.getLogger().isDebugEnabled())
				webServer.getLogger().debug("Connection to TERR Debug WebSocket '{}' rejected",servletUpgradeRequest.getRequestURI());
			return;
		}
		
		if (webServer.getLogger().isInfoEnabled())
			webServer.getLogger().info("Connection to TERR Debug WebSocket '{}' started" , servletUpgradeRequest.getRequestURI());
	}

	@OnWebSocketMessage
	public void onMessage(String message) {
		
		this.messages.add(message);
	}
	
	/**
	 * Is a concurrent queue because Jetty adds messages on its threads while the operator drains
	 * them on another.
	 */
	ConcurrentLinkedQueue<String>messages = new ConcurrentLinkedQueue<>();
	/**
	 * Returns the queued messages in arrival order and empties the queue, an empty list if the
	 * session is open but nothing came in, and null if there is no open session. Queued messages
	 * are kept until then.
	 */
	public List<String>getMessages(){
		
		if (session != null && session.isOpen()) {
			List<String>out = new ArrayList<>();
			for (String m; (m = messages.poll()) != null;)
				out.add(m);
			return out;
		}
		
		return null;
	}

	/**
	 * Binary frames are logged at debug level and dropped.
	 */
	@OnWebSocketMessage
	public void onMessage(byte[] message, int offset, int length) {
		if (webServer.getLogger().isDebugEnabled())
			webServer.getLogger().debug("Ignoring inbound TERR Debug WebSocket binary data for '{}'", servletUpgradeRequest.getRequestURI());
	}
	
	/**
	 * Sends a JSON object with "Data", "Prompted" and "SessionComplete" keys, and blocks until
	 * sent. Without an open session the data is dropped silently, and a send error is logged only
	 * as a warning.
	 */
	@SuppressWarnings("unchecked")
	public void output(String data, boolean prompted, boolean sessionComplete) {
		try {
			if (session != null && session.isOpen()) {
				JSONObject obj = new JSONObject();
				obj.put("Data", data);
				obj.put("Prompted", prompted);
				obj.put("SessionComplete", sessionComplete);
				session.getRemote().sendString(obj.toJSONString());
			}
		} catch (IOException e) {
			if (webServer.getLogger().isWarnEnabled())
				webServer.getLogger().warn("Failed to send data to TERR Debug websocket for '{}': {}", servletUpgradeRequest.getRequestURI(),e.getMessage());
		}
	}
}
