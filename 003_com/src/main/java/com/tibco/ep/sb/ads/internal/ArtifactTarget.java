/*
 * Implements the "artifact" management target, whose commands load, activate, deactivate,
 * register, remove, export, display and notify artifacts across the active nodes. Commands for a
 * single artifact pick one executing node with getTargetNode and delegate to that Node. Activate,
 * deactivate and register leave the command open until the node calls back the matching *Complete
 * method. Display and notify send a request to many nodes, record them as pending, and finish when
 * the last reply removes the final pending node. Managed helper classes keyed by this target's
 * object reference hold intermediate rows, and uponDelete removes them with any outstanding
 * requests.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.DeleteTrigger;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.ResourceUnavailableException;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.management.Command;
import com.kabira.platform.management.Default;
import com.kabira.platform.management.ManagementTarget;
import com.kabira.platform.management.OutputData;
import com.kabira.platform.management.Parameter;
import com.kabira.platform.management.Target;
import com.tibco.ep.dtm.dispatch.DirectedTarget;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.dtm.management.ColumnType;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.ArtifactMessage;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extending Target gives the commands setColumns, addRow, commandComplete and commandFailed for
 * building the reply. Implementing DeleteTrigger makes the platform call uponDelete when this
 * managed object is deleted.
 */
@ManagementTarget(name = "artifact",
        description = "Artifact Distribution Service management.")
public class ArtifactTarget extends Target implements DeleteTrigger {
    /**
     * Read once when the class initializes. load compares it with the executor's node name to
     * choose a local temp file or a remote push. It is also passed as the originating node of
     * every request this target builds.
     */
    private static final String NODE_NAME = System.getProperty("com.kabira.platform.node.name");

    public final static String TARGET_NAME = "artifact";
    public final static String LOAD_COMMAND = "load";
    public final static String ACTIVATE_COMMAND = "activate";
    public final static String DEACTIVATE_COMMAND = "deactivate";
    public final static String REMOVE_COMMAND = "remove";
    public final static String DISPLAY_COMMAND = "display";
    public final static String REGISTER_COMMAND = "register";
    public final static String EXPORT_COMMAND = "export";
    public final static String NOTIFY_COMMAND = "notify";

    /**
     * Column headers shared by several result sets. The order in which a method adds them to
     * setColumns must match the order of values in each addRow array it builds.
     */
    static final String DISPLAY_COLUMN_TYPE = "Type";
    static final String DISPLAY_COLUMN_NAME = "Name";
    static final String DISPLAY_COLUMN_VERSION = "Version";
    static final String DISPLAY_COLUMN_ENCODING = "Encoding";
    static final String DISPLAY_COLUMN_STATE = "State";
    static final String DISPLAY_COLUMN_LATEST = "Latest";
    static final String DISPLAY_COLUMN_STATECHANGE = "State Change Time";
    static final String DISPLAY_COLUMN_ARTIFACT_FILE = "Artifact File";
    static final String DISPLAY_COLUMN_NODE = "Node Name";
    static final String DISPLAY_COLUMN_ENGINE = "Engine";
    static final String DISPLAY_COLUMN_OPERATOR = "Operator";

    /**
     * getEncodingForDisplay substitutes this for an empty encoding.
     */
    public final static String NO_VALUE_FOR_COLUMN = "Not Specified";
    /**
     * Followed directly by the local node name, so a node called A yields "Not cached on node A".
     */
    public final static String FILE_NOT_CACHED_LOCALLY = "Not cached on node ";

    /**
     * MessageFormat pattern: {0} is the id text from getArtifactId and {1} is the exception
     * message.
     */
    static final String LOAD_ARTIFACT_FAILED =
            "Artifact {0} could not be loaded: {1}";

    /**
     * The lower-case filter values accepted by display; each value selects one validation branch
     * and one display path there.
     */
    enum DisplayFilterParameter {
        loaded, required, operator
    }
    /**
     * Command-line form of the register action; register maps it to RegisterAction, and the
     * RegisterAction is what travels on the request.
     */
    enum RegisterActionParameter {
        register, restore
    }
    /**
     * Passed into CallNotifierParameterEx to tell the operator-side notifier which notification it
     * is receiving.
     */
    enum NotifierKind {
        VALIDATE_ACTIVATE, ACTIVATE, VALIDATE_DEACTIVATE, DEACTIVATE
    }
    enum RegisterAction {
        REGISTER, RESTORE
    }

    /**
     * Object reference string of this target, set when an asynchronous command starts. Nodes echo
     * it back, callbacks assert it matches, and the sprite rows are keyed by it.
     */
    private String m_commandId = null;
    /**
     * Full list of nodes a fan-out was sent to. removePendingNode never touches it, so it still
     * holds every node after all replies arrive.
     */
    private String[] m_commandNodes = null;
    /**
     * Entries are blanked to "" instead of removed, so the array length stays fixed.
     * m_pendingNodeCount must always equal the number of non-empty entries; removePendingNode
     * asserts this before and after each change.
     */
    private String[] m_pendingNodes; // nodes we are waiting on a completion for
    private int m_pendingNodeCount; // the count of pending nodes
    /**
     * Set by setPendingNodes; each report callback asserts it matches the kind of reply it
     * handles.
     */
    Node.Command m_pendingCommand; // what we are waiting for, if anything

    /**
     * m_type, m_name and m_version are saved by the display-loaded paths. The verbose path reuses
     * them for its second phase, and displayLoadedComplete uses them in its not-found message.
     */
    private String m_type;
    private String m_name;
    private String m_version;
    /**
     * Read by displayLoadedComplete to choose between one row per artifact and one row per
     * operator registration.
     */
    private boolean m_verbose = false;
    /**
     * Set only after the request was handed to the node; the completion callbacks assert that the
     * reply comes from this node.
     */
    private String m_targetNode; // name of the node executing the command
    private CommandRequest m_commandRequest = null; // Request entity for long running tasks: activate, deactivate, register
    /**
     * DisplayLoadedRequest objects sent by queueDisplayLoadedRequest. They stay alive until
     * deleteCommandRequests runs at the end of the display or when the target is deleted.
     */
    private CommandRequest[] m_commandRequestList = null;

    /**
     * Counts result entries across all replies, not rows added: a verbose entry may produce
     * several rows but adds one here. A zero count after the last reply means nothing matched.
     */
    private int m_numRows = 0;

    private static final Logger m_logger = LoggerFactory.getLogger(ArtifactTarget.class);

