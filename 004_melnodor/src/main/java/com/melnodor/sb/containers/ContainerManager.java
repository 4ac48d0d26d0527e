package com.melnodor.sb.containers;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.appgen.AppGenerationException;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.codegen.CGCompiler;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.CompilationInfo;
import com.melnodor.sb.runtime.MainModule;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.MultipleModuleResolver;
import com.melnodor.sb.runtime.NoSuchComponentException;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.ProfileThread;
import com.melnodor.sb.runtime.ResourcePathResolver;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.runtime.SystemModule;
import com.melnodor.sb.runtime.TimeServiceInternal;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.TimeServiceType;
import com.melnodor.sb.runtime.dtm.notifiers.RemoteNodeState;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.regex.Pattern;

/**
 * The containers of one server: the system container, made from the system SBAR when the manager
 * is created, and the application containers added and removed while the server runs, with the
 * connections between their streams.
 */
public class ContainerManager implements ContainerResolver {

    private static final long serialVersionUID = -4631009786720981352L;

    /** Name of the container an unqualified path refers to. */
    public static final String DEFAULT_CONTAINER = "default";

    /** Main class of the system application precompiled into the server. */
    public static final String PREBUILT_SYSTEM_CLASS = "sb._system_.system";

    private static final Pattern CONTAINER_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * Work done while a container is removed, after it is found and before it is stopped.
     */
    public interface Task {
        void run(String containerName) throws ContainerException;
    }

    /**
     * The filter of a container connection.
     */
    public interface ConnectionPredicate {
        boolean evaluate(DataClassBase dc) throws EvalException;
    }

    private final transient RuntimeEnv env;
    private final ContainerMapManager containers = new ContainerMapManager();
    /** Every connection registered or declared, wired or waiting for its other end. */
    private final transient Set<ContainerConnection> connections = new LinkedHashSet<>();
    private volatile transient TimeServiceInternal timeService = TimeServiceType.getDefaultTimeService();
    private volatile boolean shutdown;
    /** Samples what the modules of the started containers run, for their profile statistics. */
    private final transient ProfileThread profiler;
    private transient File jarParentDirectory;

    /**
     * Creates the manager and its system container.
     */
    public ContainerManager(RuntimeEnv env, SBARGenerator.SBAR systemSBAR) throws StreamBaseException {
        this.env = env;
        profiler = new ProfileThread(env);
        profiler.setDaemon(true);
        profiler.start();
        if (systemSBAR != null) {
            SBARContainerDescriptor d = new SBARContainerDescriptor(Container.SYSTEM_CONTAINER_NAME, systemSBAR,
                                                                    Location.NOWHERE, "system");
            Container c = systemSBAR.createContainer(this, d, env.getOperatorResourceResolver());
            c.setSBAR(systemSBAR);
            containers.addContainerToMap(c);
        }
    }

    /**
     * The SBAR of the system application: the one precompiled into the server.
     */
    public static SBARGenerator.SBAR createSystemSBAR(RuntimeEnv env) throws StreamBaseException {
        if (!com.melnodor.sb.runtime.SystemApp.canUsePrebuiltSystemAppFile(env)) {
            Msg.debug("System application: stats or error schema differ from the prebuilt system module; using it anyway");
        }
        return new ClassPathSBAR(PREBUILT_SYSTEM_CLASS, ContainerManager.class.getClassLoader());
    }

    public RuntimeEnv getEnv() {
        return env;
    }

    public TimeServiceInternal getTimeService() {
        return timeService;
    }

    public void setTimeService(TimeServiceInternal timeService) {
        this.timeService = timeService == null ? TimeServiceType.getDefaultTimeService() : timeService;
    }

    // ---------------------------------------------------------------- lookup

    @Override
    public Container getContainer(String name) throws NonExistentContainerException {
        Container c = containers.get().get(name);
        if (c == null) {
            throw new NonExistentContainerException(Msg.format("Container {0} does not exist", name));
        }
        return c;
    }

    @Override
    public Container getSystemContainer() throws NonExistentContainerException {
        return getContainer(Container.SYSTEM_CONTAINER_NAME);
    }

