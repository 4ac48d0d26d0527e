/*
 * Builds an engine instance's startup inputs from the configurations loaded in the node.
 * generate() sorts those configurations by type and hands the deployments and the option's module
 * and container names to SBDeployGenerator for the deploy file. It then writes the server
 * configuration XML built by createServerConfiguration and createServer into the instance folder,
 * and merges the system properties of the engine's JavaEngine configurations. The constructor
 * requires an engine name and folder in ConfigOptions, while the module and container names may
 * stay null.
 */
package com.tibco.ep.streambase.configuration.sbengine;

import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.util.DOMUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.configuration.javaengine.JavaEngine;
import com.tibco.ep.streambase.configuration.jdbcdatasource.JDBCDataSource;
import com.tibco.ep.streambase.configuration.jdbcdatasource.JDBCDataSourceConfigXMLGenerator;
import com.tibco.ep.streambase.configuration.jdbcdatasource.JDBCDataSourceRegistry;
import com.tibco.ep.streambase.configuration.sbclientapilistener.APIListenerAddress;
import com.tibco.ep.streambase.configuration.sbclientapilistener.ClientAPIListener;
import com.tibco.ep.testing.framework.Configuration;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * Generates what an engine instance runs with from the configurations loaded in the node: the server
 * configuration file, the deploy file (see {@link SBDeployGenerator}) and the engine's system properties.
 * </p>
 *
 * <p>
 * Not part of the public API.
 * </p>
 */
public class SBDConfigGenerator {

    /**
     * A fixed name, so each generate() into the same folder replaces the previous server
     * configuration file.
     */
    private static final String SBCONF_FILE_NAME = "sbd.sbconf"; //$NON-NLS-1$

    /**
     * What to generate for: the engine, the folder the files go to, and the module the engine runs in its
     * deploy container, if any.
     */
    public static class ConfigOptions {
        /**
         * Selects the JavaEngine configurations whose system properties are merged; required by
         * the constructor.
         */
        private String engineName;
        private Path engineInstanceFolder;
        /**
         * May stay null; generate() passes it on to the deploy generator unchanged, as it does the
         * container name.
         */
        private String deployModuleName;
        private String deployContainerName;

        public void setEngineName(String engineName) {
            this.engineName = engineName;
        }

        public void setEngineInstanceFolder(Path engineInstanceFolder) {
            this.engineInstanceFolder = engineInstanceFolder;
        }

        public void setDeployModuleName(String deployModuleName) {
            this.deployModuleName = deployModuleName;
        }

        public void setDeployContainerName(String deployContainerName) {
            this.deployContainerName = deployContainerName;
        }
    }

    /**
     * The generated files and the system properties the engine is to run with.
     */
    public static class GenerateResult {
        private final Path sbConfFile;
        private final Path sbDeployFile;
        private final Map<String, String> engineSystemProperties;

        GenerateResult(Path sbConfFile, Path sbDeployFile, Map<String, String> engineSystemProperties) {
            this.sbConfFile = sbConfFile;
            this.sbDeployFile = sbDeployFile;
            this.engineSystemProperties = engineSystemProperties;
        }

        public Path getSBConfFile() {
            return sbConfFile;
        }

        public Path getSBDeployFile() {
            return sbDeployFile;
        }

        public Map<String, String> getEngineSystemProperties() {
            return engineSystemProperties;
        }
    }

    /**
     * The options object is kept, not copied, so setters called after construction affect later
     * generate() calls.
     */
    private final ConfigOptions options;

    /**
     * Checks only the two fields generate() cannot do without; a null options fails with
     * NullPointerException at the first field read.
     */
    public SBDConfigGenerator(ConfigOptions options) throws ValidationException {
        if (options.engineName == null) {
            throw new ValidationException(SBEngineMessageBundle.SBD_CONFIG_GENERATOR_ENGINE_NAME_REQUIRED);
        }
        if (options.engineInstanceFolder == null) {
            throw new ValidationException(SBEngineMessageBundle.SBD_CONFIG_GENERATOR_ENGINE_FOLDER_REQUIRED);
        }
        this.options = options;
    }

