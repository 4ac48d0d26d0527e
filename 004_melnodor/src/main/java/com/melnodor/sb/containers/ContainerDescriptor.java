/*
 * Holds everything needed to deploy one container before the container exists: its name, module
 * name, stream enqueue and dequeue status, startup suspension, data directory, connections, trace
 * options, module- and container-scope parameters, extensions and suppressed diagnostics.
 * Subclasses supply the module text and implement generate and createContainer.
 * makeAppParseContext passes the extension map and the suppression sets into each parse context
 * they build. After a container is built, checkContainerParams compares the parameters recorded
 * here with those compiled into the container's module.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.XmlParsingException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.appgen.AppGenerationException;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.parameters.ConcreteInstanceSpecIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.ErrorKind;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Class to assist in the specification of a Container for deployment, <em>without</em> the need to instantiate the actual Container yet.
 */
public abstract class ContainerDescriptor implements LocatedItem {
    private final String containerName;
    /**
     * Both stream statuses start as ENABLED, so a descriptor with no enqueue or dequeue option
     * leaves its streams open.
     */
    private Container.StreamStatus enqueueStatus = Container.StreamStatus.ENABLED;
    private Container.StreamStatus dequeueStatus = Container.StreamStatus.ENABLED;
    private boolean suspendOnStartup = false;
    private String datadir = "";
    /**
     * A set, so equal connections are stored once; addContainerConnection and
     * addContainerConnections treat a repeated connection differently.
     */
    private final Set<ContainerConnection> containerConnections = new HashSet<>();
    
    //This reflects whether the container is set to trace.
    private TraceOptions traceOptions = new TraceOptions(false);
    /**
     * Final: the setters fill these Params objects through setParams instead of replacing them, so
     * a reference obtained from a getter stays the one this descriptor uses.
     */
    private final Params moduleScopeParams = new Params();
    private final Params containerScopeParams = new Params();
    /**
     * Starts empty; setContainerType replaces the reference, and the getter hands out the set
     * itself.
     */
    private EnumSet<Container.ContainerType> containerType = EnumSet.noneOf(Container.ContainerType.class);

    //map of {extension point}->{extension name}->{instance}
    private final Map<String, LinkedHashMap<LocatedString, ConcreteInstanceSpecIr>> extensionPoints = new HashMap<>();
    /**
     * getLocation reads through this item, so it is needed whenever a location is asked for.
     */
    private final LocatedItem loc;
    private String moduleName;
    /**
     * The kinds collected in both sets are handed to each AppParseContext built by
     * makeAppParseContext.
     */
    private final Set<Warning.WarningKind> suppressedWarnings = new HashSet<>();
    private final Set<ErrorKind> suppressedErrors = new HashSet<>();


    protected ContainerDescriptor(final String containerName, String moduleName, LocatedItem loc) throws ContainerException {
        this.containerName = containerName;
        this.moduleName = moduleName;
        this.loc = loc;
        // turn on tracing for specific containers at the command line as well 
        if(!Util.isEmpty(CompilerProperties.getInstance().APPGEN.TRACE_CONTAINERS)) {
            for (String tc : CompilerProperties.getInstance().APPGEN.TRACE_CONTAINERS.split(",")) {
                if (getContainerName().equals(tc.trim())) {
                    setTraceOptions(new TraceOptions(TraceOptions.Status.TRUE));
                    // The first match is enough, so the remaining entries are not examined.
                    return;
                }
            }
        }
        
    }

    /**
     * Implement to generate the application for this container.
     *
     * @param context the AppParseContext to generate with
     * @return the AppGenResults of the generation
     */
    public abstract AppGenResults generate(AppParseContext context, int incrementer, ProgressMonitorWithWarnings monitor) throws StreamBaseException;

    /**
     * Implement to create a Container for the caller based upon what's needed by the ContainerDescriptor.
     *
     * @param cm the ContainerManager that the Container will be for, generally needed by Container constructor
     * @return a fully-constructed Container configured for the caller
     */