    /** All containers, the system container first, in the order they were added. */
    @Override
    public Collection<Container> containers() {
        return containers.get().values();
    }

    @Override
    public int getContainerCount() {
        return containers.get().size();
    }

    public boolean containerExists(String name) {
        return containers.get().containsKey(name);
    }

    /**
     * The module at a path whose first component is a container, e.g. "default" or
     * "default.sub".
     *
     * @throws StreamBaseException if the container or module does not exist
     */
    public Module getModule(Path path) throws StreamBaseException {
        Container c = getContainer(path.getFirstComponent());
        Module m = c.getModule().getModule(path);
        if (m == null) {
            throw new NoSuchComponentException(NoSuchComponentException.MODULE, path);
        }
        return m;
    }

    /** The module that holds the entity at the given full path. */
    public Module getContainingModule(Path entity) throws StreamBaseException {
        return getModule(entity.getAllButLastComponent());
    }

    public StreamInfo getStreamInfo(Path stream, CaptureTransformStrategy strategy) throws StreamBaseException {
        if (stream.getNumComponents() < 2) {
            stream = stream.prependParent(DEFAULT_CONTAINER);
        }
        // null for a stream the container lacks (or cannot give with this strategy): callers
        // (StreamBaseNode, the embedded server) turn it into their own error
        return getContainer(stream.getFirstComponent()).getModule().getMetaData().getStream(stream, strategy);
    }

    public StreamInfo getStreamInfoForHash(byte[] hash) throws NoSuchComponentException {
        return containers.getStreamInfoForHash(hash);
    }

    // ---------------------------------------------------------------- adding and removing

    /**
     * Creates the container the descriptor describes and adds it, with its connections. The
     * container is not started.
     */
    public Container addContainer(ContainerDescriptor descriptor, ModuleResolver resolver,
                                  OperatorResourceResolver opResolver, ProgressMonitorWithWarnings monitor)
        throws StreamBaseException {
        if (shutdown) {
            throw new ContainerException("The server is shutting down");
        }
        String name = descriptor.getContainerName();
        checkContainerName(name);
        if (containerExists(name)) {
            throw new ContainerExistsException(Msg.format("Container {0} already exists", name));
        }
        if (resolver == null) {
            resolver = new ResourcePathResolver();
        }
        if (monitor == null) {
            monitor = ProgressMonitorWithWarnings.nullMonitor();
        }
        Container c;
        try {
            c = descriptor.createContainer(this, resolver, opResolver, monitor);
        } catch (TypecheckException | AppGenerationException e) {
            throw new ContainerException(Msg.format("Container {0}: {1}", name, e.getMessage()), e);
        }
        boolean paramsOk = false;
        try {
            descriptor.checkContainerParams(c);
            paramsOk = true;
        } finally {
            if (!paramsOk) {
                c.close();
            }
        }
        synchronized (this) {
            if (containerExists(name)) {
                c.close();
                throw new ContainerExistsException(Msg.format("Container {0} already exists", name));
            }
            containers.addContainerToMap(c);
        }
        try {
            for (ContainerConnection conn : descriptor.getContainerConnections()) {
                addConnection(conn, true);
            }
            declareApplicationConnections(c);
            wirePending(name);
        } catch (StreamBaseException e) {
            removeContainer(name, null);
            throw e;
        }
        Msg.debug("Added container {0}", c);
        return c;
    }

    private static void checkContainerName(String name) throws ContainerException {
        if (Util.isEmpty(name) || !CONTAINER_NAME.matcher(name).matches()) {
            throw new ContainerException(Msg.format("Invalid container name \"{0}\"", name));
        }
        if (Container.SYSTEM_CONTAINER_NAME.equals(name)) {
            throw new ContainerException(Msg.format("Container name \"{0}\" is reserved", name));
        }
    }

