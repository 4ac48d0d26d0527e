/*
 * Receives Jetty WebSocket events for one client connection to a single URI and passes them to the
 * owning WebSocketClientRead. On connect it creates a random session ID and registers that ID
 * against the URI with the read adapter. It also stores the Jetty Session under the ID in the
 * shared SessionSharedObject, where the write adapter looks it up to send. Text and binary frames
 * become tuples on output port 0 carrying the URI, the session ID and the payload, and on close
 * both registrations are removed.
 */
package com.melnodor.sb.adapter.websocketclient;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;

import java.util.Arrays;
import java.util.UUID;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

@WebSocket
public class WebSocketClientSocket {

	/**
	 * The output schema must contain these field names; data is set as a string for text frames
	 * and as a blob for binary frames.
	 */
	public static final String URI_FIELD_NAME = "uri";
	public static final String SESSION_ID_FIELD_NAME = "sessionID";
	public static final String DATA_FIELD_NAME = "data";

	public static final int OUTPUT_PORT_NUMBER = 0;

	private String uri;
	private Schema outputSchema;

	private WebSocketClientRead webSocketClientRead;

	private SessionSharedObject sessionSharedObject;

	/**
	 * The socket is tied to one URI for its whole life, so every tuple and log entry it produces
	 * carries that URI.
	 */
	public WebSocketClientSocket(WebSocketClientRead webSocketClientRead, String uri, Schema outputSchema, SessionSharedObject sessionSharedObject) {
		this.webSocketClientRead = webSocketClientRead;
		this.uri = uri;
		this.outputSchema = outputSchema;
		this.sessionSharedObject = sessionSharedObject;
	}

	/**
	 * Returns a random UUID string, so a reconnect to the same URI gets a new ID.
	 */
	public String makeGUID(){
		return UUID.randomUUID().toString();
	}

	@OnWebSocketConnect
	public void onConnect(Session session) {
		// The per-session idle timeout comes from the read adapter's idleTimeoutMS setting.
		session.setIdleTimeout(webSocketClientRead.getIdleTimeoutMS());
		String sessionID = makeGUID();
		// The ID is registered under the URI first, then the Session under the ID. Message
		// handlers find the ID through the URI, and the write adapter finds the Session through
		// the ID.
		webSocketClientRead.addSession(uri, sessionID);
		sessionSharedObject.put(sessionID, session);
		webSocketClientRead.getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.INFO, "connect",
				"{\"sessionId\": \""+sessionID+"\", \"uri\": \""+uri+"\"}",
				"connected to " + uri + " with sessionId: " + sessionID);
	}

	@OnWebSocketMessage
	public void onTextMessage(String message)
	{
		try {
			Tuple tuple = this.outputSchema.createTuple();
			tuple.setString(URI_FIELD_NAME, this.uri);
			// The session ID is looked up by URI on each message rather than cached, so it
			// reflects whatever ID is currently registered for this URI.
			tuple.setString(SESSION_ID_FIELD_NAME, this.webSocketClientRead.getSessionID(uri));
			tuple.setString(DATA_FIELD_NAME, message);
			webSocketClientRead.sendOutput(OUTPUT_PORT_NUMBER, tuple);
		} catch (TupleException e) {
			webSocketClientRead.getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "on message", message,"Error with message: " + message + " " + e.getMessage(), e);
		} catch (StreamBaseException e) {
			webSocketClientRead.getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "on message", message,"Error with message: " + message + " " + e.getMessage(), e);
		}

	}

	@OnWebSocketMessage
	public void onBinaryMessage(byte[] buffer, int offset, int length) {
		try {
			Tuple tuple = this.outputSchema.createTuple();
			tuple.setString(URI_FIELD_NAME, this.uri);
			tuple.setString(SESSION_ID_FIELD_NAME, this.webSocketClientRead.getSessionID(uri));
			// Only the length bytes starting at offset belong to this frame, so the view covers
			// just that range of the buffer.
			tuple.setBlobBuffer(DATA_FIELD_NAME, ByteArrayView.makeCopiedView(buffer, offset, length));
			webSocketClientRead.sendOutput(OUTPUT_PORT_NUMBER, tuple);
		} catch (TupleException e) {
			webSocketClientRead.getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "on message", Arrays.toString(buffer),"Error with message: " + Arrays.toString(buffer) + " " + e.getMessage(), e);
		} catch (StreamBaseException e) {
			webSocketClientRead.getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "on message", Arrays.toString(buffer),"Error with message: " + Arrays.toString(buffer) + " " + e.getMessage(), e);
		}

	}

	@OnWebSocketClose
	public void onClose(int statusCode, String reason) {
		// The ID is read through the URI before removeSession(uri) runs, since that ID is the key
		// for removing the Session from the shared map.
		this.sessionSharedObject.remove(this.webSocketClientRead.getSessionID(uri));
		this.webSocketClientRead.removeSession(uri);
		webSocketClientRead.getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.INFO, "web socket closed", reason,"Web Socket Closed: " + reason);
	}

	@OnWebSocketError
	public void onError(Throwable cause) {
		//only report errors for sessions still in the map, and never timeouts
		if (webSocketClientRead.getSessionID(uri)!=null && !cause.toString().contains("TimeoutException"))
			webSocketClientRead.getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "web socket error", cause.toString(),"Web Socket Error: "+cause.toString(), cause);
	}

}
