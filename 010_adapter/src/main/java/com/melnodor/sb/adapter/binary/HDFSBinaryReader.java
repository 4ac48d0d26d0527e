package com.melnodor.sb.adapter.binary;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.hdfs.common.HDFSCommon;
import com.melnodor.sb.adapter.hdfs.common.HDFSSBBinaryInputStream;
import com.melnodor.sb.adapter.hdfs.common.IHDFSReader;
import com.melnodor.sb.operator.IResourceReader;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.SBBinaryInputStream;

import java.io.FileNotFoundException;

/**
 * This embedded input adapter reads structured binary files from an Apache HDFS-conforming filesystem.
 */
public class HDFSBinaryReader extends BinaryReader implements IHDFSReader, IResourceReader {
	
    /**
     * Full name shown in StreamBase Studio; the short name below is used where space is limited.
     */
    private static final String DISPLAY_NAME = "TIBCO StreamBase Binary File Reader Adapter For Apache Hadoop Distributed File System (HDFS)";
	private static final String SHORT_DISPLAY_NAME = "HDFS Binary File Reader";
	
	private String defaultUser;
	/**
	 * User the next input stream is opened as. It is reset to defaultUser at the start of every
	 * read, so a user from one control tuple never carries over to the next.
	 */
	private String currentUser;
	
	private String hdfsBufferSize;
	
	/**
	 * Configuration resources (such as a core-site.xml or hdfs-site.xml file)
	 * used when accessing the HDFS file system.
	 */
	protected String[] configurationFiles;
	
	/**
	 * Default constructor the adapter
	 */
	public HDFSBinaryReader() {
		// Initialize member variables to default values.
		defaultUser = "";
		currentUser = "";
		
		// Set the name that will be displayed in StreamBase Studio.
		setDisplayName(DISPLAY_NAME);
		
		// Set the shortened name that will be displayed in StreamBase Studio.
		setShortDisplayName(SHORT_DISPLAY_NAME);
		
		// Here you can set a description for this adapter type that will be
		// displayed in StreamBase Studio's Properties view.
		setDisplayDescription("The Binary File Reader For Apache Hadoop Distributed File System (HDFS) is an embedded input adapter that reads structured binary files from an Apache Hadoop HDFS file system" +
			" and was created with the StreamBase HDFS Binary File Writer Output Adapter. It is not a general purpose tool to read arbitrary binary files.");
	}
	
	/**
	 * The file name is not validated.
	 */
	protected void typecheckFileName() throws Operator.PropertyTypecheckException {
	}
	
	@Override
	protected void typecheckControlPort() throws TypecheckException {
		super.typecheckControlPort();
		
		// Here we have a non-trivial control port schema, perform its validation
		Schema.Field[] fields = this.getInputSchema(0).getFields();
		// The User field at index 1 is optional. It is only type-checked when the control schema
		// has more than one field.
		if (fields.length > 1) {
			// If the user name field is provided, validate its type to be 'string'
			if (fields[1].getDataType() != DataType.STRING) {
				throw new TypecheckException(String.format("Control port field '%s' must be of type '%s', actual type found is '%s'",
						fields[1].getName(),
						DataType.STRING.getName(),
						fields[1].getDataType().getName()));
			}
		}
	}

	/**
	 * Field order matters: getFileFromTuple reads the user by index 1, so User must stay second
	 * after Filename.
	 */
	protected Schema createControlPortSchema(String mainName) {
		return new Schema(mainName + "ControlSchema",
				new Schema.Field[]{new Schema.Field("Filename", CompleteDataType.forString()),
				new Schema.Field("User", CompleteDataType.forString())});
	}

	protected SBBinaryInputStream createBinaryInputStream(String pathName) throws FileNotFoundException, StreamBaseException {
		return new HDFSSBBinaryInputStream(this,
                pathName,
                currentUser,
                getHdfsBufferSizeInteger(),
				HDFSCommon.getConfigurationFileAbsolutePath(this, getConfigurationFiles()),
                getReadAsResource());
	}

	@Override
	protected void performDefaultRead() {
		// Reset before the base read so the startup read always uses the configured default user,
		// not one left over from an earlier control tuple.
		currentUser = defaultUser;
		super.performDefaultRead();
	}

	@Override
	protected String getFileFromTuple(Tuple controlTuple) {
		// Start from the default so a control schema without a User field, or a failed read, still
		// yields a defined user.
		currentUser = defaultUser;
		try {
			if (controlTuple.getSchema().getFieldCount() > 1) {
				// A null User value falls back to defaultUser. An empty string is not null, so it
				// is used as given.
				currentUser = controlTuple.isNull(1) ? defaultUser : controlTuple.getString(1);
			}
		}
		catch (TupleException ex) {
			// If the user field cannot be read as a string, fall back to the default instead of
			// failing the read.
			currentUser = defaultUser;
		}
		
		// currentUser is already settled here, before the base class resolves the file name.
		return super.getFileFromTuple(controlTuple);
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
	 * @param hdfsBufferSize the hdfsBufferSize to set
	 */
	public void setHdfsBufferSize(String hdfsBufferSize) {
		this.hdfsBufferSize = hdfsBufferSize;
	}

	/**
	 * @return the hdfsBufferSize
	 */
	public String getHdfsBufferSize() {
		// Never returns null; an unset value reads as "".
		return hdfsBufferSize == null ? "" : hdfsBufferSize;
	}
	
    /**
     * @return the hdfsBufferSize value as Integer
     */
    public Integer getHdfsBufferSizeInteger() {
    	// Null or "" means no buffer size and passes null on. For example, "4096" gives 4096.
    	// Non-numeric text throws NumberFormatException.
    	return (hdfsBufferSize != null && hdfsBufferSize.length() > 0) ? Integer.parseInt(hdfsBufferSize) : null;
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
