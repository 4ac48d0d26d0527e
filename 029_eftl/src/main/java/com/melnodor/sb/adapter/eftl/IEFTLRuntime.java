package com.melnodor.sb.adapter.eftl;

import com.melnodor.sb.StreamBaseException;
import com.tibco.eftl.Connection;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The eFTL connection work of an operator: its own connection, or one a connection adapter hands it.
 */
public interface IEFTLRuntime {
	public void init() throws StreamBaseException;

	public boolean isConnected();

	public void connect(EFTLConnectParams connectParams) throws StreamBaseException;

	public void disconnect();

	/**
	 * Shares the connection reference of a connection adapter, which sets and clears it.
	 */
	public void setConnection(AtomicReference<Connection> connection);
}
