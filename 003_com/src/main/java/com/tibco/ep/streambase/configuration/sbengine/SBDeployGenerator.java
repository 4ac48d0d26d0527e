package com.tibco.ep.streambase.configuration.sbengine;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferences;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.DOMUtils;
import com.tibco.ep.dtm.configuration.hocon.util.FileUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.security.crypto.SDCrypto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * Generates the sbdeploy file for an engine instance.
 * </p>
 *
 * <p>
 * Not part of the public API.
 * </p>
 *
 */
class SBDeployGenerator {

    //
    // Constants
    //
    private static final String JAVA_CLASS_PATH_PROPERTY = "java.class.path"; //$NON-NLS-1$
    private static final String SBDEPLOY_FILE_NAME = "deploy.sbdeploy"; //$NON-NLS-1$
    private static final String SBDEPLOY_SCHEMA_FOLDER = "sbdeploy"; //$NON-NLS-1$

    //
    // Instance variables
    //
    private final SBDeployObjects sbDeployObjects;
    /**
     * Folder that receives deploy.sbdeploy; it is checked by the constructor before being stored.
     */
    private final Path engineInstanceFolder;

    //
    // Construction
    //
    SBDeployGenerator(SBDeployObjects sbDeployObjects, Path engineInstanceFolder) throws ValidationException {

        // Arguments are checked before any state is stored, so a constructed generator always has
        // both values.
        BasicUtils.assertNotNull("sbDeployObjects", sbDeployObjects); //$NON-NLS-1$
        BasicUtils.assertNotNull("engineInstanceFolder", engineInstanceFolder); //$NON-NLS-1$
        FileUtils.validateFolderPath(engineInstanceFolder);

        this.sbDeployObjects = sbDeployObjects;
        this.engineInstanceFolder = engineInstanceFolder;

    }

    /**
     * Records which module a container name is bound to and where that binding came from. The
     * description only fills in the mismatch error message.
     */
    private class ContainerInfo {

        private final String moduleName;
        private final String containerDescription;

        private ContainerInfo(String moduleName, String containerDescription) {
            this.moduleName = moduleName;
            this.containerDescription = containerDescription;
        }

    }

    //
    // Control methods
    //

    /**
     * Create the sbdeploy file in the engine instance folder which is part of this object's state.
     *
     * @return path to the created sbdeploy file
     * @throws IOException
     *             could not write sbdeploy file
     */
    Path generate() throws IOException, ValidationException {

        Document d = DOMUtils.newDocument();
        Element rootElement = d.createElement("deploy"); //$NON-NLS-1$
        XMLUtil.addNamespaces(d, rootElement, SBDEPLOY_SCHEMA_FOLDER);
        XMLUtil.addDocumentation(d, rootElement, this.sbDeployObjects);
        d.appendChild(rootElement);

        createRuntime(d, rootElement);

        Path outputFile = this.engineInstanceFolder.resolve(SBDEPLOY_FILE_NAME);
        try {
            // The stream is closed before the return, so a failure while closing also goes through
            // the cleanup below.
            try (FileOutputStream fos = new FileOutputStream(outputFile.toFile())) {
                DOMUtils.writeDOM(d.getDocumentElement(), fos);
            }
            return outputFile;
        } catch (IOException e) {
            // Remove the output so that a failed write does not leave a truncated deploy file
            // behind. Validation errors from createRuntime are thrown before the file is opened.
            FileUtils.removeAll(outputFile);
            throw e;
        }
    }

