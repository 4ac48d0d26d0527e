package com.melnodor.sb.runtime;

import com.kabira.platform.Transaction;
import com.melnodor.sb.Constants;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.google.common.util.concurrent.ThreadFactoryBuilder;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.jdbc.JDBCConnectionProvider;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.ConfFileResolver;
import com.melnodor.sb.sbd.Errors;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.TimeServiceType;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.ThreadRegister;
import com.melnodor.sb.util.ThreadUtil;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.internal.InternalProperties;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main state class used during application runtime by the runtimeEngine.
 */
public class RuntimeEnv implements ErrorReporter, ThreadRegister {
    private static final Logger logger = LoggerFactory.getLogger(RuntimeEnv.class);

    public static final int DEFAULT_STAT_SNAPSHOT_PERIOD_MSECS = 1000;

    public static final RuntimeEnv DEFAULT_STATIC;
    private static final Path GENERAL_BOXENV_PATH;

    private final Set<ErrorListener> listeners = Collections.synchronizedSet(new HashSet<ErrorListener>());
    private ErrorListener lastListener = null;

    private String cmdlineDataDir;
    private String nodeName = "";
    private final Map<Path, BoxEnv> boxEnv = Collections.synchronizedMap(new HashMap<Path, BoxEnv>());
    private ThreadStats threadStats;

    private boolean stopAndScheduleLoopingBoxes;
    private int snapshotInterval = DEFAULT_STAT_SNAPSHOT_PERIOD_MSECS;
    private boolean statsEnabled = true;
    private StatsThread.NetworkStatsProvider netStatsProvider;
    private OperatorResourceResolver operatorResourceResolver = OperatorResourceResolver.EMPTY_RESOLVER;
    private final ModuleResolver moduleResolver;
    private JDBCConnectionProvider jdbcConnectionProvider;
    private JavaOperatorClassProvider javaOpClassProvider;

    private static ByteOrder byteOrder;

    private final SBDConf confFile;
    private final TypecheckEnv typecheckEnv;

    private boolean intermediateStreamDequeueEnabled;
    private Constants.LeadershipStatus leadershipStatus = Constants.LeadershipStatus.NON_LEADER;

    private final ExecutorService executorService;
    private StreamBaseURI uri;
    private StreamBaseServer streamBaseServer = null;
    private boolean delegateShutdownLifecycle = false;
    private Map<String, String> connectionRemoteAddrs;

    private final ThreadLocal<ExprContext> inUseCtxt = new ThreadLocal<ExprContext>();

    static {
        try {
            // DEFAULT_STATIC is built before GENERAL_BOXENV_PATH and byteOrder are assigned, so
            // anything this constructor reaches that reads either static still sees null. Keep
            // this order in mind before touching the constructor. A static initializer cannot
            // throw a checked exception, so the failure is wrapped.
            DEFAULT_STATIC = new RuntimeEnv();
        } catch (StreamBaseException e) {
            throw new RuntimeException(e);
        }
        GENERAL_BOXENV_PATH = new Path("");
        byteOrder = ByteOrder.nativeOrder();
    }

    public interface ErrorListener {
        void error(EvalException e);
    }

    public static abstract class RuntimeParamCallback implements Serializable {
        private static final long serialVersionUID = 2489189751436182484L;

        private final ParallelModule module;

        protected RuntimeParamCallback(ParallelModule module) {
            this.module = module;
        }

        public abstract void checkParam(String paramVal) throws StreamBaseException;
        protected abstract void setParamImpl(String paramVal);

        /**
         * This returns as soon as the work is queued on the module. setParamImpl runs later on the
         * module's schedule, not on the thread that set the parameter.
         */
        public final void setParam(final String paramVal) {
            module.schedule(new ModuleRunnable() {

                @Override
                public void run() throws EvalException {
                    setParamImpl(paramVal);
                }});

        }
    }

    /**
     * Per-box parameter values and callbacks. Its maps are plain HashMaps, so all access goes
     * through the boxEnv monitor held by RuntimeEnv.
     */
    private static class BoxEnv implements Serializable {
        private static final long serialVersionUID = 1L;

