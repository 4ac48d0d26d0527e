package com.melnodor.sb.runtime;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseListException;
import com.melnodor.sb.adapter.JavaOperatorTypes;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.operator.AlreadyRegisteredException;
import com.melnodor.sb.operator.Operator.SharedObject;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.runtime.dtm.notifiers.RemoteNodeState;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.TimeServiceType;
import com.melnodor.sb.util.Functor;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Version;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * Specialization of <code>{@link ParallelModule}</code>.  MainModule is the parent node for all StreamBase object
 * hierarchies of runnable objects.
 *
 */
public abstract class MainModule extends ParallelModule implements RuntimeEnv.ErrorListener
{
	private static final long serialVersionUID = -205246320997138200L;
	private ContainerProfileStats profileInfo;
	private Runnable pauseHook;
	private RuntimeEnv env;

	/* Reference to the container which contains this app */
	private final Container container;

	/** A reference to the system module */
	private final SystemModule systemModule;
	
	/**
	 * Implementation of {@link com.melnodor.sb.operator.Operator.SharedObjectManager} that runs in the {@link MainModule}.
	 */
	private class OperatorSharedObjectManager
		implements com.melnodor.sb.operator.Operator.SharedObjectManager
	{
		/** A hash from keys to SharedObjects */
		private final Map<Object, SharedObjectContainer> sharedObjects;
		
		OperatorSharedObjectManager() {
			// LinkedHashMap keeps registration order, so lifecycle calls reach objects in the
			// order they were registered. Iterating a synchronizedMap still needs an explicit lock
			// on the map, which the lifecycle methods take.
			sharedObjects = Collections.synchronizedMap(new LinkedHashMap<Object, SharedObjectContainer>());
		}

		@Override
		public void registerSharedObject(Object key,
										 com.melnodor.sb.operator.Operator.SharedObject value)
			throws AlreadyRegisteredException, StreamBaseException
		{
			SharedObjectContainer sharedObject = null;
			synchronized (sharedObjects) {
				if (value == null) {
					throw new NullPointerException
						(Msg.format("Invalid null SharedObject for: {0}.{1}",
									getPath().getFirstComponent(), key));
				}
				
				try {
					if (sharedObjects.containsKey(key)) {
						throw new AlreadyRegisteredException
							(Msg.format("A sharedObject has already been registered on container "+
										"{0} for key {1}", getPath().getFirstComponent(), key));
					}
					
					sharedObject = new SharedObjectContainer(key, value);
					sharedObjects.put(key, sharedObject);
				} finally {
					// Starts the object only if it was newly stored and the module is already
					// running, so late registrations are started at once. A start failure still
					// propagates, but the object stays registered.
					if (sharedObject != null && isStarted()) {
						sharedObject.startObject();
					}
				}
			}
		}

		@Override
		public SharedObject removeSharedObject(Object key) {
			// Removal only drops the entry. The object gets no shutdown call and keeps whatever
			// state it had.
			SharedObjectContainer sharedObject = sharedObjects.remove(key);
			return sharedObject == null ? null : sharedObject.sharedObject;
		}

		@Override
		public SharedObject.State getSharedObjectState(Object key) {
			SharedObjectContainer sharedObject = sharedObjects.get(key);
			return sharedObject == null ? null : sharedObject.getState();
		}

		@Override
		public SharedObject getSharedObject(Object key) {
			SharedObjectContainer sharedObject = sharedObjects.get(key);
			return sharedObject == null ? null : sharedObject.sharedObject;
		}
		
		/** Internal calls to the APIs of {@link com.melnodor.sb.operator.Operator.SharedObject} */
		private void startObject() {
			// Synchronize on the hash map so that no objects can be added during start/stop/shutdown
			synchronized (sharedObjects) {
				for (SharedObjectContainer o : sharedObjects.values()) {
					try {
						o.startObject();
					} catch (Throwable e) {
						Throwable cause = DtmUtils.checkForTransactionException (e);
						reportError(new EvalException(Msg.format("On start for SharedObject {0}.{1}: {2}",
																 getPath().getFirstComponent(), o.key, e.getMessage()),
													  cause));
					}
				}
			}
		}

		private void resumeObject() {
			// Synchronize on the hash map so that no objects can be added during start/stop/shutdown
			synchronized (sharedObjects) {
				for (SharedObjectContainer o : sharedObjects.values()) {
					try {
						o.resumeObject();
					} catch (Throwable e) {
						Throwable cause = DtmUtils.checkForTransactionException (e);
						reportError(new EvalException(Msg.format("On resume for SharedObject {0}.{1}: {2}",
																 getPath().getFirstComponent(), o.key, e.getMessage()),
													  cause));
					}
				}
			}
		}

		private void suspendObject() {
			// Synchronize on the hash map so that no objects can be added during start/stop/shutdown
			synchronized (sharedObjects) {
				for (SharedObjectContainer o : sharedObjects.values()) {
					try {
						o.suspendObject();
					} catch (Throwable e) {
						Throwable cause = DtmUtils.checkForTransactionException (e);
						reportError(new EvalException(Msg.format("On suspend for SharedObject {0}.{1}: {2}",
																 getPath().getFirstComponent(), o.key, e.getMessage()),
													  cause));
					}
				}
			}
		}

		private void shutdownObject() {
			// Synchronize on the hash map so that no objects can be added during start/stop/shutdown
			synchronized (sharedObjects) {
				for (SharedObjectContainer o : sharedObjects.values()) {
					try {
						o.shutdownObject();
					} catch (Throwable e) {
						Throwable cause = DtmUtils.checkForTransactionException (e);
						reportError(new EvalException(Msg.format("On shutdown for SharedObject {0}.{1}: {2}",
																 getPath().getFirstComponent(), o.key, e.getMessage()),
													  cause));
					}
				}
			}
		}

		private void describe (StringBuilder d) {
			synchronized (sharedObjects) {
				// An empty manager writes nothing, not even the enclosing element.
				if (sharedObjects.isEmpty())
					return;

				// Output format:
				// <operator-shared-objects>
				// <operator-shared-object key=".." state=".."/>*
				// </operator-shared-objects>

				d.append("<operator-shared-objects>\n");
				for (SharedObjectContainer o : sharedObjects.values()) {
					d.append("<operator-shared-object ");
					d.append("key=\"").append(o.key).append("\" ");
					d.append("state=\"").append(o.state).append("\"");
					d.append("/>\n");
				}
				d.append("</operator-shared-objects>\n");
			}
		}
	}

