package com.melnodor.sb.ha;

import com.melnodor.sb.client.ClientSettings;
import com.melnodor.sb.client.SocketChannelWrapper;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An HeartbeatClient establishes a heartbeat connection with an HeartbeatServer
 */
public class HeartbeatClient extends HeartbeatObservable implements Runnable {
	
	// Options
	private String host;
	private int port;
	private final long heartbeatIntervalMS;
	private final long heartbeatTimeoutMS;
	private final long reconnectSleepTimeMS;
	private final int numReconnectAttempts;
	
	//non user visible state
	private Thread thread;
	/**
	 * Volatile because shutdown() sets it from another thread while run() polls it between
	 * blocking calls.
	 */
	private volatile boolean done = false;
	private SocketChannelWrapper ioWrapper;
	private long seqNum = 0;
	private ServerInfo remoteServerInfo = null;
	/**
	 * Serialises disconnect() between the run thread and a shutdown() caller, so ioWrapper is
	 * closed and cleared only once.
	 */
	private Object lock = new Object();
	private static boolean isDebugEnabled = Msg.debug();
	private static boolean isDebug2Enabled = Msg.debug2();
	/**
	 * Ensures at most one disconnected notification per connection. connect() resets it after a
	 * successful handshake.
	 */
	private AtomicBoolean alreadySentDisconnect = new AtomicBoolean(false);
	
	private final HAHeartbeatAdapter adapter;

	
	/**
	 * Construct a new HeartbeatClient
	 * @param adapter {@link HAHeartbeatAdapter} that used to access logging
	 * @param host Host to connect to
	 * @param port Port to connect to
	 * @param heartbeatInterval Time between hearbeat messages
	 * @param heartbeatTimeout Time allowed for errors before assuming an autage in milliseconds
	 * @param numReconnectAttempts Number of reconnect attempts before giving up
	 * @param reconnectSleepTime Time between reconnect attempts in milliseconds
	 */
	public HeartbeatClient(HAHeartbeatAdapter adapter, String host, int port, long heartbeatInterval, long heartbeatTimeout, int numReconnectAttempts, long reconnectSleepTime) {
		this.adapter = adapter;
		if (isDebugEnabled)
			adapter.debug("new Client: {0}", System.identityHashCode(this));
		this.host = host;
		this.port = port;
		heartbeatIntervalMS = heartbeatInterval;
		heartbeatTimeoutMS = heartbeatTimeout;
		this.numReconnectAttempts = numReconnectAttempts;
		this.reconnectSleepTimeMS = reconnectSleepTime;
	}

