/*
 * Runs the QuickFIX/J sessions of one FIX adapter and connects them to tuples. init must come
 * first: it reads the settings file, loads one data dictionary (which also builds the tuple
 * converter), writes that dictionary's name into each session that lacks one, and creates the
 * interceptors and log filters. start then builds an acceptor or initiator from those settings.
 * QuickFIX/J calls the Application methods back on its own threads. Outgoing messages pass through
 * the interceptor and then the log. Incoming messages are logged and offered to every registered
 * listener. send turns a tuple into a message and routes it to the one session its header matches.
 */
package com.melnodor.sb.adapter.fix.engine.quickfixj;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.fix.FIXAdapterBase;
import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.util.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import quickfix.Application;
import quickfix.ConfigError;
import quickfix.Connector;
import quickfix.DataDictionary;
import quickfix.DefaultMessageFactory;
import quickfix.FieldNotFound;
import quickfix.FileStoreFactory;
import quickfix.MemoryStoreFactory;
import quickfix.Message;
import quickfix.MessageStoreFactory;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionNotFound;
import quickfix.SessionSettings;
import quickfix.SocketAcceptor;
import quickfix.SocketInitiator;
import quickfix.field.MsgType;
import quickfix.field.SenderCompID;
import quickfix.field.SenderSubID;
import quickfix.field.TargetCompID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The QuickFIX/J engine of a FIX adapter: the sessions of its QuickFIX/J settings file (initiator or acceptor,
 * by ConnectionType), the application data dictionary, the adapter's interceptors, message logging, and the user
 * logon (UserRequest) some venues expect after the session logon.
 */
public class QFJEngine implements FIXEngineManager.Engine, Application {
	private static final Logger logger = LoggerFactory.getLogger(QFJEngine.class);

	private final FIXAdapterBase adapter;
	/**
	 * Copy-on-write, because received iterates it on session threads while adapters add and remove
	 * listeners from their own threads; each iteration works on a snapshot.
	 */
	private final List<FIXEngineManager.Listener> listeners = new CopyOnWriteArrayList<FIXEngineManager.Listener>();
	/**
	 * Shared by all sessions, so UserRequestIDs stay distinct across sessions for the life of this
	 * engine.
	 */
	private final AtomicLong userRequestID = new AtomicLong();
	private SessionSettings settings;
	/**
	 * Built by loadDictionary during init; checkSchema and send depend on it, so they need init to
	 * have run.
	 */
	private QFJTupleConverter converter;
	private QFJMessageInterceptor adminInterceptor;
	private QFJMessageInterceptor appInterceptor;
	/**
	 * Set by start and reset to null by stop; sessionFor uses null to detect sessions that have
	 * not started.
	 */
	private Connector connector;
	private Set<String> incomingFilter;
	private Set<String> outgoingFilter;

	public QFJEngine(FIXAdapterBase adapter) {
		this.adapter = adapter;
	}

	public void init() throws StreamBaseException {
		String configFile = adapter.getFixConfigFile();
		// try-with-resources closes the settings stream even when parsing fails.
		try (InputStream in = adapter.openResourceOrFile(configFile)) {
			settings = new SessionSettings(in);
		} catch (ResourceNotFoundException e) {
			throw new StreamBaseException("FIX configuration file " + configFile + " not found", e);
		} catch (ConfigError | IOException e) {
			throw new StreamBaseException("FIX configuration file " + configFile + ": " + e.getMessage(), e);
		}
		List<SessionID> sessions = new ArrayList<SessionID>();
		for (Iterator<SessionID> i = settings.sectionIterator(); i.hasNext();) {
			sessions.add(i.next());
		}
		if (sessions.isEmpty()) {
			throw new StreamBaseException("FIX configuration file " + configFile + " has no [SESSION]");
		}
		// The first session's BeginString picks the dictionary for every session, so all sessions
		// in one file are expected to share a FIX version.
		String beginString = sessions.get(0).getBeginString();
		String dictionaryName = loadDictionary(beginString);
		for (SessionID id : sessions) {
			// FIXT sessions carry the application dictionary under AppDataDictionary; other
			// sessions use DataDictionary.
			String key = id.isFIXT() ? "AppDataDictionary" : "DataDictionary";
			// A dictionary named per session in the settings is left alone, and UseDataDictionary
			// is forced to Y only where this code supplied the dictionary and the setting is
			// absent.
			if (!settings.isSetting(id, key)) {
				settings.setString(id, key, dictionaryName);
				if (!settings.isSetting(id, "UseDataDictionary")) {
					settings.setString(id, "UseDataDictionary", "Y");
				}
			}
		}
		// Both interceptors are configured for every session here, so a ConfigError (such as
		// missing required credentials) makes init fail before any connection is made.
		adminInterceptor = createInterceptor(adapter.getFixAdminMessageInterceptor(), sessions);
		appInterceptor = createInterceptor(adapter.getFixAppMessageInterceptor(), sessions);
		incomingFilter = filter(adapter.getIncomingFilter());
		outgoingFilter = filter(adapter.getOutgoingFilter());
	}