    /**
     * Create the 'runtime' XML element.
     *
     * @param d
     *            the XML document to which the element is added
     * @param parentElt
     *            the element that will be the parent of the element to be created
     * @throws ValidationException
     *             An error occurred during the build of the XML file or if a container and a module don't match.
     */
    private void createRuntime(Document d, Element parentElt) throws ValidationException, IOException {

        // Keyed by container name. A later put for the same name replaces the earlier entry, so a
        // container from the containers map wins over a module of the same container name.
        HashMap<String, ContainerInfo> moduleInfoMap = new HashMap<>();

        Element elt = d.createElement("runtime"); //$NON-NLS-1$
        for (EventFlowDeployment deployment : this.sbDeployObjects.getEventFlowDeployments()) {
            if (deployment.modules != null) {
                for (Module module : deployment.modules) {
                    moduleInfoMap.put(module.containerName,
                            new ContainerInfo(module.moduleName, SBEngineMessageBundle.SB_DEPLOY_EVENTFLOW_DEPLOYMENT_MODULE_DESC));
                    createApplication(d, elt, module, module.containerName);
                }
            }
        }

        // This runs after the modules loop on purpose, so container entries are recorded last.
        for (EventFlowDeployment deployment : this.sbDeployObjects.getEventFlowDeployments()) {

            if (deployment.containers != null) {
                for (Map.Entry<String, Object> ent : deployment.containers.entrySet()) {
                    String containerName = ent.getKey();
                    Container container = (Container) ent.getValue();
                    moduleInfoMap.put(containerName,
                            new ContainerInfo(container.moduleName, SBEngineMessageBundle.SB_DEPLOY_EVENTFLOW_DEPLOYMENT_CONTAINER_DESC));
                    createApplication(d, elt, container, containerName);
                }
            }
        }

        // If populated the deploy target will be either an .sbapp or .ssql file
        if (this.sbDeployObjects.getDeployModuleName() != null) {

            // A deploy target whose container is already configured adds no element; it only has
            // to name the same module.
            ContainerInfo containerInfo = moduleInfoMap.get(this.sbDeployObjects.getDeployContainerName());
            if (containerInfo == null) {

                moduleInfoMap.put(this.sbDeployObjects.getDeployContainerName(),
                        new ContainerInfo(this.sbDeployObjects.getDeployModuleName(), SBEngineMessageBundle.SB_DEPLOY_STUDIO_CONTAINER_DESC));

                createDefaultApplication(d, elt, this.sbDeployObjects.getDeployModuleName());
            } else {
                if (!sameModule(containerInfo.moduleName, this.sbDeployObjects.getDeployModuleName())) {

                    throw new ValidationException(MessageFormat.format(SBEngineMessageBundle.SB_DEPLOY_CONTAINER_MODULE_MISMATCH,
                            this.sbDeployObjects.getDeployContainerName(), this.sbDeployObjects.getDeployModuleName(), containerInfo.containerDescription,
                            containerInfo.moduleName));
                }
            }
        }

        // Empty only when there are no modules, no containers and no deploy module name.
        if (moduleInfoMap.size() == 0) {
            // Nothing configured: fall back to the single module found on the class path
            createDefaultApplication(d, elt, findDefaultModuleName());
        }

        // Container connections follow every application element under runtime.
        createContainerConns(d, elt);

        parentElt.appendChild(elt);

    }

