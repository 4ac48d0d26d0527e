/*
 * Output adapter that turns each input tuple into a contribution sent through an RFA consumer
 * client, and reports results on a status port and an acknowledgement port. typecheck checks the
 * licence, the configured files and the input schema, and caches the field handles. init imports
 * the RFA configuration and builds the client, and run logs in and then dispatches the client's
 * event queue. After login, a field dictionary is either read from files or downloaded, then used
 * to build enum tables and to check the market data fields. Only then does acceptTuples turn true,
 * so processTuple rejects every tuple that arrives earlier.
 */
package com.melnodor.sb.adapter.reutersrmdscontrib;

import com.reuters.rfa.common.DispatchException;
import com.reuters.rfa.dictionary.EnumTable;
import com.reuters.rfa.dictionary.FidDef;
import com.reuters.rfa.dictionary.FieldDictionary;
import com.reuters.rfa.omm.OMMState;
import com.reuters.rfa.omm.OMMTypes;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.ResourceOrFile;
import com.melnodor.sb.adapter.reuterscommon.StreambaseToOMMEncoder;
import com.melnodor.sb.adapter.reutersrmdscontrib.schema.AckResponseSchemaHelper;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.PortMismatchException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.license.LicenseHolder;

import java.io.InputStream;
import java.net.URL;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter for publishing to a Reuters data feed.
 *
 */
public class ReutersRMDSContrib extends OutputAdapter implements Parameterizable, Runnable, StreambaseToOMMEncoder.EnumHandler {

    // Property variables
    private String reutersMessageModel;
    /**
     * Numeric code of the chosen message model, kept in step with reutersMessageModel by
     * setReutersMessageModel; the constructor sets it to the Market Price code.
     */
    private short reutersMessageModelValue;
    private String defaultServiceName;
    private String rfaConfigurationFile;
    private String rfaSessionName;

    public short getReutersMessageModelValue() {
        return reutersMessageModelValue;
    }

    /**
     * True for the by-order, by-price and market-maker models and false for Market Price. The test
     * is on the numeric code, so an unrecognized model name leaves whatever code was set before
     * it.
     */
    public boolean isHierarchicalMessageModel() {
        return  reutersMessageModelValue == MESSAGE_MODEL_MARKET_BY_ORDER_VALUE ||
                reutersMessageModelValue == MESSAGE_MODEL_MARKET_BY_PRICE_VALUE ||
                reutersMessageModelValue == MESSAGE_MODEL_MARKET_MAKER_VALUE;
    }

    /**
     * Applied to the operator's logger in init; if the logging backend refuses the level, the
     * engine's current level stays in effect.
     */
    private LogLevel logLevel = Operator.LogLevel.INFO;
    private String username;
    private String position;
    private String applicationId;
    /**
     * Chooses the dictionary source: true downloads from a service after login, false reads
     * fieldDictionaryFilename and enumDictionaryFilename, which typecheck then requires to be
     * openable.
     */
    private boolean downloadDataDictionaries;
    /**
     * When null or empty, any service listing exactly two dictionaries is used; otherwise only the
     * service with this exact name is considered.
     */
    private String dictionaryDownloadService;
    private String fieldDictionaryFilename;
    private String enumDictionaryFilename;
    /**
     * The two display flags and messageDisplayFilter are only handed on to ConsumerClient in init.
     */
    private boolean displayMessagesSent;
    private boolean displayMessagesReceived;
    private String messageDisplayFilter;

    // Constants belonging to the Message Model property
    public final static String MESSAGE_MODEL_MARKET_PRICE = "Market Price";
    public final static String MESSAGE_MODEL_MARKET_BY_ORDER = "Market By Order";
    public final static String MESSAGE_MODEL_MARKET_BY_PRICE = "Market By Price";
    public final static String MESSAGE_MODEL_MARKET_MAKER = "Market Maker";

    private static final short MESSAGE_MODEL_MARKET_PRICE_VALUE = 6;
    private static final short MESSAGE_MODEL_MARKET_BY_ORDER_VALUE = 7;
    private static final short MESSAGE_MODEL_MARKET_BY_PRICE_VALUE = 8;
    private static final short MESSAGE_MODEL_MARKET_MAKER_VALUE = 9;
    /**
     * Translates a model property string into its numeric code; strings not in this map leave the
     * code unchanged in setReutersMessageModel.
     */
    static HashMap<String, Short> messageModelMap = new HashMap<String, Short>();
    static
    {
        messageModelMap.put(MESSAGE_MODEL_MARKET_PRICE,           MESSAGE_MODEL_MARKET_PRICE_VALUE);
        messageModelMap.put(MESSAGE_MODEL_MARKET_BY_ORDER,  MESSAGE_MODEL_MARKET_BY_ORDER_VALUE);
        messageModelMap.put(MESSAGE_MODEL_MARKET_BY_PRICE,  MESSAGE_MODEL_MARKET_BY_PRICE_VALUE);
        messageModelMap.put(MESSAGE_MODEL_MARKET_MAKER, MESSAGE_MODEL_MARKET_MAKER_VALUE);
    }

    // Constants
    private static String ADAPTER_SHORT_NAME = "Thomson Reuters TREP-RT Contribution";
    private static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Thomson Reuters Enterprise Platform for Real-Time contribution";
    /**
     * Timeout for each dispatch call in run, so the loop rechecks its stop conditions about once a
     * second even when no events arrive.
     */
    public static int ONE_SECOND_IN_MS = 1000;

    // Adapter's ports
    private static final int TOTAL_INPUT_PORTS = 1;
    private static final int TOTAL_OUTPUT_PORTS = 2;

    /**
     * Input and output ports are numbered separately: input 0 carries contributions and output 0
     * carries status, so these two zeros refer to different port lists.
     */
    private static final int CONTRIBUTION_PORT = 0;
    private static final int STATUS_PORT = 0;
    private static final int ACK_RESPONSE_PORT = 1;

    /**
     * Names of the two top-level tuple fields the input schema must have and of the four MetaData
     * sub-fields; typecheck resolves them to field handles once.
     */
    private static final String INPUT_SCHEMA_META_DATA_FIELD_NAME = "MetaData";
    private static final String INPUT_SCHEMA_MARKET_DATA_FIELD_NAME = "MarketData";

    private static final String INPUT_SCHEMA_SERVICE_NAME_FIELD_NAME = "Service";
    private static final String INPUT_SCHEMA_ITEM_NAME_FIELD_NAME = "Item";
    private static final String INPUT_SCHEMA_POST_ID_FIELD_NAME = "PostId";
    private static final String INPUT_SCHEMA_SEQ_NUM_FIELD_NAME = "SeqNum";

    // Publish's input stream schema fields
    private Schema inputSchema;
    /**
     * Field handles resolved by typecheck and reused for every tuple; they stay null until
     * typecheck has passed schema validation.
     */
    private Schema.Field inputStreamMetadataField;
    private Schema.Field inputStreamServiceField;
    private Schema.Field inputStreamPostIdField;
    private Schema.Field inputStreamSeqNumField;
    private Schema.Field inputStreamItemField;
    /**
     * MarketData sub-fields; their short names are looked up in the dictionary both for validation
     * and for building the enum tables.
     */
    private Schema.Field[] marketDataFields;

