package com.melnodor.sb.adapter.xmlfilewriter;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.RollBuffer;
import com.melnodor.sb.adapter.hdfs.common.HDFSCommon;
import com.melnodor.sb.adapter.hdfs.common.HDFSRollBuffer;
import com.melnodor.sb.adapter.hdfs.common.IHDFSWriter;
import com.melnodor.sb.operator.IResourceReader;

import java.nio.charset.Charset;

/**
 * Class that extends {@link XMLFileWriter} and implements the write to HDFS:
 * <ol>
 * <li> Overrides {@link #createRollBuffer()} to create a {@link HDFSRollBuffer}
 *  instead of a {@link RollBuffer}.
 * <li> Implements the parameters of HDFS: {@link IHDFSWriter}
 *  classes.
 * </ol>
 * 
 */
public class HDFSXMLFileWriter extends XMLFileWriter implements IHDFSWriter, IResourceReader {
    private static final String DISPLAY_NAME = "TIBCO StreamBase XML File Writer Adapter For Apache Hadoop Distributed File System (HDFS)";

    private static final String SHORT_DISPLAY_NAME = "HDFS XML File Writer";

    /** The user name to use when writing to HDFS */
    private String user = "";

    /** The HDFS buffer size */
    private String hdfsBufferSize;

    /** The HDFS replication count */
    private String hdfsReplication;

    /** The HDFS block size */
    private String hdfsBlockSize;

    /** The configuration files to use */
    protected String[] configurationFiles;

    /**
     * A blank user, buffer size, replication or block size is allowed and reaches the roll buffer
     * as "" or null.
     */
    public HDFSXMLFileWriter() {
        super();
        setDisplayName(DISPLAY_NAME);
        setShortDisplayName(SHORT_DISPLAY_NAME);
        setDisplayDescription("The XML File Writer for Apache Hadoop Distributed File System (HDFS) is an embedded adapter suitable for streaming tuples to a text file formatted with XML tags.");
    }

    /**
     * When getUseDefaultCharset() is set, the platform default charset name is used and the
     * charset property is ignored. Unset HDFS options are passed as null values.
     */
    protected RollBuffer createRollBuffer() throws StreamBaseException {
        return new HDFSRollBuffer(
            this,
            this.fileName,
            this.user,
            this.maxFileSize,
            this.bufferSize,
            this.flushInterval,
            (getUseDefaultCharset()) ? Charset.defaultCharset().name() : this.charset,
            this.logger,
            getHdfsBufferSizeInteger(),
            getHdfsReplicationShort(),
            getHdfsBlockSizeLong(),
            HDFSCommon.getConfigurationFileAbsolutePath(this, getConfigurationFiles()));
    }

    /**
     * Setter for the user name to use when writing to HDFS
     * 
     * @param user The user name
     */
    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Gets the user name to use when writing to HDFS
     * 
     * @return The user
     */
    public String getUser() {
        return this.user;
    }

    public void setHdfsBufferSize(String bufferSize) {
        this.hdfsBufferSize = bufferSize;
    }

    public String getHdfsBufferSize() {
        // An unset value reads back as "" so the property shows as blank; the same holds for
        // replication and block size.
        return (this.hdfsBufferSize == null) ? "" : this.hdfsBufferSize;
    }

    public Integer getHdfsBufferSizeInteger() {
        return (this.hdfsBufferSize != null && this.hdfsBufferSize.length() > 0) ? Integer.parseInt(this.hdfsBufferSize) : null;
    }

    public void setHdfsReplication(String replicationCount) {
        this.hdfsReplication = replicationCount;
    }

    public String getHdfsReplication() {
        return (this.hdfsReplication == null) ? "" : this.hdfsReplication;
    }

    public Short getHdfsReplicationShort() {
        // "3" gives (short) 3 and blank gives null. Values outside -32768..32767 or text that is
        // not a number make Short.parseShort throw NumberFormatException.
        return (this.hdfsReplication != null && this.hdfsReplication.length() > 0) ? Short.parseShort(this.hdfsReplication) : null;
    }

    public void setHdfsBlockSize(String blockSize) {
        this.hdfsBlockSize = blockSize;
    }

    public String getHdfsBlockSize() {
        return (this.hdfsBlockSize == null) ? "" : this.hdfsBlockSize;
    }

    public Long getHdfsBlockSizeLong() {
        // The value is parsed as a long so that sizes above the int range are accepted. For
        // example, "134217728" gives 134217728L, and blank gives null.
        return (this.hdfsBlockSize != null && this.hdfsBlockSize.length() > 0) ? Long.parseLong(this.hdfsBlockSize) : null;
    }

    /**
     * @return Returns the HDFS configuration files property
     */
    public String[] getConfigurationFiles() {
        return this.configurationFiles;
    }

    /**
     * Setter for the HDFS configuration files property
     * 
     * @param configurationFiles The list of file paths representing the files to read
     */
    public void setConfigurationFiles(String[] configurationFiles) {
        this.configurationFiles = configurationFiles;
    }
}