	// Implementation of {@link com.melnodor.sb.operator.Operator.SharedObject} that runs in the {@link MainModule}.
	private class SharedObjectContainer
		implements com.melnodor.sb.operator.Operator.SharedObject
	{
		private SharedObject.State state = SharedObject.State.INITIAL;  // cached state
		private final com.melnodor.sb.operator.Operator.SharedObject sharedObject;
		private final Object key;

		SharedObjectContainer (Object key, com.melnodor.sb.operator.Operator.SharedObject sharedObject)
		{
			this.key = key;
			this.sharedObject = sharedObject;
		}

		@Override
		public synchronized void startObject()
			throws StreamBaseException
		{
			// The state becomes STARTED even if the wrapped start throws, so a failed start is not
			// retried by a later start or resume.
			if (state == SharedObject.State.INITIAL) {
				try {
					sharedObject.startObject();
				} finally {
					state = SharedObject.State.STARTED;
				}
			} else {
				Msg.warn("In attempt to start shared object {0}.{1}: expected state {2}, got state {3}",
						 getContainer().getName(), key, SharedObject.State.INITIAL, state);
			}
		}

		@Override
		public synchronized void resumeObject()
			throws StreamBaseException
		{
			// An object registered before the module first started is still INITIAL here, so
			// resume starts it instead of resuming it.
			if (state == SharedObject.State.INITIAL) {
				startObject();
			} else if (state == SharedObject.State.SUSPENDED) {
				try {
					sharedObject.resumeObject();
				} finally {
					state = SharedObject.State.STARTED;
				}
			} else {
				Msg.warn("In attempt to resume shared object {0}.{1}: expected state {2}, got state {3}",
						 getContainer().getName(), key, SharedObject.State.SUSPENDED, state);
			}
		}

		@Override
		public synchronized void suspendObject()
			throws StreamBaseException
		{
			if (state == SharedObject.State.STARTED) {
				try {
					sharedObject.suspendObject();
				} finally {
					state = SharedObject.State.SUSPENDED;
				}
			} else {
				Msg.warn("In attempt to suspend shared object {0}.{1}: expected state {2}, got state {3}",
						 getContainer().getName(), key, SharedObject.State.STARTED, state);
			}
		}

		@Override
		public synchronized void shutdownObject()
			throws StreamBaseException
		{
			// Only STARTED or SUSPENDED objects are shut down. An object that never left INITIAL
			// gets no shutdown call, only a warning.
			if (state == SharedObject.State.STARTED || state == SharedObject.State.SUSPENDED) {
				try {
					sharedObject.shutdownObject();
				} finally {
					state = SharedObject.State.SHUTDOWN;
				}
			} else {
				Msg.warn("In attempt to shutdown shared object {0}.{1}: expected anything but state {2}, got state {3}",
						 getContainer().getName(), key, SharedObject.State.SHUTDOWN, state);
			}
		}

		synchronized SharedObject.State getState() {
			return state;
		}
	}