	/**
	 * Reads the adapter's dictionary (a resource or file, else a class path resource); a venue's default
	 * dictionary that is not installed gives way to the standard dictionary of the sessions' FIX version.
	 *
	 * @return the name QuickFIX/J loads the dictionary by
	 */
	private String loadDictionary(String beginString) throws StreamBaseException {
		boolean given = !Util.isEmpty(adapter.getAppDataDictionary());
		String name = given ? adapter.getAppDataDictionary() : adapter.getDefaultAppDataDictionary();
		String loadName = name;
		byte[] bytes = null;
		if (!Util.isEmpty(name)) {
			bytes = readResource(name);
			// A null loadName marks dictionary bytes that QuickFIX/J cannot load by name; they are
			// written to a temporary file further down.
			loadName = null;
			if (bytes == null) {
				bytes = readClassPath(name);
				// A class path dictionary keeps its resource name, which QuickFIX/J can load
				// directly.
				loadName = name;
			}
		}
		if (bytes == null) {
			// A dictionary the user named is never silently replaced; only the adapter's default
			// may fall back to the standard one.
			if (given) {
				throw new StreamBaseException("Application data dictionary " + name + " not found");
			}
			loadName = standardDictionary(beginString);
			if (name != null) {
				logger.warn("{}: dictionary {} is not installed; using the standard {}", adapter.getName(), name,
						loadName);
			}
			bytes = readClassPath(loadName);
			if (bytes == null) {
				throw new StreamBaseException("No data dictionary for " + beginString);
			}
		}
		try {
			if (loadName == null) {
				File file = File.createTempFile("fixdictionary", ".xml");
				file.deleteOnExit();
				Files.write(file.toPath(), bytes);
				loadName = file.getAbsolutePath();
			}
			// The converter parses the same bytes the sessions will load, so both sides use one
			// dictionary.
			converter = new QFJTupleConverter(new DataDictionary(new ByteArrayInputStream(bytes)),
					adapter.getSendZeroLengthRGs());
		} catch (ConfigError | IOException e) {
			throw new StreamBaseException("Data dictionary " + name + ": " + e.getMessage(), e);
		}
		return loadName;
	}

	/** FIX.4.4 -> FIX44.xml; FIXT.1.1 (FIX 5 application messages) -> FIX50SP2.xml. */
	static String standardDictionary(String beginString) {
		return beginString.startsWith("FIXT") ? "FIX50SP2.xml" : beginString.replace(".", "") + ".xml";
	}

	private static byte[] readClassPath(String name) throws StreamBaseException {
		InputStream in = QFJEngine.class.getClassLoader().getResourceAsStream(name);
		return in == null ? null : readAll(in);
	}

	private byte[] readResource(String name) throws StreamBaseException {
		try {
			// readAll closes the stream that openResourceOrFile opened.
			return readAll(adapter.openResourceOrFile(name));
		} catch (ResourceNotFoundException e) {
			return null;
		}
	}

	private static byte[] readAll(InputStream in) throws StreamBaseException {
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			is.transferTo(out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new StreamBaseException(e);
		}
	}

	private QFJMessageInterceptor createInterceptor(String className, List<SessionID> sessions)
			throws StreamBaseException {
		if (Util.isEmpty(className)) {
			return null;
		}
		try {
			// A single instance serves all sessions and keeps its per-session state internally,
			// keyed by SessionID.
			QFJMessageInterceptor interceptor = (QFJMessageInterceptor) Class.forName(className.trim())
					.getDeclaredConstructor().newInstance();
			for (SessionID id : sessions) {
				interceptor.configure(settings, id);
			}
			return interceptor;
		} catch (ConfigError e) {
			throw new StreamBaseException(e.getMessage(), e);
		} catch (ReflectiveOperationException | ClassCastException e) {
			// A class without a public no-argument constructor, or one that does not implement
			// QFJMessageInterceptor, ends up here.
			throw new StreamBaseException("Cannot create the message interceptor " + className + ": " + e, e);
		}
	}

