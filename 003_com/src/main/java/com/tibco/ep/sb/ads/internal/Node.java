package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.kabira.platform.ResourceUnavailableException;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.tibco.ep.sb.ads.ArtifactDescriptor;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.ArtifactMessage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The artifact distribution service of one node. ArtifactTarget sends the commands on an
 * artifact to the node chosen for its type, which holds the artifacts of that type
 * (ArtifactManaged): load, activate, deactivate, remove and export. Activation and deactivation
 * first let every operator registered for the artifact validate the change, then tell them of it
 * through the directed target of their engine. The long-running commands and the display queries
 * run after the issuing transaction commits and report to the ArtifactTarget that issued them.
 */
@Managed
@Key(name = "ByName", fields = "nodeName", unique = true)
class Node {

    /**
     * The version of this code. Nodes from ARTIFACTS_IN_FILE_SYSTEM_VERSION on keep artifact data
     * in files of the artifact cache directory; older ones take the data with the load command.
     */
    private static final int VERSION = 2;
    private static final int ARTIFACTS_IN_FILE_SYSTEM_VERSION = 2;

    private static final Logger m_logger = LoggerFactory.getLogger(Node.class);

    /**
     * The commands a node is pinged for before it is sent one.
     */
    enum Command {
        APPLY, ACTIVATE, DEACTIVATE, REGISTER, NOTIFY, DISPLAY_LOADED, DISPLAY_LOADED_VERBOSE,
        DISPLAY_REQUIRED, DISPLAY_REQUIRED_VERBOSE, DISPLAY_OPERATOR
    }

    static int getVersion() {
        return VERSION;
    }

