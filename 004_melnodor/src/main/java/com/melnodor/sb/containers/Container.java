package com.melnodor.sb.containers;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.CompilationInfo;
import com.melnodor.sb.runtime.MainModule;
import com.melnodor.sb.runtime.ModuleRunnable;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.runtime.TimeServiceInternal;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

/**
 * One application loaded into the server: the generated main module class, the class loader it
 * came from and the module instance currently running it. Containers are made by
 * {@link ContainerManager#newContainer}; the module is instantiated there and again on
 * {@link #reset()}, and runs through {@link #init()}, {@link #start()}, {@link #suspend()},
 * {@link #resume()} and {@link #stop()}.
 */
public class Container {

    /**
     * Coercion used for container connections and transformers between schemas: the source may
     * have more fields than the destination.
     */
    public static final Set<SchemaUtil.CoercionOptions> SUPER_OPTION =
        Collections.unmodifiableSet(EnumSet.of(SchemaUtil.CoercionOptions.SUPERSET));

    /** Name of the container holding the system module. */
    public static final String SYSTEM_CONTAINER_NAME = "system";

    /**
     * Whether tuples may enter (enqueue) or leave (dequeue) a container.
     */
    public enum StreamStatus {
        ENABLED,
        DISABLED,
        /** Tuples are accepted and thrown away. */
        DROP_TUPLES;

        /**
         * Parses a status as written in deploy files and sbadmin options: the enum name in any case,
         * with '-' for '_' ("drop-tuples"), or "enable"/"disable"/"drop".
         *
         * @throws ContainerException for any other text
         */
        public static StreamStatus getStatus(String status) throws ContainerException {
            if (status == null) {
                throw new ContainerException("Missing stream status");
            }
            String s = status.trim().toUpperCase(Locale.ROOT).replace('-', '_');
            switch (s) {
            case "ENABLED":
            case "ENABLE":
                return ENABLED;
            case "DISABLED":
            case "DISABLE":
                return DISABLED;
            case "DROP_TUPLES":
            case "DROPTUPLES":
            case "DROP":
                return DROP_TUPLES;
            default:
                throw new ContainerException(Msg.format(
                    "Invalid stream status \"{0}\": expected ENABLED, DISABLED or DROP_TUPLES", status));
            }
        }
    }

    /**
     * How a container came to be, besides being added by a user.
     */
    public enum ContainerType {
        /** Added by an operator of another container (e.g. a container operator). */
        CHILD,
        /** Added by the server itself, e.g. the high-availability container. */
        SYSTEM_GENERATED
    }

    private final ContainerManager manager;
    private final String name;
    private final ClassLoader classLoader;
    private final Class<? extends MainModule> mainClass;
    private final CompilationInfo compilationInfo;
    private final Set<ContainerConnection> connections;
    private final EnumSet<ContainerType> types;
    private final String datadir;
    private final OperatorResourceResolver operatorResourceResolver;
    private final boolean systemContainer;
    /** Run once when the container is removed, to release its class loader. */
    private final Runnable closer;

    private volatile StreamStatus enqueueStatus;
    private volatile StreamStatus dequeueStatus;
    private volatile TraceOptions traceOptions;
    private volatile MainModule module;
    /** The archive the container was made from, see {@link #getArchive()}. */
    private volatile SBARGenerator.SBAR sbar;
    /** eval() transformers between argument schemas, see {@link #getCachedFieldTransformer}. */
    private final ConcurrentHashMap<String, Optional<FieldTransformer>> fieldTransformers =
        new ConcurrentHashMap<String, Optional<FieldTransformer>>();