	private static Set<String> filter(String types) {
		Set<String> set = new HashSet<String>();
		if (types != null) {
			// A list such as "D, 8,,0" yields {D, 8, 0}; blanks are trimmed and empty items
			// dropped. A null or empty list gives an empty set, which disables filtering.
			for (String t : types.split(",")) {
				if (!t.trim().isEmpty()) {
					set.add(t.trim());
				}
			}
		}
		return set;
	}

	public void start() throws StreamBaseException {
		try {
			// Both of these are read from the default section: a FileStorePath there makes
			// sequence numbers persist in files, otherwise they are kept in memory only.
			MessageStoreFactory store = settings.isSetting("FileStorePath") ? new FileStoreFactory(settings)
					: new MemoryStoreFactory();
			// Any ConnectionType other than acceptor, or none at all, gives an initiator.
			boolean acceptor = settings.isSetting("ConnectionType")
					&& "acceptor".equalsIgnoreCase(settings.getString("ConnectionType"));
			connector = acceptor ? new SocketAcceptor(this, store, settings, new DefaultMessageFactory())
					: new SocketInitiator(this, store, settings, new DefaultMessageFactory());
			connector.start();
		} catch (ConfigError e) {
			throw new StreamBaseException("FIX configuration file " + adapter.getFixConfigFile() + ": "
					+ e.getMessage(), e);
		}
	}

	public void stop() {
		// Listeners are dropped before the connector stops, so messages arriving during shutdown
		// reach no adapter.
		listeners.clear();
		if (connector != null) {
			connector.stop();
			connector = null;
		}
	}

	public void checkSchema(Schema schema) throws StreamBaseException {
		converter.checkSchema(schema);
	}

