package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.tibco.ep.dtm.dispatch.DirectedTarget;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.sb.ads.Artifact;
import com.tibco.ep.sb.ads.ArtifactException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

/**
 * CallNotifierDirectedTargetEx
 *
 *
 * Directed target to call artifact notifier
 *
 *
 */
class CallNotifierDirectedTargetEx extends DirectedTarget {

    /**
     * The target is registered under this name, not the class name, so changing it changes the
     * registration.
     */
    static final String TARGET_NAME = "com.tibco.ep.sb.ads.CallNotifierDirectedTargetEx";
    private static final String NODE_NAME = System.getProperty("com.kabira.platform.node.name");
    private static final String ENGINE_NAME = System.getProperty("com.kabira.platform.engine.name");
    private static final String FILE_NOT_FOUND_MESSAGE =
            "Data for aritfact type={0}, name={1} , and version={2} was not found on node {3}: {4}";

    /**
     * CallNotifierDirectedTargetEx
     *
     * Create a directed target to call the artifact notifier.
     */
    CallNotifierDirectedTargetEx() {
        super(TARGET_NAME);
    }

    /**
     * directedMethod
     *
     * Called when the method is invoked on the target node
     *
     * @param parameter directed target parameter
     * @return directed target parameter
     * @throws Exception thrown by validation
     */
    @Override
    public DirectedTargetParameter directedMethod(DirectedTargetParameter parameter) throws Exception {
        // Callers must send a CallNotifierParameterEx; any other type fails this cast.
        CallNotifierParameterEx p = (CallNotifierParameterEx)parameter;
        String operator = p.getOperatorName();
        String type = p.getArtifactType();
        ArtifactTarget.NotifierKind notifierKind = p.getNotifierKind();
        //
        // Initialize the status to fail and return if there is a problem
        //
        Node.NotifierResult.Status status = Node.NotifierResult.Status.FAIL;
        String errorMessage = "";
        //
        // Get the input streams for the current and previous artifact data
        //

        try (
            InputStream artifactInputStream = getArtifactInputStream(p);
            InputStream latestArtifactIntputStream = getLatestArtifactInputStream(p);
        ) {
            //
            // Set up the current artifact POJO
            //
            Artifact artifact = getArtifactPOJO(p);
            if (artifact != null) {
                setInputStream(artifact, artifactInputStream, p.m_artifactChecksum);
            }
            //
            // Setup the artifact POJO representing the previously activated artifact, if it exists.
            //
            Artifact oldArtifact = getLatestArtifactPOJO(p);
            if (oldArtifact != null) {
                setInputStream(oldArtifact, latestArtifactIntputStream, p.m_latestArtifactChecksum);
            }
            //
            // Get the notifier
            //
            ArtifactNotifierRegistration notifier =
                ArtifactNotifierRegistration.get(ENGINE_NAME, operator, type, LockMode.READLOCK);
            assert (notifier != null); // Should always have one
            //
            // Call the notifier
            //
            if (notifierKind == ArtifactTarget.NotifierKind.VALIDATE_ACTIVATE) {
                // Rejection is signalled by an exception, which becomes FAIL with the exception's
                // message.
                notifier.validateActivation(oldArtifact, artifact); // Will throw exception on failure
                // Success
                status = Node.NotifierResult.Status.PASS;
                errorMessage = "";
            } else if (notifierKind == ArtifactTarget.NotifierKind.ACTIVATE) {
                notifier.activated(oldArtifact, artifact);
                // Success
                status = Node.NotifierResult.Status.PASS;
                errorMessage = "";
            } else if (notifierKind == ArtifactTarget.NotifierKind.VALIDATE_DEACTIVATE) {
                // Deactivation calls get only the current artifact; the previous one is not
                // passed.
                notifier.validateDeactivation(artifact);
                // Success
                status = Node.NotifierResult.Status.PASS;
                errorMessage = "";
            } else {
                // Must be deactivate artifact
                assert (notifierKind == ArtifactTarget.NotifierKind.DEACTIVATE);
                notifier.deactivated(artifact);
                // Success
                status = Node.NotifierResult.Status.PASS;
                errorMessage = "";
            }
        } catch (ArtifactException | StreamBaseRuntimeException e) {
            //
            // We have a problem with one of the Artifact calls.
            //
            status = Node.NotifierResult.Status.FAIL;
            // May be null when the exception carries no message.
            errorMessage = e.getMessage();
        }
        //
        // Build the return.
        //
        return new CallNotifierReturn(status, errorMessage);

    }

