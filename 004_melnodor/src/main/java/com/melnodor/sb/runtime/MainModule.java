/*
 * Acts as the root module of one container and drives the lifecycle of its whole module tree. The
 * tree is initialized in four passes, started inside one transaction while every parallel module
 * lock is held, suspended, resumed and stopped. It keeps a registry of shared objects whose start,
 * suspend, resume and shutdown follow the module's own lifecycle, each guarded by a small
 * per-object state machine. Enqueue and dequeue status are recorded here, and disabling either one
 * shuts down the matching input or output adapters. Errors are forwarded to the system module
 * cached at construction, and profile ticking covers every parallel module captured after init.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseListException;
import com.melnodor.sb.adapter.JavaOperatorTypes;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.Container.StreamStatus;
import com.melnodor.sb.operator.AlreadyRegisteredException;
import com.melnodor.sb.operator.Operator.SharedObject;
import com.melnodor.sb.operator.Operator.SharedObjectManager;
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
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * Represents the main module of an application.  Contains common methods that are to be implemented/added by the generated code.
 *
 */
public abstract class MainModule extends ParallelModule implements RuntimeEnv.ErrorListener {
    /**
     * Registry of shared objects keyed by any object. The LinkedHashMap keeps registration order,
     * so the bulk start, suspend, resume and shutdown calls visit objects in the order they were
     * added. A failure from one object is reported and the loop goes on to the rest.
     */
    private class OperatorSharedObjectManager implements SharedObjectManager {

        /**
         * The synchronized wrapper makes single get, put and remove calls atomic. Iteration and
         * the check-then-put in registration lock the same map object, which is the wrapper's own
         * monitor, so they also exclude those single calls.
         */
        private final Map<Object, SharedObjectContainer> sharedObjects = Collections.synchronizedMap(new LinkedHashMap<Object, SharedObjectContainer>());

        /**
         * Rejects a null value with NullPointerException and a key already present with
         * AlreadyRegisteredException, leaving the existing entry alone. If the module is already
         * started, the new object is started at once. Otherwise it waits for the bulk start done
         * by startMain.
         */
        @Override
        public void registerSharedObject(final Object key, final SharedObject value)
                throws AlreadyRegisteredException, StreamBaseException {
            // Stays null unless the put succeeds, so the finally block starts only a newly added
            // object and never restarts the one already held under a duplicate key.
            SharedObjectContainer sharedObject = null;
            synchronized(sharedObjects) {
                if (value == null) {
                    throw new NullPointerException(Msg.format("Invalid null SharedObject for: {0}.{1}", getPath().getFirstComponent(), key));
                }
                try {
                    if (sharedObjects.containsKey(key)) {
                        throw new AlreadyRegisteredException(Msg.format(
                                "A sharedObject has already been registered on container {0} for key {1}",
                                getPath().getFirstComponent(), key));
                    }
                    sharedObject = new SharedObjectContainer(key, value);
                    sharedObjects.put(key, sharedObject);
                } finally {
                    // An exception from startObject here propagates out of registration, but the
                    // entry stays in the map and the container has already marked it STARTED.
                    if (sharedObject != null && isStarted()) {
                        sharedObject.startObject();
                    }
                }
            }
        }

        /**
         * Only drops the entry and does not shut the object down. It returns the caller's original
         * object rather than its container, or null when the key is unknown.
         */
        @Override
        public SharedObject removeSharedObject(Object key) {
            SharedObjectContainer sharedObject = sharedObjects.remove(key);
            return sharedObject == null ? null : sharedObject.sharedObject;
        }

        /**
         * Returns null for an unknown key, so callers can tell "not registered" apart from any
         * real state.
         */
        @Override
        public SharedObject.State getSharedObjectState(Object key) {
            SharedObjectContainer sharedObject = sharedObjects.get(key);
            return sharedObject == null ? null : sharedObject.getState();
        }

        /**
         * Unwraps the container, returning the object as it was registered, or null when the key
         * is unknown.
         */
        @Override
        public SharedObject getSharedObject(Object key) {
            SharedObjectContainer sharedObject = sharedObjects.get(key);
            return sharedObject == null ? null : sharedObject.sharedObject;
        }

        /**
         * Bulk start, run by startMain inside its transaction before the modules start. The cause
         * attached to each reported EvalException is whatever
         * DtmUtils.checkForTransactionException returns for the caught throwable.
         */
        private void startObject() {
            synchronized (sharedObjects) {
                for (SharedObjectContainer o : sharedObjects.values()) {
                    try {
                        o.startObject();
                    } catch (Throwable e) {
                        final Throwable cause = DtmUtils.checkForTransactionException(e);
                        reportError(new EvalException(Msg.format("On start for SharedObject {0}.{1}: {2}",
                                                                 getPath().getFirstComponent(),
                                                                 o.key,
                                                                 e.getMessage()), cause));
                    }
                }
            }
        }

