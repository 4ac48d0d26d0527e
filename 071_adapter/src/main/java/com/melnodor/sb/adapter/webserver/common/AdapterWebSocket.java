/*
 * Connects one Jetty WebSocket connection to the request adapter. onConnect creates a
 * WebSocketObject that holds a request id, registers it with the web server and the adapter, and
 * reports a "Connected" status. Each text or binary message becomes one tuple of the web request
 * schema. The tuple is filled from the stored upgrade request (id, URI, headers, cookies,
 * parameters, path variables) plus the payload, then emitted through sendWebRequestOutput. Replies
 * return through sendDataPacket, which writes asynchronously; close and error deregister the id
 * and report status. session and webObject are set only in onConnect, so every other callback
 * depends on connect having run first.
 */
package com.melnodor.sb.adapter.webserver.common;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.util.Util;

import java.nio.ByteBuffer;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WriteCallback;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;

@WebSocket
public class AdapterWebSocket {

	/**
	 * Shared by every socket the creator builds; supplies the adapter, the web server, the request
	 * schema and the context path.
	 */
	private WebServerRequestAdapterData requestAdapterData = null;
	/**
	 * Null until onConnect runs; close, the close and error logging and sendDataPacket all
	 * dereference it.
	 */
	private Session session;
	private WebSocketObject webObject = null;
	/**
	 * Kept for the socket's whole life because every message copies its request data into a new
	 * tuple.
	 */
	private ServletUpgradeRequest servletUpgradeRequest;
	
	public AdapterWebSocket(WebServerRequestAdapterData requestAdapterData, ServletUpgradeRequest servletUpgradeRequest) {
		this.requestAdapterData = requestAdapterData;
		this.servletUpgradeRequest = servletUpgradeRequest;
	}
	
	/**
	 * Sends the given status code with an empty reason string.
	 */
	public void close(int statusCode) {
		session.close(statusCode, "");
	}
	
	/**
	 * Removes the request id before reporting "Closed", so the adapter has dropped the id by the
	 * time the status is emitted.
	 */
	@OnWebSocketClose
	public void onClose(int statusCode, String reason) {
		requestAdapterData.getAdapter().removeRequestId(webObject.getRequestId());
		requestAdapterData.getAdapter().sendStatusOutput("WebSocket", "Closed", webObject.getRequestId(), "");
		if (requestAdapterData.getAdapter().getLogger() != null) {
			requestAdapterData.getAdapter().getLogger().debug(String.format("Websocket closed %s with status code: %s and reason %s", session.getRemoteAddress().getAddress(), statusCode, reason));
		}
  }

  /**
   * Same deregistration as onClose, but the status is "Error" and carries the throwable's message.
   */
  @OnWebSocketError
  public void onError(Throwable t) {
  	requestAdapterData.getAdapter().removeRequestId(webObject.getRequestId());
		requestAdapterData.getAdapter().sendStatusOutput("WebSocket", "Error", webObject.getRequestId(), String.format("Web socket error: %s", t.getMessage()));
  	if (requestAdapterData.getAdapter().getLogger() != null) {
  		requestAdapterData.getAdapter().getLogger().error(String.format("Websocket error %s", session.getRemoteAddress().getAddress()), t);
  	}
  }

  /**
   * The session is stored first because sendDataPacket and close use it. The WebSocketObject is
   * then registered with the web server before its id is added to the adapter. The status detail
   * is the full request URI in ASCII, or "" when the upgrade request has none.
   */
  @OnWebSocketConnect
  public void onConnect(Session session) {
  	this.session = session;
  	String contextPath = requestAdapterData.getContextPath();
  	webObject = new WebSocketObject(this, contextPath, requestAdapterData.getAdapter());
  	requestAdapterData.getWebServer().addWebSocketRequest(webObject);
  	requestAdapterData.getAdapter().addRequest(webObject.getRequestId(), requestAdapterData.getWebServer());
  	requestAdapterData.getAdapter().sendStatusOutput("WebSocket", "Connected", webObject.getRequestId(), (servletUpgradeRequest.getRequestURI() == null) ? "" : servletUpgradeRequest.getRequestURI().toASCIIString());
  	if (requestAdapterData.getAdapter().getLogger() != null) {
  		requestAdapterData.getAdapter().getLogger().debug(String.format("Incoming websocket connection request: %s context path: %s thread: %s", webObject.getRequestId(), contextPath, Thread.currentThread().getId()));
  	}   	
  }