    /**
     * getFileInputStream
     *
     * Returns an inputstream to the file holding the artifact data
     *
     * @param type artifact type
     * @param name artifact name
     * @param version artifact version
     * @return an inputstream containing the data of the artifact file
     *
     * @throws ArtifactException if the artifact file was not found
     */
    static InputStream getFileInputStream(String type, String name, String version) throws ArtifactException {
        //
        // Get the file system path of the resolved artifact
        //
        ArtifactFile artifactFile = new ArtifactFile(type, name, version);
        // The caller owns the returned stream and must close it. A missing file becomes an
        // ArtifactException naming this node and the path.
        String filePath = artifactFile.getFileSystemPath().toString();
        //
        // Get the input stream to the file representing the artifact.
        //
        try {
            assert artifactFile.exists() : filePath;
            return new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
            //
            // File was not found
            //
            String errorMessage = MessageFormat.format(FILE_NOT_FOUND_MESSAGE,
                    type, name, version, NODE_NAME, filePath);
            throw new ArtifactException(errorMessage);
        }
    }

    /**
     * Inline artifact data travels as a String and is turned back into bytes as UTF-8.
     */
    static InputStream getByteInputStream(final String artifactData) {
        //
        // Get the input stream to the byte array representing the artifact.
        //
        return new ByteArrayInputStream(artifactData.getBytes(StandardCharsets.UTF_8));
    }

    private InputStream getArtifactInputStream(CallNotifierParameterEx param) throws ArtifactException {
        //
        // Get data for the current artifact
        //
        InputStream artifactInputStream;
        // A non-empty checksum means the data is read from the local artifact file; null or empty
        // uses the data carried in the message.
        if ((param.m_artifactChecksum != null) && !param.m_artifactChecksum.isEmpty()) {
            //
            // We sent a checksum, so fetch the data from the local file system.
            //
            artifactInputStream =
                getFileInputStream(param.getArtifactType(), param.getArtifactName(), param.getArtifactVersion());
        } else {
            //
            // We did not send the checksum, so use the data in the message
            //
            assert (param.m_artifactData != null);
            artifactInputStream = getByteInputStream(param.m_artifactData);
        }
        return artifactInputStream;
    }

    private InputStream getLatestArtifactInputStream(CallNotifierParameterEx param) throws ArtifactException {
        // Null when no previous artifact was sent.
        if (!param.m_latestDataSet) {
            return null;
        }
        //
        // Get Data for previous artifact if there is one, otherwise null.
        //
        InputStream artifactInputStream;
        if ((param.m_latestArtifactChecksum != null) && !param.m_latestArtifactChecksum.isEmpty()) {
            //
            // We sent a checksum, so fetch the data from the local file system.
            //
            artifactInputStream = getFileInputStream(param.m_latestArtifactType,
                                                     param.m_latestArtifactName,
                                                     param.m_latestArtifactVersion);
        } else {
            //
            // We did not send the checksum, so use the data in the message
            //
            assert (param.m_latestArtifactData != null);
            artifactInputStream = getByteInputStream(param.m_latestArtifactData);
        }
        return artifactInputStream;
    }

    private Artifact getArtifactPOJO(CallNotifierParameterEx parameter) {
        Artifact artifact = null;
        // A null or deleted parameter gives no artifact.
        if ((parameter != null) && !ManagedObject.isEmpty(parameter)) {
            artifact = new Artifact(parameter.getArtifactType(),
                    parameter.getArtifactName(),
                    parameter.getArtifactVersion(),
                    parameter.m_artifactLatest,
                    parameter.m_artifactData,
                    parameter.m_artifactMetadata,
                    parameter.m_artifactEncoding);
        }
        return artifact;
    }

    private Artifact getLatestArtifactPOJO(CallNotifierParameterEx parameter) {
        Artifact artifact = null;
        // Without previous data, the notifier receives null as the old artifact.
        if ( (parameter != null) && !ManagedObject.isEmpty(parameter) &&
             parameter.m_latestDataSet ) {
            artifact = new Artifact(parameter.m_latestArtifactType,
                    parameter.m_latestArtifactName,
                    parameter.m_latestArtifactVersion,
                    parameter.m_latestArtifactLatest,
                    parameter.m_latestArtifactData,
                    parameter.m_latestArtifactMetadata,
                    parameter.m_latestArtifactEncoding);
        }
        return artifact;
    }

    private void setInputStream(Artifact artifactPOJO, InputStream artifactInputStream, String checksum) {
        //
        // Only artifacts sent with a checksum have a file system path
        //
        String artifactFilePath = null;
        // Only checksum-sent artifacts get a file path; inline data gets a null path and an
        // in-memory stream.
        if ( (checksum != null) && !checksum.isEmpty() ) {
            //
            // Get the path if it is supposed to be in the file system
            //
            artifactFilePath = getArtifactFilePath(artifactPOJO.getType(), artifactPOJO.getName(), artifactPOJO.getVersion());
        }
        //
        // Set the inputstream
        //
        artifactPOJO.setInputStream(artifactFilePath, artifactInputStream);
    }

    private String getArtifactFilePath(String type, String name, String version) {
        //
        // Get the file system path of the artifact
        //
        ArtifactFile artifactFile = new ArtifactFile(type, name, version);
        return artifactFile.getFileSystemPath().toString();
    }
}
