package com.melnodor.sb.adapter.binary;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.hdfs.common.HDFSBinaryWriterHelper;
import com.melnodor.sb.adapter.hdfs.common.HDFSCommon;
import com.melnodor.sb.adapter.hdfs.common.IHDFSWriter;
import com.melnodor.sb.operator.IResourceReader;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.zip.GZIPOutputStream;

/**
 * This embedded output adapter takes tuples from a stream and writes them to a structured binary file on the connected Hadoop Distributed File System resource.     
 */
public class HDFSBinaryWriter extends BinaryWriter implements IHDFSWriter, IResourceReader {
	
    private static final String DISPLAY_NAME = "TIBCO StreamBase Binary File Writer Adapter For Apache Hadoop Distributed File System (HDFS)";
	private static final String SHORT_DISPLAY_NAME = "HDFS Binary File Writer";
	
	// Property Declarations
	private String defaultUser;
	/**
	 * Name of the file opened most recently; error messages in openFile report it.
	 */
	private String currentFileName;
	private HDFSBinaryWriterHelper hdfsBinaryWriterHelper;

	private String hdfsBufferSize;
	private String hdfsReplication;
	private String hdfsBlockSize;
	
	/**
	 * Configuration resources (such as a core-site.xml or hdfs-site.xml file)
	 * used when accessing the HDFS file system.
	 */
	protected String[] configurationFiles;
	
	public HDFSBinaryWriter() {
		// Initialize member variables to default values.
		defaultUser = "";
		currentFileName = "";
		
		// Set the name that will be displayed in StreamBase Studio.
		setDisplayName(DISPLAY_NAME);
		
		// Set the shortened name that will be displayed in StreamBase Studio.
		setShortDisplayName(SHORT_DISPLAY_NAME);
		
		// Here you can set a description for this adapter type that will be
		// displayed in StreamBase Studio's Properties view.
		setDisplayDescription("The Binary File Writer For Apache HDFS is an embedded output adapter that takes tuples from a stream and" +
			" writes them to a structured binary file on a connected Hadoop Distributed File System resource.");
	}
	
	/**
	 * Creates the next output file and writes its header. Fails if the file
	 * already exists and ifFileExists is set to "Fail".
	 */
	protected void openFile() throws StreamBaseException {
		// The name is computed first because the helper is bound to a single file name.
		currentFileName = nextOutputFileName();
		
		// A new helper is built for every opened file. closeFile releases it again.
		hdfsBinaryWriterHelper = new HDFSBinaryWriterHelper(
                this,
                currentFileName,
                defaultUser,
                getHdfsBufferSizeInteger(),
                getHdfsReplicationShort(),
                getHdfsBlockSizeLong(),
				HDFSCommon.getConfigurationFileAbsolutePath(this, getConfigurationFiles())
                );
		
		if (isDebugEnabled) {
			logger.debug(MessageFormat.format("file: {0}", currentFileName));
		}
		
		try {
			// Check if the file exists
			if (hdfsBinaryWriterHelper.fileExists(this, currentFileName)) {
				// The file exists. Is that ok?
				if (ifFileExists.equals("Fail")) {
					throw new StreamBaseException(MessageFormat.format(
							"Operator {0}: {1} aleady exists, not overwriting", getName(), getCurrentFileName()));
				}
			}
			
			// Compression wraps the raw HDFS stream, and buffering sits outside it, so bytes are
			// buffered before they are compressed.
			if (compressData) {
				fileOutputStream = new GZIPOutputStream(hdfsBinaryWriterHelper.createFileOutputStream(this, currentFileName));
			}
			else {
				fileOutputStream = hdfsBinaryWriterHelper.createFileOutputStream(this, currentFileName);
			}
			outputStream = new DataOutputStream(new BufferedOutputStream(fileOutputStream));
			// Each new file starts its size count at zero.
			currentFileSize = 0;		
		} catch (IOException e1) {
			// IOExceptions from both the existence check and stream creation surface as this one
			// error.
			throw new StreamBaseException(MessageFormat.format(
					"Operator {0}: was unable to create file {1}", getName(), getCurrentFileName()));
		}
		try {
			// The header is written while holding the monitor of the new outputStream.
			synchronized (outputStream) {
				// The header is built from an empty tuple of input port 0's runtime schema.
				writeHeader(getRuntimeInputSchema(0).createTuple());
			}
		} catch (IOException e) {
			throw new StreamBaseException(MessageFormat.format(
					"Operator {0}: Error writing header to {1}, {2}",
					getName(), getCurrentFileName(), e.getMessage()));
		}
	}
	
