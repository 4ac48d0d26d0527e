package com.melnodor.sb.unittest.internal.embedded;

import com.kabira.platform.Transaction;
import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Constants;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.TimeService;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerConnection;
import com.melnodor.sb.containers.ContainerDescriptor;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.containers.FileContainerDescriptor;
import com.melnodor.sb.containers.SBARContainerDescriptor;
import com.melnodor.sb.containers.TraceOptions;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.operator.TableAccessor;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.qt.runtime.TableAccessorImpl;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.EmptyModuleResolver;
import com.melnodor.sb.runtime.FileModuleLocator;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.MultipleModuleResolver;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.ResourcePathResolver;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.runtime.TimeServiceInternal;
import com.melnodor.sb.runtime.dtm.notifiers.NotifierManager;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.ConfFileResolver;
import com.melnodor.sb.sbd.DeployConf;
import com.melnodor.sb.sbd.OutputQueue;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.sbd.StreamBaseNode;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.NetServer;
import com.melnodor.sb.unittest.BaseTestEnvironment;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.SBTestEnvironment;
import com.melnodor.sb.unittest.UnitTestProperties;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Status;
import com.melnodor.sb.util.Util;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.sb.ads.internal.ArtifactService;
import com.tibco.ep.streambase.configuration.sbengine.SBDConfigGenerator;
import com.tibco.ep.streambase.configuration.sbengine.StreamBaseEngineConfigurationNotifier;
import com.tibco.ep.testing.framework.Configuration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The EmbeddedServerManager is used throughout the unit harness to interact
 * with an embedded StreamBase server.  The EmbeddedServerManager does all the
 * management to instantiate App, AppGenResults, ContainerDescriptor, and a host
 * of StreamBase service Definitions from different SB packages.  Most importantly it:
 * <ul>
 *     <li>Executes the network listener.</li>
 *     <li>Instantiates the StreamBaseServer, its StreamBaseNode, and the StreamBaseNode's
 *      containerManager</li>
 *     <li>Holds the DequeueThread and the means of communicating with it</li>
 *     <li>Instantiates the dequeuers</li>
 *     <li>Loads and runs applications.</li>
 * </ul>
 * 
 * @see SBServerManager
 * @see Enqueuer
 * @see Dequeuer
 * @see DequeueThread
 * @see StreamBaseServer
 */
public class EmbeddedServerManager implements SBServerManager {

    private static final Logger _LOGGER = LoggerFactory.getLogger(EmbeddedServerManager.class);

    /**
     * Shared by all managers in the JVM. Only an in-memory system SBAR is cached here; any other
     * kind is created again by each constructor.
     */
    private static SBARGenerator.SBAR systemSBAR = null;
    
    // Server states.
    private static final int NOT_STARTED = 1;
    private static final int STARTED = 2;
    private static final int SHUTDOWN = 3;
    private static final String[] STATE_STRINGS = {
        "invalid",
        "not started",
        "started",
        "shutdown"
    };
    /**
     * Holds one of NOT_STARTED, STARTED or SHUTDOWN. The value also indexes STATE_STRINGS in error
     * messages, which is why that array has a placeholder at index 0. The state only moves
     * forward, so a manager runs its server at most once.
     */
    private final AtomicInteger state = new AtomicInteger(NOT_STARTED);

    /**
     * Counted down by the socket-setup callback and also when the server task ends for any reason.
     * startServer therefore never waits forever if runServer fails before the socket is up. A
     * second countDown on a released latch has no effect.
     */
    private CountDownLatch startupLatch = new CountDownLatch(1);
    /**
     * Counted down only by the server-closed callback; shutdownServer waits on it.
     */
    private CountDownLatch shutdownLatch = new CountDownLatch(1);

    private final MultipleModuleResolver additionalModuleResolver = new MultipleModuleResolver(new EmptyModuleResolver());

    private final ExecutorService executor;

	/**
	 * Decided once per JVM by whether the engine-name property is present. It gates notifier
	 * install and removal, artifact-service waits and artifact-service cleanup.
	 */
	private static boolean transactionalRuntime = System.getProperty("com.kabira.platform.engine.name") != null;

	private final boolean appDebugingEnabled;

    private final RuntimeEnv runtimeEnv;
    private final StreamBaseServer server;
    private DequeueThread dequeueThread;
    private boolean declaredSubscriptions = false;
    private int port;

    private final Map<String, String> previousEngineSystemProperties = new HashMap<>();
    /**
     * Kept by reference so startServer can apply the same properties again after an earlier
     * restore.
     */
    private Map<String, String> engineSystemProperties;

    /**
     * @return the port on which this Server is listening (see {@link #startServer})
     */
    public int getPort() {return this.port;} 
    
    
    private static int findPort() throws StreamBaseException {
        try {
            return Util.freePort();
        } catch (IOException e) {
            throw new StreamBaseException("Can't allocate a port for the server", e);
        }
    }