    /**
     * Instantiates the module of the given main class. The class must have been loaded by
     * {@code classLoader}.
     */
    Container(ContainerManager manager, String name, ClassLoader classLoader,
              Class<? extends MainModule> mainClass, CompilationInfo compilationInfo,
              Set<ContainerConnection> connections, StreamStatus enqueueStatus,
              StreamStatus dequeueStatus, EnumSet<ContainerType> types, String datadir,
              TraceOptions traceOptions, OperatorResourceResolver operatorResourceResolver,
              boolean systemContainer, Runnable closer) throws ContainerException {
        this.manager = manager;
        this.name = name;
        this.classLoader = classLoader;
        this.mainClass = mainClass;
        this.compilationInfo = compilationInfo;
        this.connections = connections == null ? Collections.<ContainerConnection>emptySet()
            : Collections.unmodifiableSet(new LinkedHashSet<>(connections));
        this.enqueueStatus = enqueueStatus == null ? StreamStatus.ENABLED : enqueueStatus;
        this.dequeueStatus = dequeueStatus == null ? StreamStatus.ENABLED : dequeueStatus;
        this.types = types == null ? EnumSet.noneOf(ContainerType.class) : EnumSet.copyOf(types);
        this.datadir = datadir;
        this.traceOptions = traceOptions == null ? new TraceOptions(false) : traceOptions;
        this.operatorResourceResolver = operatorResourceResolver;
        this.systemContainer = systemContainer;
        this.closer = closer;
        this.module = instantiate();
    }

    private MainModule instantiate() throws ContainerException {
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        t.setContextClassLoader(classLoader);
        try {
            MainModule m = MainModule.instantiate(name, mainClass, manager.getEnv(), this,
                                                  enqueueStatus, dequeueStatus);
            if (traceOptions.traceOn == TraceOptions.Status.TRUE) {
                applyTracing(m, traceOptions);
            }
            return m;
        } catch (ContainerException e) {
            throw e;
        } catch (StreamBaseException e) {
            throw new ContainerException(Msg.format("Container {0}: cannot instantiate {1}: {2}",
                                                    name, mainClass.getName(), e.getMessage()), e);
        } catch (RuntimeException | LinkageError e) {
            throw new ContainerException(Msg.format("Container {0}: cannot instantiate {1}: {2}",
                                                    name, mainClass.getName(), e), e);
        } finally {
            t.setContextClassLoader(old);
        }
    }

    private static void applyTracing(MainModule m, TraceOptions options) {
        for (ParallelModule pm : m.getAllParallelModules()) {
            try {
                pm.modifyRuntimeTracing(options);
            } catch (StreamBaseException e) {
                Msg.warn("{0}: {1}", pm.getPath(), e.getMessage());
            }
        }
    }

    /**
     * Reads the compilation info from the manifest of an application archive (.sbar/.jar).
     *
     * @throws ContainerException if the file is not a readable archive of a compiled application
     */
    public static CompilationInfo readCompilationInfo(File archive) throws ContainerException {
        try (JarFile jar = new JarFile(archive)) {
            return new CompilationInfo(jar.getManifest(), archive.getPath());
        } catch (IOException e) {
            throw new ContainerException(Msg.format("Cannot read {0} as an application archive: {1}",
                                                    archive, e.getMessage()), e);
        } catch (ContainerException e) {
            throw e;
        } catch (StreamBaseException e) {
            throw new ContainerException(e.getMessage(), e);
        }
    }