    /**
     * Creates a container for the application in an archive (.sbar/.jar).
     */
    public Container newContainer(String name, File jar, JarClassLoader.IsTemp isTemp,
                                  Set<ContainerConnection> conns, Container.StreamStatus enqueue,
                                  Container.StreamStatus dequeue, EnumSet<Container.ContainerType> types,
                                  String datadir, TraceOptions trace, OperatorResourceResolver opResolver)
        throws ContainerException {
        CompilationInfo info = Container.readCompilationInfo(jar);
        final JarClassLoader loader = new JarClassLoader(containerParentLoader(), "Container " + name);
        try {
            loader.addToClassPath(jar, isTemp);
        } catch (IOException e) {
            throw new ContainerException(Msg.format("Container {0}: cannot read {1}: {2}", name, jar, e.getMessage()), e);
        }
        BinDirManager.getManager().loadJarOrDirectoryForContainer(jar);
        final boolean delete = isTemp == JarClassLoader.IsTemp.TEMPORARY;
        return newContainer(name, loader, info.getMainClass(), info, conns, enqueue, dequeue, types, datadir,
                            trace, opResolver, () -> loader.closeAll(delete));
    }

    /**
     * Creates a container for an application compiled in memory.
     */
    public Container newContainer(String name, CGCompiler.InMemoryClassDefs classes,
                                  Set<ContainerConnection> conns, Container.StreamStatus enqueue,
                                  Container.StreamStatus dequeue, EnumSet<Container.ContainerType> types,
                                  String datadir, TraceOptions trace, OperatorResourceResolver opResolver)
        throws ContainerException {
        CompilationInfo info = classes.getCompilationInfo();
        final JarClassLoader loader = classes.newClassLoader(containerParentLoader());
        return newContainer(name, loader, info.getMainClass(), info, conns, enqueue, dequeue, types, datadir,
                            trace, opResolver, () -> loader.closeAll(false));
    }

    /**
     * Creates a container whose main class is loaded by the given class loader. The system
     * container is the one whose main class is a {@link SystemModule}.
     */
    public Container newContainer(String name, ClassLoader loader, String mainClassName, CompilationInfo info,
                                  Set<ContainerConnection> conns, Container.StreamStatus enqueue,
                                  Container.StreamStatus dequeue, EnumSet<Container.ContainerType> types,
                                  String datadir, TraceOptions trace, OperatorResourceResolver opResolver,
                                  Runnable closer) throws ContainerException {
        if (Util.isEmpty(mainClassName)) {
            throw new ContainerException(Msg.format("Container {0}: the application names no main class", name));
        }
        Class<? extends MainModule> mainClass;
        try {
            mainClass = Class.forName(mainClassName, true, loader).asSubclass(MainModule.class);
        } catch (ClassNotFoundException | LinkageError | ClassCastException e) {
            if (closer != null) {
                closer.run();
            }
            throw new ContainerException(Msg.format("Container {0}: cannot load main class {1}: {2}",
                                                    name, mainClassName, e), e);
        }
        boolean system = SystemModule.class.isAssignableFrom(mainClass);
        if (!system && !containerExists(Container.SYSTEM_CONTAINER_NAME)) {
            if (closer != null) {
                closer.run();
            }
            throw new ContainerException(Msg.format("Container {0}: the system container must exist first", name));
        }
        try {
            return new Container(this, name, loader, mainClass, info, conns, enqueue, dequeue, types, datadir,
                                 trace, opResolver == null ? env.getOperatorResourceResolver() : opResolver,
                                 system, closer);
        } catch (ContainerException e) {
            if (closer != null) {
                closer.run();
            }
            throw e;
        }
    }

    /**
     * Generated classes load the shared data classes through the code-generation cache, so every
     * container's loader has its loader as parent: containers then share data class types.
     */
    private static ClassLoader containerParentLoader() {
        return BinDirManager.getManager().getClassLoader();
    }

    /**
     * Stops and removes a container, with the connections to and from it.
     *
     * @param task run first, e.g. to close the dequeuers of the container; may be null
     */
    public void removeContainer(String name, Task task) throws StreamBaseException {
        if (Container.SYSTEM_CONTAINER_NAME.equals(name)) {
            throw new ContainerException("The system container cannot be removed");
        }
        Container c = getContainer(name);
        if (task != null) {
            task.run(name);
        }
        synchronized (connections) {
            for (ContainerConnection conn : new ArrayList<>(connections)) {
                if (name.equals(conn.getSourceContainer()) || name.equals(conn.getDestContainer())) {
                    conn.unwire();
                    connections.remove(conn);
                }
            }
        }
        try {
            c.stop();
        } finally {
            containers.removeContainerFromMap(name);
            c.close();
        }
        Msg.debug("Removed container {0}", name);
    }