  /**
   * Without a schema the message is logged and dropped: no tuple is created or sent.
   */
  @OnWebSocketMessage
  public void onMessage(String message) {
  	if (requestAdapterData.getSchema() == null) {
  		if (requestAdapterData.getAdapter().getLogger() != null) {
  			requestAdapterData.getAdapter().getLogger().error("Error initializing the output tuple for websocket, schema missing.");
  		}
  	} else {
  		// The id is added to the adapter again on every message, not only at connect.
  		requestAdapterData.getAdapter().addRequest(webObject.getRequestId(), requestAdapterData.getWebServer());
    	Tuple tuple = requestAdapterData.getSchema().createTuple();
  		try {
  			// If the metadata step throws, the payload step is skipped, but the partly filled
  			// tuple is still emitted below.
  			addRequestDataToTuple(tuple);
				addRequestDataToTuple(tuple, message);
			} catch (TupleException e) {
				if ((requestAdapterData.getAdapter().getLogger() != null) && requestAdapterData.getAdapter().getLogger() != null) {
					requestAdapterData.getAdapter().getLogger().error("Unable to create the output request tuple", e);
				}
			}
  		requestAdapterData.getAdapter().sendWebRequestOutput(tuple);
  	}
  }

  /**
   * offset and length pick the slice of buf that holds this frame's data; only that slice reaches
   * the tuple.
   */
  @OnWebSocketMessage
  public void onMessage(byte buf[], int offset, int length) {
  	if (requestAdapterData.getSchema() == null) {
  		if (requestAdapterData.getAdapter().getLogger() != null) {
  			requestAdapterData.getAdapter().getLogger().error("Error initializing the output tuple for websocket, schema missing.");
  		}
  	} else {
  		requestAdapterData.getAdapter().addRequest(webObject.getRequestId(), requestAdapterData.getWebServer());
    	Tuple tuple = requestAdapterData.getSchema().createTuple();
  		try {
  			addRequestDataToTuple(tuple);
  			addRequestDataToTuple(tuple, buf, offset, length);
			} catch (TupleException e) {
				if ((requestAdapterData.getAdapter().getLogger() != null) && requestAdapterData.getAdapter().getLogger() != null) {
					requestAdapterData.getAdapter().getLogger().error("Unable to create the output request tuple", e);
				}
			}
  		requestAdapterData.getAdapter().sendWebRequestOutput(tuple);
  	}
  }

  /**
   * Shared by both message handlers. "URI" is the servlet request path, while "URL" is the full
   * upgrade URI, or "" when absent.
   */
  private void addRequestDataToTuple(Tuple tuple) throws TupleException {
  	tuple.setString(requestAdapterData.getAdapter().getRequestIdFieldName(), webObject.getRequestId());
  	tuple.setString("URI", servletUpgradeRequest.getHttpServletRequest().getRequestURI());
  	tuple.setString("URL", (servletUpgradeRequest.getRequestURI() == null) ? "" : servletUpgradeRequest.getRequestURI().toASCIIString());
  	tuple.setString("RemoteHost", servletUpgradeRequest.getRemoteAddress());
  	tuple.setInt("RemotePort", servletUpgradeRequest.getRemotePort());
  	tuple.setString("Method", servletUpgradeRequest.getMethod());
  	AdapterWebHandler.processHttpHeaders(requestAdapterData, tuple, servletUpgradeRequest.getHttpServletRequest());  
  	AdapterWebHandler.processCookies(requestAdapterData, tuple, servletUpgradeRequest.getHttpServletRequest());  
  	AdapterWebHandler.processRequestParameters(requestAdapterData, tuple, servletUpgradeRequest.getHttpServletRequest());  
  	AdapterWebHandler.processContextPathVariables(requestAdapterData, tuple, servletUpgradeRequest.getHttpServletRequest().getRequestURI());
  }
  
