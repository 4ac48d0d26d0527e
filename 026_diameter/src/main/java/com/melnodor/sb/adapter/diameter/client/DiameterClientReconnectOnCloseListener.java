package com.melnodor.sb.adapter.diameter.client;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.EventLoopGroup;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reconnects a client connector after its connection closes or a connect attempt fails, once the
 * reconnect timeout has passed, unless a disconnect was asked for. Listens on the close future of
 * each channel the connector opens.
 */
public class DiameterClientReconnectOnCloseListener implements ChannelFutureListener {

	private final DiameterClientConnector diameterClientConnector;
	private final int reconnectTimeoutMS;
	private final EventLoopGroup eventLoopGroup;
	private volatile boolean disconnectRequested = false;
	/** A failed connect both fails its future and closes its channel: one reconnect is scheduled for both. */
	private final AtomicBoolean reconnectPending = new AtomicBoolean(false);

	public DiameterClientReconnectOnCloseListener(DiameterClientConnector diameterClientConnector, int reconnectTimeoutMS,
			EventLoopGroup eventLoopGroup) {
		this.diameterClientConnector = diameterClientConnector;
		this.reconnectTimeoutMS = reconnectTimeoutMS;
		this.eventLoopGroup = eventLoopGroup;
	}

	/**
	 * A connection is wanted: a close from now on leads to a reconnect.
	 */
	public void requestReconnect() {
		disconnectRequested = false;
	}

	/**
	 * The connection is closed on purpose: no reconnect follows.
	 */
	public void requestDisconnect() {
		disconnectRequested = true;
	}

	/**
	 * Runs the connector's next connect attempt after the reconnect timeout.
	 */
	public void scheduleReconnect() {
		if (disconnectRequested || eventLoopGroup.isShuttingDown() || !reconnectPending.compareAndSet(false, true)) {
			return;
		}
		eventLoopGroup.schedule(() -> {
			reconnectPending.set(false);
			if (!disconnectRequested) {
				diameterClientConnector.connectAsync();
			}
		}, reconnectTimeoutMS, TimeUnit.MILLISECONDS);
	}

	/**
	 * The channel has closed.
	 */
	@Override
	public void operationComplete(ChannelFuture future) {
		scheduleReconnect();
	}
}
