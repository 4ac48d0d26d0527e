package com.melnodor.sb.ha;

/**
 * Interface for receiving information about the state of an HeartbeatClient
 * or HeartbeatServer.
 */
public interface HeartbeatListener {

	/**
	 * Failure types
	 */
	public static enum ErrorType {TIMEOUT, IOERROR, OTHER};

	/**
	 * Heartbeat has started
	 */
	public void heartbeatStarted();

	/**
	 * Heartbeat has been stopped
	 */
	public void heartbeatStopped();

	/**
	 * Heartbeat message received
	 * @param server Object with information about the connected server
	 */
	public void heartbeatReceived(ServerInfo server);

	/**
	 * Heartbeat message sent
	 * @param server Object with information about the connected server
	 */
	public void heartbeatSent(ServerInfo server);

	/**
	 * Heartbeat Ack message received
	 * @param server Object with information about the connected server
	 */
	public void heartbeatAckReceived(ServerInfo server);

	/**
	 * Heartbeat connection established
	 * @param server Object with information about the connected server
	 */
	public void connected(ServerInfo server);

	/**
	 * Heartbeat connection broken
	 * @param server Object with information about the connected server
	 */
	public void disconnected(ServerInfo server);

	/**
	 * Heartbeat Error detected
	 * @param server Object with information about the connected server
	 * @param error ErrorType that occured
	 * @param t Throwable or Exception of the error
	 */
	public void error(ServerInfo server, ErrorType error, Throwable t);

	/**
	 * Heartbeat connection reestablished
	 * @param server Object with information about the connected server
	 */
	public void reconnected(ServerInfo server);

}