        /**
         * Bulk resume, used by resumeMain. An object still INITIAL is started instead, through
         * SharedObjectContainer.resumeObject.
         */
        private void resumeObject() {
            synchronized (sharedObjects) {
                for (SharedObjectContainer o : sharedObjects.values()) {
                    try {
                        o.resumeObject();
                    } catch (Throwable e) {
                        final Throwable cause = DtmUtils.checkForTransactionException(e);
                        reportError(new EvalException(Msg.format("On resume for SharedObject {0}.{1}: {2}",
                                                                 getPath().getFirstComponent(),
                                                                 o.key,
                                                                 e.getMessage()), cause));
                    }
                }
            }
        }

        /**
         * Bulk suspend, run by suspendMain after the modules themselves are suspended. Only
         * STARTED objects actually suspend; the others log a warning.
         */
        private void suspendObject() {
            synchronized (sharedObjects) {
                for (SharedObjectContainer o : sharedObjects.values()) {
                    try {
                        o.suspendObject();
                    } catch (Throwable e) {
                        final Throwable cause = DtmUtils.checkForTransactionException(e);
                        reportError(new EvalException(Msg.format("On suspend for SharedObject {0}.{1}: {2}",
                                                                 getPath().getFirstComponent(),
                                                                 o.key,
                                                                 e.getMessage()), cause));
                    }
                }
            }
        }

        /**
         * Bulk shutdown, run last in stopMain. Objects that are STARTED or SUSPENDED are shut
         * down, while an object still INITIAL only produces a warning.
         */
        private void shutdownObject() {
            synchronized (sharedObjects) {
                for (SharedObjectContainer o : sharedObjects.values()) {
                    try {
                        o.shutdownObject();
                    } catch (Throwable e) {
                        final Throwable cause = DtmUtils.checkForTransactionException(e);
                        reportError(new EvalException(Msg.format("On shutdown for SharedObject {0}.{1}: {2}",
                                                                 getPath().getFirstComponent(),
                                                                 o.key,
                                                                 e.getMessage()), cause));
                    }
                }
            }
        }

        /**
         * Appends nothing when the registry is empty. Otherwise it writes one element per object
         * inside a wrapper element. For example, key cache in state STARTED gives
         * <operator-shared-object key="cache" state="STARTED"/>.
         */
        private void describe(StringBuilder d) {
            synchronized (sharedObjects) {
                if (sharedObjects.isEmpty()) {
                    return;
                }
                
                d.append("<operator-shared-objects>\n");
                for (SharedObjectContainer o : sharedObjects.values()) {
                    d.append("<operator-shared-object ");                    
                    d.append("key=\"").append(o.key).append("\" ");
                    d.append("state=\"").append(o.state).append("\"/>\n");
                }
                d.append("</operator-shared-objects>\n");
            }
        }
    }

    /**
     * Per-object state machine. Allowed moves are INITIAL to STARTED (by start, or by resume),
     * STARTED to SUSPENDED, SUSPENDED to STARTED, and STARTED or SUSPENDED to SHUTDOWN. Any other
     * request logs a warning and never calls the wrapped object. The new state is set in a finally
     * block, so a call that throws still advances the state and is not retried.
     */
    private class SharedObjectContainer implements SharedObject {
        private SharedObject.State state = SharedObject.State.INITIAL;
        private final SharedObject sharedObject;
        private final Object key;

        SharedObjectContainer(Object key, SharedObject sharedObject) {
            this.key = key;
            this.sharedObject = sharedObject;
        }

        @Override
        public synchronized void startObject() throws StreamBaseException {
            if (state == SharedObject.State.INITIAL) {
                try {
                    sharedObject.startObject();
                } finally {
                    state = SharedObject.State.STARTED;
                }
            } else {
                Msg.warn("In attempt to start shared object {0}.{1}: expected state {2}, got state {3}",
                         new Object[] {getContainer().getName(), this.key,
                         SharedObject.State.INITIAL, this.state});
            }
        }

        @Override
        public synchronized void resumeObject() throws StreamBaseException {
            // operators start with resumeObject() called and start() never called
            if (state == SharedObject.State.INITIAL) {
                // Both methods are synchronized on the same object, so this nested call re-enters
                // the monitor that is already held. The wrapped object's resumeObject is not
                // called in this case.
                startObject();
            }
            else if (state == SharedObject.State.SUSPENDED) {
                try {
                    sharedObject.resumeObject();
                } finally {
                    state = SharedObject.State.STARTED;
                }
            } else {
                Msg.warn("In attempt to resume shared object {0}.{1}: expected state {2}, got state {3}",
                         new Object[] {getContainer().getName(), this.key,
                         SharedObject.State.SUSPENDED, this.state});
            }
        }

