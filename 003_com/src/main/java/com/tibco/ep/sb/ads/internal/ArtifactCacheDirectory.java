package com.tibco.ep.sb.ads.internal;

import com.tibco.ep.sb.ads.ArtifactException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;

/**
 * The directory that holds the artifact data files of this node, with the temp directory for
 * artifacts being received.
 */
class ArtifactCacheDirectory {

    /**
     * Under the system temp directory, per node: the artifact records of this node live in memory,
     * so their files do not outlive it.
     */
    static String getDefaultArtifactCacheDirectory() {
        return Paths.get(System.getProperty("java.io.tmpdir"),
                System.getProperty("com.kabira.platform.node.name"), "artifacts").toString();
    }

    ArtifactCacheDirectory(Path path) {
        m_path = path;
    }

    /**
     * Creates the directory and its temp directory where missing, readable by the owner only.
     */
    void createArtifactDirectory() throws IOException {
        Files.createDirectories(m_path.resolve(ArtifactFile.TEMP_DIRECTORY_NAME));
        ArtifactFile.setPermissions(m_path);
    }

    /**
     * Checks that the directory can be used: it, or the nearest existing directory above it, must
     * be a writable directory.
     */
    void auditArtifactCacheDirectory() throws ArtifactException {
        Path existing = m_path.toAbsolutePath();
        while (existing != null && !Files.exists(existing)) {
            existing = existing.getParent();
        }
        if (existing == null || !Files.isDirectory(existing)) {
            throw new ArtifactException(MessageFormat.format(
                    "Artifact cache directory {0} cannot be used: {1} is not a directory.", m_path, existing));
        }
        if (!Files.isWritable(existing)) {
            throw new ArtifactException(MessageFormat.format(
                    "Artifact cache directory {0} cannot be used: {1} is not writable.", m_path, existing));
        }
    }

    private final Path m_path;
}