    /** 
     * Constructs a RuntimeEnv so that container generation can be performed.
     * @param testEnv test environment containing pertinent settings, such as engine 
     *  system properties, node TypeCheckEnv, enable appDebugging, etc.
     * @param jars the list of jars to add to the classpath for the runtime engine
     * @return the RuntimeEnv to use for container generation
     * @throws StreamBaseException if we are unable to construct the node TypecheckEnv
     */
    public static RuntimeEnv createRuntimeEnv(SBTestEnvironment testEnv, List<File> jars) 
            throws StreamBaseException {
        // A null or empty jar list leaves the classpath unchanged. The runtime env is always
        // marked as leader.
        final TypecheckEnv typecheckEnv = TypecheckEnv.createTestTypecheckEnv();
        if (!Util.isEmpty(jars)) {
            typecheckEnv.addFilesToClassPath(jars, JarClassLoader.IsTemp.NOT_TEMPORARY);
        }
        final SBDConf conf = new SBDConf(testEnv.getConf());
        final RuntimeEnv ret = new RuntimeEnv(conf, typecheckEnv);
        ret.getTypecheckEnv().setNowImpl(testEnv.getNowImpl());
        ret.setIntermediateStreamDequeueEnabled(testEnv.isIntermediateStreamDequeueEnabled());
        ret.setLeadershipStatus(Constants.LeadershipStatus.LEADER);
        return ret;
    }
    
    /**
     * Default constructor using {@link BaseTestEnvironment#DEFAULT_ENVIRONMENT}
     * @throws StreamBaseException if we are unable to construct the node TypecheckEnv
     */
    public EmbeddedServerManager() throws StreamBaseException {
    	this(BaseTestEnvironment.DEFAULT_ENVIRONMENT);
    }

    /**
     * Constructs an EmbeddedServerManager using the given test environment
     * @param testEnv test environment containing pertinent settings, such as engine 
     *  system properties, node TypeCheckEnv, enable appDebugging, etc.
     * @throws StreamBaseException if we are unable to construct the node TypecheckEnv
     */
    public EmbeddedServerManager(final SBTestEnvironment testEnv) throws StreamBaseException {
        // No extra jars are added to the engine classpath.
        this(testEnv, createRuntimeEnv(testEnv, null));
    }
    
    /**
     * Constructs an EmbeddedServerManager using the given test environment and RuntimeEnv.
     * @param testEnv test environment containing pertinent settings, such as engine 
     *  system properties, node TypeCheckEnv, enable appDebugging, etc.
     * @param runtimeEnv runtime environment
     * @throws StreamBaseException if we are unable to construct the server
     */
    public EmbeddedServerManager(final SBTestEnvironment testEnv, final RuntimeEnv runtimeEnv) 
            throws StreamBaseException { 
        
        // This must run before the system SBAR and the server are created so that they see the
        // test's property values. It also records the previous values for
        // restoreEngineSystemProperties.
        initEngineSystemProperties(testEnv.getEngineSystemProperties());
        
        SBARGenerator.SBAR sbar = systemSBAR;
        this.runtimeEnv = runtimeEnv;
        this.executor = runtimeEnv.createExecutor("EmbeddedServerManager", -1);

        // Reads the static cache only once, into a local, so a missing cache is filled from this
        // instance's runtime env.
        if (sbar == null) {
            sbar = ContainerManager.createSystemSBAR(runtimeEnv);
            if (sbar.inMemory()) {
                systemSBAR = sbar;
            }
        }
        // find a port
        this.port = runtimeEnv.getConfFile().getIntParameter(findPort(), new String[]{"server", "tcp-port"});

        this.appDebugingEnabled = testEnv.isAppDebuggingEnabled();
        
        // The listener releases the start and shutdown latches that startServer and shutdownServer
        // wait on.
        this.server = new StreamBaseServer(runtimeEnv,
                "",
                "",
                port,
                false,
                new NetServer.StateChangeListener() {
                    @Override
                    public void socketIsSetUp(NetServer server) {
                        startupLatch.countDown();
                    }
                    @Override
                    public void serverIsClosed(NetServer server) {
                        shutdownLatch.countDown();
                    }
                },
                sbar,
                true);
    }
    
    public StreamBaseNode getNode() {
        return this.server.getNode();
    }
    
    /**
     * The same resolver object is part of every resolver this manager builds, including the one
     * inside the cached SBAR generator.
     */
    public void addModuleResolver(String name, ModuleResolver mr) {
        this.additionalModuleResolver.append(name, mr);
    }
    
    /**
     * Starts the embedded server associated with this object.
     * @throws InterruptedException if awaiting the startupLatch was interrupted
     * @throws StreamBaseException if preparing the dequeueThread fails
     */
    @Override
    public void startServer() throws InterruptedException, StreamBaseException {
        // Runs on every call, because shutdownServer restores the earlier values and the test
        // properties must be in effect while the server runs.
        setEngineSystemProperties();
        // Only the first call, from NOT_STARTED, launches the server. A later call, including one
        // after shutdown, skips straight to the notifier step.
        if (state.compareAndSet(NOT_STARTED, STARTED)) {
            // The server runs on the executor so that this thread can go on to build the dequeue
            // thread and then wait for the socket. Failures are logged, not rethrown.
            executor.submit(new Runnable() {
                @Override
                public void run()  {
                    try {
                        server.runServer();
                    } catch (StreamBaseException e) {
                        Msg.error(e);
                    } catch (Throwable t) {
                        Msg.error(t);
                    } finally {
                        startupLatch.countDown();
                    }
                }
            });
            // The state was already set to STARTED above, so the STARTED assertion in
            // getContainerManager holds here.
            ContainerManager cm = getContainerManager();
            cm.getEnv().addErrorListener(new RuntimeEnv.ErrorListener() {
                /** report runtime errors to debug log */
                @Override
                public void error(final EvalException e) {
                    Msg.debug(e);
                }
            });
            dequeueThread = new DequeueThread(cm, RuntimeEnv.getByteOrder());
            dequeueThread.start();
            // Returns once the socket is set up or the server task has ended. A failed start is
            // therefore only logged, not reported to the caller.
            startupLatch.await();
        }
        // Runs on every startServer call in the transactional runtime, whether or not this call
        // started the server, and always inside a Transaction.
        if(transactionalRuntime)
        {
        	new Transaction() {
				@Override
				protected void run() throws Rollback {
					NotifierManager.installNotifiers(server);
				}
			}.execute();
        }
    }

