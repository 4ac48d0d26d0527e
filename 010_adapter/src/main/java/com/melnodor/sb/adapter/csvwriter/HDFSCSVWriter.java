package com.melnodor.sb.adapter.csvwriter;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.hdfs.common.HDFSCSVWriterHelper;
import com.melnodor.sb.adapter.hdfs.common.HDFSCommon;
import com.melnodor.sb.adapter.hdfs.common.IHDFSWriter;
import com.melnodor.sb.operator.IResourceReader;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.IOException;

/**
 * Runtime implementation of TIBCO StreamBase CSV File Writer For Apache Hadoop Distributed File System (HDFS) adapter.
 */
public class HDFSCSVWriter extends CSVWriter implements IHDFSWriter, IResourceReader {
    private static final String DISPLAY_NAME = "TIBCO StreamBase CSV File Writer Adapter For Apache Hadoop Distributed File System (HDFS)";
    private static final String SHORT_DISPLAY_NAME = "HDFS CSV File Writer";

    private String defaultUser = "";
    private String currentUser = "";
    private HDFSCSVWriterHelper hdfsCsvWriterHelper;
    private String hdfsBufferSize;
    private String hdfsReplication;
    private String hdfsBlockSize;

    protected String[] configurationFiles;

    public HDFSCSVWriter() {
        setShortDisplayName(SHORT_DISPLAY_NAME);
        setDisplayName(DISPLAY_NAME);
        setDisplayDescription("The CSV File Writer For Apache Hadoop Distributed File System (HDFS) "
                + "is suitable for saving tuples to comma-separated value (CSV) format files.");
        this.hdfsCsvWriterHelper = new HDFSCSVWriterHelper();
    }

    /**
     * Checks the HDFS write options, with or without a control port.
     *
     * @throws TypecheckException
     */
    @Override
    public void typecheck() throws TypecheckException {
        super.typecheck();
        HDFSCommon.typecheckWriteOptions(this, this.hdfsBufferSize, this.hdfsReplication, this.hdfsBlockSize);
        // Resets to defaultUser so that file operations before the first control tuple (all of
        // them without a control port) run as the default user.
        this.currentUser = this.defaultUser;
    }

    /**
     * Requires the second field of the control port schema, if present, to be a string holding the user name.
     *
     * @throws TypecheckException
     */
    @Override
    protected void typecheckControlPort() throws TypecheckException {
        super.typecheckControlPort();
        // Index 1 must be a string because processControlPortTuple reads the user by position, not
        // by name. In debugging mode the check uses the schema this adapter builds itself instead
        // of input port 1. A schema with only one field carries no user.
        final Schema.Field[] arSchemaFields =
                debugging
                        ? createControlPortSchema("").getFields() : getTypecheckInputSchema(1).getFields();
                if (arSchemaFields.length > 1) {
                    final Schema.Field field = arSchemaFields[1];
                    if (!field.getDataType().equals(DataType.STRING)) {
                        throw new Operator.PropertyTypecheckException(this, CSVWriterBeanInfo.START_CONTROL_PORT_PROPERTY_NAME,
                                "Error in schema of control port (1): field '" + field.getName()
                                        + "' is expected to be of type string");
                    }
                }
    }

    @Override
    protected void processControlPortTuple(final Tuple tuple) throws StreamBaseException {
        // Each control tuple sets the user again. A tuple without a second field, or with a null
        // one, goes back to defaultUser instead of keeping the previous tuple's user. This has to
        // run before super, because the file operations read currentUser.
        this.currentUser = this.defaultUser;
        if (tuple.getSchema().fields().size() > 1) {
            this.currentUser = tuple.isNull(1) ? this.defaultUser : tuple.getString(1);
        }
        super.processControlPortTuple(tuple);
    }

    @Override
    protected void handleControlPortFailure(final Tuple tuple, final StreamBaseException e, final boolean origWroteHeader) throws StreamBaseException {
        // The failure is reported as an "Open" event with -1 and logged as a warning. It is not
        // rethrown, so one bad control tuple does not stop the operator.
        final String message = String.format("HDFSCSVWriter '%s' could not open file '%s': %s", getName(), this.fileName, e.getMessage());
        sendEventTuple("Open", this.fileName, null, -1, message, tuple, null);
        logWarning(message, e);
    }