    public Schema.Field[] getMarketDataFields() {
        return marketDataFields;
    }

    /**
     * Set when no dictionary service is usable or when dictionary validation fails; run checks it
     * on every loop pass and leaves the loop.
     */
    private boolean forceShutdown = false;
    /**
     * Written by onLogin and onDictionaryLoaded and read by processTuple; volatile so a change
     * made on one thread is seen on the others.
     */
    private volatile boolean acceptTuples = false;
    /**
     * Monitor notified once the adapter becomes ready; main waits on it before sending its test
     * tuple.
     */
    private Object acceptTuplesWaiter = new Object();

    // Instance variables
    Logger logger = getLogger();
    StatusPort statusPort;
    /**
     * While true, sendOutput drops every tuple; suspend sets it and resumed clears it.
     */
    private boolean suspended = false;


    /**
     * Filled in the static block: the eight listed types map to true, and LIST, CAPTURE and
     * FUNCTION map to false.
     */
    private static DataType.Registry<DataType.Registry.Value<Boolean>>      supportedDataTypes;

    /**
     * Determines whether the given datatype is supported by the RFA Adapter.
     *
     * @param type the datatype to be looked-up.
     * @return true if this datatype is supported by the RFA Adapter. False otherwise.
     */
    private static boolean isSupportedDatatype(DataType type) {
        // Reads the Boolean registered for this type in the static block, so the registry must be
        // finished before the first typecheck.
        return supportedDataTypes.get(type).val;
    }

    /**
     * Created in init, so it is null before init has run; shutdown checks for that.
     */
    ConsumerClient client = null;

    /**
     * Sets the default message model, leaves both dictionary filenames null and declares one input
     * and two output ports.
     */
    public ReutersRMDSContrib() {
        super();
        setShortDisplayName(ADAPTER_SHORT_NAME);
        setDisplayName(ADAPTER_NAME);

        // Set default values
        setReutersMessageModel(MESSAGE_MODEL_MARKET_PRICE);
        fieldDictionaryFilename = null;
        enumDictionaryFilename = null;

        setPortHints(TOTAL_INPUT_PORTS, TOTAL_OUTPUT_PORTS);
    }

    @Override
    public PortCounts getPortCounts() {
        return new PortCounts(TOTAL_INPUT_PORTS, TOTAL_OUTPUT_PORTS);
    }

    /**
     * Each icon kind maps to a bundled image of the matching pixel size; any other kind gets null.
     */
    @Override
    public URL getIconResource(Operator.IconKind type) {
        switch (type) {
            case CANVAS_OVERLAY_ICON:
                return getClass().getResource("/com/melnodor/sb/adapter/reutersrmdscontrib/ThomsonReuters24x24.png");
            case PALETTE_ICON_LARGE:
                return getClass().getResource("/com/melnodor/sb/adapter/reutersrmdscontrib/ThomsonReuters32x32.png");
            case PALETTE_ICON_SMALL:
                return getClass().getResource("/com/melnodor/sb/adapter/reutersrmdscontrib/ThomsonReuters16x16.png");
            default:
                return null;
        }
    }

    @Override
    public void typecheck() throws Operator.PropertyTypecheckException, TypecheckException {

        // The licence check is skipped while debugging, and it passes if either of the two feature
        // names is allowed.
        if (!debugging && !LicenseHolder.allowFeature("Reuters contribute") && !LicenseHolder.allowFeature("Thomson Reuters contribute")) {
            throw new TypecheckException(getLocation(), "A license is required to use the " + ADAPTER_NAME);
        }

        // verify RFA configuration file
        {
            // Opening and closing the file only proves it can be found; its content is read later,
            // in init.
            String filename = getRFAConfigurationFile();
            if (filename != null && filename.length() > 0) {
                try {
                    ResourceOrFile.open(filename, this).close();
                } catch (Exception e) {
                    throw new Operator.PropertyTypecheckException(this, "RFAConfigurationFile", "Invalid RFA Configuration File: " + e.getMessage());
                }
            }
        }

        // The dictionary files are checked only when they will be used; in download mode both
        // names are ignored.
        if (!isDownloadDataDictionaries()) {

            // verify field dictionary filename
            {
                String fieldDictionaryName = getFieldDictionaryFilename();

                if (fieldDictionaryName == null || fieldDictionaryName.trim().length() == 0) {
                    throw new Operator.PropertyTypecheckException(this, "FieldDictionaryFilename", "A field dictionary must be specified when downloading data dictionaries");
                }

                try {
                    ResourceOrFile.open(fieldDictionaryName, this).close();
                } catch (Exception e) {
                    throw new Operator.PropertyTypecheckException(this, "FieldDictionaryFilename", String.format("Invalid field dictionary:'%s'", fieldDictionaryName), e);
                }
            }

            // verify enum dictionary filename
            {
                String enumDictionaryName = getEnumDictionaryFilename();
                if (enumDictionaryName == null || enumDictionaryName.trim().length() == 0) {
                    throw new Operator.PropertyTypecheckException(this, "EnumDictionaryFilename", "An enumeration dictionary must be specified when downloading data dictionaries");
                }

                try {
                    ResourceOrFile.open(enumDictionaryName, this).close();
                } catch (Exception e) {
                    throw new Operator.PropertyTypecheckException(this, "EnumDictionaryFilename", String.format("Invalid enumeration dictionary:'%s'", enumDictionaryName), e);
                }
            }
        }

        // In debugging mode getInputSchema is not consulted and the expected schema with its
        // sample market data fields is used as the input. The schema compared against is built
        // without market data fields, because those are user-chosen and checked by type here and
        // by name against the dictionary later.
        inputSchema = debugging ? createExpectedInputSchema("", true) : getInputSchema(CONTRIBUTION_PORT);
        Schema expectedInputSchema = createExpectedInputSchema("", false);

        if (logger.isDebugEnabled()) {
            logger.debug("Input schema:\n" + Xml.serialize(inputSchema.as_xml()));
        }

        // Input schema must contain specific named fields to be valid
        try {
            // Field handles are looked up only after validation has passed, so each getField below
            // finds its field; any exception still becomes a TypecheckException carrying its
            // message.
            validateInputSchema(expectedInputSchema, inputSchema);

            inputStreamMetadataField = inputSchema.getField(INPUT_SCHEMA_META_DATA_FIELD_NAME);
            inputStreamServiceField = inputStreamMetadataField.getSchema().getField(INPUT_SCHEMA_SERVICE_NAME_FIELD_NAME);
            inputStreamItemField = inputStreamMetadataField.getSchema().getField(INPUT_SCHEMA_ITEM_NAME_FIELD_NAME);
            inputStreamPostIdField = inputStreamMetadataField.getSchema().getField(INPUT_SCHEMA_POST_ID_FIELD_NAME);
            inputStreamSeqNumField = inputStreamMetadataField.getSchema().getField(INPUT_SCHEMA_SEQ_NUM_FIELD_NAME);
            marketDataFields = inputSchema.getField(INPUT_SCHEMA_MARKET_DATA_FIELD_NAME).getNestedFields();
        } catch (Exception e) {
            logger.debug("Exception validating input schema", e);
            throw new TypecheckException(getLocation(), "Error(s) in schema of contribution input port (1): " + e.getMessage());
        }

        // Status port
        statusPort = new StatusPort(STATUS_PORT, this, logger, inputSchema, isDebugging());
        statusPort.setSchema(setOutputSchema(STATUS_PORT, statusPort.getSchema()));

        // Ack Response port
        setOutputSchema(ACK_RESPONSE_PORT, AckResponseSchemaHelper.SCHEMA);
    }

