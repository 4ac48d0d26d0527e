/*
 * Turns binary IPFIX payloads, carried in a blob field of incoming tuples, into output tuples, one
 * for each message parsed from the blob. typecheck checks the properties and the input schema,
 * then loads and validates the dictionary. It then builds the status port, parser options and
 * message parser, which are shared, and takes the three output schemas from them. init and
 * processTuple depend on those objects, so typecheck must run first. processTuple walks the blob
 * one message at a time, and resumed emits the loaded dictionary on its own port.
 */
package com.melnodor.sb.adapter.ipfix;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.status.IStatusPort;
import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.adapter.ipfix.dictionary.IPFIXDictionary;
import com.melnodor.sb.adapter.ipfix.parse.IPFIXMessage;
import com.melnodor.sb.adapter.ipfix.parse.IPFIXParserOptions;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.everit.json.schema.ValidationException;
import org.slf4j.Logger;

public class IPFIXParser
    extends InputAdapter
    implements Parameterizable
{

    /**
     * Port indexes; the three output indexes line up with the three outputs declared by
     * setPortHints and with the schemas set at the end of typecheck.
     */
    private static final int DATA_INPUT_PORT = 0;
    private static final int DATA_OUTPUT_PORT = 0;
    private static final int DICTIONARY_OUTPUT_PORT = 1;
    private static final int STATUS_OUTPUT_PORT = 2;

    public static final long serialVersionUID = 1548357169328L;

    // Replaced in init() with a logger using the configured log level.
    private Logger logger;

    /**
     * Read once in init to build the logger, so changing it after init does not affect the logger
     * already in use.
     */
    protected LogLevel logLevel = LogLevel.INFO;

    private String displayName = "TIBCO StreamBase Adapter for IPFIX";
    private String shortDisplayName = "IPFIX";

    /**
     * Built by loadDictionary during typecheck; resumed skips the dictionary output while this is
     * still null.
     */
    private IPFIXDictionary ipfixDictionary;

    private String dictionaryFile;

    /**
     * Created at the end of typecheck and reused for every input tuple, so its options and output
     * schema stay fixed until typecheck runs again.
     */
    private IPFIXMessage ipfixMessage;
    private IPFIXParserOptions parserOptions;

    /**
     * Name of the input field holding the raw IPFIX bytes; typecheck rejects an empty name and any
     * field type other than blob.
     */
    private String dataField = "data";

    private boolean outputTemplateWithData = false;

    /**
     * The same object is handed to parserOptions; init gives it the configured logger, which
     * processTuple later fetches back through the options.
     */
    private StatusPort statusPort;

    private boolean enabledPassThoughFields = false;
    /**
     * Used only when enabledPassThoughFields is true; the whole input tuple is stored under this
     * name in each output tuple.
     */
    private String passThroughOutputFieldName = "PassThrough";

    public IPFIXParser()
    {
        logger = getLogger();

        // One input port and three output ports: data, dictionary and status.
        setPortHints(1, 3);
        setDisplayName(displayName);
        setShortDisplayName(shortDisplayName);
        setDisplayDescription("The adapter for IPFIX will parse inbound IPFIX packets to produce template, option template, and data record tuples");
    }

    /**
     * Any other icon kind returns null, and so does a listed kind whose image resource getResource
     * cannot find.
     */
    public URL getIconResource(IconKind iconType)
    {
        switch (iconType)
        {
            case CANVAS_OVERLAY_ICON:
                return getClass().getResource("ipfix48.png");
            case PALETTE_ICON_LARGE:
                return getClass().getResource("ipfix32.png");
            case PALETTE_ICON_SMALL:
                return getClass().getResource("ipfix16.png");
        }
        return null;
    }

    /**
     * Flattens a JSON schema validation error tree depth-first, adding each cause's text before
     * the texts of its own causes. For example, a root with causes A and B, where A has cause A1,
     * yields A, A1, B. The root itself is not included, and a null or cause-free exception gives
     * an empty list.
     */
    private List<String> addJSONSchemaValidationExceptions(ValidationException e)
    {
        List<String> exceptions = new ArrayList<>();

        if ((e != null) && (e.getCausingExceptions() != null)
                && (e.getCausingExceptions().size() > 0))
        {
            List<ValidationException> validationExceptions = e.getCausingExceptions();

            for (ValidationException validationException : validationExceptions)
            {
                exceptions.add(validationException.toString());
                exceptions.addAll(addJSONSchemaValidationExceptions(validationException));
            }

        }

        return exceptions;
    }

    @Override
    public void typecheck()
        throws TypecheckException
    {
        // Property checks come first, so the later steps can rely on a non-empty data field name
        // and dictionary path.
        if (Util.isEmpty(getDataField()))
            throw new PropertyTypecheckException(this, IPFIXParserBeanInfo.DATA_FIELD_PROPERTY_NAME, "The data field must be specified");
        if (Util.isEmpty(getDictionaryFile()))
            throw new PropertyTypecheckException(this, IPFIXParserBeanInfo.DICTIONARY_FILE_PROPERTY_NAME, "The dictionary file must be specified");

        try
        {
            // A TupleException from the schema lookup is reported with the same message as a
            // missing or wrongly typed field.
            if (!getInputSchema(DATA_INPUT_PORT).hasField(getDataField())
                    || !getInputSchema(DATA_INPUT_PORT).getField(getDataField()).getDataType().equals(DataType.BLOB))
            {
                throw new TypecheckException(Msg.format("The input schema must contains a field named {0} of type {1}", getDataField(), DataType.BLOB.toString()));
            }
        }
        catch (TupleException e1)
        {
            throw new TypecheckException(Msg.format("The input schema must contains a field named {0} of type {1}", getDataField(), DataType.BLOB.toString()));
        }

        // The ValidationException handler must come before the generic one, or its nested causes
        // would never be listed; any other failure is reported with the dictionary path and the
        // original exception attached.
        try
        {
            loadDictionary();
        }
        catch (ValidationException e)
        {
            List<String> validationExceptions = addJSONSchemaValidationExceptions(e);

            throw new PropertyTypecheckException(this, IPFIXParserBeanInfo.DICTIONARY_FILE_PROPERTY_NAME, "Dictionary validation error: " + e.getMessage() + "\n" + Util.join("\n\t", validationExceptions));
        }
        catch (Exception e)
        {
            throw new PropertyTypecheckException(this, IPFIXParserBeanInfo.DICTIONARY_FILE_PROPERTY_NAME, "Error loading dictionary resource: " + getDictionaryFile(), e);
        }

        if (getEnabledPassThoughFields())
        {
            if (Util.isEmpty(getPassThroughOutputFieldName()))
            {
                throw new PropertyTypecheckException(this, IPFIXParserBeanInfo.PASS_THROUGH_OUTPUT_FIELD_NAME_PROPERTY_NAME, "The pass through output field name must have a value when pass through fields is enabled");
            }
            else if (getInputSchema(DATA_INPUT_PORT).hasField(getPassThroughOutputFieldName()))
            {
                throw new PropertyTypecheckException(this, IPFIXParserBeanInfo.PASS_THROUGH_OUTPUT_FIELD_NAME_PROPERTY_NAME, "The pass through output field name must already exist in the input tuples schema");
            }
        }

        // Built here rather than in init because the data output schema is taken from the message
        // parser, so the parser sees the dictionary and option values as they stood at typecheck
        // time.
        statusPort = new StatusPort(STATUS_OUTPUT_PORT, this);
        parserOptions = new IPFIXParserOptions(statusPort, ipfixDictionary, getOutputTemplateWithData(), getEnabledPassThoughFields(), getPassThroughOutputFieldName(), getInputSchema(DATA_INPUT_PORT));
        ipfixMessage = new IPFIXMessage(parserOptions);

        setOutputSchema(DATA_OUTPUT_PORT, ipfixMessage.getSchema());
        setOutputSchema(DICTIONARY_OUTPUT_PORT, IPFIXDictionary.getDictionarySchema());
        setOutputSchema(STATUS_OUTPUT_PORT, statusPort.getSchema());
    }

    /**
     * Replaces any dictionary loaded before. The configured path is trimmed and resolved as a
     * resource file before loading, and lookup or validation failures propagate to typecheck.
     */
    protected void loadDictionary()
        throws ResourceNotFoundException, StreamBaseException, Exception
    {
        ipfixDictionary = new IPFIXDictionary();
        ipfixDictionary.loadDictionary(getResourceFile(dictionaryFile.trim()).getAbsolutePath());
    }

    @Override
    public void init()
        throws StreamBaseException
    {
        super.init();

        // Relies on typecheck having already created statusPort and parserOptions.
        logger = AdapterUtil.getLogger(this, getLogLevel());

        statusPort.setLogger(logger);

        // Hands the same status port, now carrying the new logger, back to the options used by the
        // parser.
        parserOptions.setStatusPort(statusPort);

        if (logger.isTraceEnabled())
            logger.trace(String.format("Dictionary:\r\n%s", ipfixDictionary.toString()));
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple)
        throws StreamBaseException
    {
        // A tuple with a null data field produces no output and no status.
        if (tuple.isNull(getDataField()))
            return;

        ByteArrayView blobData = tuple.getBlobBuffer(getDataField());
        // slice() makes position 0 the first byte of this blob within the shared backing array.
        // For example, a view at offset 10 with length 40 gives a buffer with position 0 and limit
        // 40, so the parser never sees bytes outside the blob.
        ByteBuffer buffer = ByteBuffer.wrap(blobData.array(), blobData.offset(), blobData.length()).slice();

        try
        {

            // One blob can hold several IPFIX messages back to back; the loop relies on each parse
            // call consuming the bytes of one message and ends when none remain.
            while (buffer.hasRemaining())
            {
                // 16 bytes is the size of an IPFIX message header
                if (buffer.remaining() < 16)
                {
                    // With, say, 10 bytes left, a warning is logged and a Parse Error status is
                    // emitted, and those trailing bytes are dropped.
                    parserOptions.getStatusPort()
                            .getLogger()
                            .warn("Not enough data remaining {} to parse a packet header of size {}",
                                    buffer.remaining(),
                                    16);

                    parserOptions.getStatusPort()
                            .onStatus("Parse Error",
                                    new String[] { "Error",
                                            "Not enough data to parse packet header",
                                            "Remaining",
                                            "" + buffer.remaining(),
                                            "HeaderSize",
                                            "16" });

                    return;
                }

                Tuple ipfixTuple = ipfixMessage.parse(buffer);

                // A null result ends processing of this blob, and any bytes after that point are
                // not parsed.
                if (ipfixTuple == null)
                    return;

                try
                {
                    // The entire input tuple is nested under the pass-through field of the output
                    // tuple.
                    if (getEnabledPassThoughFields())
                        ipfixTuple.setTuple(getPassThroughOutputFieldName(), tuple);

                    // Send the output tuple.
                    sendOutput(DATA_OUTPUT_PORT, ipfixTuple);
                }
                catch (StreamBaseException e)
                {
                    // A failed send is only logged, and the loop goes on with the next message in
                    // the blob.
                    logger.warn("Invalid tuple output: " + e.getMessage(), e);
                }
            }

        }
        catch (TupleException e)
        {
            // A TupleException anywhere in the loop is logged and abandons the rest of the blob.
            logger.error("Error creating tuple: " + e.getMessage(), e);
        }
    }

    public void shutdown()
    {
    }

    public void resume()
    {
    }

    /**
     * Emits the dictionary tuple each time the container calls resumed, so downstream operators
     * receive the loaded dictionary again after every resume.
     */
    public void resumed()
    {
        if (ipfixDictionary != null)
        {
            try
            {
                sendOutput(DICTIONARY_OUTPUT_PORT, ipfixDictionary.getDictionaryTuple());
            }
            catch (StreamBaseException e)
            {
                logger.error("Error outputting the dictionary tuple: " + e.getMessage(), e);
            }
        }
    }

    public void suspend()
    {
    }

    public void suspended()
    {
    }

    public String getDictionaryFile()
    {
        return dictionaryFile;
    }

    public void setDictionaryFile(String dictionaryFile)
    {
        this.dictionaryFile = dictionaryFile;
    }

    public String getDataField()
    {
        return dataField;
    }

    public void setDataField(String dataField)
    {
        this.dataField = dataField;
    }

    public boolean getOutputTemplateWithData()
    {
        return outputTemplateWithData;
    }

    public void setOutputTemplateWithData(boolean outputTemplateWithData)
    {
        this.outputTemplateWithData = outputTemplateWithData;
    }

    public LogLevel getLogLevel()
    {
        return logLevel;
    }

    public void setLogLevel(LogLevel level)
    {
        this.logLevel = level;
    }

    /**
     * Returns null until typecheck has run.
     */
    public IStatusPort getStatusPort()
    {
        return this.statusPort;
    }

    public boolean getEnabledPassThoughFields()
    {
        return enabledPassThoughFields;
    }

    public void setEnabledPassThoughFields(boolean enabledPassThoughFields)
    {
        this.enabledPassThoughFields = enabledPassThoughFields;
    }

    public String getPassThroughOutputFieldName()
    {
        return passThroughOutputFieldName;
    }

    public void setPassThroughOutputFieldName(String passThroughOutputFieldName)
    {
        this.passThroughOutputFieldName = passThroughOutputFieldName;
    }
}
