package com.melnodor.sb.adapter.filereader;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.FileSerializeFormat;
import com.melnodor.sb.adapter.common.IFileReader;
import com.melnodor.sb.adapter.hdfs.common.HDFSCommon;
import com.melnodor.sb.adapter.hdfs.common.HDFSFileReaderHelper;
import com.melnodor.sb.adapter.hdfs.common.IHDFSReader;
import com.melnodor.sb.adapter.serialize.avro.AvroFileReader;
import com.melnodor.sb.adapter.serialize.parquet.ParquetFileReader;
import com.melnodor.sb.operator.IResourceReader;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * 
 * File Reader for Hadoop's HDFS filesystem.
 *
 */
public class HDFSFileReader extends FileReader implements IHDFSReader,
                                                          IResourceReader {

    private static final String DISPLAY_NAME =
            "TIBCO StreamBase File Reader Adapter For Apache Hadoop Distributed File System (HDFS)";

    private static final String SHORT_DISPLAY_NAME = "HDFS File Reader";

    /** The default user to access the file as */
    private String defaultUser = "";
    /** The field name containing the user to access the file as */
    private String userFieldName = "";
    /** The Hadoop buffer size */
    private String hdfsBufferSize;
    /** The output schema and the schema for use by a serializer */
    protected Schema schema;
    /** The serialization format to use */
    protected FileSerializeFormat serializeFormat = FileSerializeFormat.NONE;
    /** Reader object, if the blob data should be passed to a serializer */
    protected IFileReader fileReader;
    /** The hdfs configuration file(s) if required: core-site & hdfs-site */
    protected String[] configurationFiles;

    /**
     * Constructor for the "HDFSFileReader" Operator. It will read the file
     * specified using its path and sends the entire contents of the file as a
     * tuple with all contents of the file in a single field.
     * 
     */
    public HDFSFileReader() {
        setDisplayName(DISPLAY_NAME);
        setShortDisplayName(SHORT_DISPLAY_NAME);
        setDisplayDescription("The File Reader For Apache Hadoop Distributed File System (HDFS) reads a text file and emits a tuple with a string field containing the entire contents of the file.");
    }

    /**
     * Creates the properties which are used to configure which ever
     * serializer (serializeFormat) is selected, without the need to include
     * all of the required properties in this adaptors Bean definition, the
     * properties are simply passed to the serializer
     * 
     * @param streamToTuple the input tuple used to determine the user, may be null
     * @return properties which were generated from the current values of this operator
     * @throws TypecheckException 
     */
    private Map<String, Object> createSerializerProperties(Tuple streamToTuple) throws TypecheckException {
        Map<String, Object> properties = new HashMap<>();
        properties.put("defaultFileName", getDefaultFileName());
        properties.put("schema", getSchema());
        // Failures while resolving configuration files or the user are rethrown as
        // TypecheckException. This applies even when the method is called during a read.
        try {
            properties.put("configurationFiles",
                    HDFSCommon.getConfigurationFileAbsolutePath(this, getConfigurationFiles()));
        } catch (StreamBaseException e) {
            throw new TypecheckException("Error getting configuration file: " + e.getMessage(), e);
        }
        try {
            properties.put("user", getUserFromTuple(streamToTuple));
        } catch (TupleException e) {
            throw new TypecheckException("Error getting user from tuple: " + e.getMessage(), e);
        }

        return properties;
    }
    
    /**
     * Ensures the Hadoop read options are valid.
     * 
     * @see com.melnodor.sb.adapter.hdfs.common.HDFSCommon
     * 
     * @throws TypecheckException
     *              If there are any issues with the property values.
     */
    @Override
    public void typecheck() throws TypecheckException {
        // The parent's checks run before the HDFS read options are validated.
        super.typecheck();
        HDFSCommon.typecheckReadOptions(this, hdfsBufferSize);
    }
    
    /**
     * Initialises the IFileReader from com.melnodor.sb.adapter.serialize
     * and typechecks it. This IFileReader is used to transform the data being
     * read into a different data form if required.
     * 
     */
    protected void typecheckFileName() throws TypecheckException {
        // Is there a serializer for the format required, and is a schema
        // required for serialization
        createFileReader();
        if (fileReader != null) {
            fileReader.typecheck(this, getLogger(),
                    createSerializerProperties(null), getSchema());
        }
    }
    
    /**
     * @see com.melnodor.sb.adapter.filereader.FileReader#createControlSchemaFields()
     */
    @Override
    protected Schema.Field[] createControlSchemaFields() {
        List<Schema.Field> fields = new LinkedList<Schema.Field>();
        fields.addAll(Arrays.asList(super.createControlSchemaFields()));
        // The control schema gains a string User field after all of the parent's control fields.
        fields.add(new Schema.Field("User", CompleteDataType.forString()));
        return fields.toArray(new Schema.Field[] {});
    }
    
    /**
     * @param fileNameFieldName - this is used to determine whether to add a
     *            fileNameFieldName field to the output schema.
     * @return Added to the super class implementation is the adding on of the
     *         user field if appropriate
     * @see com.melnodor.sb.adapter.filereader.FileReader#createOutputSchema(java.lang.String, java.lang.String)
     */
    @Override
    protected Schema createOutputSchema(String fileNameFieldName,
            String mainName) {
        Schema parentSchema =
                super.createOutputSchema(fileNameFieldName, mainName);

        // What is the output field to fill with the file data
        List<Schema.Field> fields =
                new LinkedList<Schema.Field>(Arrays.asList(parentSchema.getFields()));
        if (!enableControlPort && !passThroughFields
            && !Util.isEmpty(userFieldName)) {
            // The user field is inserted at index 1, directly after the first field of the parent
            // schema. This only happens when the control port is disabled, pass-through is off,
            // and a user field name is set.
            fields.add(1, new Schema.Field(userFieldName, CompleteDataType.forString()));
        }
        return new Schema(parentSchema.getName(), fields);
    }

    /**
     * Determines what is the datatype of the data field
     * 
     * @see com.melnodor.sb.adapter.filereader.FileReader#getOutputSchemaCompleteDataType()
     */
    @Override
    protected CompleteDataType getOutputSchemaCompleteDataType() {
        CompleteDataType dataFieldCompleteDataType =
                super.getOutputSchemaCompleteDataType();
        if (isBlobData()) {
            switch (serializeFormat) {
            case NONE:
                break;
            // Any serializer format other than NONE replaces the data field type. Without a file
            // schema the field falls back to a string.
            default:
                // Serialized data is emitted as a tuple of the file schema
                dataFieldCompleteDataType =
                        (schema == null ? CompleteDataType.forString()
                                       : CompleteDataType.forTuple(schema));
            }
        }
        return dataFieldCompleteDataType;
    }

    private String getUserFromTuple(Tuple tuple) throws NullValueException,
                                                 TupleException {
        // A null tuple, such as the one passed during typecheck, always yields the default user.
        String currentUser = defaultUser;

        // Discount the optional fields to find whether a user field is present
        if (tuple != null) {
            // The User can only be found by position here, so the optional pattern, recurse and
            // replacement fields are discounted first. The replacement field is discounted only
            // for text reads. For example, an input schema (file, user, pattern) with a file
            // pattern field configured gives 3 - 1 = 2, so field 1 is taken as the user.
            int fieldCount = tuple.getSchema().getFieldCount();
            fieldCount -= (!Util.isEmpty(getRecurseSubFoldersField()) ? 1 : 0);
            fieldCount -= (!Util.isEmpty(getFilePatternField()) ? 1 : 0);
            fieldCount -=
                    (!Util.isEmpty(getReplacementDataFieldName())
                     && !isBlobData() ? 1 : 0);

            // In pass-through mode the user is looked up by field name, never by position. A null
            // value, or a field missing from this tuple's schema, falls back to the default user.
            if (enableControlPort && passThroughFields) {
                // The field containing the user has been specified
                if (!Util.isEmpty(userFieldName)
                    && tuple.getSchema().hasField(userFieldName)) {
                    currentUser =
                            tuple.isNull(userFieldName) ? defaultUser
                                                       : tuple.getString(userFieldName);
                }
            } else if (fieldCount == 2) {
                // In positional mode field 1 is the user only when exactly two counted fields
                // remain. A null value there falls back to the default user.
                currentUser =
                        tuple.isNull(1) ? defaultUser : tuple.getString(1);
            }
        }

        return currentUser;
    }

    protected InputStream createInputStream(String fileToRead, Tuple inputTuple,
            Tuple outputTuple) throws Exception {
        return HDFSFileReaderHelper.createInputStream(this,
                                                    getUserFromTuple(inputTuple),
                                                    fileToRead,
                                                    getHdfsBufferSizeInteger(),
                                                    HDFSCommon.getConfigurationFileAbsolutePath(this, getConfigurationFiles()),
                                                    !isBlobData()
                                                        || (isBlobData() && isExtractCompressedBlobData()),
                                                    getReadAsResource());
    }

    /**
     * @see com.melnodor.sb.adapter.filereader.FileReader#validateControlPort(com.melnodor.sb.Schema)
     */
    protected void validateControlPort(Schema inputSchema)
            throws TypecheckException {
        validateFilePatternAndRecurseFields(inputSchema);

        checkReplacementsField(inputSchema);

        // If using pass through fields only need to check the filename and user field names
        if (passThroughFields) {

            if (Util.isEmpty(filenameField)) {
                throw new Operator.PropertyTypecheckException(this, "filenameField",
                                                     String.format("The Filename Field name must have a value."));
            }
            
            // A TupleException from the schema lookup is reported as the same property error as a
            // missing or wrongly typed field.
            try {
                if (!inputSchema.hasField(filenameField)
                    || inputSchema.getField(filenameField).getDataType() != DataType.STRING) {
                    throw new Operator.PropertyTypecheckException(this,
                                                         "filenameField",
                                                         String.format("The Filename Field must exist in the input schema and be of type %s.",
                                                                       DataType.STRING.getName()));
                }
            } catch (TupleException e) {
                throw new Operator.PropertyTypecheckException(this,
                                                     "filenameField",
                                                     String.format("The Filename Field must exist in the input schema and be of type %s.",
                                                                   DataType.STRING.getName()));
            }
            
            // In pass-through mode the file name is read by the configured field name, which was
            // checked above to exist and be a string.
            controlPortFileNameFieldName = filenameField;
            
            try {
                if (!Util.isEmpty(userFieldName)
                    && (!inputSchema.hasField(userFieldName)
                        || inputSchema.getField(userFieldName).getDataType() != DataType.STRING)) {
                    throw new Operator.PropertyTypecheckException(this,
                                                         "userFieldName",
                                                         String.format("If the User Field is specified it must exist in the input schema and be of type %s.",
                                                                       DataType.STRING.getName()));
                }
            } catch (TupleException e) {
                throw new Operator.PropertyTypecheckException(this,
                                                     "userFieldName",
                                                     String.format("If the User Field is specified it must exist in the input schema and be of type %s.",
                                                                   DataType.STRING.getName()));
            }
            
        } else {
            int fieldCount = inputSchema.getFieldCount();
            fieldCount -=
                    (!Util.isEmpty(getRecurseSubFoldersField()) ? 1 : 0);
            fieldCount -= (!Util.isEmpty(getFilePatternField()) ? 1 : 0);
            fieldCount -=
                    (!Util.isEmpty(getReplacementDataFieldName())
                     && !isBlobData() ? 1 : 0);

            // When there is more than one counted field, field 1 is reserved for the user. None of
            // the optional pattern, recurse or replacement fields may sit at index 1.
            if (fieldCount > 1) {
                if (inputSchema.getFieldIndex(getFilePatternField()) == 1) {
                    throw new TypecheckException(
                                                 String.format("Input schema second field of type %s must provide the user to access the file with.",
                                                               DataType.STRING.getName()));
                }
                if (inputSchema.getFieldIndex(getRecurseSubFoldersField()) == 1) {
                    throw new TypecheckException(
                                                 String.format("Input schema second field of type %s must provide the user to access the file with.",
                                                               DataType.STRING.getName()));
                }
                if (inputSchema.getFieldIndex(getReplacementDataFieldName()) == 1) {
                    throw new TypecheckException(
                                                 String.format("Input schema second field of type %s must provide the user to access the file with.",
                                                               DataType.STRING.getName()));
                }
            }
            // With one counted field, the file name at index 0 must be a string. With more, the
            // user at index 1 must also be a string. Field 0 is not type-checked in the second
            // case.
            if ((fieldCount == 1
                 && inputSchema.getField(0).getDataType() != DataType.STRING)
                || (fieldCount > 1
                    && inputSchema.getField(1).getDataType() != DataType.STRING)) {
                throw new TypecheckException(
                                             String.format("Input schema must contain 2 fields, the first of type %s, which provides the name of the file to read, the second of type %s, which provides the user to access the file with.",
                                                           DataType.STRING.getName(),
                                                           DataType.STRING.getName()));
            }
            // In positional mode the file name is always taken from the first input field,
            // whatever its name.
            controlPortFileNameFieldName = inputSchema.getField(0).getName();
        }
    }
    
    @Override
    protected void setOutputTupleFields(Tuple streamToTuple, Tuple outputTuple)
            throws TupleException {
        super.setOutputTupleFields(streamToTuple, outputTuple);

        // The user is resolved for every tuple but written to the output only in pass-through
        // control-port mode, where the output is addressed by the user field name.
        String user = getUserFromTuple(streamToTuple);
        if (enableControlPort && passThroughFields && !Util.isEmpty(userFieldName)) {
            outputTuple.setField(userFieldName, user);
        }
    }

    protected boolean isDirectory(Tuple streamToTuple, String fileToRead) throws StreamBaseException {
        try {
            return HDFSFileReaderHelper.isDirectory(this,
                                                    getUserFromTuple(streamToTuple),
                                                    fileToRead,
                                                    HDFSCommon.getConfigurationFileAbsolutePath(this, getConfigurationFiles()));
        } catch (IOException | InterruptedException e) {
            throw new StreamBaseException("Error checking directory: " + e.getMessage(), e);
        }
    }
    
    protected List<String> getFolderFileList(Tuple inputTuple, String folder,
                                             String pattern,
                                             boolean recurse,
                                             Logger logger) throws StreamBaseException {
    	try {
	        return HDFSFileReaderHelper.getFileList(this,
	                                         getUserFromTuple(inputTuple),
	                                         inputTuple, folder, pattern,
	                                         recurse,
	                                         HDFSCommon.getConfigurationFileAbsolutePath(this, getConfigurationFiles()),
	                                         logger);
    	} catch (StreamBaseException | IOException | InterruptedException e) {
            throw new StreamBaseException("Error getting file list: " + e.getMessage(), e);
        }
    }

    protected boolean readUsingSerializer(String fileToRead, Tuple inputTuple,
            Tuple outputTuple) {
        // Returns true whenever a serializer format is selected for blob data, even if reading
        // failed or no serializer exists, so the caller does not also read the file itself.
        // Returns false for text reads and for NONE.
        if (blobData) {
            switch (serializeFormat) {
            case NONE:
                break;
            default:
                if (fileReader != null) {
                    try {
                        fileReader.startRead(this, getLogger(),
                                createSerializerProperties(inputTuple),
                                fileToRead, inputTuple, getSchema(), readAsResource);
                        Tuple dataTuple;
                        // Every tuple the serializer yields is emitted until it returns null,
                        // which marks the end of the file.
                        while ((dataTuple = fileReader.readTuple()) != null) {
                            emitTuple(dataTuple, fileToRead, inputTuple,
                                    outputTuple);
                        }
                    } catch (Exception e) {
                        logReadError(fileToRead, e, inputTuple);
                    }
                } else {
                    logReadError(fileToRead,
                            new StreamBaseException("Failed to create a file serializer to perform read"),
                            inputTuple);
                }
                return true;
            }
        }

        return false;
    }

    protected void closeFileStream(BufferedReader reader,
            InputStream inputStream, String fileToRead, Tuple inputTuple,
            Tuple outputTuple) {
        try {
            boolean deafultClose = true;
            // When a serializer format is selected, only the serializer is closed and the buffered
            // reader is left alone.
            if (blobData) {
                switch (serializeFormat) {
                case NONE:
                    break;
                default:
                    deafultClose = false;
                    if (fileReader != null) {
                        fileReader.close();
                    }
                }
            }

            // Close the reader unless a serializer has handled the file
            if (deafultClose && reader != null) {
                reader.close();
            }
        } catch (Exception e) {
            String message =
                    String.format("Error closing file '%s': %s", fileToRead,
                            e.getMessage());
            statusPort.onStatus("Read", "Error", fileToRead, message,
                    inputTuple);
            logger.error(message, e);
        }
    }

    /**
     * Creates the serializer reader for the selected serialization format.
     * 
     * @return the reader, or null if no serializer applies
     */
    protected IFileReader createFileReader() {
        // The field is reset first so that formats without a serializer leave no reader from an
        // earlier format behind.
        fileReader = null;
        
        switch (serializeFormat) {
        case AVRO:
            fileReader =
                    new AvroFileReader();
            break;
        case PARQUET:
            fileReader =
                    new ParquetFileReader();
            break;
        default:
            break;
        }

        return fileReader;
    }

    /**
     * @param defaultUser
     *            the user to set
     */
    public void setDefaultUser(String defaultUser) {
        this.defaultUser = defaultUser;
    }

    /**
     * @return the user
     */
    public String getDefaultUser() {
        return defaultUser;
    }

    /**
     * @param userFieldName
     *            the userFieldName to set
     */
    public void setUserFieldName(String userFieldName) {
        this.userFieldName = userFieldName;
    }

    /**
     * @return the userFieldName
     */
    public String getUserFieldName() {
        return userFieldName;
    }

    /**
     * @return whether the userFieldName field should be enabled
     */
    public boolean shouldEnableUserFieldName() {
        // The User Field property is only meaningful when the control port is enabled with
        // pass-through fields, because only then is the user looked up by name.
        return (passThroughFields && enableControlPort);
    }

    /**
     * @param hdfsBufferSize
     *            the hdfsBufferSize to set
     */
    public void setHdfsBufferSize(String hdfsBufferSize) {
        this.hdfsBufferSize = hdfsBufferSize;
    }

    /**
     * @return the hdfsBufferSize
     */
    public String getHdfsBufferSize() {
        // A null buffer size is reported as an empty string.
        return hdfsBufferSize == null ? "" : hdfsBufferSize;
    }

    /**
     * @return the hdfsBufferSize as an Integer
     */
    public Integer getHdfsBufferSizeInteger() {
        // A null or empty buffer size gives null. Any other text is parsed with Integer.parseInt,
        // which throws NumberFormatException if the text is not a whole number.
        return (hdfsBufferSize != null && hdfsBufferSize.length() > 0 ? Integer.valueOf(Integer.parseInt(hdfsBufferSize))
                                                                     : null);
    }

    /**
     * @return the schema
     */
    public Schema getSchema() {
        return schema;
    }

    /**
     * @param schema
     *            the schema to set
     */
    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    /**
     * Enables the schema property field, only enabled if using a specific
     * serializer and that serializer requires a schema
     * 
     * @return if the schema property field should be enabled
     */
    public boolean shouldEnableSchema() {
        if (blobData) {
            switch (serializeFormat) {
            case NONE:
                break;
            default:
                // This has a side effect: it replaces the current serializer reader with a new one
                // for the selected format.
                createFileReader();
                return fileReader == null ? false
                                         : fileReader.requiresSchema();
            }
        }

        return false;
    }

    /**
     * @return the serializeFormat
     */
    public FileSerializeFormat getSerializeFormat() {
        return serializeFormat;
    }

    /**
     * @param serializeFormat
     *            the serializeFormat to set
     */
    public void setSerializeFormat(FileSerializeFormat serializeFormat) {
        this.serializeFormat = serializeFormat;
    }

    /**
     * @return the true if Blob data is checked
     */
    public boolean shouldEnableSerializeFormat() {
        // A serialization format applies only to blob data.
        return blobData;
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
