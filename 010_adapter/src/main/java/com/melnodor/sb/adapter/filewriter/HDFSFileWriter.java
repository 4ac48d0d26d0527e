/*
 * Writes tuples to files on a Hadoop file system, either as raw or compressed bytes through the
 * inherited stream path, or through an Avro or Parquet writer when a serialization format is
 * chosen. Open, write, flush and close each switch on serializeFormat. NONE defers to the
 * superclass, which writes into the HDFS stream that createFileOutputStream returns. Any other
 * format goes to the IFileWriter kept on the per-file HDFSFileInstance. The user, buffer size,
 * replication, block size and configuration files are either passed to the HDFS helper or packed
 * into a property map for the serializer each time a file is opened.
 */
package com.melnodor.sb.adapter.filewriter;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.FileSerializeFormat;
import com.melnodor.sb.adapter.common.IFileWriter;
import com.melnodor.sb.adapter.hdfs.common.FileUtil;
import com.melnodor.sb.adapter.hdfs.common.HDFSCommon;
import com.melnodor.sb.adapter.hdfs.common.HDFSFileWriterHelper;
import com.melnodor.sb.adapter.hdfs.common.IHDFSWriter;
import com.melnodor.sb.adapter.serialize.avro.AvroFileWriter;
import com.melnodor.sb.adapter.serialize.parquet.ParquetFileWriter;
import com.melnodor.sb.operator.IResourceReader;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <P>
 * The File Writer Adapter for Apache HDFS writes a file
 * to a configured
 * Hadoop Distributed File System resource.
 * </P>
 */
