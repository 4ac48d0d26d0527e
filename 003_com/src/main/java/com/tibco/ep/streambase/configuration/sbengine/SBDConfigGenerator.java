package com.tibco.ep.streambase.configuration.sbengine;

import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.util.DOMUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.configuration.javaengine.JavaEngine;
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

    private static final String SBCONF_FILE_NAME = "sbd.sbconf"; //$NON-NLS-1$

    /**
     * What to generate for: the engine, the folder the files go to, and the module the engine runs in its
     * deploy container, if any.
     */
    public static class ConfigOptions {
        private String engineName;
        private Path engineInstanceFolder;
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

    private final ConfigOptions options;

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
        final List<EventFlowDeployment> deployments = new ArrayList<>();
        final List<StreamBaseSpecific> specifics = new ArrayList<>();
        for (Version version : Configuration.getLoadedConfigurations()) {
            for (Config c : version.getConfigs()) {
                if (c instanceof EventFlowDeployment) {
                    deployments.add((EventFlowDeployment) c);
                } else if (c instanceof StreamBaseSpecific) {
                    specifics.add((StreamBaseSpecific) c);
                }
            }
        }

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
                return null;
            }
        }, options.engineInstanceFolder).generate();

        Path confFile = options.engineInstanceFolder.resolve(SBCONF_FILE_NAME);
        try (FileOutputStream fos = new FileOutputStream(confFile.toFile())) {
            DOMUtils.writeDOM(createServerConfiguration(specifics), fos);
        }

        // Later configurations override the properties of earlier ones
        Map<String, String> properties = new LinkedHashMap<>();
        List<JavaEngine> engineConfigs = new ArrayList<>();
        JavaEngine.getOrderedAffinityWithCurrentEngine(options.engineName, null, engineConfigs);
        for (JavaEngine engineConfig : engineConfigs) {
            if (engineConfig.systemProperties != null) {
                for (Map.Entry<String, Object> ent : engineConfig.systemProperties.entrySet()) {
                    properties.put(ent.getKey(), String.valueOf(ent.getValue()));
                }
            }
        }
        return new GenerateResult(confFile, deployFile, Collections.unmodifiableMap(properties));
    }

    /**
     * The streambase-configuration element: the global settings and operator parameters of the
     * StreamBase settings, later ones overriding earlier ones.
     */
    private Element createServerConfiguration(List<StreamBaseSpecific> specifics) {
        Document d = DOMUtils.newDocument();
        Element root = d.createElement("streambase-configuration"); //$NON-NLS-1$
        d.appendChild(root);
        Map<String, String> operatorParameters = new LinkedHashMap<>();
        Boolean ignoreUnboundCaptures = null;
        for (StreamBaseSpecific specific : specifics) {
            ignoreUnboundCaptures = specific.ignoreUnboundCaptures;
            if (specific.operatorParameters != null) {
                for (Map.Entry<String, Object> ent : specific.operatorParameters.entrySet()) {
                    operatorParameters.put(ent.getKey(), (String) ent.getValue());
                }
            }
        }
        if (ignoreUnboundCaptures != null) {
            Element global = d.createElement("global"); //$NON-NLS-1$
            global.appendChild(DOMUtils.createParam(d, "ignore-unbound-captures", ignoreUnboundCaptures.toString())); //$NON-NLS-1$
            root.appendChild(global);
        }
        if (!operatorParameters.isEmpty()) {
            Element params = d.createElement("operator-parameters"); //$NON-NLS-1$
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
}