    /** Where archives of containers are kept while the containers run. */
    public synchronized File getJarParentDirectory() {
        if (jarParentDirectory == null) {
            jarParentDirectory = Util.createTempDirectory(".sbar-XXXXXXXX");
            jarParentDirectory.deleteOnExit();
        }
        return jarParentDirectory;
    }

    /** A new file name under {@link #getJarParentDirectory()} for an archive of a container. */
    public File createSBARFileName(String containerName) {
        String base = new File(containerName).getName().replaceAll("[^A-Za-z0-9_.-]", "_");
        return new File(getJarParentDirectory(), base + "." + Util.nextTmpFileCounter() + ".sbar");
    }

    // ---------------------------------------------------------------- running

    /**
     * Starts the system container, then every other container except those named.
     */
    public void startContainers(Set<String> exceptThese) throws StreamBaseException {
        getSystemContainer().start();
        for (Container c : containers()) {
            if (!c.isSystemContainer() && (exceptThese == null || !exceptThese.contains(c.getName()))) {
                c.start();
            }
        }
    }

    /**
     * Stops the application containers, last added first, then the system container. Every
     * container is stopped even if some fail; the first failure is thrown at the end.
     */
    public void stopContainers() throws StreamBaseException {
        List<Container> all = new ArrayList<>(containers());
        Collections.reverse(all);
        StreamBaseException first = null;
        Container system = null;
        for (Container c : all) {
            if (c.isSystemContainer()) {
                system = c;
                continue;
            }
            try {
                c.stop();
            } catch (StreamBaseException e) {
                Msg.warn("Error stopping container {0}: {1}", c.getName(), e.getMessage());
                if (first == null) {
                    first = e;
                }
            }
        }
        if (system != null) {
            system.stop();
        }
        if (first != null) {
            throw first;
        }
    }

    /** Waits until every application container has processed the tuples enqueued so far. */
    public void drainContainers() throws InterruptedException, StreamBaseException {
        for (Container c : containers()) {
            if (!c.isSystemContainer() && c.isStarted()) {
                c.drain();
            }
        }
    }

    /**
     * Stops every container and drops them all. After this the manager takes no new containers.
     *
     * @param closeClassLoader whether to release the class loaders (and temporary archives) of
     *            the containers
     */
    public void shutdown(boolean closeClassLoader) {
        shutdown = true;
        try {
            stopContainers();
        } catch (StreamBaseException e) {
            Msg.warn("Error stopping containers: {0}", e.getMessage());
        }
        profiler.done();
        synchronized (connections) {
            for (ContainerConnection conn : connections) {
                conn.unwire();
            }
            connections.clear();
        }
        if (closeClassLoader) {
            for (Container c : containers()) {
                c.close();
            }
        }
        containers.clear();
    }

    public boolean isShutdown() {
        return shutdown;
    }

    /** Gives the profiler the modules of the containers that are started (and not stopped). */
    void updateProfileInfo() {
        List<MainModule.ContainerProfileStats> infos = new ArrayList<>();
        for (Container c : containers()) {
            try {
                MainModule m = c.getModule();
                if (!m.neverStarted() && !m.isStopped() && m.getProfileInfo() != null) {
                    infos.add(m.getProfileInfo());
                }
            } catch (ContainerNotStartedException e) {
                // no module: nothing to sample
            }
        }
        profiler.setProfileInfo(infos.toArray(new MainModule.ContainerProfileStats[infos.size()]));
    }

