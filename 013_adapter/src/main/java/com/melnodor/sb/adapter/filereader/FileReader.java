package com.melnodor.sb.adapter.filereader;

import com.melnodor.org.apache.commons.io.IOUtils;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.GetInputStream;
import com.melnodor.sb.adapter.common.ReplacementFieldParser;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * This class implements the TIBCO StreamBase&reg; File Reader Adapter.
 * 
 */
public class FileReader extends InputAdapter implements Parameterizable, Runnable
{
    //
    // These are constants that can be used as maps access values and index into arrays.
    //
    protected static final String GLOB_SYNTAX = "glob:";
    protected static final String DISPLAY_NAME = "TIBCO StreamBase File Reader Adapter";
    protected static final String SHORT_DISPLAY_NAME = "File Reader";
    protected static final String FILE_NAME_FIELD_NAME = "FileName";
    protected static final String FILE_CONTENTS_FIELD_NAME = "FileContents";

    protected static final int CONTROL_INPUT_PORT_NUMBER = 0;
    protected static final int STATUS_OUTPUT_PORT_NUMBER = 0;
    protected static final long ONE_SECOND_IN_MS = 1000;

    // Status data
    protected static final String STATUS_TYPE_USER_INPUT = "User Input";
    protected static final String STATUS_TYPE_READ = "Read";
    protected static final String STATUS_ACTION_REJECTED = "Rejected";
    protected static final String STATUS_ACTION_ERROR = "Error";
    protected static final String STATUS_ACTION_STARTING = "Starting";
    protected static final String STATUS_ACTION_FINISHED = "Finished";

    //
    // These are the operator properties.
    //
    protected String defaultFileName = null;
    protected boolean readAsResource = true;
    protected String filePattern = "*.*";
    protected String filePatternField = "";
    protected boolean recurseSubFolders = true;
    protected String recurseSubFoldersField = "";
    protected boolean blobData = false;
    protected boolean extractCompressedBlobData = true;
    protected boolean oneTuplePerLine = false;
    protected boolean readDefaultFileAtStartup = false;
    protected boolean preserveNewLines = false;
    protected boolean enableControlPort = true;
    protected boolean enableStatusPort = true;
    protected String lineSeparator = null;
    protected boolean passThroughFields = false;
    protected String filenameField = "";
    protected String fileContentsFieldName = FILE_CONTENTS_FIELD_NAME;
    protected String replacementDataFieldName = "";
    protected boolean readFilesSynchronously = false;
    protected LogLevel logLevel = LogLevel.INFO;
    protected boolean useDefaultCharset = true;
    protected String charset;

    //
    // This is everything else.
    //
    protected Logger logger = null;
    protected StatusPort statusPort = null;
    /**
     * The queue is unbounded, so control tuples pile up if they arrive faster than files are read.
     * Requests are read in arrival order.
     */
    protected final LinkedBlockingQueue<Tuple> filesToRead = new LinkedBlockingQueue<Tuple>();
    protected Schema outputSchema = null;
    protected String controlPortFileNameFieldName = null;
    protected int dataOutputPortNumber = 0;
    protected ReplacementFieldParser replacementFieldParser;

    /**
     * Constructor.
     */
    public FileReader()
    {
        super();

        logger = getLogger();
        // These hints match the default configuration: one control input, plus status and data
        // outputs.
        setPortHints(1, 2);
        setDisplayName(DISPLAY_NAME);
        setShortDisplayName(SHORT_DISPLAY_NAME);
        setDisplayDescription("The File Reader reads a text file and emits a tuple with a string field containing the entire contents of the file.");
    }

