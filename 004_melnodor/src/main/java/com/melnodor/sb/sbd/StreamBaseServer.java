package com.melnodor.sb.sbd;

import com.kabira.platform.component.ComponentException;
import com.kabira.platform.component.Notifier;
import com.melnodor.sb.Constants;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerConnection;
import com.melnodor.sb.containers.ContainerDescriptor;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.containers.FileContainerDescriptor;
import com.melnodor.sb.containers.ResolvedModuleContainerDescriptor;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.FileModuleLocator;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.MultipleModuleResolver;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.ResourcePathResolver;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.runtime.TimeServiceInternal;
import com.melnodor.sb.sbd.net.NetServer;
import com.melnodor.sb.sbd.net.StreamBaseJmxAgent;
import com.melnodor.sb.sbd.net.StreamBaseRPCServer;
import com.melnodor.sb.security.SecurityAuthService;
import com.melnodor.sb.security.SecurityProperties;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Version;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.XmlLocation;
import com.tibco.ep.security.comm.SecureCommunicationConfigRegistry;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.management.ObjectName;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * The server process: it owns the node (containers and client handles) and the client port. At
 * run time it loads the application named on the command line and those of the configuration's
 * runtime section, starts the node, and serves clients until it is shut down.
 */
public class StreamBaseServer implements AuthServiceProvider
{
    private static final Logger logger = LoggerFactory.getLogger(new Object() { }.getClass().getEnclosingClass());

    /** Name of the container an application given on the command line runs in. */
    public static final String DEFAULT_CONTAINER = "default";
    /** Name the RPC management bean is registered under. */
    public static final String RPC_MBEAN_NAME = "StreamBase:type=Server,name=RPC";

    /** Permits every command; used when the configuration enables no authentication. */
    private static final AuthService NO_AUTHENTICATION = new AuthService() {
        @Override
        public boolean hasPermission(InetAddress remoteAddress, String username, String password,
                                     XmlRpcCommands command, List<String> additionalParams)
        {
            return true;
        }

        @Override
        public StreamBaseURI rewriteURI(StreamBaseURI baseURI)
        {
            return baseURI;
        }

        @Override
        public void close()
        {
        }

        @Override
        public void reset()
        {
        }
    };

    private final RuntimeEnv env;
    private final String appPath;
    private final int port;
    private final boolean suspendAppsOnStartup;
    private final boolean embedded;
    private final long startTime = System.currentTimeMillis();
    private final AuthService authService;
    private final StreamBaseNode node;
    private final ExecutorService executor;
    private final StreamBaseRPCServer netServer;
    private volatile int exitCode = 0;
    private volatile boolean shutdown = false;

    /**
     * @param env the runtime environment the applications run in
     * @param appPath application (.sbapp, .ssql, .sbar, .jar) or deploy file (.sbdeploy) to run in
     *        the default container, or empty
     * @param studioTime the launch time when started from the IDE, or empty; only logged
     * @param port client port; 0 picks a free one
     * @param suspendAppsOnStartup leave the applications loaded at startup suspended
     * @param listener told when the client port is listening and when it is closed, or null
     * @param systemSBAR archive of the system container, or null to build it
     * @param embedded the server runs inside another program, which loads and starts its own
     *        containers; per-connection messages are not logged
     */
    public StreamBaseServer(RuntimeEnv env, String appPath, String studioTime, int port, boolean suspendAppsOnStartup,
                            NetServer.StateChangeListener listener, SBARGenerator.SBAR systemSBAR, boolean embedded)
        throws StreamBaseException
    {
        this.env = env;
        this.appPath = appPath == null ? "" : appPath;
        if (!Util.isEmpty(studioTime)) {
            logger.debug("Launched from the IDE at {}", studioTime);
        }
        this.port = port;
        this.suspendAppsOnStartup = suspendAppsOnStartup;
        this.embedded = embedded;
        env.setStreamBaseServer(this);
        String leadership = env.getConfFile().getParameter((String) null, SBDConf.HA.TAG, SBDConf.HA.PARAM_LEADERSHIP_STATUS);
        if (leadership != null) {
            env.setLeadershipStatus(Constants.LeadershipStatus.decode(leadership));
        } else if (!embedded) {
            // a server that is not part of a high-availability pair leads
            env.setLeadershipStatus(Constants.LeadershipStatus.LEADER);
        }
        this.authService = createAuthService(env.getConfFile());
        this.node = new StreamBaseNode(env, systemSBAR != null ? systemSBAR : ContainerManager.createSystemSBAR(env), this);
        this.executor = env.createExecutor("StreamBaseServer", -1);
        int maxPersistentConnections = env.getConfFile().getIntParameter(-1, SBDConf.Server.TAG,
                                                                         SBDConf.Server.PARAM_MAX_PERSISTENT_CONNECTIONS);
        this.netServer = new StreamBaseRPCServer(this, new InetSocketAddress(port), executor, listener,
                                                 maxPersistentConnections, embedded);
        setUpSSL(env.getConfFile());
    }

