/*
 * Runs one selector loop that watches every connected channel for readable data and hands each
 * ready channel to its attached ClientHandler. Other threads call RegisterClient, which only
 * enqueues. The selector thread does the actual registration between selects, so no caller blocks
 * on a select in progress. The loop ends when stop clears the flag or when the selector closes.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.common;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;

class ClientSelector implements Runnable {

	private final SocketHandler socketHandler;
	
	/**
	 * In milliseconds. It bounds how long a queued channel waits to be registered and how late a
	 * stop is noticed.
	 */
	public static final int SELECTOR_TIMEOUT = 100;

	protected Selector selector;

	private volatile boolean running = true;

	public ClientSelector(final SocketHandler socketHandler) throws IOException {

		this.socketHandler = socketHandler;
		
		selector = Selector.open();
	}

	@Override
	public void run() {

		try {
			while (running && selector.isOpen()) {

				// The 100 ms timeout keeps the running flag and the registration queue checked.
				// Queued channels are registered on every cycle.
				int readyCount = selector.select(SELECTOR_TIMEOUT);
				registerClientsFromQueue();
				if (readyCount <= 0) {

					continue;
				}

				Set<?> readyKeys = selector.selectedKeys();
				Iterator<?> iterator = readyKeys.iterator();

				SelectionKey key;
				ClientHandler handler;
				while (iterator.hasNext()) {
					key = (SelectionKey) iterator.next();
					// The key must be removed from the selected set, or it would be handled again
					// on the next pass even without new data.
					iterator.remove();

					if (key.isValid() && key.isReadable()) { // Only read from channels
						handler = (ClientHandler) key.attachment();
						// A null result from read means the channel was closed, so its key is
						// cancelled.
						if ((null == handler) || (null == handler.read())) {
							key.cancel();
						}
					}

					if (!key.isValid()) {
						key.cancel();
					}
				}
			}
		}
		catch (RejectedExecutionException e) {
			// Reported only while running, so after stop this exception is ignored.
			if (running) {

				String msg = "Error in client selector";
				this.socketHandler.writeStatusMessage(
						  SocketHandler.STATUS_TYPE_CONNECTION_INFO
						, SocketHandler.STATUS_ACTION_FAILED
						, e.toString()
						, msg);

				this.socketHandler.getLogger().error(msg, e);
			}
		}
		catch (IOException e) {
			String msg = "Error setting up client selector";
			this.socketHandler.writeStatusMessage(
					  SocketHandler.STATUS_TYPE_CONNECTION_INFO
					, SocketHandler.STATUS_ACTION_FAILED
					, e.toString()
					, msg);

			this.socketHandler.getLogger().error(msg, e);
		}
		catch (Exception e) {
			this.socketHandler.getLogger().error("Error in the client selector", e);
		}

		this.socketHandler.getLogger().info("Client socket selector shut down");
	}

	private class RegisterObject {
		ClientHandler clientHandler;
		SocketChannel channel;
		RegisterObject(ClientHandler clientHandler, SocketChannel channel) {
			this.clientHandler = clientHandler;
			this.channel = channel;
		}
	}
	/**
	 * Lock-free queue filled by connecting or accepting threads and drained only by the selector
	 * thread.
	 */
	private Queue<RegisterObject> queue = new ConcurrentLinkedQueue<RegisterObject>();

	private void registerClientsFromQueue() {
		RegisterObject registerObject = null;
		while ((registerObject = queue.poll()) != null) {
			try {
				// The handler is attached to the key so that run can get it back from
				// key.attachment().
				registerObject.channel.register(selector, SelectionKey.OP_READ, registerObject.clientHandler);
			} catch (ClosedChannelException e) {
				this.socketHandler.getLogger().error("Client socket selector error trying to register client channel", e);
			}
		}
	}

	public void RegisterClient(ClientHandler clientHandler, SocketChannel channel) {
		queue.add(new RegisterObject(clientHandler, channel));
	}

	public void stop() {
		running = false;
	}
}
