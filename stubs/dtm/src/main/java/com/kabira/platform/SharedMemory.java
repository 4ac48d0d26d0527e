// Stand-in for the host platform's shared memory: the single node's store of managed objects. Java
// objects of managed classes are kept per class, dynamic (type descriptor) objects per type name,
// all in this process's heap. Also holds this node's facts and the thread that runs work queued to
// run after a commit. Internal to the stand-in; product code uses ManagedObject, KeyManager, etc.
package com.kabira.platform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class SharedMemory {
	private static final System.Logger LOG = System.getLogger(SharedMemory.class.getName());

	/** System property holding the node name; set from the host name when the launcher left it out. */
	public static final String NODE_NAME_PROPERTY = "com.kabira.platform.node.name";

	/** System property holding the engine name; set when the launcher left it out. */
	public static final String ENGINE_NAME_PROPERTY = "com.kabira.platform.engine.name";

	/** System property holding the engine's data area folder; set when the launcher left it out. */
	public static final String ENGINE_DATA_AREA_PROPERTY = "com.tibco.ep.dtm.engine.data.area";

	private static final String NODE_NAME;

	private static final Object MONITOR = new Object();
	private static final AtomicLong IDS = new AtomicLong();

	/** Live Java managed objects, per exact class, in creation order. */
	private static final Map<Class<?>, LinkedHashMap<Long, Object>> LIVE = new HashMap<>();
	/** Id of every Java object ever registered, live or deleted. */
	private static final WeakIdentityMap IDS_BY_OBJECT = new WeakIdentityMap();
	private static final Map<Long, WeakReference<Object>> OBJECTS_BY_ID = new HashMap<>();

	/** Dynamic objects per type name, completed ones only, in creation order. */
	private static final Map<String, LinkedHashMap<Long, ManagedObject>> DYNAMIC = new HashMap<>();
	private static final Map<Long, ManagedObject> DYNAMIC_BY_ID = new HashMap<>();

	private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "platform-async");
		t.setDaemon(true);
		return t;
	});
	private static final ThreadLocal<Object[]> ASYNC_CALL = new ThreadLocal<>();

	private static volatile boolean stopping;
	private static final List<Object> DELETE_ON_EXIT = new ArrayList<>();

	static {
		String name = System.getProperty(NODE_NAME_PROPERTY);
		if (name == null || name.isEmpty()) {
			try {
				name = InetAddress.getLocalHost().getHostName();
			} catch (IOException e) {
				name = "localhost";
			}
			System.setProperty(NODE_NAME_PROPERTY, name);
		}
		NODE_NAME = name;
		if (System.getProperty(ENGINE_NAME_PROPERTY) == null) {
			// the one engine (JVM) of this node also plays the node's administration engine
			System.setProperty(ENGINE_NAME_PROPERTY, "System::administration");
		}
		if (System.getProperty(ENGINE_DATA_AREA_PROPERTY) == null) {
			System.setProperty(ENGINE_DATA_AREA_PROPERTY,
					new java.io.File(System.getProperty("java.io.tmpdir"), "dtm-" + name).getPath());
		}
		Runtime.getRuntime().addShutdownHook(new Thread(SharedMemory::shutdown, "platform-shutdown"));
		ManagedAgent.install();
	}

	private SharedMemory() {
	}

	/** This node's name. */
	public static String nodeName() {
		return NODE_NAME;
	}

	/** Whether the engine has begun to stop. */
	public static boolean isStopping() {
		return stopping;
	}

	// ---- Java managed objects

	/**
	 * Makes {@code o} a live managed object; called when a managed object is constructed. An
	 * object already registered is left as it is. Inside a transaction a rollback removes it again.
	 */
	public static void register(Object o) {
		synchronized (MONITOR) {
			Long id = IDS_BY_OBJECT.get(o);
			if (id != null) {
				return;
			}
			id = IDS.incrementAndGet();
			IDS_BY_OBJECT.put(o, id);
			OBJECTS_BY_ID.put(id, new WeakReference<>(o));
			LIVE.computeIfAbsent(o.getClass(), k -> new LinkedHashMap<>()).put(id, o);
		}
		Transaction.logUndo(() -> unlink(o));
	}

	/**
	 * Called when the most derived constructor of a managed object returns: the object is
	 * registered and its unique keys are checked against the objects already there.
	 */
	public static void constructed(Object o, Class<?> constructorClass) {
		register(o);
		if (o.getClass() == constructorClass) {
			KeyIndex.checkUnique(o);
		}
	}

	static boolean isLive(Object o) {
		if (o instanceof ManagedObject) {
			return !((ManagedObject) o).deleted;
		}
		synchronized (MONITOR) {
			Long id = IDS_BY_OBJECT.get(o);
			LinkedHashMap<Long, Object> objects = id == null ? null : LIVE.get(o.getClass());
			return objects != null && objects.containsKey(id);
		}
	}

	static boolean isDeleted(Object o) {
		if (o instanceof ManagedObject) {
			return ((ManagedObject) o).deleted;
		}
		synchronized (MONITOR) {
			return IDS_BY_OBJECT.get(o) != null && !isLive(o);
		}
	}

	/** Removes {@code o}; a rollback of the current transaction puts it back. */
	static void remove(Object o) {
		if (o instanceof ManagedObject) {
			deleteDynamic((ManagedObject) o);
			return;
		}
		final Long id;
		synchronized (MONITOR) {
			id = IDS_BY_OBJECT.get(o);
			LinkedHashMap<Long, Object> objects = id == null ? null : LIVE.get(o.getClass());
			if (objects == null || objects.remove(id) == null) {
				return;
			}
		}
		Transaction.logUndo(() -> {
			synchronized (MONITOR) {
				LIVE.computeIfAbsent(o.getClass(), k -> new LinkedHashMap<>()).put(id, o);
			}
		});
	}

	private static void unlink(Object o) {
		synchronized (MONITOR) {
			Long id = IDS_BY_OBJECT.get(o);
			LinkedHashMap<Long, Object> objects = id == null ? null : LIVE.get(o.getClass());
			if (objects != null) {
				objects.remove(id);
			}
		}
	}

	/** Live objects of {@code type} and its subclasses, in creation order. */
	@SuppressWarnings("unchecked")
	static <T> List<T> extent(Class<T> type) {
		List<Map.Entry<Long, Object>> entries = new ArrayList<>();
		int classes = 0;
		synchronized (MONITOR) {
			for (Map.Entry<Class<?>, LinkedHashMap<Long, Object>> e : LIVE.entrySet()) {
				if (type.isAssignableFrom(e.getKey()) && !e.getValue().isEmpty()) {
					entries.addAll(e.getValue().entrySet());
					classes++;
				}
			}
		}
		if (classes > 1) {
			entries.sort(Map.Entry.comparingByKey());
		}
		List<T> result = new ArrayList<>(entries.size());
		for (Map.Entry<Long, Object> e : entries) {
			result.add((T) e.getValue());
		}
		return result;
	}

	static String reference(Object o) {
		if (o instanceof ManagedObject) {
			ManagedObject mo = (ManagedObject) o;
			return mo.type + ":" + mo.id;
		}
		Long id;
		synchronized (MONITOR) {
			id = IDS_BY_OBJECT.get(o);
		}
		if (id == null) {
			register(o);
			synchronized (MONITOR) {
				id = IDS_BY_OBJECT.get(o);
			}
		}
		return o.getClass().getName() + ":" + id;
	}

	static Object object(String reference) {
		int colon = reference == null ? -1 : reference.lastIndexOf(':');
		if (colon < 0) {
			throw new IllegalArgumentException("Not an object reference: " + reference);
		}
		long id = Long.parseLong(reference.substring(colon + 1));
		synchronized (MONITOR) {
			ManagedObject mo = DYNAMIC_BY_ID.get(id);
			if (mo != null) {
				return mo;
			}
			WeakReference<Object> ref = OBJECTS_BY_ID.get(id);
			return ref == null ? null : ref.get();
		}
	}

	/** Saves the fields of {@code o} so that a rollback of the current transaction restores them. */
	static void writeLock(Object o) {
		if (o == null || !Transaction.isActive()) {
			return;
		}
		if (o instanceof ManagedObject) {
			ManagedObject mo = (ManagedObject) o;
			if (Transaction.firstLock(mo)) {
				Object[] saved = mo.slots.clone();
				Transaction.logUndo(() -> mo.slots = saved);
			}
			return;
		}
		if (!Transaction.firstLock(o)) {
			return;
		}
		List<Field> fields = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				try {
					f.setAccessible(true);
					Object v = f.get(o);
					fields.add(f);
					values.add(v != null && v.getClass().isArray() ? cloneArray(v) : v);
				} catch (ReflectiveOperationException | RuntimeException e) {
					LOG.log(System.Logger.Level.DEBUG, "field {0} of {1} is not saved for rollback", f, c);
				}
			}
		}
		Transaction.logUndo(() -> {
			for (int i = 0; i < fields.size(); i++) {
				try {
					Object v = values.get(i);
					fields.get(i).set(o, v != null && v.getClass().isArray() ? cloneArray(v) : v);
				} catch (ReflectiveOperationException | RuntimeException e) {
					LOG.log(System.Logger.Level.WARNING, "cannot restore field {0} on rollback: {1}", fields.get(i), e);
				}
			}
		});
	}

	private static Object cloneArray(Object array) {
		int n = java.lang.reflect.Array.getLength(array);
		Object copy = java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), n);
		System.arraycopy(array, 0, copy, 0, n);
		return copy;
	}

	// ---- dynamic objects

	static ManagedObject createDynamic(String typeName) {
		return new ManagedObject(typeName, IDS.incrementAndGet());
	}

	static ManagedObject dynamic(byte[] reference) {
		long id = ByteBuffer.wrap(reference).getLong();
		synchronized (MONITOR) {
			ManagedObject mo = DYNAMIC_BY_ID.get(id);
			if (mo == null) {
				throw new DataError("No object for reference " + id);
			}
			return mo;
		}
	}

	/** Registers a reference to a dynamic object that is not completed yet. */
	static void reserve(ManagedObject mo) {
		synchronized (MONITOR) {
			DYNAMIC_BY_ID.put(mo.id, mo);
		}
		Transaction.logUndo(() -> {
			synchronized (MONITOR) {
				DYNAMIC_BY_ID.remove(mo.id);
			}
		});
	}

	static void completeDynamic(ManagedObject mo) {
		KeyIndex.checkUnique(mo);
		synchronized (MONITOR) {
			DYNAMIC.computeIfAbsent(mo.type, k -> new LinkedHashMap<>()).put(mo.id, mo);
		}
		Transaction.logUndo(() -> {
			synchronized (MONITOR) {
				LinkedHashMap<Long, ManagedObject> objects = DYNAMIC.get(mo.type);
				if (objects != null) {
					objects.remove(mo.id);
				}
			}
		});
	}

	private static void deleteDynamic(ManagedObject mo) {
		synchronized (MONITOR) {
			LinkedHashMap<Long, ManagedObject> objects = DYNAMIC.get(mo.type);
			if (objects == null || objects.remove(mo.id) == null) {
				return;
			}
			mo.deleted = true;
		}
		Transaction.logUndo(() -> {
			synchronized (MONITOR) {
				mo.deleted = false;
				DYNAMIC.computeIfAbsent(mo.type, k -> new LinkedHashMap<>()).put(mo.id, mo);
			}
		});
	}

	static List<ManagedObject> extent(String typeName) {
		synchronized (MONITOR) {
			LinkedHashMap<Long, ManagedObject> objects = DYNAMIC.get(typeName);
			return objects == null ? new ArrayList<>() : new ArrayList<>(objects.values());
		}
	}

	// ---- work after commit

	/**
	 * Runs {@code work} in its own transaction on the platform's thread once the current
	 * transaction commits, or at once (on that thread) when there is none. Dropped on rollback.
	 */
	public static void afterCommit(Runnable work) {
		Transaction.afterCommit(() -> ASYNC.execute(() -> runInTransaction(work)));
	}

	/**
	 * Runs a notifier's {@code work} on the platform's thread once the current transaction commits,
	 * or at once (on that thread) when there is none, outside any transaction: as on the platform, a
	 * notifier that waits (e.g. for a module holding its lock to start) holds up no transaction.
	 * Dropped on rollback.
	 */
	public static void notifyAfterCommit(Runnable work) {
		Transaction.afterCommit(() -> ASYNC.execute(() -> {
			try {
				work.run();
			} catch (RuntimeException | Error e) {
				LOG.log(System.Logger.Level.WARNING, "notification failed", e);
			}
		}));
	}

	/**
	 * Runs {@code work} (a directed call that runs on its target engine) in the current transaction
	 * but without the lock all transactions here share: as on the platform, whose transactions lock
	 * only the objects they touch, a target that waits (e.g. an operator for its module's lock while
	 * the module's thread starts a transaction) holds up no other transaction.
	 */
	public static <T> T outsideTransactionLock(java.util.function.Supplier<T> work) {
		return Transaction.unlocked(work);
	}

	private static void runInTransaction(Runnable work) {
		try {
			new Transaction("platform asynchronous work") {
				@Override
				protected void run() {
					work.run();
				}
			}.execute();
		} catch (RuntimeException | Error e) {
			LOG.log(System.Logger.Level.WARNING, "asynchronous work failed", e);
		}
	}

	/**
	 * Entry advice of an @Asynchronous method: true when the call was queued to run after commit
	 * (the body is skipped now), false when this is that queued run. The queued run has its own
	 * transaction but not the lock all transactions here share: as on the platform, a method that
	 * waits (e.g. for a module holding its lock to start) holds up no other transaction.
	 */
	public static boolean deferAsynchronous(Object self, java.lang.reflect.Method method, Object[] args) {
		Object[] call = ASYNC_CALL.get();
		if (call != null && call[0] == self && call[1].equals(method)) {
			ASYNC_CALL.remove();
			return false;
		}
		Object[] copy = args.clone();
		afterCommit(() -> outsideTransactionLock(() -> {
			ASYNC_CALL.set(new Object[] { self, method });
			try {
				method.setAccessible(true);
				method.invoke(self, copy);
			} catch (java.lang.reflect.InvocationTargetException e) {
				LOG.log(System.Logger.Level.WARNING, "asynchronous method " + method + " failed", e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			} finally {
				ASYNC_CALL.remove();
			}
			return null;
		}));
		return true;
	}

	// ---- engine stop

	static void deleteOnExit(Object o) {
		synchronized (DELETE_ON_EXIT) {
			DELETE_ON_EXIT.add(o);
		}
	}

	private static void shutdown() {
		stopping = true;
		List<Object> objects;
		synchronized (DELETE_ON_EXIT) {
			objects = new ArrayList<>(DELETE_ON_EXIT);
			DELETE_ON_EXIT.clear();
		}
		for (Object o : objects) {
			ManagedObject.delete(o);
		}
	}

	// ---- helpers

	/** Orders key values: nulls first, numbers by value, byte arrays lexically, then natural order. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compare(Object a, Object b) {
		if (a == b) {
			return 0;
		}
		if (a == null || b == null) {
			return a == null ? -1 : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			if (isIntegral(a) && isIntegral(b)) {
				return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
			}
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof byte[] && b instanceof byte[]) {
			return java.util.Arrays.compare((byte[]) a, (byte[]) b);
		}
		if (a instanceof Enum && b instanceof Enum && a.getClass() != b.getClass()) {
			return ((Enum) a).name().compareTo(((Enum) b).name());
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		if (a.equals(b)) {
			return 0;
		}
		Long ida = storeId(a);
		Long idb = storeId(b);
		if (ida != null && idb != null) {
			// two objects of the store (e.g. a managed object as a key field value): by identity
			return Long.compare(ida, idb);
		}
		return a.toString().compareTo(b.toString());
	}

	/** The store's id of a managed object, or null for other values. */
	private static Long storeId(Object o) {
		if (o instanceof ManagedObject) {
			return ((ManagedObject) o).id;
		}
		synchronized (MONITOR) {
			return IDS_BY_OBJECT.get(o);
		}
	}

	static final Comparator<Object[]> KEY_ORDER = (x, y) -> {
		for (int i = 0; i < x.length; i++) {
			int c = compare(x[i], y[i]);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	};

	private static boolean isIntegral(Object n) {
		return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
	}

	static byte[] serialize(Object value) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(value);
			}
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new DataError("Cannot store value of " + value.getClass().getName() + ": " + e);
		}
	}

	/** Identity map with weakly held keys. */
	private static final class WeakIdentityMap {
		private final Map<Key, Long> map = new HashMap<>();
		private final ReferenceQueue<Object> queue = new ReferenceQueue<>();

		private static final class Key extends WeakReference<Object> {
			private final int hash;

			Key(Object o, ReferenceQueue<Object> q) {
				super(o, q);
				hash = System.identityHashCode(o);
			}

			@Override
			public int hashCode() {
				return hash;
			}

			@Override
			public boolean equals(Object other) {
				if (this == other) {
					return true;
				}
				Object mine = get();
				return other instanceof Key && mine != null && mine == ((Key) other).get();
			}
		}

		Long get(Object o) {
			purge();
			return map.get(new Key(o, null));
		}

		void put(Object o, Long id) {
			purge();
			map.put(new Key(o, queue), id);
		}

		private void purge() {
			java.lang.ref.Reference<?> r;
			while ((r = queue.poll()) != null) {
				Long id = map.remove(r);
				if (id != null) {
					OBJECTS_BY_ID.remove(id);
				}
			}
		}
	}

	/** Ids handed out to dynamic objects' references. */
	static byte[] referenceBytes(long id) {
		return ByteBuffer.allocate(Long.BYTES).putLong(id).array();
	}

	static Map<Object, Boolean> identitySet() {
		return new IdentityHashMap<>();
	}
}