    /**
     * Makes the client port a TLS listener (clients use sbs:// URIs) when the configuration asks
     * for it: by the secure communication profile of the client API listener, or by the security
     * section's ssl-authentication settings.
     */
    private void setUpSSL(SBDConf conf) throws StreamBaseException
    {
        SecurityProperties security = new SecurityProperties(conf);
        if (security.getSecureCommunicationProfileName() != null) {
            SecureCommunicationServerConfig profile = SecureCommunicationConfigRegistry.getInstance()
                .getServerConfig(security.getSecureCommunicationProfileName());
            netServer.setSSLContext(createSSLContext(profile.getKeyStore(), profile.getKeyStorePassword(),
                                                     profile.getKeyPassword(), profile.getTrustStore(),
                                                     profile.getTrustStorePassword()),
                                    profile.isRequireClientAuthentication(), Arrays.asList(profile.getIncludedCipherSuites()));
        } else if (security.useSSL()) {
            netServer.setSSLContext(createSSLContext(security.getKeystoreFilename(), security.getKeystorePassword(),
                                                     security.getKeyPassword(), security.getTruststoreFilename(),
                                                     security.getTruststorePassword()),
                                    security.requireTwoWaySSL(), security.getCipherSuites());
        }
    }

    /**
     * The server's TLS context: its key from the key store, and the certificates of clients it
     * trusts from the trust store, or from the JVM's default one when none is given.
     */
    private static SSLContext createSSLContext(String keyStore, String keyStorePassword, String keyPassword,
                                               String trustStore, String trustStorePassword)
        throws StreamBaseException
    {
        try {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(KeyStore.getInstance(new File(keyStore), chars(keyStorePassword)),
                      chars(keyPassword == null ? keyStorePassword : keyPassword));
            TrustManager[] trust = null;
            if (trustStore != null) {
                TrustManagerFactory trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trusted.init(KeyStore.getInstance(new File(trustStore), chars(trustStorePassword)));
                trust = trusted.getTrustManagers();
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust, null);
            return context;
        } catch (IOException | GeneralSecurityException e) {
            throw new StreamBaseException(Msg.format("Cannot set up TLS on the client port with key store {0}: {1}",
                                                     keyStore, e.getMessage()), e);
        }
    }

    private static char[] chars(String password)
    {
        return password == null ? null : password.toCharArray();
    }

    private static AuthService createAuthService(SBDConf conf) throws StreamBaseException
    {
        if (conf.getParameter(Xml.NOT_REQUIRED, SBDConf.Server.TAG, SBDConf.Server.PARAM_AUTH_REALM_NAME) != null) {
            return new SecurityAuthService(conf);
        }
        if (conf.getBooleanParameter(false, SBDConf.Authentication.TAG, SBDConf.Authentication.PARAM_ENABLED)) {
            String type = conf.getParameter(AuthPasswordFile.OLDNAME, SBDConf.Authentication.TAG,
                                            SBDConf.Authentication.PARAM_TYPE);
            if (!AuthPasswordFile.OLDNAME.equals(type)) {
                throw new StreamBaseException(Msg.format("Unsupported authentication type: {0}", type));
            }
            return new AuthPasswordFile(conf);
        }
        return NO_AUTHENTICATION;
    }

    /** @return true if the path names an application bundle */
    public static boolean isBundle(String path)
    {
        return path != null && path.endsWith(".sbbundle");
    }

    /**
     * Loads the startup applications, starts the node and serves clients until the server is shut
     * down.
     *
     * @return the exit code given to {@link #shutdownServer(String, int)}
     */
    public int runServer() throws StreamBaseException
    {
        boolean jmxRegistered = false;
        try {
            try {
                // the platform components (availability zones, artifact distribution) start with
                // the engine, before any application runs
                Notifier.initialize();
            } catch (ComponentException e) {
                throw new StreamBaseException(Msg.format("Unable to start the platform components: {0}", e.getMessage()), e);
            }
            if (!embedded) {
                loadStartupApplications();
            }
            node.start();
            try {
                netServer.open();
            } catch (IOException e) {
                throw new StreamBaseException(Msg.format("Unable to listen on port {0,number,#}: {1}", port, e.getMessage()), e);
            }
            int boundPort = netServer.getAddress().getPort();
            try {
                env.setURI(new StreamBaseURI("localhost", boundPort));
            } catch (RuntimeException e) {
                logger.debug("Unable to record the server URI", e);
            }
            jmxRegistered = registerMBean();
            if (!embedded) {
                logger.info("{} listening", getBaseMessage());
            }
            netServer.run();
        } finally {
            if (jmxRegistered) {
                unregisterMBean();
            }
            try {
                if (!shutdown) {
                    shutdownNode();
                }
            } finally {
                Notifier.terminate();
                executor.shutdown();
                authService.close();
            }
        }
        return exitCode;
    }