        @Override
        public synchronized void suspendObject() throws StreamBaseException {
            if (state == SharedObject.State.STARTED) {
                try {
                    sharedObject.suspendObject();
                } finally {
                    state = SharedObject.State.SUSPENDED;
                }
            } else {
                Msg.warn("In attempt to suspend shared object {0}.{1}: expected state {2}, got state {3}",
                         new Object[] {getContainer().getName(), this.key,
                         SharedObject.State.STARTED, this.state});
            }
        }

        @Override
        public synchronized void shutdownObject() throws StreamBaseException {
            // SHUTDOWN is terminal. An object that was never started stays INITIAL and is not shut
            // down.
            if (state == SharedObject.State.STARTED || state == SharedObject.State.SUSPENDED) {
                try {
                    sharedObject.shutdownObject();
                } finally {
                    state = SharedObject.State.SHUTDOWN;
                }
            } else {
                Msg.warn("In attempt to shutdown shared object {0}.{1}: expected anything but state {2}, got state {3}",
                         new Object[] {getContainer().getName(), this.key,
                         SharedObject.State.SHUTDOWN, this.state});
            }
        }

        /**
         * Synchronized so callers read the state last written under the same monitor.
         */
        synchronized SharedObject.State getState() {
            return state;
        }
    }

    /**
     * Callback that initModule applies to each module of the tree, one init phase at a time.
     */
    public interface ModuleAction {
        void run(Module m) throws Exception;
    }

    /**
     * Snapshot of each parallel module's profileState, taken when this is built at the end of a
     * successful initMainImpl. Parallel modules added later are not included.
     */
    public class ContainerProfileStats {
        private final ProfileState[] profileStates;
        /** need to recompute when init is called */
        private final int lastModuleIndex;
        /** time of last call to tick() */
        private long lastTick; 

        /**
         * Copies the references in getAllParallelModules order. With no parallel modules,
         * lastModuleIndex becomes -1 and tick loops zero times.
         */
        ContainerProfileStats() {
            ParallelModule[] parallelModules = getAllParallelModules();
            profileStates = new ProfileState[parallelModules.length];
            for(int i = 0;i < parallelModules.length;i++) {
                profileStates[i] = parallelModules[i].profileState;
            }
            lastModuleIndex = parallelModules.length - 1;

        }

        /**
         * must be kept in sync with parallel modules order
         */
        public void tick() {
            long now = System.nanoTime();
            // A gap between ticks is capped at 50,000,000 ns, which is 50 ms. For example, a tick
            // 20 ms after the previous one passes 20,000,000, while a tick 2 s later passes only
            // 50,000,000.
            long tickLength = Math.min(50000000L, now - lastTick);
            this.lastTick = now;
            // walk the parallel modules in reverse order
            for(int i = lastModuleIndex;i >= 0;i--) {
                profileStates[i].tick(tickLength);
            }
        }
    }

    private static final long serialVersionUID = -205246320997138200L;

    /**
     * See {@link #getContainer()}
     */
    private final Container container;

    /**
     * Cached reference to the system module.  Only a system module if this == systemModule.
     */
    private final SystemModule systemModule;

    /**
     * See {@link #getEnv()} and {@link #setEnv(RuntimeEnv)}.
     */
    private RuntimeEnv env;

    /**
     * See {@link #getProfileInfo()}
     */
    private ContainerProfileStats profileInfo;

    /**
     * See {@link #setPauseHook(Runnable)}
     */
    private Runnable pauseHook;

    /** This is the enq state of this container */
    private volatile StreamStatus enqueueStatus = StreamStatus.ENABLED;

    /** This is the deq state of this container */
    private volatile StreamStatus dequeueStatus = StreamStatus.ENABLED;

    /**
     * One manager per main module, so every shared object registered through it follows this
     * module's lifecycle.
     */
    private final OperatorSharedObjectManager operatorSharedObjectManager = new OperatorSharedObjectManager();

    /**
     * Stores stream and adapter connections we haven't resolved yet.
     */
    private final QueuedTargetHandler queuedTargetHandler;

