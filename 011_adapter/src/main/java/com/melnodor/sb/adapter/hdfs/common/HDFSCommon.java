package com.melnodor.sb.adapter.hdfs.common;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Processing the parameters that are common to the HDFS adapter and its clients.
 */
public class HDFSCommon
{
    /** By default use a 4K buffer size. */
    public static final int IO_FILE_BUFFER_SIZE_DEFAULT = 4096;

    /** The HDFS tab for organizing these properties. */
    public static final String HDFS_TAB = "HDFS";

    /** The buffer size property name. */
    public static final String BUFFER_SIZE_PROPERTY_NAME = "hdfsBufferSize";

    /** The HDFS replication factor used when creating the file, if the file already exists this is ignored. */
    public static final String REPLICATION_COUNT_PROPERTY_NAME = "hdfsReplication";

    /** The HDFS block size used when creating the file, if the file already exists this is ignored. */
    public static final String BLOCKSIZE_PROPERTY_NAME = "hdfsBlockSize";

    /** The HDFS configuration file(s) to use for this HDFS client. */
    public static final String CONFIGURATION_FILES_PROPERTY_NAME = "configurationFiles";

    /** The default user property name. */
    public static final String DEFAULT_USER_PROPERTY_NAME = "defaultUser";

    /** The user display name. */
    public static final String FIELD_USER = "User";

    /**
     * Get this list of configuration files copying the relative paths to the absolute paths in the output array.
     * 
     * @param operator
     *            The operator instance we use to convert from a resource file.
     * @param configurationFiles
     *            The list of relative and absolute files to process.
     * @return The array of absolute paths to the files to use.
     * @throws StreamBaseException
     *             If an error occurs getting any of the resource paths.
     */
    public static String[] getConfigurationFileAbsolutePath(Operator operator, String[] configurationFiles)
            throws ResourceNotFoundException, StreamBaseException
    {
        // A null list yields an empty array, never null.
        if (configurationFiles == null)
            return new String[0];

        // The output keeps input positions. Null or blank entries stay null, and
        // createConfigurationWithFiles skips them.
        String[] outputConfigurationFiles = new String[configurationFiles.length];
        for (int x = 0; x < configurationFiles.length; x++)
        {
            if (configurationFiles[x] != null && configurationFiles[x].trim().length() > 0)
            {
                // Entries are trimmed before resolving, so " core-site.xml " is treated as
                // "core-site.xml".
                Path confPath = Paths.get(configurationFiles[x].trim());
                // Absoluteness follows the local platform's path rules. On Unix,
                // "/etc/hadoop/core-site.xml" counts as absolute, while "file:/a" does not and
                // goes through the resource lookup.
                if (confPath.isAbsolute())
                {
                    // Already absolute, so toAbsolutePath returns the same path without
                    // normalizing segments such as "..".
                    outputConfigurationFiles[x] = confPath.toAbsolutePath().toString();
                }
                else
                {
                    // Relative names go through the operator's resource lookup. A missing file
                    // surfaces as the ResourceNotFoundException this method declares.
                    outputConfigurationFiles[x] = operator.getResourceFile(configurationFiles[x].trim())
                            .getAbsolutePath();
                }
            }
        }
        return outputConfigurationFiles;
    }

    /**
     * Create the user property descriptor for this operator.
     * 
     * @param useClass
     *            The class to bind this descriptor to, null is ok if not exposing this in the parameter tab.
     * @param <T>
     *            The generic class type.
     * @return The user property descriptor.
     * @throws IntrospectionException
     *             If an error occurs creating a property descriptor.
     */
    public static <T> SBPropertyDescriptor createUserPropertyDescriptor(Class<T> useClass)
            throws IntrospectionException
    {
        // Binds to the "defaultUser" property name.
        return createUserPropertyDescriptor(DEFAULT_USER_PROPERTY_NAME, useClass);
    }

    /**
     * Create the user property descriptor for this operator using the supplied property name.
     * 
     * @param propertyName
     *            The property name to use for this user to authenticate to the HDFS using.
     * @param useClass
     *            The class to bind this descriptor to, null is ok if not exposing this in the parameter tab.
     * @param <T>
     *            The generic class type.
     * @return The user property descriptor.
     * @throws IntrospectionException
     *             If an error occurs creating a property descriptor.
     */
    public static <T> SBPropertyDescriptor createUserPropertyDescriptor(String propertyName, Class<T> useClass)
            throws IntrospectionException
    {
        // Optional. An empty value matches the Util.isEmpty branch in FileUtil.getFileSystem,
        // which opens as the process user.
        return new SBPropertyDescriptor(propertyName, useClass)
                .displayName(FIELD_USER)
                .description(
                        "The user to use for HDFS file access.  An empty value " + "means use the current system user.")
                .optional();
    }