        private Map<String, String> runtimeParams = new HashMap<String, String>();
        private Map<String, List<RuntimeParamCallback>> callbacks = new HashMap<String, List<RuntimeParamCallback>>();

        BoxEnv() {}

        public void clearCallBacks(String containerName) {
            Iterator<Map.Entry<String, List<RuntimeParamCallback>>> entries = callbacks.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, List<RuntimeParamCallback>> entry = entries.next();
                List<RuntimeParamCallback> callbackList = entry.getValue();
                Iterator<RuntimeParamCallback> i = callbackList.iterator();
                while (i.hasNext()) {
                    RuntimeParamCallback rpc = i.next();
                    // A callback belongs to a container when the first component of its main
                    // module's path equals containerName. Lists left empty are removed, so
                    // getCallbacks returns null, not an empty list, for parameters with no
                    // remaining callbacks.
                    if(containerName.equals(rpc.module.getMainModule().getPath().getFirstComponent())) {
                        i.remove();
                    }
                }
                //the list is empty so remove it
                if(callbackList.size() == 0) {
                    entries.remove();
                }
            }
        }

        public List<RuntimeParamCallback> getCallbacks(String param) {
            return callbacks.get(param);
        }

        public void addCallback(String param, RuntimeParamCallback callback) {
            List<RuntimeParamCallback> callbackList = callbacks.get(param);
            if(callbackList == null) {
                callbackList = new ArrayList<RuntimeParamCallback>();
                callbacks.put(param, callbackList);
            }
            callbackList.add(callback);
        }
    }

    /** Create a new RuntimeEnv based on the passed in TypecheckEnv. If passthroughCtxt is set then 
     * it will set the new RuntimeEnv to be associated with the passed in context on the current thread.
     * If you're not intending to use it immediately during the typecheck phase then pass false.
     * 
     * @param ctxt the context whose TypecheckEnv is used
     * @param passthroughCtxt whether to associate ctxt with the new RuntimeEnv
     * @return the new RuntimeEnv
     * @throws StreamBaseException
     */
    public static RuntimeEnv createForUseDuringTypecheck(ExprContext ctxt, boolean passthroughCtxt) throws StreamBaseException {
        RuntimeEnv ret = new RuntimeEnv(ctxt.getTypecheckEnv());
        if(passthroughCtxt) {
            ret.setInUseExprCtxt(ctxt);
        }
        return ret;
    }

    public RuntimeEnv() throws StreamBaseException {
        this(SBDConf.EMPTY_CONF, new TypecheckEnv());
    }

    public RuntimeEnv(SBDConf confFile, TypecheckEnv typecheckEnv) throws StreamBaseException {
        this(confFile, typecheckEnv, null);
    }

    private RuntimeEnv(SBDConf confFile, TypecheckEnv typecheckEnv, ModuleResolver moduleResolver) throws StreamBaseException {
        executorService = createExecutor("Thread-", -1);
        this.confFile = confFile;
        Errors.processConfigFile(confFile);
        this.typecheckEnv = typecheckEnv;
        createAlliance(false);
        connectionRemoteAddrs = new ConcurrentHashMap<String, String>();
        this.moduleResolver = (moduleResolver != null) ? moduleResolver : new ConfFileResolver(getConfFile());
    }

    /**
     * This is the typecheck-only constructor. It skips createAlliance, so the resource resolver
     * stays EMPTY_RESOLVER, no JDBC or Java operator class provider is set unless injected later,
     * and nodeName stays empty.
     */
    private RuntimeEnv(TypecheckEnv typecheckEnv) throws StreamBaseException {
        executorService = createExecutor("Thread-", -1);
        this.confFile = typecheckEnv.getSBDConf();
        Errors.processConfigFile(confFile);
        this.typecheckEnv = typecheckEnv;
        connectionRemoteAddrs = new HashMap<String, String>();
        moduleResolver = new ConfFileResolver(getConfFile());
    }

    /**
     * The context is stored per thread. Only the thread that called createForUseDuringTypecheck
     * sees it, and other threads get null.
     */
    private RuntimeEnv setInUseExprCtxt(ExprContext ctxt) {
        this.inUseCtxt.set(ctxt);
        return this;
    }
    
    /** Returns the in use ExprContext of this RuntimeEnv for the current thread, or null
     * if none has been set.
     * 
     * @return the ExprContext set by {@link #createForUseDuringTypecheck(ExprContext, boolean)}, or null.
     */
    public ExprContext getPassThroughExprCtxt() {
        return this.inUseCtxt.get();
    }

    public StreamBaseServer getStreamBaseServer() {
        return streamBaseServer;
    }

    public void setStreamBaseServer(StreamBaseServer streamBaseServer) {
        this.streamBaseServer = streamBaseServer;
    }

    public TypecheckEnv getTypecheckEnv() {
        return typecheckEnv;
    }

    /**
     * Returns the thread pool of this env.
     */
    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * Returns the connection info for the given data source name.
     *
     * @param dataSource the data source name
     * @return The connection metadata.
     */
    public final DataSourceInfo getDataSource(final String dataSource) throws StreamBaseException {
        // The provider is normally set by createAlliance. Envs built with the typecheck
        // constructor have none until one is injected.
        assert (jdbcConnectionProvider != null) : "RuntimeEnv has no JDBCConnectionProvider set";
        return jdbcConnectionProvider.getDataSource(dataSource);
    }

    /**
     * Inject the JDBCConnectionProvider
     */
    public final void setJDBCConnectionProvider(final JDBCConnectionProvider provider) {
        this.jdbcConnectionProvider = provider;
    }

    /**
     * Returns the Java operator class for the given class name.
     *
     * @param name The name of the Java operator class whose class information is requested.
     * @return The operator class information.
     * @throws StreamBaseException if the class cannot be found.
     */
    public final Class<? extends com.melnodor.sb.operator.Operator> getJavaOperatorClass(final String name) throws StreamBaseException {
        // Envs built with the typecheck constructor have no provider until setJavaOpClassProvider
        // is called.
        if (javaOpClassProvider == null) {
            throw new StreamBaseRuntimeException("RuntimeEnv has no JavaOpClassProvider set");
        }
        try {
            return javaOpClassProvider.loadJavaOperatorClass(name);
        } catch (final ClassNotFoundException e) {
            throw new StreamBaseException(Msg.format("The Java operator class {0} cannot be found", name));
        }
    }

    /**
     * Inject the JavaOperatorClassProvider
     */
    public final void setJavaOpClassProvider(final JavaOperatorClassProvider provider) {
        this.javaOpClassProvider = provider;
    }

    /**
     * Sets the provider of network statistics used during runtime profiling.
     */
    public final void setNetworkStatsProvider(final StatsThread.NetworkStatsProvider netStats) {
        this.netStatsProvider = netStats;
    }
    
    public StatsThread.NetworkStatsProvider getNetworkStatsProvider() {
        return netStatsProvider;
    }

    /**
     * See {@link #isDelegateShutdownLifecycle()}.
     */
    public void setDelegateShutdownLifecycle(final boolean delegateShutdownLifecycle) {
        this.delegateShutdownLifecycle = delegateShutdownLifecycle;
    }

    /**
     * Returns whether the shutdown lifecycle is delegated.
     */
    public boolean isDelegateShutdownLifecycle() {
        return delegateShutdownLifecycle;
    }

    public void reportWarning(EvalException e) {
        // An empty node name, as in envs not made by createEnv, is logged as NO-NAME.
        logger.warn("Error at node {}, exception: {}", Util.isEmpty(getNodeName()) ? "NO-NAME" : getNodeName(), e.getMessage());
        
        // The warning is always logged. Listeners are notified only when this codegen property is
        // on.
        if (CompilerProperties.getInstance().CODEGEN.ERROR_FOR_NULL_AS_PRIMITIVE) {
            Set<ErrorListener> tmpListeners = new HashSet<ErrorListener>();
            synchronized (listeners) {
                tmpListeners.addAll(listeners);
            }
            for (ErrorListener el : tmpListeners) {
                el.error(e);
            }
            ErrorListener ll = lastListener;
            if (ll != null) {
                ll.error(e);
            }
        }
    }
    
    /**
     * Report an error. The error is sent to all registered
     * ErrorListener, plus the last available ErrorListener.
     */
    @Override
    public void reportError(EvalException e) {
        // The action is resolved from the exception's explicit action first, then its error type,
        // then its class.
        Errors.Action action = null;

        // is error going to be suppressed ?
        if (e.getAction() != null) {
            action = Errors.getAction(e.getAction());
        } else if (e.getType() != null) {
            action = Errors.getType(e.getType()).getAction();
        } else {
            action = Errors.forClass(e.getClass()).getAction();
        }

        if (!Errors.Action.IGNORE.equals(action)) {
            if (!CompilerProperties.getInstance().SYSTEM.SUPPRESS_RUNTIME_ERROR_PRINTOUTS) {
                logger.warn("Error at operator: {}, port: {}, tuple: {}, exception: {}", e.getOperatorPath(), Integer.toString(e.getInputPort()), e.getTupleString(), e.getMessage());
            }
            logger.debug("eval exception:", e);

            // Listeners are copied under the set's lock and called outside it. A listener can then
            // add or remove listeners without blocking or breaking the iteration. The last
            // listener is read once into a local so a concurrent clear cannot null it between the
            // check and the call.
            Set<ErrorListener> tmpListeners = new HashSet<ErrorListener>();
            synchronized (listeners) {
                tmpListeners.addAll(listeners);
            }
            for (ErrorListener el : tmpListeners) {
                el.error(e);
            }
            ErrorListener ll = lastListener;
            if (ll != null) {
                ll.error(e);
            }
        }
        
        // This runs even when the action is IGNORE. An error reported inside an active transaction
        // always escapes as InvocationRunException so the whole transaction rolls back, after the
        // listeners have already been called.
        if (AbstractTransaction.transactionAvailable()) {
            // if there is an active transaction, rethrow the EvalException so as to rollback the whole transaction.
            logger.debug("throwing InvocationRunException to roll back txn {} for exception: {}", AbstractTransaction.getIdentifier(), e.getLocalizedMessage());
            throw new Transaction.InvocationRunException(e.getLocalizedMessage(), e);
        }
    }

    public void setLastErrorListener(ErrorListener lastListener) {
        // Only one non-null last listener may be set at a time. Passing null clears it, after
        // which a new one can be set.
        if ((lastListener != null) && (this.lastListener != null)) {
            throw new StreamBaseRuntimeException("Last Error Listener has already been set");
        }
        this.lastListener = lastListener;
    }

    public void addErrorListener(ErrorListener listener) {
        listeners.add(listener);
    }

    public void removeErrorListener(ErrorListener listener) {
        listeners.remove(listener);
    }

    public void setCmdlineDataDir(String cmdlineDataDir) {
        this.cmdlineDataDir = cmdlineDataDir;
    }

    public String getCmdlineDataDir() {
        return cmdlineDataDir;
    }

    public String getNodeName() {
        return nodeName;
    }

    private void setNodeName() {
        // The platform node name property wins. The host name is the fallback.
        nodeName = System.getProperty("com.kabira.platform.node.name", Util.getHostName());
    }

    /**
     * Every callback's checkParam runs before any setParam. One rejected value therefore throws
     * before any callback is applied and before the value is stored. setParam only schedules the
     * work on the module, so the new value takes effect later, on the module's own thread. The
     * BoxEnv is created even when no callback exists, so the value is still recorded.
     */
    public void setRuntimeParam(String param, String value, Path box) throws StreamBaseException{
        logger.debug("Setting RuntimeParam param={} value={} box={}", param, value, box);
        synchronized (boxEnv) {
            BoxEnv env = boxEnv.get(box);
            if (env == null) {
                env = new BoxEnv();
                boxEnv.put(box, env);
            }
            List<RuntimeParamCallback> callbackList = env.getCallbacks(param);
            if(callbackList != null) {
                //run check on all the callbacks, if they don't throw exception then run setParam(String) on them
                Iterator<RuntimeParamCallback> i = callbackList.iterator();
                while(i.hasNext()) {
                    final RuntimeParamCallback c = i.next();
                    c.checkParam(value);
                }
                //all the CheckParams passed now run setParams()
                i = callbackList.iterator();
                while(i.hasNext()) {
                    final RuntimeParamCallback c = i.next();
                    c.setParam(value);
                }
            } else {
                logger.debug("No callbacks");
            }
            env.runtimeParams.put(param, value);
        }
    }

    /**
     * This does not lock anything itself. The get-then-put must be atomic, and the synchronized
     * map only guards single calls, so callers must hold the boxEnv monitor.
     */
    private void addBoxEnvCallback(String param, Path box, RuntimeParamCallback callback) {
        logger.debug("Registering callback for param={} box={}", param, box);
        BoxEnv env = boxEnv.get(box);
        if (env == null) {
            env = new BoxEnv();
            boxEnv.put(box, env);
        }
        env.addCallback(param,callback);
    }

    /**
     *
     * @param param The param name
     * @param box The box to register against
     * @param callback The callback to register
     */
    public void registerRuntimeParam(String param, Path box, RuntimeParamCallback callback) {
        // Each callback is registered twice: under its own box and under GENERAL_BOXENV_PATH.
        // Setting a parameter on the general path then reaches every callback for that name,
        // whichever box registered it. Both additions happen under one lock so no reader sees only
        // one of them.
        synchronized (boxEnv) {
            addBoxEnvCallback(param, box, callback);
            addBoxEnvCallback(param, GENERAL_BOXENV_PATH, callback);
        }
    }

    public void clearRuntimeParams(String containerName) {
        synchronized (boxEnv) {
            // clear param values
            Iterator<Path> i = boxEnv.keySet().iterator();
            while (i.hasNext()) {
                Path p = i.next();
                if(containerName.equals(p.getFirstComponent())) {
                    i.remove();
                }
            }

            //clear callback data structures used for setting runtime parameters
            BoxEnv generalBox = boxEnv.get(GENERAL_BOXENV_PATH);
            if(generalBox != null) {
                generalBox.clearCallBacks(containerName);
            }
        }
    }

    public ThreadStats getThreadStats() {
        return threadStats;
    }

    public void registerThread(String name) {
        if (threadStats != null) {
            threadStats.registerThread(name);
        }
    }

    public void unregisterThread() {
        if (threadStats != null) {
            threadStats.unregisterThread();
        }
    }

    public void setThreadStats(ThreadStats threadStats) {
        this.threadStats = threadStats;
    }

    public void setStopAndScheduleLoopingBoxes(boolean value) {
        logger.debug("setting stopAndScheduleLoopingBoxes: {}", value);
        stopAndScheduleLoopingBoxes = value;
    }

    public boolean getStopAndScheduleLoopingBoxes() {
        return stopAndScheduleLoopingBoxes;
    }

    /**
     * Shutdown our internal ExecutorService -- running tasks may
     * end after this method returns.
     */
    public void shutdown() {
        logger.debug("RuntimeEnv.shutdown()");
        // New tasks are rejected after this, but tasks already submitted still run.
        executorService.shutdown();
    }

    public int getSnapshotInterval() {
        return snapshotInterval;
    }

    /**
     * Both values are replaced together. The interval is in milliseconds and is not validated
     * here.
     */
    public void enableStats(boolean b, int newSnapshotInterval) {
        statsEnabled = b;
        snapshotInterval = newSnapshotInterval;
    }

    public SBDConf getConfFile() {
        return confFile;
    }

    public void setOperatorResourceResolver(OperatorResourceResolver orr) {
        operatorResourceResolver = orr;
    }

    public OperatorResourceResolver getOperatorResourceResolver() {
        return operatorResourceResolver;
    }

    /**
     * General use of resources should get the {@link OperatorResourceResolver} from the Env and
     * then use {@link OperatorResourceResolver#getResourceAsStream(String)}. This use of the
     * filesystem is for APIs that won't accept a stream.
     *
     * @param passedInResourceName the location on the classpath
     * @return the absolute path on the file system of the passed in classpath resource, or null
     */
    public String getResourceAbsolutePath(final String passedInResourceName) {
        final String resourceName;
        // ClassLoader.getResource takes names without a leading slash, so "/conf/a.xml" becomes
        // "conf/a.xml".
        if(passedInResourceName.startsWith("/")) {
            resourceName = passedInResourceName.substring(1);
        } else {
            resourceName = passedInResourceName;
        }

        final URL url = getClass().getClassLoader().getResource(resourceName);
        if(url != null) {
            try {
                // Paths.get(URI) only succeeds for URIs whose file system is available. A resource
                // inside a jar usually ends up in one of the catches below and yields null.
                java.nio.file.Path path = Paths.get(url.toURI());
                if(!Files.exists(path)) {
                    return null;
                }
                logger.debug("Found resource {} as path {}", resourceName, path);
                return (path.normalize()).toAbsolutePath().toString();
            } catch (URISyntaxException e) {
                logger.debug("Invalid URI for {}: {}", resourceName, e);
                return null;
            } catch (FileSystemNotFoundException e) {
                logger.debug("Invalid URI for {}: {}", resourceName, e);
                return null;
            }
            catch (IllegalArgumentException e) {
                logger.debug("Invalid URI for {}: {}", resourceName, e);
                return null;
            }
            catch (SecurityException e) {
                logger.debug("Invalid URI for {}: {}", resourceName, e);
                return null;
            }
        } else {
            logger.debug("No URI found for {}", resourceName);
            return null;
        }
    }

    public ModuleResolver getModuleResolver() {
        assert (moduleResolver != null);
        return moduleResolver;
    }

    public boolean statsEnabled() {
        return statsEnabled;
    }

    public void setIntermediateStreamDequeueEnabled(boolean intermediateStreamDequeueEnabled) {
        this.intermediateStreamDequeueEnabled = intermediateStreamDequeueEnabled;
    }

    /**
     * Either source turns dequeue on. The setter cannot turn it off while the codegen property is
     * set.
     */
    public boolean intermediateStreamDequeueEnabled() {
        return intermediateStreamDequeueEnabled || CompilerProperties.getInstance().CODEGEN.INTERMEDIATE_STREAM_DEQUEUE;
    }

    /**
     * The byte order is static, so changing it affects every RuntimeEnv in the JVM, along with
     * getByteArrayUtils and setBufferByteOrder.
     */
    public static void setByteOrder(ByteOrder thebyteOrder) {
        RuntimeEnv.byteOrder = thebyteOrder;
    }

    public static ByteOrder getByteOrder() {
        return byteOrder;
    }

    /**
     * Returns an ByteArrayUtils with an implementation
     * matching the byteorder of this env.
     */
    public static ByteArrayUtils getByteArrayUtils() {
        return ByteArrayUtils.get(byteOrder);
    }

    private void createAlliance(boolean forTypecheck) throws StreamBaseException {

        // Full setup passes true here. Adapters are added after the conf file is applied, and the
        // providers are copied from typecheckEnv last so they reflect that setup.
        typecheckEnv.setupFromConfFile(confFile, !forTypecheck);

        typecheckEnv.addGlobalAdapters(getDefaultAdaptersAndOperators());

        // setup JDBC connections unless only typechecking
        if (!forTypecheck) {
            // The env is passed while its constructor is still running, before createEnv has set
            // the data dir or node name.
            typecheckEnv.setupJdbcConnections(this);
        }

        setOperatorResourceResolver(typecheckEnv.getOperatorResourceResolver());
        setJDBCConnectionProvider(typecheckEnv);
        setJavaOpClassProvider(typecheckEnv);
    }

    public static List<File> getDefaultAdaptersAndOperators() {
        // Add any extra adapters and operators
        List<File> jars = new ArrayList<>();

        // Always add the first log4j jar if available
        File loggingdir = new File(InternalProperties.StreamBase.LOG4J_LIB_DIR);
        if ( loggingdir.isDirectory() ) {
            // File.listFiles returns entries in no guaranteed order. When several log4j- jars are
            // present, which one counts as first is not fixed.
            File[] jarFiles = loggingdir.listFiles (new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (name.toLowerCase().endsWith(".jar") && name.toLowerCase().startsWith("log4j-") ) {
                        return true;
                    }
                    return false;
                }
            });

            if ( jarFiles.length >= 1 ) {
                jars.add(jarFiles[0]);
            }
        }

        // Add the LiveView client jars from $STREAMBASE_HOME/lib if both are present
        File liveviewClientLibDir = new File(InternalProperties.StreamBase.HOME + File.separatorChar + "lib");
        if (liveviewClientLibDir.isDirectory()) {
            File lvClient = new File(liveviewClientLibDir, "lv-client.jar");
            File lvClientDeps = new File(liveviewClientLibDir, "lv-client-wwwdeps.jar");
            // The client jars are added only as a pair. The commons-logging system property is set
            // JVM-wide, only when they are added, unless custom logging is requested or the
            // simplelog property is set to false.
            if (lvClient.exists() && lvClientDeps.exists()) {
                jars.add(lvClient);
                jars.add(lvClientDeps);

                if (!Util.getBooleanSystemProperty("streambase.use.custom.logging", false) &&
                    Util.getBooleanSystemProperty("streambase.use.jcl.simplelog", true)) {
                    System.setProperty("org.apache.commons.logging.log", "org.apache.commons.logging.impl.SimpleLog");
                }
            }
        }

        // Add the adapters
        File adaptersdir = new File(InternalProperties.StreamBase.ADAPTER_LIB_DIR);
        if ( adaptersdir.isDirectory() ) {
            File[] jarFiles = TypecheckEnv.addJarsFromDirectory ( adaptersdir );
            jars.addAll( Arrays.asList(jarFiles) );
        }

        // Add the operators
        File operatorsdir = new File(InternalProperties.StreamBase.OPERATOR_LIB_DIR);
        if ( operatorsdir.isDirectory() ) {
            File[] jarFiles = TypecheckEnv.addJarsFromDirectory ( operatorsdir );
            jars.addAll( Arrays.asList(jarFiles) );
        }

        logger.debug("Adapter/Operator jars: {}", jars);

        return jars;
    }

    public Constants.LeadershipStatus getLeadershipStatus() {
        return leadershipStatus;
    }

    /**
     * The previous status is returned so the caller can tell whether this call changed it.
     */
    public Constants.LeadershipStatus setLeadershipStatus(Constants.LeadershipStatus leadershipStatus) {
        logger.debug("setting leadership status.  old: {}, new: {}", this.leadershipStatus, leadershipStatus);
        Constants.LeadershipStatus oldValue = this.leadershipStatus;
        this.leadershipStatus = leadershipStatus;
        return oldValue;
    }

    /**
     * Sets the passed in {@link ByteBuffer}'s byteorder (BigEndian or LittleEndian)
     * to match, the runtime environment.
     */
    public static void setBufferByteOrder(ByteBuffer buffer) {
        buffer.order(getByteOrder());
    }

    /**
     * Main method used when constructing the initial RuntimeEnv during
     * any runtime execution.  
     * 
     * @param dataDir The dataDir location.  This is a hint for the
     *                location of the application's data directory.
     */
    public static RuntimeEnv createEnv(SBDConf confFile, boolean intermediateStreamDequeue, String dataDir) throws StreamBaseException {
        return createEnv(confFile, intermediateStreamDequeue, dataDir, null);
    }

    /**
     * The constructor, including createAlliance and setupJdbcConnections(this), runs before the
     * data dir, the dequeue flag and the node name are set. It sees a null data dir, a false flag
     * and an empty node name. Only envs made here get a node name.
     */
    public static RuntimeEnv createEnv(SBDConf confFile, boolean intermediateStreamDequeue, String dataDir, ModuleResolver moduleResolver) throws StreamBaseException {
        TypecheckEnv te = new TypecheckEnv();
        RuntimeEnv env = new RuntimeEnv(confFile, te, moduleResolver);
        env.setCmdlineDataDir(dataDir);
        env.setIntermediateStreamDequeueEnabled(intermediateStreamDequeue);
        env.setNodeName();
        return env;
    }

    public StreamBaseURI getURI() {
        return uri;
    }

    public void setURI(StreamBaseURI uri) {
        this.uri = uri;
    }

    /**
     * Similar to the default {@link Executors#newCachedThreadPool()} in addition
     * to the default naming of StreamBase's {@link Thread} usage.
     *
     * If maxNumberOfWorkerThreads is less than or equal to zero then an unbounded threadPool
     * will be created, otherwise a fixed pool of that many worker threads is created.
     *
     * @param baseName prefix of the thread names
     * @param maxNumberOfWorkerThreads the maximum number of worker threads
     * @return the new ExecutorService
     */
    public ExecutorService createExecutor(String baseName, int maxNumberOfWorkerThreads) {
        logger.trace("ExecutorService: {}, Num worker threads: {}", baseName, maxNumberOfWorkerThreads);
        // Threads are named from baseName plus a counter. The constructor's pool therefore yields
        // names like "Thread- ThreadPool - 0".
        final ThreadFactory factory = new ThreadFactoryBuilder().setNameFormat(baseName + " ThreadPool - %d")
            .setThreadFactory(new ThreadUtil.RegisteringThreadFactory(this)).build();

        // A value of zero or below gives an unbounded cached pool. A positive value gives a fixed
        // pool of exactly that many threads.
        if(maxNumberOfWorkerThreads <= 0) {
            return Executors.newCachedThreadPool(factory);
        } else {
            return Executors.newFixedThreadPool(maxNumberOfWorkerThreads, factory);
        }
    }

    public void setConnectionIpAddr(final ByteString connectionId,final SocketAddress socketAddress ) {
        String ipAddr;
        if(socketAddress instanceof InetSocketAddress) {
            ipAddr = ((InetSocketAddress)socketAddress).getAddress().getHostAddress();
        } else {
            ipAddr = socketAddress.toString();
        }
        // Addresses are keyed by the connection id's string form, which is what
        // getConnectionIpAddress expects. An InetSocketAddress is stored as its bare host address,
        // without the port. Other address types use their toString.
        connectionRemoteAddrs.put(connectionId.toString(), ipAddr);
    }

    public void removeConnectionIpAddr(final ByteString connectionId) {
        connectionRemoteAddrs.remove(connectionId.toString());
    }

    public String getConnectionIpAddress(String connectionId) {
        final String remoteAddr = connectionRemoteAddrs.get(connectionId);
        logger.debug("Get connection address for {} is {}", connectionId, remoteAddr);
        return remoteAddr;
    }

    /**
     * Looks for the overridden value of the const.
     *
     * @param name identifier for the const you want to look up.
     * @return returns the string representation of the value that is set for the const, or null.
     */
    public String getConstValue(final String name) {
        final LocatedString ret = typecheckEnv.getConstantOverite(name);
        if (ret!=null) {
            return ret.getValue();
        }
        else {
            return null;
        }
    }
    
    /**
     * Gets the time service type.
     * @return the time service
     */
    public final TimeServiceType getTimeServiceType() {
        return this.typecheckEnv.getTimeServiceType();
    }
    
    /**
     * Gets the configured target time. Convenience method.
     * @return the target time
     */
    public final Long getTargetTime() {
        return this.typecheckEnv.getTargetTime();
    }
}