    /**
     * @param container the owning container; may only be null for the system module
     * @throws StreamBaseException if the container is null for a module other than the system module
     */
    protected MainModule(RuntimeEnv env,
                         String name,
                         String fullyQualifiedTypeName,
                         final Container container,
                         final StreamStatus enqueueStatus,
                         final StreamStatus dequeueStatus,
                         CaptureManager captureManager)
                                 throws StreamBaseException {
        // Status values and the container are stored before the system-module lookup below, which
        // reads this.container.
        super(name, fullyQualifiedTypeName, null, captureManager);
        setEnv(env);
        this.enqueueStatus = enqueueStatus;
        this.dequeueStatus = dequeueStatus;
        this.container = container;
        // The system module caches itself and is the only kind that registers as an env error
        // listener here. Every other module fetches the system container's module through the
        // container manager, so the system container must already exist when such a module is
        // built.
        if (this instanceof SystemModule) {
            systemModule = (SystemModule) this;
            env.addErrorListener(this);
        } else {
            // A null container is accepted only for a SystemModule. For any other subclass this
            // check throws before the lookup that would need the container.
            if (null == this.container) {
                throw new StreamBaseException("Unable to find SystemModule.  Container is null");
            }
            systemModule = (SystemModule) this.container.getContainerManager().getSystemContainer().getModule();
        }

        // Collects stream and adapter connections during init. It is resolved between the first
        // and second init passes of initMainImpl.
        queuedTargetHandler = new QueuedTargetHandler();        
    }

    /**
     * Checks the system module's control and error streams, and its stats stream only when stats
     * are enabled. A missing stream throws from ensureStream.
     */
    protected void setupSystemModule() throws StreamBaseException {
        systemModule.ensureStream(systemModule.getPath().child(SystemApp.CONTROL_STREAM),
                                  CaptureTransformStrategy.FLATTEN);
        systemModule.ensureStream(systemModule.getPath().child(SystemApp.ERROR_STREAM),
                                  CaptureTransformStrategy.FLATTEN);
        if(env.statsEnabled()) {
            systemModule.ensureStream(systemModule.getPath().child(SystemApp.STAT_STREAM),
                                      CaptureTransformStrategy.FLATTEN);
        }
    }

    /**
     * Fails if the module's metadata has no stream at the given path.
     */
    protected void ensureStream(Path streamPath,
                                final CaptureTransformStrategy strategy) throws StreamBaseException {
        // Look for the stream
        if (null ==
                (getMetaData().getStream(streamPath, strategy))) {
            // Nothing is created here: a null from getStream means the stream is undefined for
            // that strategy, and the check fails with this exception.
            throw new StreamBaseException(
                                          Msg.format("Undefined stream: {0} in module: {1}", streamPath, getPath()));
        }
    }

    /**
     * Builds a module with a fresh RuntimeEnv, no container and both statuses ENABLED. The
     * constructor rejects a null container for anything but a SystemModule, so other classes fail
     * here with a wrapped StreamBaseException.
     */
    public static MainModule instantiate(final String name,
                                         final Class<? extends MainModule> clazz) throws StreamBaseException {
        return instantiate(clazz,
                           new RuntimeEnv(),
                           name,
                           null,
                           StreamStatus.ENABLED,
                           StreamStatus.ENABLED);
    }

    /**
     * Same as the private overload, with the arguments passed through in a different order.
     */
    public static MainModule instantiate(final String name,
                                         final Class<? extends MainModule> clazz,
                                         final RuntimeEnv env,
                                         final Container container,
                                         final StreamStatus enqueueStatus,
                                         final StreamStatus dequeueStatus) throws StreamBaseException {
        return instantiate(clazz,
                           env,
                           name,
                           container,
                           enqueueStatus,
                           dequeueStatus);
    }

    /**
     * Needs a public constructor taking exactly RuntimeEnv, String, Container and two StreamStatus
     * values, since getConstructor finds public constructors only. A missing constructor surfaces
     * as a StreamBaseException wrapping NoSuchMethodException.
     */
    private static MainModule instantiate(final Class<? extends MainModule> clazz,
                                          final RuntimeEnv env,
                                          String name,
                                          final Container container,
                                          final StreamStatus enqueueStatus,
                                          final StreamStatus dequeueStatus) throws StreamBaseException {
        Msg.debug2("Context class loader is " + Thread.currentThread().getContextClassLoader());
        final MainModule module;
        try {
            final Constructor<? extends MainModule> ctr = clazz.getConstructor(RuntimeEnv.class,
                                                                               String.class,
                                                                               Container.class,
                                                                               Container.StreamStatus.class,
                                                                               Container.StreamStatus.class);
            // Every reflective failure is rethrown as a StreamBaseException. For
            // InvocationTargetException the cause is unwrapped, so the constructor's own exception
            // becomes the cause.
            module = ctr.newInstance(env,
                                     name,
                                     container,
                                     enqueueStatus,
                                     dequeueStatus);
        } catch (IllegalArgumentException e) {
            throw new StreamBaseException(e);
        } catch (InstantiationException e) {
            throw new StreamBaseException(e);
        } catch (IllegalAccessException e) {
            throw new StreamBaseException(e);
        } catch (InvocationTargetException e) {
            // instantiate should only throw one type, a StreamBaseException.
            // Anything else should be wrapped.
            throw new StreamBaseException(e.getCause());
        } catch (NoSuchMethodException e) {
            throw new StreamBaseException(e);
        }

        /*
         * To help us catch any silly mistakes that may set us up for trouble further down,
         * let's verify that the version number matches.
         */
        // A server built without version information (no version bundle) cannot tell versions
        // apart and accepts the module.
        if (Version.VERSION.equals(module.getVersion())
                || Version.NO_VERSION_DEFINED_VERSION.equals(Version.VERSION)) {
            // Accepts on an exact version match, or unconditionally when Version.VERSION itself is
            // the no-version marker.
            return module;
        } else {
            // Undoes the error-listener registration that the constructor performs for a system
            // module, before the mismatched module is dropped.
            env.removeErrorListener(module);
            throw new StreamBaseException(Msg.format("Application was generated with an incompatible version.  Got: {0}, expected {1}",
                                                     module.getVersion(),
                                                     Version.VERSION));
        }
    }

