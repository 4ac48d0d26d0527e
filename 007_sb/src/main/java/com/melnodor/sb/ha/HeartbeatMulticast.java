package com.melnodor.sb.ha;

import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Heartbeats between any number of endpoints over UDP multicast. Every endpoint sends a heartbeat
 * message to the group each interval and listens to the group: the first heartbeat from another
 * endpoint (told apart by endpoint id) is reported as connected, each one as received, and a peer
 * heard from no more within the timeout as a timeout error and disconnected; when it is heard again
 * it is reported as reconnected. A socket that fails is reopened up to the given number of times.
 */
public class HeartbeatMulticast extends HeartbeatObservable {
	private final HAHeartbeatAdapter adapter;
	private final InetAddress group;
	private final NetworkInterface netIf;
	private final int port;
	private final long heartbeatIntervalMS;
	private final long heartbeatTimeoutMS;
	private final int numReconnectAttempts;
	private final long reconnectSleepTimeMS;

	private volatile MulticastSocket socket;
	private volatile boolean done = false;
	private Thread sender;
	private Thread receiver;
	private long seqNum = 0;

	/** Peers by endpoint id, and when each was last heard from (ms); 0 once it timed out. Receiver thread only. */
	private final Map<String, ServerInfo> peers = new HashMap<String, ServerInfo>();
	private final Map<String, Long> lastHeard = new HashMap<String, Long>();

	private static boolean isDebugEnabled = Msg.debug();

	/**
	 * Opens the socket on the port and joins the group.
	 * @param host multicast group address
	 * @param networkInterface name of the interface to use, or empty for the system's choice
	 * @throws IOException if the address is no multicast group, the interface does not exist or the
	 *             socket cannot be opened
	 */
	public HeartbeatMulticast(HAHeartbeatAdapter adapter, String host, String networkInterface, int port,
			long heartbeatInterval, long heartbeatTimeout, int numReconnectAttempts, long reconnectSleepTime)
			throws IOException {
		this.adapter = adapter;
		this.group = InetAddress.getByName(host);
		if (!group.isMulticastAddress()) {
			throw new IOException(Msg.format("{0} is not a multicast group address", host));
		}
		if (Util.isEmpty(networkInterface)) {
			this.netIf = null;
		} else {
			this.netIf = NetworkInterface.getByName(networkInterface);
			if (netIf == null) {
				throw new IOException(Msg.format("No network interface named {0}", networkInterface));
			}
		}
		this.port = port;
		this.heartbeatIntervalMS = heartbeatInterval;
		this.heartbeatTimeoutMS = heartbeatTimeout;
		this.numReconnectAttempts = numReconnectAttempts;
		this.reconnectSleepTimeMS = reconnectSleepTime;
		socket = open();
	}

	private MulticastSocket open() throws IOException {
		MulticastSocket s = new MulticastSocket(null);
		try {
			s.setReuseAddress(true);
			s.bind(new InetSocketAddress(port));
			if (netIf != null) {
				s.setNetworkInterface(netIf);
			}
			s.joinGroup(new InetSocketAddress(group, port), netIf);
			// the receiver wakes at least each interval to look for peers that timed out
			s.setSoTimeout((int) Math.max(1, Math.min(heartbeatIntervalMS, heartbeatTimeoutMS)));
			return s;
		} catch (IOException e) {
			s.close();
			throw e;
		}
	}

	/**
	 * Starts sending and receiving heartbeats on daemon threads.
	 */
	public void start() {
		notifyStarted();
		sender = new Thread(new Runnable() {
			public void run() {
				send();
			}
		}, "HeartbeatMulticast sender " + group.getHostAddress() + ":" + port);
		receiver = new Thread(new Runnable() {
			public void run() {
				receive();
			}
		}, "HeartbeatMulticast receiver " + group.getHostAddress() + ":" + port);
		sender.setDaemon(true);
		receiver.setDaemon(true);
		sender.start();
		receiver.start();
	}