public class HDFSFileWriter extends FileWriter implements IHDFSWriter,
IResourceReader
{
    /**
     * typecheck rejects this compression unless a serialization format other than NONE is
     * selected.
     */
    public static final String FileWriterCompressionSnappy = "Snappy";
    /**
     * Offered as the fileCompression choices by the bean info, which replaces the inherited list
     * with this one.
     */
    public static final String[] HDFSFileWriterCompression = new String[] {
    "GZip", "BZip2", "Zip", FileWriterCompressionSnappy, "None"  };

    private static final String DISPLAY_NAME = "TIBCO StreamBase File Writer Adapter For Apache Hadoop Distributed File System (HDFS)";
    private static final String SHORT_DISPLAY_NAME = "HDFS File Writer";

    /**
     * Used whenever a tuple supplies no User value, so an empty string here means no user is given
     * unless the property is set.
     */
    private String defaultUser = "";
    /**
     * These three sizes stay as strings; the typed getters below parse them on demand and turn
     * null or empty into null.
     */
    private String hdfsBufferSize;
    private String hdfsReplication;
    private String hdfsBlockSize;

    /**
     * The Hadoop configuration files to use
     */
    protected String[] configurationFiles;

    /**
     * The serialize format to use when writing a file
     */
    protected FileSerializeFormat serializeFormat = FileSerializeFormat.NONE;

    /**
     * The output schema to use when writing a file 
     */
    protected String outputSchema = "";

    public HDFSFileWriter()
    {
	super();
	setDisplayName(DISPLAY_NAME);
	setShortDisplayName(SHORT_DISPLAY_NAME);
	setDisplayDescription("The File Writer Adapter for Apache HDFS writes a file to a configured Hadoop Distributed File System resource.");
    }

    @Override
    protected Set<String> createOptionalFieldsSet()
    {
	// The User field on the command port is optional
	Set<String> startSet = super.createOptionalFieldsSet();
	// Lets command tuples omit the User field, which getUserFromWriteData checks for before
	// reading.
	startSet.add("User");
	return startSet;
    }

    @Override
    protected Schema.Field[] createCommandSchemaFields()
    {
	// Adds the User field to the command port schema
	List<Schema.Field> fields = new LinkedList<>();
	// Keeps the inherited command fields in their order and appends the string User field last.
	fields.addAll(Arrays
		.asList(super.createCommandSchemaFields()));
	fields.add(new Schema.Field("User",
		CompleteDataType.forString()));
	return fields.toArray(new Schema.Field[0]);
    }

    /**
     * Falls back to defaultUser when writeData is null (as during typecheck), when the tuple has
     * no User field or a null User, or when reading the field throws.
     */
    private String getUserFromWriteData(final WriteData writeData) {
	String currentUser = defaultUser;
	if (writeData != null && writeData.tuple != null && writeData.tuple.getSchema().hasField("User"))
	{
	    try
	    {
		currentUser = writeData.tuple.isNull("User") ? defaultUser : writeData.tuple.getString("User");
	    }
	    catch (Exception e)
	    {
		return defaultUser;
	    }
	}
	return currentUser;
    }

    /**
     * Setup all the properties needed to write data
     * @param fileInstance the file intance to use
     * @param writeData the write data
     * @return the properties to use
     * @throws TypecheckException 
     */
    private Map<String, Object> createSerializerProperties(
	    final FileInstance fileInstance,
	    final WriteData writeData) throws TypecheckException
    {
	// Handed to the serializer's typecheck and startWrite; the three HDFS sizes may be null when
	// their properties are empty.
	final Map<String, Object> properties = new HashMap<>();

	// standard properties
	properties.put("defaultFileName",
		getDefaultFileName());
	properties.put("dataField", getDataField());
	properties.put("writeLineSeparatorAfterTuple",
		fileInstance.getWriteLineSeparatorAfterTuple());
	properties.put("fileCompression",
		fileInstance.getCompression());
	properties.put("fileCreateMode",
		fileInstance.getCreateMode());
	properties.put("flushInterval",
		fileInstance.getFlushInterval());
	properties.put("defaultUser", getDefaultUser());

	properties.put("outputSchema", getOutputSchema());
	// HDFS Properties
	properties.put("hdfsBufferSize", getHdfsBufferSizeInteger());
	properties.put("hdfsReplication", getHdfsReplicationShort());
	properties.put("hdfsBlockSize", getHdfsBlockSizeLong());
	properties.put("user", getUserFromWriteData(writeData));
	try {
	    // The configuration paths are resolved to absolute form here, and a failure is rethrown as
	    // a TypecheckException carrying the cause.
	    properties.put("configurationFiles", HDFSCommon.getConfigurationFileAbsolutePath(this, getConfigurationFiles()));
	} catch (StreamBaseException e) {
	    throw new TypecheckException("Error getting configuration file: " + e.getMessage(), e);
	}
	return properties;
    }


    @Override
    public void typecheck() throws TypecheckException
    {
	// The inherited checks run first.
	super.typecheck();

	// Builds a throwaway instance from the configured defaults so the chosen serializer can check
	// the input schema at typecheck time; for NONE no writer is set, so that check is skipped.
	HDFSFileInstance fileInstance = getHDFSFileInstance(createFileInstance(defaultFileName, fileCompression, fileCreateMode, flushInterval, writeLineSeparatorAfterTuple));
	createFileWriter(fileInstance);
	if (fileInstance.getFileWriter() != null)
	{

	    fileInstance.getFileWriter().typecheck(this, logger,
		    getInputSchema(0), 
		    createSerializerProperties(fileInstance, null));
	}

	// For example, fileCompression "Snappy" with format NONE fails here on the fileCompression
	// property, after any serializer check has passed.
	if (fileCompression.equals(FileWriterCompressionSnappy) && serializeFormat.equals(FileSerializeFormat.NONE))
	{
	    throw new PropertyTypecheckException(this, "fileCompression",
	    "Snappy compression is only available with Avro and Parquet serialization formats.");
	}

    }

    /**
     * Returns the wrapped HDFS stream only for NONE; for Avro or Parquet the serializer owns its
     * output and null is returned, and any open error is logged and also yields null.
     */
    protected OutputStream createFileOutputStream(
	    final FileInstance fileInstance, final WriteData writeData)
    {
	try
	{
	    HDFSFileInstance hdfsFileInstance = getHDFSFileInstance(fileInstance);
	    switch (serializeFormat)
	    {
	    case NONE:
	    {
		final String fileName = fileInstance.getFileName();
		final String currentUser = getUserFromWriteData(writeData);
		final boolean fileExists = FileUtil.exists(this, fileName, currentUser, HDFSCommon.getConfigurationFileAbsolutePath(this, getConfigurationFiles()));
		// The create mode is compared case-insensitively, so "append" sets append; an unrecognised
		// mode leaves all three flags false.
		final boolean fail = fileInstance.getCreateMode().toLowerCase().equals("Fail".toLowerCase());
		final boolean overwrite = fileInstance.getCreateMode().toLowerCase().equals("Overwrite".toLowerCase());
		final boolean append = fileInstance.getCreateMode().toLowerCase().equals("Append".toLowerCase());

		// With mode Fail and an existing file, a Rejected status is raised and nothing is opened.
		if (fail && fileExists)
		{
		    onStatus("User Input", "Rejected", fileInstance.getFileName(), String.format("File '%s' already exists", new Object[] {fileInstance.getFileName(), fileInstance.getCreateMode(), fileInstance.getCompression()}), writeData == null ? null : writeData.tuple, true);
		    return null;
		}

		// The helper opens the HDFS file with the mode flags, the optional sizes and the resolved
		// configuration files.
		OutputStream underlyingFileStream = hdfsFileInstance.getHDFSFileWriterHelper().createFileWriter(this, fileName,
			currentUser, fail, overwrite, append, getHdfsBufferSizeInteger(), getHdfsReplicationShort(), getHdfsBlockSizeLong(), HDFSCommon.getConfigurationFileAbsolutePath(this, getConfigurationFiles()));
		// The inherited code wraps the raw stream for the chosen compression and is told whether
		// the file already existed.
		return createZipOutputStream(fileInstance, underlyingFileStream, writeData, fileExists);
	    }
	    default:
		// A new serializer is created on every open, replacing any earlier one on this instance.
		createFileWriter(fileInstance);
		if (hdfsFileInstance != null && hdfsFileInstance.getFileWriter() != null)
		{
		    Schema schemaToUse = getInputSchema(0);

		    // When a data field is set, the serializer gets that field's nested schema, matching
		    // writeDataTuple, which writes only that sub-tuple.
		    if (!Util.isEmpty(dataField))
		    {
			schemaToUse = schemaToUse.getField(dataField).getSchema();
		    }
		    hdfsFileInstance.getFileWriter().startWrite(this, logger, schemaToUse, createSerializerProperties(fileInstance, writeData), fileInstance.getFileName(), writeData != null ? writeData.tuple : null);
		}

		// The Open status is raised here only on the serializer path.
		onStatus(
		    "User Input",
		    "Open",
		    fileInstance.getFileName(),
		    String
		    .format(
			"File '%s' has been opened for writing (%s) compression (%s)",
			fileInstance.getFileName(), fileInstance.getCreateMode(), fileInstance.getCompression()), writeData == null ? null : writeData.tuple, true);

		// Leaves the switch and reaches the final null return, since the serializer needs no
		// stream from the caller.
		break;
	    }

	}
	// A file system without append (file://, a checksummed local file system) throws
	// UnsupportedOperationException for Append.
	catch (   IOException | InterruptedException  | StreamBaseException | UnsupportedOperationException  e) {
	    // The last argument is true unless the open was triggered by a data tuple.
	    logWriterError(
		    writeData == null ? null : writeData.tuple,
			    String.format("Error: Opening file '%s': %s", fileInstance.getFileName(),
				    e.getMessage()), e, 
				    writeData == null ? true : !writeData.dataTuple);
	}
	return null;
    }

    @Override
    protected void performFlush(final FileInstance fileInstance, final boolean fromCommand) throws IOException
    {
	// For NONE the inherited flush runs first, so bytes buffered in the wrapping streams reach the
	// HDFS stream before the helper flushes it.
	HDFSFileInstance hdfsFileInstance = getHDFSFileInstance(fileInstance);
	switch (serializeFormat)
	{
	case NONE:
	    super.performFlush(fileInstance, fromCommand);
	    if (hdfsFileInstance != null && hdfsFileInstance.getHDFSFileWriterHelper() != null)
	    {
		hdfsFileInstance.getHDFSFileWriterHelper().flush();
	    }
	    break;

	default:
	    if (hdfsFileInstance != null && hdfsFileInstance.getFileWriter() != null)
	    {
		// The serializer is told whether the flush came from a command.
		hdfsFileInstance.getFileWriter().flush(fromCommand);
	    }
	    break;
	}

    }

    @Override
    protected void writeDataTuple(final FileInstance fileInstance,
	    final WriteData writeData) throws StreamBaseException, IOException
	    {
	HDFSFileInstance hdfsFileInstance = getHDFSFileInstance(fileInstance);
	switch (serializeFormat)
	{
	case NONE:
	    // Raw bytes go through the inherited write into the stream opened above.
	    super.writeDataTuple(fileInstance, writeData);
	    break;

	default:
	    if (hdfsFileInstance != null && hdfsFileInstance.getFileWriter() != null)
	    {
		// The sub-tuple choice must match the schema given to startWrite in
		// createFileOutputStream.
		if (!Util.isEmpty(dataField))
		{
		    hdfsFileInstance.getFileWriter().writeTuple(
			    writeData.tuple.getTuple(dataField));
		}
		else
		{
		    hdfsFileInstance.getFileWriter().writeTuple(
			    writeData.tuple);
		}
	    }
	    // A flush interval of 0 forces a flush after every serialized tuple.
	    if (fileInstance.getFlushInterval() == 0)
	    {
		if (logger.isTraceEnabled())
		{
		    logger.trace("Flushing file after write");
		}

		performFlush(fileInstance, false);
	    }
	    break;
	}
	    }

    @Override
    protected boolean closeOutputStream(
	    final FileInstance fileInstance)
    {
	// Returns the serializer's close result, or false when no serializer exists; an IOException is
	// logged as a warning and also gives false.
	HDFSFileInstance hdfsFileInstance = getHDFSFileInstance(fileInstance);
	try
	{
	    switch (serializeFormat)
	    {
	    case NONE:
		return super.closeOutputStream(fileInstance);

	    default:
		if (hdfsFileInstance != null && hdfsFileInstance.getFileWriter() != null)
		{
		    return hdfsFileInstance.getFileWriter().close();
		}
		return false;
	    }
	}
	catch (IOException e)
	{
	    logger.warn("Error during close operation: " + e.getMessage(), e);
	}
	return false;
    }

    @Override
    protected void closeZipFile(FileInstance fileInstance) throws IOException {
	// Only the NONE path opens a compression stream in this class, so the serializer formats skip
	// the inherited zip close.
	switch (serializeFormat)
	{
	case NONE:
	    super.closeZipFile(fileInstance);
	    break;

	default:
	    break;
	}
    }

    /**
     * Only AVRO and PARQUET install a writer; other formats leave the instance's writer unchanged,
     * which is null on a new instance.
     */
    protected void createFileWriter(final FileInstance fileInstance)
    {
	switch (serializeFormat)
	{
	case AVRO:
	    getHDFSFileInstance(fileInstance).setFileWriter(new AvroFileWriter());
	    break;
	case PARQUET:
	    getHDFSFileInstance(fileInstance).setFileWriter(new ParquetFileWriter());
	    break;
	default:
	    break;
	}
    }

    public void setDefaultUser(String defaultUser)
    {
	this.defaultUser = defaultUser;
    }

    public String getDefaultUser() {
	return defaultUser;
    }

    /**
     * @param hdfsBufferSize
     *                the hdfsBufferSize to set
     */
    public void setHdfsBufferSize(final String hdfsBufferSize)
    {
	this.hdfsBufferSize = hdfsBufferSize;
    }

    /**
     * @return the hdfsBufferSize
     */
    public String getHdfsBufferSize()
    {
	// The string getters return "" for null, while the typed getters below return null.
	return hdfsBufferSize == null ? "" : hdfsBufferSize;
    }

    /**
     * @return the hdfsBufferSize
     */
    public Integer getHdfsBufferSizeInteger()
    {
	// For example, "4096" gives 4096 and "" gives null; a non-numeric value throws
	// NumberFormatException here.
	return hdfsBufferSize != null && hdfsBufferSize.length() > 0 ? Integer
		.parseInt(hdfsBufferSize) : null;
    }

    public void setHdfsReplication(String replicationCount)
    {
	this.hdfsReplication = replicationCount;
    }

    /**
     * @return the hdfsReplication
     */
    public String getHdfsReplication()
    {
	return hdfsReplication == null ? "" : hdfsReplication;
    }

    /**
     * @return the hdfsReplication
     */
    public Short getHdfsReplicationShort()
    {
	// For example, "3" gives 3; a value outside the short range, such as "40000", throws
	// NumberFormatException.
	return hdfsReplication != null && hdfsReplication.length() > 0 ? Short
		.parseShort(hdfsReplication) : null;
    }

    /**
     * Set the HDFS Block Size
     * 
     * @param blockSize
     *                the block size to set
     */
    public void setHdfsBlockSize(String blockSize)
    {
	this.hdfsBlockSize = blockSize;
    }

    public String getHdfsBlockSize()
    {
	return hdfsBlockSize == null ? "" : hdfsBlockSize;
    }

    /**
     * @return the hdfsBlockSize
     */
    public Long getHdfsBlockSizeLong()
    {
	// Parsed as a long, so for example "134217728" gives 134217728; empty gives null.
	return hdfsBlockSize != null && hdfsBlockSize.length() > 0 ? Long
		.parseLong(hdfsBlockSize) : null;
    }

    /**
     * @return the serializeFormat
     */
    public FileSerializeFormat getSerializeFormat()
    {
	return serializeFormat;
    }

    /**
     * @param serializeFormat the serializeFormat to set
     */
    public void setSerializeFormat(FileSerializeFormat serializeFormat)
    {
	this.serializeFormat = serializeFormat;
    }

    /**
     * @return the output schema
     */
    public String getOutputSchema()
    {
	return outputSchema;
    }

    /**
     * @param avroSchema the output schema to set
     */
    public void setOutputSchema(String avroSchema)
    {
	this.outputSchema = avroSchema;
    }

    public boolean shouldEnableFlushInterval()
    {
	// The flush interval is offered for every format except Parquet.
	return serializeFormat != FileSerializeFormat.PARQUET;
    }

    /**
     * Per-file state: the HDFS helper is created with the instance and used on the NONE path, and
     * the serializer is attached later by createFileWriter.
     */
    protected class HDFSFileInstance extends FileInstance 
    {
	private HDFSFileWriterHelper hdfsFileWriterHelper = new HDFSFileWriterHelper();
	private IFileWriter fileWriter;

	public HDFSFileInstance(
		Operator operator,
		final String fileName,
		final String compression, 
		final String createMode,
		final int flushInterval,
		final boolean writeLineSeparator)
	{
	    super(operator, fileName, compression, createMode, flushInterval, writeLineSeparator);
	}

	public HDFSFileWriterHelper getHDFSFileWriterHelper()
	{
	    return hdfsFileWriterHelper;
	}

	public IFileWriter getFileWriter()
	{
	    return fileWriter;
	}

	public void setFileWriter(IFileWriter fileWriter)
	{
	    this.fileWriter = fileWriter;
	}
    }

    protected HDFSFileInstance getHDFSFileInstance(final FileInstance instance)
    {
	// This is a plain cast, so any instance that was not made by createFileInstance below would
	// throw ClassCastException.
	return instance == null ? null : (HDFSFileInstance)instance;
    }

    protected FileInstance createFileInstance(final String fileName, final String compression, final String createMode, final int flushInterval, final boolean writeSeparator)
    {
	// Overrides the factory so the casts in getHDFSFileInstance hold for instances made here.
	return new HDFSFileInstance(this, fileName, compression, createMode, flushInterval, writeSeparator);
    }

    public String[] getConfigurationFiles() {
	return configurationFiles;
    }

    public void setConfigurationFiles(String[] configurationFiles) {
	this.configurationFiles = configurationFiles;
    }
}