    public void setEnv(RuntimeEnv env) {
        this.env = env;
    }

    @Override
    public RuntimeEnv getEnv() {
        return env;
    }

    public abstract String getVersion();

    /**
     * all errors propagate up to the root module so all errors go here
     */
    @Override
    public void error(final EvalException e) {
        // Every main module, whatever its container, hands errors to the system module cached at
        // construction.
        systemModule.error(e);
    }


    /**
     * Returns null here, so getExclusiveObjectLocks adds only module locks unless a subclass
     * supplies a thread.
     */
    protected Thread getStatsThread() {
        return null;
    }

    @Override
    public OperatorResourceResolver getOperatorResourceResolver() {
        // A module without a container, as built by the short instantiate overload, takes its
        // resolver from the env instead.
        return container == null ? getEnv().getOperatorResourceResolver() : container.getOperatorResourceResolver();
    }

    /**
     * Returns the lock objects without acquiring them. The stats thread comes first if there is
     * one, then each parallel module's lock in getAllParallelModules order.
     */
    public List<Object> getExclusiveObjectLocks() {
        List<Object> locks = new ArrayList<>();
        Thread st = getStatsThread();
        if( st != null) {
            locks.add(st);
        }

        ParallelModule[] modules = getAllParallelModules();
        for(int i = 0;i < modules.length;i++) {
            locks.add(modules[i].getLock());
        }
        return locks;
    }

    public void startMain() throws StreamBaseException {
        // Makes repeated calls harmless: a started module returns at once without touching locks
        // or the transaction.
        if(isStarted()) {
            Msg.debug("startMain: already started");
            return;
        }
        Msg.debug("startMain");

        // Init, shared-object start and module start run as one transaction. Shared objects are
        // started before start(), so they are already STARTED when the modules begin running.
        // The modules' locks are taken first, in the order their threads take them (lock, then a
        // transaction per task), since operators starting may emit (e.g. errors) under the lock.
        ParallelModule[] modules = getAllParallelModules();
        // Locks are taken outside the try. A lock acquired before a failing lock() call is not
        // released by the finally block.
        for (ParallelModule m : modules) {
            m.getLock().lock();
        }
        try {
            new AbstractTransaction( "start main: " + getPathString(),
                                     getTransactionIsolationLevel()) {
                public void executeTaskImpl() throws StreamBaseException {
                    // initMain does nothing unless the state is NONE, so a module already
                    // INITIALIZED is not initialized twice before it starts.
                    initMain();
                    operatorSharedObjectManager.startObject();
                    start();
                }
            }.executeTask();
        } finally {
            // The unlock runs even if the transaction throws, so a failed start does not leave any
            // module locked.
            for (ParallelModule m : modules) {
                m.getLock().unlock();
            }
        }
    }

    public void resumeMain() throws StreamBaseException {
        // A module that never started gets the full startMain, with its init, locks and
        // transaction. A started module only logs.
        if (neverStarted()) {
            startMain();
        } else if (!isStarted()) {
            // In the suspended case, shared objects are resumed before the modules. This is the
            // reverse of suspendMain, and it runs without the module locks or transaction that
            // startMain uses.
            operatorSharedObjectManager.resumeObject();
            resume();
        } else {
            Msg.debug("cannot resume main module: {0}, not in correct state: {1}", 
                      new Object[] {getPath(),
                      getState()});
        }
    }