	private void send() {
		HeartbeatMessage message = new HeartbeatMessage(adapter, HeartbeatMessage.HEARTBEAT_MESSAGE);
		while (!done) {
			try {
				message.update(adapter, ++seqNum);
				ByteBuffer buf = message.getBuffer();
				socket.send(new DatagramPacket(buf.array(), buf.limit(), group, port));
				if (isDebugEnabled)
					adapter.debug2("sent multicast heartbeat {0}", seqNum);
			} catch (IOException e) {
				// the receiver reopens the socket; the next heartbeat goes out on the new one
				if (!done)
					adapter.debug(e);
			}
			try {
				Thread.sleep(heartbeatIntervalMS);
			} catch (InterruptedException e) {
				// shutdown() interrupts; the loop rechecks done
			}
		}
	}

	private void receive() {
		byte[] data = new byte[HeartbeatMessage.MESSAGE_SIZE];
		HeartbeatMessage message = new HeartbeatMessage();
		try {
			while (!done) {
				DatagramPacket packet = new DatagramPacket(data, data.length);
				try {
					socket.receive(packet);
					message.unpack(ByteBuffer.wrap(data, 0, packet.getLength()));
					if (message.getMessageType() == HeartbeatMessage.HEARTBEAT_MESSAGE
							&& !message.getEndpointId().equals(adapter.getEndpointId())) {
						heard(message, packet);
					}
				} catch (SocketTimeoutException e) {
					// nothing arrived within the interval
				} catch (HeartbeatMessageException e) {
					adapter.warn("Ignoring invalid heartbeat message from {0}: {1}", packet.getSocketAddress(), e.getMessage());
				} catch (IOException e) {
					if (done || !reopen(e))
						break;
				}
				checkTimeouts();
			}
		} finally {
			done = true;
			Util.close(socket);
			for (ServerInfo info : peers.values()) {
				if (lastHeard.get(info.getEndpointId()) != 0)
					notifyDisconnected(info);
			}
			notifyStopped();
		}
	}

	private void heard(HeartbeatMessage message, DatagramPacket packet) {
		String id = message.getEndpointId();
		ServerInfo info = peers.get(id);
		Long last = lastHeard.get(id);
		if (info == null) {
			info = new ServerInfo(id, packet.getAddress(), packet.getPort());
			peers.put(id, info);
		}
		info.update(message);
		lastHeard.put(id, System.currentTimeMillis());
		if (last == null)
			notifyConnected(info);
		else if (last == 0)
			notifyReconnected(info);
		notifyHeartbeatReceived(info);
	}

	private void checkTimeouts() {
		long now = System.currentTimeMillis();
		for (Map.Entry<String, Long> e : lastHeard.entrySet()) {
			if (e.getValue() != 0 && now - e.getValue() > heartbeatTimeoutMS) {
				e.setValue(0L);
				ServerInfo info = peers.get(e.getKey());
				if (isDebugEnabled)
					adapter.debug("no multicast heartbeat from {0} for {1} ms", info, heartbeatTimeoutMS);
				notifyError(info, HeartbeatListener.ErrorType.TIMEOUT,
						new SocketTimeoutException(Msg.format("No heartbeat within {0} ms", heartbeatTimeoutMS)));
				notifyDisconnected(info);
			}
		}
	}

	/**
	 * @return true if a new socket was opened within the allowed attempts
	 */
	private boolean reopen(IOException cause) {
		adapter.debug(cause);
		Util.close(socket);
		for (int i = 1; i <= numReconnectAttempts && !done; i++) {
			try {
				Thread.sleep(reconnectSleepTimeMS);
				socket = open();
				if (isDebugEnabled)
					adapter.debug("Reopened multicast socket at try {0}", i);
				return true;
			} catch (IOException e) {
				adapter.debug("Reopen attempt {0} failed: {1}", i, e);
			} catch (InterruptedException e) {
				return false;
			}
		}
		adapter.debug("Reopening the multicast socket failed, giving up");
		return false;
	}

	/**
	 * Stops both threads and leaves the group; listeners hear of each connected peer as disconnected,
	 * then that the heartbeat stopped.
	 */
	public void shutdown() {
		done = true;
		Util.close(socket);
		for (Thread t : new Thread[] { sender, receiver }) {
			if (t != null) {
				t.interrupt();
				try {
					t.join(HAHeartbeatAdapter.JOIN_TIMEOUT);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * @return true until shutdown or until the socket could not be reopened
	 */
	public boolean isRunning() {
		return !done;
	}

	@Override
	public String toString() {
		return group.getHostAddress() + ":" + port;
	}
}