    /**
     * Returns true for an exact match, or when a .sbapp or .ssql path names the module. For
     * example, module "b.App" and target "a/b/App.sbapp" give ".a.b.App", which ends with ".b.App".
     * The leading dot keeps "a/MyApp.sbapp" from matching "App".
     */
    private boolean sameModule(String containerModuleName, String deployTarget) {

        if (containerModuleName.equals(deployTarget)) {
            return true;
        }

        if (!deployTarget.endsWith(".sbapp") && !deployTarget.endsWith(".ssql")) { //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        }

        String compareWith = "." + deployTarget.substring(0, deployTarget.lastIndexOf('.')).replace('/', '.').replace('\\', '.'); //$NON-NLS-1$
        return compareWith.endsWith("." + containerModuleName); //$NON-NLS-1$

    }

    /**
     * Create the 'application' XML element for a SBApp or SBQuery file.
     *
     * @param d
     *            the XML document to which the element is added
     * @param parentElt
     *            the element that will be the parent of the element to be created
     * @param SBAppModule
     *            the application object from which we create the XML element
     * @param containerName
     * @throws ValidationException
     *             generic error occurred
     */
    private void createApplication(Document d, Element parentElt, Container SBAppModule, String containerName) throws ValidationException {

        // Validation comes before any element is built, so a bad reference aborts without adding
        // this application.
        validateModuleReference(containerName, SBAppModule.moduleName);

        Element elt = d.createElement("application"); //$NON-NLS-1$
        elt.setAttribute("container", containerName); //$NON-NLS-1$
        elt.setAttribute("module", SBAppModule.moduleName); //$NON-NLS-1$

        elt //
                .setAttribute("dequeue", SBAppModule.dequeue.getValue()); //$NON-NLS-1$

        elt.setAttribute("enqueue", SBAppModule.enqueue.getValue()); //$NON-NLS-1$

        // Write global setting for suspend if it's not null, otherwise give per-container case
        elt.setAttribute("suspend", Boolean.toString((this.sbDeployObjects.isSuspendContainers() == null ? SBAppModule.suspend //
                : this.sbDeployObjects.isSuspendContainers().booleanValue()))); //$NON-NLS-1$

        if (SBAppModule.trace != null) {
            for (Trace trace : SBAppModule.trace) {
                createTrace(d, elt, trace);
            }
        }

        // Container parameters have no standalone map; only their settings contribute.
        createParameters(d, elt, SBAppModule.containerParameterSettings, null, "container-parameters"); //$NON-NLS-1$
        createParameters(d, elt, SBAppModule.moduleParameterSettings, SBAppModule.moduleParameters, "module-parameters"); //$NON-NLS-1$
        createExtensionPointContents(d, elt, SBAppModule.extensionPoints);

        parentElt.appendChild(elt);
    }

    /**
     * Create a default 'application' element for the deploy container.
     *
     * @param d
     *            the XML document to which the element is added
     * @param parentElt
     *            the element that will be the parent of the element to be created
     * @param fileName
     * @throws ValidationException
     */
    private void createDefaultApplication(Document d, Element parentElt, String fileName) throws ValidationException {

        // Unlike createApplication, this writes only container and module, plus suspend when the
        // global flag is set. The module reference is not validated here.
        Element elt = d.createElement("application"); //$NON-NLS-1$
        elt.setAttribute("container", this.sbDeployObjects.getDeployContainerName()); //$NON-NLS-1$
        elt.setAttribute("module", fileName); //$NON-NLS-1$

        if (this.sbDeployObjects.isSuspendContainers() != null) {
            elt.setAttribute("suspend", Boolean.toString(this.sbDeployObjects.isSuspendContainers().booleanValue())); //$NON-NLS-1$
        }

        parentElt.appendChild(elt);
    }

    /**
     * Search for .sbapp and .ssql files in the classpath and return the default deploy target.
     *
     * @return the name of the default module, with .sbapp or .ssql
     * @throws IOException
     */
    private String findDefaultModuleName() throws IOException, ValidationException {

        final String engineName = System.getProperty("com.kabira.platform.engine.name"); //$NON-NLS-1$
        String classPath = System.getProperty(JAVA_CLASS_PATH_PROPERTY);
        final Set<String> allModules = new TreeSet<>();

        if (classPath != null) {
            // Split on the platform path separator, ":" or ";".
            String[] classPathElements = classPath.trim().split(File.pathSeparator);

            for (String classPathElement : classPathElements) {

                final Path classPathElementPath = Paths.get(classPathElement);

                // Only directory entries of the class path are searched
                if (Files.isDirectory(classPathElementPath)) {

                    Files.walkFileTree(classPathElementPath, new SimpleFileVisitor<Path>() {

                        @Override
                        public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs) {
                            // Only these two extensions count as deploy targets.
                            if (filePath.getFileName().toString().endsWith(".sbapp") || filePath.getFileName().toString().endsWith(".ssql")) //$NON-NLS-1$ //$NON-NLS-2$

                            {
                                // It is possible that the module is in a sub folder so compute the path relative to the
                                // sub folder
                                // and then append the file name to the converted module name.

                                String fileString = classPathElementPath.relativize(filePath).toString();
                                // The name ends with .sbapp or .ssql, so a dot is always found.
                                final int idx = fileString.lastIndexOf('.');
                                // Path separators become dots and the extension is kept, so
                                // "a/b/Main.sbapp" becomes "a.b.Main.sbapp".
                                allModules.add(fileString.substring(0, idx).replaceAll("/|\\\\", ".") + fileString.substring(idx)); //$NON-NLS-1$ //$NON-NLS-2$
                            }
                            return FileVisitResult.CONTINUE;
                        }

                    });
                }

            }
        }

        // The TreeSet merges duplicates found in several class path folders and keeps candidates
        // sorted for the error message.
        if (allModules.size() == 1) {
            return allModules.iterator().next();
        } else if (allModules.size() == 0) {
            throw new ValidationException(MessageFormat.format(SBEngineMessageBundle.SB_DEPLOY_MODULE_REQUIRED, engineName));
        } else {
            StringBuilder sb = new StringBuilder();
            for (String module : allModules) {
                sb.append('"');
                sb.append(module);
                sb.append("\", "); //$NON-NLS-1$
            }
            // Drop the trailing ", " so the list reads "\"a.sbapp\", \"b.ssql\"". At least two
            // entries exist here, so the length stays positive.
            sb.setLength(sb.length() - 2);
            throw new ValidationException(MessageFormat.format(SBEngineMessageBundle.SB_DEPLOY_EVENTFLOW_DEPLOYMENT_REQUIRED, engineName,
                    Integer.valueOf(allModules.size()), sb));
        }
    }