	/**
	 * Hold the latest container-wide profile statistics, as provided by a call to
	 * {@link MainModule#getProfileInfo()}.
	 */
	public class ContainerProfileStats
	{
		private final ProfileState[] profileStates;
		private final int lastModuleIndex;
		private long lastTick;

		ContainerProfileStats() {
			ParallelModule[] parallelModules = MainModule.this.getAllParallelModules();
			profileStates = new ProfileState[parallelModules.length];
			// The state array is captured once, so parallel modules added after this point are
			// never ticked.
			for (int i = 0; i < parallelModules.length; i++) profileStates[i] = parallelModules[i].profileState;
			lastModuleIndex = parallelModules.length - 1;
		}

		public void tick() {
			long now = System.nanoTime();

			// Don't tick more than 50 milliseconds at a time
			long tickLength = Math.min(50000000, now - lastTick);
			lastTick = now;

			for (int i = lastModuleIndex; i >= 0; i--) {
				profileStates[i].tick(tickLength);
			}
		}
	}

	public interface ModuleAction {
		void run(Module m) throws Exception;
	}

	/**
	 * These are volatile so that threads reading the status see the setters' updates without
	 * locking.
	 */
	private volatile Container.StreamStatus enqueueStatus = Container.StreamStatus.ENABLED;
	private volatile Container.StreamStatus dequeueStatus = Container.StreamStatus.ENABLED;

	/** A delegate that manages the starting and stopping of Operators */
	private final OperatorSharedObjectManager operatorSharedObjectManager = new OperatorSharedObjectManager();

	private final QueuedTargetHandler queuedTargetHandler;

	protected MainModule(RuntimeEnv env, String name, String fullyQualifiedTypeName,
						 Container container,
						 Container.StreamStatus enqueueStatus,
						 Container.StreamStatus dequeueStatus,
						 CaptureManager captureManager)
		throws StreamBaseException
	{
		// A null parent makes this module the root of the hierarchy.
		super(
			name,
			fullyQualifiedTypeName,
			null,
			captureManager);

		setEnv(env);

		this.enqueueStatus = enqueueStatus;
		this.dequeueStatus = dequeueStatus;

		this.container = container;

		/*
		 * If this MainModule is a SystemModule, then register as a listener for errors in this
		 * module and all children.
		 *
		 * If this MainModule is an application, then we commandeer the systemModule of its
		 * container.
		 */
		if (this instanceof SystemModule) {
			systemModule = (SystemModule)this;
			// Only the system module listens on the environment. Every other main module forwards
			// errors to it through error().
			env.addErrorListener(this);
		} else {
			// instantiate(name, clazz) passes a null container, so that overload succeeds only for
			// SystemModule subclasses.
			if (this.container == null) {
				throw new StreamBaseException("Unable to find SystemModule.  Container is null");
			}
			// This requires the container manager's system container to exist before any
			// application module is built.
			systemModule = (SystemModule)this.container.getContainerManager().getSystemContainer().getModule();
		}

		// The QueuedTargetHandler has to be set up before it is used in initMainImpl.
		queuedTargetHandler = new QueuedTargetHandler();
	}

	/**
	 * Call during initialization to set up the streams used internally by the
	 * {@link SystemModule}, regardless of which app we are.
	 */
	protected void setupSystemModule() throws StreamBaseException
	{
		// Each call throws if the system module's metadata lacks the stream. The stats stream is
		// checked only when stats are enabled.
		systemModule.ensureStream(systemModule.getPath().child(SystemApp.CONTROL_STREAM),
				CaptureTransformStrategy.FLATTEN);
		systemModule.ensureStream(systemModule.getPath().child(SystemApp.ERROR_STREAM),
				CaptureTransformStrategy.FLATTEN);
		if ( env.statsEnabled() ) {
			systemModule.ensureStream(systemModule.getPath().child(SystemApp.STAT_STREAM),
				CaptureTransformStrategy.FLATTEN);
		}
	}