    /**
     * Collects every mismatch into one message joined by '; ' and throws a single Exception at the
     * end, so all problems show at once. It checks that MetaData and MarketData exist as tuples,
     * that no other top-level field exists, that MetaData has exactly the expected sub-fields with
     * matching types, and that each MarketData sub-field has a supported type. Example: MetaData
     * declared as a string plus an extra top-level field X yields two messages.
     */
    private void validateInputSchema(Schema expectedSchema, Schema actualSchema) throws Exception {

        StringBuilder sb = new StringBuilder();
        // The separator is empty before the first message and '; ' after it, so the joined text
        // never starts with a separator.
        String semi = "";

        // verify top-level fields exist and are TUPLEs
        Schema.Field[] expectedTopLevelFields = expectedSchema.getFields();
        Set<String> expectedTupLevelFieldNames = new HashSet<String>();
        for (Schema.Field expectedTopLevelField : expectedTopLevelFields) {
            String expectedTopLevelFieldName = expectedTopLevelField.getName();
            expectedTupLevelFieldNames.add(expectedTopLevelFieldName);
            try {
                Schema.Field actualTopLevelField = actualSchema.getField(expectedTopLevelFieldName);
                if (actualTopLevelField.getDataType() != DataType.TUPLE) {
                    sb.append(semi + "field '" + expectedTopLevelFieldName + "' is expected to be of type " + DataType.TUPLE.toString());
                    semi = "; ";
                }
            } catch (TupleException e) {
                sb.append(semi + "field '" + expectedTopLevelFieldName + " (" + DataType.TUPLE.toString() + ")' is missing");
                semi = "; ";
            }
        }

        // Check for unexpected top-level fields
        for (Schema.Field field : actualSchema.fields()) {
            String actualFieldName = field.getName();
            if (!expectedTupLevelFieldNames.contains(actualFieldName)) {
                sb.append(semi + "unexpected top-level field: '" + actualFieldName + "'");
                semi = "; ";
            }
        }

        // Verify the MetaData fields
        if (actualSchema.hasField(INPUT_SCHEMA_META_DATA_FIELD_NAME)) {
            Schema.Field actualPublishField = actualSchema.getField(INPUT_SCHEMA_META_DATA_FIELD_NAME);

            Schema expectedMetaDataSchema = expectedSchema.getField(INPUT_SCHEMA_META_DATA_FIELD_NAME).getSchema();
            Schema actualMetaDataSchema = actualPublishField.getSchema();

            // Verify that all required publish fields exist in the input schema
            for (Schema.Field expectedField : expectedMetaDataSchema.getFields()) {
                String expectedFieldName = expectedField.getName();
                try {
                    Schema.Field actualField = actualMetaDataSchema.getField(expectedFieldName);
                    String actualFieldName = expectedField.getName();
                    if (actualField.getDataType() != expectedField.getDataType()) {
                        sb.append(semi + "field '" + INPUT_SCHEMA_META_DATA_FIELD_NAME + "." + actualFieldName + "' is expected to be of type " + expectedField.getDataType().getName());
                        semi = "; ";
                    }
                } catch (TupleException e) {
                    String expectedType = expectedField.getDataType().toString();
                    sb.append(semi + "field '" + INPUT_SCHEMA_META_DATA_FIELD_NAME + "." + expectedFieldName + " (" + expectedType + ")' is missing");
                    semi = "; ";
                }
            }

            // Verify that the input schema contains only valid publish fields
            for (Schema.Field actualField : actualMetaDataSchema.getFields()) {
                String actualFieldName = actualField.getName();
                try {
                    expectedMetaDataSchema.getField(actualFieldName);
                } catch (TupleException e) {
                    sb.append(semi + "unexpected Field '" + INPUT_SCHEMA_META_DATA_FIELD_NAME + "." + actualFieldName + "' found");
                    semi = "; ";
                }
            }
        }

        // datatype checks for the market data fields, including PRICE fields
        for (String topLevelFieldName : new String[] { INPUT_SCHEMA_MARKET_DATA_FIELD_NAME }) {
            try {
                Schema.Field marketDataField = actualSchema.getField(topLevelFieldName);
                if (marketDataField.getDataType() == DataType.TUPLE) {

                    for (Schema.Field field : marketDataField.getSchema().getFields()) {

                        DataType type = field.getDataType();

                        // only a small number of types are supported
                        if (!isSupportedDatatype(type)) {
                            sb.append(String.format("%sfield '%s.%s' uses an unsupported data type: '%s'", semi, topLevelFieldName, field.getName(), type.getName()));
                            semi = "; ";
                        }

                        // If the detail's type is Tuple, then ensure that is has exactly two fields.
                        // This is to differentiate the Reuters native PRICE datatype from Tuple input tuples.
                        if (type == DataType.TUPLE) {
                            // Example: (value int, hint int) and (value long, hint int) pass;
                            // (value double, hint int) or any tuple with three sub-fields is
                            // reported.
                            Schema nestedSchema = field.getSchema();
                            if (    nestedSchema.getFieldCount() != 2 ||
                                    ((nestedSchema.getField(0).getDataType() != DataType.INT) && (nestedSchema.getField(0).getDataType() != DataType.LONG))  ||
                                    nestedSchema.getField(1).getDataType() != DataType.INT) {
                                sb.append(String.format("%sfield '%s.%s' must have exactly two sub-fields." +
                                        " The first (value) must be of type 'int' to publish a REAL32 (PRICE) or 'long' to publish a REAL64." +
                                        " The second (hint) must be of type 'int'",
                                        semi, topLevelFieldName, field.getName()));
                                semi = "; ";
                            }
                        }
                    }
                }
            } catch (TupleException e) {
            }
        }

        // An empty builder means every check passed and the method returns normally.
        if (sb.length() > 0) {
            throw new Exception(sb.toString());
        }
    }

    /**
     * Runs once the dictionary is loaded. Each MarketData field name must name a dictionary field,
     * its type must be one the encoder accepts, and the encoder must allow converting it to that
     * field's OMM type. Errors are joined as in validateInputSchema; for example a double field
     * named TRDPRC_1 passes only if the encoder allows double to that dictionary field's type.
     */
    private void validateInputSchemaMarketDataFields(Schema.Field[] marketDataFields, FieldDictionary dictionary) throws Exception {
        StringBuilder errors = new StringBuilder();
        String semi = "";

        for (Schema.Field sbField : marketDataFields) {

            String fieldName = sbField.getShortName();
            // Lookup is by short field name, so schema field names must be spelled exactly as
            // dictionary field names.
            FidDef fiddef = dictionary.getFidDef(fieldName);
            if (fiddef == null) {
                errors.append(semi + "Publish input schema field '" + fieldName + "' is not present in the data dictionary");
                semi = "; ";
            } else {
                short ommType = fiddef.getOMMType();
                DataType sbType = sbField.getDataType();

                if (logger.isDebugEnabled()) {
                    logger.debug("Input schema field: " + fieldName + "', SB type: " + sbType.toString() + ", OMM type: " + OMMTypes.toString(ommType));
                }
                if (!StreambaseToOMMEncoder.isValidStreamBaseDatatype(sbType)) {
                    errors.append(semi + "Unsupported StreamBase data type for '" + fieldName + "' field: '" + sbType.toString() + "'");
                    semi = "; ";
                } else if (!StreambaseToOMMEncoder.isValidStreamBaseToOMMDatatypeConversion(sbType, ommType)) {
                    errors.append(semi + "Incompatible StreamBase and Reuters data types for '" + fieldName + "' field, SB type: '" + sbType.toString() + "', Reuters type: '" + OMMTypes.toString(ommType) + "'");
                    semi = "; ";
                }
            }
        }

        if (errors.length() > 0) {
           throw new Exception("Errors validating publish input schema: " + errors.toString());
        }
    }