	/**
	 * Generate the next output file.
	 * @throws StreamBaseException
	 */
	protected String nextOutputFileName() throws StreamBaseException {
		// Each call derives the name from fileName through the roll-file naming of the base class.
		return getRollfileName(fileName);
	}
	
	/**
	 * Calls super.flush and also flushes the HDFS writer helper.
	 * 
	 * @see com.melnodor.sb.adapter.binary.BinaryWriter#flush()
	 */
	@Override
	public void flush() throws IOException
	{
		super.flush();
		// The base class flushes first, then the helper. This requires a prior openFile, since the
		// helper is only assigned there.
		hdfsBinaryWriterHelper.flush();
	}

	
	/**
	 * Closes the file if it is open
	 * 
	 */
	@Override
	protected void closeFile() {
		// The base class closes its streams before the helper is closed. The null check covers a
		// close with no earlier open. Helper close errors are logged, not rethrown.
		super.closeFile();
		if (hdfsBinaryWriterHelper != null) {
			try {
				hdfsBinaryWriterHelper.close();
			} catch (IOException e) {
				logger.error("Error closing the HDFS file system: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * @return the currentFileName
	 */
	protected String getCurrentFileName() {
		return currentFileName;
	}

	/**
	 * @param defaultUser the defaultUser to set
	 */
	public void setDefaultUser(String defaultUser) {
		this.defaultUser = defaultUser;
	}

	/**
	 * @return the defaultUser
	 */
	public String getDefaultUser() {
		return defaultUser;
	}

	/**
	 * @param bufferSize the hdfsBufferSize to set
	 */
	public void setHdfsBufferSize(String bufferSize) {
		this.hdfsBufferSize = bufferSize;
	}

	/**
	 * @return the hdfsBufferSize
	 */
	public String getHdfsBufferSize() {
		return hdfsBufferSize == null ? "" : hdfsBufferSize;
	}
	
    /**
     * @return the hdfsBufferSize value as Integer
     */
    public Integer getHdfsBufferSizeInteger() {
    	// Null or "" yields null; otherwise the text must parse as an int.
    	return (hdfsBufferSize != null && hdfsBufferSize.length() > 0) ? Integer.parseInt(hdfsBufferSize) : null;
    }

	/**
	 * @param replicationCount the hdfsReplication to set
	 */
	public void setHdfsReplication(String replicationCount) {
		this.hdfsReplication = replicationCount;
	}

	/**
	 * @return the hdfsReplication
	 */
	public String getHdfsReplication() {
		return hdfsReplication == null ? "" : hdfsReplication;
	}
	
    /**
     * @return the hdfsReplication value as Short
     */
    public Short getHdfsReplicationShort() {
    	// Null or "" yields null. Values outside the short range, such as "40000", throw
    	// NumberFormatException.
    	return (hdfsReplication != null && hdfsReplication.length() > 0) ? Short.parseShort(hdfsReplication) : null;
    }
	/**
	 * @param blockSize the hdfsBlockSize to set
	 */
	public void setHdfsBlockSize(String blockSize) {
		this.hdfsBlockSize= blockSize;
	}

	/**
	 * @return the hdfsBlockSize
	 */
	public String getHdfsBlockSize() {
		return hdfsBlockSize == null ? "" : hdfsBlockSize;
	}
	
    /**
     * @return the hdfsBlockSize value as Long
     */
    public Long getHdfsBlockSizeLong() {
    	// Null or "" yields null; otherwise the text is parsed as a long, for example "134217728".
    	return (hdfsBlockSize != null && hdfsBlockSize.length() > 0) ? Long.parseLong(hdfsBlockSize) : null;
    }

	/**
	 * @return the configurationFiles
	 */
	public String[] getConfigurationFiles() {
		return configurationFiles;
	}

	/**
	 * @param configurationFiles the configurationFiles to set
	 */
	public void setConfigurationFiles(String[] configurationFiles) {
		this.configurationFiles = configurationFiles;
	}
}