	protected void ensureStream(Path streamPath, CaptureTransformStrategy strategy)
		throws StreamBaseException
	{
		if (getMetaData().getStream (streamPath, strategy) == null) {
			throw new StreamBaseException (Msg.format ("Undefined stream: {0} in module: {1}",
				streamPath, getPath()));
		}
	}

	/**
	 * Creates an instance of a compiled generated MainModule.
	 * @param name the name of this Module
	 * @param clazz the class of the module to be instantiated
	 * @return a prepared, but not yet started, instance of the MainModule.
	 */
	public static MainModule instantiate(String name, Class<? extends MainModule> clazz)
		throws StreamBaseException
	{
		return instantiate(clazz, new RuntimeEnv(), name, null, Container.StreamStatus.ENABLED, Container.StreamStatus.ENABLED);
	}

	/**
	 * Creates an instance of a compiled generated MainModule.
	 * @param env the environment to which this module should be bound.
	 * @param name the name of this Module
	 * @param clazz the class of the module to be instantiated
	 * @return a prepared, but not yet started, instance of the MainModule.
	 */
	public static MainModule instantiate(String name, Class<? extends MainModule> clazz,
										 RuntimeEnv env, Container container,
										 Container.StreamStatus enqueueStatus, Container.StreamStatus dequeueStatus)
		throws StreamBaseException
	{
		return instantiate(clazz, env, name, container, enqueueStatus, dequeueStatus);
	}

	private static MainModule instantiate (Class<? extends MainModule> clazz,
										   RuntimeEnv env, String name,
										   Container container,
										   Container.StreamStatus enqueueStatus, Container.StreamStatus dequeueStatus)
		throws StreamBaseException
	{
		MainModule module = null;

		Msg.debug2("Context class loader is " + Thread.currentThread().getContextClassLoader());

		try {
			// Generated classes must declare a public constructor with exactly these five
			// parameter types.
			Constructor<? extends MainModule> constructor =
				clazz.getConstructor(RuntimeEnv.class, String.class, Container.class,
									 Container.StreamStatus.class, Container.StreamStatus.class);
			module = constructor.newInstance(env, name, container, enqueueStatus, dequeueStatus);
		} catch (IllegalArgumentException e) {
			throw new StreamBaseException (e);
		} catch (InstantiationException e) {
			throw new StreamBaseException (e);
		} catch (IllegalAccessException e) {
			throw new StreamBaseException (e);
		} catch (InvocationTargetException e) {
			// Unwrapping exposes the constructor's own failure instead of the reflection wrapper.
			throw new StreamBaseException (e.getCause());
		} catch (NoSuchMethodException e) {
			throw new StreamBaseException (e);
		}

		// The check runs after construction, so a mismatch first undoes the constructor's
		// error-listener registration.
		if (!Version.VERSION.equals(module.getVersion())) {
			env.removeErrorListener(module);
			throw new StreamBaseException (
				Msg.format (
					"Application was generated with an incompatible version.  Got: {0}, expected {1}",
					module.getVersion(), Version.VERSION));
		}

		return module;
	}

	/** Set the environment of the app and module */
	public void setEnv(RuntimeEnv env) {
		this.env = env;
	}

	/** Returns the environment of this module */
	@Override
	public RuntimeEnv getEnv() {
		return env;
	}

	/** Returns the specified version of StreamBase used to generate this Module */
	public abstract String getVersion();

	/**
	 * Pass the given <code>EvalException</code> on to the system module.
	 * @param exception an exception that occurred in the system .
	 */
	@Override
	public void error(EvalException exception) {
	    systemModule.error(exception);
	}

	/**
     * Implementing subclasses can return the statistics thread for this container.
     * @return The statistics thread for this container, or <code>null</code> if this container
     * does not have a statistics thread. A <code>null</code> response implies that this container
     * may not have exclusive access to locks associated with this container's statistics thread.
	 */
	protected Thread getStatsThread() {
	    return null;
	}

	@Override
	public OperatorResourceResolver getOperatorResourceResolver ()
	{
		return container == null ? getEnv().getOperatorResourceResolver() : container.getOperatorResourceResolver();
	}

