package com.melnodor.sb.adapter.hdfs.common;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.GetInputStream;
import com.melnodor.sb.operator.IResourceReader;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.slf4j.Logger;

/**
 * The class that interfaces with the HDFS libraries for the HDFS file reader operator.
 */
public class HDFSFileReaderHelper
{
    /**
     * Get the input stream, depending on if we want to decompress the stream it will add the
     * GetInputStream.getCompressedOrNot wrapper class to handle reading from a zip file.
     * 
     * @param resourceReader
     *            The resource reader instance.
     * @param user
     *            The user we are opening this file as.
     * @param uri
     *            The HDFS URI to open for reading.
     * @param bufferSize
     *            If not reading by default, the buffer size to use.
     * @param configurationFiles
     *            The set of configuration files to use.
     * @param decompress
     *            If we are to decompress the input stream based on file name.
     * @param readAsResource
     *            True if we wish to read this as a resource, false if we read it as a URI.
     * @return The input stream.
     * @throws Exception
     *             If an error occurs getting the file system or the input stream.
     */
    public static InputStream createInputStream(IResourceReader resourceReader, String user, String uri,
            Integer bufferSize, String[] configurationFiles, boolean decompress, boolean readAsResource)
            throws Exception
    {
        // Initialize the buffer size if defined.
        int hdfsBufferSize = (bufferSize == null) ? HDFSCommon.IO_FILE_BUFFER_SIZE_DEFAULT : bufferSize;

        // Get the file system.
        Path filePath = FileUtil.getPathFromFile(resourceReader, uri, readAsResource);
        // A new instance is opened per call. The caller receives only the stream, and this method
        // keeps no reference to the file system.
        FileSystem fileSystem = FileUtil.getFileSystem(filePath, user, configurationFiles);

        // Get the input stream based on the buffer size.
        return decompress ? GetInputStream.getCompressedOrNot(fileSystem.open(filePath, hdfsBufferSize), uri)
                : fileSystem.open(filePath, hdfsBufferSize);
    }

    /**
     * See if this URI is a directory.
     * 
     * @param operator
     *            The drop operator instance used for error messages.
     * @param user
     *            The user to check the file privilege under, if empty use the process privilege.
     * @param fileToRead
     *            The HDFS URI to process.
     * @param configurationFiles
     *            Any additional configuration files to use.
     * @return true if this file URI is a directory.
     * @throws IOException
     *             If an error occurs getting the file system.
     * @throws InterruptedException
     *             If we receive this error closing the file system.
     * @throws ResourceNotFoundException
     *             If any of the configuration files is not found if we process them.
     * @throws StreamBaseException
     *             If an error occurs getting the file system.
     */
    public static boolean isDirectory(Operator operator, String user, String fileToRead, String configurationFiles[])
            throws IOException, InterruptedException, ResourceNotFoundException, StreamBaseException
    {
        // Unlike FileUtil.createConfigurationWithFiles, the loop reads the array directly, so
        // configurationFiles must be non-null here.
        Configuration conf = new Configuration();
        for (String configurationFile : configurationFiles)
        {
            if (configurationFile != null && configurationFile.trim().length() > 0)
                conf.addResource(new Path(configurationFile));
        }

        // The full URI, scheme and authority included, is used as is, with no resource lookup. An
        // invalid string throws IllegalArgumentException.
        URI fileLocationURI = URI.create(fileToRead);
        // isDirectory returns false for a path that does not exist as well as for a plain file.
        try (FileSystem fileSystem = Util.isEmpty(user) ? FileSystem.newInstance(fileLocationURI, conf)
                : FileSystem.newInstance(fileLocationURI, conf, user))
        {
            return fileSystem.isDirectory(new Path(fileLocationURI));
        }
    }

