/*
 * Connection lifecycle: connect, retry, disconnect and query state, plus fire methods for each
 * connection outcome that may throw a StreamBase runtime exception.
 */
package com.melnodor.sb.adapter.deutsche.services.interfaces;

import com.melnodor.sb.StreamBaseRuntimeException;

public interface LifeCycleService extends LifeCycleEvents {
	
	boolean isConnected();
	int doInitialConnect(FxApiListenerManager ml);
	int doTryConnect();
	void doDisconnect();

	void fireConnected() throws StreamBaseRuntimeException;
	void fireDisconnected() throws StreamBaseRuntimeException;
	void fireUnavailable() throws StreamBaseRuntimeException;
	void fireUnknownConnectionStatus() throws StreamBaseRuntimeException;
	
}