    /**
     * Runs a task while no module of any container runs: the task holds the lock of every
     * parallel region. With {@code stopLoopingBoxes} operators that loop on their own are asked to
     * give their lock up meanwhile.
     */
    public void runExclusiveTask(Runnable task, boolean stopLoopingBoxes) {
        List<Object> locks = new ArrayList<>();
        for (Container c : containers()) {
            try {
                MainModule m = c.getModule();
                if (!m.isStopped()) {
                    locks.addAll(m.getExclusiveObjectLocks());
                }
            } catch (ContainerNotStartedException e) {
                // removed meanwhile
            }
        }
        if (stopLoopingBoxes) {
            env.setStopAndScheduleLoopingBoxes(true);
        }
        try {
            runLocked(locks, 0, task);
        } finally {
            if (stopLoopingBoxes) {
                env.setStopAndScheduleLoopingBoxes(false);
            }
        }
    }

    private static void runLocked(List<Object> locks, int i, Runnable task) {
        if (i == locks.size()) {
            task.run();
            return;
        }
        Object o = locks.get(i);
        if (o instanceof Lock) {
            Lock l = (Lock) o;
            l.lock();
            try {
                runLocked(locks, i + 1, task);
            } finally {
                l.unlock();
            }
        } else {
            synchronized (o) {
                runLocked(locks, i + 1, task);
            }
        }
    }

    /**
     * Parses and typechecks an application without loading it.
     *
     * @param options {@link SBARGenerator#parseTypecheckOptions(String)}; with
     *            {@link SBARGenerator#TYPECHECK_GENERATE} Java code is generated too
     */
    public App typecheck(String appText, String filename, int options, ProgressMonitorWithWarnings monitor)
        throws StreamBaseException {
        AppParseContext ctxt = new AppParseContext(new MultipleModuleResolver(env.getModuleResolver(), new ResourcePathResolver()),
                                                   env.getTypecheckEnv(), env.getConfFile());
        ctxt.setIntermediateStreamDequeueEnabled(env.intermediateStreamDequeueEnabled());
        App app = App.create(new RunnableText(appText, filename), ctxt,
                             new ModuleParseContext(com.melnodor.sb.runtime.Flags.TOP_LEVEL),
                             monitor == null ? ProgressMonitorWithWarnings.nullMonitor() : monitor);
        if ((options & SBARGenerator.TYPECHECK_GENERATE) != 0) {
            new SBARGenerator(env, ctxt, new com.melnodor.sb.runtime.Params(), new com.melnodor.sb.runtime.Params(), 0)
                .generate(app, SBARGenerator.createClassName(filename, app), 0);
        }
        return app;
    }

    // ---------------------------------------------------------------- connections

    /**
     * Registers a connection and wires it now.
     *
     * @throws ContainerException if an end does not exist or the streams cannot be connected
     */
    public void registerAndStartContainerConnection(ContainerConnection conn) throws StreamBaseException {
        addConnection(conn, false);
    }

    /**
     * Adds a connection; an equal connection registered before is replaced. With
     * {@code allowPending} a connection whose other container does not exist yet is kept and wired
     * when that container is added.
     */
    private void addConnection(ContainerConnection conn, boolean allowPending) throws StreamBaseException {
        synchronized (connections) {
            for (ContainerConnection old : connections) {
                if (old.equals(conn)) {
                    old.unwire();
                    connections.remove(old);
                    break;
                }
            }
            if (allowPending && !endsExist(conn)) {
                connections.add(conn);
                Msg.debug("Container connection {0} waits for its containers", conn);
                return;
            }
            conn.wire(this);
            connections.add(conn);
        }
    }

    private boolean endsExist(ContainerConnection conn) {
        String s = conn.getSourceContainer();
        String d = conn.getDestContainer();
        return (s == null || containerExists(s)) && (d == null || containerExists(d));
    }

    /**
     * Removes a registered connection.
     *
     * @throws ContainerConnectionException if no equal connection is registered
     */
    public void removeContainerConnection(ContainerConnection conn) throws StreamBaseException {
        synchronized (connections) {
            for (ContainerConnection old : connections) {
                if (old.equals(conn)) {
                    old.unwire();
                    connections.remove(old);
                    return;
                }
            }
        }
        throw new ContainerConnectionException("No such container connection", conn);
    }

