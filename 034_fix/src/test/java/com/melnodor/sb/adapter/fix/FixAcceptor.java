/*
 * Runs a FIX 4.4 acceptor for tests on a free local port. The constructor registers one VENUE
 * session per client and starts QuickFIX/J, which then calls this object's Application callbacks.
 * Logons go to logons and application messages to received, which next drains with a timeout.
 * clientConfig writes matching initiator settings, and send targets one client's session. When a
 * user is given, fromAdmin refuses logons whose fields 553 and 554 differ from it.
 */
package com.melnodor.sb.adapter.fix;

import quickfix.Application;
import quickfix.DefaultMessageFactory;
import quickfix.FieldNotFound;
import quickfix.MemoryStoreFactory;
import quickfix.Message;
import quickfix.RejectLogon;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionSettings;
import quickfix.SocketAcceptor;
import quickfix.field.MsgType;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A FIX 4.4 venue on a free loopback port (QuickFIX/J acceptor): sessions VENUE with the given clients, logons
 * checked against the user and password given, received messages queued for the test.
 */
final class FixAcceptor implements Application {
	final int port;
	final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
	final BlockingQueue<SessionID> logons = new LinkedBlockingQueue<SessionID>();
	private final String user;
	private final String password;
	private final SocketAcceptor acceptor;

	FixAcceptor(String user, String password, String... clients) throws Exception {
		this.user = user;
		this.password = password;
		// Port 0 makes the system choose a free port; the socket closes at the end of the block so
		// the acceptor can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		SessionSettings settings = new SessionSettings();
		settings.setString("ConnectionType", "acceptor");
		settings.setLong("SocketAcceptPort", port);
		settings.setString("StartTime", "00:00:00");
		settings.setString("EndTime", "00:00:00");
		settings.setString("DataDictionary", "FIX44.xml");
		// Each client becomes a session with VENUE as sender and the client as target; clients not
		// listed here cannot log on.
		for (String client : clients) {
			settings.setString(new SessionID("FIX.4.4", "VENUE", client), "BeginString", "FIX.4.4");
		}
		acceptor = new SocketAcceptor(this, new MemoryStoreFactory(), settings, new DefaultMessageFactory());
		acceptor.start();
	}

	/** The client's configuration file text for a session to this venue. */
	String clientConfig(String client, boolean credentials) {
		// The reverse of the venue's session, on this port, retrying every second. Username and
		// Password lines are added only when credentials is true, so a test can write a
		// configuration without them.
		return "[DEFAULT]\nConnectionType=initiator\nSocketConnectHost=127.0.0.1\nSocketConnectPort=" + port
				+ "\nStartTime=00:00:00\nEndTime=00:00:00\nHeartBtInt=30\nReconnectInterval=1\n"
				+ "[SESSION]\nBeginString=FIX.4.4\nSenderCompID=" + client + "\nTargetCompID=VENUE\n"
				+ (credentials ? "Username=" + user + "\nPassword=" + password + "\n" : "");
	}

	/**
	 * Waits up to 20 seconds and fails the test with an AssertionError instead of returning null.
	 */
	Message next() throws InterruptedException {
		Message m = received.poll(20, TimeUnit.SECONDS);
		if (m == null) {
			throw new AssertionError("the venue received no message");
		}
		return m;
	}

	void send(Message message, String client) throws Exception {
		Session.sendToTarget(message, new SessionID("FIX.4.4", "VENUE", client));
	}

	void stop() {
		acceptor.stop(true);
	}

	public void onCreate(SessionID sessionId) {
	}

	/**
	 * Called on QuickFIX/J's threads, hence the blocking queue; tests poll it to wait for a logon.
	 */
	public void onLogon(SessionID sessionId) {
		logons.add(sessionId);
	}

	public void onLogout(SessionID sessionId) {
	}

	public void toAdmin(Message message, SessionID sessionId) {
	}

	/**
	 * Only Logon messages are checked, and only when a user was given. A missing field 553 or 554,
	 * or either value not matching, throws RejectLogon and the session is refused. A null user
	 * lets every logon through.
	 */
	public void fromAdmin(Message message, SessionID sessionId) throws FieldNotFound, RejectLogon {
		if (message.getHeader().getString(MsgType.FIELD).equals(MsgType.LOGON) && user != null
				&& !(message.isSetField(553) && message.getString(553).equals(user) && message.isSetField(554)
						&& message.getString(554).equals(password))) {
			throw new RejectLogon("bad user or password");
		}
	}

	public void toApp(Message message, SessionID sessionId) {
	}

	/**
	 * Only application messages are queued; admin messages never reach received.
	 */
	public void fromApp(Message message, SessionID sessionId) {
		received.add(message);
	}
}