    private void loadStartupApplications() throws StreamBaseException
    {
        ProgressMonitorWithWarnings monitor = ProgressMonitorWithWarnings.nullMonitor();
        ConfFileResolver confResolver = new ConfFileResolver(env.getConfFile());
        if (!appPath.isEmpty()) {
            File app = new File(appPath).getAbsoluteFile();
            ModuleResolver resolver = new MultipleModuleResolver(confResolver, new FileModuleLocator(app.getParentFile()),
                                                                 new ResourcePathResolver());
            if (appPath.endsWith(".sbdeploy")) {
                loadDeploy(new DeployConf(app, env.getConfFile()), resolver, false, monitor);
            } else {
                ContainerDescriptor cd = new FileContainerDescriptor(DEFAULT_CONTAINER, app, Location.NOWHERE);
                cd.setSuspendOnStartup(suspendAppsOnStartup);
                node.addContainer(cd, resolver, confResolver, monitor);
            }
        }
        loadDeploy(env.getConfFile(), new MultipleModuleResolver(confResolver, new ResourcePathResolver()), false, monitor);
        for (Object w : monitor.getWarnings()) {
            logger.warn("{}", w);
        }
    }

    /**
     * Adds a container for each application element of the configuration's runtime section, then
     * its container connections.
     *
     * @param resolver finds the modules the applications name
     * @param addOnly add the containers without starting them; otherwise each is started if the
     *        server runs, or when it starts
     */
    public void loadDeploy(RuntimeConf conf, ModuleResolver resolver, boolean addOnly, ProgressMonitorWithWarnings monitor)
        throws StreamBaseException
    {
        ConfFileResolver confResolver = new ConfFileResolver(env.getConfFile());
        for (ConfTag app : conf.getModuleTags(Xml.NOT_REQUIRED, RuntimeConf.RUNTIME_TAG, "application")) {
            Element e = app.getTag();
            String containerName = Xml.attribute(e, "container", DEFAULT_CONTAINER);
            String moduleName = Xml.attribute(e, "module", Xml.NON_EMPTY);
            XmlLocation loc = XmlLocation.forNode(e);
            ContainerDescriptor cd;
            if (moduleName.endsWith(".sbar") || moduleName.endsWith(".jar")) {
                cd = new FileContainerDescriptor(containerName, resolver.findModuleFile(moduleName), loc);
            } else {
                cd = new ResolvedModuleContainerDescriptor(containerName, moduleName, resolver, loc);
            }
            String enqueue = Xml.attribute(e, "enqueue", Xml.NOT_REQUIRED);
            if (!Util.isEmpty(enqueue)) {
                cd.setEnqueueStatus(Container.StreamStatus.getStatus(enqueue));
            }
            String dequeue = Xml.attribute(e, "dequeue", Xml.NOT_REQUIRED);
            if (!Util.isEmpty(dequeue)) {
                cd.setDequeueStatus(Container.StreamStatus.getStatus(dequeue));
            }
            String datadir = Xml.attribute(e, "datadir", Xml.NOT_REQUIRED);
            if (!Util.isEmpty(datadir)) {
                cd.setDatadir(datadir);
            }
            cd.setSuspendOnStartup(suspendAppsOnStartup || Util.isTrue(Xml.attribute(e, "suspend", Xml.NOT_REQUIRED)));
            for (Element child : Xml.elementsIter(e)) {
                if ("trace".equals(child.getTagName())) {
                    ContainerDescriptor.readTraceOptions(cd, child);
                } else if ("module-parameters".equals(child.getTagName())) {
                    cd.setModuleScopeParams(new Params(child, "parameter"));
                } else if ("container-parameters".equals(child.getTagName())) {
                    cd.setContainerScopeParams(new Params(child, "parameter"));
                }
            }
            if (addOnly) {
                node.getContainerManager().addContainer(cd, resolver, confResolver, monitor);
            } else {
                node.addContainer(cd, resolver, confResolver, monitor);
            }
        }
        for (ConfTag connTag : conf.getModuleTags(Xml.NOT_REQUIRED, RuntimeConf.RUNTIME_TAG, "container-connections",
                                                  "container-connection")) {
            Element e = connTag.getTag();
            ContainerConnection conn = ContainerConnection.newContainerConnection(
                Xml.attribute(e, "source", Xml.NON_EMPTY), Xml.attribute(e, "dest", Xml.NON_EMPTY),
                ContainerConnection.Synchronicity.SYNCHRONOUS, null, null,
                env.getConfFile(), XmlLocation.forNode(e));
            node.getContainerManager().registerAndStartContainerConnection(conn);
        }
    }