    public abstract Container createContainer(ContainerManager cm, ModuleResolver resolver, OperatorResourceResolver opResolver, ProgressMonitorWithWarnings monitor) 
    throws ContainerException, TypecheckException, AppGenerationException, StreamBaseException;

    public String getContainerName() {
        return containerName;
    }

    public String getDatadir() {
        return datadir;
    }
    
    /**
     * Extensions are grouped by extension point id. A point's map is created on first use and is a
     * LinkedHashMap, so extensions keep the order they were added in.
     */
    public void addExtension(String extensionId, ConcreteInstanceSpecIr instance) throws StreamBaseException {
        if (!extensionPoints.containsKey(extensionId)) {
            extensionPoints.put(extensionId, new LinkedHashMap<LocatedString, ConcreteInstanceSpecIr>());
        }
        Map<LocatedString, ConcreteInstanceSpecIr> instances = extensionPoints.get(extensionId);
        // Names are unique only within a point. Adding "x" to points P and Q is accepted, but
        // adding "x" twice to P throws, and the first instance stays.
        if (instances.containsKey(instance.name().getLocated())) {
            throw new StreamBaseException(instance.name(), MessageFormat.format("Extension point {0} already contains an extension named \"{1}\"", extensionId, instance.getName()));
        }
        instances.put(instance.name().getLocated(), instance);
        
    }
    
    /**
     * Takes the typecheck environment, the conf file and the intermediate-stream dequeue flag from
     * the manager's environment, and builds on the four-argument overload.
     */
    protected AppParseContext makeAppParseContext(ContainerManager cm, ModuleResolver resolver, OperatorResourceResolver opResolver) {
        AppParseContext ctxt = makeAppParseContext(resolver, opResolver, cm.getEnv().getTypecheckEnv(), cm.getEnv().getConfFile());
        ctxt.setIntermediateStreamDequeueEnabled(cm.getEnv().intermediateStreamDequeueEnabled());
        return ctxt;
    }
    
    public AppParseContext makeAppParseContext(ModuleResolver resolver, TypecheckEnv env) {
        // Without a manager there is no operator resource resolver and no deployment
        // configuration, so null and SBDConf.EMPTY_CONF are passed.
        return makeAppParseContext(resolver, null, env, SBDConf.EMPTY_CONF);
    }

    protected AppParseContext makeAppParseContext(ModuleResolver resolver, OperatorResourceResolver opResolver, TypecheckEnv env, SBDConf conf) {
        // Every path into a parse context ends here, which is where this descriptor's extensions
        // and suppressed error and warning kinds are attached.
        AppParseContext ctxt = new AppParseContext(resolver, opResolver, env,  conf);
        ctxt.setExtensionPoints(extensionPoints);
        ctxt.addSuppressedErrors(suppressedErrors);
        ctxt.addSuppressedWarnings(suppressedWarnings);
        return ctxt;
    }
    
    public Map<String, LinkedHashMap<LocatedString, ConcreteInstanceSpecIr>> getExtensionPoints() {
        // The outer map is read-only, but the per-point maps inside it are the same objects this
        // descriptor holds.
        return Collections.unmodifiableMap(extensionPoints);
    }

    public void addSuppressedError(ErrorKind errorKind) {
        suppressedErrors.add(errorKind);
    }

    public void addSuppressedWarrning(Warning.WarningKind warning) {
        suppressedWarnings.add(warning);
    }
    
    public void setDatadir(String datadir) {
        this.datadir = datadir;
    }

    public Container.StreamStatus getEnqueueStatus() {
        return enqueueStatus;
    }

    public void setEnqueueStatus(Container.StreamStatus enqueueStatus) {
        this.enqueueStatus = enqueueStatus;
    }

    public Container.StreamStatus getDequeueStatus() {
        return dequeueStatus;
    }

    public void setDequeueStatus(Container.StreamStatus dequeueStatus) {
        this.dequeueStatus = dequeueStatus;
    }