	/**
	 * Returns the list of locks that allows the calling thread to have exclusive and non-deadlocking
	 * access to this container's resources.
	 */
	public List<Object> getExclusiveObjectLocks() {
		List<Object> locks = new ArrayList<>();
		final Thread st = getStatsThread();
		// The stats thread comes first, then every parallel module lock in getAllParallelModules
		// order. A caller locks in list order to get exclusive access.
		if (st != null) locks.add(st);

		final ParallelModule[] modules = getAllParallelModules();
		for (int i = 0; i < modules.length; i++) {
			locks.add(modules[i].getLock());
		}
		return locks;
	}

	/**
	 * Helper method to start all nodes in the graph after queued ports have
	 * been resolved.
	 * @throws StreamBaseException
	 */
	public void startMain() throws StreamBaseException
	{
		// A repeat call is a no-op.
		if (isStarted ()) {
			Msg.debug("startMain: already started");
			return;
		}

		Msg.debug ("startMain");

		// Init, shared-object start and module start run in one transaction, in that order. Shared
		// objects are therefore running before any operator starts.
		new AbstractTransaction("start main: " + this.getPathString(), getTransactionIsolationLevel())
		{
			@Override
			public void executeTaskImpl() throws StreamBaseException {
				initMain();
				operatorSharedObjectManager.startObject();
				start();
			}
		}.executeTask();
	}

	public void resumeMain() throws StreamBaseException
	{
		// Resuming a module that never started performs a full start.
		if (this.neverStarted()) {
			this.startMain();
		}
		else if(!this.isStarted()) {
			operatorSharedObjectManager.resumeObject();
			resume();
		}
		else {
			Msg.debug("cannot resume main module: {0}, not in correct state: {1}", this.getPath(), this.getState());
		}
	}

	public void initMain() throws StreamBaseException
	{
		// This only gets called once when main gets initialized.
		if (getState() == RunState.NONE) {
			try {
				initMainImpl();
			}
			catch(StreamBaseException e) {
				// StreamBaseException is rethrown as is, so it is not wrapped twice.
				throw e;
			}
			catch(Exception e) {
				throw new StreamBaseException(e);
			}
			setState(RunState.INITIALIZED);
		}
	}

	public void initMainImpl() throws Exception {
		try {
			// Each phase runs over the whole tree before the next begins. Queued targets are
			// resolved after phase 1 and before phases 2 and 3.
			initModule(this, new ModuleAction() {
				@Override
				public void run(Module m) throws Exception {
					m.initImpl0();
				}
			});

			initModule(this, new ModuleAction() {
				@Override
				public void run(Module m) throws Exception {
					m.initImpl1();
				}
			});

			queuedTargetHandler.resolveQueuedTargets();

			initModule(this, new ModuleAction() {
				@Override
				public void run(Module m) throws Exception {
					m.initImpl2();
				}
			});

			initModule(this, new ModuleAction() {
				@Override
				public void run(Module m) throws Exception {
					m.initImpl3();
				}
			});

		} catch (Exception e) {
			// On failure every module is shut down, including ones the failing phase never
			// reached. Only runtime errors from shutdownImpl are logged and skipped, and the
			// original exception is then rethrown.
			for (Module m : getAllModules()) {
				try {
					m.shutdownImpl();
				} catch (RuntimeException ee) {
					Msg.error(new StreamBaseException(Msg.format("Error shutting down module {0}",
																 m.getPath()), ee));
				}
			}
			throw e;
		}
		// Profile stats exist only after a successful init. getProfileInfo returns null until
		// then.
		profileInfo =  new ContainerProfileStats();
	}

	private void initModule(Module m, ModuleAction initAction) throws Exception
	{
		// The walk is pre-order: a parent runs the action before its children.
		initAction.run(m);
		for (Module child : m.getChildren()) {
			initModule(child, initAction);
		}
	}

	/**
	 * Returns true if the Application has not yet been started
	 */
	public boolean neverStarted()
	{
		return getState() == RunState.NONE || getState() == RunState.INITIALIZED;
	}

	/**
	 * Pauses execution of the module and suspends the shared objects.
	 */
	public void suspendMain() throws StreamBaseException
	{
		if (isStarted ()) {
			// Modules are suspended before shared objects, the reverse of resumeMain, so operators
			// stop using shared objects before those objects are suspended.
			suspend ();
			operatorSharedObjectManager.suspendObject();
		} else {
			Msg.debug("cannot suspend main module: {0}, not in correct state: {1}", this.getPath(), this.getState());
		}
	}

