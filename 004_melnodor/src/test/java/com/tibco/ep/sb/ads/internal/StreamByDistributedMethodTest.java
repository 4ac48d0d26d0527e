/*
 * Copies a file to the local node in chunks with StreamByDistributedMethod and checks that it
 * arrives byte for byte. Inside one transaction it sets the artifact cache folder, creates the
 * Node singleton, copies a temporary file as artifact model m version 1, and notes where
 * ArtifactFile places it. A copy failure becomes a Rollback. The bytes are compared after the
 * transaction commits.
 */
package com.tibco.ep.sb.ads.internal;

import static org.junit.Assert.assertArrayEquals;

import com.kabira.platform.Transaction;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sending an artifact's file to a node in chunks, on the single node of the platform stand-in.
 */
public class StreamByDistributedMethodTest {

    static {
        // the node comes up and names this engine
        com.kabira.platform.SharedMemory.nodeName();
    }

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    @Test
    public void aBinaryFileArrivesUnchanged() throws Exception {
        // Non-text bytes, so any character decoding or line handling in the copy would change
        // them.
        byte[] data = { 'a', (byte) 0xff, 0, (byte) 0xc3, (byte) 0x80, (byte) 0xe2 };
        File source = FOLDER.newFile();
        Files.write(source.toPath(), data);
        // Carries the destination path out of the anonymous Transaction.
        Path[] copy = new Path[1];
        new Transaction("test") {
            @Override
            protected void run() throws Rollback {
                ArtifactService.getArtifactService().setArtifactCacheDirectory(FOLDER.getRoot().getPath());
                // Created before Node.get looks up the local node by name.
                Node.createSingleton();
                try {
                    new StreamByDistributedMethod().copy(Node.get(System.getProperty("com.kabira.platform.node.name")),
                            "model", "m", "1", source.getPath());
                } catch (com.tibco.ep.sb.ads.ArtifactException e) {
                    throw new Rollback(e);
                }
                copy[0] = new ArtifactFile("model", "m", "1").getFileSystemPath();
            }
        }.execute();
        // Read after execute returns, once the copy has committed.
        assertArrayEquals(data, Files.readAllBytes(copy[0]));
    }
}
