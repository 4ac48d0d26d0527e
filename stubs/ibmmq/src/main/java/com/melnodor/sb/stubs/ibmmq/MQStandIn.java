/*
 * Stand-in for an IBM MQ queue manager as the IBM MQ classes for Java (com.ibm.mq.allclient) reach one through a
 * client (SVRCONN) channel: a TCP listener on 127.0.0.1 that speaks the queue manager's side of the MQ client protocol
 * with conversation sharing off (one conversation per socket, synchronous MQGET), for the calls the MQ adapters
 * (009_adapter) make: connect (user and password checked when the stand-in has them), open a queue, an alias queue,
 * the queue manager or a topic, inquire, put, get (wait, browse cursors, match on message and correlation id),
 * subscribe with a managed queue, commit, back out, close and disconnect. Queues, topics, their subscriptions and
 * each connection's unit of work are kept in memory.
 */
package com.melnodor.sb.stubs.ibmmq;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class MQStandIn implements Closeable {

	/** Queue types as MQIA_Q_TYPE reports them. */
	public static final int LOCAL = 1, ALIAS = 3;

	// segment types (TSH opcodes)
	private static final int INITIAL_DATA = 0x01, STATUS = 0x05, USERID_DATA = 0x08, HEARTBEAT = 0x09, CONAUTH_INFO = 0x0A,
			MQCONN = 0x81, MQDISC = 0x82, MQOPEN = 0x83, MQCLOSE = 0x84, MQGET = 0x85, MQPUT = 0x86, MQINQ = 0x89,
			MQCMIT = 0x8A, MQBACK = 0x8B, SPI = 0x8C, MQSUB = 0x8E, REPLY = 0x10;
	private static final int TCF_ERROR = 0x02, TCF_FIRST = 0x10, TCF_LAST = 0x20;
	// object types, options and reason codes of the MQ interface
	private static final int OT_Q = 1, OT_Q_MGR = 5, OT_TOPIC = 8;
	private static final int OO_INPUT_SHARED = 2, OO_INPUT_EXCLUSIVE = 4, OO_BROWSE = 8, OO_OUTPUT = 16,
			OO_SET_IDENTITY_CONTEXT = 0x400, OO_SET_ALL_CONTEXT = 0x800;
	private static final int GMO_WAIT = 1, GMO_SYNCPOINT = 2, GMO_BROWSE_FIRST = 0x10, GMO_BROWSE_NEXT = 0x20,
			GMO_ACCEPT_TRUNCATED = 0x40, GMO_MSG_UNDER_CURSOR = 0x100;
	private static final int MO_MSG_ID = 1, MO_CORREL_ID = 2, MO_GROUP_ID = 4, MO_MSG_SEQ_NUMBER = 8;
	private static final int PMO_SYNCPOINT = 2, PMO_NEW_MSG_ID = 64, PMO_NEW_CORREL_ID = 128,
			PMO_SET_IDENTITY_CONTEXT = 1024, PMO_SET_ALL_CONTEXT = 2048;
	private static final int RC_HOBJ_ERROR = 2019, RC_NO_MSG_AVAILABLE = 2033, RC_NOT_AUTHORIZED = 2035,
			RC_NOT_OPEN_FOR_BROWSE = 2036, RC_NOT_OPEN_FOR_INPUT = 2037, RC_NOT_OPEN_FOR_OUTPUT = 2039,
			RC_Q_MGR_NAME_ERROR = 2058, RC_TRUNCATED_MSG_FAILED = 2080, RC_UNKNOWN_OBJECT_NAME = 2085,
			RC_TRUNCATED_MSG_ACCEPTED = 2079, RC_NOT_OPEN_FOR_SET_ALL = 2095, RC_NOT_OPEN_FOR_SET_IDENT = 2096;
	// inquiry selectors
	private static final int IA_CCSID = 2, IA_CURRENT_Q_DEPTH = 3, IA_MAX_MSG_LENGTH = 13, IA_MAX_PRIORITY = 14,
			IA_Q_TYPE = 20, IA_COMMAND_LEVEL = 31, IA_PLATFORM = 32, IA_ADVANCED_CAPABILITY = 273,
			CA_BASE_Q_NAME = 2002, CA_Q_MGR_NAME = 2015, CA_Q_NAME = 2016, CA_Q_MGR_IDENTIFIER = 2032;

	private static final int MD_LENGTH = 364, CCSID = 819, ENCODING = 0x111, MAX_TRANSMISSION = 32748;

	private final String queueManagerName;
	private final String user, password;
	private final Map<String, Queue> queues = new LinkedHashMap<>();
	/** Subscriptions by topic string. */
	private final Map<String, List<Queue>> subscriptions = new HashMap<>();
	private final List<Socket> sockets = new CopyOnWriteArrayList<>();
	private final AtomicLong counter = new AtomicLong();
	private final boolean trace = Boolean.getBoolean("mqstandin.trace");
	private ServerSocket server;

	/** A queue manager of that name that lets any user connect. */
	public MQStandIn(String queueManagerName) {
		this(queueManagerName, null, null);
	}

	/** A queue manager of that name; a client connecting with a user ID must give this user and password. */
	public MQStandIn(String queueManagerName, String user, String password) {
		this.queueManagerName = queueManagerName;
		this.user = user;
		this.password = password;
	}

	/** Listens on 127.0.0.1 on a free port (see {@link #getPort()}). */
	public MQStandIn start() throws IOException {
		return start(0);
	}

	public synchronized MQStandIn start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		ServerSocket listener = server;
		Thread t = new Thread(() -> {
			while (!listener.isClosed()) {
				try {
					Socket s = listener.accept();
					sockets.add(s);
					Thread c = new Thread(() -> new Conversation(s).run(), "MQStandIn-" + s.getPort());
					c.setDaemon(true);
					c.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "MQStandIn-listener");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Stops listening and breaks every client connection (queues and messages stay). */
	public synchronized void stop() {
		try {
			if (server != null)
				server.close();
		} catch (IOException e) {
			// ignore
		}
		dropConnections();
	}

	/** Breaks every client connection, as a failing network would; clients may connect again. */
	public void dropConnections() {
		for (Socket s : sockets) {
			try {
				s.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	@Override
	public void close() {
		stop();
	}

	/** The number of client connections open now. */
	public int connectionCount() {
		sockets.removeIf(Socket::isClosed);
		return sockets.size();
	}

	public synchronized void defineQueue(String name) {
		queues.put(name, new Queue(name, LOCAL, null));
	}

	public synchronized void defineAlias(String name, String baseQueue) {
		queues.put(name, new Queue(name, ALIAS, baseQueue));
	}

	/** Puts a message as another application would. */
	public void put(String queueName, Message message) {
		Queue q = resolve(queueName);
		if (q == null)
			throw new IllegalArgumentException("No queue " + queueName);
		message.md.putInt(0, 0x4D442020);
		message.md.putInt(4, 2);
		stamp(message, true, false, "MQStandIn");
		q.add(message);
	}

	/** Publishes a message on a topic: each subscription gets a copy. */
	public void publish(String topic, Message message) {
		stamp(message, true, false, "MQStandIn");
		for (Queue q : subscribers(topic))
			q.add(message.copy());
	}

	/** A non-durable subscription of a test to a topic; its messages are read with {@link #browse} or {@link #get}. */
	public synchronized String subscribe(String topic) {
		String name = "SYSTEM.MANAGED.NDURABLE." + counter.incrementAndGet();
		Queue q = new Queue(name, LOCAL, null);
		queues.put(name, q);
		subscriptions.computeIfAbsent(topic, k -> new CopyOnWriteArrayList<>()).add(q);
		return name;
	}

	/** The number of subscriptions to a topic (those of clients and of tests). */
	public synchronized int subscriptionCount(String topic) {
		List<Queue> l = subscriptions.get(topic);
		return l == null ? 0 : l.size();
	}

	/** The committed messages on a queue, oldest first, left in place. */
	public List<Message> browse(String queueName) {
		Queue q = resolve(queueName);
		synchronized (q) {
			return new ArrayList<>(q.messages);
		}
	}

	/** Removes and returns the oldest message on a queue, waiting up to timeoutMillis for one; null when none came. */
	public Message get(String queueName, long timeoutMillis) throws InterruptedException {
		Queue q = resolve(queueName);
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (q) {
			while (q.messages.isEmpty()) {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return null;
				q.wait(left);
			}
			return q.messages.remove(0);
		}
	}

	public int depth(String queueName) {
		return browse(queueName).size();
	}

	private synchronized Queue resolve(String name) {
		Queue q = queues.get(name);
		return (q != null && q.type == ALIAS) ? queues.get(q.base) : q;
	}

	private synchronized List<Queue> subscribers(String topic) {
		return new ArrayList<>(subscriptions.getOrDefault(topic, List.of()));
	}

	/** Fills the fields the queue manager sets on a put: message id, put date and time, identity. */
	private void stamp(Message m, boolean newMsgId, boolean keepIdentity, String applName) {
		ByteBuffer md = m.md;
		if (newMsgId || isZero(m.getMessageId())) {
			byte[] id = new byte[24];
			ByteBuffer.wrap(id).put("AMQ ".getBytes(StandardCharsets.ISO_8859_1)).putLong(4, System.nanoTime())
					.putLong(12, counter.incrementAndGet());
			md.position(48);
			md.put(id);
		}
		if (!keepIdentity)
			putString(md, 196, System.getProperty("user.name", "mquser"), 12);
		putString(md, 276, applName, 28);
		md.putInt(272, 28);
		Date now = new Date();
		SimpleDateFormat d = new SimpleDateFormat("yyyyMMdd"), t = new SimpleDateFormat("HHmmssSS");
		d.setTimeZone(TimeZone.getTimeZone("GMT"));
		t.setTimeZone(TimeZone.getTimeZone("GMT"));
		putString(md, 304, d.format(now), 8);
		putString(md, 312, t.format(now).substring(0, 8), 8);
	}

	private static boolean isZero(byte[] b) {
		for (byte x : b)
			if (x != 0)
				return false;
		return true;
	}

	static void putString(ByteBuffer b, int at, String s, int len) {
		byte[] v = String.format("%-" + len + "s", s == null ? "" : s).getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < len; i++)
			b.put(at + i, v[i]);
	}

	static String getString(ByteBuffer b, int at, int len) {
		byte[] v = new byte[len];
		for (int i = 0; i < len; i++)
			v[i] = b.get(at + i);
		return new String(v, StandardCharsets.ISO_8859_1).trim();
	}

	/** A message: its descriptor (MQMD version 2) and its data. */
	public static final class Message {
		final ByteBuffer md;
		final byte[] data;
		long sequence;

		Message(ByteBuffer md, byte[] data) {
			this.md = md;
			this.data = data;
		}

		/** A datagram of text in the message format MQSTR, coded character set 819. */
		public Message(String text) {
			this(text.getBytes(StandardCharsets.ISO_8859_1), "MQSTR", CCSID);
		}

		public Message(byte[] data, String format, int ccsid) {
			this(ByteBuffer.allocate(MD_LENGTH), data);
			md.putInt(0, 0x4D442020).putInt(4, 2).putInt(12, 8).putInt(16, -1).putInt(24, ENCODING).putInt(28, ccsid)
					.putInt(40, 0).putInt(44, 0).putInt(348, 1).putInt(360, -1);
			putString(md, 32, format, 8);
			for (int at : new int[] { 100, 148, 196, 240, 276, 304, 312, 320 })
				putString(md, at, "", at == 100 || at == 148 ? 48 : at == 196 ? 12 : at == 240 ? 32 : at == 276 ? 28 : at == 320 ? 4 : 8);
		}

		Message copy() {
			ByteBuffer c = ByteBuffer.allocate(MD_LENGTH);
			c.put(md.array(), 0, MD_LENGTH);
			return new Message(c, data.clone());
		}

		public byte[] getData() {
			return data.clone();
		}

		public String getText() {
			return new String(data, StandardCharsets.ISO_8859_1);
		}

		public String getFormat() {
			return getString(md, 32, 8);
		}

		public int getCharacterSet() {
			return md.getInt(28);
		}

		public int getPriority() {
			return md.getInt(40);
		}

		public int getPersistence() {
			return md.getInt(44);
		}

		public int getExpiry() {
			return md.getInt(16);
		}

		public int getReport() {
			return md.getInt(8);
		}

		public int getFeedback() {
			return md.getInt(20);
		}

		public byte[] getMessageId() {
			return Arrays.copyOfRange(md.array(), 48, 72);
		}

		public byte[] getCorrelationId() {
			return Arrays.copyOfRange(md.array(), 72, 96);
		}

		public byte[] getGroupId() {
			return Arrays.copyOfRange(md.array(), 324, 348);
		}

		public Message setCorrelationId(byte[] id) {
			System.arraycopy(Arrays.copyOf(id, 24), 0, md.array(), 72, 24);
			return this;
		}

		public String getReplyToQueue() {
			return getString(md, 100, 48);
		}

		public String getReplyToQueueManager() {
			return getString(md, 148, 48);
		}

		public Message setReplyTo(String queue, String queueManager) {
			putString(md, 100, queue, 48);
			putString(md, 148, queueManager, 48);
			return this;
		}

		public String getUserIdentifier() {
			return getString(md, 196, 12);
		}

		public String getApplIdentityData() {
			return getString(md, 240, 32);
		}

		public String getPutApplicationName() {
			return getString(md, 276, 28);
		}
	}

	/** A queue in memory; a subscription's managed queue is one too. */
	private final class Queue {
		final String name, base;
		final int type;
		final List<Message> messages = new ArrayList<>();

		Queue(String name, int type, String base) {
			this.name = name;
			this.type = type;
			this.base = base;
		}

		synchronized void add(Message m) {
			m.sequence = counter.incrementAndGet();
			int i = messages.size();
			while (i > 0 && messages.get(i - 1).sequence > m.sequence)
				i--;
			messages.add(i, m);
			notifyAll();
		}
	}

	/** An open object handle. */
	private static final class Handle {
		final int type, options;
		final String name;
		final Queue queue;
		final String topic;
		long browseCursor = -1;
		boolean subscription;

		Handle(int type, int options, String name, Queue queue, String topic) {
			this.type = type;
			this.options = options;
			this.name = name;
			this.queue = queue;
			this.topic = topic;
		}
	}

	/** One client connection: its handles and its unit of work. */
	private final class Conversation implements Runnable {
		final Socket socket;
		final Map<Integer, Handle> handles = new HashMap<>();
		final List<Object[]> uncommittedPuts = new ArrayList<>();
		final List<Object[]> uncommittedGets = new ArrayList<>();
		int nextHandle = 1;
		int maxTransmission = MAX_TRANSMISSION;
		String connectedUser;
		boolean negotiationError;

		Conversation(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try (Socket s = socket) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				OutputStream out = s.getOutputStream();
				byte[] header = new byte[28];
				java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
				while (true) {
					in.readFully(header, 0, 8);
					ByteBuffer h = ByteBuffer.wrap(header);
					int length = h.getInt(4);
					if (h.getInt(0) != 0x54534820) // "TSH "
						throw new IOException("Unsupported segment header");
					in.readFully(header, 8, 20);
					byte[] rest = new byte[length - 28];
					in.readFully(rest);
					int type = header[9] & 0xff, flags = header[10] & 0xff;
					if ((flags & TCF_FIRST) != 0 || type < 0x80)
						body.reset();
					body.write(rest);
					if (type >= 0x80 && (flags & TCF_LAST) == 0)
						continue;
					ByteBuffer b = ByteBuffer.wrap(body.toByteArray());
					if (trace)
						{
						System.err.printf("MQStandIn <- %02x %d bytes%n", type, b.capacity());
						dump(b);
					}
					byte[] reply = handle(type, b);
					if (reply != null)
						send(out, type == CONAUTH_INFO ? STATUS : type < 0x80 ? type : type | REPLY, reply);
					negotiationError = false;
				}
			} catch (IOException e) {
				// connection closed
			} finally {
				backout();
				sockets.remove(socket);
				for (Handle hd : handles.values())
					close(hd);
			}
		}

		private void send(OutputStream out, int type, byte[] body) throws IOException {
			int room = maxTransmission - 28;
			int off = 0;
			do {
				int n = Math.min(room, body.length - off);
				ByteBuffer t = ByteBuffer.allocate(28 + n);
				t.putInt(0x54534820).putInt(28 + n).put((byte) 1).put((byte) type)
						.put((byte) ((off == 0 ? TCF_FIRST : 0) | (off + n == body.length ? TCF_LAST : 0) | (negotiationError ? TCF_ERROR : 0)))
						.put((byte) 0);
				t.position(20);
				t.putInt(ENCODING).putShort((short) CCSID).putShort((short) 0);
				t.put(body, off, n);
				out.write(t.array());
				off += n;
			} while (off < body.length);
			out.flush();
		}

		private byte[] handle(int type, ByteBuffer b) throws IOException {
			switch (type) {
			case INITIAL_DATA:
				return initialData(b);
			case USERID_DATA:
				connectedUser = getString(b, 4, 12);
				return null;
			case CONAUTH_INFO:
				return conauth(b);
			case STATUS:
				return null;
			case HEARTBEAT:
				return Arrays.copyOf(b.array(), b.capacity());
			case MQCONN:
				return connect(b);
			case MQDISC:
				backout();
				return apiReply(b, 0, 0, 0, new byte[0]);
			case MQOPEN:
				return open(b);
			case MQCLOSE:
				return closeHandle(b);
			case MQINQ:
				return inquire(b);
			case MQPUT:
				return put(b);
			case MQGET:
				return get(b);
			case MQCMIT:
				commit();
				return apiReply(b, 0, 0, 0, new byte[0]);
			case MQBACK:
				backout();
				return apiReply(b, 0, 0, 0, new byte[0]);
			case MQSUB:
				return subscribe(b);
			case SPI:
				return spi(b);
			default:
				if (trace)
					System.err.printf("MQStandIn: segment type %02x not served%n", type);
				return apiReply(b, 2, 2298, 0, new byte[0]);
			}
		}

		/** The initial data: agree to the client's values, with conversation sharing off. */
		private byte[] initialData(ByteBuffer b) {
			byte[] id = Arrays.copyOf(b.array(), b.capacity());
			ByteBuffer r = ByteBuffer.wrap(id);
			maxTransmission = Math.min(r.getInt(12), MAX_TRANSMISSION);
			putString(r, 48, queueManagerName, 48);
			// protocol level 12 at most: the client then sends a password as it is, without password protection
			if (id[4] > 12) {
				id[4] = 12;
				id[7] |= 0x08;
				negotiationError = true;
			}
			// no service provider calls (SPI): refusing the flag, the client negotiates again and makes the plain calls
			if ((id[44] & 0x40) != 0) {
				id[44] &= ~0x40;
				id[45] |= 0x40;
				negotiationError = true;
			}
			r.putInt(96, 0); // no heartbeats
			if (id.length >= 132)
				r.putInt(128, 0); // conversations per socket
			return id;
		}

		/** Connection authentication (CAUT): the user ID and password the client gives, taken with a status; MQCONN tells the outcome. */
		private byte[] conauth(ByteBuffer b) {
			int userLength = b.getInt(16), passwordLength = b.getInt(20);
			connectedUser = new String(b.array(), 24, userLength, StandardCharsets.ISO_8859_1).trim();
			String pw = new String(b.array(), 24 + userLength, passwordLength, StandardCharsets.ISO_8859_1).trim();
			if (user != null && !(user.equals(connectedUser) && password.equals(pw)))
				connectedUser = "\u0000refused";
			return new byte[0];
		}

		private byte[] connect(ByteBuffer b) {
			String qm = getString(b, 16, 48);
			byte[] body = Arrays.copyOfRange(b.array(), 16, b.capacity());
			if (!qm.isEmpty() && !qm.equals(queueManagerName))
				return apiReply(b, 2, RC_Q_MGR_NAME_ERROR, 0, body);
			if (user != null && (connectedUser == null || connectedUser.startsWith("\u0000")))
				return apiReply(b, 2, RC_NOT_AUTHORIZED, 0, body);
			return apiReply(b, 0, 0, 0, body);
		}

		/** The reply to an API call: the API header (reply length, completion code, reason, handle) and its data. */
		private byte[] apiReply(ByteBuffer request, int cc, int reason, int hobj, byte[] data) {
			ByteBuffer r = ByteBuffer.allocate(16 + data.length);
			r.putInt(16 + data.length + 28).putInt(cc).putInt(reason).putInt(hobj).put(data);
			return r.array();
		}

		private byte[] open(ByteBuffer b) {
			int od = 16, version = b.getInt(od + 4);
			int options = b.getInt(od + (version == 1 ? 168 : version == 2 ? 200 : version == 3 ? 336 : 400));
			int hobj = openObject(b, od, options);
			byte[] body = Arrays.copyOfRange(b.array(), 16, b.capacity());
			return hobj < 0 ? apiReply(b, 2, -hobj, -1, body) : apiReply(b, 0, 0, hobj, body);
		}

		/** Opens the object an object descriptor at od names: its handle, or minus the reason it cannot be opened. */
		private int openObject(ByteBuffer b, int od, int options) {
			int version = b.getInt(od + 4), objectType = b.getInt(od + 8);
			String name = getString(b, od + 12, 48);
			String objectString = version >= 4 ? charv(b, od, od + 336) : "";
			Handle h;
			if (objectType == OT_Q_MGR) {
				h = new Handle(OT_Q_MGR, options, queueManagerName, null, null);
			} else if (objectType == OT_TOPIC) {
				h = new Handle(OT_TOPIC, options, name, null, topicString(name, objectString));
			} else if (objectType == OT_Q) {
				Queue q;
				synchronized (MQStandIn.this) {
					q = queues.get(name);
				}
				if (q == null)
					return -RC_UNKNOWN_OBJECT_NAME;
				h = new Handle(OT_Q, options, name, q, null);
			} else {
				return -RC_UNKNOWN_OBJECT_NAME;
			}
			int hobj = nextHandle++;
			handles.put(hobj, h);
			return hobj;
		}

		/** A topic's string: the topic object's name stands for the string when no string is given. */
		private String topicString(String name, String objectString) {
			return objectString.isEmpty() ? name : name.isEmpty() ? objectString : name + "/" + objectString;
		}

		/** A variable-length string (MQCHARV) of a structure at base: its data lies at its offset from base. */
		private String charv(ByteBuffer b, int base, int at) {
			int offset = b.getInt(at + 4), length = b.getInt(at + 12);
			if (length <= 0 || offset <= 0 || base + offset + length > b.capacity())
				return "";
			return new String(b.array(), base + offset, length, StandardCharsets.UTF_8);
		}

		private byte[] closeHandle(ByteBuffer b) {
			Handle h = handles.remove(b.getInt(12));
			if (h != null)
				close(h);
			return apiReply(b, 0, 0, 0, Arrays.copyOfRange(b.array(), 16, b.capacity()));
		}

		private void close(Handle h) {
			if (h.subscription) {
				synchronized (MQStandIn.this) {
					List<Queue> l = subscriptions.get(h.topic);
					if (l != null)
						l.remove(h.queue);
					queues.remove(h.queue.name);
				}
			}
		}

		private byte[] inquire(ByteBuffer b) {
			Handle h = handles.get(b.getInt(12));
			int selectors = b.getInt(16), ints = b.getInt(20), chars = b.getInt(24);
			ByteBuffer r = ByteBuffer.allocate(12 + 4 * selectors + 4 * ints + chars);
			r.putInt(selectors).putInt(ints).putInt(chars);
			int iv = 12 + 4 * selectors, cv = iv + 4 * ints;
			for (int i = 0; i < selectors; i++) {
				int s = b.getInt(28 + 4 * i);
				r.putInt(12 + 4 * i, s);
				if (s < 2001) {
					r.putInt(iv, intAttribute(h, s));
					iv += 4;
				} else {
					int len = 48;
					len = Math.min(len, r.capacity() - cv);
					putString(r, cv, charAttribute(h, s), len);
					cv += len;
				}
			}
			if (h == null)
				return apiReply(b, 2, RC_HOBJ_ERROR, 0, r.array());
			return apiReply(b, 0, 0, 0, r.array());
		}

		private int intAttribute(Handle h, int selector) {
			Queue q = h == null ? null : h.queue;
			switch (selector) {
			case IA_CCSID:
				return CCSID;
			case IA_COMMAND_LEVEL:
				return 940;
			case IA_PLATFORM:
				return 3; // UNIX
			case IA_ADVANCED_CAPABILITY:
				return 1;
			case IA_Q_TYPE:
				return q == null ? 0 : q.type;
			case IA_CURRENT_Q_DEPTH:
				Queue base = q == null ? null : resolve(q.name);
				if (base == null)
					return 0;
				synchronized (base) {
					return base.messages.size();
				}
			case IA_MAX_MSG_LENGTH:
				return 4194304;
			case IA_MAX_PRIORITY:
				return 9;
			default:
				return 0;
			}
		}

		private String charAttribute(Handle h, int selector) {
			switch (selector) {
			case CA_Q_MGR_NAME:
				return queueManagerName;
			case CA_Q_MGR_IDENTIFIER:
				return queueManagerName + "_STANDIN";
			case CA_Q_NAME:
				return h == null ? "" : h.name;
			case CA_BASE_Q_NAME:
				return h == null || h.queue == null || h.queue.base == null ? "" : h.queue.base;
			default:
				return "";
			}
		}

		private byte[] put(ByteBuffer b) {
			int hobj = b.getInt(12);
			Handle h = handles.get(hobj);
			int md = 16, mdLength = b.getInt(md + 4) >= 2 ? MD_LENGTH : 324;
			int pmo = md + mdLength, pmoVersion = b.getInt(pmo + 4);
			int pmoLength = pmoVersion == 1 ? 128 : pmoVersion == 2 ? 152 : 176;
			int options = b.getInt(pmo + 8);
			int dataLength = b.getInt(pmo + pmoLength);
			byte[] data = Arrays.copyOfRange(b.array(), pmo + pmoLength + 4, pmo + pmoLength + 4 + dataLength);
			ByteBuffer d = ByteBuffer.allocate(MD_LENGTH);
			d.put(b.array(), md, mdLength);
			if (mdLength < MD_LENGTH)
				d.putInt(4, 2).putInt(348, 1).putInt(360, -1);
			Message m = new Message(d, data);
			byte[] body = Arrays.copyOfRange(b.array(), 16, b.capacity());
			if (h == null)
				return apiReply(b, 2, RC_HOBJ_ERROR, 0, body);
			if ((h.options & OO_OUTPUT) == 0)
				return apiReply(b, 2, RC_NOT_OPEN_FOR_OUTPUT, 0, body);
			if ((options & PMO_SET_ALL_CONTEXT) != 0 && (h.options & OO_SET_ALL_CONTEXT) == 0)
				return apiReply(b, 2, RC_NOT_OPEN_FOR_SET_ALL, 0, body);
			if ((options & PMO_SET_IDENTITY_CONTEXT) != 0 && (h.options & (OO_SET_IDENTITY_CONTEXT | OO_SET_ALL_CONTEXT)) == 0)
				return apiReply(b, 2, RC_NOT_OPEN_FOR_SET_IDENT, 0, body);
			if ((options & PMO_NEW_CORREL_ID) != 0)
				m.setCorrelationId(Arrays.copyOf(("AMQ " + counter.incrementAndGet()).getBytes(StandardCharsets.ISO_8859_1), 24));
			boolean identity = (options & (PMO_SET_IDENTITY_CONTEXT | PMO_SET_ALL_CONTEXT)) != 0;
			stamp(m, (options & PMO_NEW_MSG_ID) != 0, identity, "MQStandIn client");
			List<Queue> targets = h.type == OT_TOPIC ? subscribers(h.topic) : List.of(resolve(h.name));
			for (Queue q : targets) {
				Message copy = m.copy();
				if ((options & PMO_SYNCPOINT) != 0)
					uncommittedPuts.add(new Object[] { q, copy });
				else
					q.add(copy);
			}
			// the descriptor goes back with the fields the queue manager set
			System.arraycopy(d.array(), 0, body, 0, mdLength);
			return apiReply(b, 0, 0, 0, body);
		}

		private byte[] get(ByteBuffer b) throws IOException {
			int hobj = b.getInt(12);
			Handle h = handles.get(hobj);
			int md = 16, mdVersion = b.getInt(md + 4), mdLength = mdVersion >= 2 ? MD_LENGTH : 324;
			int gmo = md + mdLength, gmoVersion = b.getInt(gmo + 4);
			int gmoLength = gmoVersion == 1 ? 72 : gmoVersion == 2 ? 80 : gmoVersion == 3 ? 100 : 112;
			int options = b.getInt(gmo + 8), wait = b.getInt(gmo + 12);
			int match = gmoVersion >= 2 ? b.getInt(gmo + 72) : MO_MSG_ID | MO_CORREL_ID;
			int bufferLength = b.getInt(gmo + gmoLength);
			byte[] msgId = Arrays.copyOfRange(b.array(), md + 48, md + 72);
			byte[] correlId = Arrays.copyOfRange(b.array(), md + 72, md + 96);
			byte[] groupId = mdVersion >= 2 ? Arrays.copyOfRange(b.array(), md + 324, md + 348) : new byte[24];
			int sequenceNumber = mdVersion >= 2 ? b.getInt(md + 348) : 1;
			byte[] head = Arrays.copyOfRange(b.array(), md, gmo + gmoLength);
			if (h == null || h.queue == null)
				return getReply(b, 2, RC_HOBJ_ERROR, head, mdLength, null, 0);
			boolean browse = (options & (GMO_BROWSE_FIRST | GMO_BROWSE_NEXT)) != 0;
			if (browse && (h.options & OO_BROWSE) == 0)
				return getReply(b, 2, RC_NOT_OPEN_FOR_BROWSE, head, mdLength, null, 0);
			if (!browse && (h.options & (OO_INPUT_SHARED | OO_INPUT_EXCLUSIVE | 1)) == 0)
				return getReply(b, 2, RC_NOT_OPEN_FOR_INPUT, head, mdLength, null, 0);
			if ((options & GMO_BROWSE_FIRST) != 0)
				h.browseCursor = -1;
			Queue q = resolve(h.queue.name);
			long end = System.currentTimeMillis() + ((options & GMO_WAIT) == 0 ? 0 : wait < 0 ? Long.MAX_VALUE / 2 : wait);
			Message found = null;
			synchronized (q) {
				while (true) {
					for (Iterator<Message> it = q.messages.iterator(); it.hasNext();) {
						Message m = it.next();
						if (browse && m.sequence <= h.browseCursor)
							continue;
						if ((options & GMO_MSG_UNDER_CURSOR) != 0 && m.sequence != h.browseCursor)
							continue;
						if ((match & MO_MSG_ID) != 0 && !isZero(msgId) && !Arrays.equals(msgId, m.getMessageId()))
							continue;
						if ((match & MO_CORREL_ID) != 0 && !isZero(correlId) && !Arrays.equals(correlId, m.getCorrelationId()))
							continue;
						if ((match & MO_GROUP_ID) != 0 && !isZero(groupId) && !Arrays.equals(groupId, m.getGroupId()))
							continue;
						if ((match & MO_MSG_SEQ_NUMBER) != 0 && sequenceNumber != m.md.getInt(348))
							continue;
						found = m;
						break;
					}
					long left = end - System.currentTimeMillis();
					if (found != null || left <= 0 || socket.isClosed())
						break;
					try {
						q.wait(Math.min(left, 500));
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
				}
				if (found == null)
					return getReply(b, 2, RC_NO_MSG_AVAILABLE, head, mdLength, null, 0);
				if (browse) {
					h.browseCursor = found.sequence;
				} else if (bufferLength >= found.data.length || (options & GMO_ACCEPT_TRUNCATED) != 0) {
					q.messages.remove(found);
					if ((options & GMO_SYNCPOINT) != 0)
						uncommittedGets.add(new Object[] { q, found });
				}
			}
			if (found.data.length > bufferLength)
				return getReply(b, 1,
						(options & GMO_ACCEPT_TRUNCATED) != 0 ? RC_TRUNCATED_MSG_ACCEPTED : RC_TRUNCATED_MSG_FAILED,
						head, mdLength, found, bufferLength);
			return getReply(b, 0, 0, head, mdLength, found, bufferLength);
		}

		/** The reply to MQGET: the descriptor and options as given (the message's descriptor when one was got), then the data. */
		private byte[] getReply(ByteBuffer request, int cc, int reason, byte[] head, int mdLength, Message m, int bufferLength) {
			byte[] data = m == null ? new byte[0] : Arrays.copyOf(m.data, Math.min(m.data.length, bufferLength));
			ByteBuffer r = ByteBuffer.allocate(head.length + 4 + data.length);
			r.put(head);
			if (m != null) {
				int version = r.getInt(4);
				System.arraycopy(m.md.array(), 0, r.array(), 0, mdLength);
				r.putInt(4, version);
				r.putInt(mdLength + 96, m.data.length); // GMO returned length
			}
			r.putInt(head.length, m == null ? 0 : m.data.length);
			r.position(head.length + 4);
			r.put(data);
			return apiReply(request, cc, reason, 0, r.array());
		}

		/** Service provider calls: a query is answered with no verbs, so the client keeps to the plain calls. */
		private byte[] spi(ByteBuffer b) {
			if (b.getInt(16) == 12) { // open: SPOU, SPOI, the local put options (LPOO) and the object descriptor
				byte[] body = Arrays.copyOfRange(b.array(), 16, b.capacity());
				ByteBuffer r = ByteBuffer.wrap(body);
				r.putInt(24, 0x53504F4F); // SPOO
				// the queue's defaults: not persistent, synchronous put response, no read ahead
				r.putInt(52, 0).putInt(56, 0).putInt(60, 1).putInt(64, 0);
				int hobj = openObject(b, 16 + 68, b.getInt(16 + 36 + 8));
				return hobj < 0 ? apiReply(b, 2, -hobj, -1, body) : apiReply(b, 0, 0, hobj, body);
			}
			ByteBuffer r = ByteBuffer.allocate(12 + 12 + 16);
			r.putInt(b.getInt(16)).putInt(b.getInt(20)).putInt(r.capacity());
			r.putInt(0x53505155).putInt(1).putInt(12); // SPQU
			r.putInt(0x5350514F).putInt(1).putInt(16).putInt(0); // SPQO
			return apiReply(b, 0, 0, b.getInt(12), r.array());
		}

		/**
		 * MQSUB: the handle of the queue the publications go to (a managed queue when the client names none), then the
		 * subscription descriptor (MQSD) with its topic string; the reply carries both handles.
		 */
		private byte[] subscribe(ByteBuffer b) {
			int sd = 24;
			int options = b.getInt(sd + 8);
			String topic = topicString(getString(b, sd + 12, 48), charv(b, sd, sd + 116));
			byte[] body = Arrays.copyOfRange(b.array(), 16, b.capacity());
			Queue q;
			synchronized (MQStandIn.this) {
				q = new Queue("SYSTEM.MANAGED.NDURABLE." + counter.incrementAndGet(), LOCAL, null);
				queues.put(q.name, q);
				subscriptions.computeIfAbsent(topic, k -> new CopyOnWriteArrayList<>()).add(q);
			}
			Handle queueHandle = new Handle(OT_Q, OO_INPUT_SHARED | OO_BROWSE, q.name, q, topic);
			queueHandle.subscription = true;
			int hobj = nextHandle++;
			handles.put(hobj, queueHandle);
			int hsub = nextHandle++;
			handles.put(hsub, new Handle(OT_TOPIC, options, topic, null, topic));
			ByteBuffer.wrap(body).putInt(0, hsub);
			return apiReply(b, 0, 0, hobj, body);
		}

		private void commit() {
			for (Object[] p : uncommittedPuts)
				((Queue) p[0]).add((Message) p[1]);
			uncommittedPuts.clear();
			uncommittedGets.clear();
		}

		private void backout() {
			uncommittedPuts.clear();
			for (Object[] g : uncommittedGets) {
				Queue q = (Queue) g[0];
				Message m = (Message) g[1];
				synchronized (q) {
					int i = 0;
					while (i < q.messages.size() && q.messages.get(i).sequence < m.sequence)
						i++;
					q.messages.add(i, m);
					m.md.putInt(96, m.md.getInt(96) + 1); // backout count
					q.notifyAll();
				}
			}
			uncommittedGets.clear();
		}
	}

	static void dump(ByteBuffer b) {
		StringBuilder sb = new StringBuilder();
		byte[] a = b.array();
		for (int i = 0; i < a.length; i += 16) {
			sb.append(String.format("%04x: ", i));
			for (int j = i; j < i + 16; j++)
				sb.append(j < a.length ? String.format("%02x ", a[j]) : "   ");
			for (int j = i; j < i + 16 && j < a.length; j++)
				sb.append(a[j] >= 32 && a[j] < 127 ? (char) a[j] : '.');
			sb.append('\n');
		}
		System.err.print(sb);
	}
}
