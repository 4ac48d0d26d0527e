/*
 * Opens an outgoing TCP connection for a SocketHandler in a Runnable loop and retries after each
 * failed attempt. On success it wraps the channel in a ClientHandler that keeps a reference back
 * to this object. It stores that handler in socketChannels under the lookup key, queues it with
 * clientSelector, reports the connection and ends. Failures go to writeStatusMessage and the log,
 * and the retry budget comes from the handler's reconnect count. When the ClientHandler closes its
 * channel it calls shutdown, which stops any further attempt.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.common;

import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

class ClientConnecter implements Runnable {

	private final SocketHandler socketHandler;

	String host = "";
	int port = 0;
	String socketIdentifier = "";
	
	/**
	 * Attempts left. A value of -1 means unlimited, because neither the decrement nor the zero
	 * check ever fires on it. With a reconnect count of 3 the constructor sets 4, so the loop
	 * gives up after the first attempt and 3 retries have failed.
	 */
	int retries = -1;
	/**
	 * Only the first failed attempt of this instance is reported, because nothing sets this back
	 * to true.
	 */
	boolean showFailedToConnectMessage = true;

	/**
	 * Volatile so that a shutdown call from another thread is seen at the next loop check.
	 */
	volatile boolean running = true;
	
	public ClientConnecter(
							  SocketHandler socketHandler
							, String host
							, int port
							, String socketIdentifier) {

		this.socketHandler = socketHandler;
		
		this.retries = this.socketHandler.getReconnectCount() == 0 ? -1 : this.socketHandler.getReconnectCount() + 1;
		this.host = host;
		this.port = port;
		this.socketIdentifier = socketIdentifier;
	}
	
	public void shutdown() {
		this.running = false;
	}
	
	@Override
	public void run() {

		if (!this.running) {
			return;
		}

		SocketChannel channel;
		InetSocketAddress addr = new InetSocketAddress(this.host, this.port);
		while (this.running) {

			try {
				// SocketChannel.open(addr) connects in blocking mode, so each attempt waits until
				// the connect finishes or fails. The channel is switched to non-blocking only
				// after that, for use with the selector.
				channel = SocketChannel.open(addr);
				channel.configureBlocking(false);

				ClientHandler clientHandler = new ClientHandler(
																	 this.socketHandler
																	, channel
																	, this.host
																	, this.port
																	, this.socketIdentifier
																	, this);

				// The handler is stored before it is queued with the selector, so it is already in
				// the map when the selector can first dispatch a read to it.
				this.socketHandler.socketChannels.put(
						this.socketHandler.socketIdentifierLookup(
																	 this.host
																	, this.port
																	, this.socketIdentifier)
						, clientHandler);

				this.socketHandler.clientSelector.RegisterClient(clientHandler, channel);

				// After a success an unlimited budget stays -1, and a bounded one is set back to
				// the reconnect count.
				if (this.retries != -1) {
					this.retries = this.socketHandler.getReconnectCount();
				}

				String connectMsg = String.format(
						  "Connected to %s"
						, this.socketHandler.socketIdentifierLookup(
								this.host
								, this.port
								, this.socketIdentifier
								)
								);

				this.socketHandler.writeStatusMessage(
						  SocketHandler.STATUS_TYPE_CONNECTION_INFO
						, SocketHandler.STATUS_ACTION_CONNECTED
						, this.socketHandler.socketIdentifierLookup(
								  this.host
								, this.port
								, this.socketIdentifier
								)
						, connectMsg);

				this.socketHandler.getLogger().info(connectMsg);

				// The loop ends because this connecter's work is done once one connection is made.
				break;
			}
			catch (IOException e) {
				if (this.showFailedToConnectMessage) {

					String failedToConnectMsg = String.format(
							  "Failed to connect to %s"
							, this.socketHandler.socketIdentifierLookup(
									this.host
									, this.port
									, this.socketIdentifier
									)
									);
					this.socketHandler.writeStatusMessage(
							  SocketHandler.STATUS_TYPE_CONNECTION_INFO
							, SocketHandler.STATUS_ACTION_FAILED
							, null
							, failedToConnectMsg);

					this.socketHandler.getLogger().warn(failedToConnectMsg);
					this.showFailedToConnectMessage = false;
				}

				if (this.retries > 0) {
					this.retries--;
				}
				// Worked case with a reconnect count of 3: the budget goes 4, 3, 2, 1, 0 over four
				// failures, and at 0 the loop reports the limit and stops.
				if (this.retries == 0) {

					String maxConnectMsg = String.format(
							  "Exceeded maximum of %d unsuccessful retries connecting to %s; connection is shutting down"
							, this.socketHandler.getReconnectCount()
							, this.socketHandler.socketIdentifierLookup(
									this.host
									, this.port
									, this.socketIdentifier
									)
									);

					this.socketHandler.writeStatusMessage(
							  SocketHandler.STATUS_TYPE_CONNECTION_INFO
							, SocketHandler.STATUS_ACTION_FAILED
							, new Integer(this.socketHandler.getReconnectCount()).toString()
							, maxConnectMsg);

					this.socketHandler.getLogger().error(maxConnectMsg);

					break;
				}

				// Waits for the timeout period, given in seconds and converted to milliseconds,
				// before the next attempt. A shutdown during the wait is seen only after the wait
				// ends.
				Util.sleep(this.socketHandler.getTimeoutPeriod() * 1000);
			}
			catch (Exception e) {
				// Any failure that is not an IOException ends the attempts without a retry.
				String msg = String.format(
						  "Failed to setup a connection to %s"
						, this.socketHandler.socketIdentifierLookup(
								host
								, port
								, socketIdentifier
								)
								);

				this.socketHandler.writeStatusMessage(
						  SocketHandler.STATUS_TYPE_CONNECTION_INFO
						, SocketHandler.STATUS_ACTION_FAILED
						, null
						, msg);

				this.socketHandler.getLogger().error(msg, e);
				break;
			}
		}
	}
}
