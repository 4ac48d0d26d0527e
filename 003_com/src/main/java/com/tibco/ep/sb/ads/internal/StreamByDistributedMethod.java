/*
 * Copies artifact files and arbitrary streams to another node in fixed-size chunks through that
 * node's streamFile or streamTempFile calls. Every transfer follows one protocol: the first chunk
 * goes with BEGIN, later chunks with CONTINUE, and an empty END closes it. On a rejected chunk or
 * a read error, an empty ABORT is sent and an ArtifactException names the local and remote nodes.
 * The Node and NodeFileCopy overloads run the same loop and differ only in the target type and
 * which raiseCopyError overload they call.
 */
package com.tibco.ep.sb.ads.internal;

import com.tibco.ep.sb.ads.ArtifactException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

public class StreamByDistributedMethod implements RemoteArtifactFile.RemoteFileCopier {

    /**
     * Default chunk of 64 KiB. With it, a 150000-byte file usually goes as 65536, 65536 and 18928
     * bytes, then the END call.
     */
    private final int CHUNK_SIZE = 65536;

    private final String COPY_ERROR_MESSAGE = "Unable to copy artifact data from node {0} to the node {1}: {2}.";

    /**
     * Local node name, used as the source in error messages. It is null if the property is unset,
     * and MessageFormat then prints "null".
     */
    private static final String NODE_NAME =
            System.getProperty("com.kabira.platform.node.name");
    /**
     * Sizes the read buffer, so it caps each chunk; a single read may still return fewer bytes.
     */
    private int m_chunkSize = CHUNK_SIZE;

    @Override
    public void setChunkSize(int chunkSize) {
        assert(m_chunkSize > 0);
        m_chunkSize = chunkSize;
    }

    @Override
    public void copy(Node node, String type, String name, String version,
                     String sourceFile)
            throws ArtifactException {

        // try-with-resources closes the file on every path, including a throw from raiseCopyError.
        // An empty file sends no BEGIN or data chunk, only END.
        try (InputStream is = new FileInputStream(sourceFile) ) {
            byte[] buffer = new byte[m_chunkSize];
            int length;
            ArtifactFile.StreamMode mode = ArtifactFile.StreamMode.BEGIN;
            while( (length = is.read(buffer)) != -1 ) {
                // Bytes are decoded as ISO-8859-1, one char per byte, so any data survives the trip.
                Node.ArtifactStreamResult result =
                        node.streamFile(mode, type, name, version, new String(buffer, 0, length, StandardCharsets.ISO_8859_1));
                if (result.getStatus() != Node.ArtifactStreamResult.Status.PASS ) {
                    //  Stop, something went wrong
                    node.streamFile(ArtifactFile.StreamMode.ABORT, type, name, version, "");
                    // raiseCopyError always throws, so no further chunk follows the ABORT.
                    raiseCopyError(node, result.getErrorMessage());
                }
                mode = ArtifactFile.StreamMode.CONTINUE;
            }
            //  Mark the end of the stream
            node.streamFile(ArtifactFile.StreamMode.END, type, name, version, "");

        } catch (IOException ex) {
            //  Stop, something went wrong
            node.streamFile(ArtifactFile.StreamMode.ABORT, type, name, version, "");
            // A read error first aborts the remote transfer, then wraps the IOException and keeps
            // it as the cause.
            raiseCopyError(node, ex );

        }

    }

    @Override
    public String copyToTempFile(Node node, InputStream sourceStream)
            throws ArtifactException
    {
        // Starts empty because the remote node chooses the temp file path. Each accepted chunk
        // returns the path, and it is passed back on the next call. The path is updated only after
        // a chunk passes, so an ABORT on the first chunk sends the empty string.
        String filePath = "";
        byte[] buffer = new byte[m_chunkSize];

        try {
            int length;
            ArtifactFile.StreamMode mode = ArtifactFile.StreamMode.BEGIN;
            while ((length = sourceStream.read(buffer)) != -1) {
                Node.ArtifactStreamResult result =
                        node.streamTempFile(mode, filePath, new String(buffer, 0, length, StandardCharsets.ISO_8859_1));
                if (result.getStatus() != Node.ArtifactStreamResult.Status.PASS) {
                    //  Stop, something went wrong
                    node.streamTempFile(ArtifactFile.StreamMode.ABORT, filePath, "");
                    raiseCopyError(node, result.getErrorMessage());
                }
                mode = ArtifactFile.StreamMode.CONTINUE;
                filePath = result.getFilePath();
            }
            //  Mark the end of the stream
            node.streamTempFile(ArtifactFile.StreamMode.END, filePath, "");
        } catch (IOException ex){
            //  Stop, something went wrong
            node.streamTempFile(ArtifactFile.StreamMode.ABORT, filePath, "");
            raiseCopyError(node, ex );
        }

        // An empty source stream sends only END with an empty path and returns the empty string.
        return filePath;
    }