    /**
     * Shuts down the embedded server associated with this object.
     * @throws InterruptedException if awaiting the startupLatch or the shutdownLatch was interrupted
     * @throws StreamBaseException if shutting down the DequeueThread fails
     */
    @Override
    public void shutdownServer() throws InterruptedException, StreamBaseException {
        // Further executor submissions, including drainAsync, are rejected after this. The server
        // task that is already running is not stopped by it.
        executor.shutdown();
        assert(state.get() == STARTED);
        // getAndSet means only the first shutdown of a started server tears it down. A repeat
        // call, or one before start, skips straight to notifier removal and the property restore.
        int oldState = state.getAndSet(SHUTDOWN);
        if(oldState == STARTED)
        {
        // Waits until start-up has settled before stopping anything. The dequeue thread is ended
        // first, then the server, and then this thread waits for the server-closed callback.
        startupLatch.await();
        dequeueThread.done(Status.SHUTDOWN);
        server.shutdownServer(null, 0);
        shutdownLatch.await();
        }
        if(transactionalRuntime)
        {
        	new Transaction() {
				@Override
				protected void run() throws Rollback {
					NotifierManager.removeNotifiers();
				}
			}.execute();
        }
        // Done last so that the engine keeps the test properties throughout teardown.
        restoreEngineSystemProperties();
    }

    /**
     * A property that was absent is recorded as null, and the restore step clears it again. Values
     * are those seen at construction time, so later outside changes to these keys are overwritten
     * on restore.
     */
    private void initEngineSystemProperties(Map<String, String> engineSystemProperties) {
        this.engineSystemProperties = engineSystemProperties;

        // store the original system property values and initialize system 
        // properties to the values from the passed in testEnv
        for (Map.Entry<String, String> ent : engineSystemProperties.entrySet()) {
            String currVal = System.getProperty(ent.getKey());
            previousEngineSystemProperties.put(ent.getKey(), currVal);
            System.setProperty(ent.getKey(), ent.getValue());
        }
    }

    private void setEngineSystemProperties() {
        // initialize system properties to the values from the passed in testEnv
        for (Map.Entry<String, String> ent : engineSystemProperties.entrySet()) {
            System.setProperty(ent.getKey(), ent.getValue());
        }
    }
    
    /**
     * Restores only keys from the test environment's map; other properties are left as they are.
     */
    private void restoreEngineSystemProperties() {
        for (Map.Entry<String, String> ent : previousEngineSystemProperties.entrySet()) {
            if (ent.getValue() == null) {
                System.clearProperty(ent.getKey());
            } else {
                System.setProperty(ent.getKey(), ent.getValue());
            }
        }
    }

    private SBARGenerator sbarGen = null;
    
    /**
     * Built lazily on first use and reused for the life of the manager. Its resolver is the conf
     * file, then the current directory, then the additional resolvers. It is not guarded against
     * concurrent first calls.
     */
    private SBARGenerator getSBARGenerator() throws StreamBaseException {
        assert(state.get() == STARTED);
        
        if (sbarGen == null) {
            final ContainerManager cm = getContainerManager();
            final MultipleModuleResolver mr = new MultipleModuleResolver( 
                    new ConfFileResolver(cm.getEnv().getConfFile()),
                    FileModuleLocator.fromStringList(Arrays.asList("."))
            );
            mr.append("Additional", this.additionalModuleResolver);
            sbarGen = new SBARGenerator(
                    cm.getEnv(), 
                    mr,
                    new Params(), 
                    new Params(),
                    1
            );
        }
        return sbarGen;
    }
    
    /**
     * Loads the specified app file into the "default" container.
     * @param appFile  An application name or an application file or an SBAR file.
     * If the file has a .sbar ending, it is assumed to be an SBAR file, not a
     * SB app.
     * @throws StreamBaseException  if there is a problem reading the application file.
     */
	@Override
	public void loadApp(String appFile) throws StreamBaseException {
		loadApp(appFile, "default");
	}