    /**
     * Writes the server configuration and deploy files into the engine instance folder.
     *
     * @return the files and the engine system properties
     * @throws ValidationException the configurations do not make a valid deployment
     * @throws IOException a file could not be written
     */
    public GenerateResult generate() throws ValidationException, IOException {
        // These lists are captured by the anonymous SBDeployObjects below, which needs them to
        // stay final.
        final List<EventFlowDeployment> deployments = new ArrayList<>();
        final List<StreamBaseSpecific> specifics = new ArrayList<>();
        // Each ClientAPIListener found replaces the one before, so the last in load order wins; it
        // stays null if none is loaded.
        ClientAPIListener listener = null;
        for (Version version : Configuration.getLoadedConfigurations()) {
            for (Config c : version.getConfigs()) {
                if (c instanceof EventFlowDeployment) {
                    deployments.add((EventFlowDeployment) c);
                } else if (c instanceof StreamBaseSpecific) {
                    specifics.add((StreamBaseSpecific) c);
                } else if (c instanceof ClientAPIListener) {
                    listener = (ClientAPIListener) c;
                }
            }
        }

        // The deploy file is written first, so an exception from SBDeployGenerator means the
        // server configuration file is not written in this run.
        Path deployFile = new SBDeployGenerator(new SBDeployObjects() {
            @Override
            public List<EventFlowDeployment> getEventFlowDeployments() {
                return deployments;
            }

            @Override
            public String getDeployModuleName() {
                return options.deployModuleName;
            }

            @Override
            public String getDeployContainerName() {
                return options.deployContainerName;
            }

            @Override
            public Boolean isSuspendContainers() {
                // Null leaves suspension to each container.
                return null;
            }
        }, options.engineInstanceFolder).generate();

        Path confFile = options.engineInstanceFolder.resolve(SBCONF_FILE_NAME);
        // Opening truncates any existing file. try-with-resources closes the stream even when
        // building or writing the DOM throws.
        try (FileOutputStream fos = new FileOutputStream(confFile.toFile())) {
            DOMUtils.writeDOM(createServerConfiguration(specifics, listener), fos);
        }

        // Later configurations override the properties of earlier ones
        Map<String, String> properties = new LinkedHashMap<>();
        // The merge depends on the order this call fills engineConfigs. LinkedHashMap.put keeps a
        // key's first position but its last value, so configs [A{x=1,y=2}, B{x=3}] give x=3, y=2,
        // with x listed first.
        List<JavaEngine> engineConfigs = new ArrayList<>();
        JavaEngine.getOrderedAffinityWithCurrentEngine(options.engineName, null, engineConfigs);
        for (JavaEngine engineConfig : engineConfigs) {
            if (engineConfig.systemProperties != null) {
                for (Map.Entry<String, Object> ent : engineConfig.systemProperties.entrySet()) {
                    // String.valueOf writes a non-string value as its text, and a null value as
                    // the text null.
                    properties.put(ent.getKey(), String.valueOf(ent.getValue()));
                }
            }
        }
        // The map is wrapped so callers cannot change the returned properties.
        return new GenerateResult(confFile, deployFile, Collections.unmodifiableMap(properties));
    }