    /**
     * All four raiseCopyError overloads fill the same message in order: source node, then target
     * node, then reason. The Node forms read nodeName from the node, the String forms take the
     * name directly for NodeFileCopy callers, and the Exception forms attach the cause.
     */
    private void raiseCopyError(Node node, String errorMessage)
            throws ArtifactException
    {
        throw new ArtifactException(MessageFormat.format(COPY_ERROR_MESSAGE,
                                                         NODE_NAME,
                                                         node.nodeName,
                                                         errorMessage));
    }

    private void raiseCopyError(String nodeName, String errorMessage)
            throws ArtifactException
    {
        throw new ArtifactException(MessageFormat.format(COPY_ERROR_MESSAGE,
                                                         NODE_NAME,
                                                         nodeName,
                                                         errorMessage));
    }

    private void raiseCopyError(Node node, Exception e )
            throws ArtifactException
    {
        throw new ArtifactException(MessageFormat.format(COPY_ERROR_MESSAGE,
                                                         NODE_NAME,
                                                         node.nodeName,
                                                         e.getMessage()), e);
    }

    private void raiseCopyError(String nodeName, Exception e )
            throws ArtifactException
    {
        throw new ArtifactException(MessageFormat.format(COPY_ERROR_MESSAGE,
                                                         NODE_NAME,
                                                         nodeName,
                                                         e.getMessage()), e);
    }

    /**
     * Same chunked protocol as the Node overload, sent through a NodeFileCopy target.
     */
    @Override
    public void copy(NodeFileCopy node, String type, String name, String version,
                     String sourceFile)
            throws ArtifactException {

        try (InputStream is = new FileInputStream(sourceFile) ) {
            byte[] buffer = new byte[m_chunkSize];
            int length;
            ArtifactFile.StreamMode mode = ArtifactFile.StreamMode.BEGIN;
            while( (length = is.read(buffer)) != -1 ) {
                Node.ArtifactStreamResult result =
                        node.streamFile(mode, type, name, version, new String(buffer, 0, length, StandardCharsets.ISO_8859_1));
                if (result.getStatus() != Node.ArtifactStreamResult.Status.PASS ) {
                    //  Stop, something went wrong
                    node.streamFile(ArtifactFile.StreamMode.ABORT, type, name, version, "");
                    raiseCopyError(node.nodeName, result.getErrorMessage());
                }
                mode = ArtifactFile.StreamMode.CONTINUE;
            }
            //  Mark the end of the stream
            node.streamFile(ArtifactFile.StreamMode.END, type, name, version, "");

        } catch (IOException ex) {
            //  Stop, something went wrong
            node.streamFile(ArtifactFile.StreamMode.ABORT, type, name, version, "");
            raiseCopyError(node.nodeName, ex );

        }

    }

    /**
     * Same as the Node temp-file copy, passing the path returned by the remote side back on each
     * call in the same way.
     */
    @Override
    public String copyToTempFile(NodeFileCopy node, InputStream sourceStream)
            throws ArtifactException
    {
        String filePath = "";
        byte[] buffer = new byte[m_chunkSize];

        try {
            int length;
            ArtifactFile.StreamMode mode = ArtifactFile.StreamMode.BEGIN;
            while ((length = sourceStream.read(buffer)) != -1) {
                Node.ArtifactStreamResult result =
                        node.streamTempFile(mode, filePath, new String(buffer, 0, length, StandardCharsets.ISO_8859_1));
                if (result.getStatus() != Node.ArtifactStreamResult.Status.PASS) {
                    //  Stop, something went wrong
                    node.streamTempFile(ArtifactFile.StreamMode.ABORT, filePath, "");
                    raiseCopyError(node.nodeName, result.getErrorMessage());
                }
                mode = ArtifactFile.StreamMode.CONTINUE;
                filePath = result.getFilePath();
            }
            //  Mark the end of the stream
            node.streamTempFile(ArtifactFile.StreamMode.END, filePath, "");
        } catch (IOException ex){
            //  Stop, something went wrong
            node.streamTempFile(ArtifactFile.StreamMode.ABORT, filePath, "");
            raiseCopyError(node.nodeName, ex );
        }

        return filePath;
    }

}
