package com.melnodor.sb.adapter.hdfs.common;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.IResourceReader;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Class that encapsulates the HDFS libraries for writing binary files.
 */
public class HDFSBinaryWriterHelper
{
    /** The file system object. */
    private FileSystem fileSystem;

    /** The file data output stream we are writing to. */
    private FSDataOutputStream fsDataOutputStream;

    /** The HDFS buffer size. */
    private Integer hdfsBufferSize;

    /** The HDFS block size, if null use the default. */
    private Long blockSize;

    /** The HDFS block replication count. */
    private Short replicationCount;

    /**
     * Constructor, takes the HDFS buffer size, replication, and block size.
     * 
     * @param operator
     *            This operator instance.
     * @param uri
     *            The file URI to create a file system instance for.
     * @param user
     *            The user to assume when processing this file.
     * @param hdfsBufferSize
     *            The HDFS buffer size, if null use a default of 4096.
     * @param replicationCount
     *            The number of required replicas, if null use the HDFS default.
     * @param blockSize
     *            The HDFS block size to use, if null the default will be used.
     * @param configurationFiles
     *            The server side configuration files to add to this HDFS client.
     * @throws StreamBaseException
     *             If an error occurs creating the file system instance.
     */
    public HDFSBinaryWriterHelper(IResourceReader operator, String uri, String user, Integer hdfsBufferSize,
            Short replicationCount, Long blockSize, String[] configurationFiles) throws StreamBaseException
    {
        // The file system is opened once from the constructor URI. Every later method passes its
        // own path to this same instance, so those paths are expected to be on the same file
        // system.
        Path filePath = FileUtil.getPathFromFile(operator, uri);
        fileSystem = FileUtil.getFileSystem(filePath, user, configurationFiles);
        // Nulls are kept as given and resolved per file in createFileOutputStream, because the
        // defaults are looked up for each target path.
        this.hdfsBufferSize = hdfsBufferSize;
        this.replicationCount = replicationCount;
        this.blockSize = blockSize;
    }

    /**
     * Create the HDFS output stream for the specified file.
     * 
     * @param operator
     *            The resource reader instance for evaluating the URI resource.
     * @param uri
     *            The HDFS URI to create the output stream to.
     * @return The HDFS output stream to use for the output stream wrapper.
     * @throws IOException
     *             If an error occurs creating the output stream.
     * @throws StreamBaseException
     *             If an error occurs getting the file system for this URI.
     */
    public OutputStream createFileOutputStream(IResourceReader operator, String uri) throws IOException,
            StreamBaseException
    {
        Path filePath = FileUtil.getPathFromFile(operator, uri);

        // A null block size or replication falls back to the file system's default for that
        // specific path.
        long blockSizeToUse = blockSize == null ? fileSystem.getDefaultBlockSize(filePath) : blockSize;
        short replicationCountToUse = replicationCount == null ? fileSystem.getDefaultReplication(filePath)
                : replicationCount;
        int hdfsBufferSizeToUse = hdfsBufferSize == null ? HDFSCommon.IO_FILE_BUFFER_SIZE_DEFAULT : hdfsBufferSize;

        // Overwrite is true, so an existing file at this path is replaced. Only the latest stream
        // is kept for flush().
        fsDataOutputStream = fileSystem.create(filePath, true, hdfsBufferSizeToUse, replicationCountToUse,
                blockSizeToUse);
        return fsDataOutputStream;
    }

    /**
     * Helper method to check if the file exists.
     * 
     * @param resourceReader
     *            The resource reader instance.
     * @param hdfsFileName
     *            The original HDFS URI.
     * @return True if the file exists, false otherwise.
     * @throws IOException
     *             If an error occurs checking if the file exists.
     * @throws StreamBaseException
     *             If an error occurs creating the file system.
     */
    public boolean fileExists(IResourceReader resourceReader, String hdfsFileName) throws IOException,
            StreamBaseException
    {
        // Uses the file system opened in the constructor, not one derived from hdfsFileName.
        return fileSystem.exists(FileUtil.getPathFromFile(resourceReader, hdfsFileName));
    }

    /**
     * Helper method to get the file length.
     * 
     * @param resourceReader
     *            The resource reader instance.
     * @param testFile
     *            The HDFS file to check.
     * @return The file size in bytes.
     * @throws IOException
     *             If an error occurs getting the file status.
     * @throws StreamBaseException
     *             If an error occurs creating the file system.
     */
    public long getFileLength(IResourceReader resourceReader, String testFile) throws IOException, StreamBaseException
    {
        // getFileStatus throws FileNotFoundException when the path does not exist.
        return fileSystem.getFileStatus(FileUtil.getPathFromFile(resourceReader, testFile)).getLen();
    }

    /**
     * Flush the stream, this will do an hsync() to the file to make it available.
     * 
     * @throws IOException
     *             If an error occurs in the hsync().
     */
    public void flush() throws IOException
    {
        // Does nothing before createFileOutputStream has run.
        if (fsDataOutputStream != null)
        {
            // hsync pushes written bytes to the datanodes and asks them to persist to disk, so
            // readers see the data.
            fsDataOutputStream.hsync();
        }
    }

    /**
     * Close the file system.
     * 
     * @throws IOException
     *             If an error occurs closing the file system.
     */
    public void close() throws IOException
    {
        // Only the file system is closed here.
        if (fileSystem != null)
            fileSystem.close();
    }
}