    /**
     * Gets the operator's port counts.
     * 
     * @return The PortCounts of this operator.
     */
    public PortCounts getPortCounts()
    {
        // The data port always exists. When the status port is enabled it takes port 0 and data
        // moves to port 1.
        return new PortCounts(enableControlPort ? 1 : 0, enableStatusPort ? 2 : 1);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melnodor.sb.operator.Operator#getAsyncInputPorts()
     */
    public int[] getAsyncInputPorts()
    {
        // Returning null keeps the control port synchronous, so each read blocks processTuple
        // until it finishes.
        if (readFilesSynchronously)
        {
            return null;
        }

        return new int[] { CONTROL_INPUT_PORT_NUMBER };
    }

    /**
     * Typechecks all operator parameters.
     * 
     * @exception TypecheckException if there is an error
     */
    public void typecheck() throws TypecheckException
    {
        requireInputPortCount(enableControlPort ? 1 : 0);

        if (enableControlPort)
        {
            validateControlPort(getInputSchema(0));
        }

        if (preserveNewLines)
        {
            // In this mode the configured separator is replaced with the platform's.
            // shouldEnableLineSeparator hides the property accordingly.
            lineSeparator = System.getProperty("line.separator");
        }

        if (!enableControlPort && isEmpty(defaultFileName))
        {
            throw new PropertyTypecheckException(this, "defaultFileName",
                    "A Default File Name must be specified when the Control Port is disabled");
        }

        // With no control port, the startup read is the only way a file is ever read.
        if (!enableControlPort && !readDefaultFileAtStartup)
        {
            throw new PropertyTypecheckException(this, "defaultFileName",
                    "The Default File must be read at startup when the Control Port is disabled");
        }

        // Make sure file name exists and file exists if a name was provided.
        typecheckFileName();

        SBSimpleBeanInfo.checkCharsetProps(this, useDefaultCharset, charset);

        createOutputSchema(!Util.isEmpty(controlPortFileNameFieldName) ? controlPortFileNameFieldName : FILE_NAME_FIELD_NAME, "");

        if (enableStatusPort)
        {
            // The status port echoes control tuples, so it needs the control schema. It gets null
            // when there is no control port.
            statusPort = new StatusPort(STATUS_OUTPUT_PORT_NUMBER, this, logger, enableControlPort ? getInputSchema(0) : null, false, true);
            setOutputSchema(STATUS_OUTPUT_PORT_NUMBER, statusPort.getSchema());
            // Data stays on port 0 when the status port is disabled.
            dataOutputPortNumber = STATUS_OUTPUT_PORT_NUMBER + 1;
        }

        // In pass-through mode this schema carries every control field plus the contents field.
        outputSchema = setOutputSchema(dataOutputPortNumber, createOutputSchema(
            enableControlPort && passThroughFields && !Util.isEmpty(controlPortFileNameFieldName) ? controlPortFileNameFieldName : FILE_NAME_FIELD_NAME, ""));
    }

    protected void validateControlPort(Schema inputSchema) throws TypecheckException
    {
        validateFilePatternAndRecurseFields(inputSchema);
        checkReplacementsField(inputSchema);

        if (passThroughFields)
        {
            if (Util.isEmpty(filenameField))
            {
                throw new PropertyTypecheckException(this, "filenameField", String.format("The Filename Field name must have a value."));
            }

            try
            {
                // getField can throw TupleException, which is reported with the same message.
                if (!inputSchema.hasField(filenameField) || inputSchema.getField(filenameField).getDataType() != DataType.STRING)
                {
                    throw new PropertyTypecheckException(this, "filenameField",
                            String.format("The Filename Field must exist in the input schema and be of type %s.",
                                    DataType.STRING.getName()));
                }
            }
            catch (TupleException e)
            {
                throw new PropertyTypecheckException(this, "filenameField", String.format(
                        "The Filename Field must exist in the input schema and be of type %s.", DataType.STRING.getName()));
            }
            controlPortFileNameFieldName = filenameField;
        }
        else
        {
            //@formatter:off
            int fieldCount = inputSchema.getFieldCount() 
                    - (Util.isEmpty(getRecurseSubFoldersField()) ? 0 : 1) 
                    - (Util.isEmpty(getFilePatternField()) ? 0 : 1)
                    - (Util.isEmpty(replacementDataFieldName) || isBlobData() ? 0 : 1);
            //@formatter:on
            if ((fieldCount != 1 || inputSchema.getField(0).getDataType() != DataType.STRING) || (fieldCount == 1 && (inputSchema.getFieldIndex(getFilePatternField()) == 0
                    || inputSchema.getFieldIndex(getRecurseSubFoldersField()) == 0 || inputSchema.getFieldIndex(getReplacementDataFieldName()) == 0)))
            {
                throw new TypecheckException(String.format(
                        "Input schema field field must be of type %s, which provides the name of the file to read", DataType.STRING.getName()));
            }

            // Outside pass-through mode, status messages and the output schema use whatever name
            // field 0 has.
            controlPortFileNameFieldName = inputSchema.getField(0).getName();
        }
    }

    protected void validateFilePatternAndRecurseFields(Schema inputSchema) throws TypecheckException
    {
        try
        {
            if (!Util.isEmpty(getRecurseSubFoldersField()))
            {
                if (!inputSchema.hasField(getRecurseSubFoldersField()) || !inputSchema.getField(getRecurseSubFoldersField()).getDataType().equals(DataType.BOOL))
                {
                    throw new PropertyTypecheckException(this, "recurseSubFoldersField", String.format(
                            "If specified the recurse sub folder field must exist in the input schema and be of type %s.",
                            DataType.BOOL.getName()));
                }
            }
        }
        catch (TupleException e1)
        {
            throw new PropertyTypecheckException(this, "recurseSubFoldersField", String.format(
                    "If specified the recurse sub folder field must exist in the input schema and be of type %s.", DataType.BOOL.getName()));
        }

        try
        {
            if (!Util.isEmpty(getFilePatternField()))
            {
                if (!inputSchema.hasField(getFilePatternField()) || !inputSchema.getField(getFilePatternField()).getDataType().equals(DataType.STRING))
                {
                    throw new PropertyTypecheckException(this, "filePatternField", String.format(
                            "If specified the folder pattern field must exist in the input schema and be of type %s.", DataType.STRING.getName()));
                }
            }
        }
        catch (TupleException e1)
        {
            throw new PropertyTypecheckException(this, "filePatternField", String.format(
                    "If specified the folder pattern field must exist in the input schema and be of type %s.", DataType.STRING.getName()));
        }
    }

    protected void checkReplacementsField(Schema inputSchema) throws PropertyTypecheckException
    {
        // Blob output never goes through string replacement, so the field is not checked then.
        if (Util.isEmpty(replacementDataFieldName) || isBlobData())
        {
            return;
        }

        if (!inputSchema.hasField(replacementDataFieldName))
        {
            throw new PropertyTypecheckException(this, "replacementDataFieldName",
                    "The field name specified as the replacement data field must exist in the incoming tuple");
        }

        try
        {
            if (inputSchema.getField(replacementDataFieldName).getDataType() != DataType.TUPLE)
            {
                throw new PropertyTypecheckException(this, "replacementDataFieldName",
                        "The field name specified as the replacement data field must be of type tuple");
            }
        }
        catch (TupleException e)
        {
            throw new PropertyTypecheckException(this, "replacementDataFieldName",
                    "The field name specified as the replacement data field must exist in the incoming tuple");
        }

    }

    protected void typecheckFileName() throws TypecheckException
    {
        // A blank or unset name skips the check, because the name may come from the control port
        // at run time.
        String trimmedFile = defaultFileName == null ? "" : defaultFileName.trim();
        if (isEmpty(trimmedFile))
        {
            return;
        }

        try
        {
            // A directory is accepted whether or not files are read as resources.
            if (new File(trimmedFile).isDirectory())
            {
                return;
            }

            if (getReadAsResource())
            {
                // Any exception from the resource lookup is reported below as a defaultFileName
                // error.
                getResourceFile(trimmedFile);
                return;
            }

            if (!(new File(trimmedFile).exists()))
            {
                throw new PropertyTypecheckException(this, "defaultFileName", "File or folder " + defaultFileName + " does not exist");
            }
        }
        catch (Exception e)
        {
            throw new PropertyTypecheckException(this, "defaultFileName", e.getMessage());
        }
    }

    protected Schema.Field[] createControlSchemaFields()
    {
        // This matches the single-string-field layout that validateControlPort requires outside
        // pass-through mode.
        return new Schema.Field[] { new Schema.Field("Filename", CompleteDataType.forString()) };
    }

    protected Schema createControlSchema(String mainName)
    {
        return new Schema(mainName + "ControlSchema", createControlSchemaFields());
    }

    /**
     * Returns the control port schema that is proposed if the control input port is not connected when typechecking begins.
     * 
     * @return The schema this operator will use if no control port is connected.
     */
    public Schema[] getProposedInputSchemas(String mainName)
    {
        return new Schema[] { createControlSchema(mainName) };
    }

    protected Schema createOutputSchema(String fileNameFieldName, String mainName)
    {
        CompleteDataType dataFieldCompleteDataType = getOutputSchemaCompleteDataType();

        if (enableControlPort && passThroughFields)
        {
            List<Schema.Field> fields = new ArrayList<Schema.Field>();
            // The contents field comes first, followed by every input field in order.
            fields.add(new Schema.Field(!Util.isEmpty(fileContentsFieldName) ? fileContentsFieldName : FILE_CONTENTS_FIELD_NAME, dataFieldCompleteDataType));
            Schema inputSchema = getInputSchema(0);
            if (inputSchema != null)
            {
                for (Schema.Field field : inputSchema.getFields())
                {
                    fields.add(field);
                }
            }

            // The schema name stays empty for an empty mainName; "Foo" gives "FooOutputSchema".
            return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "OutputSchema"), fields.toArray(new Schema.Field[0]));
        }

