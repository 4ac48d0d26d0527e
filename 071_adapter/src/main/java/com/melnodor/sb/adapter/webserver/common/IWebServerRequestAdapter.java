/*
 * Contract the request side offers to servlets and sockets. It emits request tuples and status
 * events, tracks request ids against a WebServer, and supplies configuration such as the id field
 * name, outgoing data field, request data schema, file storage path and data transformers.
 */
package com.melnodor.sb.adapter.webserver.common;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.webserver.data.IRequestDataTransformer;
import com.melnodor.sb.adapter.webserver.input.WebServerRequest;
import com.melnodor.sb.operator.Operator;

import java.util.Map;

public interface IWebServerRequestAdapter extends IWebServerAdapter {

	public void sendWebRequestOutput(Tuple t);
	public void sendWebRequestOutputAsync(Tuple t);
	public String getRequestDataOutgoingFieldName();
	public Schema getRequestDataSchema();
	
	public Map<String, String> getRequestDataTransformerSettings(String name);
	public Map<String, IRequestDataTransformer> getRequestDataTransformers();
	
	public String getRequestParameterName();

	public String getRequestIdFieldName();

	public String getContextPath();

	public String getJsonpCallbackName();

	/**
	 * Sockets call this with an adapter type, an event type, a request id and a detail, for
	 * example ("WebSocket", "Closed", id, "").
	 */
	public void sendStatusOutput(String adapterType, String type, String requestid, String error);

	public void removeRequestId(String requestId);

	public boolean isWebSocket();

	public boolean isMultipartFormData();

	public String getFileStoragePath();

	public void addRequest(String requestId, WebServer webServer);

	public Operator getOperator();

	public WebServerRequest.WebSocketReadDataType getWebSocketReadDataType();

	public String getParametersTimestampFormat();

}