	/**
	 * Loads the specified app into the specified container.
	 * @param appFile  An application name or an application file or an SBAR file.
	 * If the file has a .sbar ending, it is assumed to be an SBAR file, not a
	 * SB app.
	 * @param container  The container to load the application into.
	 */
	@Override
	public void loadApp(String appFile, String container)
			throws StreamBaseException {
		// When testing-framework configurations are loaded, a deploy file is first generated from
		// them. The app is loaded directly when generation fails or the file does not exist.
		if (Configuration.getLoadedConfigurations().size() > 0) {

			// The anonymous Transaction keeps the generate result in a field. getSBConf runs
			// execute and then returns it, which is null if generation threw.
			SBDConfigGenerator.GenerateResult result = new Transaction() {

				SBDConfigGenerator.GenerateResult result = null;
				
				@Override
				protected void run() throws Transaction.Rollback {
					try {
						SBDConfigGenerator.ConfigOptions configOptions = new SBDConfigGenerator.ConfigOptions();
						configOptions.setEngineName(System.getProperty("com.kabira.platform.engine.name"));
						// An empty path is relative and resolves against the working directory.
						configOptions.setEngineInstanceFolder(Paths.get("") );
						configOptions.setDeployModuleName(appFile);
						configOptions.setDeployContainerName(container);
						SBDConfigGenerator generator = new SBDConfigGenerator(configOptions);
						result = generator.generate();
					} catch (ValidationException e) {
						// Validation and I/O errors are only logged, which makes the caller fall
						// back to loading the app directly.
						Msg.error(e.getMessage());
					} catch (IOException e) {
						Msg.error(e.getMessage());
					}
				}

				SBDConfigGenerator.GenerateResult getSBConf() {
					this.execute();
					return result;
				}
			}.getSBConf();

			if (result != null && result.getSBDeployFile().toFile().exists()) {
				loadDeploy(result.getSBDeployFile().toAbsolutePath().toString());
			} else {
				loadApp(appFile, container, getModuleResolver());
			}
		}
		else {
			loadApp(appFile, container, getModuleResolver());
		}
	}

    /**
     * Loads the specified app into the specified container with the given ModuleResolver
     * @param appFile  An application name or an application file or an SBAR file.
     * If the file has a .sbar ending, it is assumed to be an SBAR file, not a
     * SB app.
     * @param container  the container to load the application into
     * @param resolver the ModuleResolver to be used in parsing 'appFile' and all of its associated modules.
     * @throws StreamBaseException if the harness server is not started, or if we fail to
     * parse and generate SB code for this app, or if we fail to add the container.
     * 
     */
    public void loadApp(String appFile, String container, ModuleResolver resolver) 
            throws StreamBaseException {
        // Every load needs a started server; the message shows the current state name.
        final int s = state.get();
        if (s != STARTED) {
            throw new StreamBaseException(MessageFormat.format(
                    "Error loading app {0} into container {1}: server {2}",
                    appFile, container, STATE_STRINGS[s]));
        }
        // The match is case sensitive. An SBAR is added as a file container without parsing or
        // code generation.
        if (appFile.endsWith(".sbar")) {
            File sbarFile = resolver.findModuleFile(appFile);
            ContainerDescriptor cd = new FileContainerDescriptor(container, sbarFile, Location.NOWHERE);
            addContainer(cd);
        } else {
            RunnableText unparsedApp = resolver.findModule(appFile);
            loadApp(container, appFile, resolver, unparsedApp);
        }
    }

    @Override
	public void loadAppString(String appString, String container)
			throws StreamBaseException {
		loadAppString(appString, container, getModuleResolver());
	}

	/**
     * Loads the application denoted by 'appString' into the specified container with the given ModuleResolver
     * @param appString  A application string.
     * @param container  the container to load the application into
     * @param moduleResolver the ModuleResolver to be used in parsing 'appString' and all of its associated modules
     * @throws StreamBaseException if the harness server is not started, or if we fail to
     * parse and generate SB code for this app, or if we fail to add the container.
     */
	public void loadAppString(final String appString, final String container, final ModuleResolver moduleResolver) throws StreamBaseException {
        final int s = state.get();
        if (s != STARTED) {
            throw new StreamBaseException(MessageFormat.format(
                    "Error loading application into container {0}: server {1}",
                    container, STATE_STRINGS[s]));
        }
        // The container name is used as the text's source name and, below, as the app name for
        // class generation.
        RunnableText unparsedApp = new RunnableText(appString, container);
        loadApp(container, container, moduleResolver, unparsedApp);
    }
    
    /**
     * Load the application using the unparsed app and parse context parameters
     * @param container the name of the container
     * @param appName the name of the application
     * @param resolver the module resolver for the application
     * @param unparsedApp the unparsed application
     * @throws StreamBaseException if the parsing or generation of the application fails
     * or if adding the container fails
     */
    private void loadApp(String container, String appName, ModuleResolver resolver, RunnableText unparsedApp) 
            throws StreamBaseException {
        // Parse, generate, describe and add happen in that order; the generate and add steps
        // require STARTED.
        final App app = parseApp(unparsedApp, 
                new ModuleParseContext(new Params(), new Params(), 6), 
                resolver);
        final AppGenResults genResults = generateApp(app, appName, container);
        final ContainerDescriptor cd = createContainerDescription(genResults, container);
        addContainer(cd);
    }