	/**
	 * Stop all nodes in the graph, shut down the environment
	 * @throws InterruptedException
	 */
	public final void stopMainAndEnvironment() throws InterruptedException {
		try {
			stopMain();
		} finally {
			// The environment is shut down even if stopMain throws.
			final RuntimeEnv e = getEnv();
			if (e != null) e.shutdown();
		}
	}

	/**
	 * Stop all components: Streams, ports, StreamBase objects
	 */
	public void stopMain() throws InterruptedException
	{
		Msg.debug("stopMain");
		// Runtime params and the error listener are removed before the stop.
		env.clearRuntimeParams(getPath().getFirstComponent());
		env.removeErrorListener(this);

		stop ();

		// Shutdown in reverse order
		final Module []modules = getAllModules();
		// Modules are shut down in the reverse of getAllModules order. A runtime failure in one
		// module is logged and does not stop the rest.
		for (int i = modules.length - 1; i >= 0; --i) {
			try {
				modules[i].shutdown();
			} catch (RuntimeException ee) {
				Msg.error (new StreamBaseException (Msg.format ("Error shutting down module {0}",
					modules[i].getPath()), ee));
			}
		}

		// Shared objects are shut down only after every module, so operators can still reach them
		// during their own shutdown.
		operatorSharedObjectManager.shutdownObject();

		Msg.debug("stopMain done");
	}

	/**
	 * Notifies all modules that a connection to a node went up or down.
	 *
	 * @param remoteNodeState the remote node state
	 * @param remoteNodeName the remote node name
	 */
	public void remoteNodeNotification(RemoteNodeState remoteNodeState, String remoteNodeName) {
		for (Module m: getAllModules()) {
			if (remoteNodeState == RemoteNodeState.NODE_ACTIVE) {
				m.remoteNodeActive(remoteNodeName);
			} else {
				// The assert runs only with assertions enabled. Otherwise any state other than
				// NODE_ACTIVE is treated as unavailable.
				assert remoteNodeState == RemoteNodeState.NODE_UNAVAILABLE : remoteNodeState;
				m.remoteNodeUnavailable(remoteNodeName);
			}
		}
	}
	

	@Override
	public void remoteQuorumLost(String availabilityZoneName, String reason) {
		super.remoteQuorumLost(availabilityZoneName, reason);
		// getAllModules includes this module, which super has already notified, so it is filtered
		// out to avoid a second call.
		Arrays.stream(getAllModules()).filter(module -> module != this).forEach(child -> child.remoteQuorumLost(availabilityZoneName, reason));
	}

	@Override
	public void partitionActive(final String name) {
		super.partitionActive(name);
		Arrays.stream(getAllModules()).filter(module -> module != this).forEach(child -> child.partitionActive(name));
	}

	@Override
	public void partitionNotActive(final String name) {
		super.partitionNotActive(name);
		Arrays.stream(getAllModules()).filter(module -> module != this).forEach(child -> child.partitionNotActive(name));
	}

	public boolean isStatsEnabled()
	{
		return getEnv().statsEnabled();
	}

	public abstract boolean isEventFlowDebuggerEnabled();

	public final void setPauseHook(Runnable pauseHook)
	{
		this.pauseHook = pauseHook;
	}

	public final void callPauseHook()
	{
		// The caller must hold this module's lock.
		assert getLock().isHeldByCurrentThread();
		if (pauseHook != null)
			pauseHook.run();
	}

	boolean isSystemModule()
	{
		return systemModule == this;
	}

	public Container getContainer()
	{
		return this.container;
	}

    @Override
    public void reportErrorToParent(EvalException e)
    {
        // A main module is the root, so errors go to the environment and the error holder instead
        // of a parent.
        assert getParent() == null;
        getEnv().reportError(e);
        hasErr.error(e);
    }

    public void notifyAllOutputQueues()
    {
        Module []modules = getAllModules();
        for (Module m : modules) {
            m.notifyOutputQueues();
        }
    }

    @Override
	public Container.StreamStatus getEnqueueStatus()
	{
		return enqueueStatus;
	}

