package com.melnodor.sb.adapter.hdfs.common;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.IResourceReader;
import com.melnodor.sb.util.IRollFileUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;

/**
 * Helper class for managing dependencies on the HDFS API for the CSV writer.
 */
public class HDFSCSVWriterHelper
{
    /** The reusable file system instance. */
    private FileSystem fileSystem;

    /** The current file name used by the file system instance. */
    private String currentFileName = "";

    /** The current user name for this file system. */
    private String currentUserName = "";

    /** The file data output stream we are writing to. */
    private FSDataOutputStream fsDataOutputStream;

    /**
     * Create and return the file output stream for the HDFS URI.
     * 
     * @param resourceReader
     *            The resource reader instance.
     * @param append
     *            If we wish to append to this file if it exists when creating a new file instance.
     * @param uri
     *            The HDFS URI to create the output stream for.
     * @param compressData
     *            If we are compressing the data, then wrap the fsDataOutputStream with GZIPOutputStream.
     * @param hdfsBufferSize
     *            The HDFS buffer size to use, if null use a default of 4096.
     * @param replication
     *            If the file doesn't exist, to set the block replication, if null use the HDFS default.
     * @param blockSize
     *            The HDFS block size to use, if null the default will be used.
     * @return The output stream to write to.
     * @throws IOException
     *             If an error occurs creating a file instance.
     * @throws StreamBaseException
     *             If an error occurs creating a file instance.
     */
    public OutputStream createOutputStream(IResourceReader resourceReader, boolean append, String uri,
            boolean compressData, Integer hdfsBufferSize, Short replication, Long blockSize) throws IOException,
            StreamBaseException
    {
        // Requires createFileInstance to have set fileSystem first; the field is used here without
        // a null check.
        Path filePath = FileUtil.getPathFromFile(resourceReader, uri);

        // Set up the block size and replication to use with the defaults if not set.
        long blockSizeToUse = blockSize == null ? fileSystem.getDefaultBlockSize(filePath) : blockSize;
        // Replication and block size apply only when a new file is created; append() below does
        // not use them.
        short replicationCountToUse = replication == null ? fileSystem.getDefaultReplication(filePath) : replication;
        // A null buffer size becomes 4096 through IO_FILE_BUFFER_SIZE_DEFAULT.
        int hdfsBufferSizeToUse = hdfsBufferSize == null ? HDFSCommon.IO_FILE_BUFFER_SIZE_DEFAULT : hdfsBufferSize;

        // Append if it exists, create if it doesn't or default to overwriting it.
        if (append)
        {
            // append() requires an existing file, so a missing file is created instead.
            if (fileSystem.exists(filePath))
            {
                fsDataOutputStream = fileSystem.append(filePath, hdfsBufferSizeToUse);
            }
            else
            {
                // Overwrite is false, so if the file appears between the exists check and this
                // call, create throws rather than replacing it.
                fsDataOutputStream = fileSystem.create(filePath, false, hdfsBufferSizeToUse, replicationCountToUse,
                        blockSizeToUse);
            }
        }
        else
        {
            // Without append, an existing file is truncated and rewritten.
            fsDataOutputStream = fileSystem.create(filePath, true, hdfsBufferSizeToUse, replicationCountToUse,
                    blockSizeToUse);
        }

        // If need to compress the data stream.
        return compressData ? new GZIPOutputStream(fsDataOutputStream) : fsDataOutputStream;
    }

    /**
     * Create a new instance of the file system if none exists or the file name or user changed, first closing the
     * existing one.
     * 
     * @param resourceReader
     *            The resource reader instance.
     * @param uri
     *            The HDFS URI to create an instance of this file system for.
     * @param user
     *            The user to process these requests as.
     * @param configurationFiles
     *            The list of configuration files to add to this configuration.
     * @throws IOException
     *             If an error occurs creating a file instance.
     * @throws StreamBaseException
     *             If an error occurs creating a file instance.
     */
    public void createFileInstance(IResourceReader resourceReader, String uri, String user,
            String configurationFiles[]) throws IOException, StreamBaseException
    {
        // If the file name or user changed, close and reopen the file system.
        if (fileSystem == null || !uri.equals(currentFileName) || !user.equals(currentUserName))
        {
            // Reaching this point needs a non-null uri and user, because the check above calls
            // equals on both. The old instance is closed because newInstance instances are not
            // shared or cached.
            if (fileSystem != null)
                fileSystem.close();

            // The reuse key is the URI string exactly as given, so two spellings of the same file
            // open separate instances.
            fileSystem = FileUtil.getFileSystem(resourceReader, uri, user, configurationFiles);
            // Recorded only after the new file system opened successfully.
            currentFileName = uri;
            currentUserName = user;
        }
    }