    /**
     * @return a resolver built from the configuration file (or, without one, from the
     * module search path), followed by the additional resolvers and the resource path resolver
     * @throws StreamBaseException if creating the ModuleResolver fails
     */
    private ModuleResolver getModuleResolver() throws StreamBaseException {
        // A new resolver is built on every call, so configuration and search-path settings are
        // read each time.
        ModuleResolver resolver;
        // need to make sure the module resolver's mode is consistent with the test environment
        final SBDConf conf = this.runtimeEnv.getConfFile();
        if (conf != null) {
            resolver = new ConfFileResolver(conf, UnitTestProperties.MODULE_SEARCH_PATH_LIST, null);
        } else {
            resolver = new FileModuleLocator(Util.toFiles(UnitTestProperties.MODULE_SEARCH_PATH_LIST));
        }
        return new MultipleModuleResolver(resolver, 
            this.additionalModuleResolver,
            new ResourcePathResolver());
    }

    /**
     * Parses the given unparsed application
     * @param unparsedApp the unparsed application to parse
     * @param moduleContext the context in which we are parsing the application
     * @param resolver the ModuleResolver to use for resolving references within the application
     * @return the parsed App
     * @throws StreamBaseException if we fail to parse the application
     */
    public App parseApp(RunnableText unparsedApp, ModuleParseContext moduleContext, ModuleResolver resolver)
    		throws StreamBaseException {
    	AppParseContext parsectxt = new AppParseContext(resolver, runtimeEnv.getTypecheckEnv(), runtimeEnv.getConfFile());           
        parsectxt.setIntermediateStreamDequeueEnabled(runtimeEnv.intermediateStreamDequeueEnabled());
        parsectxt.setAppDebuggingEnabled(appDebugingEnabled);
        final App app = App.create(unparsedApp, parsectxt, moduleContext, new NullProgressMonitor());
        
        // Make sure all the output stream schemas are not null.
        for (Stream s : app.getOutputStreams()) {
            if (s.getSchema() == null) {
                throw new StreamBaseException(Msg.format("Output stream {0} has no schema", s.getName()));
            }
        }
        return app;
    }
    
    /**
     * Generates the SB code for the given App
     * @param app the App for which to generate SB code
     * @param type the app type
     * @param containerName the name of the container in which the application will be
     * loaded.
     * @return the App's SB code
     * @throws StreamBaseException if we fail to generate the SB code for this App
     */
    public AppGenResults generateApp(App app, String type, String containerName) throws StreamBaseException {
        final SBARGenerator sbarGen = getSBARGenerator();
        // The type here is the app name passed through loadApp, or the container name for string
        // apps.
        return sbarGen.generate(app, SBARGenerator.createClassName(type, app), 16);
    }
    
    /**
     * Adds the given container to the ContainerManager
     * @param containerDescription the container to add
     * @throws StreamBaseException if we fail to add the container
     */
    public void addContainer(ContainerDescriptor containerDescription) throws StreamBaseException {
        final ContainerManager cm = getContainerManager();
        cm.addContainer(containerDescription, null, null, ProgressMonitorWithWarnings.nullMonitor());
    }
    
    /**
     * Creates a ContainerDescriptor from the given generation results
     * @param genResults the results of generating SB for the application
     * @param containerName the name of the application's container
     * @return a ContainerDescriptor constructed from 'genResults'
     * @throws StreamBaseException if we fail to create the SBAR
     */
    public ContainerDescriptor createContainerDescription(AppGenResults genResults, String containerName) 
            throws StreamBaseException {
        final SBARGenerator sbarGen = getSBARGenerator();
        final SBARGenerator.SBAR sbar = sbarGen.create(containerName, genResults, null, ProgressMonitorWithWarnings.nullMonitor());
        final ContainerDescriptor appDescriptor = 
            new SBARContainerDescriptor(containerName, sbar, Location.NOWHERE, "<test application>");
        // Tuple tracing follows the global compiler property at the time the descriptor is
        // created.
        appDescriptor.setTraceOptions(new TraceOptions(CompilerProperties.getInstance().APPGEN.TRACE_TUPLES)); 
        return appDescriptor;
    }

	@Override
	public void startContainers() throws StreamBaseException {
		startContainers(Collections.<String>emptySet(), false);
	}

	@Override
	public void startContainers(Set<String> containersSuspendedOnStartup) throws StreamBaseException {
		startContainers(containersSuspendedOnStartup, false);
	}

	@Override
	public void startContainers(Set<String> containersSuspendedOnStartup, boolean deferSubscriptions)
			throws StreamBaseException {
        Msg.debug("starting containers");
        initContainers();
        // A subscribe call made earlier sets declaredSubscriptions, which suppresses subscribing
        // to all output streams. deferSubscriptions suppresses it as well.
        if (!declaredSubscriptions && !deferSubscriptions) subscribeAll();
        getContainerManager().startContainers(containersSuspendedOnStartup);
        
        Msg.debug("started containers");
	}
	
	/**
	 * Every container is initialized before artifacts are awaited and before containers are
	 * started.
	 */
	private void initContainers() throws StreamBaseException
	{
        for (final Container c : getContainerManager().containers()) {
        	c.init();
        }
        deliverADSArtifacts();
	}
    