    /**
     * Needs typecheck to have run first, because it uses statusPort and the configured properties.
     * Every failure, runtime ones included, is rethrown as a StreamBaseException that carries only
     * the message.
     */
    @Override
    public void init() throws StreamBaseException {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Initializing");
            }

            super.init();

            // Reuters uses Java logging. Set the default Reuters level to WARN.
            java.util.logging.Logger.getLogger("com.reuters.rfa").setLevel(Level.WARNING);

            // Use a logger named after this operator
            logger = getName() == null ? logger : LoggerFactory.getLogger(getName());

            try {
                Operator.setLogLevel(logger, getLogLevel());
            } catch (StreamBaseException e) {
                logger.warn(String.format("Failed to set the log level to %s, most likely because a logging backend other than the default is being used. Current StreamBase log level will be used instead.", getLogLevel()));
            }

            // Give the status port the updated logger
            statusPort.setLogger(logger);

            // if a configuration file has been specified, import the preferences
            {
                String filename = getRFAConfigurationFile();
                if (filename != null && filename.length() > 0) {
                    ResourceOrFile file = ResourceOrFile.open(filename,this);
                    InputStream input = file.getInputStream();
                    if (logger.isDebugEnabled()) {
                        logger.debug("Importing preferences from " + file.getOpenType() + " '" + file.getFilename() + "'");
                    }
                    try {
                        // importPreferences reads the file as a Java preferences XML document and
                        // merges its entries into the preferences store; the stream is closed
                        // whether or not that succeeds.
                        Preferences.importPreferences(input);
                    } catch (Exception e) {
                        throw new Exception("Error importing preferences from " + file.getFilename() + ": " + e.getMessage());
                    } finally {
                        input.close();
                    }
                }
            }

            try {
                // The client gets this adapter as its callback target, plus the logger, the status
                // port, the session name and the display settings.
                client = new ConsumerClient(this, logger, statusPort, rfaSessionName, displayMessagesSent, displayMessagesReceived, messageDisplayFilter, debugging);
            } catch (Exception e) {
                throw new StreamBaseException("Error initializing adapter", e);
            }