    public void initMain() throws StreamBaseException {
        // Runs only from NONE. Any non-StreamBaseException is wrapped, and the state becomes
        // INITIALIZED only on success, so a failed init leaves NONE and a later call runs it
        // again.
        if (getState() == RunState.NONE) {
            try {
                initMainImpl();
            } catch (StreamBaseException e) {
                throw e;
            } catch (Exception e) {
                throw new StreamBaseException(e);
            }
            setState(RunState.INITIALIZED);
        }
    }

    /**
     * Each of the four passes finishes over the whole module tree before the next one begins, and
     * queued targets are resolved between the first and second. If any pass throws, shutdownImpl
     * is attempted on every module, initialized or not, and the original exception is rethrown.
     * profileInfo is created only on success.
     */
    public void initMainImpl() throws Exception {
        try {
            initModule(this,
                       new ModuleAction() {
                @Override
                public void run(Module m) throws Exception {
                    m.initImpl0();
                }
            });
            //we want to stop at the point where we'd connect up queues
            initModule(this,
                       new ModuleAction() {
                @Override
                public void run(Module m) throws Exception {
                    m.initImpl1();
                }
            });

            //we have to wait until all metadata is set up before resolving queues
            queuedTargetHandler.resolveQueuedTargets();

            initModule(this,
                       new ModuleAction() {
                @Override
                public void run(Module m) throws Exception {
                    m.initImpl2();
                }
            });

            //we've all the connected up queues so run the internal operators
            initModule(this,
                       new ModuleAction() {
                @Override
                public void run(Module m) throws Exception {
                    m.initImpl3();
                }
            });

        } catch (Exception e) {
            // A RuntimeException from one module's shutdownImpl is logged so the remaining modules
            // still get theirs. The first init exception is what the caller sees.
            for (Module m : getAllModules()) {
                // don't rethrow errors here, we want to continue shutting down the other modules
                try {
                    m.shutdownImpl();
                } catch (RuntimeException ee) {
                    Msg.error(new StreamBaseException(Msg.format("Error shutting down module {0}",
                                                                 new Object[] {m.getPath()}),
                                                      ee));
                }
            }
            throw e;
        }
        // Built after init completes, so it captures the parallel modules as they stand once the
        // tree is fully set up.
        profileInfo = new ContainerProfileStats();
    }

    /**
     * Depth-first preorder: a module runs before its children. For a root with children A and B,
     * where A has child A1, the order is root, A, A1, B.
     */
    private void initModule(Module m,
                            ModuleAction initAction) throws Exception {
        initAction.run(m);
        for (Module child : m.getChildren()) {
            initModule(child, initAction);
        }

    }

    public boolean neverStarted() {
        // True for NONE and INITIALIZED. resumeMain uses it to pick a full start over a plain
        // resume.
        return (getState() == RunState.NONE || getState() == RunState.INITIALIZED);
    }

    public void suspendMain() throws StreamBaseException {
        // Modules are suspended before shared objects, so shared objects are still STARTED while
        // the modules suspend.
        if (isStarted()) {
            suspend();
            operatorSharedObjectManager.suspendObject();
        } else {
            Msg.debug("cannot suspend main module: {0}, not in correct state: {1}", 
                      new Object[] {getPath(), 
                      getState()});
        }
    }


    public final void stopMainAndEnvironment() throws InterruptedException {
        // The env is shut down even when stopMain throws, and a null env is skipped.
        try {
            stopMain();
        } finally {
            RuntimeEnv e = getEnv();
            if(e != null) {
                e.shutdown();
            }
        }
    }

    public void stopMain() throws InterruptedException {
        Msg.debug("stopMain");

        // Drops this container's runtime parameters and error-listener registration before
        // anything is stopped.
        env.clearRuntimeParams(getPath().getFirstComponent());

        env.removeErrorListener(this);

        stop();

        Module[] modules = getAllModules();
        // Modules are shut down in the reverse of getAllModules order. A RuntimeException from one
        // is logged and the rest still shut down.
        for(int i = modules.length - 1;i >= 0;i--){
            // don't rethrow errors here, we want to continue shutting down the other modules
            try {
                modules[i].shutdown();
            } catch (RuntimeException ee) {
                Msg.error(new StreamBaseException(Msg.format("Error shutting down module {0}", new Object[] {modules[i].getPath()}), ee));
            }
        }

        // Shared objects go last, so they remain running while every module shuts down.
        this.operatorSharedObjectManager.shutdownObject();

        Msg.debug("stopMain done");
    }


    /**
     * A remote node's state has changed.
     */
    public void remoteNodeNotification(final RemoteNodeState remoteNodeState,
                                       String remoteNodeName) {
        // Every module returned by getAllModules is told, with no this-check unlike the quorum and
        // partition methods.
        for(Module m : getAllModules()) {
            if(remoteNodeState == RemoteNodeState.NODE_ACTIVE) {
                m.remoteNodeActive(remoteNodeName);
            } else {
                // Any state other than NODE_ACTIVE is treated as unavailable. The assert is
                // checked only when assertions are enabled.
                assert(remoteNodeState == RemoteNodeState.NODE_UNAVAILABLE) : remoteNodeState;
                m.remoteNodeUnavailable(remoteNodeName);
            }
        }
    }

