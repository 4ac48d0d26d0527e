package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.LockMode;
import com.tibco.ep.sb.ads.ArtifactException;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies the data of an artifact to another node.
 */
class RemoteArtifactFile {

    /**
     * A way of sending a file to a node: to its artifact file, or to a new temp file whose path
     * (relative to that node's artifact cache directory) is returned.
     */
    interface RemoteFileCopier {
        void setChunkSize(int chunkSize);

        void copy(Node node, String type, String name, String version, String sourceFile)
                throws ArtifactException;

        String copyToTempFile(Node node, InputStream sourceStream) throws ArtifactException;

        void copy(NodeFileCopy node, String type, String name, String version, String sourceFile)
                throws ArtifactException;

        String copyToTempFile(NodeFileCopy node, InputStream sourceStream) throws ArtifactException;
    }

    private static final Logger m_logger = LoggerFactory.getLogger(RemoteArtifactFile.class);

    RemoteArtifactFile(String type, String name, String version) {
        m_artifactId = ArtifactTarget.getArtifactId(type, name, version);
    }

    /**
     * Sends the data to a new temp file on the node, through the node's file copy object when it
     * has one.
     *
     * @return the path of the temp file, relative to the node's artifact cache directory
     */
    String pushNewArtifactToTempFile(Node node, InputStream dataStream) throws ArtifactException {
        m_logger.debug("Copying the data of artifact {} to node {}", m_artifactId, node.nodeName);
        NodeFileCopy fileCopy = NodeFileCopy.getLocalReference(node.nodeName, LockMode.NOLOCK);
        return fileCopy != null ? m_copier.copyToTempFile(fileCopy, dataStream)
                : m_copier.copyToTempFile(node, dataStream);
    }

    private final String m_artifactId;
    private final RemoteFileCopier m_copier = new StreamByDistributedMethod();
}