    /**
     * Intentionally empty. The HDFS file is set up in createFileInstance.
     */
    @Override
    protected void createNewFile() throws IOException {
        // Do nothing...createFileInstance() below will do the work :-)
    }

    @Override
    protected String getFileAbsoluatePath() {
        // The name is returned unchanged, because HDFS paths are not resolved against the local
        // file system.
        return this.fileName;
    }

    @Override
    protected void createOutputStream(final boolean append) throws IOException, StreamBaseException {
        this.outputStream = this.hdfsCsvWriterHelper.createOutputStream(this, append, this.fileName, this.compressData, getHdfsBufferSizeInteger(),
                getHdfsReplicationShort(), getHdfsBlockSizeLong());
    }

    @Override
    protected void createFileInstance() throws StreamBaseException {
        // No local File is kept. The helper holds the HDFS file instance, opened as currentUser.
        this.theFile = null;
        try {
            this.hdfsCsvWriterHelper.createFileInstance(this, this.fileName, this.currentUser, HDFSCommon.getConfigurationFileAbsolutePath(this,
                    getConfigurationFiles()));
        }
        catch (final IOException e) {
            throw new StreamBaseException("Error creating file: " + e.getMessage(), e);
        }
    }

    @Override
    protected boolean checkFileExists(final String fileName) {
        // Errors are logged and reported as "does not exist", so callers cannot tell a failed
        // lookup from a missing file.
        boolean exists = false;
        try {
            exists = this.hdfsCsvWriterHelper.checkFileExists(this, fileName, this.currentUser, HDFSCommon.getConfigurationFileAbsolutePath(this,
                    getConfigurationFiles()));
        }
        catch (IOException | StreamBaseException e) {
            this.logger.error(String.format("Error checking if file '%s' exists: %s", fileName, e.getMessage()), e);
        }
        return exists;
    }

    @Override
    protected long getFileModificationTime(final String fileName) {
        // On error this returns 0, which callers cannot tell apart from a real modification time
        // of 0.
        long modificationTime = 0;
        try {
            modificationTime = this.hdfsCsvWriterHelper.getFileModificationTime(this, fileName, this.currentUser, HDFSCommon.getConfigurationFileAbsolutePath(
                    this, getConfigurationFiles()));
        }
        catch (IOException | StreamBaseException e) {
            this.logger.error(String.format("Error getting file modification file for file '%s': %s", fileName, e.getMessage()), e);
        }
        return modificationTime;
    }

    @Override
    protected boolean checkFileExists() {
        return checkFileExists(this.fileName);
    }

    @Override
    protected long getFileLength() {
        // On error this returns 0, the same value as for an empty file.
        long result = 0;
        try {
            result = this.hdfsCsvWriterHelper.getFileLength(this, this.fileName, this.currentUser, HDFSCommon.getConfigurationFileAbsolutePath(this,
                    getConfigurationFiles()));
        }
        catch (IOException | StreamBaseException e) {
            this.logger.error(String.format("Error getting file '%s' length: %s", this.fileName, e.getMessage()), e);
        }
        return result;
    }

    @Override
    protected void unlockFile() {
        // Do not do file locking here.
    }

    @Override
    public void flush() throws IOException {
        // The base class is flushed first so its buffered data reaches the stream before the
        // helper flushes it to HDFS.
        super.flush();
        this.hdfsCsvWriterHelper.flush();
    }

    @Override
    protected void closeOutputFile(final Tuple tuple, final String fileName) {
        // The base file is closed before the helper. A failure in the helper's close is only
        // logged.
        super.closeOutputFile(tuple, fileName);
        try {
            this.hdfsCsvWriterHelper.close();
        }
        catch (final IOException e) {
            this.logger.error(String.format("Error closing file system: %s", e.getMessage()), e);
        }
    }