    /**
     * Create the HDFS write operation properties' descriptors. These are for buffer size, block size, replication
     * factor, and server side configuration files.
     * 
     * @param descriptors
     *            The list of descriptors to add these write options.
     * @param useClass
     *            The class to bind this descriptor to, null is OK if not exposing this in the parameter tab.
     * @param <T> The generic class type.
     * @throws IntrospectionException
     *             If an error occurs creating this property descriptor.
     */
    public static <T> void addHDFSWriteOptions(List<SBPropertyDescriptor> descriptors, Class<T> useClass)
            throws IntrospectionException
    {
        // The four descriptors are always added in this fixed order.
        descriptors.add(createBufferSizePropertyDescriptor(useClass));
        descriptors.add(createReplicationPropertyDescriptor(useClass));
        descriptors.add(createBlockSizePropertyDescriptor(useClass));
        descriptors.add(createConfigurationPropertyDescriptor(useClass));
    }

    /**
     * Create the buffer size property descriptor for this HDFS client.
     * 
     * @param useClass
     *            The class to bind this descriptor to, null is ok if not exposing this in the parameter tab.
     * @param <T>
     *            The generic class type.
     * @return The buffer size property descriptor.
     * @throws IntrospectionException
     *             If an error occurs creating a property descriptor.
     */
    public static <T> SBPropertyDescriptor createBufferSizePropertyDescriptor(Class<T> useClass)
            throws IntrospectionException
    {
        // The description embeds IO_FILE_BUFFER_SIZE_DEFAULT, so changing the constant also
        // updates the text shown.
        return new SBPropertyDescriptor(BUFFER_SIZE_PROPERTY_NAME, useClass)
                .displayName("Buffer Size (Bytes)")
                .description(
                        "The size of the buffer to be used, if empty the default "
                                + IO_FILE_BUFFER_SIZE_DEFAULT + " will be used")
                .setUIHints(UIHints.create().setTab(HDFS_TAB)).optional();
    }

    /**
     * Create the configuration property descriptor for this operator.
     * 
     * @param useClass
     *            The class to bind this descriptor to, null is ok if not exposing this in the parameter tab.
     * @param <T>
     *            The generic class type.
     * @return The configuration property descriptor.
     * @throws IntrospectionException
     *             If an error occurs creating a property descriptor.
     */
    public static <T> SBPropertyDescriptor createConfigurationPropertyDescriptor(Class<T> useClass)
            throws IntrospectionException
    {
        // Declared as a resource file property; relative entries are later resolved by
        // getConfigurationFileAbsolutePath.
        return new ResourceFilePropertyDescriptor(CONFIGURATION_FILES_PROPERTY_NAME, useClass)
                .displayName("Configuration Files")
                .description("The HDFS configuration files to use.")
                .setUIHints(UIHints.create().setTab(HDFS_TAB)).optional();
    }

    /**
     * Create the replication property descriptor for this HDFS client.
     * 
     * @param useClass
     *            The class to bind this descriptor to, null is ok if not exposing this in the parameter tab.
     * @param <T>
     *            The generic class type.
     * @return The replication property descriptor.
     * @throws IntrospectionException
     *             If an error occurs creating a property descriptor.
     */
    public static <T> SBPropertyDescriptor createReplicationPropertyDescriptor(Class<T> useClass)
            throws IntrospectionException
    {
        // Mirrors the writers, where append ignores replication.
        return new SBPropertyDescriptor(REPLICATION_COUNT_PROPERTY_NAME, useClass)
                .displayName("Replication")
                .description(
                        "The required block replication for the file, if empty "
                                + "the server default will be used, only used during file creation")
                .setUIHints(UIHints.create().setTab(HDFS_TAB)).optional();
    }

    /**
     * Create the block size property descriptor for this HDFS client.
     * 
     * @param useClass
     *            The class to bind this descriptor to, null is ok if not exposing this in the parameter tab.
     * @param <T>
     *            The generic class type.
     * @return The block size property descriptor.
     * @throws IntrospectionException
     *             If an error occurs creating a property descriptor.
     */
    public static <T> SBPropertyDescriptor createBlockSizePropertyDescriptor(Class<T> useClass)
            throws IntrospectionException
    {
        // Mirrors the writers, where append ignores block size.
        return new SBPropertyDescriptor(BLOCKSIZE_PROPERTY_NAME, useClass)
                .displayName("Block Size (Bytes)")
                .description(
                        "The default data block size, if empty the server "
                                + "default will be used, only used during file creation")
                .setUIHints(UIHints.create().setTab(HDFS_TAB)).optional();
    }