    public boolean getSuspendOnStartup() {
        return suspendOnStartup;
    }

    public void setSuspendOnStartup(boolean suspendOnStartup) {
        this.suspendOnStartup = suspendOnStartup;
    }

    public Set<ContainerConnection> getContainerConnections() {
        // Returns the live set, so a caller that adds to it bypasses the duplicate check in
        // addContainerConnection.
        return containerConnections;
    }

    /**
     * Add the specified connections to the ContainerDescriptor.
     *
     * @param connections
     */
    public void addContainerConnections(Set<ContainerConnection> connections) {
        // Connections already present are skipped without error, unlike in addContainerConnection.
        containerConnections.addAll(connections);
    }

    /**
     * Add the specified connection to the ContainerDescriptor.
     *
     * @param newConnection
     */
    public void addContainerConnection(ContainerConnection newConnection) throws ContainerConnectionException {
        // Set.add returns false when an equal connection is already present, and that result is
        // turned into an exception.
        if (!containerConnections.add(newConnection))
            throw new ContainerConnectionException("Duplicated Container Connection", newConnection);
    }

    /**
     * Reflects the container itself.  Do not use this method to determine if you are tracing the entire app.
     * @param traceOptions
     */
    public void setTraceOptions(TraceOptions traceOptions) {
        this.traceOptions = traceOptions;
    }

    /**
     * Reflects the container itself.  Do not use this method to determine if you are tracing the entire app.
     */
    public TraceOptions getTraceOptions() {
        return traceOptions;
    }
    
    public Params getModuleScopeParams() {
        return moduleScopeParams;
    }

    public void setModuleScopeParams(Params other) {
        this.moduleScopeParams.setParams(other);
    }

    public Params getContainerScopeParams() {
        return containerScopeParams;
    }

    public void setContainerScopeParams(Params other) {
        this.containerScopeParams.setParams(other);
    }

    public EnumSet<Container.ContainerType> getContainerType() {
        return containerType;
    }

    public void setContainerType(EnumSet<Container.ContainerType> containerType) {
        this.containerType = containerType;
    }

    /**
     * This method will convert the specified traceTag to a TraceOptions object and set it in the specified
     * ContainerDescriptor
     *
     * @param app
     * @param traceTag
     * @throws com.melnodor.sb.XmlParsingException
     */
    public static void readTraceOptions(ContainerDescriptor app, Element traceTag) throws XmlParsingException {
        // The pattern and file base are passed on as read; the overwrite, compress and buffered
        // strings go through Util.isTrue.
        String streamPattern = Xml.attribute(traceTag, "traceStreamPattern", Xml.NOT_REQUIRED);
        String fileNameBase = Xml.attribute(traceTag, "traceFileBase", Xml.NOT_REQUIRED);
        String overwrite = Xml.attribute(traceTag, "traceOverwrite", Xml.NOT_REQUIRED);
        String compress = Xml.attribute(traceTag, "traceCompress", Xml.NOT_REQUIRED);
        // traceBuffered defaults to the string "true", so tracing is buffered unless the tag sets
        // the attribute to something else.
        String buffered = Xml.attribute(traceTag, "traceBuffered", String.valueOf(true));
        // Reading a trace tag always turns tracing on for the descriptor, replacing any options
        // set by the constructor.
        app.setTraceOptions(new TraceOptions(true, streamPattern, fileNameBase, Util.isTrue(overwrite), Util.isTrue(compress), Util.isTrue(buffered)));
    }

    public static void applicationIsReadable(String containerName, File file) throws ContainerException {
        // File.canRead is false for a file that does not exist, so a missing file is reported as
        // not readable before the directory check runs.
        if (!file.canRead()) {
            throw new ContainerUnreadableException(file, containerName, "file is not readable");
        }
        // A readable directory passes the first test, so it needs this separate check.
        if (file.isDirectory()) {
            throw new ContainerUnreadableException(file, containerName, "file is a directory");
        }
    }

