package com.melnodor.sb.adapter.hdfs.common;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.IResourceReader;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.ClosedChannelException;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Opens HDFS output streams for the file writer, choosing fail-if-exists, overwrite or append from
 * flags checked in that priority order.
 */
public class HDFSFileWriterHelper
{
    /** The file data output stream we are writing to. */
    private FSDataOutputStream fsDataOutputStream;

    /** The file system we are using to write this data to. */
    private FileSystem fileSystem;

    /**
     * Create and return the file writer for the URI.
     * 
     * @param resourceReader
     *            The resource reader instance.
     * @param uriString
     *            The HDFS URI to create the file instance on.
     * @param user
     *            The user to acting as to get/set the file permission.
     * @param fail
     *            If true it should fail if the file exists.
     * @param overwrite
     *            If true, overwrite if the file exists.
     * @param append
     *            If true, append to the end of the file if the file exists.
     * @param bufferSize
     *            The buffer size to use, if null it will use the default size.
     * @param replication
     *            The replication level to use when creating a new file, if null the default will be used.
     * @param blockSize
     *            The block size to use when creating a new file, if null the default will be used.
     * @throws StreamBaseException
     *             If an error occurs getting the file system.
     * @throws IOException
     *             If an error occurs creating the file instance.
     */
    public OutputStream createFileWriter(IResourceReader resourceReader, String uriString, String user, boolean fail,
            boolean overwrite, boolean append, Integer bufferSize, Short replication, Long blockSize,
            String[] configurationFiles) throws StreamBaseException, IOException
    {
        // Close any previously opened stream.
        if (fsDataOutputStream != null)
            fsDataOutputStream.close();

        // Resolved as a URI, never as a bundled resource.
        Path filePath = FileUtil.getPathFromFile(resourceReader, uriString);
        fileSystem = FileUtil.getFileSystem(filePath, user, configurationFiles);

        long blockSizeToUse = blockSize == null ? fileSystem.getDefaultBlockSize(filePath) : blockSize;
        short replicationCountToUse = replication == null ? fileSystem.getDefaultReplication(filePath) : replication;
        int hdfsBufferSizeToUse = bufferSize == null ? HDFSCommon.IO_FILE_BUFFER_SIZE_DEFAULT : bufferSize;

        // The first true flag wins: with fail and overwrite both true, an existing file still
        // makes create throw.
        if (fail)
        {
            // Overwrite false makes create throw when the file already exists.
            fsDataOutputStream = fileSystem.create(filePath, false, hdfsBufferSizeToUse, replicationCountToUse,
                    blockSizeToUse);
        }
        else if (overwrite)
        {
            fsDataOutputStream = fileSystem.create(filePath, true, hdfsBufferSizeToUse, replicationCountToUse,
                    blockSizeToUse);
        }
        else if (append)
        {
            // append() needs an existing file; a missing one is created with overwrite false.
            if (fileSystem.exists(filePath))
            {
                fsDataOutputStream = fileSystem.append(filePath, hdfsBufferSizeToUse);
            }
            else
            {
                fsDataOutputStream = fileSystem.create(filePath, false, hdfsBufferSizeToUse, replicationCountToUse,
                        blockSizeToUse);
            }
        }

        return fsDataOutputStream;
    }

    /**
     * Flush the stream, this will do an hsync() to the file to make it available.
     * 
     * @throws IOException
     *             If an error occurs in the hsync().
     */
    public void flush() throws IOException
    {
        // Does nothing before the first createFileWriter call.
        if (fsDataOutputStream != null)
        {
            try
            {
                // On an already closed stream, hsync raises ClosedChannelException, which is
                // swallowed so a flush after close is a no-op.
                fsDataOutputStream.hsync();
            }
            catch (ClosedChannelException e1)
            {
                // Ignore exception
            }
        }
    }

    /**
     * Close the any open streams.
     * 
     * @throws IOException
     *             If an error occurs closing the file system.
     */
    public void close() throws IOException
    {
        // The stream is closed before its file system. Both fields are then nulled, so close() can
        // be called again.
        if (fsDataOutputStream != null)
            fsDataOutputStream.close();

        if (fileSystem != null)
            fileSystem.close();

        fileSystem = null;
        fsDataOutputStream = null;
    }
}