    /**
     * Stops all running containers.
     * @throws StreamBaseException if an error occurs from within the 
     * containers while being stopped, or if the ContainerManager is the wrong state,
     * or if an interrupt occurred while draining containers
     */
    @Override
    public void stopContainers() throws StreamBaseException {
        Msg.debug("stopping containers");
        // Draining comes first so that in-flight tuples reach subscribers before they are removed.
        // Clearing the flag lets the next startContainers subscribe to all streams again.
        drain();
        unsubscribeAll();
        declaredSubscriptions = false;
        getContainerManager().stopContainers();
        for (final Container c : getContainerManager().containers()) {
        	c.stop();
        }
        resetADS();
        Msg.debug("stopped containers");
    }
    
    /**
     * In the transactional runtime, waits for the artifact service to deliver artifacts
     * for the configured wait time
     * @throws StreamBaseException 
     */
    private void deliverADSArtifacts() throws StreamBaseException 
    {
    	if(transactionalRuntime)
    	{
    		// The wait time is in milliseconds.
    		int waitTimeMilliseconds = StreamBaseEngineConfigurationNotifier.getArtifactServiceWaitTime();
    		ArtifactService.getArtifactService().artifactWait(waitTimeMilliseconds, TimeUnit.MILLISECONDS, true);
    	}
    }

    /**
     * reset ArtifactService by removing subscribers and artifacts
     * callback for registered entity should not remain active
     */
    private void resetADS()
    {
    	if(transactionalRuntime)
    	{
    		new Transaction() {
    			@Override
    			protected void run() throws Rollback {
    				ArtifactService.getArtifactService().engineCleanup();
    			}
    		}.execute();
    	}
    }

    /**
     * @return the container manager- should only be called while server is running
     */
    public ContainerManager getContainerManager() {
        // The check only has an effect with assertions enabled. The failure message is the current
        // state number.
        assert(state.get() == STARTED) : state.get();
        return server.getNode().getContainerManager();
    }