	public void setEnqueueStatus(Container.StreamStatus newStatus) throws StreamBaseException {
		enqueueStatus = newStatus;

		// Only DISABLED shuts down input adapters. Any other status is only stored.
		if (newStatus.equals(Container.StreamStatus.DISABLED)) {
			Collection<OperatorInfo> ops =
				getMetaData().getOperatorInfoForType(JavaOperatorTypes.INPUT_ADAPTER.toString(), true);
			changeOperatorsEnqueueDequeueStatus(newStatus, ops);
		}
	}

	@Override
	public Container.StreamStatus getDequeueStatus()
	{
		return dequeueStatus;
	}

	public void setDequeueStatus(Container.StreamStatus newStatus) throws StreamBaseException {
		dequeueStatus = newStatus;

		if (newStatus.equals(Container.StreamStatus.DISABLED)) {
			// Output queues are woken before output adapters are shut down.
			notifyAllOutputQueues();

			Collection<OperatorInfo> outputOps =
				getMetaData().getOperatorInfoForType(JavaOperatorTypes.OUTPUT_ADAPTER.toString(), true);
			changeOperatorsEnqueueDequeueStatus(newStatus, outputOps);
		}
	}

	/**
	 * Sets the operators' {@link Container.StreamStatus}
	 * @param newStatus
	 * @param operators
	 * @throws StreamBaseListException if any failures occur
	 */
	private void changeOperatorsEnqueueDequeueStatus(Container.StreamStatus newStatus,
													 Collection<OperatorInfo> operators)
		throws StreamBaseListException
	{
		// Checked failures are collected per operator so the rest are still processed, then thrown
		// together. A RuntimeException aborts the loop.
		ArrayList<StreamBaseException> exceptions = new ArrayList<StreamBaseException>();

		Msg.debug("setOperatorStatus: {0}: {1}", newStatus, operators);

		for (OperatorInfo op : operators) {
			try {
				Module m = getContainingModule(op.getPath());
				if (m == null) {
					throw new NoSuchComponentException(NoSuchComponentException.MODULE,
													   op.getPath());
				}

				OperatorCaretakerImpl caretaker =
					m.getJavaOperator (op.getPath().getLastComponent());
				if (caretaker == null) {
					throw new NoSuchComponentException(NoSuchComponentException.OPERATOR,
													   op.getPath());
				}

				// Only disabling or dropping tuples is handled here
				if (Container.StreamStatus.DISABLED != newStatus && Container.StreamStatus.DROP_TUPLES != newStatus) {
					throw new RuntimeException("Unexpected new stream status "+newStatus);
				}

				// An empty result from shutdownOperator means the operator was not found.
				if (! m.shutdownOperator(op.getPath().getLastComponent(), false).isPresent()) {
					throw new NoSuchComponentException(NoSuchComponentException.OPERATOR,
													   op.getPath());
				}
			} catch (StreamBaseException e) {
				Msg.debug(e);
				exceptions.add(e);
			}
		}

		if (exceptions.size() > 0) {
			throw new StreamBaseListException(
				Msg.format("Exceptions while setting status to: {0}", newStatus), exceptions);
		}
	}

	/** Subclasses may override to enable tracing */
	public boolean traceEnabled()
	{
	    return false;
	}

	public ContainerProfileStats getProfileInfo()
	{
		return profileInfo;
	}

	@Override
	public MemoryStats getMemoryStats() {
		return systemModule.getMemoryStats();
	}

	public <T extends StatsReporter> void forEachStatsReporter(Class<T> statType, Functor<T,Void> f) throws Exception
	{
		for (ParallelModule pm : getAllParallelModules()) {
			final Lock l = pm.getLock();
			// Modules are locked one at a time, not all together, so the reporters are not visited
			// as one atomic snapshot.
			l.lock();
			try {
				for (T t : pm.getStatsReporters(statType)) f.run(t);
			} finally {
				l.unlock();
			}
		}
	}

	public com.melnodor.sb.operator.Operator.SharedObjectManager getSharedObjectManager()
	{
		return operatorSharedObjectManager;
	}

	public void describe(StringBuilder d)
	{
		operatorSharedObjectManager.describe(d);
	}

	QueuedTargetHandler getQueuedTargetHandler()
	{
		return queuedTargetHandler;
	}

	@Override
	public TimeServiceInternal getTimeService()
	{
		// The container is null when the module was built through instantiate(name, clazz).
		if (getContainer() == null) {
			return TimeServiceType.getDefaultTimeService();
		}
		return getContainer().getTimeService();
	}
}