    public static void removeAll(Path rootPath) throws IOException {
        BasicUtils.assertNotNull("rootPath", rootPath); //$NON-NLS-1$
        // Only a regular file is deleted; directories and paths that do not exist are left as they
        // are.
        if (!Files.isDirectory(rootPath) && Files.isRegularFile(rootPath)) {
            Files.delete(rootPath);
        }
    }

    /**
     * Create the 'trace' XML element. A <tt>trace</tt> element defines stream tracing for the given SBApp Module.
     *
     * @param d
     *            the XML document in which the file is placed
     * @param parentElt
     *            the element that will be the parent of the element to be created
     * @param trace
     *            the trace object from which we create the XML element
     */
    private void createTrace(Document d, Element parentElt, Trace trace) {
        Element elt = d.createElement("trace"); //$NON-NLS-1$
        // Pattern and file base are optional. The three flags below are always written.
        if (trace.matchOperatorAndStreamRegexp != null) {
            elt.setAttribute("traceStreamPattern", trace.matchOperatorAndStreamRegexp); //$NON-NLS-1$
        }

        if (trace.fileBase != null) {
            elt.setAttribute("traceFileBase", trace.fileBase); //$NON-NLS-1$
        }

        elt.setAttribute("traceOverwrite", Boolean.toString(trace.overwrite)); //$NON-NLS-1$
        elt.setAttribute("traceCompress", Boolean.toString(trace.compress)); //$NON-NLS-1$
        elt.setAttribute("traceBuffered", Boolean.toString(trace.buffered)); //$NON-NLS-1$

        parentElt.appendChild(elt);
    }

    /**
     * Common code to generate container-parameter and module-parameter stanzas.
     *
     * @param d
     *            the DOM document to which the contents is added
     * @param parentElt
     *            the element to which the stanza contents are appended
     * @param paramSettings
     *            parameter settings
     * @param standaloneParams
     *            parameters belonging to the object
     * @param elementName
     *            the name used in the XML element
     */
    private void createParameters(Document d, Element parentElt, ParameterSettings paramSettings,
            com.tibco.ep.dtm.configuration.hocon.parser.Map<String> standaloneParams, String elementName) {

        // The TreeMap sorts parameters by name for stable output, and a later put replaces an
        // earlier value. Settings therefore override standalone parameters with the same name.
        TreeMap<String, String> orderedParams = new TreeMap<>();

        // Standalone parameters first, then parameter settings
        if (standaloneParams != null && standaloneParams.size() > 0) {
            for (Map.Entry<String, Object> ent : standaloneParams.entrySet()) {
                orderedParams.put(ent.getKey(), (String) ent.getValue());
            }
        }

        if (paramSettings != null) {
            addParameterSettings(orderedParams, paramSettings);
        }

        // No parameters means no element at all, not an empty one.
        if (orderedParams.size() > 0) {
            Element elt = d.createElement(elementName);
            for (Map.Entry<String, String> ent : orderedParams.entrySet()) {
                String paramName = ent.getKey();
                String paramValue = ent.getValue();

                // Encrypted values are written through the enciphered form instead of a plain
                // value attribute.
                if (SDCrypto.isEncrypted(paramValue)) {
                    elt.appendChild(DOMUtils.createEncipheredElt(d, "parameter", paramName, paramValue)); //$NON-NLS-1$
                } else {
                    Element paramElt = d.createElement("parameter"); //$NON-NLS-1$
                    paramElt.setAttribute("name", paramName); //$NON-NLS-1$
                    paramElt.setAttribute("value", paramValue); //$NON-NLS-1$

                    elt.appendChild(paramElt);
                }
            }

            parentElt.appendChild(elt);
        }

    }

    /**
     * Includes are merged first and in order, then this object's own parameters, so own values
     * override included ones and later includes override earlier ones.
     */
    private void addParameterSettings(TreeMap<String, String> moduleParams, ParameterSettings parameterSettings) {

        if (parameterSettings.includes != null) {
            for (String include : parameterSettings.includes) {
                ConfigurationObjectReferences ref = ParameterSettingsRegistry.getInstance().getReferenceable(include);
                // Every include is expected to be registered. This is checked only when assertions
                // are enabled; otherwise a missing include fails on the dereference below.
                assert (ref != null);

                addParameterSettings(moduleParams, (ParameterSettings) ref.objectContents);
            }
        }

        if (parameterSettings.parameters != null) {
            for (Map.Entry<String, Object> ent : parameterSettings.parameters.entrySet()) {
                moduleParams.put(ent.getKey(), (String) ent.getValue());
            }
        }
    }