    /**
     * Typecheck the HDFS read options for the operator.
     * 
     * @param o
     *            The operator instance with the values we wish to validate.
     * @param bufferSize
     *            The buffer size to use to process input requests.
     * @throws TypecheckException
     *             If an error occurs if any of the properties do not have the correct values.
     */
    public static void typecheckReadOptions(Operator o, String bufferSize) throws TypecheckException
    {
        // Reading has no replication or block size, so only the buffer size is checked.
        typecheckBufferSize(o, bufferSize);
    }

    /**
     * Typecheck the HDFS write options for the operator, check to make sure these properties contain the right values.
     * If not, throw a TypecheckException.
     * 
     * @param o
     *            The operator instance with the values we wish to validate.
     * @param bufferSize
     *            The buffer size to use to process output requests.
     * @param replication
     *            The replication count to use for this file, only used during file creation.
     * @param blockSize
     *            The HDFS block size to use for this file, only used during file creation.
     * @throws TypecheckException
     *             If an error occurs if any of the properties do not have the correct values.
     */
    public static void typecheckWriteOptions(Operator o, String bufferSize, String replication, String blockSize)
            throws TypecheckException
    {
        // Checks stop at the first invalid value, so a bad buffer size is reported before bad
        // replication or block size.
        typecheckBufferSize(o, bufferSize);
        typecheckReplication(o, replication);
        typecheckBlockSize(o, blockSize);
    }

    /**
     * Typecheck the HDFS buffer size property, check to make sure this property contains the right value.
     * 
     * @param o
     *            The operator instance with the values we wish to validate.
     * @param bufferSize
     *            The buffer size to use to process this request.
     * @throws TypecheckException
     *             If an error occurs if any of the properties do not have the correct values.
     */
    private static void typecheckBufferSize(Operator o, String bufferSize) throws TypecheckException
    {
        try
        {
            // Null and empty both pass and mean use the default.
            if (bufferSize != null)
            {
                // Only parsability is checked. "0" and "-5" pass, but " 4096" fails because
                // parseInt does not trim.
                if (bufferSize.length() > 0)
                    Integer.parseInt(bufferSize);
            }
        }
        catch (NumberFormatException e)
        {
            // PropertyTypecheckException is an inner class of Operator, so it must be created
            // through the operator instance.
            throw o.new PropertyTypecheckException(BUFFER_SIZE_PROPERTY_NAME,
                    "The buffer size value must be a valid integer or empty.");
        }
    }

    /**
     * Typecheck the HDFS replication property, check to make sure this property contains the right value.
     * 
     * @param o
     *            The operator instance with the values we wish to validate.
     * @param replication
     *            The replication count to use for this file, only used during file creation.
     * @throws TypecheckException
     *             If an error occurs if any of the properties do not have the correct values.
     */
    private static void typecheckReplication(Operator o, String replication) throws TypecheckException
    {
        try
        {
            if (replication != null)
            {
                // The value must fit a short, -32768 to 32767, so "40000" is rejected. This
                // matches the Short replication parameter of the writers.
                if (replication.length() > 0)
                    Short.parseShort(replication);
            }
        }
        catch (NumberFormatException e)
        {
            // Created through the operator instance, as the inner exception class requires.
            throw o.new PropertyTypecheckException(REPLICATION_COUNT_PROPERTY_NAME,
                    "The replication value must be a valid short or empty.");
        }
    }

    /**
     * Typecheck the HDFS block size property, check to make sure this property contains the right value.
     * 
     * @param o
     *            The operator instance with the values we wish to validate.
     * @param blockSize
     *            The HDFS block size to use for this file, only used during file creation.
     * @throws TypecheckException
     *             If an error occurs if any of the properties do not have the correct values.
     */
    private static void typecheckBlockSize(Operator o, String blockSize) throws TypecheckException
    {
        try
        {
            if (blockSize != null)
            {
                // Must fit a long, so values beyond int such as "4294967296" (4 GiB) are accepted.
                if (blockSize.length() > 0)
                    Long.parseLong(blockSize);
            }
        }
        catch (NumberFormatException e)
        {
            // Created through the operator instance, as the inner exception class requires.
            throw o.new PropertyTypecheckException(BLOCKSIZE_PROPERTY_NAME,
                    "The block size value must be a valid long or empty.");
        }
    }
}