    // If a bare stream name was given for a stream (with no module path), convert that to a full path
    // by prepending the default module.  Some code here assumes the "default" module exists for preloaded
    // modules.  This could be smarter. 
    private Path getStreamPath(Path p) {
        // A one-component name such as "in" gets the parent "default". Longer paths are returned
        // unchanged.
        if (p.isSingleComponent()) {
            p = p.prependParent("default");
        }
        return p;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Enqueuer getEnqueuer(String path) throws StreamBaseException {
        return getEnqueuer(new Path(path), CaptureTransformStrategy.FLATTEN);
    }

    /**
     * @param path the path to the stream into which to enqueue
     * @param captureStrategy the strategy for enqueuing to the stream
     * @return the enqueuer
     * @throws StreamBaseException if the server is not running, or we cannot load
     * the stream, or the given captureStrategy is not supported on the stream
     */
    public Enqueuer getEnqueuer(String path, CaptureTransformStrategy captureStrategy)
        throws StreamBaseException {

        return getEnqueuer(new Path(path), captureStrategy);
    }

    /**
     * @param path the path to the stream into which to enqueue
     * @return an enqueuer for 'path', using a FLATTEN capture strategy
     * @throws StreamBaseException if the server is not running, or we cannot load
     * the stream, or when the streams capture strategy is FLATTEN and the stream 
     * contains duplicate fields
     */
    public Enqueuer getEnqueuer(Path path) throws StreamBaseException {
        return getEnqueuer(path, CaptureTransformStrategy.FLATTEN);
    }

    /**
     * @param path the path to the stream into which to enqueue
     * @param captureStrategy the strategy for enqueuing to the stream
     * @return the enqueuer
     * @throws StreamBaseException if the server is not running, or we cannot load
     * the stream, or the given captureStrategy is not supported on the stream
     */
    public Enqueuer getEnqueuer(Path path, CaptureTransformStrategy captureStrategy) throws StreamBaseException {
        path = getStreamPath(path);
        StreamInfo stream = getContainerManager().getStreamInfo(path, captureStrategy);
        if (stream == null) {
            // A FLATTEN lookup that fails is retried as RAW. If the RAW lookup finds the stream,
            // the failure is a flattening field conflict rather than an undefined stream.
            if (captureStrategy == CaptureTransformStrategy.FLATTEN) {
                // Try again with a raw enqueuer so we can get a better error
                stream = getContainerManager().getStreamInfo(path, CaptureTransformStrategy.RAW);
                if (stream != null) {
                    throw new StreamBaseException(Msg.format(
                       "Stream {0} has a field conflict when flattened.  Try dequeuing from it" +
                       " using the NEST strategy instead.", path));
                }
            }
            
            throw new StreamBaseException(Msg.format("Undefined stream on enqueue: {0}", path));
        }

        return new EmbeddedServerEnqueuer(stream);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dequeuer getDequeuer(String path) throws StreamBaseException {
       return getDequeuer(new Path(path));
    }

    /**
     * Returns a dequeuer for the given stream, subscribing to it if necessary
     * @param path the path of the stream from which to dequeue
     * @return the dequeuer
     * @throws StreamBaseException if the stream is undefined or subscribing fails
     */
    public Dequeuer getDequeuer(Path path) throws StreamBaseException {
        path = getStreamPath(path);
        // A dequeuer subscribes on demand. If the lookup is still null after subscribing, the
        // stream is undefined.
        DequeueThreadSubscription sub = dequeueThread.getSubscription(path);
        if (sub == null) {
            subscribe(path);
            sub = dequeueThread.getSubscription(path);
        }

        if (sub == null) {
           throw new StreamBaseException(Msg.format("Undefined stream on dequeue: {0}", path));
        }

        return new EmbeddedServerDequeuer(this, sub);
    }
    
    /**
     * Subscribes to all module output queues whose capture strategy is not RAW
     * @throws StreamBaseException if subscribing to any of the output queues fail
     */
    @Override
    public void subscribeAll() throws StreamBaseException {
    	for (final Container c : getContainerManager().containers()) {
	    	for (final OutputQueue queue : c.getModule().getOutputQueues()) {
	    		// RAW queues are skipped. Each remaining queue is subscribed under its own path
	    		// for both the stream and the logical path, with no filter.
	    		if (queue.getInfo().getProps().getCaptureTransformStrategy() != CaptureTransformStrategy.RAW )
	    			subscribe(queue.getPath(), 
	    					queue.getPath(),
	    					null, 
	    					queue.getStreamInfo().getProps().getCaptureTransformStrategy());
	    	}
    	}
    }
    
    
    /**
     * Subscribes to a stream, providing a path and an optional expression to filter the stream
     * @param streamPath the path of the stream to which to subscribe
     * @param logicalPath the logical path.  If this parameter is non-empty, its first
     * component names the container to initialize; otherwise that of 'streamPath' is used
     * @param expression the expression that is used to filter tuples from the stream.  
     * Will be null or empty if there is no filter expression
     * @param strategy the strategy to use when subscribing to the stream
     * @throws StreamBaseException if the server is not running, or we cannot load
     * the stream, or the filter expression does not typecheck, or if draining all
     * containers fails, or if overlapping subscriptions to the same stream are made.
     */
    public void subscribe(Path streamPath, Path logicalPath, String expression, CaptureTransformStrategy strategy) throws StreamBaseException {
        // Set before any failure below, so even a failed subscribe suppresses the subscribe-all
        // step in startContainers.
        declaredSubscriptions = true;
        // The container to initialize comes from the logical path when it is non-empty, otherwise
        // from the stream path.
        ensureInitialized(Util.isEmpty(logicalPath) ? streamPath.getFirstComponent() : logicalPath.getFirstComponent());
        dequeueThread.subscribe(streamPath, logicalPath, expression, strategy);
    }

    public void subscribe(Path streamPath, Path logicalPath, String expression) throws StreamBaseException {
    	subscribe(streamPath, logicalPath, expression, CaptureTransformStrategy.FLATTEN);
    }
    
    private void ensureInitialized(String containerName) throws StreamBaseException
    {
    	// The system container is initialized before the target container on every subscribe.
    	server.getNode().getContainerManager().getSystemContainer().init();
    	server.getNode().getContainerManager().getContainer(containerName).init();
    }

    /**
     * Subscribe to a stream/queue.  A bare stream name is placed in the "default" container.
     * @param stream the stream to subscribe to which is represented as a path
     * @throws StreamBaseException if the server is not running, or we cannot load
     * the stream, or the stream does not typecheck, or if draining all
     * containers fails, or if overlapping subscriptions to the same stream are made. 
     */
    public void subscribe(Path stream) throws StreamBaseException {
        stream = getStreamPath(stream);
        // The same defaulted path is used as both stream and logical path, with no filter and the
        // FLATTEN strategy.
        subscribe(stream, stream, null);
    }
    
    /**
     * Unsubscribe from a stream/queue.
     * @param stream the stream from which to unsubscribe
     * @throws StreamBaseException if we are unable to unsubscribe from 'stream'
     */
    public void unsubscribe(Path stream) throws StreamBaseException {
    	DequeueThreadSubscription subscription = dequeueThread.getSubscription(stream);
        if (subscription == null) {
            throw new StreamBaseException(MessageFormat.format("Could not find subscription {0}", stream));
        }
        // Tuples still held by the subscription are acquired before it is removed.
        subscription.acquireAvailableTuples(-1, null);
        dequeueThread.unsubscribe(subscription);
    }
    
    /**
     * Unsubscribes from all streams/queues.
     * @throws StreamBaseException if we are unable to unsubscribe from all streams
     */
    public void unsubscribeAll() throws StreamBaseException {
        dequeueThread.unsubscribeAll();
    }

    @Override
    public void subscribe(String stream) throws StreamBaseException {
        subscribe(new Path(stream));
    }
    
    /**
     * Subscribes to a stream represented by a string
     * @param stream the stream as a String to subscribe to
     * @param captureStrategy the capture strategy to use when subscribing to the stream
     * @throws StreamBaseException if the server is not running, or we cannot load
     * the stream, or the stream does not typecheck, or if draining all
     * containers fails, or if overlapping subscriptions to the same stream are made.
     */
    public void subscribe(String stream, CaptureTransformStrategy captureStrategy) throws StreamBaseException {
        // Unlike subscribe(String), this does not add the "default" parent to a bare name.
        final Path path = new Path(stream);
        subscribe(path, path, null, captureStrategy);
    }
    
    /**
     * Drains all containers
     * @throws StreamBaseException if an interrupt occurred while draining containers
     */
    @Override
    public void drain() throws StreamBaseException {
        try {
            // Containers are drained before the dequeue thread so that tuples emitted while
            // draining are also delivered.
            getContainerManager().drainContainers();
        } catch (InterruptedException e) {
            throw new StreamBaseException(e);
        }
        dequeueThread.drain();
    }
    

    /**
     * Asynchronously drains all containers
     * @return A future that will get the result of draining all containers
     * @throws StreamBaseException failed to drain
     */
    public Future<StreamBaseException> drainAsync() throws StreamBaseException {
        // A drain failure comes back as the future's value rather than being thrown; null means
        // success.
        return executor.submit(new Callable<StreamBaseException>() {
            @Override
            public StreamBaseException call() throws Exception {
                try {
                    EmbeddedServerManager.this.drain();
                    return null;
                } catch (StreamBaseException e) {
                    return e;
                }
            }
        });
    }
    
    /**
     * Loads the given deploy file.
     * @param deployFile The name of the deploy file to load.
     * @throws StreamBaseException if we fail to load the deploy conf file, or if 
     * loading the deploy file fails (see StreamBaseServer)
     */
    @Override
	public void loadDeploy(String deployFile) throws StreamBaseException {
        final DeployConf deploy = new DeployConf(
                new File(deployFile),
                server.getNode().getEnv().getConfFile());
        // The deploy file's own directory is added after the usual resolvers so that modules
        // beside it can be found.
        final File dotDirectory = new File(deployFile).getAbsoluteFile().getParentFile();
        final ModuleResolver withDeployConfDirectory = new MultipleModuleResolver(getModuleResolver(),
        	new FileModuleLocator(new File[]{dotDirectory}));
        server.loadDeploy(deploy, withDeployConfDirectory, true, ProgressMonitorWithWarnings.nullMonitor());
    }

    /**
     * Loads the given deploy XML with this manager's module resolution
     * @param deployXml the deploy XML to load
     * @throws StreamBaseException if a file could not be found, or if loading fails
     * @see DeployConf
     * @see StreamBaseServer
     */
    public void loadDeployXml(String deployXml) throws StreamBaseException {
        try {
            server.loadDeployXml(deployXml, getModuleResolver(), ProgressMonitorWithWarnings.nullMonitor());
        } catch (FileNotFoundException e) {
            throw new StreamBaseException(e);
        }        
    }

    /**
     * Adds a ContainerConnection from/to the given URIs
     * @param from the URI from which we are connecting.
     * @param to the URI to which we are connecting.
     * @throws StreamBaseException if we are unable to create the 
     * ContainerConnection, or if we are unable to register the
     * ContainerConnection in the ContainerManager
     */
    public void addContainerConnection(final String from, final String to) throws StreamBaseException {
        ContainerConnection conn = ContainerConnection.newContainerConnection(
                from,
                to,
                ContainerConnection.Synchronicity.SYNCHRONOUS,
                null, 
                null, 
                server.getNode().getEnv().getConfFile(), Location.NOWHERE);
        getContainerManager().registerAndStartContainerConnection(conn);
        // Only connections with an sb: URI on either end pause for one second. An interrupt ends
        // the pause early and is not rethrown.
        if (from.startsWith("sb:") || to.startsWith("sb:")) {
            // Give connections to a server a moment to stabilize.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    /**
     * @return This server's URI.
     */
    @Override
    public StreamBaseURI getURI() {
        return server.getNode().getEnv().getURI();
    }

	@Override
	public TableAccessor getTableAccessor(String tablePath, CaptureTransformStrategy captureStrategy)
			throws StreamBaseException {
		final Path path = new Path(tablePath);
		// The first component names the container, the last names the table, and any between form
		// the module path. For example, components c, m, t give container c, module m and table t.
		if (path.getNumComponents() < 2) {
			throw new StreamBaseException(Msg.format(
					"Table path {0} too short, must contain at least two components",
					Util.quote(tablePath)));
		}
		
		// Looks up the container manager directly, so there is no STARTED assertion on this path.
		com.melnodor.sb.runtime.Module m = server.getNode().getContainerManager().getContainer(path.getFirstComponent()).getModule();
		final Path modulePath = path.getAllButFirstComponent().getAllButLastComponent();
		if (!modulePath.isEmpty()) {
			m = m.getModule(modulePath);
        	if (m == null && m == null) {
        		throw new StreamBaseException(Msg.format(
        				"Module path {0} in container {1} does not exist", modulePath, path.getFirstComponent()));
        	}
		}
		final RuntimeTable table = m.getTable(path.getLastComponent(),captureStrategy);
		if (table == null) {
			throw new StreamBaseException(Msg.format(
					"No such table at path {0} in container {1}",
					path.getAllButFirstComponent(), path.getFirstComponent()));
		}
		return new TableAccessorImpl(table, this.runtimeEnv);
	}
	
	@Override
	public TableAccessor getTableAccessor(String tablePath) throws StreamBaseException {
		return getTableAccessor(tablePath,CaptureTransformStrategy.FLATTEN);
	}
	
	@Override
	public void setTimeService(TimeService timeService) {

		// The service must implement TimeServiceInternal, or this cast throws ClassCastException.
		server.setTimeService((TimeServiceInternal) timeService);
	}

	@Override
	public TimeService getTimeService() throws StreamBaseException {
		return server.getTimeService();
	}
	
    /**
     * @return the embedded StreamBaseServer
     */
    public StreamBaseServer getSBServer(){return server;}
}
