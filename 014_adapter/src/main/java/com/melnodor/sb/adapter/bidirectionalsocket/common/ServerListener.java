/*
 * Accepts incoming TCP connections on one port for a SocketHandler. run binds a non-blocking
 * listening channel and then loops on its own selector. Each accepted connection gets a
 * ClientHandler, which is stored in socketChannels and queued with clientSelector, and
 * clientSelector does all the reading. The size of socketChannels also caps how many connections
 * are accepted. stop clears the running flag and closes the listening channel, and the loop exits
 * at its next flag check.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.common;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

class ServerListener implements Runnable {

	private final SocketHandler socketHandler;

	int port;
	/**
	 * Backlog passed to bind, which is the queue length for connections not yet accepted.
	 */
	int backlog;
	/**
	 * Null until run sets it up, and stop closes it only if it is set.
	 */
	ServerSocketChannel listenChannel;

	volatile boolean running = true;

	/**
	 * Separate from the client selector, and it watches only for OP_ACCEPT.
	 */
	Selector serverSelector;

	public ServerListener(
			  final SocketHandler socketHandler
			, int port
			, int backlog) {
		
		this.listenChannel = null;
		this.running = true;

		this.socketHandler = socketHandler;
		this.port = port;
		this.backlog = backlog;
	}

	private ServerSocketChannel setupListenChannel() throws IOException {

		// setup the server socket
		ServerSocketChannel serverChannel = ServerSocketChannel.open();
		serverChannel.configureBlocking(false);
		// An InetSocketAddress with only a port binds on all local addresses.
		serverChannel.socket().bind(new InetSocketAddress(this.port), this.backlog);

		// setup the selector to detect incoming connections
		// that are ready to be accepted
		this.serverSelector = Selector.open();
		serverChannel.register(this.serverSelector, SelectionKey.OP_ACCEPT);

		String msg = String.format("Listening on port %d", this.port);

		this.socketHandler.writeStatusMessage(
				SocketHandler.STATUS_TYPE_SERVER
				, SocketHandler.STATUS_ACTION_STARTED
				, new Integer(this.port).toString()
				, msg);

		this.socketHandler.getLogger().info(msg);

		return serverChannel;
	}

	@Override
	public void run() {

		try {

			// listen for new connections
			this.listenChannel = setupListenChannel();

			boolean showMaxConnMsg = true;

			while (this.running && this.serverSelector.isOpen()) {

				// The 100 ms timeout lets a cleared running flag end the loop without a wakeup
				// call.
				int selectCount = this.serverSelector.select(100);
				if (selectCount <= 0) {
					// no activity, select again
					continue;
				}

				Set<?> readyKeys = this.serverSelector.selectedKeys();
				Iterator<?> iterator = readyKeys.iterator();

				while (iterator.hasNext()) {
					
					SelectionKey key = (SelectionKey) iterator.next();
					iterator.remove();

					if (key.isValid() && key.isAcceptable()) {
						
						try {
							// At the limit the connection is not accepted and stays in the
							// backlog, so the key is reported acceptable again on later selects.
							// Example: with a limit of 2 and 2 map entries, accept is skipped. The
							// limit message is sent once per stretch at the limit, and passing the
							// check resets it.
							if (this.socketHandler.socketChannels.size() >= this.socketHandler.getMaxConnectionCount()) {
								
								// limit the number of channels open for our connections
								if (showMaxConnMsg) {
									String msg = String.format(
											  "Max connection limit of %d hit"
											, this.socketHandler.getMaxConnectionCount());
									this.socketHandler.writeStatusMessage(
											  SocketHandler.STATUS_TYPE_SERVER
											, SocketHandler.STATUS_ACTION_LIMIT
											, new Integer(this.socketHandler.getMaxConnectionCount()).toString()
											, msg);

									this.socketHandler.getLogger().info(msg);

									showMaxConnMsg = false;
								}

								continue;
							}

							showMaxConnMsg = true;

							// On a non-blocking channel, accept returns null when no connection is
							// pending.
							SocketChannel channel = this.listenChannel.accept();
							if (channel != null) {

								// The client selector is started before the handler is queued with
								// it.
								this.socketHandler.startClientSelector();

								channel.configureBlocking(false);
								
								// keep track of client ports as they might be dynamic via ephemeral ports
								String clientHost = ((InetSocketAddress)channel.socket().getRemoteSocketAddress()).getHostName(); 
								int clientPort = ((InetSocketAddress)channel.socket().getRemoteSocketAddress()).getPort(); 

								String msg = String.format(
										"Received connection from %s", 
										this.socketHandler.socketIdentifierLookup(clientHost, clientPort, "")
										);

								this.socketHandler.writeStatusMessage(
										SocketHandler.STATUS_TYPE_CONNECTION_INFO
										, SocketHandler.STATUS_ACTION_CONNECTED
										, this.socketHandler.socketIdentifierLookup(clientHost, clientPort, "")
										, msg);

								if (this.socketHandler.getLogger().isDebugEnabled()) {
									this.socketHandler.getLogger().debug(msg);
								}
								
								// create a handler for the client and register it with the client selector
								ClientHandler clientHandler = new ClientHandler(
										this.socketHandler
										, channel
										, clientHost
										, clientPort
										, "");
								// Stored under the key that clientDisconnected later builds from
								// the same host, port and identifier to remove it.
								this.socketHandler.socketChannels.put(
										this.socketHandler.socketIdentifierLookup(clientHost, clientPort, "")
										, clientHandler
										);

								this.socketHandler.clientSelector.RegisterClient(clientHandler, channel);
							}
						}
						catch (RejectedExecutionException e) {
							// RejectedExecutionException and ClosedChannelException are reported
							// only while running, so those raised during stop stay silent. Other
							// I/O errors are always reported, and the loop goes on to the next
							// key.
							if (this.running) {
								
								String msg = "Error in server listener";
								this.socketHandler.writeStatusMessage(
										  SocketHandler.STATUS_TYPE_CONNECTION_INFO
										, SocketHandler.STATUS_ACTION_FAILED
										, e.toString()
										, msg);

								this.socketHandler.getLogger().error(msg, e);
							}
						}
						catch (ClosedChannelException e) {
							if (this.running) {

								String msg = "Error in server listener";
								this.socketHandler.writeStatusMessage(
										  SocketHandler.STATUS_TYPE_CONNECTION_INFO
										, SocketHandler.STATUS_ACTION_FAILED
										, e.toString()
										, msg);
								
								this.socketHandler.getLogger().error(msg, e);
							}
						} 
						catch (IOException e) {

							String msg = "Error during socket connection";
							this.socketHandler.writeStatusMessage(
									  SocketHandler.STATUS_TYPE_SERVER
									, SocketHandler.STATUS_ACTION_FAILED
									, e.toString()
									, msg);

							this.socketHandler.getLogger().error(msg, e);
						}
					}
				}
			}
		}
		catch (IOException e) {

			// Covers failures in setup, such as binding, and in select, and either one ends the
			// loop.
			String msg = "Error setting up server socket";
			this.socketHandler.writeStatusMessage(
					  SocketHandler.STATUS_TYPE_SERVER
					, SocketHandler.STATUS_ACTION_FAILED
					, e.toString()
					, msg);

			this.socketHandler.getLogger().error(msg, e);
		}
		catch (Exception e) {

			this.socketHandler.getLogger().error("Error in the socket listener", e);
		}

		this.socketHandler.getLogger().info("Server selector shut down");
	}

	public void stop() {

		// Cleared first, so exceptions caused by closing the channel count as part of stopping.
		this.running = false;

		try {
			if (this.listenChannel != null) {
				this.listenChannel.close();
			}
		} 
		catch (IOException e) {
			this.socketHandler.getLogger().error("Failed to close the listen channel", e);
		}

		String msg = String.format("Server on port %d stopped", this.port);

		// The stopped status is sent even when closing failed or run never started listening.
		this.socketHandler.writeStatusMessage(
				  SocketHandler.STATUS_TYPE_SERVER
				, SocketHandler.STATUS_ACTION_STOPPED
				, new Integer(this.port).toString()
				, msg);

		this.socketHandler.getLogger().info(msg);
	}
}