    /**
     * The streambase-configuration element: the global settings and operator parameters of the
     * server settings, later ones overriding earlier ones, the active JDBC data sources, and
     * the client API listener's settings (the last one loaded).
     */
    private Element createServerConfiguration(List<StreamBaseSpecific> specifics, ClientAPIListener listener) {
        // A new document is built on each call, so nothing is carried over between generate()
        // runs.
        Document d = DOMUtils.newDocument();
        Element root = d.createElement("streambase-configuration"); //$NON-NLS-1$
        d.appendChild(root);
        Map<String, String> operatorParameters = new LinkedHashMap<>();
        Boolean ignoreUnboundCaptures = null;
        for (StreamBaseSpecific specific : specifics) {
            // Assigned from every settings object in turn, so the last object's value is used, not
            // the last non-null one.
            ignoreUnboundCaptures = specific.ignoreUnboundCaptures;
            if (specific.operatorParameters != null) {
                for (Map.Entry<String, Object> ent : specific.operatorParameters.entrySet()) {
                    // A later object replaces an earlier value under the same key: [{a=x}, {a=y,
                    // b=z}] gives a=y, b=z. A value that is not a String throws ClassCastException
                    // here.
                    operatorParameters.put(ent.getKey(), (String) ent.getValue());
                }
            }
        }
        JDBCDataSourceRegistry dataSources = JDBCDataSourceRegistry.getInstance();
        // The global element is written only when it will hold the unbound-captures parameter,
        // data sources, or both.
        if (ignoreUnboundCaptures != null || !dataSources.getNames().isEmpty()) {
            Element global = d.createElement("global"); //$NON-NLS-1$
            if (ignoreUnboundCaptures != null) {
                global.appendChild(DOMUtils.createParam(d, "ignore-unbound-captures", ignoreUnboundCaptures.toString())); //$NON-NLS-1$
            }
            if (!dataSources.getNames().isEmpty()) {
                Element dataSourcesElt = d.createElement("data-sources"); //$NON-NLS-1$
                // Each data source object is read from its registry entry, and
                // JDBCDataSourceConfigXMLGenerator adds its XML into data-sources.
                for (String name : dataSources.getNames()) {
                    new JDBCDataSourceConfigXMLGenerator(name, (JDBCDataSource) dataSources.getReferenceable(name).objectContents)
                            .generate(d, dataSourcesElt);
                }
                global.appendChild(dataSourcesElt);
            }
            root.appendChild(global);
        }
        // Without a listener, neither the server element nor the page-pool element is written.
        if (listener != null) {
            root.appendChild(createServer(d, listener));
            // page-pool is added as a sibling of server under the root, not as a child of it.
            if (listener.pagePool != null) {
                Element pagePool = d.createElement("page-pool"); //$NON-NLS-1$
                pagePool.appendChild(DOMUtils.createParam(d, "page-size", Long.toString(listener.pagePool.pageSize))); //$NON-NLS-1$
                pagePool.appendChild(DOMUtils.createParam(d, "max-client-pages", Long.toString(listener.pagePool.maxClientPages))); //$NON-NLS-1$
                root.appendChild(pagePool);
            }
        }
        // Elements appear under the root in the order global, server, page-pool,
        // operator-parameters.
        if (!operatorParameters.isEmpty()) {
            Element params = d.createElement("operator-parameters"); //$NON-NLS-1$
            // Elements follow the LinkedHashMap order, which is the first appearance of each name
            // across the settings objects.
            for (Map.Entry<String, String> ent : operatorParameters.entrySet()) {
                Element param = d.createElement("operator-parameter"); //$NON-NLS-1$
                param.setAttribute("name", ent.getKey()); //$NON-NLS-1$
                param.setAttribute("value", ent.getValue()); //$NON-NLS-1$
                params.appendChild(param);
            }
            root.appendChild(params);
        }
        return root;
    }

    /**
     * The server element: where the listener listens, how it treats its clients, and the realm and
     * profile that secure it.
     */
    private Element createServer(Document d, ClientAPIListener listener) {
        Element server = d.createElement("server"); //$NON-NLS-1$
        // Without an address, the default listen port is used; otherwise the address's portNumber.
        int port = listener.apiListenerAddress == null ? APIListenerAddress.DEFAULT_LISTEN_PORT : listener.apiListenerAddress.portNumber;
        server.appendChild(DOMUtils.createParam(d, "tcp-port", Integer.toString(port))); //$NON-NLS-1$
        server.appendChild(DOMUtils.createParam(d, "max-persistent-connections", Integer.toString(listener.maxPersistentConnections))); //$NON-NLS-1$
        server.appendChild(DOMUtils.createParam(d, "client-heartbeat-interval", Integer.toString(listener.clientHeartbeatIntervalMilliseconds))); //$NON-NLS-1$
        server.appendChild(DOMUtils.createParam(d, "idle-client-check-interval-ms", Integer.toString(listener.idleClientCheckIntervalMilliseconds))); //$NON-NLS-1$
        server.appendChild(DOMUtils.createParam(d, "idle-enqueue-client-timeout-ms", Integer.toString(listener.idleEnqueueClientTimeoutMilliseconds))); //$NON-NLS-1$
        server.appendChild(DOMUtils.createParam(d, "idle-dequeue-client-timeout-ms", Integer.toString(listener.idleDequeueClientTimeoutMilliseconds))); //$NON-NLS-1$
        // The realm and profile parameters are written only when set, while the six parameters
        // above are always written.
        if (listener.authenticationRealmName != null) {
            server.appendChild(DOMUtils.createParam(d, "authentication-realm-name", listener.authenticationRealmName)); //$NON-NLS-1$
        }
        if (listener.secureCommunicationProfileName != null) {
            server.appendChild(DOMUtils.createParam(d, "secure-communication-profile-name", listener.secureCommunicationProfileName)); //$NON-NLS-1$
        }
        return server;
    }
}