    /** Connections into the streams of a container. */
    public List<ContainerConnection> getUpstreamConnections(Container c) {
        List<ContainerConnection> ret = new ArrayList<>();
        synchronized (connections) {
            for (ContainerConnection conn : connections) {
                if (c.getName().equals(conn.getDestContainer())) {
                    ret.add(conn);
                }
            }
        }
        return ret;
    }

    /** Connections out of the streams of a container. */
    public List<ContainerConnection> getDownstreamConnections(Container c) {
        List<ContainerConnection> ret = new ArrayList<>();
        synchronized (connections) {
            for (ContainerConnection conn : connections) {
                if (c.getName().equals(conn.getSourceContainer())) {
                    ret.add(conn);
                }
            }
        }
        return ret;
    }

    /** The connections the container's application declares on its streams. */
    private void declareApplicationConnections(Container c) throws StreamBaseException {
        for (StreamInfo info : c.getModule().getMetaData().getStreams(true, CaptureTransformStrategy.FLATTEN)) {
            if (!Util.isEmpty(info.getConnection())) {
                info.checkIsContainerConnectable();
                addConnection(ContainerConnection.forStream(info), true);
            }
        }
    }

    /** Wires the waiting connections that involve the named container. */
    private void wirePending(String name) throws StreamBaseException {
        synchronized (connections) {
            for (ContainerConnection conn : connections) {
                if (!conn.isWired() && (name.equals(conn.getSourceContainer()) || name.equals(conn.getDestContainer()))
                    && endsExist(conn)) {
                    conn.wire(this);
                }
            }
        }
    }

    /** Called by {@link Container#reset()} before its module is replaced. */
    void unwireContainer(Container c) {
        synchronized (connections) {
            for (ContainerConnection conn : new ArrayList<>(connections)) {
                if (c.getName().equals(conn.getSourceContainer()) || c.getName().equals(conn.getDestContainer())) {
                    conn.unwire();
                    if (conn.isIntermediate()) {
                        connections.remove(conn);
                    }
                }
            }
        }
    }

