package com.melnodor.sb.adapter.fix;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates the FIX engine an adapter selects and keeps the running ones by adapter name, so that an input adapter
 * linked to an output adapter shares its sessions.
 */
public class FIXEngineManager {

	/**
	 * The FIX engines an adapter can run on; each names the class that implements {@link Engine} for it.
	 */
	public enum FIXEngine {
		QFJ_ENGINE("QuickFIX/J", "com.melnodor.sb.adapter.fix.engine.quickfixj.QFJEngine"),
		FIXAJ_ENGINE("FIX Antenna", "com.melnodor.sb.adapter.fix.engine.antenna.FIXAJEngine");

		private final String displayName;
		private final String engineClassName;

		FIXEngine(String displayName, String engineClassName) {
			this.displayName = displayName;
			this.engineClassName = engineClassName;
		}

		public String getEngineClassName() {
			return engineClassName;
		}

		@Override
		public String toString() {
			return displayName;
		}
	}

	/**
	 * A FIX message received on a session, converted on request into a tuple of the caller's schema.
	 */
	public interface ReceivedMessage {
		String getMsgType();

		Tuple toTuple(Schema schema) throws StreamBaseException;
	}

	/**
	 * Receives the messages of an engine's sessions.
	 */
	public interface Listener {
		void messageReceived(boolean isAdmin, ReceivedMessage message);
	}

	/**
	 * The sessions of one adapter on one FIX engine. Implementations have a public constructor taking the
	 * {@link FIXAdapterBase} whose settings they use.
	 */
	public interface Engine {
		/** Reads the session settings and dictionary; no connection is made yet. */
		void init() throws StreamBaseException;

		/** Creates the sessions and connects (initiator) or listens (acceptor). */
		void start() throws StreamBaseException;

		void stop();

		/** Sends the tuple, of the given schema, as a FIX message on the session its header fields name. */
		void send(Tuple tuple) throws StreamBaseException;

		/** Refuses a schema with a field the dictionary does not know. */
		void checkSchema(Schema schema) throws StreamBaseException;

		void addListener(Listener listener);

		void removeListener(Listener listener);
	}

	private static final Map<String, Engine> engines = new ConcurrentHashMap<String, Engine>();

	/**
	 * Loads the engine class of the chosen FIX engine.
	 *
	 * @throws StreamBaseException when the engine's library is not installed
	 */
	public static Class<?> getEngineClass(FIXEngine fixEngine) throws StreamBaseException {
		try {
			return Class.forName(fixEngine.getEngineClassName(), true, FIXEngineManager.class.getClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			throw new StreamBaseException(String.format(
					"The %s FIX engine is not installed: class %s and its library are not on the class path",
					fixEngine, fixEngine.getEngineClassName()), e);
		}
	}

	public static Engine createEngine(FIXAdapterBase adapter) throws StreamBaseException {
		Class<?> engineClass = getEngineClass(adapter.getFixEngine());
		try {
			return (Engine) engineClass.getConstructor(FIXAdapterBase.class).newInstance(adapter);
		} catch (ReflectiveOperationException e) {
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			throw new StreamBaseException("Cannot create the " + adapter.getFixEngine() + " FIX engine: "
					+ cause.getMessage(), cause);
		}
	}

	/**
	 * Makes the engine findable under the adapter's name and its fully qualified name.
	 */
	public static void register(FIXAdapterBase adapter, Engine engine) {
		if (adapter.getName() != null) {
			engines.put(adapter.getName(), engine);
		}
		if (adapter.getFullyQualifiedName() != null) {
			engines.put(adapter.getFullyQualifiedName(), engine);
		}
	}

	public static void unregister(Engine engine) {
		engines.values().removeIf(e -> e == engine);
	}

	/**
	 * The engine of the adapter named {@code linkedAdapter}: that name in the container of {@code from}, else that
	 * (fully qualified) name; null while that adapter has none (yet).
	 */
	public static Engine findEngine(String linkedAdapter, FIXAdapterBase from) {
		Engine engine = from.getContainerName() != null ? engines.get(from.getContainerName() + "." + linkedAdapter)
				: null;
		return engine != null ? engine : engines.get(linkedAdapter);
	}
}