	public void addListener(FIXEngineManager.Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(FIXEngineManager.Listener listener) {
		listeners.remove(listener);
	}

	public void send(Tuple tuple) throws StreamBaseException {
		Message message = converter.toMessage(tuple);
		SessionID id = sessionFor(message);
		Session session = Session.lookupSession(id);
		// Sending is refused before logon, rather than left for QuickFIX/J to queue.
		if (session == null || !session.isLoggedOn()) {
			throw new StreamBaseException("FIX session " + id + " is not logged on");
		}
		if (!session.send(message)) {
			throw new StreamBaseException("FIX session " + id + " could not send the message");
		}
	}

	/**
	 * The session the header's SenderCompID and TargetCompID (and SenderSubID, where it names sessions) choose.
	 */
	private SessionID sessionFor(Message message) throws StreamBaseException {
		if (connector == null) {
			throw new StreamBaseException("The FIX sessions of " + adapter.getName() + " have not started");
		}
		String sender = header(message, SenderCompID.FIELD);
		String target = header(message, TargetCompID.FIELD);
		// SenderSubID is used for matching only when it names sessions and is not overloaded with
		// another meaning.
		String subID = adapter.getUseSenderSubIDToNameSession() && !adapter.isSenderSubIDOverloaded()
				? header(message, SenderSubID.FIELD) : null;
		List<SessionID> matches = new ArrayList<SessionID>();
		for (SessionID id : connector.getSessions()) {
			// A header field the tuple left unset matches any session. For example, with sessions
			// A→X and A→Y, a message with only SenderCompID=A matches both and is rejected; adding
			// TargetCompID=X selects one.
			if ((sender == null || sender.equals(id.getSenderCompID()))
					&& (target == null || target.equals(id.getTargetCompID()))
					&& (subID == null || subID.equals(id.getSenderSubID()))) {
				matches.add(id);
			}
		}
		if (matches.size() != 1) {
			throw new StreamBaseException(String.format("%s FIX session for SenderCompID=%s TargetCompID=%s%s",
					matches.isEmpty() ? "No" : "More than one", sender, target,
					subID == null ? "" : " SenderSubID=" + subID));
		}
		return matches.get(0);
	}

	private static String header(Message message, int tag) {
		try {
			return message.getHeader().isSetField(tag) ? message.getHeader().getString(tag) : null;
		} catch (FieldNotFound e) {
			return null;
		}
	}

	private void log(boolean incoming, Message message, SessionID id) {
		if (!(incoming ? adapter.getIsLoggingIncomingMessages() : adapter.getIsLoggingOutgoingMessages())) {
			return;
		}
		Set<String> types = incoming ? incomingFilter : outgoingFilter;
		boolean include = FIXAdapterBase.FILTER_INCLUDE
				.equals(incoming ? adapter.getIncomingFilterType() : adapter.getOutgoingFilterType());
		// For an include filter {D}, a D message gives contains=true, equal to include, so it is
		// logged. For an exclude filter {0}, a 0 message gives true, unequal to include=false, so
		// it is skipped.
		if (!types.isEmpty() && types.contains(header(message, MsgType.FIELD)) != include) {
			return;
		}
		logger.info("{} {} {}: {}", adapter.getName(), incoming ? "<-" : "->", id,
				message.toString().replace('\001', '|'));
	}

	private void received(final boolean isAdmin, final Message message, SessionID id) {
		log(true, message, id);
		// Conversion is deferred: each listener calls toTuple with its own schema, and a listener
		// that drops the message never converts it.
		FIXEngineManager.ReceivedMessage received = new FIXEngineManager.ReceivedMessage() {
			public String getMsgType() {
				return header(message, MsgType.FIELD);
			}

			public Tuple toTuple(Schema schema) throws StreamBaseException {
				return converter.toTuple(message, schema);
			}
		};
		for (FIXEngineManager.Listener l : listeners) {
			l.messageReceived(isAdmin, received);
		}
	}

	public void onCreate(SessionID sessionId) {
	}

	public void onLogon(SessionID sessionId) {
		logger.info("{}: FIX session {} logged on", adapter.getName(), sessionId);
		// This runs on the QuickFIX/J thread right after the session logon, so the UserRequest
		// follows that logon on the same session.
		if (adapter.getPerformUserLogon()) {
			userLogon(sessionId);
		}
	}

	/**
	 * Sends a UserRequest (BE) logging the user of the session's Username and Password settings on.
	 */
	private void userLogon(SessionID id) {
		try {
			// The same Username and Password settings that the credential interceptors put into
			// the Logon.
			String user = UsernamePasswordQFJAdminMessageInterceptor.setting(settings, id, "Username");
			String password = UsernamePasswordQFJAdminMessageInterceptor.setting(settings, id, "Password");
			if (user == null || password == null) {
				logger.error("{}: session {} cannot log its user on: Username and Password settings are missing",
						adapter.getName(), id);
				return;
			}
			Message request = new Message();
			request.getHeader().setString(MsgType.FIELD, MsgType.USER_REQUEST);
			// This gives, for example, SENDER-1, then SENDER-2, with the counter shared across
			// sessions.
			request.setString(923, id.getSenderCompID() + "-" + userRequestID.incrementAndGet()); // UserRequestID
			request.setInt(924, 1); // UserRequestType: log on user
			request.setString(553, user);
			request.setString(554, password);
			Session.sendToTarget(request, id);
		} catch (ConfigError | SessionNotFound e) {
			logger.error("{}: user logon on session {} failed: {}", adapter.getName(), id, e.getMessage());
		}
	}

	public void onLogout(SessionID sessionId) {
		logger.info("{}: FIX session {} logged out", adapter.getName(), sessionId);
	}

	public void toAdmin(Message message, SessionID sessionId) {
		// The interceptor runs before logging, so the logged text shows the message as sent,
		// including any fields the interceptor set.
		if (adminInterceptor != null) {
			adminInterceptor.outgoing(message, sessionId);
		}
		log(false, message, sessionId);
	}

	public void fromAdmin(Message message, SessionID sessionId) {
		// Incoming admin messages pass through no interceptor; the interface only handles outgoing
		// ones.
		received(true, message, sessionId);
	}

	public void toApp(Message message, SessionID sessionId) {
		if (appInterceptor != null) {
			appInterceptor.outgoing(message, sessionId);
		}
		log(false, message, sessionId);
	}

	public void fromApp(Message message, SessionID sessionId) {
		received(false, message, sessionId);
	}
}