    /**
     * Create the 'extension-point-contents' XML element within a root SBApp module element or a Fragment.
     *
     * @param d
     *            the XML document in which the file is placed
     * @param parentElt
     *            the element that will be the parent of the element to be created
     * @param extensionPoints
     *            the object from which we create the XML element
     * @throws ValidationException
     *             generic error occurred
     */
    private void createExtensionPointContents(Document d, Element parentElt,
            com.tibco.ep.dtm.configuration.hocon.parser.Map<ExtensionPoint> extensionPoints) throws ValidationException {
        if (extensionPoints != null && extensionPoints.size() > 0) {
            Element epcElt = d.createElement("extension-point-contents"); //$NON-NLS-1$
            // Extension points and their extensions are copied into TreeMaps so they are written
            // sorted by id.
            TreeMap<String, ExtensionPoint> orderedMap = new TreeMap<>();
            for (Map.Entry<String, Object> ent : extensionPoints.entrySet()) {
                orderedMap.put(ent.getKey(), (ExtensionPoint) ent.getValue());
            }
            for (Map.Entry<String, ExtensionPoint> epEnt : orderedMap.entrySet()) {
                Element epElt = d.createElement("extension-point"); //$NON-NLS-1$
                String epID = epEnt.getKey();
                ExtensionPoint ep = epEnt.getValue();
                epElt.setAttribute("target-id", epID); //$NON-NLS-1$
                // An extension point with no extensions is still written, as an empty element.
                if (ep.extensions != null) {
                    TreeMap<String, Extension> orderedExtMap = new TreeMap<>();
                    for (Map.Entry<String, Object> extEnt : ep.extensions.entrySet()) {
                        orderedExtMap.put(extEnt.getKey(), (Extension) extEnt.getValue());
                    }
                    for (Map.Entry<String, Extension> extEnt : orderedExtMap.entrySet()) {
                        Element extElt = d.createElement("extension"); //$NON-NLS-1$
                        String extID = extEnt.getKey();
                        Extension ext = extEnt.getValue();
                        // Errors name the extension as "point:extension", for example "ep1:ext1".
                        validateModuleReference(String.format("%s:%s", epID, extID), ext.moduleName); //$NON-NLS-1$
                        extElt.setAttribute("name", extID); //$NON-NLS-1$
                        extElt.setAttribute("module", ext.moduleName); //$NON-NLS-1$
                        createParameters(d, extElt, ext.moduleParameterSettings, ext.moduleParameters, "module-parameters"); //$NON-NLS-1$
                        epElt.appendChild(extElt);
                    }
                }
                epcElt.appendChild(epElt);
            }
            parentElt.appendChild(epcElt);

        }
    }

    /**
     * Create the container-connections element when at least one event flow deployment has container connections.
     */
    private void createContainerConns(Document d, Element parentElt) {

        // A first pass decides whether the element is needed, so no empty container-connections
        // element is written.
        boolean hasContainerConnections = false;

        for (EventFlowDeployment deployment : this.sbDeployObjects.getEventFlowDeployments()) {
            if (deployment.containerConnections != null && deployment.containerConnections.length > 0) {
                hasContainerConnections = true;
            }
        }

        if (hasContainerConnections) {

            Element elt = d.createElement("container-connections"); //$NON-NLS-1$

            for (EventFlowDeployment deployment : this.sbDeployObjects.getEventFlowDeployments()) {

                if (deployment.containerConnections != null) {
                    for (ContainerConnection containerConn : deployment.containerConnections) {
                        new ContainerConnectionConfigXMLGenerator(containerConn).generate(d, elt);
                    }
                }
            }

            parentElt.appendChild(elt);
        }
    }

    /**
     * Validates the given moduleName references an existing module.
     *
     * @param containerName
     *            name reported in the error message
     * @param moduleName
     *            name of the referenced module
     * @throws ValidationException
     *             module could not be referenced
     */
    private void validateModuleReference(String containerName, String moduleName) throws ValidationException {

        try {
            // Module lookup uses the calling thread's context class loader.
            Container.validateModuleReference(moduleName, Thread.currentThread().getContextClassLoader());
        } catch (ConfigurationException e) {
            // The container name is added to the message and the original exception is kept as the
            // cause.
            throw new ValidationException(MessageFormat.format(SBEngineMessageBundle.SB_DEPLOY_CONTAINER_VALIDATE_ERROR, containerName), e);
        }
    }

}
