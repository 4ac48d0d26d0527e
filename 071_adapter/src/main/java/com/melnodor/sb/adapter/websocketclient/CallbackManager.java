/*
 * Routes Jetty WebSocket callbacks into adapter logging: failed asynchronous writes and
 * unsuccessful handshake responses are reported as errors, while successful writes and outgoing
 * handshake requests are ignored. Each instance holds either a reader or a writer, depending on
 * which constructor built it.
 */
package com.melnodor.sb.adapter.websocketclient;

import com.melnodor.sb.operator.Operator;

import org.eclipse.jetty.websocket.api.UpgradeRequest;
import org.eclipse.jetty.websocket.api.UpgradeResponse;
import org.eclipse.jetty.websocket.api.WriteCallback;
import org.eclipse.jetty.websocket.client.io.UpgradeListener;

public class CallbackManager implements UpgradeListener, WriteCallback {
	private WebSocketClientRead reader;
	private WebSocketClientWrite writer;
	
	public CallbackManager(WebSocketClientRead reader) {
		this.reader = reader;
	}
	
	public CallbackManager(WebSocketClientWrite writer) {
		this.writer = writer;
	}
	
	@Override
	public void writeFailed(Throwable x) {
		// Reads the writer field, so write callbacks belong on instances built with the writer
		// constructor.
		writer.getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "write", "write", "Error WebSocketClientWrite " + x.getMessage(), x);
	}

	@Override
	public void writeSuccess() {
		// Do nothing.
	}

	@Override
	public void onHandshakeRequest(UpgradeRequest upgradeRequest) {
		// Do nothing.
	}

	@Override
	public void onHandshakeResponse(UpgradeResponse response) {
		if (!response.isSuccess()) {
			 // Reads the reader field, so handshake callbacks belong on instances built with the
			 // reader constructor.
			 reader.getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "handshake", "handshake response successful: " + response, "Error WebSocketClientRead handshake response failed");
		}
	}
}