	/**
	 * Start a heartbeat client connection
	 * @throws IOException
	 */
	public void start() throws IOException {
		// Listeners hear "started" before the thread exists. The thread is a daemon, so it does
		// not keep the JVM alive.
		notifyStarted();
		thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Handshake: open with heartbeatTimeoutMS as the open timeout, send HELLO, and expect the
	 * reply to carry the HELLO sequence plus one. On any failure the socket is closed without
	 * notifying listeners, and the exception is rethrown.
	 */
	private void connect() throws IOException, HeartbeatMessageException {
		if (isDebugEnabled)
			adapter.debug("Attempting to connect to heartbeat server at {0}:{1,number,#}", host, port);

		try {
			ClientSettings settings = new ClientSettings(false)
				.setTcpNoDelay(true).setOpenTimeoutMS(heartbeatTimeoutMS);

			ioWrapper = new SocketChannelWrapper(host, port, settings);
			
			//Say Hi, and handshake
			HeartbeatMessage hello = new HeartbeatMessage(adapter, HeartbeatMessage.HELLO_MESSAGE);
			// Taken before unpack() overwrites the same buffer. A HELLO built with seq 0 needs a
			// reply with seq 1.
			long responseSeq = hello.getSeqNum() + 1;
			ioWrapper.writeFully(hello.getBuffer(), heartbeatTimeoutMS);
	
			ByteBuffer buf = ByteBuffer.allocate(HeartbeatMessage.MESSAGE_SIZE);
			ioWrapper.readFully(buf, heartbeatTimeoutMS);
			hello.unpack(buf);
			
			// Set before the sequence check so the error message can name the server. It stays
			// null until the first reply arrives.
			remoteServerInfo = new ServerInfo(hello.getEndpointId(), ioWrapper.getChannel());
			remoteServerInfo.update(hello);
	
			if (hello.getSeqNum() != responseSeq) {
				throw new IOException(Msg.format("Invalid heartbeat hello message from: {0}.  Expected seqnum: {1} got: {2}", remoteServerInfo, responseSeq, hello.getSeqNum()));
			}
			
			// allow the next disconnect to generate a notification
			alreadySentDisconnect.set(false);
		} catch(IOException ioe) {
			disconnect(false);
			throw ioe;
		} catch(HeartbeatMessageException hme) {
			disconnect(false);
			throw hme;
		}
	}
	
	/**
	 * Listeners are notified only when asked and not already told. Closing sits in finally, so the
	 * socket is released even if a listener throws.
	 */
	private void disconnect(boolean notify) {
		synchronized(lock) {
			if(ioWrapper != null) {
				try {
					if(notify && !alreadySentDisconnect.getAndSet(true)) {
						notifyDisconnected(remoteServerInfo);
					}
				} finally {
					Util.close(ioWrapper);
					ioWrapper = null;
				}
			}
		}
	}
	
	/**
	 * Resets seqNum so the next heartbeat expected is 1. With -1 it retries until done; with 0 it
	 * gives up at once. An interrupt during the sleep ends the retries. Giving up sends one
	 * disconnected notification.
	 */
	private boolean reconnect() {
		seqNum = 0;
		for(int i = 0; !done && (numReconnectAttempts == -1 || i < numReconnectAttempts); i++) {
			try {
				if (isDebugEnabled)
					adapter.debug("Atempting to reconnect try {0}", i);

				disconnect(false);
				connect();
				
				if (isDebugEnabled)
					adapter.debug("Reconnected at try {0}", i);
				notifyReconnected(remoteServerInfo);
				return true;
			} catch (IOException e) {
				if (isDebugEnabled)
					adapter.debug("Reconnect attempt {0} failed: {1}", i, e);
			} catch (HeartbeatMessageException hme) {
				if (isDebugEnabled)
					adapter.debug("Reconnect attempt {0} failed: {1}", i, hme);
			}
			
			try {
				adapter.debug("Reconnect sleep {0}ms", reconnectSleepTimeMS);
				Thread.sleep(reconnectSleepTimeMS);
			} catch (InterruptedException e) {
				if (isDebugEnabled)
					adapter.debug(e);
				break;
			}
		}

		if (isDebugEnabled)
			adapter.debug("Reconnection failed, giving up");

		if(!alreadySentDisconnect.get()) {
			alreadySentDisconnect.set(true);
			notifyDisconnected(remoteServerInfo);
		}
		return false;
	}
	
	@Override
	public void run() {
		//Wait till we can connect
		while(!done && ioWrapper == null) {
			try {
				connect();
			} catch (IOException e) {
				if (isDebugEnabled)
					Msg.debug(e);
				initialConnectWait(e);
			} catch (HeartbeatMessageException e) {
				initialConnectWait(e);
			}
		}
		if(done)
			//Shutdown has been called so we can give up
			return;
		
		HeartbeatMessage heartbeat = new HeartbeatMessage(remoteServerInfo, HeartbeatMessage.HEARTBEAT_MESSAGE);
		HeartbeatMessage ack = new HeartbeatMessage(adapter, HeartbeatMessage.ACK_MESSAGE);
		
		notifyConnected(remoteServerInfo);
		
		try {
			ByteBuffer buf = ByteBuffer.allocate(HeartbeatMessage.MESSAGE_SIZE);
			while (!done) {
				boolean needToReconnect = false;
				try {
					buf.clear();
					// Allows interval + timeout per heartbeat. For example, 1000 ms + 500 ms means
					// 1500 ms of silence raises a TIMEOUT.
					ioWrapper.readFully(buf, heartbeatIntervalMS + heartbeatTimeoutMS);
					// Rechecked after each blocking call so a shutdown during the wait does not
					// process or answer on a closed channel.
					if(done)
						//Shutdown has been called so we can give up
						return;
					
					heartbeat.unpack(buf);
					remoteServerInfo.update(heartbeat);
					
					if (isDebug2Enabled)
						adapter.debug2("Heartbeat {0}", heartbeat.getSeqNum());
					
					// Pre-increment: expects the previous number + 1. A gap resyncs to the
					// received number instead of dropping the connection.
					if (heartbeat.getSeqNum() != (++seqNum)) {
						adapter.warn(System.identityHashCode(this) + ":Got heartbeat sequence number {0}, expected {1}, resetting",
								heartbeat.getSeqNum(), seqNum);
						seqNum = heartbeat.getSeqNum();
					}
					
					notifyHeartbeatReceived(remoteServerInfo);

					//Send ACK with current state
					ack.update(adapter, seqNum);
					
					if(done)
						//Shutdown has been called so we can give up
						return;
					
					// The ACK carries the sequence number just accepted and the adapter's current
					// state.
					ioWrapper.writeFully(ack.getBuffer(), heartbeatTimeoutMS);
					notifyHeartbeatSent(remoteServerInfo);
				} catch (SocketTimeoutException se) {
					if (isDebugEnabled)
						adapter.debug(se);
					// Caught ahead of IOException, which it extends, so timeouts are reported as
					// TIMEOUT rather than IOERROR.
					notifyError(remoteServerInfo, HeartbeatListener.ErrorType.TIMEOUT, se);
					needToReconnect = true;
					disconnect(false);
				} catch (IOException ioe) {
					if (isDebugEnabled)
						adapter.debug(ioe);
					notifyError(remoteServerInfo, HeartbeatListener.ErrorType.IOERROR, ioe);
					needToReconnect = true;
					disconnect(false);
				} catch (HeartbeatMessageException hme) {
					adapter.error(hme);
					notifyError(remoteServerInfo, HeartbeatListener.ErrorType.OTHER, hme);
					needToReconnect = true;
					disconnect(false);
				} catch (Throwable t) {
					adapter.error(t);
					notifyError(remoteServerInfo, HeartbeatListener.ErrorType.OTHER, t);
					needToReconnect = true;
					disconnect(false);
				}
				if (needToReconnect && !done) {
					boolean reconnectFailed = !reconnect();
					needToReconnect = false;
					// A failed reconnect ends the loop. A shutdown seen during reconnect keeps
					// done true.
					done = reconnectFailed || done;
					adapter.debug("needToReconnect: reconnectFailed: {0} done: {1}", reconnectFailed, done);
				}
			}

		} finally {
			// Runs on every exit, including the early returns. It sends at most one disconnected
			// notification, then "stopped".
			disconnect(true);
			notifyStopped();
		}
	}
	
	private void initialConnectWait(Exception e) {
		adapter.debug(e);
		try {
			// The interrupt is swallowed. The caller's loop rechecks done, which shutdown() sets
			// before interrupting.
			Thread.sleep(heartbeatIntervalMS + heartbeatTimeoutMS);
		} catch (InterruptedException ie) {
			//If we were interrupted, this means that shutdown was called to gracefully shutdown
			adapter.debug("heartbeatclient interrupted while trying to make initial connection");
		}
	}
	
	/**
	 * Shutdown the HeartbeatClient
	 * Terminate the heartbeat connection and stop processing thread
	 */
	public void shutdown() {
		if (isDebugEnabled)
			adapter.debug("shutdown called: {0}", System.identityHashCode(this));
		// Set before closing and interrupting, so the run thread sees it when its blocking read
		// fails or its sleep wakes.
		done = true;
		disconnect(true);
		if(thread != null)
			thread.interrupt();
	}

	/**
	 * check if HeartbeatClient is still alive
	 * @return true if still running 
	 */
	public boolean isRunning() {
		return !done;
	}

	/**
	 * Demo only - creates Heartbeat, logs when it is connected, received from, sent to, and exit
	 * @param args hostname, port, interval, timeout, reconnect tries, reconnect sleep
	 */	
	public static void main(String[] args) {
		// Exactly six arguments are needed.
		if(args.length != 6) {
			Msg.notice("Usage: {0} host port interval timeout reconnectTries reconnectSleep", HeartbeatClient.class.getName());
			System.exit(1);
		}

		String host = args[0];
		int port = Integer.parseInt(args[1]);
		long interval = Long.parseLong(args[2]);
		long timeout = Long.parseLong(args[3]);
		int numReconnect = Integer.parseInt(args[4]);
		long reconnectSleep = Long.parseLong(args[5]);
		try {
			HeartbeatClient hbc = new HeartbeatClient(new HAHeartbeatAdapter(), host, port, interval, timeout, numReconnect, reconnectSleep);
			hbc.addListener(new HeartbeatListener() {
				public void connected(ServerInfo server) {
					Msg.notice("Connected to {0}", server);
				}

				public void disconnected(ServerInfo server) {
					Msg.notice("Disconnected from {0}", server);
				}

				public void heartbeatStarted() {
					Msg.notice("Heartbeat started");
				}

				public void heartbeatStopped() {
					Msg.notice("Heartbeat stopped");
				}

				public void reconnected(ServerInfo server) {
					Msg.notice("{0} reconnected", server);
				}

				public void error(ServerInfo server, ErrorType error, Throwable t) {
					Msg.notice("Error from server {0}, error: {1}, exception: {2}", server, error, t);
				}

				public void heartbeatAckReceived(ServerInfo server) {
					Msg.notice("Ack {0} received from {1}", server.getLastSeqNum(), server);
				}

				public void heartbeatReceived(ServerInfo server) {
					Msg.notice("Heartbeat {0} received from {1}", server.getLastSeqNum(), server);
				}

				public void heartbeatSent(ServerInfo server) {
					Msg.notice("Heartbeat {0} sent to {1}", server.getLastSeqNum(), server);
				}
			});
			hbc.start();
			// the heartbeat thread is a daemon: run until it gives up
			hbc.thread.join();
		} catch (IOException | InterruptedException ioe) {
			Msg.error(ioe);
		}
	}

	/**
	 * @return HeartbeatClient host:port
	 */
	@Override
	public String toString() {
		return host + ":" + port;
	}

	/**
	 * @return endpointId of the adapter this client belongs to
	 */	
	public String getEndpointId() {
		return adapter.getEndpointId();
	}
	
	/**
	 * @return {@link ServerInfo}'s endpointId of the remote server
	 */
	public String getServerEndpointId() {
		return remoteServerInfo.getEndpointId();
	}

	
}