    @Override
    public void remoteQuorumLost(String availabilityZoneName, String reason) {
        // The super call handles this module, and the this-check below keeps it from being
        // notified twice.
        super.remoteQuorumLost(availabilityZoneName, reason);
        for(Module m : getAllModules()) {
            if (m != this) {
                m.remoteQuorumLost(availabilityZoneName, reason);
            }
        }

    }



    @Override
    public void partitionActive(String name) {
        // Same pattern as remoteQuorumLost: this module first through super, then every other
        // module once.
        super.partitionActive(name);
        for(Module m : getAllModules()) {
            if (m != this) {
                m.partitionActive(name);
            }
        }
    }

    @Override
    public void partitionNotActive(String name) {
        // Same pattern as partitionActive, for a partition that is no longer active.
        super.partitionNotActive(name);
        for(Module m : getAllModules()) {
            if (m != this) {
                m.partitionNotActive(name);
            }
        }
    }

    /**
     * Is stats generation enabled or not?
     * @return true if stats are being generated; false otherwise.
     */
    public boolean isStatsEnabled() {
        // Reads the env at each call rather than caching the value.
        return getEnv().statsEnabled();
    }

    public abstract boolean isEventFlowDebuggerEnabled();


    /*********************** Operator Methods **************************************************************************************************************/
    public final void setPauseHook(Runnable pauseHook) {
        // Stores the hook, or clears it when passed null, so callPauseHook then does nothing.
        this.pauseHook = pauseHook;
    }

    // runs the pause hook, if one is set; the caller must hold the module lock
    public final void callPauseHook() {
        // This precondition is enforced only when assertions are enabled. The hook itself runs on
        // the calling thread while that lock is held.
        assert(getLock().isHeldByCurrentThread());
        if(pauseHook != null) {
            pauseHook.run();
        }
    }

    /****************** End Operator Methods **********************************************************************************************************/

    boolean isSystemModule() {
        // Identity test: only the module that cached itself in the constructor is the system
        // module.
        return systemModule == this;
    }

    public Container getContainer() {
        return container;
    }

    @Override
    public void reportErrorToParent(EvalException e) {
        // A main module is a tree root, asserted to have no parent. Its errors go to the env and
        // are also recorded in hasErr.
        assert(getParent() == null);
        getEnv().reportError(e);
        hasErr.error(e);
    }

    public void notifyAllOutputQueues() {
        Module[] modules = getAllModules();
        for (Module m : modules) {
            // Lets each module's output queues act on the current dequeue status. setDequeueStatus
            // calls this before shutting down output adapters.
            m.notifyOutputQueues();
        }

    }

    /**
     * Retrieves the enqueue status for the runtime module
     * 
     * @return the enqueue status
     */
    @Override
    public StreamStatus getEnqueueStatus() {
        return enqueueStatus;
    }

    /**
     * Sets the stream status for the runtime module level.  If set to disable, 
     * then all input adapters receiving at that level will be disabled 
     * (enqueue disable).
     * 
     * 
     * @param newStatus - The state to change the module
     * @throws StreamBaseException
     */
    public void setEnqueueStatus(StreamStatus newStatus) throws StreamBaseException {

        // The value is stored first whatever it is. Only DISABLED shuts down input adapters, while
        // ENABLED or other values just record the status and restart nothing.
        this.enqueueStatus = newStatus;

        // Set the status of all the input adapters within the 
        // module depending on the enqueue status

        if(newStatus.equals(StreamStatus.DISABLED)) {

            // Every operator of the input adapter type is passed on for shutdown.
            changeOperatorsEnqueueDequeueStatus(newStatus, 
                                                getMetaData().getOperatorInfoForType(JavaOperatorTypes.INPUT_ADAPTER.toString(), true));
        }
    }

    /**
     * Retrieves the dequeue status for the runtime module
     * 
     * @return the dequeue status
     */
    @Override
    public StreamStatus getDequeueStatus() {

        return dequeueStatus;
    }