            // In debugging mode main starts its own thread on run instead.
            if (!debugging) {
                // Register the run thread with the engine; skipped while debugging
                registerRunnable("RunThread", this, true);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Initialization complete");
            }
        } catch (Throwable t) {
            if (debugging) {
                t.printStackTrace();
            }
            throw new StreamBaseException("Error initializing " + ADAPTER_NAME + ": " + t.getMessage());
        }
    }

    /**
     * Event count returned by the most recent dispatch in run; only the run thread writes it.
     */
    private int size = 0;

    /**
     * Returns the event count reported by the last dispatch of the RFA event
     * queue, never less than zero.
     */
    public int size() {
        // Example: a dispatch result of -1 is reported as 0.
        return size < 0 ? 0 : size;
    }

    /**
     * Logs in first, then repeatedly dispatches the client's event queue with a one-second
     * timeout, which is where the login and dictionary callbacks get their chance to run. The loop
     * stops when the engine says stop (not consulted while debugging), when forceShutdown or
     * stopDebugging is set, or when dispatch throws DispatchException. Any other exception ends
     * the loop and is logged as an error.
     */
    @Override
    public void run() {

        client.login(getUsername(), getPosition(), getApplicationId());

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Entering run thread");
            }

            while ((debugging || shouldRun()) && !forceShutdown && !stopDebugging) {
                try {
                    size = client.getEventQueue().dispatch(ONE_SECOND_IN_MS);
                } catch (DispatchException e) {
                    logger.info("leaving run method");
                    break;
                }
            }
        } catch (Exception e) {
            logger.error("Exception in run method", e);
        }

        // A forced shutdown is logged as a warning because the adapter stops without the engine
        // asking it to.
        if (forceShutdown) {
            logger.warn("Leaving run thread");
        } else if (logger.isDebugEnabled()) {
            logger.debug("Leaving run thread");
        }
    }

    /**
     * A failed login keeps acceptTuples false, so tuples go on being rejected; a successful one
     * starts dictionary loading.
     */
    public void onLogin(boolean success) {
        if (! success) {
            acceptTuples = false;
            logger.warn("Login failed");
        } else {
            loadDictionary();
        }
    }

    /**
     * In download mode only a directory request is sent here, and loading continues when
     * onServiceInfoAvailable is called; in file mode both files are read and onDictionaryLoaded
     * runs at once. Exceptions are swallowed and printed only while debugging, which leaves
     * acceptTuples false.
     */
    private void loadDictionary() {
        try {
            if (downloadDataDictionaries) {
                client.sendDirectoryRequest();
            } else {
                client.readLocalDictionary(logger, fieldDictionaryFilename, enumDictionaryFilename);
                onDictionaryLoaded();
            }
        } catch (Exception e) {
            if (debugging)
                e.printStackTrace();
        }
    }

    /**
     * Requests both dictionaries from every eligible service that lists exactly two. Example: with
     * no download service set, service A listing two dictionaries and B listing one, both of A's
     * are requested and B only gets a warning. If nothing was requested, forceShutdown ends the
     * run loop.
     */
    public void onServiceInfoAvailable() {
        boolean downloadServiceAvailable = false;

        Map<String, List<String>> services = client.getServices();
        for (String serviceName : services.keySet()) {
            if (dictionaryDownloadService != null && dictionaryDownloadService.length() != 0 && !serviceName.equals(dictionaryDownloadService)) {
                continue;
            }

            List<String> dictionaryNames = services.get(serviceName);
            if (dictionaryNames.size() != 2) {
                logger.warn(String.format("Expecting 2 dictionaries for service '%s', got %d: %s", serviceName, dictionaryNames.size(), Util.join(", ", dictionaryNames)));
            } else {
                downloadServiceAvailable = true;
                for (String dictionaryName : dictionaryNames) {
                    client.downloadDictionary(serviceName, dictionaryName);
                }
            }
        }

        if (! downloadServiceAvailable) {
            String message = dictionaryDownloadService != null && dictionaryDownloadService.length() != 0 ?
                String.format("Service '%s' is unavailable for downloading data dictionaries", dictionaryDownloadService) :
                "No service is available to download data dictionaries";
            logger.warn(message);
            forceShutdown = true;
        }
    }

    public void onDictionaryLoaded() {
        // Enum tables are built before validation, so they exist even if validation then fails.
        createEnumMappingAndValidationTables(marketDataFields, client.getDictionary());

        FieldDictionary dictionary = client.getDictionary();
        try {
            validateInputSchemaMarketDataFields(marketDataFields, dictionary);

            // Allow ports to be processed
            acceptTuples = true;
            // Readiness is reported on the status port before waiting threads are woken.
            statusPort.onStatus(StatusPort.StatusType.UserInput, null, StatusPort.ACTION_READY, "Ready to accept contribution tuples");

            // Notify anyone waiting
            synchronized (acceptTuplesWaiter) {
                acceptTuplesWaiter.notifyAll();
            }
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            forceShutdown = true;
        }
    }


    /**
     * Every failure, including not being ready yet, is reported as a REJECTED status carrying the
     * tuple rather than thrown to the engine; the stack trace is logged only while debugging or at
     * debug level.
     */
    @Override
    public void processTuple(int inputPort, Tuple tuple) {
        try {
            if (!acceptTuples) {
                throw new Exception("Adapter is not ready to accept tuples. Tuples will be rejected until the adapter successfully logs in, (down)loads a data dictionary, and uses it to validate the input schema.");
            }

            switch (inputPort) {
                case CONTRIBUTION_PORT: {
                    processContributionTuple(tuple);
                    break;
                }

                default: {
                    throw new Exception(String.format("Invalid port number: %d", inputPort));
                }
            }
        } catch (Exception e) {
            String message = String.format("Error processing contribution tuple: %s", e.getMessage());
            if (debugging || logger.isDebugEnabled()) {
                logger.error(message, e);
            }
            statusPort.onStatus(StatusPort.StatusType.UserInput, null, StatusPort.ACTION_REJECTED, message, tuple);
        }
    }

    /**
     * Reads service, item, postId and seqNum from MetaData, checks them, and passes them with the
     * whole tuple to the client. Example: an empty Service with default 'SVC' is sent to 'SVC'; a
     * postId of 0 or a seqNum of -1 is rejected; both may be null.
     */
    private void processContributionTuple(Tuple tuple) throws Exception {

        // message type code passed to the client for every contribution
        byte messageType = 11;

        // retrieve Service name
        Tuple metadataTuple = tuple.getTuple(inputStreamMetadataField);
        String service = retrieveStringField(metadataTuple, inputStreamServiceField);

        // retrieve the default service name if no service name field exists in the tuple
        service = (service == null) ? defaultServiceName : service;

        // Validate service name
        if (Util.isEmpty(service)) {
            throw new Exception("No service name is available in input tuple and a default service has been specified");
        }

        // retrieve and validate Item name
        String item = retrieveStringField(metadataTuple, inputStreamItemField);
        // retrieveStringField has already turned an empty item into null, so both cases fail here
        // and the message shows 'null'.
        if (Util.isEmpty(item)) {
            throw new Exception(String.format("Invalid item name '%s' in input tuple", item));
        }

        // retrieve and validate postId
        Long postId = retrieveLongField(metadataTuple, inputStreamPostIdField);
        // Zero and negative values are rejected; null is passed on to the client unchanged.
        if (postId != null && postId <= 0) {
            throw new Exception(String.format("Invalid postId: '%d' (if specified, must be positive)", postId));
        }

        Long seqNum = retrieveLongField(metadataTuple, inputStreamSeqNumField);
        if (seqNum != null && seqNum <= 0) {
            throw new Exception(String.format("Invalid seqNum: '%d' (if specified, must be positive)", seqNum));
        }

        // The full tuple is formatted only when trace logging is on, so that cost is not paid
        // otherwise.
        if (logger.isTraceEnabled()) {
            logger.trace(String.format("Processing publish tuple: %s", tuple.toString(true)));
        }

        client.sendContribution(messageType, service, item, postId, seqNum, tuple);
    }

    /**
     * Extracts a String-valued field from the given Tuple. If the field is null,
     * then null is returned. If the field is empty, then null is returned. Otherwise,
     * the non-null, non-empty value is returned.
     * @param tuple contains the field to extract
     * @param field the field to extract
     * @return the non-null, non-empty String value of the field or null
     * @throws TupleException from underlying tuple getter
     */
    private String retrieveStringField(Tuple tuple, Schema.Field field) throws TupleException {
        // Checking isNull first means getString is only called on a field that holds a value.
        String ret = tuple.isNull(field) ? null : tuple.getString(field);
        return ret == null || ret.length() == 0 ? null : ret;
    }

    /**
     * Extracts a Long-valued field from the given Tuple. If the field is null,
     * then null is returned. Otherwise, the field's value if returned.
     * @param tuple contains the field to extract
     * @param field the field to extract
     * @return the field's value
     * @throws TupleException from underlying tuple getter
     */
    private Long retrieveLongField(Tuple tuple, Schema.Field field) throws TupleException {
        // Returns null for a null field, so callers can tell an absent value from zero.
        return tuple.isNull(field) ? null : tuple.getLong(field);
    }

    /**
     * Returns the code for the given state of a data stream.
     *
     * @param state The state name as given by the user.
     * @return The code for the given stream state.
     * @throws TupleException If the stream state name is invalid
     */
    public static byte parseStreamState(String state) throws TupleException {
        // A null name maps to code 0 without a lookup; any other name must be a key of
        // streamStateTable, whose insertion order sets the order of names listed in the error.
        Byte ret = (state == null) ? new Byte((byte)0) : streamStateTable.get(state);
        if (ret == null) {
            throw new TupleException(String.format("Invalid stream state value: '" + state + "'. Valid values are: %s", Util.join(", ", streamStateTable.keySet())));
        }
        return ret;
    }

    /**
     * Also the code that parseDataState gives a null name.
     */
    private static byte getUnspecifiedDataState() {
        return 0;
    }

    /**
     * Returns the code for the given state of a stream data.
     *
     * @param state The stream data as given by the user.
     * @return The code for the given data stream state.
     * @throws TupleException If the stream data name is invalid
     */
    public static byte parseDataState(String state) throws TupleException {
        // Null maps to 0; dataStateTable is a HashMap, so the valid names in the error come in no
        // fixed order.
        Byte ret = (state == null) ? new Byte((byte)0) : dataStateTable.get(state);
        if (ret == null) {
            throw new TupleException(String.format("Invalid data state value: '" + state + "'. Valid values are: %s", Util.join(", ", dataStateTable.keySet())));
        }
        return ret;
    }

    /**
     * Returns the code for the given status code of an item
     *
     * @param code The status code as given by the user.
     * @return The code for the given status.
     * @throws TupleException If the status code is invalid
     */
    public static byte parseStatusCode(String code) throws TupleException {
        // Null maps to 0; statusCodeTable is a TreeMap, so the valid names in the error are listed
        // alphabetically.
        Byte ret = (code == null) ? new Byte((byte)0) : statusCodeTable.get(code);
        if (ret == null) {
            throw new TupleException(String.format("Invalid status code value: '" + code + "'. Valid values are: %s", Util.join(", ", statusCodeTable.keySet())));
        }
        return ret;
    }

    /**
     * Goes through the overridden sendOutput, so acknowledgements are also dropped while
     * suspended.
     */
    public void sendAckResponseTuple(Tuple tuple) throws StreamBaseException {
        sendOutput(ACK_RESPONSE_PORT, tuple);
    }

    /**
     * Drops every tuple while suspended; the debug log shows the port number plus one.
     */
    @Override
    public void sendOutput(int port, Tuple tuple) throws StreamBaseException {
        if (!suspended) {
            if (isDebugging()) {
                logger.info(String.format("Sending tuple on port %d downstream: %s", port+1, tuple.toString(true)));
            }
            super.sendOutput(port, tuple);
        }
    }


    // While suspended, output tuples are dropped until the adapter has resumed.
    public void suspend() {
        if (logger.isDebugEnabled()) {
            logger.debug("Suspending");
        }

        // The fully qualified name is used both as the status subject and inside the message text.
        String name = getFullyQualifiedName();
        statusPort.onStatus(StatusPort.StatusType.SuspendResume, name, StatusPort.ACTION_SUSPENDING, String.format("Adapter '%s' is suspending", name));
        suspended = true;
    }

    /**
     * Only logs; tuples are still dropped until resumed clears the flag.
     */
    public void resume() {
        logger.debug("Resuming");
    }

    /**
     * True until the first resumed call, which is treated as the start-up resume and reports no
     * status.
     */
    private boolean firstResume = true;

    /**
     * Clears suspended, then reports RESUMED on every call except the first. Example: start-up
     * calls resumed once and nothing is reported; a later suspend followed by resumed reports
     * SUSPENDING and then RESUMED.
     */
    public void resumed() {
        if (logger.isDebugEnabled()) {
            logger.debug("Resumed");
        }
        suspended = false;

        String name = getFullyQualifiedName();
        if (! firstResume) {
            statusPort.onStatus(StatusPort.StatusType.SuspendResume, name, StatusPort.ACTION_RESUMED, String.format("Adapter '%s' has resumed", name));
        }
        firstResume = false;
    }

    /**
     * Shuts down the RFA client, if one has been created.
     */
    public void shutdown() {
        if (client != null) {
            client.shutdown();
        }
    }

    /**
     * Offers two schemas: the full input schema with sample market data fields, and the market
     * data schema on its own.
     */
    @Override
    public Schema[] getProposedInputSchemas(String mainName) {
        return new Schema[] { createExpectedInputSchema(mainName, true), createMarketDataSchema(mainName, true) };
    }

    /**
     * With includeMarketDataFields false the schema has no fields; typecheck compares against that
     * form. The sample fields carry dictionary field names because validation looks them up by
     * name, and main fills them by position in this order.
     */
    private Schema createMarketDataSchema(String mainName, boolean includeMarketDataFields) {
        return new Schema(mainName + "MarketDataSchema",
                includeMarketDataFields ? new Schema.Field[] {
                new Schema.Field("EXCHTIM", CompleteDataType.forTimestamp()),
                new Schema.Field("QUOTIM_MS", CompleteDataType.forInt()),
                new Schema.Field("RDN_EXCHD2", CompleteDataType.forString()),
                new Schema.Field("TRDPRC_1", CompleteDataType.forDouble()),
                new Schema.Field("HIGH_1", CompleteDataType.forDouble()),
                new Schema.Field("LOW_1", CompleteDataType.forDouble()),
                new Schema.Field("CURRENCY", CompleteDataType.forString()),
                new Schema.Field("BID", CompleteDataType.forDouble()),
                new Schema.Field("BIDSIZE", CompleteDataType.forDouble()),
                new Schema.Field("ASK", CompleteDataType.forDouble()),
                new Schema.Field("ASKSIZE", CompleteDataType.forDouble()),
                new Schema.Field("TRD_UNITS", CompleteDataType.forString()),
                new Schema.Field("GEN_VAL1", CompleteDataType.forDouble()),
        }  : new Schema.Field[] {
        });
    }

    /**
     * MetaData holds Service, Item, PostId and SeqNum; MarketData holds the schema above. Both
     * schema names are prefixed with mainName.
     */
    private Schema createExpectedInputSchema(String mainName, boolean includeMarketDataFields) {

        return new Schema(mainName + "DataInputSchema",
                new Schema.Field[] {
                        new Schema.Field(INPUT_SCHEMA_META_DATA_FIELD_NAME, CompleteDataType.forTuple(
                                new Schema(null, new Schema.Field[] {
                                        new Schema.Field(INPUT_SCHEMA_SERVICE_NAME_FIELD_NAME, CompleteDataType.forString()),
                                        new Schema.Field(INPUT_SCHEMA_ITEM_NAME_FIELD_NAME, CompleteDataType.forString()),
                                        new Schema.Field(INPUT_SCHEMA_POST_ID_FIELD_NAME, CompleteDataType.forLong()),
                                        new Schema.Field(INPUT_SCHEMA_SEQ_NUM_FIELD_NAME, CompleteDataType.forLong())

                        }))),
                        new Schema.Field(INPUT_SCHEMA_MARKET_DATA_FIELD_NAME, CompleteDataType.forTuple(
                                createMarketDataSchema(mainName, includeMarketDataFields)))
                }
        );
    }


    /**
     * Per field id, each trimmed enum display name mapped to its integer; built by
     * onDictionaryLoaded and null before it, so the lookups below need that to have run.
     */
    private Map <Short, Map <String, Integer>> enumMappingTable;
    /**
     * Per field id, the set of valid enum integers used by validateEnumValue.
     */
    private Map <Short, Set <Integer>> enumValidationTable;

    /**
     * The Streambase message sender uses this method to obtain the integer
     * value of an enum field.
     *
     * @param fiddef describes the field for which this enum value is used.
     * @param name the enum value to be translated.
     * @return the integer value of the named enum field.
     * @throws TupleException if this enum field is not mapped or the name is not valid.
     */
    public int getEnumValue(FidDef fiddef, String name) throws TupleException {
        // Looks up the field's table and then the trimmed name. Example: ' A ' and 'A' resolve the
        // same; a field with no table and an unknown name both throw TupleException, the latter
        // listing the valid names in dictionary order.
        short fid = fiddef.getFieldId();
        Map <String, Integer> enumsForFID = enumMappingTable.get(fid);
        if (enumsForFID == null) {
            throw new TupleException("Unrecognized Reuters enumeration field '" + fiddef.getName() + "'");
        }

        Integer value = enumsForFID.get(name.trim());
        if (value == null) {
            throw new TupleException(String.format("Invalid enumeration value '%s' for Reuters field '%s'. Valid values are: %s", name, fiddef.getName(), Util.join(", ", enumsForFID.keySet())));
        }

        return value;
    }

    /**
     * Verifies that an enum value is valid.
     *
     * @param fiddef describes the field for which this enum value is used.
     * @param value the enum value to be checked.
     * @throws TupleException if the enum is not supported.
     */
    public void validateEnumValue(FidDef fiddef, int value) throws TupleException {
        // Same check as getEnumValue, but for a value given as an integer.
        short fid = fiddef.getFieldId();
        Set <Integer> enumsForFID = enumValidationTable.get(fid);
        if (enumsForFID == null) {
            throw new TupleException("Unrecognized Reuters enumeration field '" + fiddef.getName() + "'");
        }

        if (! enumsForFID.contains(value)) {
            throw new TupleException("Invalid enumeration value '" + value + "' for Reuters field '" + fiddef.getName() + "'");
        }
    }

    /**
     * Initializes the enum look-up tables - mapping table to transform enum
     * values to their corresponding int values; and validation table to
     * quickly ascertain that an enum value is valid.
     *
     * @param marketDataFields the SB fields from which the enum tables must be
     * created.
     * @param dictionary the RFA dictionary containing necessary
     * information.
     */
    private void createEnumMappingAndValidationTables(Schema.Field[] marketDataFields, FieldDictionary dictionary) {
        // Both tables are rebuilt from scratch on each call, so a reloaded dictionary replaces all
        // earlier entries.
        enumMappingTable = new HashMap <Short, Map<String, Integer>>();
        enumValidationTable = new HashMap <Short, Set <Integer>>();

        // Figure out which fields are enum fields (OMM type 14);
        // each enum table is checked against this map below
        Map <Short, String> enumFIDs = new HashMap <Short, String> ();
        // Only schema fields whose dictionary type is enum get tables; fields unknown to the
        // dictionary are skipped here and reported by validation.
        for (Schema.Field sbField : marketDataFields) {
            String fieldName = sbField.getShortName();
            FidDef fiddef = dictionary.getFidDef(fieldName);
            if (fiddef != null && fiddef.getOMMType() == 14) {
                enumFIDs.put(fiddef.getFieldId(), fieldName);
            }
        }

        // One table may serve several field ids; each relevant id gets its own map and set built
        // from the same names and values.
        for (EnumTable table : dictionary.getEnumTables()) {
            if (table == null) {
                continue;
            }

            for (short fid : table.getFieldIds()) {
                if (! enumFIDs.containsKey(fid)) {
                    continue;       // not a field we care about
                }

                // Names and values are paired by index. A name that appears twice keeps its first
                // position in the LinkedHashMap but takes the later value.
                String [] names = table.getExpandedValues();
                int [] values = table.getEnumValues();

                // Build both maps
                Map <String, Integer> mappingsForFID = new LinkedHashMap <String, Integer> ();
                Set <Integer> validIntsPerFID = new HashSet<Integer>();

                for (int i = 0; i < values.length; i++) {
                    String name = names[i];
                    int value = values[i];
                    mappingsForFID.put(name.trim(), value);
                    validIntsPerFID.add(value);
                }

                enumMappingTable.put(fid, mappingsForFID);
                enumValidationTable.put(fid, validIntsPerFID);
            }
        }
    }

    /* For debugging */
    @Override
    public String getFullyQualifiedName() {
        // Returns the short adapter name while debugging, so status messages from suspend and
        // resumed carry that name.
        return debugging ? ADAPTER_SHORT_NAME : super.getFullyQualifiedName();
    }

    // property setters and getters
    public String getReutersMessageModel() {
        return reutersMessageModel;
    }
    /**
     * Stores the string as given but updates the numeric code only for a known name. Example:
     * 'Market By Order' sets the code to 7, which counts as hierarchical; an unknown string keeps
     * the previous code.
     */
    public void setReutersMessageModel(String dataModelString) {
        reutersMessageModel = dataModelString;

        Short dataModel = messageModelMap.get(dataModelString);
        if (dataModel != null) {
            reutersMessageModelValue = dataModel;
        }
    }

    public String getDefaultServiceName() {
        return defaultServiceName;
    }
    public void setDefaultServiceName(String defaultServiceName) {
        this.defaultServiceName = defaultServiceName;
    }

    /**
     * Returns false unconditionally, unlike the other shouldEnable methods, which follow the
     * download flag.
     */
    public boolean shouldEnableReutersMessageModel() {
        return false;
    }

    public String getRFAConfigurationFile() {
        return rfaConfigurationFile;
    }

    public void setRFAConfigurationFile(String rfaConfigurationFile) {
        this.rfaConfigurationFile = rfaConfigurationFile;
    }
    public String getRFASessionName() {
        return rfaSessionName;
    }

    public void setRFASessionName(String rfaSessionName) {
        this.rfaSessionName = rfaSessionName;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel level) {
        this.logLevel = level;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public boolean isDownloadDataDictionaries() {
        return downloadDataDictionaries;
    }

    public void setDownloadDataDictionaries(boolean downloadDataDictionaries) {
        this.downloadDataDictionaries = downloadDataDictionaries;
    }

    public void setDictionaryDownloadService(String dictionaryDownloadService) {
        this.dictionaryDownloadService = dictionaryDownloadService;
    }

    public String getDictionaryDownloadService() {
        return dictionaryDownloadService;
    }

    /**
     * True only in download mode, the opposite of the two filename checks below.
     */
    public boolean shouldEnableDictionaryDownloadService() {
        return isDownloadDataDictionaries();
    }

    public String getFieldDictionaryFilename() {
        return fieldDictionaryFilename;
    }

    public void setFieldDictionaryFilename(String fieldDictionaryFilename) {
        this.fieldDictionaryFilename = fieldDictionaryFilename;
    }

    public boolean shouldEnableFieldDictionaryFilename() {
        return ! isDownloadDataDictionaries();
    }

    public String getEnumDictionaryFilename() {
        return enumDictionaryFilename;
    }

    public void setEnumDictionaryFilename(String enumDictionaryFilename) {
        this.enumDictionaryFilename = enumDictionaryFilename;
    }

    public boolean shouldEnableEnumDictionaryFilename() {
        return ! isDownloadDataDictionaries();
    }

    public boolean isDisplayMessagesReceived() { return displayMessagesReceived; }
    public void setDisplayMessagesReceived(boolean displayMessagesReceived) { this.displayMessagesReceived = displayMessagesReceived; }

    public boolean isDisplayMessagesSent() { return displayMessagesSent; }
    public void setDisplayMessagesSent(boolean displayMessagesSent) { this.displayMessagesSent = displayMessagesSent; }

    public String getMessageDisplayFilter() { return messageDisplayFilter; }
    public void setMessageDisplayFilter(String messageDisplayFilter) { this.messageDisplayFilter = messageDisplayFilter; }


    // Map from OMM stream state name to the internal representation value.
    private static Map <String, Byte> streamStateTable;

    // Map from OMM data state name to the internal representation value.
    private static Map <String, Byte> dataStateTable;

    // Map from OMM status code name to the internal representation value.
    private static Map <String, Byte> statusCodeTable;

    static {
        // Register our supported datatypes
        supportedDataTypes = new DataType.Registry<DataType.Registry.Value<Boolean>>(new DataType.Registry.Value<Boolean>(true),
                new DataType[] {DataType.BLOB, DataType.BOOL, DataType.DOUBLE, DataType.INT, DataType.LONG, DataType.STRING, DataType.TIMESTAMP, DataType.TUPLE });
        // LIST, CAPTURE and FUNCTION are registered as false, so validateInputSchema reports
        // MarketData fields of these types.
        supportedDataTypes.register(EnumSet.of(DataType.LIST, DataType.CAPTURE, DataType.FUNCTION), new DataType.Registry.Value<Boolean>(false));
        // Registration is closed here, before any lookup through isSupportedDatatype.
        supportedDataTypes.finishedRegistering();
        // Fill in the static tables.
        streamStateTable = new LinkedHashMap<String, Byte>();
        // Each name comes from OMMState.Stream.toString for its code; the LinkedHashMap keeps this
        // array's order for error listings.
        for (byte state : new byte[] {4, 3, 2, 1, 5, 0}) {
            streamStateTable.put(OMMState.Stream.toString(state), state);
        }
        dataStateTable = new HashMap<String, Byte>();
        // getUnspecifiedDataState returns 0, which is already in the array, so that put only
        // rewrites the same entry.
        for (byte state : new byte[] {0, 1, 2, getUnspecifiedDataState()}) {
            dataStateTable.put(OMMState.Data.toString(state), state);
        }
        // Load up the valid values for status codes.
        statusCodeTable = new TreeMap<String, Byte>();
        // Each name comes from OMMState.Code.toString; the TreeMap sorts by name, so the order of
        // this array has no effect.
        for (byte state : new byte[] {14, 10, 9, 11, 4, 7, 127, 12, 0, 3, 1, 16, 6, 8, 15, 2, 13, 5}) {
            statusCodeTable.put(OMMState.Code.toString((short) state), state);
        }
    }

    public boolean isDebugging() {
        return debugging;
    }

    public void setDebugging(boolean debugging) {
        this.debugging = debugging;
    }

    public boolean isStopDebugging() {
        return stopDebugging;
    }

    public void setStopDebugging(boolean stopDebugging) {
        this.stopDebugging = stopDebugging;
    }

    // Instance variables
    private boolean debugging = false;
    /**
     * Set by main to end the run loop, since shouldRun is not consulted while debugging.
     */
    private boolean stopDebugging=false;

    /**
     * Self-test main program that runs a contributor with the property
     * values entered here.
     *
     * @param args
     */
    public static void main(String[] args) {

        // Runs the adapter with no engine: set properties, typecheck, init, a run thread, one
        // contribution, then shutdown.
        ReutersRMDSContrib adapter = new ReutersRMDSContrib();
        try {
            //
            // Operator properties
            //
            adapter.setDebugging(true);

            // Type
            adapter.setReutersMessageModel(MESSAGE_MODEL_MARKET_PRICE);

            // Service
            adapter.setDefaultServiceName("DEFAULT_SERVICE_NAME");

            //
            // Connection
            //
            adapter.setRFAConfigurationFile("../../sample/adapter/embedded/reuters-rmds-contrib/rfa-config-jtk.xml");

            adapter.setRFASessionName("SBContributorNamespace::SBContributorSession");
            adapter.setLogLevel(LogLevel.INFO);

            adapter.setUsername(null);
            adapter.setPosition(null);
            adapter.setApplicationId(null);

            //
            // Data dictionary
            //
            // if true: the data dictionaries are downloaded and the dictionary files below are not used
            adapter.setDownloadDataDictionaries(false); // SET to false!  we are using filename

            // the specific service name for downloading data dictionary - null means any.
            adapter.setDictionaryDownloadService(adapter.getDefaultServiceName());

            //
            // Filenames for data dictionary
            //
            // files must also be specified if this is false.
            adapter.setFieldDictionaryFilename("../../sample/adapter/embedded/reuters-rmds-contrib/RDMFieldDictionary");
            adapter.setEnumDictionaryFilename("../../sample/adapter/embedded/reuters-rmds-contrib/enumtype.def");

            //
            // Optional
            //
            // display sent messages
            adapter.setDisplayMessagesSent(true);
            // display received messages
            adapter.setDisplayMessagesReceived(true);
            // Filter the sent and received messages (for display purposes)
            adapter.setMessageDisplayFilter("");

            // A PortMismatchException on the first typecheck leads to one more attempt; a second
            // failure goes to the outer catch.
            try {
                adapter.typecheck();
            } catch (PortMismatchException e) {
                adapter.typecheck();
            }

            adapter.init();

            // This thread calls run, which logs in and drives dispatch, as the runnable registered
            // in init does outside debugging; main then waits up to 10 seconds on
            // acceptTuplesWaiter.
            Thread adapterRunThread = new Thread(adapter, "ReutersRMDSContibThead");
            adapterRunThread.start();

            // wait for on-line
            synchronized(adapter.acceptTuplesWaiter) {
                // wait
                adapter.acceptTuplesWaiter.wait(10000);
            }

            // create a tuple

            Schema schema = adapter.createExpectedInputSchema("", true);

            // The test tuple uses the same expected schema that typecheck used in debugging mode,
            // so the cached field handles fit it.
            Tuple tuple = schema.createTuple();

            // create metadata field
            {
                Schema.Field metadataField = tuple.getSchema().getField(INPUT_SCHEMA_META_DATA_FIELD_NAME);
                Tuple metadataTuple = metadataField.getSchema().createTuple();
                // A non-empty Service here takes the place of the default service name set above.
                metadataTuple.setString(INPUT_SCHEMA_SERVICE_NAME_FIELD_NAME, "DIRECT_FEED");
                metadataTuple.setString(INPUT_SCHEMA_ITEM_NAME_FIELD_NAME, "IBM.N");
                metadataTuple.setLong(INPUT_SCHEMA_POST_ID_FIELD_NAME, 1);
                metadataTuple.setLong(INPUT_SCHEMA_SEQ_NUM_FIELD_NAME, 123);
                tuple.setTuple(metadataField, metadataTuple);

                tuple.setTuple(metadataField, metadataTuple);
            }

            // create marketdata field
            {
                Schema.Field marketDataField = tuple.getSchema().getField(INPUT_SCHEMA_MARKET_DATA_FIELD_NAME);
                Tuple marketDataTuple = marketDataField.getSchema().createTuple();
                // Values are set by position, so they must follow createMarketDataSchema's field
                // order: timestamp, int, string, three doubles, string, four doubles, string,
                // double.
                int fieldIndex = 0;

                marketDataTuple.setTimestamp(fieldIndex++, Timestamp.now());
                marketDataTuple.setInt(fieldIndex++, 52111667);
                marketDataTuple.setString(fieldIndex++, "NYS");
                marketDataTuple.setDouble(fieldIndex++, 93.34);
                marketDataTuple.setDouble(fieldIndex++, 93.43);
                marketDataTuple.setDouble(fieldIndex++, 93.14);
                marketDataTuple.setString(fieldIndex++, "USD");
                marketDataTuple.setDouble(fieldIndex++, 92.88);
                marketDataTuple.setDouble(fieldIndex++, 6);
                marketDataTuple.setDouble(fieldIndex++, 92.92);
                marketDataTuple.setDouble(fieldIndex++, 1);
                marketDataTuple.setString(fieldIndex++, "2DP");
                marketDataTuple.setDouble(fieldIndex++, 456);

                tuple.setTuple(marketDataField, marketDataTuple);
            }

            // If the adapter did not become ready within the wait, this tuple is rejected on the
            // status port instead of sent.
            adapter.processTuple(CONTRIBUTION_PORT, tuple);

            // Sleeps a second so the run thread keeps dispatching before stopDebugging ends its
            // loop.
            Thread.sleep(1000);
            adapter.setStopDebugging(true);
            adapter.shutdown();
            adapterRunThread.join();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // System.exit ends the process even if other non-daemon threads are still alive.
        System.exit(0);
    }
}