  /**
   * The webObject parameter, not the field, supplies the id used in the callbacks. Types other
   * than STRING or BLOB, and null payloads, send nothing. Writes are asynchronous: the method
   * returns at once, and failure is reported later through an "Error" status.
   */
  public void sendDataPacket(IWebServerResponseAdapter responseAdapter, Tuple tuple, WebSocketObject webObject) {
  	DataType dataType = responseAdapter.getDataTypeFromResponseTuple(tuple);
  	if (dataType == DataType.STRING) {
	  	String payload = responseAdapter.getStringDataFromResponseTuple(tuple);
	  	if (payload != null) {
	  		session.getRemote().sendString(payload, new WriteCallback() {
					@Override
					public void writeFailed(Throwable e) {
						requestAdapterData.getAdapter().sendStatusOutput("WebSocket", "Error", webObject.getRequestId(), String.format("Failed to write blob data to the web socket: %s", e.getMessage()));			  		
			  		if (requestAdapterData.getAdapter().getLogger() != null) {
			  			requestAdapterData.getAdapter().getLogger().error(String.format("Unable to send websocket string output for request %s",webObject.getRequestId()), e);
						}
					}
					@Override
					public void writeSuccess() {
						if ((requestAdapterData.getAdapter().getLogger() != null) && (requestAdapterData.getAdapter().getLogger().isTraceEnabled())) {
				  			requestAdapterData.getAdapter().getLogger().trace(String.format("Sent websocket string output for request %s", webObject.getRequestId()));
						}
					}
	  		});
	  	}
  	} else if (dataType == DataType.BLOB) {
	  	byte buf[] = responseAdapter.getBinaryDataFromResponseTuple(tuple);
	  	if (buf != null) {
	  		// wrap shares buf rather than copying it, so the array is what the pending write
	  		// reads.
	  		ByteBuffer buffer = ByteBuffer.wrap(buf);
	  		session.getRemote().sendBytes(buffer, new WriteCallback() {
					@Override
					public void writeFailed(Throwable e) {
						requestAdapterData.getAdapter().sendStatusOutput("WebSocket", "Error", webObject.getRequestId(), String.format("Failed to write blob data to the web socket: %s", e.getMessage()));			  		
			  		if (requestAdapterData.getAdapter().getLogger() != null) {
			  			requestAdapterData.getAdapter().getLogger().error(String.format("Unable to send websocket binary output for request %s",webObject.getRequestId()), e);
						}
					}
					@Override
					public void writeSuccess() {
						if ((requestAdapterData.getAdapter().getLogger() != null) && (requestAdapterData.getAdapter().getLogger().isTraceEnabled())) {
				  			requestAdapterData.getAdapter().getLogger().trace(String.format("Sent websocket binary output for request %s", webObject.getRequestId()));
						}
					}
	  		});
	  	}
  	}
  }
	
	/**
	 * The payload is stored only when buf is non-null, length is above zero, an outgoing field
	 * name is configured, and that field is not STRING. A STRING field gets a warning instead. A
	 * zero-length frame leaves the field unset, and a TupleException is logged as a warning, not
	 * rethrown.
	 */
	private void addRequestDataToTuple(Tuple tuple, byte buf[], int offset, int length) {  	
  	if ((buf != null) && (length > 0) && !(Util.isEmpty(requestAdapterData.getAdapter().getRequestDataOutgoingFieldName()))) {
    	try {
    		if (!tuple.getSchema().getField(requestAdapterData.getAdapter().getRequestDataOutgoingFieldName()).getDataType().equals(DataType.STRING)) {
					tuple.setBlobBuffer(requestAdapterData.getAdapter().getRequestDataOutgoingFieldName(), ByteArrayView.makeCopiedView(buf, offset, length));
    		} else if (requestAdapterData.getAdapter().getLogger() != null) {
    			requestAdapterData.getAdapter().getLogger().warn("Adapter datatype is set to BLOB but incoming data is of type STRING.");
    		}
    	}
    	catch (TupleException e) {
    		if (requestAdapterData.getAdapter().getLogger() != null) {
				requestAdapterData.getAdapter().getLogger().warn(String.format("Failure to set the request data to the outgoing tuple for the HTTP request."), e);
    		}
    	}
  	}
  }
  
  /**
   * Mirror of the binary case: an empty string leaves the field unset. Any field type other than
   * BLOB receives the text through setString, while a BLOB field gets a warning.
   */
  private void addRequestDataToTuple(Tuple tuple, String requestData) {  	
  	if ((requestData.length() > 0) && !(Util.isEmpty(requestAdapterData.getAdapter().getRequestDataOutgoingFieldName()))) {
    	try {
    		if (!tuple.getSchema().getField(requestAdapterData.getAdapter().getRequestDataOutgoingFieldName()).getDataType().equals(DataType.BLOB)) {
					tuple.setString(requestAdapterData.getAdapter().getRequestDataOutgoingFieldName(), requestData);
    		} else if (requestAdapterData.getAdapter().getLogger() != null) {
    			requestAdapterData.getAdapter().getLogger().warn("Adapter datatype is set to STRING but incoming data is of type BLOB.");
    		}
    	}
    	catch (TupleException e) {
    		if (requestAdapterData.getAdapter().getLogger() != null) {
				requestAdapterData.getAdapter().getLogger().warn(String.format("Failure to set the request data to the outgoing tuple for the HTTP request."), e);
    		}
    	}
  	}
  }
}
