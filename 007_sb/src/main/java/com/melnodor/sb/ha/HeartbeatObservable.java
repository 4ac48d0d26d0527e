package com.melnodor.sb.ha;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the heartbeat server, client and multicast endpoints: keeps their
 * {@link HeartbeatListener}s and tells each of them of every event, in the order they were added.
 * Listeners may be added and removed from any thread, also while an event is being delivered.
 */
public abstract class HeartbeatObservable {

	private final List<HeartbeatListener> listeners = new CopyOnWriteArrayList<HeartbeatListener>();

	public void addListener(HeartbeatListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removing a listener that was never added (or null) does nothing.
	 */
	public void removeListener(HeartbeatListener listener) {
		listeners.remove(listener);
	}

	protected void notifyStarted() {
		for (HeartbeatListener l : listeners)
			l.heartbeatStarted();
	}

	protected void notifyStopped() {
		for (HeartbeatListener l : listeners)
			l.heartbeatStopped();
	}

	protected void notifyHeartbeatReceived(ServerInfo server) {
		for (HeartbeatListener l : listeners)
			l.heartbeatReceived(server);
	}

	protected void notifyHeartbeatSent(ServerInfo server) {
		for (HeartbeatListener l : listeners)
			l.heartbeatSent(server);
	}

	protected void notifyHeartbeatAckReceived(ServerInfo server) {
		for (HeartbeatListener l : listeners)
			l.heartbeatAckReceived(server);
	}

	protected void notifyConnected(ServerInfo server) {
		for (HeartbeatListener l : listeners)
			l.connected(server);
	}

	protected void notifyDisconnected(ServerInfo server) {
		for (HeartbeatListener l : listeners)
			l.disconnected(server);
	}

	protected void notifyReconnected(ServerInfo server) {
		for (HeartbeatListener l : listeners)
			l.reconnected(server);
	}

	protected void notifyError(ServerInfo server, HeartbeatListener.ErrorType error, Throwable t) {
		for (HeartbeatListener l : listeners)
			l.error(server, error, t);
	}
}