    /**
     * Reads the compilation info from the manifest of an application archive held in memory.
     *
     * @throws ContainerException if the bytes are not an archive of a compiled application
     */
    public static CompilationInfo readCompilationInfo(byte[] archive) throws ContainerException {
        try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(archive))) {
            return new CompilationInfo(in.getManifest(), "(archive bytes)");
        } catch (IOException e) {
            throw new ContainerException("Cannot read the bytes as an application archive: " + e.getMessage(), e);
        } catch (ContainerException e) {
            throw e;
        } catch (StreamBaseException e) {
            throw new ContainerException(e.getMessage(), e);
        }
    }

    public String getName() {
        return name;
    }

    public ContainerManager getContainerManager() {
        return manager;
    }

    public CompilationInfo getCompilationInfo() {
        return compilationInfo;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    void setSBAR(SBARGenerator.SBAR sbar) {
        this.sbar = sbar;
    }

    /** The application archive the container was made from, as sbadmin saveContainer writes it. */
    public byte[] getArchive() throws StreamBaseException {
        return sbar.getArchive();
    }

    /**
     * The module currently running this container's application.
     *
     * @throws ContainerNotStartedException if the container has been removed
     */
    public MainModule getModule() throws ContainerNotStartedException {
        MainModule m = module;
        if (m == null) {
            throw new ContainerNotStartedException(name);
        }
        return m;
    }

    /**
     * Runs the module's init phases (connecting queues and operators) unless already done. A
     * stopped container is reset (given a fresh module) first, as {@link #start()} does, so that
     * subscribers attached between init and start act on the module that will run.
     */
    public synchronized void init() throws StreamBaseException {
        if (getModule().isStopped()) {
            reset();
        }
        final MainModule m = getModule();
        withContextLoader(() -> m.initMain());
    }

    /**
     * Starts the module; a stopped container is reset (given a fresh module) first, and a suspended
     * one resumed.
     */
    public synchronized void start() throws StreamBaseException {
        MainModule m = getModule();
        if (m.isStopped()) {
            reset();
            m = getModule();
        }
        final MainModule mod = m;
        if (mod.neverStarted()) {
            withContextLoader(() -> mod.startMain());
        } else if (mod.isSuspended()) {
            withContextLoader(() -> mod.resumeMain());
        }
        getContainerManager().updateProfileInfo();
        Msg.debug("Container {0} started", name);
    }

    /**
     * Stops the module. Stopping a container that never started or is stopped already does
     * nothing.
     */
    public synchronized void stop() throws StreamBaseException {
        MainModule m = module;
        if (m == null || m.isStopped()) {
            return;
        }
        try {
            m.stopMain();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ContainerException(Msg.format("Interrupted while stopping container {0}", name), e);
        }
        getContainerManager().updateProfileInfo();
        Msg.debug("Container {0} stopped", name);
    }

    public synchronized void suspend() throws StreamBaseException {
        final MainModule m = getModule();
        withContextLoader(() -> m.suspendMain());
    }

    public synchronized void resume() throws StreamBaseException {
        final MainModule m = getModule();
        withContextLoader(() -> m.resumeMain());
    }

    /**
     * Waits until every tuple enqueued so far has been processed.
     */
    public void drain() throws InterruptedException, ContainerNotStartedException {
        getModule().drain();
    }

    /**
     * Stops the module (if running) and replaces it with a fresh, not yet initialized instance of
     * the same application. Connections declared by the application are wired again; connections
     * registered from outside must be registered again by the caller.
     */
    public synchronized void reset() throws StreamBaseException {
        stop();
        manager.unwireContainer(this);
        module = instantiate();
        manager.rewireContainer(this);
    }

    /**
     * Stops the container and drops its module and class loader. Called once, on removal.
     */
    synchronized void close() {
        try {
            stop();
        } catch (StreamBaseException e) {
            Msg.warn("Error stopping container {0}: {1}", name, e.getMessage());
        }
        module = null;
        if (closer != null) {
            closer.run();
        }
    }

    public boolean isStarted() {
        MainModule m = module;
        return m != null && m.isStarted();
    }

    public StreamStatus getEnqueueStatus() {
        MainModule m = module;
        return m == null ? enqueueStatus : m.getEnqueueStatus();
    }

    public StreamStatus getDequeueStatus() {
        MainModule m = module;
        return m == null ? dequeueStatus : m.getDequeueStatus();
    }

    public void setEnqueueStatus(StreamStatus status) throws StreamBaseException {
        enqueueStatus = status;
        MainModule m = module;
        if (m != null) {
            m.setEnqueueStatus(status);
        }
    }

    public void setDequeueStatus(StreamStatus status) throws StreamBaseException {
        dequeueStatus = status;
        MainModule m = module;
        if (m != null) {
            m.setDequeueStatus(status);
        }
    }

    /** Sets the enqueue status from its text (see {@link StreamStatus#getStatus(String)}). */
    public void setEnqueueStatus(String status) throws StreamBaseException {
        setEnqueueStatus(StreamStatus.getStatus(status));
    }

    /** Sets the dequeue status from its text (see {@link StreamStatus#getStatus(String)}). */
    public void setDequeueStatus(String status) throws StreamBaseException {
        setDequeueStatus(StreamStatus.getStatus(status));
    }

    public boolean isSystemContainer() {
        return systemContainer;
    }

    public boolean isChildContainer() {
        return types.contains(ContainerType.CHILD);
    }

    public EnumSet<ContainerType> getContainerTypes() {
        return EnumSet.copyOf(types);
    }

    /** Connections given when the container was added. */
    public Set<ContainerConnection> getContainerConnections() {
        return connections;
    }

    public String getDatadir() {
        return datadir;
    }

    public OperatorResourceResolver getOperatorResourceResolver() {
        return operatorResourceResolver;
    }

    public TimeServiceInternal getTimeService() {
        return manager.getTimeService();
    }

    public TraceOptions getTraceOptions() {
        return traceOptions;
    }

    /**
     * Changes tuple tracing of every parallel region of the running module. Each region changes
     * its trace file on its own thread when it is running, right away otherwise.
     */
    public void modifyRuntimeTracing(final TraceOptions options) throws StreamBaseException {
        traceOptions = options;
        for (final ParallelModule pm : getModule().getAllParallelModules()) {
            if (pm.isStarted()) {
                pm.schedule(new ModuleRunnable() {
                    @Override
                    public void run() throws EvalException {
                        try {
                            pm.modifyRuntimeTracing(options);
                        } catch (StreamBaseException e) {
                            throw new EvalException(e);
                        }
                    }
                });
            } else {
                pm.modifyRuntimeTracing(options);
            }
        }
    }

    /** Text of the cached expression evaluators of every module of this container. */
    public String getAllEvalCachesContent() throws ContainerNotStartedException {
        StringBuilder sb = new StringBuilder();
        for (com.melnodor.sb.runtime.Module m : getModule().getAllModules()) {
            String content = m.getCachedExprEvaluatorsStringRep();
            if (content != null && !content.isEmpty()) {
                sb.append(m.getPath()).append(": ").append(content).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Drops the cached expression evaluators of every module.
     *
     * @return which modules had evaluators cached, one path a line
     */
    public String clearCacheContent() throws ContainerNotStartedException {
        StringBuilder sb = new StringBuilder();
        for (com.melnodor.sb.runtime.Module m : getModule().getAllModules()) {
            if (m.clearCachedExprEvaluators()) {
                sb.append("Cleared ").append(m.getPath()).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * The transformer that copies an eval() argument data class of schema {@code from} into one of
     * schema {@code to}, the input schema an evaluator was compiled for (only the evaluator's
     * required fields are needed); null when none is needed. Made once per pair of schemas and
     * required fields.
     */
    public FieldTransformer getCachedFieldTransformer(Set<String> requiredFields, Schema from, Schema to) {
        String key = from.getHashString() + '_' + to.getHashString() + '_' + requiredFields;
        return fieldTransformers.computeIfAbsent(key,
            k -> Optional.ofNullable(DataClassFactories.getFieldTransformer(from, to, requiredFields))).orElse(null);
    }

    /** The field mappers cached by the capture managers of the container's modules. */
    public String getMappersCache() throws ContainerNotStartedException {
        StringBuilder sb = new StringBuilder();
        java.util.Set<com.melnodor.sb.runtime.CaptureManager> seen =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<com.melnodor.sb.runtime.CaptureManager, Boolean>());
        for (com.melnodor.sb.runtime.Module m : getModule().getAllModules()) {
            com.melnodor.sb.runtime.CaptureManager cm = m.getCaptureManager();
            if (cm != null && seen.add(cm)) {
                String rep = cm.getMappersCacheStringRep();
                if (!rep.isEmpty()) {
                    sb.append(m.getPath()).append(":\n").append(rep);
                }
            }
        }
        return sb.toString();
    }

    private interface ModuleTask {
        void run() throws StreamBaseException;
    }

    /**
     * Operators and generated code look classes up through the context class loader, so module
     * life-cycle calls run with this container's loader.
     */
    private void withContextLoader(ModuleTask task) throws StreamBaseException {
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        t.setContextClassLoader(classLoader);
        try {
            task.run();
        } finally {
            t.setContextClassLoader(old);
        }
    }

    @Override
    public String toString() {
        MainModule m = module;
        return "Container[" + name + ", " + (m == null ? "removed" : m.getState().toString()) + ", "
            + (compilationInfo == null ? mainClass.getName() : compilationInfo.getSource()) + "]";
    }
}
