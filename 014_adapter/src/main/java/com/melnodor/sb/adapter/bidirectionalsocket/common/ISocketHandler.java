/*
 * Settings and services that one socket adapter exposes to the socket code: connection parameters,
 * logging, status reporting and data transformer creation.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.common;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.ISocketDataTransformer;
import com.melnodor.sb.adapter.common.StatusPort;

import java.util.Map;

import org.slf4j.Logger;

public interface ISocketHandler {

	/**
	 * Zero means unlimited connect attempts in ClientConnecter. A positive value bounds retries
	 * and enables reconnecting after a disconnect.
	 */
	public abstract int getReconnectCount();

	/**
	 * Seconds between connect attempts.
	 */
	public abstract int getTimeoutPeriod();

	public abstract Logger getLogger();

	public abstract String getHost();

	public abstract int getPort();

	public abstract int getConnectionBacklog();

	public abstract String getSocketIdentifierFieldName();

	public abstract int getMaxConnectionCount();

	public abstract StatusPort getStatusPort();

	public abstract boolean isServerMode();

	public abstract String getContainerName();

	public abstract String getAdapterName();

	public abstract String getFullyQualifiedName();

	public abstract Map<String, String> getDataTransformerSettings();

	public abstract ISocketDataTransformer createDataTransformer() throws StreamBaseException;

}