    /** Called by {@link Container#reset()} with its new module: every connection is wired again. */
    void rewireContainer(Container c) throws StreamBaseException {
        declareApplicationConnections(c);
        synchronized (connections) {
            for (ContainerConnection conn : connections) {
                if (!conn.isWired() && (c.getName().equals(conn.getSourceContainer()) || c.getName().equals(conn.getDestContainer()))
                    && endsExist(conn)) {
                    try {
                        conn.wire(this);
                    } catch (ContainerException e) {
                        Msg.warn("Container connection {0} not restored: {1}", conn, e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Enqueues a tuple to a stream of the system container (error, control, ...), on the system
     * module's own thread.
     */
    public void systemEnqueue(Path stream, Tuple tuple) throws StreamBaseException {
        MainModule system = getSystemContainer().getModule();
        StreamInfo info = system.getMetaData().getStream(stream, CaptureTransformStrategy.FLATTEN);
        if (info == null) {
            throw new NoSuchComponentException(NoSuchComponentException.STREAM, stream);
        }
        if (system.isStopped()) {
            Msg.debug("System container stopped; dropped tuple for {0}: {1}", stream, tuple);
            return;
        }
        info.getEnqueuer().scheduleTuple(tuple);
    }

    // ---------------------------------------------------------------- operators

    /** The module of an operator given as container.module...operator (or operator of "default"). */
    private Module operatorModule(Path op) throws StreamBaseException {
        if (op.getNumComponents() < 2 || !containerExists(op.getFirstComponent())) {
            op = op.prependParent(DEFAULT_CONTAINER);
        }
        return getModule(op.getAllButLastComponent());
    }

    private static Path qualifiedOperator(String name, ContainerManager cm) {
        Path p = new Path(name);
        if (p.getNumComponents() < 2 || !cm.containerExists(p.getFirstComponent())) {
            p = p.prependParent(DEFAULT_CONTAINER);
        }
        return p;
    }

    private interface OperatorAction {
        Optional<String> apply(Module m, String operator, boolean skipInvalid) throws StreamBaseException;
    }

    /**
     * Applies an action to each named operator. A failure is added to the diagnostics and the
     * next operator tried; the result has one status line per operator that was handled.
     */
    private List<String> forOperators(String[] names, List<String> diagnostics, boolean skipInvalid,
                                      OperatorAction action) {
        List<String> status = new ArrayList<>();
        for (String name : names) {
            Path p = qualifiedOperator(name, this);
            try {
                Module m = operatorModule(p);
                Optional<String> r = action.apply(m, p.getLastComponent(), skipInvalid);
                if (r.isPresent()) {
                    status.add(p + ": " + r.get());
                }
            } catch (StreamBaseException e) {
                if (skipInvalid && e instanceof NoSuchComponentException) {
                    continue;
                }
                diagnostics.add(e.getMessage());
            }
        }
        return status;
    }

    public List<String> shutdownOperators(String[] names, List<String> diagnostics, boolean skipInvalid) {
        return forOperators(names, diagnostics, skipInvalid, (m, op, skip) -> m.shutdownOperator(op, skip));
    }

    public List<String> restartOperators(String[] names, List<String> diagnostics, boolean skipInvalid) {
        return forOperators(names, diagnostics, skipInvalid, (m, op, skip) -> m.restartOperator(op, skip));
    }

    public List<String> suspendOperators(String[] names, List<String> diagnostics, boolean skipInvalid) {
        return forOperators(names, diagnostics, skipInvalid, (m, op, skip) -> m.suspendOperator(op, skip));
    }

    public List<String> resumeOperators(String[] names, List<String> diagnostics, boolean skipInvalid) {
        return forOperators(names, diagnostics, skipInvalid, (m, op, skip) -> m.resumeOperator(op, skip));
    }

    public String[] getOperatorProperties(String operator, boolean skipInvalid) throws StreamBaseException {
        Path p = qualifiedOperator(operator, this);
        return operatorModule(p).getOperatorProperties(p.getLastComponent(), skipInvalid);
    }

    public String getOperatorProperty(String operator, String property, boolean skipInvalid) throws StreamBaseException {
        Path p = qualifiedOperator(operator, this);
        return operatorModule(p).getOperatorProperty(p.getLastComponent(), property, skipInvalid);
    }

    /** Sets a property of an operator, holding the lock of the operator's parallel region. */
    public void setOperatorProperty(String operator, String property, String value, boolean skipInvalid)
        throws StreamBaseException {
        Path p = qualifiedOperator(operator, this);
        Module m = operatorModule(p);
        Lock l = m.getParallelRoot().getLock();
        l.lock();
        try {
            m.setOperatorProperty(p.getLastComponent(), property, value, skipInvalid);
        } finally {
            l.unlock();
        }
    }

    // ---------------------------------------------------------------- cluster notifications

    private List<MainModule> runningModules() {
        List<MainModule> ret = new ArrayList<>();
        for (Container c : containers()) {
            try {
                MainModule m = c.getModule();
                if (!m.isStopped()) {
                    ret.add(m);
                }
            } catch (ContainerNotStartedException e) {
                // removed meanwhile
            }
        }
        return ret;
    }

    public void remoteNodeNotification(RemoteNodeState state, String remoteNodeName) {
        for (MainModule m : runningModules()) {
            m.remoteNodeNotification(state, remoteNodeName);
        }
    }

    public void remoteQuorumLost(String availabilityZoneName, String reason) {
        for (MainModule m : runningModules()) {
            m.remoteQuorumLost(availabilityZoneName, reason);
        }
    }

    public void partitionActive(String partitionName) {
        for (MainModule m : runningModules()) {
            m.partitionActive(partitionName);
        }
    }

    public void partitionNotActive(String partitionName) {
        for (MainModule m : runningModules()) {
            m.partitionNotActive(partitionName);
        }
    }

    /** Run state of each parallel region of a container, one "path state" line each. */
    public List<String> getStatus(String containerName) throws StreamBaseException {
        List<String> ret = new ArrayList<>();
        for (ParallelModule pm : getContainer(containerName).getModule().getAllParallelModules()) {
            ret.add(pm.getPath() + " " + pm.getState());
        }
        return ret;
    }
}