    /**
     * Check if the specified file exists.
     * 
     * @param resourceReader
     *            The resource reader instance.
     * @param uri
     *            The HDFS URI to check.
     * @param user
     *            The user to process these requests as.
     * @param configurationFiles
     *            The list of configuration files to add to this configuration.
     * @return True if the file exists, false otherwise.
     * @throws IOException
     *             If an error occurs accessing the file system.
     * @throws StreamBaseException
     *             If an error occurs creating the file system.
     */
    public boolean checkFileExists(IResourceReader resourceReader, String uri, String user, String configurationFiles[])
            throws IOException, StreamBaseException
    {
        // Reuses the open instance when the URI and user are unchanged since the last call.
        createFileInstance(resourceReader, uri, user, configurationFiles);
        return fileSystem.exists(FileUtil.getPathFromFile(resourceReader, uri));
    }

    /**
     * Get the modification time for the file.
     * 
     * @param resourceReader
     *            The resource reader instance.
     * @param uri
     *            The HDFS URI to check.
     * @param user
     *            The user to process these requests as.
     * @param configurationFiles
     *            The list of configuration files to add to this configuration.
     * @return The file's modification time in milliseconds since January 1, 1970 UTC.
     * @throws IOException
     *             If an error occurs accessing the file system.
     * @throws StreamBaseException
     *             If an error occurs creating the file system.
     */
    public long getFileModificationTime(IResourceReader resourceReader, String uri, String user,
            String configurationFiles[]) throws IOException, StreamBaseException
    {
        // May replace the shared file system if uri or user differ from the previous call.
        createFileInstance(resourceReader, uri, user, configurationFiles);
        FileStatus status = fileSystem.getFileStatus(FileUtil.getPathFromFile(resourceReader, uri));
        // Milliseconds since the epoch, as reported by the file system.
        return status.getModificationTime();
    }

    /**
     * Get the file length in bytes.
     * 
     * @param resourceReader
     *            The resource reader instance.
     * @param uri
     *            The HDFS URI to check.
     * @param user
     *            The user to process these requests as.
     * @param configurationFiles
     *            The list of configuration files to add to this configuration.
     * @return The file's length in bytes.
     * @throws IOException
     *             If an error occurs accessing the file system.
     * @throws StreamBaseException
     *             If an error occurs creating the file system.
     */
    public long getFileLength(IResourceReader resourceReader, String uri, String user, String configurationFiles[])
            throws IOException, StreamBaseException
    {
        // May replace the shared file system if uri or user differ from the previous call.
        createFileInstance(resourceReader, uri, user, configurationFiles);
        FileStatus status = fileSystem.getFileStatus(FileUtil.getPathFromFile(resourceReader, uri));
        // getFileStatus throws FileNotFoundException for a missing path, so no length is returned
        // for it.
        return status.getLen();
    }

    /**
     * Close the file system.
     * 
     * @throws IOException
     *             If an error occurs closing the file system.
     */
    public void close() throws IOException
    {
        // Only the file system is closed; the output stream reference is simply dropped.
        if (fileSystem != null)
            fileSystem.close();

        // Nulling forces the next createFileInstance to open a new instance even for the same URI
        // and user.
        fileSystem = null;
        fsDataOutputStream = null;
    }

    /**
     * Flush the stream, this will do a flush() and an hsync() to the file to make it available.
     * 
     * @throws IOException
     *             If an error occurs in the flush() or hsync().
     */
    public void flush() throws IOException
    {
        if (fsDataOutputStream != null)
        {
            // Moves bytes buffered in the client stream into the HDFS pipeline before syncing.
            fsDataOutputStream.flush();
            // Asks the datanodes to persist the data so other readers can see it.
            fsDataOutputStream.hsync();
        }
    }

    /**
     * Create a roll file utility instance to manage when to roll the file and create a new file name.
     * 
     * @param resourceReader
     *            The resource reader instance.
     * @param logger
     *            The client logger instance.
     * @param fileName
     *            The name of the file to use.
     * @param user
     *            The user we are opening this file as.
     * @param configurationFiles
     *            The configuration files to use.
     * @return The roll file utility to handle the roll file validation.
     * @throws IOException
     *             If an error occurs creating a file instance.
     * @throws StreamBaseException
     *             If an error occurs creating a file instance.
     */
    public IRollFileUtil createHDFSRollFileUtil(IResourceReader resourceReader, Logger logger, String fileName,
            String user, String[] configurationFiles) throws IOException, StreamBaseException
    {
        // Makes sure fileSystem matches fileName and user before it is handed over.
        createFileInstance(resourceReader, fileName, user, configurationFiles);
        // The roll utility receives the shared instance, which this helper closes or replaces in
        // close() and createFileInstance.
        return new HDFSRollFileUtil(resourceReader, fileSystem, logger, configurationFiles, user);
    }
}