    @Command(description =
            "Load an artifact. If the artifact being loaded exists then:\n\n" +
                    "- If the artifact data, metadata, and encoding are the same, no action is taken.\n\n" +
                    "- If the artifact data, metadata, or encoding are different, and force=false, the load " +
                    "fails.\n\n" +
                    "- If the artifact data, metadata, or encoding are different, and force=true, the " +
                    "artifact is reloaded."
    )
    public void load(
            @Parameter(name = "type", description = "Artifact type.",
                    required = true) String type,
            @Parameter(name = "name", description = "Artifact name.",
                    required = true) String name,
            @Parameter(name = "version", description = "Artifact version.",
                    required = true) String version,
            @Parameter(name = "metadata", description =
                    "Artifact metadata. At most one of the metadata and" +
                            " metadatafile parameters can be specified.",
                    required = false) String metadata,
            @Parameter(name = "metadatafile", description =
                    "Path to artifact metadata file. At most one of the metadata and" +
                            " metadatafile parameters can be specified.",
                    required = false) InputStream metadataAsStream,
            @Parameter(name = "source", description =
                    "Artifact data. Exactly one of the source and sourcefile parameters" +
                            " must be specified.",
                    required = false) String source,
            @Parameter(name = "sourcefile", description =
                    "Path to the artifact file. Exactly one of the source and" +
                            " sourcefile parameters must be specified.",
                    required = false) InputStream sourceAsStream,
            @Parameter(name = "encoding", description =
                    "Artifact encoding.",
                    required = false, defaultValue = @Default("")) String encoding,
            @Parameter(name = "force", description =
                    "Force reload if artifact data, metadata, or encoding is different " +
                            "than an already loaded artifact.",
                    required = false, defaultValue = @Default("false")) Boolean force) {

        // Checks run in a fixed order and the first failure ends the command before any node is
        // contacted. isEmpty treats null and "" alike for the three required strings. The source
        // checks below test only for null, so an empty inline source still counts as given.
        if (isEmpty(type)) {
            commandFailed("A value for the type parameter must be specified.");
            return;
        }

        if (isEmpty(name)) {
            commandFailed("A value for the name parameter must be specified.");
            return;
        }

        if (isEmpty(version)) {
            commandFailed("A value for the version parameter must be specified.");
            return;
        }

        if ((source == null) && (sourceAsStream == null)) {
            commandFailed(
                    "One of the source and sourcefile parameters must be specified");
            return;
        }

        if ((source != null) && (sourceAsStream != null)) {
            commandFailed(
                    "Only one of the source and sourcefile parameters can be specified");
            return;
        }

        if ((metadata != null) && (metadataAsStream != null)) {
            commandFailed(
                    "Only one of the metadata and metadatafile parameters can be specified");
            return;
        }

        // The two metadata parameters cannot both be set at this point, so at most one branch
        // applies. A metadata file is read whole into a string, and missing metadata becomes "" so
        // nodes never receive null.
        String metadataString = null;
        if (metadata != null) {
            metadataString = metadata;
        } else if (metadataAsStream != null)
            metadataString = loadArtifactDataFromStream(metadataAsStream);

        metadataString = (metadataString == null ? "" : metadataString);

        // Declared outside the try so the catch can report which node failed and the finally can
        // close a stream created here.
        Node nodeExecutor = null;
        InputStream dataStream = null;
        String errorMessage;

        try {
            // Only the type decides the node. getTargetNode can throw before nodeExecutor is
            // assigned, which is why the catch checks it for null.
            nodeExecutor = getTargetNode(type, name, version);
            // Load artifact to local or remote node
            // * Older nodes receive the artifact data directly (loadArtifact)
            // * Otherwise the data is written to a temp file (local or pushed to the remote node)
            //   and loaded with loadArtifact_v2
            if (!Node.nodeSupportsArtifactsInFileSystem(nodeExecutor)) {
                /* Artifact to be loaded to an older node */
                m_logger.debug("Loading artifact {} to older node {} with Node.version={}",
                        getArtifactId(type, name, version),
                        nodeExecutor.nodeName,
                        nodeExecutor.version);
                // Nodes without file-system storage receive the whole artifact as a string. A
                // source file is read fully into memory first; loadArtifactDataFromStream closes
                // it, because closing a Scanner closes its source.
                String data;
                if (sourceAsStream == null) {
                    data = source;
                } else {
                    data = loadArtifactDataFromStream(sourceAsStream);
                }
                data = (data == null? "" : data);
                errorMessage = nodeExecutor.loadArtifact(type, name, version, data,
                        metadataString, encoding, force);
            } else {
            /* Artifact to be loaded to a node that keeps artifacts in the file system */
                if (sourceAsStream == null) {
                    assert source != null;
                    // An inline source is wrapped as UTF-8 bytes, so inline and file sources
                    // follow the same stream-to-temp-file path below.
                    dataStream = new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8));
                } else {
                    dataStream = sourceAsStream;
                }

                String tempFilePath;
                // If the executor is this node, the stream is written straight to a local temp
                // file. Otherwise RemoteArtifactFile pushes it to a temp file on the remote node
                // and returns the path there. In both cases loadArtifact_v2 receives a path, not
                // the data.
                if (NODE_NAME.equals(nodeExecutor.nodeName)) {
                    ArtifactFile tempArtifactFile = ArtifactFile.createTempFile(dataStream);
                    tempFilePath = tempArtifactFile.getArtifactFile();
                } else {
                    RemoteArtifactFile artifactRCP =
                            new RemoteArtifactFile(type, name, version);
                    tempFilePath = artifactRCP.pushNewArtifactToTempFile(nodeExecutor, dataStream);
                }
                errorMessage = nodeExecutor.loadArtifact_v2(type, name, version, tempFilePath,
                        metadataString, encoding, force);
            }
        } catch (ResourceUnavailableException e) {
            if (nodeExecutor != null) {
                // Reports the executor as unavailable to NodeNotifier. This is skipped when
                // getTargetNode itself failed, since no node was chosen yet.
                handleResourceUnavailableException(nodeExecutor.nodeName);
            }
            // The exception becomes an ordinary error message and takes the same commandFailed
            // path as an error text returned by the node.
            errorMessage = MessageFormat.format(LOAD_ARTIFACT_FAILED,
                    getArtifactId(type, name, version), e.getMessage());
        } catch (ArtifactException e) {
            errorMessage = MessageFormat.format(LOAD_ARTIFACT_FAILED,
                    getArtifactId(type, name, version), e.getMessage());
        } finally {
            // Closes only the ByteArrayInputStream made here for an inline source. The caller's
            // sourceAsStream is left to its owner.
            if ((dataStream != null) && (dataStream != sourceAsStream)) {
                try {
                    dataStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        // The node's load methods return "" on success, so any non-empty text fails the command
        // with that text.
        if (errorMessage.length() > 0) {
            commandFailed(errorMessage);
            return;
        }

        commandComplete();
    }

    /**
     * Only the type is hashed, so every name and version of one type maps to the same node.
     * Math.abs keeps the value usable as a modulo index.
     */
    private static int getArtifactHash(String type) {
        // get hash of artifact type and always positive
        return Math.abs(type.hashCode());
    }


    /**
     * Load the artifact data from stream
     *
     * @param sourceAsStream stream to read the data from
     * @return the data read, or an empty string
     */
    public static String loadArtifactDataFromStream(InputStream sourceAsStream) {
        // The \A delimiter matches only at the start of input, so the first token is the entire
        // stream. An empty stream has no token and yields "". Scanner(InputStream) decodes with
        // the platform default charset, and close() also closes the stream passed in.
        Scanner scanner = new Scanner(sourceAsStream);
        scanner.useDelimiter("\\A");
        String data = scanner.hasNext() ? scanner.next() : "";
        scanner.close();
        return data;
    }

    static boolean sameArtifact(ArtifactManaged artifact, String data, String metadata, String encoding) {
        // No longer compares that the artifacts are the same.
        assert false: "obsolete method - this method is no longer used";
        return false;
    }

    /**
     * With replication active, the replication's active node for the type is returned as is.
     * Otherwise the hash is reduced modulo the number of active nodes; for example, a hash of 10
     * with 3 nodes selects index 1. name and version do not affect the choice. A node name without
     * a Node object raises ResourceUnavailableException.
     */
    static Node getTargetNode(String type, String name, String version) {
        String targetNodeName;

        /* use the replication active node if replication is active */
        if (ArtifactReplication.isActive()) {
            return ArtifactReplication.getActiveNode(type);
        } else {
            /* or, get the list of known nodes */
            String[] availableNodes = ActiveNode.getAll();

            /* Hash the artifact type; */
            int artifactHash = getArtifactHash(type);
            assert artifactHash >= 0;

            /* Get the node index by rolling the hashed type over the number of available nodes */
            int nodeIndex = artifactHash % availableNodes.length;

            /* Get the node name from the hash index */
            targetNodeName = availableNodes[nodeIndex];
        }

        Node targetNode = Node.get(targetNodeName);

        if (targetNode == null) {
            String errorMessage = MessageFormat.format("Node {0} is not available.", targetNodeName);
            throw new ResourceUnavailableException(errorMessage);
        }

        return targetNode;
    }

    /**
     * Sets the result set columns for notifications, activation and
     * deactivation.
     */
    void setNotifierResultSetColumns() {
        // Five string columns in the same order as the arrays that the completion callbacks build
        // from each NotifierResult. deactivateComplete uses this method, while activateComplete
        // and registerComplete build the same layout inline.
        List<String> columnNames = new ArrayList<>();
        columnNames.add(DISPLAY_COLUMN_NODE);
        columnNames.add(DISPLAY_COLUMN_ENGINE);
        columnNames.add(DISPLAY_COLUMN_OPERATOR);
        columnNames.add("Status");
        columnNames.add("Error Message");
        List<ColumnType> columnTypes = new ArrayList<>();
        columnTypes.add(ColumnType.STRING); // node name
        columnTypes.add(ColumnType.STRING); // engine name
        columnTypes.add(ColumnType.STRING); // operator name
        columnTypes.add(ColumnType.STRING); // Status
        columnTypes.add(ColumnType.STRING); // Error Message
        setColumns(columnNames, columnTypes);
    }

    @Command(description = "Activate an artifact.")
    public void activate(
            @Parameter(name = "type",
                    description = "Artifact type.",
                    required = true) String type,
            @Parameter(name = "name",
                    description = "Artifact name.",
                    required = true) String name,
            @Parameter(name = "version",
                    description = "Artifact version.",
                    required = true) String version,
            @Parameter(name = "latest",
                    description = "Tag artifact as latest version.",
                    required = false,
                    defaultValue = @Default("false"))
            Boolean latest) {
        // The command id is this target's reference; the target node passes it back to
        // activateComplete. The request is kept in m_commandRequest until completion or failure
        // deletes it.
        m_commandId = ManagedObject.objectToReference(this);

        ActivateRequest request = new ActivateRequest(NODE_NAME, m_commandId);
        request.setType(type);
        request.setName(name);
        request.setVersion(version);
        request.setLatest(latest);

        m_commandRequest = request;

        try {
            Node targetNode = getTargetNode(type, name, version);
            assert targetNode != null;
            // The node is pinged with the command kind before the request is handed over. An
            // exception from getTargetNode, ping or activate deletes the request and fails the
            // command right away. On success the method returns with the command still open.
            targetNode.ping(Node.Command.ACTIVATE);
            targetNode.activate(request);
            m_targetNode = targetNode.nodeName;
        } catch (ResourceUnavailableException e) {
            ManagedObject.delete(m_commandRequest);
            m_commandRequest = null;

            commandFailed(MessageFormat.format("Artifact {0} could not be activated: {1}",
                    getArtifactId(type, name, version),
                    e.getMessage()));
        }
    }

    /**
     * Runs when the target node finishes. PASS turns each notifier result into one five-column row
     * and completes the command; FAIL reports statusMessage. In both cases the stored request is
     * then deleted, unless ManagedObject.isEmpty reports it empty.
     */
    void activateComplete(String targetNode, String commandId, CommandRequest.Status status, String statusMessage, Node.NotifierResult[] results) {
        assert m_targetNode.equals(targetNode);

        /* Validates command Id */
        assert m_commandId.equals(commandId);

        assert results != null;

        if (status == CommandRequest.Status.PASS) {
            List<String> columnNames = new ArrayList<>();
            columnNames.add(DISPLAY_COLUMN_NODE);
            columnNames.add(DISPLAY_COLUMN_ENGINE);
            columnNames.add(DISPLAY_COLUMN_OPERATOR);
            columnNames.add("Status");
            columnNames.add("Error Message");
            List<ColumnType> columnTypes = new ArrayList<>();
            columnTypes.add(ColumnType.STRING); // node name
            columnTypes.add(ColumnType.STRING); // Engine name
            columnTypes.add(ColumnType.STRING); // Operator name
            columnTypes.add(ColumnType.STRING); // status
            columnTypes.add(ColumnType.STRING); // error message
            setColumns(columnNames, columnTypes);

            for (Node.NotifierResult result : results) {
                String nodeName = result.getNodeName();
                String engineName = result.getEngineName();
                String operatorName = result.getOperatorName();
                String status2 = result.getStatus().toString();
                String errorMessage = result.getErrorMessage();
                addRow(new String[] {nodeName, engineName, operatorName, status2, errorMessage});
            }
            commandComplete();
        } else {
            assert status == CommandRequest.Status.FAIL;
            commandFailed(statusMessage);
        }

        /* delete command request, as primary activate has completed */
        if (m_commandRequest != null && !ManagedObject.isEmpty(m_commandRequest)) {
            ManagedObject.delete(m_commandRequest);
            m_commandRequest = null;
        }
    }

    /**
     * Builds the id text used in error messages; for example, type t, name n and version 1 produce
     * "type=t name=n version=1".
     */
    static String getArtifactId(String type, String name, String version) {
        return MessageFormat.format("type={0} name={1} version={2}", type, name, version);
    }

    /**
     * Calls the notifier on the specified operator
     *
     * @param notifierKind indicates validate or status change
     * @param engineName   node engine target
     * @param objectId     indicates the operator (or directed target class) to
     *                     be notified.
     * @param activateData artifact data
     * @param useLatest    whether the latest version is used
     */
    static Node.NotifierResult invokeNotifier(NotifierKind notifierKind, String engineName, String objectId,
                                              ArtifactData activateData, boolean useLatest) {
        // The operator-side class is looked up by name on the given engine through DirectedTarget.
        // A reflective failure becomes a FAIL result carrying the exception message instead of
        // propagating. The finally block deletes the parameter, and the reply when one exists. The
        // result names the node running this code, read from the same system property as
        // NODE_NAME.
        CallNotifierParameterEx parameter = new CallNotifierParameterEx(objectId, notifierKind,
                activateData, useLatest);

        CallNotifierReturn returnValue = null;

        Node.NotifierResult.Status status;
        String errorMessage;

        try {
            returnValue = (CallNotifierReturn) DirectedTarget.invoke(
                    "com.tibco.ep.sb.ads.CallNotifierDirectedTargetEx", engineName, parameter);
            status = returnValue.getStatus();
            errorMessage = returnValue.getErrorMessage();
        } catch (ReflectiveOperationException e) {
            status = Node.NotifierResult.Status.FAIL;
            errorMessage = e.getMessage();
        } finally {
            ManagedObject.delete(parameter);
            if (returnValue != null) {
                ManagedObject.delete(returnValue);
            }
        }

        String nodeName = System.getProperty("com.kabira.platform.node.name");
        return new Node.NotifierResult(nodeName, engineName, objectId, status, errorMessage);
    }

    /**
     * Calls the notifier on the specified operator with the
     * new and the previous artifact.
     *
     * @param notifierKind indicates validate or status change
     * @param engineName   node engine target
     * @param operatorName indicates the operator (or directed target class) to be
     *                     notified.
     * @param notifierData activation or deactivation data
     * @param oldArtifact  previous version of the same artifact
     */
    static Node.NotifierResult invokeNotifier(NotifierKind notifierKind, String engineName, String operatorName,
            ArtifactData notifierData,
            ArtifactData oldArtifact) {
        // Packs the new and the previous artifact into one parameter and delegates. The
        // three-argument overload then takes ownership of the parameter and deletes it.
        CallNotifierParameterEx parameter = new CallNotifierParameterEx(operatorName, notifierKind,
                notifierData, oldArtifact);

        return invokeNotifier(notifierKind, engineName, operatorName, parameter);
    }

    /**
     * Calls the notifier on the specified operator with the given parameter
     *
     * @param notifierKind  indicates validate or status change
     * @param engineName    node engine target
     * @param operatorName  indicates the operator (or directed target class) to be notified.
     * @param notifierData  includes artifact new and old data and operator metadata
     */
    static Node.NotifierResult invokeNotifier(NotifierKind notifierKind, String engineName, String operatorName,
            CallNotifierParameterEx notifierData) {
        // Takes ownership of notifierData: it is deleted in the finally block whatever the
        // outcome, so callers must not use it after this call. Status and message come from the
        // reply, or FAIL with the exception text when the reflective call fails.
        CallNotifierReturn returnValue = null;

        Node.NotifierResult.Status status;
        String errorMessage;

        try {
            returnValue = (CallNotifierReturn) DirectedTarget.invoke(
                    "com.tibco.ep.sb.ads.CallNotifierDirectedTargetEx", engineName, notifierData);
            status = returnValue.getStatus();
            errorMessage = returnValue.getErrorMessage();
        } catch (ReflectiveOperationException e) {
            status = Node.NotifierResult.Status.FAIL;
            errorMessage = e.getMessage();
        } finally {
            ManagedObject.delete(notifierData);
            if (returnValue != null) {
                ManagedObject.delete(returnValue);
            }
        }

        String nodeName = System.getProperty("com.kabira.platform.node.name");
        return new Node.NotifierResult(nodeName, engineName, operatorName, status, errorMessage);
    }

    /**
     * This method is used by notify command to call the ArtifactMessage notification on the specified operator
     *
     * @param engineName    node engine target
     * @param operatorName  indicates the operator (or directed target class) to be notified.
     * @param artifactMessage artifact message
     */
    static void invokeMessageNotifier(String engineName, String operatorName,
                                       ArtifactMessage artifactMessage) {
        // Fire-and-forget delivery of an ArtifactMessage. Nothing is returned, a reflective
        // failure is only logged at debug level, and the parameter and any reply are deleted in
        // the finally block.
        CallMessageNotifierParameter messageNotifierData = new CallMessageNotifierParameter(operatorName, artifactMessage);
        DirectedTargetParameter returnValue = null;

        try {
            returnValue = DirectedTarget.invoke(
                    "com.tibco.ep.sb.ads.CallMessageNotifierDirectedTarget", engineName, messageNotifierData);
        } catch (ReflectiveOperationException e) {
            m_logger.debug("Unable to deliver " +
                            artifactMessage.getSeverity() + " " +
                            artifactMessage.getMessageCode() + " message to operator " + operatorName);
        } finally {
            ManagedObject.delete(messageNotifierData);
            if (returnValue != null) {
                ManagedObject.delete(returnValue);
            }
        }
    }

    @Command(description = "Deactivate an artifact.")
    public void deactivate(
            @Parameter(name = "type",
                    description = "Artifact type.",
                    required = true) String type,
            @Parameter(name = "name",
                    description = "Artifact name.",
                    required = true) String name,
            @Parameter(name = "version",
                    description = "Artifact version.",
                    required = true) String version) {

        // Same protocol as activate: the request and command id are stored, the node is pinged and
        // handed the request, and deactivateComplete ends the command later. There is no latest
        // flag.
        m_commandId = ManagedObject.objectToReference(this);

        DeactivateRequest request = new DeactivateRequest(NODE_NAME, m_commandId);
        request.setType(type);
        request.setName(name);
        request.setVersion(version);

        m_commandRequest = request;

        try {
            Node targetNode = getTargetNode(type, name, version);
            assert targetNode != null;
            targetNode.ping(Node.Command.DEACTIVATE);
            targetNode.deactivate(request);
            m_targetNode = targetNode.nodeName;
        } catch (ResourceUnavailableException e) {
            ManagedObject.delete(m_commandRequest);
            m_commandRequest = null;

            commandFailed(MessageFormat.format("Artifact {0} could not be deactivated: {1}",
                    getArtifactId(type, name, version),
                    e.getMessage()));
        }
    }

    /**
     * Mirrors activateComplete, building rows from the notifier results on PASS and failing with
     * statusMessage on FAIL, then deleting the stored request.
     */
    void deactivateComplete(String targetNode, String commandId, CommandRequest.Status status, String statusMessage, Node.NotifierResult[] results) {
        assert m_targetNode.equals(targetNode);

        /* Validates command Id */
        assert m_commandId.equals(commandId);

        assert results != null;

        if (status == CommandRequest.Status.PASS) {
            setNotifierResultSetColumns();
            for (Node.NotifierResult result : results) {
                String nodeName = result.getNodeName();
                String engineName = result.getEngineName();
                String operatorName = result.getOperatorName();
                String status2 = result.getStatus().toString();
                String errorMessage = result.getErrorMessage();
                addRow(new String[] {nodeName, engineName, operatorName, status2, errorMessage});
            }
            commandComplete();
        } else {
            assert status == CommandRequest.Status.FAIL;
            commandFailed(statusMessage);
        }

        /* delete command request, as primary deactivate has completed */
        if (m_commandRequest != null && !ManagedObject.isEmpty(m_commandRequest)) {
            ManagedObject.delete(m_commandRequest);
            m_commandRequest = null;
        }
    }

    @Command(description =
            "Update an operator's artifact registration."
                    + " The operator must have already registered for"
                    + " the artifact type.")
    public void register(
            @Parameter(name = "operator",
                    description = "Fully-qualified operator path."
                            + " The default container may be omitted.",
                    required = true) String operator,
            @Parameter(name = "engine",
                    description = "Target engine name."
                            + "  Default is all engines.",
                    required = false, defaultValue = @Default("")) String engine,
            @Parameter(name = "type",
                    description = "Artifact type.",
                    required = true) String type,
            @Parameter(name = "name",
                    description = "Artifact name.",
                    required = false) String name,
            @Parameter(name = "version",
                    description = "Artifact version."
                            + "  Default is latest version.",
                    required = false) String version,
            @Parameter(name = "action",
                    description = "The action this command should take."
                            + "  Possible values are 'register' to update"
                            + " (or create) the operators' artifact"
                            + " registration or 'restore' to restore the"
                            + " operator's original artifact registration."
                            + "  If action is 'restore' then the name and"
                            + " version parameters cannot be specified.",
                    required = false,
                    defaultValue = @Default("register"))
                    RegisterActionParameter action) {
        // Lock the target - any operation that isnt trivially fast
        // should lock the target
        Transaction.writeLockObject(this);

        // restore rejects name and version; for example, action=restore with name=x fails.
        // register requires a name but allows a blank version.
        RegisterAction registerAction;
        if (action == RegisterActionParameter.restore) {
            registerAction = RegisterAction.RESTORE;

            // Validate restore parameters
            if (isSet(name)) {
                commandFailed(
                        "the name parameter cannot be set when"
                                + " action=restore");
                return;
            }

            if (isSet(version)) {
                commandFailed(
                        "the version parameter cannot be set when"
                                + " action=restore");
                return;
            }
        } else {
            assert action == RegisterActionParameter.register;
            registerAction = RegisterAction.REGISTER;
            if (isEmpty(name)) {
                commandFailed("the name parameter must be set");
                return;
            }
            // version is allowed to be blank, this defines latest
        }

        // Redundant code, safety check that name and version are not null
        String artifactName = isEmpty(name) ? "" : name;
        // Null or blank values become "" before they go on the request; a blank version is how
        // register asks for the latest version.
        String artifactVersion = isEmpty(version) ? "" : version;

        // The reference is recorded so registerComplete can assert that the reply belongs to this
        // command.
        m_commandId = ManagedObject.objectToReference(this);
        RegisterRequest request = new RegisterRequest(NODE_NAME, m_commandId);
        request.setOperator(operator);
        request.setEngine(engine);
        request.setType(type);
        request.setName(artifactName);
        request.setVersion(artifactVersion);
        request.setAction(registerAction);

        m_commandRequest = request;

        try {
            // The raw name and version are passed, but only the type affects node selection, so
            // null values do no harm here.
            Node targetNode = getTargetNode(type, name, version);
            assert targetNode != null;
            targetNode.ping(Node.Command.REGISTER);
            targetNode.register(request);
            m_targetNode = targetNode.nodeName;
        } catch (ResourceUnavailableException e) {
            ManagedObject.delete(m_commandRequest);
            m_commandRequest = null;

            commandFailed(MessageFormat.format("Artifact {0} could not be activated: {1}",
                    getArtifactId(type, name, version),
                    e.getMessage()));
        }
    }

    /**
     * Same completion flow as activateComplete. On PASS each result becomes one five-column row,
     * and the request is deleted after either outcome.
     */
    void registerComplete(String targetNode, String commandId, CommandRequest.Status status, String statusMessage, Node.NotifierResult[] results) {
        assert m_targetNode.equals(targetNode);

        /* Validates command Id */
        assert m_commandId.equals(commandId);

        /*
         * If return code is success then
         * set columns and add data as rows (pass)
         * or set command status and message (fail)
         */
        if (status == CommandRequest.Status.PASS) {
            List<String> columnNames = new ArrayList<>();
            columnNames.add(DISPLAY_COLUMN_NODE);
            columnNames.add(DISPLAY_COLUMN_ENGINE);
            columnNames.add(DISPLAY_COLUMN_OPERATOR);
            columnNames.add("Status");
            columnNames.add("Error Message");
            List<ColumnType> columnTypes = new ArrayList<>();
            columnTypes.add(ColumnType.STRING); // node name
            columnTypes.add(ColumnType.STRING); // Engine name
            columnTypes.add(ColumnType.STRING); // Operator name
            columnTypes.add(ColumnType.STRING); // status
            columnTypes.add(ColumnType.STRING); // error message
            setColumns(columnNames, columnTypes);

            for (Node.NotifierResult result : results) {
                String nodeName = result.getNodeName();
                String engineName = result.getEngineName();
                String operatorName = result.getOperatorName();
                String status2 = result.getStatus().toString();
                String errorMessage = result.getErrorMessage();
                addRow(new String[] {nodeName, engineName, operatorName, status2, errorMessage});
            }
            commandComplete();
        } else {
            assert status == CommandRequest.Status.FAIL;
            commandFailed(statusMessage);
        }

        /* delete command request, as primary register has completed */
        if (m_commandRequest != null && !ManagedObject.isEmpty(m_commandRequest)) {
            ManagedObject.delete(m_commandRequest);
            m_commandRequest = null;
        }
    }

    @Command(description = "Remove an artifact.")
    public void remove(
            @Parameter(name = "type",
                    description = "Artifact type.",
                    required = true) String type,
            @Parameter(name = "name",
                    description = "Artifact name.",
                    required = true) String name,
            @Parameter(name = "version",
                    description = "Artifact version.",
                    required = true) String version) {

        // Synchronous: the node returns "" on success or an error text, and an unavailable node
        // becomes an error message after being reported to NodeNotifier.
        Node nodeExecutor = null;

        String errorMessage;
        try {
            nodeExecutor = getTargetNode(type, name, version);
            errorMessage = nodeExecutor.removeArtifact(type, name, version);
        } catch (ResourceUnavailableException e) {
            if (nodeExecutor != null) {
                handleResourceUnavailableException(nodeExecutor.nodeName);
            }
            errorMessage = MessageFormat.format("Artifact {0} could not be removed: {1}",
                    getArtifactId(type, name, version),
                    e.getMessage());
        }

        if (errorMessage.length() > 0) {
            commandFailed(errorMessage);
            return;
        }

        commandComplete();
    }

    @Command(description = "Export an artifact.")
    public void export(
            @Parameter(name = "type",
                    description = "Artifact type.",
                    required = true) String type,
            @Parameter(name = "name",
                    description = "Artifact name.",
                    required = true) String name,
            @Parameter(name = "version",
                    description = "Artifact version.",
                    required = true) String version,
            @Parameter(name = "metadata",
                    description = "Export artifact metadata, instead of data if true.",
                    required = false,
                    defaultValue = @Default("false")) Boolean metadata,
            @Parameter(name = "file",
                    description = "Client-side file for the exported data. File is overwritten" +
                                " if it already exists.",
                    required = true)
                    OutputData file) {

        Node nodeExecutor = null;

        // Created before the try so that the finally block deletes it on every path, including the
        // early returns.
        ExportRequest request = new ExportRequest(NODE_NAME,
                ManagedObject.objectToReference(this));
        request.setType(type);
        request.setName(name);
        request.setVersion(version);
        request.setMetadata(metadata);
        try {
            nodeExecutor = getTargetNode(type, name, version);
            Node.ExportData result = nodeExecutor.exportArtifact(request);

            // On FAIL the data field carries the error text rather than artifact content.
            if (result.getStatus() != Node.ExportData.Status.PASS) {
                assert result.getStatus() == Node.ExportData.Status.FAIL;
                commandFailed(result.getData());
                return;
            }

            // Metadata is returned in the result - write it directly
            if (metadata) {
                // In metadata mode the result data is the metadata text itself, written with
                // String.getBytes() and therefore in the platform default charset.
                try {
                    file.outputStream().write(result.getData().getBytes());
                } catch (IOException e) {
                    commandFailed("Error writing to output file: " + e.getMessage());
                    return;
                }
                commandComplete();
                return;
            }

            // Access the artifact data file directly and write out
            // the contents in chunks.
            ArtifactFile artifactFile = new ArtifactFile(result.getData());
            // In data mode the result data identifies the artifact file, which is read from this
            // node's file system in 8192-byte chunks and streamed to the client file. A missing or
            // unreadable file fails the command through the IOException or RuntimeException catch.
            try (InputStream fileInputStream =
                         new FileInputStream(artifactFile.getFileSystemPath().toString())) {
                byte[] buffer = new byte[8192];
                int length;

                while((length = fileInputStream.read(buffer)) != -1) {
                    file.outputStream().write(buffer,0, length);
                }
            } catch (IOException | RuntimeException e) {
                commandFailed("Unable to export the artifact's data file: " + e.getMessage());
                return;
            }
        } catch (ResourceUnavailableException e) {
            if (nodeExecutor != null) {
                handleResourceUnavailableException(nodeExecutor.nodeName);
            }
            commandFailed(MessageFormat.format("Artifact {0} could not be exported: {1}",
                    getArtifactId(type, name, version),
                    e.getMessage()));
            return;
        } finally {
            if (request != null) {
                ManagedObject.delete(request);
            }
        }
        // Reached only after the data-mode copy loop finishes; the other paths have already
        // completed or failed the command and returned.
        commandComplete();
    }

    @Command(description = "Display loaded or missing artifacts.")
    public void display(
            @Parameter(name = "type",
                    description = "Artifact type.",
                    required = false,
                    defaultValue = @Default("")) String type,
            @Parameter(name = "name",
                    description = "Artifact name.",
                    required = false,
                    defaultValue = @Default("")) String name,
            @Parameter(name = "version",
                    description = "Artifact version."
                            + "  Cannot be specified if filter=required.",
                    required = false,
                    defaultValue = @Default("")) String version,
            @Parameter(name = "filter",
                    description = "Type of information to display.",
                    required = false,
                    defaultValue = @Default(value = "loaded"))
                    DisplayFilterParameter filter,
            @Parameter(name = "verbose",
                    description = "Whether or not to display detailed output.",
                    required = false,
                    defaultValue = @Default("false"))
                    Boolean verbose) {

        // assert these parameters are not null
        assert (type != null);
        // The parameters default to "", so they arrive non-null even when omitted.
        assert (name != null);
        assert (version != null);

        // Each filter has its own rules. loaded allows name only with type, and version only with
        // both; for example, name=x without a type fails. required forbids version. operator
        // forbids both name and version.
        if (filter == DisplayFilterParameter.loaded) {
            // Validate parameters
            if (!isEmpty(name) && isEmpty(type)) {
                commandFailed("the name parameter can be specified only"
                        + " if the type parameter is specified");
                return;
            }

            if (!isEmpty(version)
                    && (isEmpty(name) || isEmpty(type))) {
                commandFailed("the version parameter can be specified only"
                        + " if both the type and name parameters are specified");
                return;
            }
            // Verbose output needs two phases across the nodes, collecting registrations first,
            // while non-verbose output sends display-loaded requests directly.
            if (verbose) {
                displayFilterLoadedVerbose(type, name, version);
            } else {
                displayFilterLoadedPerNode(type, name, version);
            }
        } else if (filter == DisplayFilterParameter.required) {
            // Validate parameters
            if (!isEmpty(name) && isEmpty(type)) {
                commandFailed("the name parameter can be specified only"
                        + " if the type parameter is specified");
                return;
            }

            if (!isEmpty(version)) {
                commandFailed("the version parameter cannot"
                        + " be specified when filter=required");
                return;
            }
            displayFilterRequired(type, name, verbose);
        } else {
            assert filter == DisplayFilterParameter.operator;
            // then filter is operator
            if (!isEmpty(name)) {
                commandFailed("the name parameter cannot be"
                        + " specified when filter=operator");
                return;
            }

            if (!isEmpty(version)) {
                commandFailed("the version parameter cannot"
                        + " be specified when filter=operator");
                return;
            }
            displayFilterOperator(type, verbose);
        }
    }

    @Command(description = "Send a message to operators registered for an artifact.")
    public void notify(
            @Parameter(name = "type",
                    description = "Artifact type.",
                    required = true) String type,
            @Parameter(name = "name",
                    description = "Artifact name.",
                    required = true) String name,
            @Parameter(name = "version",
                    description = "Artifact version. Default is latest version.",
                    required = false,
                    defaultValue = @Default("")) String version,
            @Parameter(name = "messagecode",
                    description = "Message code",
                    required = false,
                    defaultValue = @Default("")) String messagecode,
            @Parameter(name = "severity",
                    description = "Message severity",
                    required = true) ArtifactMessage.Severity severity,
            @Parameter(name = "message",
                    description = "Message text",
                    required = true) String message,
            @Parameter(name = "source",
                    description ="Identifier for the sender of the error message.",
                    defaultValue = @Default(""),
                    required = false) String source) {
        // Lock the target - any operation that isnt trivially fast
        // should lock the target
        Transaction.writeLockObject(this);
        // Every reachable node is asked to deliver the message and is given this target's
        // reference to report back on. A node without a Node object, or one that raises
        // ResourceUnavailableException, is skipped and not counted as pending.
        String originatingNode = System.getProperty("com.kabira.platform.node.name");

        List<String> pendingNodes = new ArrayList<>();
        /* send request to all active nodes */
        for (String nodeName : ActiveNode.getAll()) {
            try {
                Node nodeExecutor = Node.get(nodeName);
                if (nodeExecutor == null) {
                    m_logger.debug("notify: Node instance not available for " + nodeName + ". Skipping.");
                } else {
                    nodeExecutor.ping(Node.Command.NOTIFY);
                    nodeExecutor.notify(originatingNode, ManagedObject.objectToReference(this), type,
                            name, version, messagecode, severity, message, source);
                    m_logger.debug("Queued notify on node " + nodeName);
                    pendingNodes.add(nodeName);
                }
            } catch (ResourceUnavailableException e) {
                m_logger.debug("Node " + nodeName + " is not available. Skipping notify for artifact type=" + type +
                        " name=" + name + " version=" + version + " on that node.", e);
                handleResourceUnavailableException(nodeName);
            }
        }
        // The command stays open; reportNotifyComplete finishes it once every node in this list
        // has reported.
        setPendingNodes(Node.Command.NOTIFY, pendingNodes);
    }

    /**
     * Removes the reporting node and completes the command when it was the last node still
     * pending.
     */
    void reportNotifyComplete(String executingNode) {
        m_logger.debug("reportNotifyComplete");
        removePendingNode(executingNode);
        assert (m_pendingCommand == Node.Command.NOTIFY);
        if (m_pendingNodeCount == 0) {
            commandComplete();
        }
    }

    /**
     * Two separate arrays are made, so blanking entries in m_pendingNodes leaves the
     * m_commandNodes record intact. The count starts at the list size.
     */
    private void setPendingNodes(Node.Command command, List<String> pendingNodes) {
        m_pendingCommand = command;
        m_commandNodes = pendingNodes.toArray(new String[0]);
        m_pendingNodes = pendingNodes.toArray(new String[0]);
        m_pendingNodeCount = m_pendingNodes.length;
        m_logger.debug("Pending command " + command + " nodecount=" + m_pendingNodeCount);
    }

    /**
     * Replies from different nodes update shared pending state, so the target is write-locked
     * first. A name that is not pending, or a second report from the same node, finds no match and
     * leaves the count unchanged. Example: [A, B] with count 2, then a report from B leaves [A,
     * ""] with count 1.
     */
    private void removePendingNode(String nodeName) {
        Transaction.writeLockObject(this);
        assert (m_pendingNodeCount == getNumberNodesInPendingList());
        for (int i = 0; i < m_pendingNodes.length; i++) {
            if (m_pendingNodes[i].equals(nodeName)) {
                m_pendingNodeCount--;
                m_pendingNodes[i] = "";
                break;
            }
        }
        assert (m_pendingNodeCount == getNumberNodesInPendingList());
    }

    /**
     * Recounts the non-blank entries from scratch; used in the assertions that check
     * m_pendingNodeCount.
     */
    int getNumberNodesInPendingList() {
        int count = 0;
        for (int i = 0; i < m_pendingNodes.length; i++) {
            if (!m_pendingNodes[i].equals("")) {
                count++;
            }
        }
        return count;
    }

    /**
     * True for null or "", so optional parameters left at their "" default count as not given.
     */
    static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    private boolean isSet(String value) {
        return value != null && value.length() > 0;
    }

    /**
     * Phase one of the verbose display: eleven columns are set, then every active node is asked
     * for its operator registrations. reportDisplayLoadedVerboseComplete stores the replies as
     * sprites and, after the last one, starts phase two through queueDisplayLoadedRequest.
     * displayLoadedComplete then joins each artifact with the stored registrations.
     */
    private void displayFilterLoadedVerbose(
            String type, String name, String version) {
        Transaction.writeLockObject(this);

        List<String> columnNames = new ArrayList<>();
        columnNames.add(DISPLAY_COLUMN_TYPE);
        columnNames.add(DISPLAY_COLUMN_NAME);
        columnNames.add(DISPLAY_COLUMN_VERSION);
        columnNames.add(DISPLAY_COLUMN_ENCODING);
        columnNames.add(DISPLAY_COLUMN_STATE);
        columnNames.add(DISPLAY_COLUMN_LATEST);
        columnNames.add(DISPLAY_COLUMN_STATECHANGE);
        columnNames.add(DISPLAY_COLUMN_NODE);
        columnNames.add(DISPLAY_COLUMN_ENGINE);
        columnNames.add(DISPLAY_COLUMN_OPERATOR);
        columnNames.add(DISPLAY_COLUMN_ARTIFACT_FILE);

        List<ColumnType> columnTypes = new ArrayList<>();
        columnTypes.add(ColumnType.STRING); // type
        columnTypes.add(ColumnType.STRING); // name
        columnTypes.add(ColumnType.STRING); // version
        columnTypes.add(ColumnType.STRING); // encoding
        columnTypes.add(ColumnType.STRING); // state
        columnTypes.add(ColumnType.BOOLEAN); // latest
        columnTypes.add(ColumnType.TIMESTAMP); // state change time
        columnTypes.add(ColumnType.STRING); // node name
        columnTypes.add(ColumnType.STRING); // engine name
        columnTypes.add(ColumnType.STRING); // operator name
        columnTypes.add(ColumnType.STRING); // Artifact file path
        setColumns(columnNames, columnTypes);

        // Null filters are turned into "" before being sent to the nodes.
        String artifactType = type == null ? "" : type;
        String artifactName = name == null ? "" : name;
        String artifactVersion = version == null ? "" : version;

        m_commandId = ManagedObject.objectToReference(this);

        String originatingNode = System.getProperty("com.kabira.platform.node.name");
        List<String> pendingNodes = new ArrayList<>();

        /* send request to all active nodes */
        for (String nodeName : ActiveNode.getAll()) {
            try {
                Node nodeExecutor = Node.get(nodeName);
                if (nodeExecutor == null) {
                    m_logger.debug("display: Node instance not available for " + nodeName + ". Skipping.");
                } else {
                    nodeExecutor.ping(Node.Command.DISPLAY_LOADED_VERBOSE);
                    nodeExecutor.displayLoadedVerbose(originatingNode,
                            m_commandId, artifactType, artifactName, artifactVersion);
                    m_logger.debug("Queued displayLoadedVerbose on node " + nodeName);
                    pendingNodes.add(nodeName);
                }
            } catch (ResourceUnavailableException e) {
                m_logger.debug("Node " + nodeName + " is not available. "
                        + "Skipping  'display artifact verbose=true' on that node.", e);
                handleResourceUnavailableException(nodeName);
            }
        }

        // Saved for phase two, which reissues the same filter as display-loaded requests, and for
        // the not-found message in displayLoadedComplete.
        m_type = artifactType;
        m_name = artifactName;
        m_version = artifactVersion;
        m_verbose = true;

        setPendingNodes(Node.Command.DISPLAY_LOADED_VERBOSE, pendingNodes);
    }

    /**
     * Adds one row for each registration stored for the exact version. If the artifact is flagged
     * latest, it also adds rows for registrations stored with an empty version. Example: latest
     * version 2 with operator X registered for 2 and operator Y registered with "" gives two rows.
     * With no match it still adds one row with blank node, engine and operator.
     */
    private void addDisplayLoadedVerboseRows( Node.DisplayLoadedData artifactData) {
        String type = artifactData.getType();
        String name = artifactData.getName();
        String version = artifactData.getVersion();
        String encoding = getEncodingForDisplay(artifactData.getEncoding());
        String state = artifactData.getState();
        String latest = artifactData.getLatest();
        String timestamp = artifactData.getStateChangeTime();
        String artifactFile = getLocalArtifactFilePath(artifactData);
        boolean found = false;


        for (DisplayLoadedVerboseDataSprite reg:
                DisplayLoadedVerboseDataSprite.getRegistrationsForArtifact(m_commandId, type, name, version))
        {
            found = true;
            addRow(new String[] {type, name, version, encoding, state, latest, timestamp,
                    reg.getNodeName(), reg.getEngineName(), reg.getOperator(), artifactFile });
        }

        /* If this is a specific version but indicated as latest check any
         * wildcard version registrations
         */
        if(artifactData.getLatest().equalsIgnoreCase("true")) {
            for (DisplayLoadedVerboseDataSprite reg:
                    DisplayLoadedVerboseDataSprite.getRegistrationsForArtifact(m_commandId, type, name, ""))
            {
                found = true;
                addRow(new String[] {type, name, version, encoding, state, latest, timestamp,
                        reg.getNodeName(), reg.getEngineName(), reg.getOperator(), artifactFile });
            }
        }

        /* Display at least one row per artifact */
        if (!found) {
            addRow(new String[] {type, name, version, encoding, state, latest, timestamp, "", "", "",
                    artifactFile });
        }
    }

    /**
     * Only an exact "" is replaced; a null encoding passes through unchanged.
     */
    private String getEncodingForDisplay(String encoding) {
        return "".equals(encoding) ? NO_VALUE_FOR_COLUMN : encoding;
    }

    /**
     * Three columns, or six with verbose. Non-verbose replies are deduplicated through
     * DisplayRequiredRowSprite, while verbose rows are added as they arrive. All nodes are pinged
     * with DISPLAY_REQUIRED, but the pending command records the verbose variant when verbose is
     * set.
     */
    private void displayFilterRequired(
            String type, String name, Boolean verbose) {
        Transaction.writeLockObject(this);

        List<String> columnNames = new ArrayList<>();
        List<ColumnType> columnTypes = new ArrayList<>();

        columnNames.clear();
        columnNames.add(DISPLAY_COLUMN_TYPE);
        columnNames.add(DISPLAY_COLUMN_NAME);
        columnNames.add(DISPLAY_COLUMN_VERSION);

        if (verbose) {
            columnNames.add(DISPLAY_COLUMN_NODE);
            columnNames.add(DISPLAY_COLUMN_ENGINE);
            columnNames.add(DISPLAY_COLUMN_OPERATOR);
        }

        columnTypes.clear();
        columnTypes.add(ColumnType.STRING); // type
        columnTypes.add(ColumnType.STRING); // name
        columnTypes.add(ColumnType.STRING); // version

        if (verbose) {
            columnTypes.add(ColumnType.STRING); // node name
            columnTypes.add(ColumnType.STRING); // engine name
            columnTypes.add(ColumnType.STRING); // op name
        }

        setColumns(columnNames, columnTypes);

        String artifactType = type == null ? "" : type;
        String artifactName = name == null ? "" : name;

        m_commandId = ManagedObject.objectToReference(this);
        String originatingNode = System.getProperty("com.kabira.platform.node.name");
        List<String> pendingNodes = new ArrayList<>();

        /* send request to all nodes */
        for (String nodeName : ActiveNode.getAll()) {
            try {
                Node nodeExecutor = Node.get(nodeName);
                if (nodeExecutor == null) {
                    m_logger.debug("activate: Node instance not available for " + nodeName + ". Skipping.");
                } else {
                    nodeExecutor.ping(Node.Command.DISPLAY_REQUIRED);
                    if (verbose) {
                        nodeExecutor.displayRequiredVerbose(originatingNode, m_commandId, artifactType, artifactName);
                    } else {
                        nodeExecutor.displayRequired(originatingNode, m_commandId, artifactType, artifactName);
                    }
                    m_logger.debug("Queued display required verbose on node " + nodeName);
                    pendingNodes.add(nodeName);
                }
            } catch (ResourceUnavailableException e) {
                m_logger.debug("Node " + nodeName + " is not available. "
                        + "Skipping  'display artifact filter=required verbose=true' on that node.", e);
                handleResourceUnavailableException(nodeName);
            }
        }

        // Must match the assertion in reportDisplayRequiredVerboseComplete or in
        // reportDisplayRequiredComplete, whichever receives the replies.
        setPendingNodes(verbose ? Node.Command.DISPLAY_REQUIRED_VERBOSE : Node.Command.DISPLAY_REQUIRED, pendingNodes);
    }

    /**
     * Eight columns, with the raw filter values stored for displayLoadedComplete. Non-verbose
     * requests are queued immediately, with no registration phase.
     */
    private void displayFilterLoadedPerNode(
            String type, String name, String version) {
        Transaction.writeLockObject(this);

        List<String> columnNames = new ArrayList<>();
        columnNames.add(DISPLAY_COLUMN_TYPE);
        columnNames.add(DISPLAY_COLUMN_NAME);
        columnNames.add(DISPLAY_COLUMN_VERSION);
        columnNames.add(DISPLAY_COLUMN_ENCODING);
        columnNames.add(DISPLAY_COLUMN_STATE);
        columnNames.add(DISPLAY_COLUMN_LATEST);
        columnNames.add(DISPLAY_COLUMN_STATECHANGE);
        columnNames.add(DISPLAY_COLUMN_ARTIFACT_FILE);

        List<ColumnType> columnTypes = new ArrayList<>();
        columnTypes.add(ColumnType.STRING);  // type
        columnTypes.add(ColumnType.STRING);  // name
        columnTypes.add(ColumnType.STRING);  // version
        columnTypes.add(ColumnType.STRING);  // encoding
        columnTypes.add(ColumnType.STRING);  // state
        columnTypes.add(ColumnType.BOOLEAN); // latest
        columnTypes.add(ColumnType.TIMESTAMP); // state change time
        columnTypes.add(ColumnType.STRING);  // Fully qualified path to artifact file

        setColumns(columnNames, columnTypes);

        m_commandId = ManagedObject.objectToReference(this);
        m_type = type;
        m_name = name;
        m_version = version;
        m_verbose = false;

        queueDisplayLoadedRequest(type, name, version, false);
    }

    /**
     * Each reply removes its node and adds every result to m_numRows. After the last reply, the
     * command fails only when nothing matched and a version was given; for example, version=3 with
     * no match fails with a message that names that type, name and version. Without a version, an
     * empty result completes with no rows. The sprites and requests are then deleted.
     */
    void displayLoadedComplete(String targetNode, String commandId, CommandRequest.Status status, String statusMessage, Node.DisplayLoadedData[] results) {
        /* Validates command Id */
        assert m_commandId.equals(commandId);

        assert results != null;

        assert status == CommandRequest.Status.PASS;

        removePendingNode(targetNode);

        for (Node.DisplayLoadedData result : results) {
            m_numRows++;
            // The verbose path expands each artifact into per-registration rows; the plain path
            // adds exactly one eight-value row.
            if (m_verbose) {
                addDisplayLoadedVerboseRows(result);
            } else {
                addRow(new String[]{result.getType(),
                        result.getName(),
                        result.getVersion(),
                        getEncodingForDisplay(result.getEncoding()),
                        result.getState(),
                        result.getLatest(),
                        result.getStateChangeTime(),
                        getLocalArtifactFilePath(result)});
            }
        }

        if (m_pendingNodeCount == 0) {
            if (m_numRows == 0 && isSet(m_version)) {
                commandFailed("Artifact does not exist with " +
                        "type=" + m_type + ", " +
                        "name=" + m_name + ", and " +
                        "version=" + m_version);
            } else {
                commandComplete();
            }
            DisplayLoadedVerboseDataSprite.deleteAll(m_commandId);
            deleteCommandRequests();
        }
    }

    /**
     * Returns the absolute path of the locally cached artifact file, or a
     * message stating that it is not cached on this node.
     * @param artifact artifact to look up
     * @return the artifact file path or the not cached message
     */
    private String getLocalArtifactFilePath(Node.DisplayLoadedData artifact) {

        // Looks for the file on this node, not on the node that returned the row, so an artifact
        // reported by another node can show as not cached here.
        ArtifactFile artifactFile = new ArtifactFile(artifact.getType(),
                artifact.getName(), artifact.getVersion());
        String artifactFilePath;
        if (artifactFile.exists()) {
            artifactFilePath = artifactFile.getFileSystemPath().toFile().getAbsolutePath();
        } else {
            artifactFilePath = FILE_NOT_CACHED_LOCALLY + NODE_NAME;
        }
        return artifactFilePath;
    }


    /**
     * With a name, only the node chosen by getTargetNode is asked. A failure there deletes the
     * request, fails the command and returns before any pending state is set. Without a name,
     * every active node with a Node object is asked. Every request sent is kept in
     * m_commandRequestList for deletion later.
     */
    private void queueDisplayLoadedRequest(
            String type, String name, String version, boolean verbose) {
        List<String> pendingNodes = new ArrayList<>();
        List<DisplayLoadedRequest> pendingRequests = new ArrayList<>();

        assert m_commandId != null;

        // specific artifact version is of interest, so finding target node
        if (isSet(name)) {
            // Holds because display accepts a name only together with a type.
            assert isSet(type);

            // create display loaded request
            DisplayLoadedRequest request = new DisplayLoadedRequest(NODE_NAME, m_commandId);
            request.setType(type);
            request.setName(name);
            request.setVersion(version);
            request.setVerbose(verbose);
            try {
                Node targetNode = getTargetNode(type, name, version);
                assert targetNode != null;
                targetNode.ping(Node.Command.DISPLAY_LOADED);
                targetNode.displayLoaded(request);
                m_logger.debug("Queued display loaded on target node " + targetNode.nodeName);
                pendingNodes.add(targetNode.nodeName);
                pendingRequests.add(request);
            } catch (ResourceUnavailableException e) {
                ManagedObject.delete(request);
                commandFailed(MessageFormat.format("Artifact(s) {0} could not be displayed: {1}",
                        getArtifactId(type, name, version),
                        e.getMessage()));
                return;
            }
        } else {
            // send request to all nodes
            // all artifact revisions or all revisions of a specific type are the subject of inquiry
            for (String nodeName : ActiveNode.getAll()) {
                // Declared inside the loop so the catch deletes only the request made for this
                // node, and only when it had already been created.
                DisplayLoadedRequest request = null;
                try {
                    Node nodeExecutor = Node.get(nodeName);
                    if (nodeExecutor == null) {
                        m_logger.debug("display: Node instance not available for " + nodeName + ". Skipping.");
                    } else {
                        // create the request
                        request = new DisplayLoadedRequest(NODE_NAME, m_commandId);
                        request.setType(type);
                        request.setName(name);
                        request.setVersion(version);
                        request.setVerbose(verbose);
                        // send the request and add node to the pending queue
                        nodeExecutor.ping(Node.Command.DISPLAY_LOADED);
                        nodeExecutor.displayLoaded(request);
                        m_logger.debug("Queued display loaded on node " + nodeName);
                        pendingNodes.add(nodeName);
                        pendingRequests.add(request);
                    }
                } catch (ResourceUnavailableException e) {
                    m_logger.debug("Node " + nodeName + " is not available. "
                            + "Skipping  'display artifact filter=required verbose=true' on that node.", e);
                    handleResourceUnavailableException(nodeName);
                    if (request != null) {
                        ManagedObject.delete(request);
                    }
                }
            }
        }
        // Replaces any earlier pending state, including the phase-one state of a verbose display,
        // with the nodes asked here.
        setPendingNodes(Node.Command.DISPLAY_LOADED, pendingNodes);
        m_commandRequestList = pendingRequests.toArray(new CommandRequest[0]);
    }

    /**
     * Verbose required rows are added as they arrive, without deduplication, in the six-column
     * order set by displayFilterRequired.
     */
    void reportDisplayRequiredVerboseComplete(String executingNode, Node.DisplayRequiredVerboseRow[] results) {
        removePendingNode(executingNode);

        assert (m_pendingCommand == Node.Command.DISPLAY_REQUIRED_VERBOSE);
        for (Node.DisplayRequiredVerboseRow result : results) {
            addRow(new String[]{result.getType(),
                    result.getName(),
                    result.getVersion(),
                    result.getNodeName(),
                    result.getEngineName(),
                    result.getOperatorName()});
        }

        if (m_pendingNodeCount == 0) {
            commandComplete();
        }
    }

    /**
     * Each registration is stored through getOrCreate, whose unique key collapses identical tuples
     * reported by several nodes. After the last node reports, phase two starts with the saved
     * filter and verbose set to true, which resets the pending state to DISPLAY_LOADED.
     */
    void reportDisplayLoadedVerboseComplete(String executingNode, Node.DisplayLoadedVerboseData[] results) {
        removePendingNode(executingNode);

        assert (m_pendingCommand == Node.Command.DISPLAY_LOADED_VERBOSE);

        for (Node.DisplayLoadedVerboseData result : results) {
            DisplayLoadedVerboseDataSprite.getOrCreate(
                    m_commandId, result.getType(), result.getName(),
                    result.getVersion(), result.getOperatorName(), result.getEngineName(),
                    result.getNodeName());
        }

        if (m_pendingNodeCount == 0) {
            queueDisplayLoadedRequest(m_type, m_name, m_version, true);
        }
    }

    /**
     * getCreatedFlag is true only the first time a type, name and version tuple is seen for this
     * command. If nodes A and B both report (t, n, 1), only one row is added. The sprites are
     * deleted once all nodes have replied.
     */
    void reportDisplayRequiredComplete(String executingNode, Node.DisplayRequiredRow[] results) {
        removePendingNode(executingNode);

        assert (m_pendingCommand == Node.Command.DISPLAY_REQUIRED);
        for (Node.DisplayRequiredRow result : results) {
            DisplayRequiredRowSprite row =
                    DisplayRequiredRowSprite.getOrCreate(m_commandId,
                            result.getType(), result.getName(),
                            result.getVersion());
            if (row.getCreatedFlag())
                addRow(new String[]{result.getType(),
                        result.getName(), result.getVersion()});
        }

        if (m_pendingNodeCount == 0) {
            DisplayRequiredRowSprite.deleteAll(m_commandId);
            commandComplete();
        }
    }

    /**
     * Rows are built in node, engine, operator, type order to match the columns set by
     * displayFilterOperator.
     */
    void reportDisplayOperatorComplete(String executingNode, Node.DisplayOperatorRow[] results) {
        m_logger.debug("reportDisplayOperatorComplete rows=" + results.length);
        removePendingNode(executingNode);

        assert (m_pendingCommand == Node.Command.DISPLAY_OPERATOR);
        for (Node.DisplayOperatorRow result : results) {
            addRow(new String[] {result.getNodeName(),
                    result.getEngineName(),
                    result.getOperatorName(),
                    result.getType()});
        }

        if (m_pendingNodeCount == 0) {
            commandComplete();
        }
    }

    /**
     * Four columns, then a request to every reachable node for the operators registered for the
     * type; "" is sent when no type is given.
     */
    private void displayFilterOperator(String type, Boolean verbose) {
        Transaction.writeLockObject(this);
        List<String> columnNames = new ArrayList<>();
        List<ColumnType> columnTypes = new ArrayList<>();

        columnNames.clear();
        columnNames.add(DISPLAY_COLUMN_NODE);
        columnNames.add(DISPLAY_COLUMN_ENGINE);
        columnNames.add(DISPLAY_COLUMN_OPERATOR);
        columnNames.add(DISPLAY_COLUMN_TYPE);

        columnTypes.clear();
        columnTypes.add(ColumnType.STRING); // node
        columnTypes.add(ColumnType.STRING); // engine
        columnTypes.add(ColumnType.STRING); // operator
        columnTypes.add(ColumnType.STRING); // type

        setColumns(columnNames, columnTypes);

        String artifactType = type == null ? "" : type;
        m_commandId = ManagedObject.objectToReference(this);
        String originatingNode = System.getProperty("com.kabira.platform.node.name");
        List<String> pendingNodes = new ArrayList<>();

        /* send request to all nodes */
        for (String nodeName : ActiveNode.getAll()) {
            try {
                Node nodeExecutor = Node.get(nodeName);
                if (nodeExecutor == null) {
                    m_logger.debug("activate: Node instance not available for " + nodeName + ". Skipping.");
                } else {
                    nodeExecutor.ping(Node.Command.DISPLAY_OPERATOR);
                    nodeExecutor.displayOperator(originatingNode, m_commandId, artifactType);
                    m_logger.debug("Queued display operator on node " + nodeName);
                    pendingNodes.add(nodeName);
                }
            } catch (ResourceUnavailableException e) {
                m_logger.debug("Node " + nodeName + " is not available. "
                        + "Skipping  'display artifact filter=operator' on that node.", e);
                handleResourceUnavailableException(nodeName);
            }
        }
        setPendingNodes(Node.Command.DISPLAY_OPERATOR, pendingNodes);
    }

    /**
     * Passes the node name to the NodeNotifier instance so other parts of the service learn that
     * the node is unavailable.
     */
    private void handleResourceUnavailableException(String nodeName) {
        // Report the node as unavailable
        NodeNotifier.get().unavailable(nodeName);
    }

    /**
     * Deletes the single request and every request in the list, skipping any that
     * ManagedObject.isEmpty reports empty. Both fields are cleared, so a second call does nothing.
     */
    private void deleteCommandRequests() {
        // Remove long-running command request
        if (m_commandRequest != null && !ManagedObject.isEmpty(m_commandRequest)) {
            ManagedObject.delete(m_commandRequest);
            m_commandRequest = null;
        }

        // Remove long-running command request list
        if (m_commandRequestList != null) {
            for (CommandRequest request : m_commandRequestList) {
                if (request != null && !ManagedObject.isEmpty(request)) {
                    ManagedObject.delete(request);
                }
            }
            m_commandRequestList = null; // no more lists
        }
    }

    /**
     * Delete artifact target ensures any associated state is also deleted
     */
    @Override
    public void uponDelete() {
        // The same reference string that the commands store in m_commandId, so this finds every
        // CommandRow and sprite left by an unfinished command.
        String commandId = ManagedObject.objectToReference(this);
        CommandRow.delete(commandId);
        DisplayRequiredRowSprite.deleteAll(commandId);
        DisplayLoadedVerboseDataSprite.deleteAll(commandId);

        // Remove long-running command requests
        deleteCommandRequests();
    }

    /**
     * Managed rows holding one NotifierResult per command. ByCommandNode is ordered by command id
     * then node name, so a query on the command id alone covers all nodes. Neither key is unique,
     * so a node may contribute several rows.
     */
    @Managed
    @KeyList(keys = {
            @Key(name = "ByCommand",
                    ordered = false, unique = false,
                    fields = "commandId"),
            @Key(name = "ByCommandNode",
                    ordered = true, unique = false,
                    fields = {"commandId", "nodeName"})})
    private static class CommandRow {
        final String commandId;
        final String nodeName;
        final String engineName;
        final String operatorName;
        final Node.NotifierResult.Status status;
        final String errorMessage;
        final String requestedVersion;

        /**
         * Add a row - used to store results until they can be consolidated
         * back into the final complete response. This row is deleted
         * once used.
         */
        static void add(String command, Node.NotifierResult result) {
            // Constructing the managed object is enough to store it; no reference is kept.
            new CommandRow(command, result);
        }

        /**
         * Get all results for a given command
         * The returned values are deleted
         */
        static Node.NotifierResult[] getRows(String command) {
            // Rows are write-locked, copied into plain NotifierResult objects together with their
            // requested version, and deleted, so each row can be read only once.
            List<Node.NotifierResult> results = new ArrayList<>();
            KeyManager<CommandRow> km = new KeyManager<>();

            KeyQuery<CommandRow> kq = km.createKeyQuery(CommandRow.class, "ByCommandNode");
            KeyFieldValueList fvl = new KeyFieldValueList();
            fvl.add("commandId", command);
            kq.defineQuery(fvl);

            for (CommandRow row :
                    kq.getResults(LockMode.WRITELOCK)) {
                Node.NotifierResult result =
                        new Node.NotifierResult(row.nodeName,
                                row.engineName, row.operatorName,
                                row.status, row.errorMessage);
                result.setRequestedVersion(row.requestedVersion);
                results.add(result);
                ManagedObject.delete(row);
            }

            return results.toArray(new Node.NotifierResult[0]);
        }

        /**
         * Get all rows for a given command, node
         * The returned values are deleted
         */
        static Node.NotifierResult[] getRows(String command, String nodeName) {
            // Same read-and-delete behavior as the other getRows, restricted to one node's rows
            // for the command.
            List<Node.NotifierResult> results = new ArrayList<>();
            KeyManager<CommandRow> km = new KeyManager<>();

            KeyQuery<CommandRow> kq = km.createKeyQuery(CommandRow.class, "ByCommandNode");
            KeyFieldValueList fvl = new KeyFieldValueList();
            fvl.add("commandId", command);
            fvl.add("nodeName", nodeName);
            kq.defineQuery(fvl);

            for (CommandRow row :
                    kq.getResults(LockMode.WRITELOCK)) {
                Node.NotifierResult result =
                        new Node.NotifierResult(row.nodeName, row.engineName,
                                row.operatorName, row.status, row.errorMessage);
                result.setRequestedVersion(row.requestedVersion);
                results.add(result);
                ManagedObject.delete(row);
            }

            return results.toArray(new Node.NotifierResult[0]);
        }

        /**
         * Delete all results for a given command
         */
        static void delete(String command) {
            // Deletes every row for the command without reading it; uponDelete uses this.
            KeyManager<CommandRow> km = new KeyManager<>();

            KeyQuery<CommandRow> kq = km.createKeyQuery(CommandRow.class, "ByCommandNode");
            KeyFieldValueList fvl = new KeyFieldValueList();
            fvl.add("commandId", command);
            kq.defineQuery(fvl);

            for (CommandRow row :
                    kq.getResults(LockMode.WRITELOCK)) {
                ManagedObject.delete(row);
            }
        }

        // Copies every field of the result, including the requested version, so getRows can
        // rebuild an equivalent NotifierResult.
        private CommandRow(String command, Node.NotifierResult result) {
            commandId = command;
            nodeName = result.getNodeName();
            engineName = result.getEngineName();
            operatorName = result.getOperatorName();
            status = result.getStatus();
            errorMessage = result.getErrorMessage();
            requestedVersion = result.getRequestedVersion();
        }
    }

    /**
     * Data structure used to gather rows used by display required, mimics the final row layout
     * so duplicates are removed
     */
    @Managed
    @KeyList(keys = {
            @Key(name = "ByCommand",
                    ordered = false, unique = false,
                    fields = "m_commandId"),
            @Key(name = "PrimaryKey",
                    ordered = false, unique = true,
                    fields = {"m_commandId",
                        "m_type", "m_name", "m_version"})})
    private static class DisplayRequiredRowSprite {
        private final String m_commandId;
        private final String m_type;
        private final String m_name;
        private final String m_version;

        // Not a key field. It is set only in the constructor, which getOrCreateSingleResult runs
        // through the @KeyField parameters when no row matches. An existing row keeps whatever
        // value getCreatedFlag last left.
        boolean m_created;

        /**
         * Retrieve or create a row entity with the given attributes.
         * If the entity was created by the function call, the m_created variable of the entity
         * is true until the flag is first read.
         *
         * @return The retrieved or created entity with the given attributes
         */
        static DisplayRequiredRowSprite getOrCreate(String commandId,
                                                String type, String name,
                                                String version) {
            KeyManager<DisplayRequiredRowSprite> km =
                    new KeyManager<>();
            KeyQuery<DisplayRequiredRowSprite> kq =
                    km.createKeyQuery(
                            DisplayRequiredRowSprite.class,
                            "PrimaryKey");
            KeyFieldValueList fvl = new KeyFieldValueList();
            fvl.add("m_commandId", commandId);
            fvl.add("m_type", type);
            fvl.add("m_name", name);
            fvl.add("m_version", version);
            kq.defineQuery(fvl);
            // The unique PrimaryKey means a second call with the same four values finds the
            // existing row instead of creating a new one.
            return kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
        }

        // Deletes this command's rows through the non-unique ByCommand key;
        // reportDisplayRequiredComplete and uponDelete call it.
        static void deleteAll(String command) {
            KeyManager<DisplayRequiredRowSprite> km = new KeyManager<>();

            KeyQuery<DisplayRequiredRowSprite> kq =
                    km.createKeyQuery(
                            DisplayRequiredRowSprite.class,
                            "ByCommand");
            KeyFieldValueList fvl = new KeyFieldValueList();
            fvl.add("m_commandId", command);
            kq.defineQuery(fvl);

            for (DisplayRequiredRowSprite row :
                    kq.getResults(LockMode.WRITELOCK)) {
                ManagedObject.delete(row);
            }
        }

        private DisplayRequiredRowSprite(
                @KeyField(fieldName = "m_commandId") String commandId,
                @KeyField(fieldName = "m_type") String type,
                @KeyField(fieldName = "m_name") String name,
                @KeyField(fieldName = "m_version") String version) {
            m_commandId = commandId;
            m_type = type;
            m_name = name;
            m_version = version;
            m_created = true;
        }

        // Read-and-clear: the first call on a new row returns true and any later call returns
        // false.
        boolean getCreatedFlag() {
            boolean value = m_created;
            m_created = false;
            return value;
        }
    }

    /**
     * One stored registration per command. The unique PrimaryKey over all seven fields removes
     * duplicates reported by several nodes. ByCommandArtifact lets addDisplayLoadedVerboseRows
     * find every registration for one artifact version, including those stored with an empty
     * version.
     */
    @Managed
    @KeyList(keys = {
            @Key(name = "ByCommand",
                    ordered = false, unique = false,
                    fields = "m_commandId"),
            @Key(name = "PrimaryKey",
                    ordered = false, unique = true,
                    fields = {"m_commandId",
                            "m_type", "m_name",
                            "m_version", "m_operator",
                            "m_engineName", "m_nodeName"}),
            @Key(name = "ByCommandArtifact",
                    ordered = false, unique = false,
                    fields = {"m_commandId",
                            "m_type", "m_name", "m_version"})})
    private static class DisplayLoadedVerboseDataSprite {

        private final String m_commandId;
        private final String m_type;
        private final String m_name;
        private final String m_version;
        private final String m_operator;
        private final String m_engineName;
        private final String m_nodeName;

        /**
         * Retrieve or create a DisplayLoadedVerboseData entity with the given attributes.
         *
         * @return The retrieved or created entity with the given attributes
         */
        static DisplayLoadedVerboseDataSprite getOrCreate(
                String commandId, String type, String name, String version,
                String operator, String engineName, String nodeName) {
            KeyManager<DisplayLoadedVerboseDataSprite> km =
                    new KeyManager<>();
            KeyQuery<DisplayLoadedVerboseDataSprite> kq =
                    km.createKeyQuery(
                            DisplayLoadedVerboseDataSprite.class,
                            "PrimaryKey");
            KeyFieldValueList fvl = new KeyFieldValueList();
            fvl.add("m_commandId", commandId);
            fvl.add("m_type", type);
            fvl.add("m_name", name);
            fvl.add("m_version", version);
            fvl.add("m_operator", operator);
            fvl.add("m_engineName", engineName);
            fvl.add("m_nodeName", nodeName);
            kq.defineQuery(fvl);
            // Returns the matching row or builds one through the @KeyField constructor, so
            // repeated reports of the same registration leave a single row.
            return kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
        }

        /**
         * Delete the entities with the given commandId
         * Called after a displayLoaded command completes
         */
        static void deleteAll(String command) {
            KeyManager<DisplayLoadedVerboseDataSprite> km = new KeyManager<>();

            KeyQuery<DisplayLoadedVerboseDataSprite> kq =
                    km.createKeyQuery(
                            DisplayLoadedVerboseDataSprite.class,
                            "ByCommand");
            KeyFieldValueList fvl = new KeyFieldValueList();
            fvl.add("m_commandId", command);
            kq.defineQuery(fvl);

            for (DisplayLoadedVerboseDataSprite row :
                    kq.getResults(LockMode.WRITELOCK)) {
                ManagedObject.delete(row);
            }
        }

        /**
         * Gets Registrations for an Artifact Type, Name Version
         * @param commandId Command ID of Management call
         * @param type      Artifact Type
         * @param name      Artifact Name
         * @param version   Artifact Version
         * @return the matching registrations
         */
        static Iterable<DisplayLoadedVerboseDataSprite> getRegistrationsForArtifact(
                String commandId, String type, String name, String version)
        {
            KeyManager<DisplayLoadedVerboseDataSprite> km = new KeyManager<>();
            KeyFieldValueList fvl = new KeyFieldValueList();

            KeyQuery<DisplayLoadedVerboseDataSprite> kq =
                    km.createKeyQuery(DisplayLoadedVerboseDataSprite.class,
                            "ByCommandArtifact");

            fvl.add("m_commandId", commandId);
            fvl.add("m_type", type);
            fvl.add("m_name", name);
            fvl.add("m_version", version);
            kq.defineQuery(fvl);

            // An exact key match under a read lock: a version of "" finds only rows stored with an
            // empty version, not rows for every version.
            return kq.getResults(LockMode.READLOCK);
        }


        private DisplayLoadedVerboseDataSprite(
                @KeyField(fieldName = "m_commandId") String commandId,
                @KeyField(fieldName = "m_type") String type,
                @KeyField(fieldName = "m_name") String name,
                @KeyField(fieldName = "m_version") String version,
                @KeyField(fieldName = "m_operator") String operator,
                @KeyField(fieldName = "m_engineName") String engineName,
                @KeyField(fieldName = "m_nodeName") String nodeName)
        {
            m_commandId = commandId;
            m_type = type;
            m_name = name;
            m_version = version;
            m_operator = operator;
            m_engineName = engineName;
            m_nodeName = nodeName;
        }

        String getOperator() { return m_operator; }
        String getNodeName() { return m_nodeName; }
        String getEngineName() { return m_engineName; }
    }


}