    /**
     * Sets the stream status for the runtime module level.  If set to disable,
     * then all output adapters receiving at that level will be disabled
     * (dequeue disable).
     * 
     * 
     * @param newStatus - The state to change the module
     * @throws StreamBaseException
     */
    public void setDequeueStatus(StreamStatus newStatus) throws StreamBaseException {

        // Stored before the output queues are notified, so they read the new status when they
        // check it.
        this.dequeueStatus = newStatus;

        if (newStatus.equals(StreamStatus.DISABLED)) {

            // Have output queues check dequeue status so that unused 
            // tuples are not added to persistent queues

            notifyAllOutputQueues();

            // Set the status of all the output adapters within the module
            // based on the dequeue status

            changeOperatorsEnqueueDequeueStatus(newStatus,
                                                getMetaData().getOperatorInfoForType(JavaOperatorTypes.OUTPUT_ADAPTER.toString(), true));
        }
    }

    /**
     * Since input adapters are feeding data into a module, they can be 
     * enqueue disabled or enabled. Output adapters read data from a module 
     * queue and are thus dequeue disabled or enabled.
     *
     * @param newStatus See {@link StreamStatus}.
     * @throws StreamBaseListException
     */
    private void changeOperatorsEnqueueDequeueStatus(final StreamStatus newStatus,
                                                     final Collection<Module.OperatorInfo> operators) throws StreamBaseListException {

        // Failures for individual operators are collected, so one failure does not stop the others
        // being handled. They are then thrown together as one StreamBaseListException.
        final ArrayList<StreamBaseException> exceptions = new ArrayList<>();
        Msg.debug("setOperatorStatus: {0}: {1}", 
                  new Object[] {newStatus,
                  operators});
        for (final Module.OperatorInfo op : operators) {
            try {
                // A missing module, a missing Java operator, or an empty result from
                // shutdownOperator each become a NoSuchComponentException for that operator path.
                final Module m = getContainingModule(op.getPath());
                if (m == null) {
                    throw new NoSuchComponentException(NoSuchComponentException.MODULE,
                                                       op.getPath());
                }
                final OperatorCaretakerImpl caretaker = m.getJavaOperator(op.getPath().getLastComponent());
                if (caretaker == null) {
                    throw new NoSuchComponentException(NoSuchComponentException.OPERATOR,
                                                       op.getPath());
                }
                // Both setters call this only with DISABLED, so the RuntimeException branch is not
                // reached through them.
                if (StreamStatus.DISABLED == newStatus || StreamStatus.DROP_TUPLES == newStatus) {
                    if(!m.shutdownOperator(op.getPath().getLastComponent(), false).isPresent()) {
                        throw new NoSuchComponentException(NoSuchComponentException.OPERATOR,
                                                           op.getPath());
                    }
                } else {
                    throw new RuntimeException("Unexpected new stream status " + newStatus);
                }
            } catch (StreamBaseException e) {
                Msg.debug(e);
                exceptions.add(e);
            }
        }
        // Throws only when at least one operator failed, with every failure attached.
        if (exceptions.size() > 0) {
            throw new StreamBaseListException(
                                              Msg.format("Exceptions while setting status to: {0}", 
                                                         newStatus),
                                              exceptions);
        }
    }

    /**
     * Tracing is not supported; always returns false.
     */
    public boolean traceEnabled() {
        return false;
    }

    public ContainerProfileStats getProfileInfo() {
        // Null until initMainImpl completes successfully.
        return profileInfo;
    }

    @Override
    public MemoryStats getMemoryStats() {
        // Memory stats are shared across containers through the system module.
        return systemModule.getMemoryStats();
    }

    public <T extends StatsReporter> void forEachStatsReporter(Class<T> statType, Functor<T,Void> f) throws Exception {
        // Each parallel module's lock is held while f runs on its reporters, so f executes under
        // that lock. An exception from f releases the lock and skips the remaining modules.
        for(ParallelModule pm : getAllParallelModules()) {
            Lock l = pm.getLock();
            //getting the statsReporters list has to be done with the lock held.
            l.lock();
            try {
                for(T t : pm.getStatsReporters(statType)) {
                    f.run(t);
                }
            } finally {
                l.unlock();
            }
        }
    }

    public SharedObjectManager getSharedObjectManager() {
        // All callers share the same manager instance, whose state lives as long as this module.
        return this.operatorSharedObjectManager;
    }
    
    public void describe(StringBuilder d) {
        // Writes only the shared-object section, and writes nothing when no shared objects are
        // registered.
        this.operatorSharedObjectManager.describe(d);
    }
    
    QueuedTargetHandler getQueuedTargetHandler() {
        // Package-level access to the handler whose targets initMainImpl resolves between its
        // first and second passes.
        return queuedTargetHandler;
    }
    
    @Override
    public TimeServiceInternal getTimeService() {
        // Without a container, as for a module built by the short instantiate overload, the
        // default time service is used.
        if (getContainer() == null) {
            return TimeServiceType.getDefaultTimeService();
        } else {
            return getContainer().getTimeService();
        }

    }
}