    /**
     * Loads a deploy document given as text, adding its containers without starting them.
     */
    public void loadDeployXml(String deployXml, ModuleResolver resolver, ProgressMonitorWithWarnings monitor)
        throws FileNotFoundException, StreamBaseException
    {
        loadDeploy(new DeployConf(deployXml, env.getConfFile()), resolver, true, monitor);
    }

    private boolean registerMBean()
    {
        try {
            StreamBaseJmxAgent.getDefault().getMBeanServer().registerMBean(netServer, new ObjectName(RPC_MBEAN_NAME));
            return true;
        } catch (Exception e) {
            logger.debug("Unable to register MBean {}", RPC_MBEAN_NAME, e);
            return false;
        }
    }

    private void unregisterMBean()
    {
        try {
            StreamBaseJmxAgent.getDefault().getMBeanServer().unregisterMBean(new ObjectName(RPC_MBEAN_NAME));
        } catch (Exception e) {
            logger.debug("Unable to unregister MBean {}", RPC_MBEAN_NAME, e);
        }
    }

    /**
     * Shuts down a container or operator, or with a null or empty name the whole server: the
     * node stops its containers, then the client port closes once the reply to the caller has
     * had time to go out, and {@link #runServer()} returns the exit code.
     */
    public void shutdownServer(String containerOrOperatorName, int exitCode) throws StreamBaseException
    {
        if (!Util.isEmpty(containerOrOperatorName)) {
            node.shutdown(containerOrOperatorName);
            return;
        }
        this.exitCode = exitCode;
        shutdownNode();
        Thread closer = new Thread("Close client port") {
            @Override
            public void run()
            {
                Util.sleep(CompilerProperties.getInstance().HTTP_SERVER.WRITE_SELECT_TIMEOUT);
                netServer.close();
            }
        };
        closer.setDaemon(true);
        closer.start();
    }

    private synchronized void shutdownNode() throws StreamBaseException
    {
        if (shutdown) {
            return;
        }
        shutdown = true;
        logger.debug("Shutting down {}", getBaseMessage());
        node.shutdown(StreamBaseNode.SHUTDOWN_EVERYTHING);
    }

    public StreamBaseNode getNode()
    {
        return node;
    }

    public ContainerManager getContainerManager()
    {
        return node.getContainerManager();
    }

    @Override
    public AuthService getAuthService()
    {
        return authService;
    }

    public TimeServiceInternal getTimeService()
    {
        return node.getContainerManager().getTimeService();
    }

    public void setTimeService(TimeServiceInternal timeService)
    {
        node.getContainerManager().setTimeService(timeService);
    }

    /** @return the line that names this server in status replies and logs */
    public String getBaseMessage()
    {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            host = "localhost";
        }
        return Msg.format("sbd at {0}:{1,number,#}; pid={2,number,#}; version={3};", host,
                          netServer.getAddress().getPort(), Util.getpid(), Version.VERSION_STRING);
    }

    /** @return the time the server was created, in milliseconds since the epoch */
    public long getStartTime()
    {
        return startTime;
    }

    /** @return heap in use, in kilobytes */
    public long getMemoryUsageKB()
    {
        Runtime rt = Runtime.getRuntime();
        return (rt.totalMemory() - rt.freeMemory()) / 1024;
    }

    public Constants.LeadershipStatus getLeadershipStatus()
    {
        return env.getLeadershipStatus();
    }

    public int getLeadershipStatusAsInt()
    {
        return getLeadershipStatus().toInt();
    }

    public void setLeadershipStatus(Constants.LeadershipStatus status)
    {
        env.setLeadershipStatus(status);
        logger.info("Leadership status set to {}", status);
    }

    /**
     * @param containerName the container holding the entity
     * @param entity the container-qualified name of a stream, schema, operator or other entity
     * @return the entity's description, or null if it has none
     */
    public String describe(String containerName, String entity) throws StreamBaseException
    {
        Module m = node.getContainerManager().getContainer(containerName).getModule();
        if (m == null) {
            return null;
        }
        return m.getMetaData().getDescription(new Path(entity).getAllButFirstComponent().toString());
    }

    /** @return one line per tuple connection; the ids (hex) restrict it when given */
    public String listConnections(List<String> connectionIds)
    {
        return netServer.listConnections(connectionIds);
    }

    /** @return a line naming the connection closed, or null if none had the id */
    public String killConnection(ByteString connectionId) throws StreamBaseException
    {
        return netServer.killConnection(connectionId);
    }

    /**
     * Makes sure a subscriber's tuple connection is open on this server and writes its tuples.
     */
    public void checkDequeueConnection(ByteString connectionId) throws StreamBaseException
    {
        netServer.checkDequeueConnection(connectionId);
    }
}
