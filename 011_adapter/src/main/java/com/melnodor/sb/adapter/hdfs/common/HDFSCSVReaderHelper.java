package com.melnodor.sb.adapter.hdfs.common;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.GetInputStream;
import com.melnodor.sb.operator.IResourceReader;

import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * The HDFS CSV reader helper class for performing file operations.
 */
public class HDFSCSVReaderHelper
{
    /** The file system instance. */
    FileSystem fileSystem;

    /** The input stream being read. */
    FSDataInputStream fsDataInputStream;

    /**
     * Close any inputStreams if they exist.
     * 
     * @throws IOException
     *             If an error occurs closing the inputStream.
     */
    public void close() throws IOException
    {
        // The stream is closed before the file system that produced it. Both fields are nulled, so
        // close() may be called repeatedly and available() then returns 0.
        if (fsDataInputStream != null)
        {
            fsDataInputStream.close();
            fsDataInputStream = null;
        }

        if (fileSystem != null)
        {
            fileSystem.close();
            fileSystem = null;
        }
    }

    /**
     * Helper method to get the input stream for the file to process.
     * 
     * @param resourceReader
     *            The resource reader instance.
     * @param user
     *            The user we are opening this file as.
     * @param uri
     *            The HDFS URI to open for reading.
     * @param controlTuple
     *            The input control tuple, null if we are not using this data file adapter as a control. This is not
     *            used on this operator.
     * @param bufferSize
     *            If not reading by default, the buffer size to use.
     * @param configurationFiles
     *            Any additional configuration files to use.
     * @param readAsResource
     *            True if we wish to read this as a resource, false if we read it as a URI.
     * @return The input stream.
     * @throws Exception
     *             If an error occurs getting the file system or the input stream.
     */
    public InputStream createInputStream(IResourceReader resourceReader, String user, String uri, Tuple controlTuple,
            Integer bufferSize, String[] configurationFiles, boolean readAsResource) throws Exception
    {
        // Initialize the buffer size if defined.
        int hdfsBufferSize = (bufferSize == null) ? HDFSCommon.IO_FILE_BUFFER_SIZE_DEFAULT : bufferSize;
        // Releases any previous stream and file system first, so one helper holds at most one open
        // file.
        close();

        // Get the file system.
        Path filePath = FileUtil.getPathFromFile(resourceReader, uri, readAsResource);
        // The instance is chosen from the resolved path. A resource path has no scheme, so it
        // opens against the configured default file system.
        fileSystem = FileUtil.getFileSystem(filePath, user, configurationFiles);

        // Get the input stream based on the buffer size.
        fsDataInputStream = fileSystem.open(filePath, hdfsBufferSize);

        // Check and make sure its not compressed and return the input stream to use.
        return GetInputStream.getCompressedOrNot(fsDataInputStream, uri);
    }

    /**
     * Get the stream available for processing.
     * 
     * @return The number of bytes that can be read from the stream without blocking.
     * @throws IOException
     */
    public int available() throws IOException
    {
        // Returns 0 before the first open and after close().
        return fsDataInputStream == null ? 0 : fsDataInputStream.available();
    }
}