    /**
     * Helper method to get the list of files based on the path, pattern, and if we are to recursively search for the
     * match.
     * 
     * @param operator
     *            The drop operator instance used for error messages.
     * @param user
     *            The user to check the file privilege under, if empty use the process privilege.
     * @param tuple
     *            The tuple that holds the directory and pattern values to use.
     * @param dirColumn
     *            The HDFS directory URI to scan for matching files.
     * @param patternColumn
     *            The pattern to match files against.
     * @param recurse
     *            If we wish to recursively walk the directories looking for matches.
     * @param configurationFiles
     *            Any additional configuration files to use.
     * @param logger
     *            The client logger to post log messages to.
     * @return The list of HDFS files that match the directory and pattern provided.
     * @throws IOException
     *             If an error occurs getting the file system.
     * @throws InterruptedException
     *             If we receive this error closing the file system.
     */
    public static List<String> getFileList(Operator operator, String user, Tuple tuple, String dirColumn,
            String patternColumn, boolean recurse, String configurationFiles[], Logger logger) throws IOException,
            InterruptedException
    {
        // configurationFiles must be non-null, because the loop reads it directly.
        Configuration conf = new Configuration();
        for (String configurationFile : configurationFiles)
        {
            if (configurationFile != null && configurationFile.trim().length() > 0)
                conf.addResource(new Path(configurationFile));
        }

        // dirColumn holds the directory URI itself and is parsed here.
        URI fileLocationURI = URI.create(dirColumn);
        try (FileSystem fileSystem = Util.isEmpty(user) ? FileSystem.newInstance(fileLocationURI, conf) : FileSystem
                .newInstance(fileLocationURI, conf, user))
        {
            // patternColumn is passed as the glob pattern.
            return getFileListInternal(operator, tuple, dirColumn, patternColumn, recurse, fileSystem, logger);
        }
    }

    /**
     * Internal helper method to get the list of files under a single directory. This will handle the possible recursion
     * algorithm to find all files that match.
     * 
     * @param dropOperator
     *            The drop operator instance.
     * @param tuple
     *            The tuple that holds the directory and pattern values to use.
     * @param dirString
     *            The current directory we are checking.
     * @param pattern
     *            The pattern of files to scan for.
     * @param recurse
     *            If we are to recurse sub directories for the files that match the pattern.
     * @param fileSystem
     *            The current file system instance.
     * @return The list of files that match the pattern.
     * @throws IOException
     *             If an error occurs getting the file system.
     * @throws InterruptedException
     *             If we receive an error closing the file system object.
     */
    private static List<String> getFileListInternal(Operator dropOperator, Tuple tuple, String dirString,
            String pattern, boolean recurse, FileSystem fileSystem, Logger logger) throws IOException,
            InterruptedException
    {
        // Order of results: matches from subdirectories first, depth-first, then matches in this
        // directory.
        List<String> files = new ArrayList<String>();

        if (recurse)
        {
            // Find the sub directories of the current directory.
            FileStatus[] directories = fileSystem.globStatus(new Path(dirString, "*"), new PathFilter()
            {
                @Override
                public boolean accept(Path path)
                {
                    try
                    {
                        // Each child costs an extra status lookup on the file system.
                        return fileSystem.isDirectory(path);
                    }
                    catch (IOException e)
                    {
                        // A child that cannot be checked is logged and skipped instead of aborting
                        // the whole listing.
                        logger.error("Error getting directories: " + e.getMessage(), e);
                        return false;
                    }
                }
            });

            for (FileStatus directory : directories)
            {
                if (logger.isTraceEnabled())
                    logger.trace("Directory found: " + directory.getPath().toString());

                // recurse is passed down, so every depth below dirString is searched.
                files.addAll(getFileListInternal(dropOperator, tuple, directory.getPath().toString(), pattern, recurse,
                        fileSystem, logger));
            }
        }

        // The pattern is a Hadoop glob such as "*.csv" or "part-[0-9]*" matched against direct
        // children only. Directories whose names match are returned too.
        FileStatus[] matchingFiles = fileSystem.globStatus(new Path(dirString, pattern));
        if (matchingFiles == null)
            return files;
        for (FileStatus matchingFile : matchingFiles)
        {
            if (logger.isTraceEnabled())
                logger.trace("Matches pattern: " + matchingFile.getPath().toString());

            // Stores the full path string, scheme and authority included.
            files.add(matchingFile.getPath().toString());
        }

        return files;
    }
}