        return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "OutputSchema"),
                new Schema.Field[] { new Schema.Field(fileNameFieldName, CompleteDataType.forString()), new Schema.Field(FILE_CONTENTS_FIELD_NAME, dataFieldCompleteDataType) });
    }

    protected CompleteDataType getOutputSchemaCompleteDataType()
    {
        return isBlobData() ? CompleteDataType.forBlob() : CompleteDataType.forString();
    }

    protected static boolean isEmpty(String s)
    {
        // Whitespace-only strings count as empty as well.
        return Util.isEmpty(s) || s.trim().length() == 0;
    }

    /**
     * Initializes the operator.
     * 
     * @exception StreamBaseException if an error occurs.
     */
    @Override
    public void init() throws StreamBaseException
    {
        super.init();

        if (!Util.isEmpty(replacementDataFieldName))
        {
            replacementFieldParser = new ReplacementFieldParser();
        }

        // This replaces the constructor's logger with one at the configured level and hands it to
        // the status port.
        logger = AdapterUtil.getLogger(this, getLogLevel());

        if (enableStatusPort)
        {
            statusPort.setLogger(logger);
            // Runtime schemas replace the ones built during typecheck.
            statusPort.setSchema(getRuntimeOutputSchema(STATUS_OUTPUT_PORT_NUMBER));
        }

        outputSchema = getRuntimeOutputSchema(dataOutputPortNumber);

        // If configured to read the default file at startup, queue an empty control tuple
        // so that the default file (or folder) is read.
        if (readDefaultFileAtStartup && !isEmpty(defaultFileName))
        {
            // The startup tuple has every field null, so the filename falls back to
            // defaultFileName. It is always queued for the run thread, even when files are read
            // synchronously.
            Tuple inputTuple = isEnableControlPort() ? getRuntimeInputSchema(0).createTuple() : createControlSchema("").createTuple();
            filesToRead.add(inputTuple);
        }

        // Registered in every mode, because the startup request above is queued and only run()
        // takes it off the queue.
        registerRunnable(this, true);
    }

    /**
     * Processes each input tuple and schedules a file to read.
     * 
     * @param inputPort The input port on which the tuple arrived.
     * @param tuple The tuple to process.
     * @exception StreamBaseException if an error occurs.
     */
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException
    {
        String filename = "";

        if (enableControlPort && passThroughFields)
        {
            // Only a null field falls back to the default file. An empty or whitespace-only name
            // is rejected below.
            filename = !tuple.isNull(filenameField) ? tuple.getString(filenameField) : defaultFileName;
        }
        else
        {
            filename = !tuple.isNull(CONTROL_INPUT_PORT_NUMBER) ? tuple.getString(CONTROL_INPUT_PORT_NUMBER) : defaultFileName;
        }

        if (isEmpty(filename))
        {
            if (enableStatusPort)
            {
                // The control tuple is echoed with the rejection, and nothing is read.
                statusPort.onStatus(STATUS_TYPE_USER_INPUT, STATUS_ACTION_REJECTED, "",
                        String.format("Control port field '%s' may not be null", controlPortFileNameFieldName), tuple);
            }
            return;
        }

        if (readFilesSynchronously)
        {
            readFile(tuple);
        }
        else
        {
            filesToRead.add(tuple);
        }
    }

    protected void setOutputTupleFields(Tuple tuple, Tuple outputTuple) throws TupleException
    {
        String filename = "";

        if (enableControlPort && passThroughFields)
        {
            filename = !tuple.isNull(filenameField) ? tuple.getString(filenameField) : defaultFileName;
            outputTuple.setField(filenameField, filename);
        }
        else
        {
            // Outside pass-through mode, output field 0 holds the filename and field 1 the
            // contents.
            filename = !tuple.isNull(CONTROL_INPUT_PORT_NUMBER) ? tuple.getString(CONTROL_INPUT_PORT_NUMBER) : defaultFileName;
            outputTuple.setField(CONTROL_INPUT_PORT_NUMBER, filename);
        }
    }

    /**
     * Takes queued control tuples and reads the files they name while the operator runs.
     */
    @Override
    public void run()
    {
        while (shouldRun())
        {
            Tuple tuple = null;
            try
            {
                // The 50 ms timeout lets the loop recheck shouldRun() so the thread exits when the
                // operator stops. An interrupt is treated as an empty poll.
                tuple = filesToRead.poll(50, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e2)
            {
                tuple = null;
            }

            if (tuple == null)
            {
                continue;
            }

            readFile(tuple);
        }
    }

    private void readFile(Tuple inputTuple)
    {
        String fileToRead = null;

        try
        {
            // One output tuple is reused for every file in a folder and every line of a file.
            // Pass-through fields are copied once, and each emit overwrites only the filename and
            // contents fields.
            Tuple outputTuple = outputSchema.createTuple();
            if (enableControlPort && passThroughFields)
            {
                for (Schema.Field field : inputTuple.getSchema().getFields())
                {
                    // Fields are copied by name. The pass-through output schema contains every
                    // input field.
                    outputTuple.setField(field.getName(), inputTuple.getField(field.getName()));
                }
                setOutputTupleFields(inputTuple, outputTuple);
                fileToRead = (!inputTuple.isNull(filenameField) ? inputTuple.getString(filenameField) : defaultFileName);
            }
            else
            {
                setOutputTupleFields(inputTuple, outputTuple);
                fileToRead = (!inputTuple.isNull(CONTROL_INPUT_PORT_NUMBER) ? inputTuple.getString(CONTROL_INPUT_PORT_NUMBER) : defaultFileName);
            }

            String useFilePattern = getFilePattern();
            // The pattern field overrides the property only when it exists and holds a non-null,
            // non-empty value.
            if (!Util.isEmpty(getFilePatternField()) && inputTuple.getSchema().hasField(getFilePatternField())
                    && !inputTuple.isNull(getFilePatternField()) && !Util.isEmpty(inputTuple.getString(getFilePatternField())))
            {
                useFilePattern = inputTuple.getString(getFilePatternField());
            }

            boolean recurse = isRecurseSubFolders();
            if (!Util.isEmpty(getRecurseSubFoldersField()) && inputTuple.getSchema().hasField(getRecurseSubFoldersField())
                    && !inputTuple.isNull(getRecurseSubFoldersField()))
            {
                // A null recurse field keeps the recurseSubFolders property.
                recurse = inputTuple.getBoolean(getRecurseSubFoldersField());
            }

            if (isDirectory(inputTuple, fileToRead))
            {
                if (enableStatusPort)
                {
                    statusPort.onStatus(STATUS_TYPE_READ, STATUS_ACTION_STARTING, fileToRead, String.format("Starting to read folder '%s'", fileToRead),
                            inputTuple);
                }

                // An empty pattern falls back to "*.*". Under glob rules that matches only names
                // containing a dot, so a file named "README" is skipped.
                List<String> files = getFolderFileList(inputTuple, fileToRead, Util.isEmpty(useFilePattern) ? "*.*" : useFilePattern, recurse, logger);
                for (String file : files)
                {
                    if (enableStatusPort)
                    {
                        statusPort.onStatus(STATUS_TYPE_READ, STATUS_ACTION_STARTING, file, String.format("Starting to read '%s'", file), inputTuple);
                    }

                    // The result is not checked here, so a file that fails still gets a Finished
                    // event after its Error event. For a single file, Finished is sent only on
                    // success.
                    readSingleFile(file, inputTuple, outputTuple);

                    if (enableStatusPort)
                    {
                        statusPort.onStatus(STATUS_TYPE_READ, STATUS_ACTION_FINISHED, file, String.format("Finished reading '%s'", file), inputTuple);
                    }
                }

                if (enableStatusPort)
                {
                    statusPort.onStatus(STATUS_TYPE_READ, STATUS_ACTION_FINISHED, fileToRead, String.format("Finished reading folder '%s'", fileToRead),
                            inputTuple);
                }
            }
            else
            {
                if (enableStatusPort)
                {
                    statusPort.onStatus(STATUS_TYPE_READ, STATUS_ACTION_STARTING, fileToRead, String.format("Starting to read '%s'", fileToRead),
                            inputTuple);
                }

                if (readSingleFile(fileToRead, inputTuple, outputTuple))
                {
                    if (enableStatusPort)
                    {
                        statusPort.onStatus(STATUS_TYPE_READ, STATUS_ACTION_FINISHED, fileToRead, String.format("Finished reading '%s'", fileToRead),
                                inputTuple);
                    }
                }
            }

        }
        catch (Exception e)
        {
            // fileToRead is still null if the failure happens before the name is resolved.
            logReadError(fileToRead, e, inputTuple);
        }
    }

    protected boolean isDirectory(Tuple tuple, String fileToRead) throws StreamBaseException
    {
        // This checks the local file system even when files are read as resources, so a classpath
        // name is always treated as a single file.
        return new File(fileToRead).isDirectory();
    }

    protected List<String> getFolderFileList(Tuple tuple, final String folder, String pattern, final boolean recurse, final Logger logger)
            throws StreamBaseException
    {
        FileSystem fileSystems = FileSystems.getDefault();
        final PathMatcher pathMatcher = fileSystems.getPathMatcher(GLOB_SYNTAX + pattern);
        DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>()
        {
            @Override
            public boolean accept(Path file) throws IOException
            {
                boolean isDirectory = Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS);
                boolean matchesPattern = pathMatcher.matches(file.getFileName());

                if (logger.isTraceEnabled() && isDirectory && recurse)
                {
                    logger.trace("Directory found: " + file.toString());
                }

                if (logger.isTraceEnabled() && matchesPattern)
                {
                    logger.trace("Matches pattern: " + file.toString());
                }

                // Directories pass the filter when the per-tuple recurse value is set. If recurse
                // is false, only subfolders whose own name matches the pattern are returned.
                return (isDirectory && recurse) || matchesPattern;
            }
        };

        List<String> files = new ArrayList<String>();
        // Files are returned in directory-listing order, which the file system does not guarantee
        // to be sorted.
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(Paths.get(folder), filter))
        {
            for (Path path : directoryStream)
            {
                // NOFOLLOW_LINKS means a symbolic link to a folder is not descended into; it is
                // listed like a file if its name matches the pattern.
                if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) && recurse)
                {
                    files.addAll(getFolderFileList(tuple, path.toString(), pattern, recurse, logger));
                }
                else
                {
                    files.add(path.toString());
                }
            }
        }
        catch (IOException e)
        {
            // Any listing error aborts the whole folder. The caller reports it as one read error.
            throw new StreamBaseException("Error getting file list: " + e.getMessage(), e);
        }

        return files;
    }

    /**
     * Reads the contents of a file and emits the data in a tuple to the output port. If preserveNewlines is true
     * the file is read in blocks of characters until the entire file is read. If oneTuplePerLine is true, then one tuple
     * is emitted per line in the file.
     * 
     * @param fileToRead The name of the file to read.
     * @param inputTuple The control tuple that requested the read.
     * @param outputTuple The tuple that is filled in and emitted to the output port.
     * @return false if the file could not be opened or read, otherwise true.
     */
    protected boolean readSingleFile(String fileToRead, Tuple inputTuple, Tuple outputTuple)
    {
        BufferedReader reader = null;
        InputStream inputStream = null;

        try
        {
            // The base hook always returns false. An override returning true takes over the read
            // entirely, and this method then returns true.
            if (!readUsingSerializer(fileToRead, inputTuple, outputTuple))
            {
                try
                {

                    if (isBlobData())
                    {
                        inputStream = createInputStream(fileToRead, inputTuple, outputTuple);
                    }
                    else
                    {
                        inputStream = createInputStream(fileToRead, inputTuple, outputTuple);
                    }

                    if (!isBlobData())
                    {
                        if (getUseDefaultCharset())
                        {
                            reader = new BufferedReader(new InputStreamReader(inputStream));
                        }
                        else
                        {
                            try
                            {
                                reader = new BufferedReader(new InputStreamReader(inputStream, getCharset()));
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                // An unknown charset fails this file only, with an Error status
                                // and a false result.
                                logReadError(fileToRead, e, inputTuple);
                                return false;
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    logReadError(fileToRead, e, inputTuple);
                    return false;
                }

                try
                {
                    if (isBlobData())
                    {
                        readFileAsBlob(inputStream, fileToRead, inputTuple, outputTuple);
                        return true;
                    }

                    if (preserveNewLines)
                    {
                        readFileByCharacters(reader, fileToRead, inputTuple, outputTuple);
                        return true;
                    }

                    readFileByLines(reader, fileToRead, inputTuple, outputTuple);
                }
                catch (Exception e)
                {
                    logReadError(fileToRead, e, inputTuple);
                    return false;
                }
            }
        }
        finally
        {
            // The finally block runs on every return above, so a stream opened before a charset
            // error is still closed.
            closeFileStream(reader, inputStream, fileToRead, inputTuple, outputTuple);
        }

        return true;
    }

    protected boolean readUsingSerializer(String fileToRead, Tuple inputtuple, Tuple outputtuple)
    {
        return false;
    }

    protected void closeFileStream(BufferedReader reader, InputStream inputStream, String fileToRead, Tuple inputTuple, Tuple outputTuple)
    {
        try
        {
            // The reader wraps inputStream. In blob mode only inputStream is set.
            if (reader != null)
            {
                reader.close();
            }

            if (inputStream != null)
            {
                inputStream.close();
            }
        }
        catch (Exception e)
        {
            String message = String.format("Error closing file '%s': %s", fileToRead, e.getMessage());
            statusPort.onStatus(STATUS_TYPE_READ, STATUS_ACTION_ERROR, fileToRead, message, inputTuple);
            logger.error(message, e);
        }
    }

    protected InputStream createInputStream(String fileToRead, Tuple inputTuple, Tuple outputTuple) throws Exception
    {
        // Text is always run through decompression. Blob data is decompressed only when
        // extractCompressedBlobData is set.
        return GetInputStream.getCompressedOrNot(this, fileToRead, !isBlobData() || isBlobData() && isExtractCompressedBlobData(), getReadAsResource());
    }

    private void readFileAsBlob(InputStream inputStream, String fileToRead, Tuple inputTuple, Tuple outputTuple) throws IOException
    {
        // The whole file is loaded into one array, and the view covers all of it.
        byte[] bytes = IOUtils.toByteArray(inputStream);
        emitTuple(ByteArrayView.makeView(bytes, 0, bytes.length), fileToRead, inputTuple, outputTuple);
    }

    private void readFileByLines(BufferedReader reader, String fileToRead, Tuple inputTuple, Tuple outputTuple) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        String line = null;
        // readLine strips terminators. The separator is appended after every line, including the
        // last: "a\nb" with separator "\n" gives "a\nb\n", and with no separator gives "ab".
        while ((line = reader.readLine()) != null)
        {
            sb.append(line);
            if (!Util.isEmpty(lineSeparator))
            {
                sb.append(lineSeparator);
            }

            if (oneTuplePerLine)
            {
                emitTuple(sb, fileToRead, inputTuple, outputTuple);
                sb.setLength(0);
            }
        }

        // In whole-file mode an empty file still emits one tuple with empty contents. In per-line
        // mode it emits nothing.
        if (!oneTuplePerLine)
        {
            emitTuple(sb, fileToRead, inputTuple, outputTuple);
        }
    }

    private void readFileByCharacters(BufferedReader reader, String fileToRead, Tuple inputTuple, Tuple outputTuple) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[1000];
        int len;
        // In per-line mode every character is first held as a boxed Character, so the whole file
        // is in memory before any tuple is sent.
        List<Character> fileContents = new ArrayList<Character>();
        while (true)
        {
            len = reader.read(buf);
            if (len == -1)
            {
                break;
            }

            if (oneTuplePerLine)
            {
                for (int i = 0; i < len; i++)
                {
                    fileContents.add(buf[i]);
                }
            }
            else
            {
                sb.append(buf, 0, len);
            }
        }

        if (!oneTuplePerLine)
        {
            emitTuple(sb, fileToRead, inputTuple, outputTuple);
        }
        else
        {
            char c;
            int size = fileContents.size();
            for (int i = 0; i < size; i++)
            {
                c = fileContents.get(i);
                sb.append(c);

                // Lines are split only after the whole file is buffered, so a "\r\n" pair that
                // straddles two 1000-char reads stays together. Terminators stay in the emitted
                // text: "a\r\nb\rc\nd" emits "a\r\n", "b\r", "c\n" and "d".
                if (c == '\n')
                {
                    // Cover the unix file format.
                    emitTuple(sb, fileToRead, inputTuple, outputTuple);
                    sb.setLength(0);
                }
                else if (c == '\r')
                {
                    // Cover Macintosh and Windows file formats.
                    if (i < size - 1 && fileContents.get(i + 1) == '\n')
                    {
                        // Windows format, append the next character and increment the pointer.
                        sb.append(fileContents.get(++i));
                    }

                    emitTuple(sb, fileToRead, inputTuple, outputTuple);
                    sb.setLength(0);
                }
            }

            // Trailing text without a terminator becomes the last tuple. An empty file emits
            // nothing in per-line mode.
            if (sb.length() > 0)
            {
                emitTuple(sb, fileToRead, inputTuple, outputTuple);
            }
        }
    }

    private void emitTuple(ByteArrayView btyeBuffer, String fileToRead, Tuple inputTuple, Tuple outputTuple)
    {
        try
        {
            if (enableControlPort && passThroughFields)
            {
                // This overwrites the name written by setOutputTupleFields with the actual file
                // being read, so folder reads report each file's path rather than the folder name.
                outputTuple.setString(filenameField, fileToRead);
                outputTuple.setBlobBuffer(fileContentsFieldName, btyeBuffer);
                sendOutput(dataOutputPortNumber, outputTuple);
            }
            else
            {
                outputTuple.setString(CONTROL_INPUT_PORT_NUMBER, fileToRead);
                // Index 1 is the contents field of the two-field (filename, contents) schema.
                outputTuple.setBlobBuffer(CONTROL_INPUT_PORT_NUMBER + 1, btyeBuffer);
                sendOutput(dataOutputPortNumber, outputTuple);
            }
        }
        catch (StreamBaseException e)
        {
            logReadError(fileToRead, e, inputTuple);
        }
    }

    protected void emitTuple(Tuple dataTuple, String fileToRead, Tuple inputTuple, Tuple outputTuple)
    {
        try
        {
            if (enableControlPort && passThroughFields)
            {
                outputTuple.setString(filenameField, fileToRead);
                outputTuple.setTuple(fileContentsFieldName, dataTuple);
                sendOutput(dataOutputPortNumber, outputTuple);
            }
            else
            {
                outputTuple.setString(CONTROL_INPUT_PORT_NUMBER, fileToRead);
                outputTuple.setTuple(CONTROL_INPUT_PORT_NUMBER + 1, dataTuple);
                sendOutput(dataOutputPortNumber, outputTuple);
            }
        }
        catch (StreamBaseException e)
        {
            logReadError(fileToRead, e, inputTuple);
        }
    }

    private void emitTuple(StringBuilder sb, String fileToRead, Tuple inputTuple, Tuple outputTuple)
    {
        try
        {
            String output = sb.toString();

            // The parser exists whenever a replacement field name is set. Replacement applies only
            // to string output, and only when the control tuple carries that field.
            if (replacementFieldParser != null && !Util.isEmpty(replacementDataFieldName) && inputTuple.getSchema().hasField(replacementDataFieldName))
            {
                try
                {
                    output = replacementFieldParser.replaceFields(output, inputTuple.getTuple(replacementDataFieldName));
                }
                catch (Exception e)
                {
                    // A replacement failure drops only this tuple. The error is reported, and
                    // later lines of the same file are still processed.
                    logReadError(
                            fileToRead,
                            String.format(
                                    "Error parsing replacement fields at field '%s'%s: (%s)%s%s",
                                    replacementFieldParser.getCurrentField(),
                                    replacementFieldParser.getCurrentFormat().length() > 0 ? String.format(" with format '%s'",
                                            replacementFieldParser.getCurrentFormat()) : "", e.getClass().getSimpleName(), e.getMessage(),
                                    logger.isDebugEnabled() ? System.getProperty("line.separator") + Arrays.toString(e.getStackTrace()) : ""), inputTuple);
                    return;
                }
            }

            if (enableControlPort && passThroughFields)
            {
                outputTuple.setString(filenameField, fileToRead);
                outputTuple.setString(fileContentsFieldName, output);
                sendOutput(dataOutputPortNumber, outputTuple);
            }
            else
            {
                outputTuple.setString(CONTROL_INPUT_PORT_NUMBER, fileToRead);
                outputTuple.setString(CONTROL_INPUT_PORT_NUMBER + 1, output);
                sendOutput(dataOutputPortNumber, outputTuple);
            }
        }
        catch (StreamBaseException e)
        {
            logReadError(fileToRead, e, inputTuple);
        }
    }

    private void logReadError(String fileToRead, String error, Tuple tuple)
    {
        String msg = String.format("Error reading file '%s': %s", fileToRead, error);

        if (enableStatusPort)
        {
            statusPort.onStatus(STATUS_TYPE_READ, STATUS_ACTION_ERROR, fileToRead, msg, tuple);
        }
        logger.warn(msg);
    }

    protected void logReadError(String fileToRead, Exception e, Tuple tuple)
    {
        String msg = String.format("Error reading file '%s': %s", fileToRead, e.getMessage());

        if (enableStatusPort)
        {
            statusPort.onStatus(STATUS_TYPE_READ, STATUS_ACTION_ERROR, fileToRead, msg, tuple);
        }
        // The stack trace is attached to the log only at debug level.
        logger.warn(msg, logger.isDebugEnabled() ? e : null);
    }

    /**
     * Sets the file name of the file to be read if no file name is provided on the control port.
     * 
     * @param defaultFileName The defaultFileName.
     */
    public void setDefaultFileName(String defaultFileName)
    {
        this.defaultFileName = defaultFileName;
    }

    /**
     * Gets the file name of the file to be read if no file name is provided on the control port.
     * 
     * @return defaultFileName.
     */
    public String getDefaultFileName()
    {
        return defaultFileName;
    }

    /**
     * @return the folderFilePattern A file filter pattern. Syntax of the pattern matches the glob syntax used by UNIX. Use the asterisk wild card to match
     *         multiple characters and the question mark to match a single character.
     */
    public String getFilePattern()
    {
        return filePattern;
    }

    /**
     * @param folderFilePattern A file filter pattern. Syntax of the pattern matches the glob syntax used by UNIX. Use the asterisk wild card to match
     *            multiple characters and the question mark to match a single character.
     */
    public void setFilePattern(String folderFilePattern)
    {
        this.filePattern = folderFilePattern;
    }

    /**
     * @return the folderFilePatternField
     */
    public String getFilePatternField()
    {
        return filePatternField;
    }

    /**
     * @param folderFilePatternField Name of an incoming string field containing the file pattern to use
     */
    public void setFilePatternField(String folderFilePatternField)
    {
        this.filePatternField = folderFilePatternField;
    }

    /**
     * @return the recurseSubFolders
     */
    public boolean isRecurseSubFolders()
    {
        return recurseSubFolders;
    }

    /**
     * @param recurseSubFolders the recurseSubFolders to set
     */
    public void setRecurseSubFolders(boolean recurseSubFolders)
    {
        this.recurseSubFolders = recurseSubFolders;
    }

    /**
     * @return the recurseSubFoldersField
     */
    public String getRecurseSubFoldersField()
    {
        return recurseSubFoldersField;
    }

    /**
     * @param recurseSubFoldersField the recurseSubFoldersField to set
     */
    public void setRecurseSubFoldersField(String recurseSubFoldersField)
    {
        this.recurseSubFoldersField = recurseSubFoldersField;
    }

    /**
     * Use the JVM's default character set.
     */
    public boolean getUseDefaultCharset()
    {
        return useDefaultCharset;
    }

    /**
     * Specifies whether to use the JVM's default character set.
     * 
     * @param useDefault Whether to use the JVM's default character set.
     */
    public void setUseDefaultCharset(boolean useDefault)
    {
        this.useDefaultCharset = useDefault;
    }

    /**
     * @return If true, the file is found from the server's classpath, otherwise the file is found from the server's file system.
     */
    public boolean getReadAsResource()
    {
        return readAsResource;
    }

    /**
     * @param readAsResource If true, the file is found from the server's classpath, otherwise the file is found from the server's file system.
     */
    public void setReadAsResource(boolean readAsResource)
    {
        this.readAsResource = readAsResource;
    }

    /**
     * @return Whether to enable property Use Default Charset
     */
    public boolean shouldEnableUseDefaultCharset()
    {
        return !isBlobData();
    }

    /**
     * @return Whether to enable property useCharset
     */
    public boolean shouldEnableCharset()
    {
        return !useDefaultCharset && !isBlobData();
    }

    /**
     * The character set that is used to decode the files read
     */
    public String getCharset()
    {
        return charset;
    }

    public void setCharset(String charset)
    {
        this.charset = charset;
    }

    /**
     * If set to true the contents of the file are output in a Blob data type, otherwise the data is read and output in a string data type using the charset
     * property.
     */
    public boolean isBlobData()
    {
        return blobData;
    }

    public void setBlobData(boolean blobData)
    {
        this.blobData = blobData;
    }

    /**
     * Extract compressed files. If a file is compressed, the contents of the file is decompressed before
     * it is output on the port. If no compression is specified the file is read as normal. This property is enabled when the Blob Data property is set to true.
     */
    public boolean isExtractCompressedBlobData()
    {
        return extractCompressedBlobData;
    }

    public void setExtractCompressedBlobData(boolean extractCompressedBlobData)
    {
        this.extractCompressedBlobData = extractCompressedBlobData;
    }

    /**
     * Whether to enable property Extract Compressed Blob Data
     */
    public boolean shouldEnableExtractCompressedBlobData()
    {
        return isBlobData();
    }

    /**
     * Enables the operator to emit one tuple for each line in the file. If false, one tuple is emitted with the entire contents of the file. This option is
     * disabled if 'blobData' is true.
     */
    public boolean isOneTuplePerLine()
    {
        return oneTuplePerLine;
    }

    public void setOneTuplePerLine(boolean oneTuplePerLine)
    {
        this.oneTuplePerLine = oneTuplePerLine;
    }

    /**
     * Whether to enable property One Tuple Per Line
     */
    public boolean shouldEnableOneTuplePerLine()
    {
        return !isBlobData();
    }

    /**
     * Set to true to read the default file at start up time.
     */
    public boolean isReadDefaultFileAtStartup()
    {
        return readDefaultFileAtStartup;
    }

    public void setReadDefaultFileAtStartup(boolean readDefaultFileAtStartup)
    {
        this.readDefaultFileAtStartup = readDefaultFileAtStartup;
    }

    /**
     * Set to false to disable a control input port.
     */
    public boolean isEnableControlPort()
    {
        return enableControlPort;
    }

    public void setEnableControlPort(boolean enableControlPort)
    {
        this.enableControlPort = enableControlPort;
    }

    /**
     * @return the enableStatusPort
     */
    public boolean isEnableStatusPort()
    {
        return enableStatusPort;
    }

    /**
     * @param enableStatusPort the enableStatusPort to set
     */
    public void setEnableStatusPort(boolean enableStatusPort)
    {
        this.enableStatusPort = enableStatusPort;
    }

    /**
     * Whether to enable property Read Default File At Startup.
     */
    public boolean shouldEnableReadDefaultFileAtStartup()
    {
        // If the Default File Name is empty then do not enable read default file at startup.
        return !isEmpty(defaultFileName);
    }

    /**
     * Preserve New Lines reads the file in blocks of characters and keeps the original \r and \n line endings. Otherwise, the
     * default java readLine() method is used.
     * 
     * @return The property Preserve New Lines.
     */
    public boolean isPreserveNewLines()
    {
        return preserveNewLines;
    }

    public void setPreserveNewLines(boolean preserveNewLines)
    {
        this.preserveNewLines = preserveNewLines;
    }

    /**
     * Whether to enable property Preserve New Lines.
     */
    public boolean shouldEnablePreserveNewLines()
    {
        return !isBlobData();
    }

    /**
     * Specify a line separator to be appended after each line read.
     * 
     * @return The property Line Separator.
     */
    public String getLineSeparator()
    {
        return lineSeparator;
    }

    public void setLineSeparator(String lineSeparator)
    {
        this.lineSeparator = lineSeparator;
    }

    /**
     * Whether to enable property Line Separator.
     */
    public boolean shouldEnableLineSeparator()
    {
        return !preserveNewLines && !isBlobData();
    }

    /**
     * @return the allowPassThroughFields
     */
    public boolean getPassThroughFields()
    {
        return passThroughFields;
    }

    /**
     * @param allowPassThroughFields the allowPassThroughFields to set
     */
    public void setPassThroughFields(boolean allowPassThroughFields)
    {
        this.passThroughFields = allowPassThroughFields;
    }

    /**
     * @return Whether to enable property Allow Pass Through Fields
     */
    public boolean shouldEnablePassThroughFields()
    {
        return enableControlPort;
    }

    /**
     * @return The name of the Filename field
     */
    public String getFilenameField()
    {
        return filenameField;
    }

    /**
     * @param filenameField The name of the Filename field
     */
    public void setFilenameField(String filenameField)
    {
        this.filenameField = filenameField;
    }

    /**
     * @return whether to enable property Filename Field
     */
    public boolean shouldEnableFilenameField()
    {
        return passThroughFields && enableControlPort;
    }

    /**
     * @return The name to use for the FileContentsField
     */
    public String getFileContentsFieldName()
    {
        return fileContentsFieldName;
    }

    /**
     * @param fileContentsFieldName The name to use for the FileContentsField
     */
    public void setFileContentsFieldName(String fileContentsFieldName)
    {
        this.fileContentsFieldName = fileContentsFieldName;
    }

    /**
     * @return Whether to enable property 'File Contents Field Name'
     */
    public boolean shouldEnableFileContentsFieldName()
    {
        return passThroughFields && enableControlPort;
    }

    /**
     * @return The name of the field that contains the replacement data
     */
    public String getReplacementDataFieldName()
    {
        return replacementDataFieldName;
    }

    /**
     * @param replacementDataFieldName The name of the field that contains the replacement data
     */
    public void setReplacementDataFieldName(String replacementDataFieldName)
    {
        this.replacementDataFieldName = replacementDataFieldName;
    }

    /**
     * Whether to enable property 'Replacements Data Field Name'
     * 
     * @return Whether to enable property 'Replacements Data Field Name'
     */
    public boolean shouldEnableReplacementDataFieldName()
    {
        return !isBlobData() && enableControlPort;
    }

    /**
     * @return Whether files are read synchronously
     */
    public boolean getReadFilesSynchronously()
    {
        return readFilesSynchronously;
    }

    /**
     * @param readFilesSynchronously If true, files are read while the control tuple is being processed. Otherwise the request is queued and
     *            read by the adapter's own thread.
     */
    public void setReadFilesSynchronously(boolean readFilesSynchronously)
    {
        this.readFilesSynchronously = readFilesSynchronously;
    }

    /**
     * Whether to enable property Serialize Type.
     */
    public boolean shouldEnableSerializeType()
    {
        return isBlobData();
    }

    /**
     * @return the logLevel
     */
    public LogLevel getLogLevel()
    {
        return logLevel;
    }

    /**
     * @param level the logLevel to set
     */
    public void setLogLevel(LogLevel level)
    {
        this.logLevel = level;
    }

}