    /**
     * Creates the object of the local node.
     */
    static void createSingleton() {
        query(System.getProperty("com.kabira.platform.node.name")).getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    /**
     * The object of the named node, or null when the node is not known.
     */
    static Node get(String nodeName) {
        return query(nodeName).getSingleResult(LockMode.READLOCK);
    }

    /**
     * The object of the named node as cached on this node, or null.
     */
    static Node getLocalReference(String nodeName, LockMode lockMode) {
        KeyQuery<Node> kq = query(nodeName);
        kq.setQueryScope(QueryScope.QUERY_LOCAL);
        return kq.getSingleResult(lockMode);
    }

    static boolean nodeSupportsArtifactsInFileSystem(Node node) {
        return node.version >= ARTIFACTS_IN_FILE_SYSTEM_VERSION;
    }

    private static KeyQuery<Node> query(String nodeName) {
        KeyManager<Node> km = new KeyManager<>();
        KeyQuery<Node> kq = km.createKeyQuery(Node.class, "ByName");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("nodeName", nodeName);
        kq.defineQuery(fvl);
        return kq;
    }

    private Node(@KeyField(fieldName = "nodeName") String nodeName) {
        this.nodeName = nodeName;
        this.version = VERSION;
    }

    /**
     * @throws ResourceUnavailableException when this node is gone
     */
    void ping(Command command) {
        if (ManagedObject.isEmpty(this)) {
            throw new ResourceUnavailableException(
                    MessageFormat.format("Node {0} is not available for command {1}.", nodeName, command));
        }
        m_logger.debug("Node {} takes command {}", nodeName, command);
    }

    /**
     * Loads an artifact whose data comes with the call.
     *
     * @return an empty string, or why the artifact could not be loaded
     */
    String loadArtifact(String type, String name, String version, String data, String metadata, String encoding,
            Boolean force) {
        try {
            return load(type, name, version, data, null, metadata, encoding, force);
        } catch (ArtifactException e) {
            return loadFailed(type, name, version, e.getMessage());
        }
    }

    /**
     * Loads an artifact whose data is in a temp file of this node.
     *
     * @param tempFilePath relative to the artifact cache directory
     * @return an empty string, or why the artifact could not be loaded
     */
    String loadArtifact_v2(String type, String name, String version, String tempFilePath, String metadata,
            String encoding, Boolean force) {
        try {
            return load(type, name, version, "", new ArtifactFile(tempFilePath), metadata, encoding, force);
        } catch (ArtifactException e) {
            return loadFailed(type, name, version, e.getMessage());
        }
    }

    /**
     * Loads an artifact named in a configuration, from the temp file of the data, replacing other
     * content of the same version, and activates it when the configuration asks for that.
     *
     * @return an empty string, or why the artifact could not be loaded or activated
     */
    String loadConfiguredArtifact(ArtifactData artifactData) {
        String type = artifactData.getType();
        String name = artifactData.getName();
        String version = artifactData.getVersion();
        try {
            String error = load(type, name, version, "", new ArtifactFile(artifactData.getTempFilePath()),
                    artifactData.getMetadata(), artifactData.getEncoding(), true);
            ArtifactManaged artifact = ArtifactManaged.get(type, name, version, LockMode.WRITELOCK);
            if (error.isEmpty() && artifactData.getState() == ArtifactManaged.State.ACTIVE
                    && artifact.m_state != ArtifactManaged.State.ACTIVE) {
                error = activate(artifact, artifactData.getLatest(), new ArrayList<>());
            }
            return error;
        } catch (ArtifactException e) {
            return loadFailed(type, name, version, e.getMessage());
        }
    }

    /**
     * Same content again is no change. Other content replaces the loaded one only when forced; the
     * artifact is then LOADED again.
     *
     * @param source the file holding the data, or null when the data is given
     */
    private String load(String type, String name, String version, String data, ArtifactFile source,
            String metadata, String encoding, boolean force) throws ArtifactException {
        String checksum = source == null ? "" : source.calculateHexChecksum();
        ArtifactManaged artifact = ArtifactManaged.get(type, name, version, LockMode.WRITELOCK);
        if (artifact != null && artifact.sameContent(data, checksum, metadata, encoding)) {
            return "";
        }
        if (artifact != null && !force) {
            return loadFailed(type, name, version,
                    "it is already loaded with other data, metadata or encoding, and force is false");
        }
        ArtifactFile file = new ArtifactFile(type, name, version);
        if (source != null) {
            file.createFile(source);
        } else if (file.exists()) {
            file.removeFile();
        }
        if (artifact == null) {
            new ArtifactManaged(type, name, version, data, checksum, metadata, encoding);
        } else {
            artifact.reload(data, checksum, metadata, encoding);
        }
        m_logger.debug("Loaded artifact {}", ArtifactTarget.getArtifactId(type, name, version));
        return "";
    }

    private static String loadFailed(String type, String name, String version, String reason) {
        return MessageFormat.format(ArtifactTarget.LOAD_ARTIFACT_FAILED,
                ArtifactTarget.getArtifactId(type, name, version), reason);
    }

    /**
     * Removes a loaded artifact that is not active.
     *
     * @return an empty string, or why the artifact could not be removed
     */
    String removeArtifact(String type, String name, String version) {
        String id = ArtifactTarget.getArtifactId(type, name, version);
        ArtifactManaged artifact = ArtifactManaged.get(type, name, version, LockMode.WRITELOCK);
        if (artifact == null) {
            return MessageFormat.format("Artifact {0} could not be removed: it is not loaded.", id);
        }
        if (artifact.m_state == ArtifactManaged.State.ACTIVE) {
            return MessageFormat.format("Artifact {0} could not be removed: it is active.", id);
        }
        try {
            if (!artifact.m_checksum.isEmpty()) {
                new ArtifactFile(type, name, version).removeFile();
            }
        } catch (ArtifactException e) {
            return MessageFormat.format("Artifact {0} could not be removed: {1}", id, e.getMessage());
        }
        ManagedObject.delete(artifact);
        return "";
    }

    /**
     * Deactivates (when active) and removes an artifact that its configuration no longer names.
     * An artifact the operators do not let go of stays, and that is logged.
     */
    void removeConfiguredArtifact(String type, String name, String version) {
        ArtifactManaged artifact = ArtifactManaged.get(type, name, version, LockMode.WRITELOCK);
        if (artifact == null) {
            return;
        }
        String error = artifact.m_state == ArtifactManaged.State.ACTIVE
                ? deactivate(artifact, new ArrayList<>()) : "";
        if (error.isEmpty()) {
            error = removeArtifact(type, name, version);
        }
        if (!error.isEmpty()) {
            m_logger.info(error);
        }
    }

    @Asynchronous
    void activate(ActivateRequest request) {
        List<NotifierResult> results = new ArrayList<>();
        ArtifactManaged artifact = ArtifactManaged.get(request.getType(), request.getName(), request.getVersion(),
                LockMode.WRITELOCK);
        String error = artifact == null
                ? notLoaded("activated", request.getType(), request.getName(), request.getVersion())
                : activate(artifact, Boolean.TRUE.equals(request.getLatest()), results);
        ArtifactTarget target = target(request.m_commandId);
        if (target != null) {
            target.activateComplete(nodeName, request.m_commandId, status(error), error,
                    results.toArray(new NotifierResult[0]));
        }
    }

    @Asynchronous
    void deactivate(DeactivateRequest request) {
        List<NotifierResult> results = new ArrayList<>();
        ArtifactManaged artifact = ArtifactManaged.get(request.getType(), request.getName(), request.getVersion(),
                LockMode.WRITELOCK);
        String error = artifact == null
                ? notLoaded("deactivated", request.getType(), request.getName(), request.getVersion())
                : deactivate(artifact, results);
        ArtifactTarget target = target(request.m_commandId);
        if (target != null) {
            target.deactivateComplete(nodeName, request.m_commandId, status(error), error,
                    results.toArray(new NotifierResult[0]));
        }
    }

    /**
     * Activates an artifact: the operators registered for it (for its version, or for the latest
     * version when it is or becomes the latest) validate it, then it becomes ACTIVE and they are
     * told. Those registered for the latest version are also given the version it replaces.
     *
     * @return an empty string, or why the activation was refused
     */
    private String activate(ArtifactManaged artifact, boolean latest, List<NotifierResult> results) {
        boolean makeLatest = latest || artifact.m_latest;
        ArtifactManaged previous = ArtifactManaged.getLatest(artifact.m_type, artifact.m_name, LockMode.WRITELOCK);
        if (previous == artifact) {
            previous = null;
        }
        List<ArtifactRegistration> registrations = registrationsFor(artifact, makeLatest);
        ArtifactData data = new ArtifactData(artifact, previous);
        try {
            String refused = validate(ArtifactTarget.NotifierKind.VALIDATE_ACTIVATE, registrations, data);
            if (!refused.isEmpty()) {
                return MessageFormat.format("Artifact {0} could not be activated: {1}", artifact.getId(), refused);
            }
            if (makeLatest) {
                if (previous != null) {
                    previous.m_latest = false;
                }
                artifact.m_latest = true;
                data.makeLatest();
            }
            artifact.setState(ArtifactManaged.State.ACTIVE);
            data.setState(ArtifactManaged.State.ACTIVE);
            for (ArtifactRegistration reg : registrations) {
                NotifierResult result = notify(ArtifactTarget.NotifierKind.ACTIVATE, reg, data);
                results.add(result);
                if (result.getStatus() == NotifierResult.Status.PASS) {
                    reg.setState(ArtifactRegistration.State.ACTIVE, "");
                    ArtifactWaitSprite.delete(reg);
                } else {
                    reg.setState(ArtifactRegistration.State.FAILED, result.getErrorMessage());
                }
            }
            m_logger.info("Activated artifact {}", artifact.getId());
            return "";
        } finally {
            ManagedObject.delete(data);
        }
    }

    /**
     * Deactivates an active artifact once every operator registered for it has let it go; their
     * registrations wait for an artifact again.
     *
     * @return an empty string, or why the deactivation was refused
     */
    private String deactivate(ArtifactManaged artifact, List<NotifierResult> results) {
        if (artifact.m_state != ArtifactManaged.State.ACTIVE) {
            return MessageFormat.format("Artifact {0} could not be deactivated: it is not active.", artifact.getId());
        }
        List<ArtifactRegistration> registrations = registrationsFor(artifact, artifact.m_latest);
        ArtifactData data = new ArtifactData(artifact, null);
        try {
            String refused = validate(ArtifactTarget.NotifierKind.VALIDATE_DEACTIVATE, registrations, data);
            if (!refused.isEmpty()) {
                return MessageFormat.format("Artifact {0} could not be deactivated: {1}", artifact.getId(), refused);
            }
            artifact.setState(ArtifactManaged.State.DEACTIVATED);
            data.setState(ArtifactManaged.State.DEACTIVATED);
            for (ArtifactRegistration reg : registrations) {
                results.add(notify(ArtifactTarget.NotifierKind.DEACTIVATE, reg, data));
                reg.setState(ArtifactRegistration.State.PENDING, "");
            }
            m_logger.info("Deactivated artifact {}", artifact.getId());
            return "";
        } finally {
            ManagedObject.delete(data);
        }
    }

    /**
     * The registrations for the artifact's version, and, when it is the latest, for the latest
     * version of its name.
     */
    private static List<ArtifactRegistration> registrationsFor(ArtifactManaged artifact, boolean latest) {
        List<ArtifactRegistration> registrations = new ArrayList<>();
        for (ArtifactRegistration reg : ManagedObject.extent(ArtifactRegistration.class, LockMode.WRITELOCK)) {
            if (reg.getArtifactType().equals(artifact.m_type) && reg.getArtifactName().equals(artifact.m_name)
                    && (reg.getArtifactVersion().equals(artifact.m_version)
                            || (latest && reg.getArtifactVersion().isEmpty()))) {
                registrations.add(reg);
            }
        }
        return registrations;
    }

    /**
     * Asks every operator to validate a change.
     *
     * @return an empty string, or the refusals, one per operator
     */
    private static String validate(ArtifactTarget.NotifierKind kind, List<ArtifactRegistration> registrations,
            ArtifactData data) {
        StringBuilder refusals = new StringBuilder();
        for (ArtifactRegistration reg : registrations) {
            NotifierResult result = notify(kind, reg, data);
            if (result.getStatus() != NotifierResult.Status.PASS) {
                refusals.append(refusals.length() == 0 ? "" : "; ").append("operator ")
                        .append(reg.getOperatorName()).append(" on engine ").append(reg.getEngineName())
                        .append(" refused it: ").append(result.getErrorMessage());
            }
        }
        return refusals.toString();
    }

    /**
     * Calls the operator's notifier. An operator registered for the latest version is given the
     * version that was the latest as the one replaced.
     */
    private static NotifierResult notify(ArtifactTarget.NotifierKind kind, ArtifactRegistration reg,
            ArtifactData data) {
        NotifierResult result = ArtifactTarget.invokeNotifier(kind, reg.getEngineName(), reg.getOperatorName(),
                data, reg.getArtifactVersion().isEmpty());
        result.setRequestedVersion(reg.getArtifactVersion());
        return result;
    }

    /**
     * Delivers what a registration asks for when it is active: the operator validates it and is
     * told of its activation.
     */
    @Asynchronous
    void applyRegistration(String nodeName, String engineName, String operatorName, String type, String name,
            String version) {
        ArtifactRegistration reg = ArtifactRegistration.get(engineName, operatorName,
                new ArtifactDescriptor(type, name, version), LockMode.WRITELOCK);
        if (reg == null || ManagedObject.isEmpty(reg)) {
            return;
        }
        NotifierResult result = deliver(reg);
        m_logger.debug("Registration of operator {} on node {} engine {} for artifact {}: {}", operatorName,
                nodeName, engineName, ArtifactTarget.getArtifactId(type, name, version),
                result == null ? "the artifact is not active" : result.getStatus() + " " + result.getErrorMessage());
    }

    /**
     * @return the operator's answer, or null when the artifact is not active (the registration
     *         stays pending)
     */
    private NotifierResult deliver(ArtifactRegistration reg) {
        String type = reg.getArtifactType();
        String name = reg.getArtifactName();
        ArtifactManaged artifact = reg.getArtifactVersion().isEmpty()
                ? ArtifactManaged.getLatest(type, name, LockMode.WRITELOCK)
                : ArtifactManaged.get(type, name, reg.getArtifactVersion(), LockMode.WRITELOCK);
        if (artifact == null || artifact.m_state != ArtifactManaged.State.ACTIVE) {
            return null;
        }
        ArtifactData data = new ArtifactData(artifact, null);
        try {
            NotifierResult result = notify(ArtifactTarget.NotifierKind.VALIDATE_ACTIVATE, reg, data);
            if (result.getStatus() == NotifierResult.Status.PASS) {
                result = notify(ArtifactTarget.NotifierKind.ACTIVATE, reg, data);
            }
            if (result.getStatus() == NotifierResult.Status.PASS) {
                reg.setState(ArtifactRegistration.State.ACTIVE, "");
                ArtifactWaitSprite.delete(reg);
            } else {
                reg.setState(ArtifactRegistration.State.FAILED, result.getErrorMessage());
            }
            return result;
        } finally {
            ManagedObject.delete(data);
        }
    }

    /**
     * Runs the register command for every engine where the operator has a notifier for the type.
     */
    @Asynchronous
    void register(RegisterRequest request) {
        List<NotifierResult> results = new ArrayList<>();
        String error = register(request, results);
        ArtifactTarget target = target(request.m_commandId);
        if (target != null) {
            target.registerComplete(nodeName, request.m_commandId, status(error), error,
                    results.toArray(new NotifierResult[0]));
        }
    }

    /**
     * register: the administrator's registration replaces the operator's own, which is kept as an
     * OverriddenRegistration. restore: the operator's own registration replaces the
     * administrator's. The new registration is delivered at once when its artifact is active. An
     * operator path without its container names an operator of the default container.
     */
    private String register(RegisterRequest request, List<NotifierResult> results) {
        String type = request.getType();
        String operator = request.getOperator();
        String engine = request.getEngine() == null ? "" : request.getEngine();
        List<ArtifactNotifierRegistration> notifiers = new ArrayList<>();
        for (ArtifactNotifierRegistration n : ManagedObject.extent(ArtifactNotifierRegistration.class,
                LockMode.READLOCK)) {
            if (n.getArtifactType().equals(type) && (engine.isEmpty() || engine.equals(n.getEngineName()))
                    && (n.getOperatorName().equals(operator) || n.getOperatorName().equals("default." + operator))) {
                notifiers.add(n);
            }
        }
        if (notifiers.isEmpty()) {
            return MessageFormat.format("Operator {0} has no artifact notifier installed for artifact type {1}{2}.",
                    operator, type, engine.isEmpty() ? "" : " on engine " + engine);
        }
        for (ArtifactNotifierRegistration n : notifiers) {
            String engineName = n.getEngineName();
            String operatorName = n.getOperatorName();
            OverriddenRegistration override = OverriddenRegistration.get(engineName, operatorName, type);
            ArtifactRegistration reg;
            if (request.getAction() == ArtifactTarget.RegisterAction.RESTORE) {
                if (override == null) {
                    results.add(new NotifierResult(nodeName, engineName, operatorName, NotifierResult.Status.FAIL,
                            "An administrator has not changed the operator's registration for artifact type "
                                    + type + "."));
                    continue;
                }
                reg = replaceRegistration(engineName, operatorName, type, override.getArtifactName(),
                        override.getArtifactVersion(), ArtifactRegistration.Creator.OPERATOR);
                ManagedObject.delete(override);
            } else {
                if (override == null) {
                    String ownName = "";
                    String ownVersion = "";
                    for (ArtifactRegistration own : ArtifactRegistration.getForOperatorAndType(operatorName, type,
                            LockMode.READLOCK)) {
                        if (own.getEngineName().equals(engineName)
                                && own.getCreator() == ArtifactRegistration.Creator.OPERATOR) {
                            ownName = own.getArtifactName();
                            ownVersion = own.getArtifactVersion();
                        }
                    }
                    new OverriddenRegistration(engineName, operatorName, type, ownName, ownVersion);
                }
                reg = replaceRegistration(engineName, operatorName, type, request.getName(), request.getVersion(),
                        ArtifactRegistration.Creator.ADMINISTRATOR);
            }
            NotifierResult result = reg == null ? null : deliver(reg);
            results.add(result != null ? result
                    : new NotifierResult(nodeName, engineName, operatorName, NotifierResult.Status.PASS, ""));
        }
        return "";
    }

    /**
     * Replaces the operator's registrations for the type with one for the given artifact, or with
     * none when the name is empty.
     */
    private static ArtifactRegistration replaceRegistration(String engineName, String operatorName, String type,
            String name, String version, ArtifactRegistration.Creator creator) {
        for (ArtifactRegistration old : ArtifactRegistration.getForOperatorAndType(operatorName, type,
                LockMode.WRITELOCK)) {
            if (old.getEngineName().equals(engineName)) {
                ArtifactWaitSprite.delete(old);
                ManagedObject.delete(old);
            }
        }
        if (name.isEmpty()) {
            return null;
        }
        ArtifactRegistration reg = ArtifactRegistration.getOrCreate(engineName, operatorName,
                new ArtifactDescriptor(type, name, version));
        reg.setCreator(creator);
        return reg;
    }

    /**
     * Exports an artifact: its metadata, or the path (relative to the artifact cache directory) of
     * a file with its data. Data kept in memory is written to a temp file, removed when the
     * transaction ends.
     */
    ExportData exportArtifact(ExportRequest request) {
        String type = request.getType();
        String name = request.getName();
        String version = request.getVersion();
        ArtifactManaged artifact = ArtifactManaged.get(type, name, version, LockMode.READLOCK);
        if (artifact == null) {
            return new ExportData(ExportData.Status.FAIL, notLoaded("exported", type, name, version));
        }
        if (request.getMetadata()) {
            return new ExportData(ExportData.Status.PASS, artifact.m_metadata == null ? "" : artifact.m_metadata);
        }
        try {
            ArtifactFile file = artifact.m_checksum.isEmpty()
                    ? ArtifactFile.createTempFile(
                            new ByteArrayInputStream(artifact.m_data.getBytes(StandardCharsets.UTF_8)))
                    : new ArtifactFile(type, name, version);
            return new ExportData(ExportData.Status.PASS, file.getArtifactFile());
        } catch (ArtifactException e) {
            return new ExportData(ExportData.Status.FAIL, e.getMessage());
        }
    }

    /**
     * Reports the loaded artifacts that match the request (an empty field matches all).
     */
    @Asynchronous
    void displayLoaded(DisplayLoadedRequest request) {
        List<DisplayLoadedData> rows = new ArrayList<>();
        for (ArtifactManaged artifact : ManagedObject.extent(ArtifactManaged.class, LockMode.READLOCK)) {
            if (matches(request.getType(), artifact.m_type) && matches(request.getName(), artifact.m_name)
                    && matches(request.getVersion(), artifact.m_version)) {
                rows.add(new DisplayLoadedData(artifact));
            }
        }
        ArtifactTarget target = target(request.m_commandId);
        if (target != null) {
            target.displayLoadedComplete(nodeName, request.m_commandId, CommandRequest.Status.PASS, "",
                    rows.toArray(new DisplayLoadedData[0]));
        }
    }

    /**
     * Reports the registrations of this node for the matching artifacts; one for the latest
     * version matches any version.
     */
    @Asynchronous
    void displayLoadedVerbose(String originatingNode, String commandId, String type, String name, String version) {
        List<DisplayLoadedVerboseData> rows = new ArrayList<>();
        for (ArtifactRegistration reg : registrations(type, name)) {
            if (matches(version, reg.getArtifactVersion()) || reg.getArtifactVersion().isEmpty()) {
                rows.add(new DisplayLoadedVerboseData(reg));
            }
        }
        ArtifactTarget target = target(commandId);
        if (target != null) {
            target.reportDisplayLoadedVerboseComplete(nodeName, rows.toArray(new DisplayLoadedVerboseData[0]));
        }
    }

    /**
     * Reports the artifacts that operators of this node wait for.
     */
    @Asynchronous
    void displayRequired(String originatingNode, String commandId, String type, String name) {
        List<DisplayRequiredRow> rows = new ArrayList<>();
        for (ArtifactRegistration reg : registrations(type, name)) {
            if (reg.getState() != ArtifactRegistration.State.ACTIVE) {
                rows.add(new DisplayRequiredRow(reg));
            }
        }
        ArtifactTarget target = target(commandId);
        if (target != null) {
            target.reportDisplayRequiredComplete(nodeName, rows.toArray(new DisplayRequiredRow[0]));
        }
    }

    /**
     * Reports the artifacts that operators of this node wait for, with the operators.
     */
    @Asynchronous
    void displayRequiredVerbose(String originatingNode, String commandId, String type, String name) {
        List<DisplayRequiredVerboseRow> rows = new ArrayList<>();
        for (ArtifactRegistration reg : registrations(type, name)) {
            if (reg.getState() != ArtifactRegistration.State.ACTIVE) {
                rows.add(new DisplayRequiredVerboseRow(reg));
            }
        }
        ArtifactTarget target = target(commandId);
        if (target != null) {
            target.reportDisplayRequiredVerboseComplete(nodeName, rows.toArray(new DisplayRequiredVerboseRow[0]));
        }
    }

    /**
     * Reports the operators of this node that installed a notifier for the type (any type when
     * empty).
     */
    @Asynchronous
    void displayOperator(String originatingNode, String commandId, String type) {
        List<DisplayOperatorRow> rows = new ArrayList<>();
        for (ArtifactNotifierRegistration n : ManagedObject.extent(ArtifactNotifierRegistration.class,
                LockMode.READLOCK)) {
            if (matches(type, n.getArtifactType())) {
                rows.add(new DisplayOperatorRow(nodeName, n));
            }
        }
        ArtifactTarget target = target(commandId);
        if (target != null) {
            target.reportDisplayOperatorComplete(nodeName, rows.toArray(new DisplayOperatorRow[0]));
        }
    }

    /**
     * Sends a message to the operators of this node registered for the artifact: for its version,
     * or for the latest version when that is the one meant (an empty version means the latest).
     */
    @Asynchronous
    void notify(String originatingNode, String commandId, String type, String name, String version,
            String messageCode, ArtifactMessage.Severity severity, String message, String source) {
        ArtifactManaged latest = ArtifactManaged.getLatest(type, name, LockMode.READLOCK);
        String resolved = version.isEmpty() && latest != null ? latest.m_version : version;
        boolean isLatest = version.isEmpty() || (latest != null && latest.m_version.equals(version));
        ArtifactMessage artifactMessage =
                new ArtifactMessage(type, name, resolved, messageCode, severity, message, source);
        for (ArtifactRegistration reg : registrations(type, name)) {
            String wanted = reg.getArtifactVersion();
            if (wanted.equals(resolved) || (wanted.isEmpty() && isLatest)) {
                ArtifactTarget.invokeMessageNotifier(reg.getEngineName(), reg.getOperatorName(), artifactMessage);
            }
        }
        ArtifactTarget target = target(commandId);
        if (target != null) {
            target.reportNotifyComplete(nodeName);
        }
    }

    /**
     * The registrations of this node matching a type and name (empty matches all).
     */
    private List<ArtifactRegistration> registrations(String type, String name) {
        List<ArtifactRegistration> registrations = new ArrayList<>();
        for (ArtifactRegistration reg : ManagedObject.extent(ArtifactRegistration.class, LockMode.READLOCK)) {
            if (nodeName.equals(reg.getNodeName()) && matches(type, reg.getArtifactType())
                    && matches(name, reg.getArtifactName())) {
                registrations.add(reg);
            }
        }
        return registrations;
    }

    ArtifactStreamResult streamFile(ArtifactFile.StreamMode mode, String type, String name, String version,
            String data) {
        return streamToFile(mode, type, name, version, data);
    }

    ArtifactStreamResult streamTempFile(ArtifactFile.StreamMode mode, String filePath, String data) {
        return streamToTempFile(mode, filePath, data);
    }

    /**
     * Writes a chunk of an artifact's data file on this node.
     */
    static ArtifactStreamResult streamToFile(ArtifactFile.StreamMode mode, String type, String name, String version,
            String data) {
        return writeChunk(new ArtifactFile(type, name, version), mode, data);
    }

    /**
     * Writes a chunk of a temp file on this node; BEGIN starts a new one, whose path the result
     * carries for the next chunks.
     */
    static ArtifactStreamResult streamToTempFile(ArtifactFile.StreamMode mode, String filePath, String data) {
        if (mode == ArtifactFile.StreamMode.ABORT) {
            return filePath.isEmpty()
                    ? new ArtifactStreamResult(ArtifactStreamResult.Status.PASS, "", filePath)
                    : writeChunk(new ArtifactFile(filePath), mode, data);
        }
        return writeChunk(ArtifactFile.attachTempFileForStream(mode, filePath), mode, data);
    }

    private static ArtifactStreamResult writeChunk(ArtifactFile file, ArtifactFile.StreamMode mode, String data) {
        try {
            file.streamFile(mode, data);
            return new ArtifactStreamResult(ArtifactStreamResult.Status.PASS, "", file.getArtifactFile());
        } catch (ArtifactException e) {
            return new ArtifactStreamResult(ArtifactStreamResult.Status.FAIL, e.getMessage(), file.getArtifactFile());
        }
    }

    private static boolean matches(String filter, String value) {
        return filter == null || filter.isEmpty() || filter.equals(value);
    }

    private static CommandRequest.Status status(String error) {
        return error.isEmpty() ? CommandRequest.Status.PASS : CommandRequest.Status.FAIL;
    }

    private static String notLoaded(String action, String type, String name, String version) {
        return MessageFormat.format("Artifact {0} could not be {1}: it is not loaded.",
                ArtifactTarget.getArtifactId(type, name, version), action);
    }

    /**
     * The ArtifactTarget waiting for a command, or null when it is gone.
     */
    private static ArtifactTarget target(String commandId) {
        Object target = ManagedObject.referenceToObject(commandId);
        if (target == null || ManagedObject.isEmpty(target)) {
            m_logger.debug("The command {} is no longer waiting for its result", commandId);
            return null;
        }
        return (ArtifactTarget) target;
    }

    final String nodeName;
    final int version;

    /**
     * What one operator's notifier answered.
     */
    static final class NotifierResult {
        enum Status {
            PASS, FAIL
        }

        NotifierResult(String nodeName, String engineName, String operatorName, Status status, String errorMessage) {
            m_nodeName = nodeName;
            m_engineName = engineName;
            m_operatorName = operatorName;
            m_status = status;
            m_errorMessage = errorMessage == null ? "" : errorMessage;
        }

        String getNodeName() {
            return m_nodeName;
        }

        String getEngineName() {
            return m_engineName;
        }

        String getOperatorName() {
            return m_operatorName;
        }

        Status getStatus() {
            return m_status;
        }

        String getErrorMessage() {
            return m_errorMessage;
        }

        /**
         * The version the operator registered for; empty for the latest.
         */
        String getRequestedVersion() {
            return m_requestedVersion;
        }

        void setRequestedVersion(String requestedVersion) {
            m_requestedVersion = requestedVersion;
        }

        private final String m_nodeName;
        private final String m_engineName;
        private final String m_operatorName;
        private final Status m_status;
        private final String m_errorMessage;
        private String m_requestedVersion = "";
    }

    /**
     * The outcome of writing one chunk of a file, with the path (relative to the artifact cache
     * directory) of the file written.
     */
    static final class ArtifactStreamResult {
        enum Status {
            PASS, FAIL
        }

        ArtifactStreamResult(Status status, String errorMessage, String filePath) {
            m_status = status;
            m_errorMessage = errorMessage;
            m_filePath = filePath;
        }

        Status getStatus() {
            return m_status;
        }

        String getErrorMessage() {
            return m_errorMessage;
        }

        String getFilePath() {
            return m_filePath;
        }

        private final Status m_status;
        private final String m_errorMessage;
        private final String m_filePath;
    }

    /**
     * The outcome of an export: the exported data (see exportArtifact), or why it failed.
     */
    static final class ExportData {
        enum Status {
            PASS, FAIL
        }

        ExportData(Status status, String data) {
            m_status = status;
            m_data = data;
        }

        Status getStatus() {
            return m_status;
        }

        String getData() {
            return m_data;
        }

        private final Status m_status;
        private final String m_data;
    }

    /**
     * A loaded artifact, as the display command shows it.
     */
    static final class DisplayLoadedData {
        DisplayLoadedData(ArtifactManaged artifact) {
            m_type = artifact.m_type;
            m_name = artifact.m_name;
            m_version = artifact.m_version;
            m_encoding = artifact.m_encoding;
            m_state = artifact.m_state.toString();
            m_latest = Boolean.toString(artifact.m_latest);
            m_stateChangeTime = Instant.ofEpochMilli(artifact.m_stateChangeTime).toString();
        }

        String getType() {
            return m_type;
        }

        String getName() {
            return m_name;
        }

        String getVersion() {
            return m_version;
        }

        String getEncoding() {
            return m_encoding;
        }

        String getState() {
            return m_state;
        }

        String getLatest() {
            return m_latest;
        }

        String getStateChangeTime() {
            return m_stateChangeTime;
        }

        private final String m_type;
        private final String m_name;
        private final String m_version;
        private final String m_encoding;
        private final String m_state;
        private final String m_latest;
        private final String m_stateChangeTime;
    }

    /**
     * The artifact a registration asks for.
     */
    static class DisplayRequiredRow {
        DisplayRequiredRow(ArtifactRegistration reg) {
            m_type = reg.getArtifactType();
            m_name = reg.getArtifactName();
            m_version = reg.getArtifactVersion();
        }

        String getType() {
            return m_type;
        }

        String getName() {
            return m_name;
        }

        String getVersion() {
            return m_version;
        }

        private final String m_type;
        private final String m_name;
        private final String m_version;
    }

    /**
     * The artifact a registration asks for, with the operator that registered.
     */
    static class DisplayRequiredVerboseRow extends DisplayRequiredRow {
        DisplayRequiredVerboseRow(ArtifactRegistration reg) {
            super(reg);
            m_nodeName = reg.getNodeName();
            m_engineName = reg.getEngineName();
            m_operatorName = reg.getOperatorName();
        }

        String getNodeName() {
            return m_nodeName;
        }

        String getEngineName() {
            return m_engineName;
        }

        String getOperatorName() {
            return m_operatorName;
        }

        private final String m_nodeName;
        private final String m_engineName;
        private final String m_operatorName;
    }

    /**
     * A registration, as joined to the loaded artifacts by the verbose display.
     */
    static final class DisplayLoadedVerboseData extends DisplayRequiredVerboseRow {
        DisplayLoadedVerboseData(ArtifactRegistration reg) {
            super(reg);
        }
    }

    /**
     * An operator with a notifier for an artifact type.
     */
    static final class DisplayOperatorRow {
        DisplayOperatorRow(String nodeName, ArtifactNotifierRegistration notifier) {
            m_nodeName = nodeName;
            m_engineName = notifier.getEngineName();
            m_operatorName = notifier.getOperatorName();
            m_type = notifier.getArtifactType();
        }

        String getNodeName() {
            return m_nodeName;
        }

        String getEngineName() {
            return m_engineName;
        }

        String getOperatorName() {
            return m_operatorName;
        }

        String getType() {
            return m_type;
        }

        private final String m_nodeName;
        private final String m_engineName;
        private final String m_operatorName;
        private final String m_type;
    }
}
