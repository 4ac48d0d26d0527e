package com.melnodor.sb.adapter.hdfs.common;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.IResourceReader;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * HDFS utility for file operations.
 */
public class FileUtil
{
    /**
     * Get the path for this resource file.
     * 
     * @param resourceReader
     *            The resource reader instance.
     * @param resourceFileName
     *            The name of the resource.
     * @return The file system path object.
     * @throws StreamBaseException
     *             If an error occurs creating the path.
     */
    public static Path getPathFromFile(IResourceReader resourceReader, String resourceFileName)
            throws StreamBaseException
    {
        // Reads the name as a URI, not as a resource bundled with the operator.
        return getPathFromFile(resourceReader, resourceFileName, false);
    }

    /**
     * Get the path for this resource file specifying if we want to read from a file or the jar as a resource.
     * 
     * @param resourceReader
     *            The resource reader instance.
     * @param resourceFileName
     *            The name of the resource.
     * @param readAsResource
     *            If we wish to read this from the jar file as a resource, if false read as a file.
     * @return The file system path object.
     * @throws StreamBaseException
     *             If an error occurs creating the path.
     */
    public static Path getPathFromFile(IResourceReader resourceReader, String resourceFileName, boolean readAsResource)
            throws StreamBaseException
    {
        Path returnPath = new Path(URI.create(resourceFileName));
        if (readAsResource)
            returnPath = new Path(resourceReader
                    .getResourceFile(Path.getPathWithoutSchemeAndAuthority(returnPath).toString()).getAbsolutePath());

        return returnPath;
    }

    /**
     * Get the file system for this path and process the configuration files.
     * 
     * @param operator
     *            The resource reader instance.
     * @param resourceFileName
     *            The HDFS resource.
     * @param user
     *            The user to open the resource as.
     * @param configurationFiles
     *            The list of configuration files, can be null.
     * @return The file system to be used.
     * @throws StreamBaseException
     *             If an error occurs getting the file system.
     */
    public static FileSystem getFileSystem(IResourceReader operator, String resourceFileName, String user,
            String configurationFiles[]) throws StreamBaseException
    {
        // Same as the five-argument form with readAsResource false.
        return FileUtil.getFileSystem(operator, resourceFileName, user, configurationFiles, false);
    }

    /**
     * Get the file system for this path and process the configuration files specifying if we want to read from a file
     * or the jar as a resource.
     * 
     * @param operator
     *            The resource reader instance.
     * @param resourceFileName
     *            The HDFS resource.
     * @param user
     *            The user to open the resource as.
     * @param configurationFiles
     *            The list of configuration files, can be null.
     * @param readAsResource
     *            If we wish to read this URI from the jar file as a resource, if false read as a file.
     * @return The file system to be used.
     * @throws StreamBaseException
     *             If an error occurs getting the file system.
     */
    public static FileSystem getFileSystem(IResourceReader operator, String resourceFileName, String user,
            String configurationFiles[], boolean readAsResource) throws StreamBaseException
    {
        return FileUtil.getFileSystem(FileUtil.getPathFromFile(operator, resourceFileName, readAsResource), user,
                configurationFiles);
    }

    /**
     * Create a configuration from the configuration file list.
     * 
     * @param configurationFiles
     *            The full paths to the configuration files to add.
     * @return The newly created configuration.
     */
    public static Configuration createConfigurationWithFiles(String[] configurationFiles)
    {
        // A fresh Configuration starts from the default resources. Files added below are layered
        // on top in array order, so a later file overrides an earlier one for the same non-final
        // key.
        Configuration conf = new Configuration();
        // A null array adds nothing, and so do null or blank entries, leaving only the defaults.
        if (configurationFiles != null)
        {
            for (String configurationFile : configurationFiles)
            {
                if (configurationFile != null && configurationFile.trim().length() > 0)
                    conf.addResource(new Path(configurationFile));
            }
        }
        return conf;
    }

    /**
     * Get the file system using this absolute path and process the configuration files.
     * 
     * @param path
     *            The file system path.
     * @param user
     *            The user to open the resource as.
     * @param configurationFiles
     *            The list of configuration files, can be null.
     * @return The file system to be used.
     * @throws StreamBaseException
     *             If an error occurs getting the file system.
     */
    public static FileSystem getFileSystem(Path path, String user, String configurationFiles[])
            throws StreamBaseException
    {
        // Set up a new configuration for every file system instance.
        Configuration conf = createConfigurationWithFiles(configurationFiles);
        // newInstance is used instead of FileSystem.get, so each call gets its own instance rather
        // than one shared from the Hadoop cache. The caller owns it and can close it without
        // affecting other users.
        try
        {
            // When Util.isEmpty reports the user as empty, the instance runs as the current
            // process user; otherwise it acts as the named user.
            return Util.isEmpty(user) ? FileSystem.newInstance(path.toUri(), conf) : FileSystem.newInstance(
                    path.toUri(), conf, user);
        }
        catch (IOException | InterruptedException ex)
        {
            // Both checked exceptions, including the InterruptedException from the user-specific
            // overload, are wrapped so callers handle a single exception type.
            throw new StreamBaseException(ex);
        }
    }

    /**
     * Checks if the file or directory exist.
     * 
     * @param resourceReader
     *            The resource reader instance.
     * @param resourceFileName
     *            The HDFS resource URI string.
     * @param user
     *            The user to open the resource as.
     * @param configurationFiles
     *            The list of configuration files, can be null.
     * @return True if the file or directory exists, false otherwise.
     * @throws IOException
     *             An I/O error has occurred.
     * @throws InterruptedException
     *             If we receive this error closing the file system.
     * @throws StreamBaseException
     *             If an error occurs getting the file system.
     */
    public static boolean exists(IResourceReader resourceReader, String resourceFileName, String user,
            String configurationFiles[]) throws IOException, InterruptedException, StreamBaseException
    {
        // Starts as null so the finally block can tell whether the file system was ever opened.
        FileSystem fileSystem = null;
        try
        {
            Path filePath = FileUtil.getPathFromFile(resourceReader, resourceFileName);
            fileSystem = FileUtil.getFileSystem(filePath, user, configurationFiles);
            return fileSystem.exists(filePath);
        }
        finally
        {
            // Runs even when the lookup or exists call throws, so the per-call instance is always
            // released once created.
            if (fileSystem != null)
                fileSystem.close();
        }
    }
}