    @Override
    protected void rollFile() {
        try {
            if (this.outputStream != null) {
                try {
                    // The helper is closed even if closing the stream throws, and the roll below
                    // still runs.
                    try {
                        this.outputStream.close();
                    } finally {
                        this.hdfsCsvWriterHelper.close();
                    }
                }
                catch (final IOException e) {
                    this.logger.error(String.format("Error during file roll trying to close previous file: %s", e.getMessage()), e);
                }
            }

            // Rolling goes through an HDFS-specific roll utility that uses the current user and
            // the configuration files.
            Util.rollFile(this.fileName, false, this.rollPeriod,
                    this.hdfsCsvWriterHelper.createHDFSRollFileUtil(this, this.logger, this.fileName, this.currentUser, HDFSCommon
                            .getConfigurationFileAbsolutePath(this, getConfigurationFiles())));
        }
        catch (IOException | StreamBaseException e) {
            this.logger.error(String.format("Error during file roll: %s", e.getMessage()), e);
        }
    }

    /**
     * Sets the "default user name"
     *
     * @param defaultUser the default user name to use when the control tuple does not supply one (default-default is "")
     */
    public void setDefaultUser(final String defaultUser) {
        this.defaultUser = defaultUser;
    }

    /**
     * Returns the "default user name"
     *
     * @return the default user name to use when the control tuple does not supply one
     */
    public String getDefaultUser() {
        return this.defaultUser;
    }

    /**
     * Sets the "HDFS Buffer Size"
     *
     * @param bufferSize the HDFS buffer size property (default is "").
     */
    public void setHdfsBufferSize(final String bufferSize) {
        this.hdfsBufferSize = bufferSize;
    }

    /**
     * Returns the "HDFS Buffer Size"
     *
     * @return the HDFS buffer size property
     */
    public String getHdfsBufferSize() {
        return this.hdfsBufferSize == null ? "" : this.hdfsBufferSize;
    }

    /**
     * Returns the "HDFS Buffer Size"
     *
     * @return the HDFS buffer size property as an Integer or null if the property has not been specified
     */
    public Integer getHdfsBufferSizeInteger() {
        if (this.hdfsBufferSize == null || this.hdfsBufferSize.length() <= 0) {
            return null;
        }
        return Integer.parseInt(this.hdfsBufferSize);
    }

    /**
     * Sets the "HDFS Replication Count"
     *
     * @param replicationCount the HDFS replication count property (default is "").
     */
    public void setHdfsReplication(final String replicationCount) {
        this.hdfsReplication = replicationCount;
    }

    /**
     * Returns the "HDFS Replication Count"
     *
     * @return the HDFS replication count property
     */
    public String getHdfsReplication() {
        return this.hdfsReplication == null ? "" : this.hdfsReplication;
    }

    /**
     * Returns the "HDFS Replication Count"
     *
     * @return the HDFS replication count property as a Short or null if the property has not been specified
     */
    public Short getHdfsReplicationShort() {
        // Short.parseShort throws NumberFormatException for non-numeric text or values outside
        // -32768..32767, such as "40000".
        if (this.hdfsReplication == null || this.hdfsReplication.length() <= 0) {
            return null;
        }
        return Short.parseShort(this.hdfsReplication);
    }

    /**
     * Sets the "HDFS Block Size"
     *
     * @param blockSize the HDFS block size property (default is "").
     */
    public void setHdfsBlockSize(final String blockSize) {
        this.hdfsBlockSize = blockSize;
    }

    /**
     * Returns the "HDFS Block Size"
     *
     * @return the HDFS block size property
     */
    public String getHdfsBlockSize() {
        return this.hdfsBlockSize == null ? "" : this.hdfsBlockSize;
    }

    /**
     * Returns the "HDFS Block Size"
     *
     * @return the HDFS block size property as a Long or null if the property has not been specified
     */
    public Long getHdfsBlockSizeLong() {
        if (this.hdfsBlockSize == null || this.hdfsBlockSize.length() <= 0) {
            return null;
        }
        // Long.parseLong throws NumberFormatException for non-numeric text, such as "128M".
        return Long.parseLong(this.hdfsBlockSize);
    }

    /**
     * Returns the configuration files for the adapter.
     *
     * @return configuration files
     */
    public String[] getConfigurationFiles() {
        return configurationFiles;
    }

    /**
     * Sets the configuration files for the adapter.
     *
     * @param configurationFiles the configuration files
     */
    public void setConfigurationFiles(String[] configurationFiles) {
        this.configurationFiles = configurationFiles;
    }
}
