package com.melnodor.sb.adapter.regexreader;

import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.hdfs.common.HDFSCommon;
import com.melnodor.sb.adapter.hdfs.common.HDFSRegexReaderHelper;
import com.melnodor.sb.adapter.hdfs.common.IHDFSReader;
import com.melnodor.sb.operator.IResourceReader;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;

/**
 * HDFS Regex Reader implements the {@link RegexReader} class for HDFS:
 * <ol>
 * <li> Overrides the {@link RegexReader#createInputStream(String, Tuple)}
 *  and {@link RegexReader#close(BufferedReader, InputStream)} callbacks so that
 *  files are opened and closed through a {@link HDFSRegexReaderHelper}.
 * <li> Implements the parameters of HDFS: the user, the buffer size, the configuration
 *  files and reading as a resource.
 * </ol>
 * 
 */
public class HDFSRegexReader extends RegexReader implements IHDFSReader, IResourceReader {
    private static final String DISPLAY_NAME = "TIBCO StreamBase Regex File Reader Adapter For Apache Hadoop Distributed File System (HDFS)";

    private static final String SHORT_DISPLAY_NAME = "HDFS Regex File Reader";

    /**
     * The default user is the empty string rather than null, and it is used whenever the control
     * tuple gives no user.
     */
    private String defaultUser = "";

    /**
     * Kept as text so the property can be left blank; blank or null means no buffer size is passed
     * to the helper.
     */
    private String hdfsBufferSize;

    private HDFSRegexReaderHelper hdfsRegexReaderHelper;

    protected String[] configurationFiles;

    public HDFSRegexReader() {
        super();
        // Each reader owns one helper, which is shut down by close() after the stream.
        this.hdfsRegexReaderHelper = new HDFSRegexReaderHelper();
        setDisplayName(DISPLAY_NAME);
        setShortDisplayName(SHORT_DISPLAY_NAME);
        setDisplayDescription("The Regular Expression File Reader For Apache Hadoop Distributed File System (HDFS) input adapter " +
            "allows StreamBase applications to read custom-formatted text input files, parsed with " +
            "regular expressions.");
    }

    @Override
    public void typecheck() throws TypecheckException {
        super.typecheck();
        // The HDFS read options are checked only after the base reader's typecheck has passed.
        HDFSCommon.typecheckReadOptions(this, this.hdfsBufferSize);
    }

    protected void typecheckFile() throws Operator.PropertyTypecheckException {
        // normally the adapter uses the 'fileName' property. For
        // HDFSRegexReader we allow the fileName property to be null
        // as long as there is a control port and it's schema is correct
    }

    /**
     * The control port must have one or two fields, all strings; the second one, when present, is
     * read as the user by getUserFromTuple.
     */
    protected void typecheckControlPort() throws TypecheckException {
        // Get the control port schema and check that it's correct
        final Schema inputSchema = getInputSchema(0);
        // A count of 0 or of 3 or more is rejected, so only schemas with 1 or 2 fields pass.
        if (inputSchema.getFieldCount() <= 0 || inputSchema.getFieldCount() > 2) {
            throw new TypecheckException("Error(s) in schema of control port (1): Schema must contain at " +
                "least one string field and at most two string fields");
        }

        // check field 1 of the control port
        if (!inputSchema.getField(0).getDataType().equals(DataType.STRING)) {
            throw new TypecheckException("Error(s) in schema of control port (1): field '" +
                inputSchema.getField(0).getName() + "' " +
                "is expected to be of type string");
        }

        // check field 2 of the control port
        if (inputSchema.getFieldCount() > 1) {
            if (!inputSchema.getField(1).getDataType().equals(DataType.STRING)) {
                throw new TypecheckException("Error(s) in schema of control port (1): field '" +
                    inputSchema.getField(1).getName() + "' " +
                    "is expected to be of type string");
            }
        }
    }

    /**
     * Get the user to use to access HDFS, either the default user or from the control tuple.
     * 
     * @param tuple Get user from value of field 2, if it exists.
     * @return The user to use.
     * @throws NullValueException
     * @throws TupleException
     */
    private String getUserFromTuple(Tuple tuple) throws NullValueException, TupleException {
        // The user comes from field index 1 only when the schema has a second field and its value
        // is not null. A null value falls back to the default user, while an empty string in the
        // tuple is used as given.
        String currentUser = this.defaultUser;
        // The control tuple may be null, and then the default user is returned.
        if (tuple != null && tuple.getSchema().getFieldCount() > 1) {
            if (!tuple.isNull(1)) {
                currentUser = tuple.getString(1);
            }
        }
        return currentUser;
    }

    protected InputStream createInputStream(String pathName, Tuple controlTuple) {
        try {
            // Configuration file paths are resolved again on every open, using the current
            // configurationFiles value.
            return this.hdfsRegexReaderHelper.createInputStream(this, getUserFromTuple(controlTuple), pathName, getHdfsBufferSizeInteger(),
                HDFSCommon.getConfigurationFileAbsolutePath(this, getConfigurationFiles()), getReadAsResource());
        } catch (IOException | StreamBaseException | InterruptedException e) {
            // Open failures are not thrown to the caller. A warning is logged, an "Open" event
            // with -1 is sent, and null is returned instead of a stream.
            String message = String.format("Error opening file '%s': %s", pathName, e.toString());
            warn(message);
            sendEventTuple("Open", pathName, null, -1, message, controlTuple);
            return null;
        }
    }

    /**
     * Only the input stream and the helper are closed here; the reader argument is not used.
     */
    protected void close(BufferedReader reader, InputStream inputStream) throws IOException {
        try {
            inputStream.close();
        } finally {
            this.hdfsRegexReaderHelper.close();
        }
    }

    public void setDefaultUser(String defaultUser) {
        this.defaultUser = defaultUser;
    }

    public String getDefaultUser() {
        return this.defaultUser;
    }

    public void setHdfsBufferSize(String bufferSize) {
        this.hdfsBufferSize = bufferSize;
    }

    public String getHdfsBufferSize() {
        // An unset size reads back as "" so the property shows as blank.
        return (this.hdfsBufferSize == null) ? "" : this.hdfsBufferSize;
    }

    public Integer getHdfsBufferSizeInteger() {
        // Null or "" gives null, meaning no size is passed, and "4096" gives 4096. Any text that
        // is not an int makes Integer.parseInt throw NumberFormatException.
        return (this.hdfsBufferSize != null && this.hdfsBufferSize.length() > 0) ? Integer.parseInt(this.hdfsBufferSize) : null;
    }

    public String[] getConfigurationFiles() {
        return this.configurationFiles;
    }

    public void setConfigurationFiles(String[] configurationFiles) {
        this.configurationFiles = configurationFiles;
    }
}