    /**
     * Default toString is returned on subclasses that do not override.
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();

        ret.append("container=").append(containerName).append(';');
        ret.append(" enqueueStatus=").append(enqueueStatus).append(';');
        ret.append(" dequeueStatus=").append(dequeueStatus).append(';');
        ret.append(" suspendOnStartup=").append(suspendOnStartup).append(';');
        ret.append(" datadir=").append(datadir).append(';');
        ret.append(" trace=").append(traceOptions).append(';');
        ret.append(" childType=").append(containerType).append(';');
        ret.append(" connections=").append(containerConnections).append(';');
        ret.append(" moduleScopeParams=").append(moduleScopeParams).append(';');
        ret.append(" containerScopeParams=").append(containerScopeParams).append(';');
        ret.append(" suppressedErrors=").append(suppressedErrors).append(';');
        ret.append(" suppressedWarnings=").append(suppressedWarnings).append(';');

        return ret.toString();
    }

    public void checkContainerParams(Container c) throws ContainerException {
        // Module-scope parameters are checked only when this descriptor has some; with none,
        // whatever the module was compiled with is accepted.
        if (getModuleScopeParams().getParamCount() > 0) {
            Map<String, String> compiledParams = c.getModule().getMetaData().getModuleScopeParameters();
            // The counts must match before values are compared, so an extra parameter here fails
            // even when every compiled one matches.
            if (getModuleScopeParams().getParamCount() != compiledParams.size()) {
                throw new ContainerException(Msg.format("Container {0}: expected {1} module-scope moduleScopeParams, got {2}", getContainerName(), compiledParams.size(), getModuleScopeParams()
                    .getParamCount()));
            }
            for (Map.Entry<String, String> entry : compiledParams.entrySet()) {
                LocatedString value = getModuleScopeParams().param(entry.getKey());
                if (value == null) {
                    throw new ContainerException(Msg.format("Container {0}: expected module-scope parameter {1}, got none", getContainerName(), entry.getKey()));
                } else if (!value.toString().equals(entry.getValue())) {
                    throw new ContainerException(Msg.format("Container {0}: module-scope parameter {1}, expected value \"{2}\", got \"{3}\"",
                        getContainerName(), entry.getKey(), entry.getValue(), value));
                }
            }
        }
        
        // Runs the same count, presence and value checks for container-scope parameters against
        // the module's compiled container-scope values.
        if (getContainerScopeParams().getParamCount() > 0) {
            Map<String, String> compiledParams = c.getModule().getMetaData().getContainerScopeParameters();
            if (getContainerScopeParams().getParamCount() != compiledParams.size()) {
                throw new ContainerException(Msg.format("Container {0}: expected {1} container-scope moduleScopeParams, got {2}", getContainerName(), compiledParams.size(), getContainerScopeParams()
                    .getParamCount()));
            }
            for (Map.Entry<String, String> entry : compiledParams.entrySet()) {
                LocatedString value = getContainerScopeParams().param(entry.getKey());
                if (value == null) {
                    throw new ContainerException(Msg.format("Container {0}: expected container-scope parameter {1}, got none", getContainerName(), entry.getKey()));
                } else if (!value.toString().equals(entry.getValue())) {
                    throw new ContainerException(Msg.format("Container {0}: container-scope parameter {1}, expected value \"{2}\", got \"{3}\"",
                        getContainerName(), entry.getKey(), entry.getValue(), value));
                }
            }
        }
    }

    /**
     * Subclasses supply the module source, and getAppContents is built on it.
     */
    public abstract RunnableText getUnparsedModule() throws StreamBaseException;
    
    public byte[] getAppContents() throws StreamBaseException {
        // The text is encoded with the platform default charset, because String.getBytes is called
        // without one.
        return getUnparsedModule().getText().toString().getBytes();
    }

    @Override
    public Location getLocation() {
        return loc.getLocation();
    }
    
    /**
     * Returns the module name given at construction unless a subclass overrides it.
     */
    public String getAppName() {
        return moduleName;
    }
}
