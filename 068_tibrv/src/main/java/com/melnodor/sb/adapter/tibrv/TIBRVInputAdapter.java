/*
 * Subscribes to Rendezvous subjects and turns each received message into a tuple on the data
 * output (index 1), while events such as subscriptions, transport failures and suspend or resume
 * are reported as tuples on the status output (index 0). typecheck parses the subject list, checks
 * the output schema, optionally prepends the cached-value flag, and resolves the subject and
 * raw-message fields; init then swaps in the runtime schema and registers run. run loops to open
 * the library, create the queue and transport, resubscribe remembered subjects and dispatch the
 * queue, so onMsg runs on that thread or on a cache worker thread. Optional input ports carry
 * subscribe or unsubscribe requests and Connect or Disconnect commands, and the atomic flags
 * shouldConnect, disconnecting and disconnects coordinate disconnect with the run loop.
 */
package com.melnodor.sb.adapter.tibrv;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.license.LicenseHolder;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Input (Subscribe) Adapter for TIBCO Rendezvous
 * <p>
 * This operator is able to subscribe to one or more RV subjects and emit a tuple for each RV event to a dedicated output
 * port.
 *
 * This operator optionally is additionally able to listen for dynamic subscribe/unsubscribe commands (as tuples) on a
 * dedicated input port to enable/disable individual RV subscribers.  The RV subjects to subscribe to may be specified with
 * a space-delimited list of RV subjects or RV subjects with wildcards.
 *
 * When constructing the StreamBase Schema for emitting messages to downstream operators, the user has the option to
 * define the Schame with embedded Tuple and List StreamBase datatypes.  If the RV message does not match the expected
 * schema, an error status message will be sent out the Input Adapter's status port.
 */
public class TIBRVInputAdapter extends InputAdapter implements Parameterizable, Runnable, TibrvMsgCallback, AdapterLogger {

    /**
     * Used as the display name and inside the license error thrown by typecheck.
     */
    private String ADAPTER_NAME = "TIBCO StreamBase Input (Subscribe) Adapter for TIBCO Rendezvous";
    /**
     * Also returned by getFullyQualifiedName while debugging, so status tuples then carry this
     * name instead of the framework path.
     */
    private String ADAPTER_SHORT_NAME = "TIBCO Rendezvous Subscribe";

    // adapter info

    private String service;
    /**
     * Stored after setNetwork trims it and strips blanks around each semicolon.
     */
    private String network;
    private String daemon;

    /**
     * When true, run creates a private TibrvQueue; otherwise it dispatches from
     * Tibrv.defaultQueue().
     */
    private boolean useUniqueQueue = false;
    /**
     * Whitespace-separated subject list; typecheck splits it into currentSubscriptions, which
     * removes duplicates.
     */
    private String subject;
    /**
     * Output field that receives the message's send subject; typecheck passes it through
     * Util.forceValidIdentifier before looking it up, and the field is optional.
     */
    private String subjectFieldName;

    /**
     * When true, onMsg drops every message whose send subject begins with "_RV".
     */
    private boolean ignoreAdvisoryMessages;
    /**
     * When the named field exists, onMsg stores msg.toString() in it as a string or as blob bytes.
     */
    private String rawMessageFieldName;
    /**
     * Only forwarded to RVUtil.convertTibrvMsgToTuple, which decides how fields are matched.
     */
    private boolean findFieldsByID;

    /**
     * When true, each new listener also queues a snapshot request, and typecheck checks the two
     * limits below.
     */
    private boolean requestCachedValues;
    /**
     * Milliseconds; divided by 1000.0 before sendRequest, so 1000 becomes a 1.0 second wait.
     */
    private int cacheRequestTimeout;
    /**
     * Upper bound on ReadCacheWorker threads alive at once in CacheRequestWorkQueue.
     */
    private int cacheRequestMaxThreadCount;
    /**
     * Each enabled optional port adds one input port in getPortCounts and typecheck.
     */
    private boolean enableDynamicSubscriptionsPort;
    private boolean enableControlPort;
    /**
     * Read by run on every pass: false makes the loop poll every 250 ms without touching the
     * library. Connect and Disconnect commands, the auto-connect setting and the failure handler
     * in run write it.
     */
    private AtomicBoolean shouldConnect = new AtomicBoolean(true);
    /**
     * True only while disconnect is tearing things down, so run can tell an expected failure from
     * a real one.
     */
    private AtomicBoolean disconnecting = new AtomicBoolean(false);
    /**
     * Incremented by each disconnect; run snapshots it before a pass and treats any change as a
     * teardown that happened during that pass.
     */
    private AtomicInteger disconnects = new AtomicInteger();
    private boolean autoConnectAtStartup;
    private boolean autoReconnect;
    private long autoReconnectWaitMS;
    /**
     * Output data schema; typecheck may replace it with a copy that starts with _IsCachedValue and
     * then with what setOutputSchema returns, and init replaces it with the runtime schema unless
     * debugging.
     */
    private Schema schema;
    private Operator.LogLevel logLevel = Operator.LogLevel.INFO;

    // default adapter values

    private static final String DEFAULT_RV_SERVICE = "";
    private static final String DEFAULT_RV_NETWORK = "";
    private static final String DEFAULT_RV_DAEMON = "";

    private static final String DEFAULT_RV_SUBJECT = "";
    /**
     * Field names are matched after Util.forceValidIdentifier, so this is the name looked up in
     * the output schema.
     */
    private static final String DEFAULT_RV_SUBJECT_FIELD_NAME = "RV_subject";

    private static final boolean DEFAULT_REQUEST_CACHED_VALUES = false;
    /**
     * Ten times the default wait used when no timeout is configured, expressed in milliseconds.
     */
    private static final int DEFAULT_CACHE_REQUEST_TIMEOUT = 1000;
    /**
     * Inclusive lower and upper bounds (10 to 10000 ms) checked in typecheck only when cached
     * values are requested.
     */
    private static final int MIN_CACHE_REQUEST_TIMEOUT = 10;
    private static final int MAX_CACHE_REQUEST_TIMEOUT = 10000;
    private static final int DEFAULT_CACHE_REQUEST_MAX_THREAD_COUNT = 10;
    /**
     * Inclusive range 1 to 100 worker threads, also checked only when cached values are requested.
     */
    private static final int MIN_CACHE_REQUEST_MAX_THREAD_COUNT = 1;
    private static final int MAX_CACHE_REQUEST_MAX_THREAD_COUNT = 100;

    /** Dispatch timeout in seconds. */
    private static final double DISPATCH_TIMEOUT = 1.0;

    /**
     * Boolean field typecheck inserts at position 0 of the output schema when cached values are
     * requested, so converted snapshot replies can be told apart.
     */
    public static final String IS_CACHED_VALUE_FIELD_NAME = "_IsCachedValue";

    private static final boolean DEFAULT_IGNORE_ADVISORY_MESSAGES = false;
    /**
     * Defaults copied into the fields by the constructor through the setters.
     */
    private static final boolean DEFAULT_CONNECT_AT_STARTUP = true;
    private static final boolean DEFAULT_AUTOMATIC_RECONNECT = true;
    private static final long DEFAULT_AUTO_RECONNECT_WAIT_MS = 1000;

    /**
     * Null until run creates it; disconnect destroys and clears it, and run builds a new one
     * whenever it is null or no longer valid.
     */
    private TibrvRvdTransport transport = null;

    // TIBCO Rendezvous message batch queue
    private TibrvQueue queue = null;

    /**
     * Flag to indicate that TIBCO Rendezvous library is opened.  Tibrv.open() / Tibrv.close() methods are
     * "reference counted" for nesting of calls, but no point in causing script error on close if not opened.
     */
    private boolean tibrvOpened = false;

    /**
     * Label built once in typecheck from service, network and daemon and reused in every transport
     * status and log message.
     */
    String rvdName;

    // logger
    private Logger logger;

    /**
     * Local Thread Tuple to be used when calling <code>convertTibrvMsgToTuple()</code> when processing a <code>
     * TibrvMsg</code>.
     */
    private final ThreadLocal<Tuple> threadLocalTuple = new ThreadLocal<Tuple>() {
        @Override
        protected Tuple initialValue() {
            // Runs the first time a given thread calls get, so each thread's tuple takes the
            // layout of whatever schema getSchema returns at that moment and keeps it afterwards.
            return getSchema().createTuple();
        }
    };

    // output schema

    private Schema.Field subjectField;

    /**
     * Stays null unless typecheck finds the configured raw field, and onMsg skips the raw copy
     * when it is null.
     */
    private Schema.Field rawMessageField;

    // shutting down flag

    private boolean shuttingDown = false;

    // subscribe field input port variables

    private int subscribeInputPort = -1;
    /**
     * Stays -1 until typecheck assigns a port, and no real input port equals -1, so processTuple
     * ignores this branch when the port is disabled.
     */
    public int getSubscribeInputPort() { return subscribeInputPort; }
    private static final String SUBSCRIBE_INPUT_SUBJECT_FIELD_NAME = "Subject";
    private static final String SUBSCRIBE_INPUT_SUBSCRIBE_FIELD_NAME = "Subscribe";

    // control field input port variables

    private int controlInputPort = -1;

    public int getControlInputPort() { return controlInputPort; }

    /**
     * Compared with equalsIgnoreCase, so "connect" and "CONNECT" act the same; any other text is
     * ignored.
     */
    private static final String CONTROL_COMMAND_FIELD_NAME = "Command";
    private static final String COMMAND_CONNECT = "Connect";
    private static final String COMMAND_DISCONNECT = "Disconnect";


    /**
     * Resolved from the subscription input schema in typecheck and read by processTuple for every
     * subscription tuple.
     */
    private Schema.Field subscribeStreamSubjectField = null;
    private Schema.Field subscribeStreamSubscribeField = null;

    // local subscribe input stream schema cache
    private Schema subscribeInputSchema;

    // local control input stream schema cache
    private Schema controlInputSchema;

    // status port info

    private int STATUS_PORT = 0;

    /**
     * Zero-based index; messages add one, so the schema error in typecheck names output port 2.
     */
    private int DATA_PORT = 1;

    /**
     * Built during construction, before any setter can run, so the isDebugging() value passed here
     * is the field default false.
     */
    private StatusPort statusPort = new StatusPort(STATUS_PORT, this, this, isDebugging()) {};

    public Schema getStatusPortSchema() {
        return statusPort.getSchema();
    }

    /**
     * Interface for an application that wants to receive each tuple sent downstream
     */
    public interface TupleHandler {
        void processTuple(int port, Tuple tuple);
    }

    /**
     * When set, receives each tuple that sendOutput actually forwards, on the same thread and
     * after the framework call.
     */
    private TupleHandler tupleHandler = null;

    public void setTupleHandler(TupleHandler tupleHandler) {
        this.tupleHandler = tupleHandler;
    }

    // subcription listener map

    private final Map<String, TibrvListener> listeners = new HashMap<String, TibrvListener>();

    /**
     * Subjects that should be subscribed; disconnect keeps them here so run can subscribe them
     * again on the next transport.
     */
    private Set<String> currentSubscriptions = new HashSet<>();

    /**
     * put replaces any existing entry without destroying the old listener, so subscribe checks
     * isListening before calling this.
     */
    public void addListener(final String subject, final TibrvListener listener) {

        synchronized (listeners) {
            listeners.put(subject, listener);
        }
    }

    /**
     * Removes under the lock but destroys outside it; a subject with no listener is a no-op.
     */
    public void destroyListener(final String subject) {
        TibrvListener listener;
        synchronized (listeners) {
            listener = listeners.remove(subject);
        }

        if (listener != null) {
            listener.destroy();
        }
    }

    public boolean isListening(final String subject) {
        return listeners.containsKey(subject);
    }

    // supported datatypes

    private static DataType.Registry<DataType.Registry.Value<Boolean>> supportedDataTypes = new DataType.Registry<DataType.Registry.Value<Boolean>>(new DataType.Registry.Value<Boolean>(true),
        DataType.BLOB, DataType.BOOL, DataType.CAPTURE, DataType.DOUBLE, DataType.INT, DataType.LONG, DataType.STRING,
        DataType.TIMESTAMP, DataType.LIST, DataType.TUPLE);

    static {
        // FUNCTION is registered with the value false, so isSupportedDatatype rejects it during
        // the typecheck traversal.
        supportedDataTypes.register(EnumSet.of(DataType.FUNCTION), new DataType.Registry.Value<Boolean>(false));
        supportedDataTypes.finishedRegistering();
    }

    /**
     * Returns the Boolean stored in the registry for the type.
     */
    private static boolean isSupportedDatatype(DataType type) {
        return supportedDataTypes.get(type).val;
    }

    // list element types

    static Set<DataType> validListElementTypes;

    static {
        // Allowed element types for list fields; CAPTURE and LIST are absent, so a list of
        // captures or a list of lists fails typecheck.
        validListElementTypes = new HashSet<DataType>(Arrays.asList(new DataType[] { DataType.BLOB,
            DataType.BOOL, DataType.DOUBLE, DataType.INT, DataType.LONG, DataType.STRING, DataType.TIMESTAMP,
            DataType.TUPLE }));
    }

    /**
     * Instantiation
     */
    public TIBRVInputAdapter() {

        // Hints zero input ports and two output ports, status then data, for the default
        // configuration.
        setPortHints(0, 2);

        setShortDisplayName(ADAPTER_SHORT_NAME);
        setDisplayName(ADAPTER_NAME);
        setDisplayDescription("The Input Adapter for TIBCO Rendezvous allows a StreamBase application to receive messages " +
            "published to one or more Rendezvous subjects.");

        // Defaults go through the setters so the same trimming applies as for configured values;
        // the setters dereference their argument, so null would throw.
        setService(DEFAULT_RV_SERVICE);
        setNetwork(DEFAULT_RV_NETWORK);
        setDaemon(DEFAULT_RV_DAEMON);

        setSubject(DEFAULT_RV_SUBJECT);
        setSubjectFieldName(DEFAULT_RV_SUBJECT_FIELD_NAME);
        setIgnoreAdvisoryMessages(DEFAULT_IGNORE_ADVISORY_MESSAGES);

        setRequestCachedValues(DEFAULT_REQUEST_CACHED_VALUES);
        setCacheRequestTimeout(DEFAULT_CACHE_REQUEST_TIMEOUT);
        setCacheRequestMaxThreadCount(DEFAULT_CACHE_REQUEST_MAX_THREAD_COUNT);

        setAutoConnectAtStartup(DEFAULT_CONNECT_AT_STARTUP);
        setAutoReconnect(DEFAULT_AUTOMATIC_RECONNECT);
        setAutoReconnectWaitMS(DEFAULT_AUTO_RECONNECT_WAIT_MS);
    }

    /**
     * Returns a URL to a PNG icon that represents the TIBRVInputAdapter operator.
     *
     * @param iconType the desired size/type of icon
     * @return the URL of the icon file
     */
    @Override
    public URL getIconResource(Operator.IconKind iconType) {

        // Each icon kind maps to one resource next to this class; any other kind falls through to
        // null.
        switch (iconType) {

        case CANVAS_OVERLAY_ICON:
            return getClass().getResource("TibcoRendezvous24x24.png");
        case PALETTE_ICON_LARGE:
            return getClass().getResource("TibcoRendezvous32x32.png");
        case PALETTE_ICON_SMALL:
            return getClass().getResource("TibcoRendezvous16x16.png");
        }

        return null;
    }

    /**
     * Input count is 0, 1 or 2 depending on the two port flags; there are always two outputs,
     * status and data.
     */
    @Override
    public PortCounts getPortCounts() throws TypecheckException {
        int inputPorts = 0;
        if (isEnableControlPort())
            inputPorts++;
        if (isEnableDynamicSubscriptionsPort())
            inputPorts++;

        return new PortCounts(inputPorts, 2);
    }

    /**
     * Validates configuration and schemas and resolves fields; it also mutates schema,
     * currentSubscriptions, the port indexes and rvdName, so init depends on it having run first.
     */
    @Override
    public void typecheck() throws TypecheckException {

        // make sure we have a license (unless debugging)
        if (! isDebugging() && !LicenseHolder.allowFeature("Tibco Rendezvous subscribe")) {
            // Debug mode skips the license check so main can run the adapter outside the
            // framework.
            throw new TypecheckException(getLocation(), "A license is required to use the " + ADAPTER_NAME);
        }

        // Note: may have no subscriptions if dynamic subcription port is enabled

        currentSubscriptions.clear();
        // Splits on runs of whitespace; for " A.B  C.* " the leading empty token is skipped by
        // isEmpty, leaving {"A.B", "C.*"}.
        for (String subject : getSubject().split("\\s+")) {
            if (!isEmpty(subject)) {
                currentSubscriptions.add(subject);
            }
        }

        // With the dynamic port enabled an empty list is allowed, since subjects can arrive later
        // as tuples.
        if (currentSubscriptions.size() == 0 && !isEnableDynamicSubscriptionsPort()) {

            throw new Operator.PropertyTypecheckException(this, "Subject",
                "You must subscribe to at least one Subject when the dynamic subscriptions port is disabled");
        }

        // ensure schema uses supported datatypes

        final List<String> inputSchemaErrors = new ArrayList<String>(); // can collect multiple errors
        // Visits every field, nested ones included, collecting each error so one exception reports
        // all of them.
        new SchemaUtil.SchemaTraversal<RuntimeException>() {
            @Override
            public void visitField(final Schema.Field field, final String path) throws RuntimeException {
                if (!isSupportedDatatype(field.getDataType())) {
                    inputSchemaErrors.add(String.format("Field '%s' is not a supported data type: %s", path, field
                        .getDataType().getName()));

                } else if (field.getDataType() == DataType.LIST) {
                    // Only the list's element DataType is checked, so a list of tuples passes here
                    // and its inner fields are checked as the traversal visits them.
                    final DataType listElementType = field.getCompleteDataType().getElementType().getDataType();

                    if (!validListElementTypes.contains(listElementType)) {
                        inputSchemaErrors.add(String.format("List field '%s' uses an invalid element type: %s", path,
                            listElementType.getName()));
                    }
                }
            }
        }.run(schema, "");

        if (inputSchemaErrors.size() > 0) {
            throw new Operator.PropertyTypecheckException(this, "schema", String.format("Error(s) in schema of output port %d: %s", DATA_PORT + 1, Util.join("; ", inputSchemaErrors)));
        }

        // Outside debug mode the framework must supply exactly as many input ports as are enabled.
        if (!isDebugging()) { // this stuff stubbed out in debug mode

            // optional subscribe and control input ports, and associated tuple processors

            int inportPortsReq = 0;
            if (isEnableDynamicSubscriptionsPort())
                inportPortsReq++;
            if (isEnableControlPort())
                inportPortsReq++;
            requireInputPortCount(inportPortsReq);
        }

        // validate/default schemas of optional ports

        int inputPort = 0;

        // Port indexes follow a fixed order: with both ports enabled subscription is 0 and control
        // is 1; with only control enabled, control is 0.
        if (isEnableDynamicSubscriptionsPort()) {

            // validate subscribes schema

            subscribeInputPort = inputPort++;

            // In debug mode there is no upstream schema, so the generated one is checked against
            // itself.
            subscribeInputSchema = isDebugging() ? createSubscribeInputSchema("") :
                getInputSchema(getSubscribeInputPort());

            Schema requiredSchema = createSubscribeInputSchema("");
            // Null optional fields plus the unexpected-field check mean the input must have
            // exactly Subject and Subscribe with matching DataTypes.
            String schemaDifferences = getSchemaDifferences(requiredSchema, subscribeInputSchema, null);
            if (schemaDifferences.length() > 0) {
                throw new TypecheckException(String.format(
                    "Error(s) in schema of dynamic subscription input port (%d): %s",
                    getSubscribeInputPort() + 1, schemaDifferences));
            }

            try {
                // getField throws TupleException when a field is missing, which is wrapped as a
                // typecheck failure.
                subscribeStreamSubscribeField = subscribeInputSchema.getField(SUBSCRIBE_INPUT_SUBSCRIBE_FIELD_NAME);
                subscribeStreamSubjectField = subscribeInputSchema.getField(SUBSCRIBE_INPUT_SUBJECT_FIELD_NAME);

            } catch (TupleException e) {
                throw new TypecheckException(e);
            }
        }

        if (isEnableControlPort()) {

            // validate control schema

            controlInputPort = inputPort;

            // Debug mode again uses the generated schema in place of an upstream one.
            controlInputSchema = isDebugging() ? createControlInputSchema("") :
                getInputSchema(getControlInputPort());

            Schema requiredSchema = createControlInputSchema("");

            Set<String> optionalControlFields = new HashSet<>();
            // No control field is optional, so the empty set is passed.
            AdapterUtil.validateSchema(this, requiredSchema, controlInputSchema, true, getControlInputPort(), "Control",
                    optionalControlFields, false, null);
        }

        // set schema for status output port
        setOutputSchema(STATUS_PORT, statusPort.getSchema());

        // if request cahced values for each subscription, validate related properties
        if (isRequestCachedValues()) {

            // Both bounds inclusive: 10 and 10000 pass, 9 and 10001 fail.
            if (cacheRequestTimeout < MIN_CACHE_REQUEST_TIMEOUT || cacheRequestTimeout > MAX_CACHE_REQUEST_TIMEOUT) {
                throw new Operator.PropertyTypecheckException(this, "CacheRequestTimeout", String.format(
                    "Invalid Cache Request Timeout %d (must be between %d and %d)", cacheRequestTimeout,
                    MIN_CACHE_REQUEST_TIMEOUT, MAX_CACHE_REQUEST_TIMEOUT));
            }

            if (cacheRequestMaxThreadCount < MIN_CACHE_REQUEST_MAX_THREAD_COUNT ||
                cacheRequestMaxThreadCount > MAX_CACHE_REQUEST_MAX_THREAD_COUNT) {

                throw new Operator.PropertyTypecheckException(this, "CacheRequestMaxThreadCount", String.format(
                    "Invalid Cache Request Thread Count %d (must be between %d and %d)", cacheRequestMaxThreadCount,
                    MIN_CACHE_REQUEST_MAX_THREAD_COUNT, MAX_CACHE_REQUEST_MAX_THREAD_COUNT));
            }

            // add IS_CACHED_VALUE_FIELD_NAME field to schema

            schema.getFields();
            // Copies the field array so the boolean flag can be inserted at index 0, ahead of
            // every user field, in a new unnamed schema.
            List<Schema.Field> fields = new ArrayList<>(Arrays.asList(schema.getFields()));
            fields.add(0, new Schema.Field(IS_CACHED_VALUE_FIELD_NAME, CompleteDataType.forBoolean()));
            schema = new Schema(null, fields);
        }

        // get RV_subject field (if any)

        try {
            // A missing field is allowed; subjectField then keeps its prior value, null on a first
            // typecheck, and conversions skip setting the subject.
            subjectField = schema.getField(Util.forceValidIdentifier(getSubjectFieldName()));

        } catch (TupleException e) { // field not found
        }

        // get raw message field (if any)

        if (rawMessageFieldName != null) {
            try {
                // A missing raw field is allowed, but an existing one must be string or blob
                // because onMsg writes one of those two types.
                rawMessageField = schema.getField(Util.forceValidIdentifier(getRawMessageFieldName()));
                DataType dataType = rawMessageField.getDataType();
                if (dataType != DataType.STRING && dataType != DataType.BLOB) {
                    throw new Operator.PropertyTypecheckException(this, "RawMessageFieldName",
                        String.format("Raw message field must be of type '%s' or '%s'", DataType.STRING.getName(),
                            DataType.BLOB.getName()));
                }

            } catch (TupleException e) { // field not found
            }
        }

        // set output schema for data port
        schema = setOutputSchema(DATA_PORT, schema);

        // Example: service "7500", network "" and daemon "tcp:7500" give RVD{service: '7500',
        // network: '', daemon: 'tcp:7500'}.
        rvdName = getRVDName(service, network, daemon);
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    private boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Static so the same label format can be built without an adapter instance.
     */
    public static String getRVDName(final String service, final String network, final String daemon) {
        return String.format("RVD{service: '%s', network: '%s', daemon: '%s'}", service, network, daemon);
    }

    // check schema at run time
    private static String getSchemaDifferences(Schema expectedSchema, Schema actualSchema, Set<String> optionalFields) {
        // Checks for unexpected fields and reports missing ones instead of collecting them.
        return getSchemaDifferences(expectedSchema, actualSchema, optionalFields, true, null);
    }

    /**
     * Returns human-readable differences joined by "; ", or an empty string when the schemas
     * match; types are compared only by DataType, so nested tuple or list layouts are not compared
     * here.
     */
    private static String getSchemaDifferences(Schema expectedSchema, Schema actualSchema, Set<String> optionalFields,
        boolean checkForUnexpectedFields, ArrayList<Schema.Field> fieldsToAdd) {

        StringBuilder sb = new StringBuilder();

        // Empty before the first message and "; " afterwards, so the text never starts with a
        // separator.
        String semi = "";
        for (Schema.Field expectedField : expectedSchema.getFields()) {

            String expectedFieldName = expectedField.getName();

            try {
                Schema.Field actualField = actualSchema.getField(expectedFieldName);
                // Same as expectedFieldName, because actualField was found by that name.
                String actualFieldName = expectedField.getName();

                if (actualField.getDataType() != expectedField.getDataType()) {
                    sb.append(semi + "field '" + actualFieldName + "' is expected to be of type " +
                        expectedField.getDataType().getName());
                    semi = "; ";
                }

            } catch (TupleException e) {
                // field not in actual schema
                if (fieldsToAdd != null) {
                    // When a collection list is given, missing fields are gathered for the caller
                    // instead of reported, whatever optionalFields holds.
                    fieldsToAdd.add(expectedField);
                } else if (optionalFields == null || !optionalFields.contains(expectedFieldName)) {
                    DataType expectedType = expectedField.getDataType();
                    sb.append(semi + "field '" + expectedFieldName + " (" + expectedType + ")' is missing");
                    semi = "; ";
                }
            }
        }

        // Actual field names go through forceValidIdentifier before lookup, so a name that maps to
        // an expected identifier is accepted.
        if (checkForUnexpectedFields) {
            for (Schema.Field actualField : actualSchema.getFields()) {

                String actualFieldName = actualField.getName();

                try {
                    expectedSchema.getField(Util.forceValidIdentifier(actualFieldName));
                } catch (TupleException e) {
                    sb.append(semi + "unexpected Field '" + actualFieldName + "' found");
                    semi = "; ";
                }
            }
        }

        return sb.toString();
    }


    /********************************************************************************************************/
 /* Initialization and execution
 /********************************************************************************************************/

    @Override
    public void init() throws StreamBaseException {
        // Must run after typecheck, which set subjectField, rawMessageField and schema.
        super.init();

        // Every logging method in this class dereferences this logger, so none of them may run
        // before init.
        logger = AdapterUtil.getLogger(this, getLogLevel());

        // use cached schema from typecheck() if in debug mode

        schema = isDebugging() ? schema : getRuntimeOutputSchema(DATA_PORT);

        // resolve RV_subject field (may have been renamed if schema contains field of same name)

        if (subjectField != null) {
            // The runtime schema may rename the subject field if it clashed with another field, so
            // the reference from typecheck is looked up again.
            subjectField = schema.getField(Util.forceValidIdentifier(getSubjectFieldName()));
        }

        // Hands run to the framework, which executes the connection loop on its own thread.
        registerRunnable(this, true);
    }

    /**
     * Sets shuttingDown first so message failures raised during close are logged as warnings
     * without status tuples; transport and listeners are left as they are.
     */
    @Override
    public void shutdown() {

        debug("Shutting down");

        shuttingDown = true;
        if (tibrvOpened) {
            try {
                Tibrv.close();
            } catch (TibrvException e) {
                // ignore exception
            }
        }
    }

    // for testing
    private int size = 0;
    /**
     * Count of events pending in the queue, sampled by run after each pass.
     */
    public int size() { return size; }


    /**
     * Single connection loop: every pass either idles, or makes sure library, queue and transport
     * exist and dispatches for up to one second, so Rendezvous callbacks into onMsg arrive on this
     * thread.
     */
    @Override
    public void run() {

        // False here means nothing connects until a Connect command arrives on the control port.
        shouldConnect.set(isAutoConnectAtStartup());
        // Lets an initial connection failure produce only one status tuple and warning, however
        // many retries follow.
        boolean logInitialTransportFailure = true;
        // Distinguishes losing a working transport from never getting one, which choose different
        // status messages below.
        boolean transportUp = false;

        // The pool exists only after run starts; subscribe needs it, and it is reached only after
        // run has created a transport.
        if (requestCachedValues) {
            // pool of up to cacheRequestMaxThreadCount worker threads to process snap value requests
            cacheRequestWorkQueue = new CacheRequestWorkQueue(cacheRequestMaxThreadCount);
        }

        // Debug mode ignores shouldRun; stopDebugging ends the loop in both modes.
        while ((isDebugging() || shouldRun()) && !stopDebugging) {

            try {

                // Suspension and a disabled connection both idle here, leaving any torn-down
                // resources for the next pass to rebuild.
                if (isSuspended() || !shouldConnect.get()) {

                    Thread.sleep(250);
                    continue;

                } else {
                    // Snapshot compared in the catch block to tell whether disconnect ran during
                    // this pass.
                    int passDisconnects = disconnects.get();
                    try {

                        // open Tibrv lib
                        if (!tibrvOpened) {
                            Tibrv.open(2);
                            // Recorded so shutdown and disconnect close the library only when this
                            // loop opened it.
                            tibrvOpened = true;
                            debug("Rendezvous library opened");
                        }

                        // create queue
                        if (queue == null) {
                            // Recreated after disconnect cleared it; listeners are bound to the
                            // queue they were created with.
                            queue = isUseUniqueQueue() ? new TibrvQueue() : Tibrv.defaultQueue();
                        }

                        // create or reconnect transport and batch queue

                        if (transport == null || !transport.isValid()) {

                            // Built when the transport is null after disconnect or has become
                            // invalid.
                            transport = new TibrvRvdTransport(service, network, daemon);
                            String message = String.format("Transport to '%s' created", rvdName);
                            info(message);
                            statusPort.onStatus(StatusPort.StatusType.Transport, rvdName, StatusPort.ACTION_CREATED, message);
                            // From here a later failure reports a disconnect rather than a failed
                            // creation.
                            transportUp = true; // output status only if disconnected

                            // subscribe existing subjects when connection restarts
                            if (currentSubscriptions != null) {
                                // Each stale listener is destroyed first so isListening is false
                                // and subscribe creates a new one on the new transport instead of
                                // rejecting the subject.
                                for (String subject : currentSubscriptions) {
                                    destroyListener(subject);
                                    subscribe(subject);
                                }
                            }
                        }

                        // process pending queue
                        queue.timedDispatch(DISPATCH_TIMEOUT);

                    } catch (TibrvException | RuntimeException e) {

                        // Default pause before the next pass; replaced by the reconnect wait when
                        // auto reconnect re-arms the loop.
                        long sleepWait = 100;
                        // A failure counts as torn down when disconnect is running now or ran at
                        // any time since the pass began.
                        boolean tornDown = disconnecting.get() || disconnects.get() != passDisconnects;

                        // Unless disconnect() ran during this pass, connecting is turned off first, so
                        // the next pass idles in the 250 ms branch. Only the auto-reconnect path
                        // below turns it back on; without auto reconnect, the adapter waits for a
                        // Connect command.
                        if (!tornDown) {
                            shouldConnect.set(false);
                        }

                        // During shutdown errors are swallowed silently, with only the short pause
                        // that follows.
                        if (!shuttingDown) {
                            // A failure raised while or after disconnect() tears down the transport is
                            // expected. It gets no status tuple and does not re-arm reconnection.
                            if (!tornDown) {
                                // transport is up and error was caught
                                if (transportUp) {
                                    // Resetting transportUp means only the first failure after a
                                    // good connection reports a disconnect.
                                    outputDisconnectedStatus(e);
                                    transportUp = false;

                                } else if (logInitialTransportFailure) {
                                    // failed to make initial transport connection, only report once until restarted
                                    String message = String.format("Failed to create transport to '%s': %s", rvdName,
                                        e.getMessage());
                                    // Reported once; logInitialTransportFailure is never set back
                                    // to true within this run.
                                    statusPort.onStatus(StatusPort.StatusType.Transport, rvdName,
                                        StatusPort.ACTION_FAILED, message);
                                    warn(message, e);
                                    logInitialTransportFailure = false;
                                }

                                // Example: with a 1000 ms wait, a failed pass re-enables
                                // connecting and sleeps one second before the next attempt.
                                if (isAutoReconnect()) {
                                    shouldConnect.set(true);
                                    sleepWait = getAutoReconnectWaitMS();
                                }
                            }
                        }

                        // try and reconnect after sleep
                        Thread.sleep(sleepWait);

                    }
                }

            } catch (InterruptedException e) { } // ignore and continue

            // read Tibrv queue size so it can be unit tested without access to private variable
            try {
                // Sampled after every pass, including idle ones, so size() stays current for
                // tests.
                if (queue != null)
                    size = queue.getCount();

            } catch (TibrvException e) {

                // A failed read only appears in debug logs, and size keeps its last value.
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Error reading Tibrv queue size: %s", e.getMessage()), e);
                }
            }
        }
    }

    /**
     * Public so other code can emit the same status; a null exception means an intentional
     * disconnect, which is not logged as a warning.
     */
    public void outputDisconnectedStatus(Exception e) {

        String message;
        if (e != null) {
            message = String.format("Disconnected from '%s': %s", rvdName, e.getMessage());
            warn(message, e);

        } else {
            message = String.format("Disconnected from '%s'", rvdName);
        }

        statusPort.onStatus(StatusPort.StatusType.Transport, rvdName, StatusPort.ACTION_DISCONNECTED, message);
    }

    /**
     * Used to request snap value (cached value) using a bounded number of worker threads.
     */
    private CacheRequestWorkQueue cacheRequestWorkQueue = null;
    /**
     * Bounded pool that sends snapshot requests for new subscriptions: execute queues work and
     * starts threads on demand, and idle workers exit after one second without work.
     */
    private class CacheRequestWorkQueue {

        /**
         * Pairs a subject with the listener that its snapshot reply is delivered through.
         */
        private class WorkItem {
            private String subject;
            private TibrvListener listener;
            public WorkItem(String subject, TibrvListener listener) {
                this.subject = subject; this.listener = listener;
            }
            public String toString() {
                return String.format("WorkItem{subject: '%s'}", subject);
            }
        }

        /**
         * Holds pending items and also serves as the lock and monitor for currentThreadCount.
         */
        private final LinkedList<WorkItem> workQueue;
        private int maxThreadCount;
        /**
         * Changed only under the workQueue lock, both when a worker starts and when an idle worker
         * exits.
         */
        private int currentThreadCount = 0;

        public CacheRequestWorkQueue(int maxThreadCount) {
            this.maxThreadCount = maxThreadCount;
            this.workQueue = new LinkedList<WorkItem>();
        }

        /**
         * Starts a worker when none exist or when work is backing up; with a maximum of 10, the
         * first item starts one thread and a second item queued before it is taken starts another.
         */
        public void execute(String subject, TibrvListener listener) {
            synchronized (workQueue) {
                workQueue.addLast(new WorkItem(subject, listener));
                // Wakes one waiting worker; a new thread started below finds the item without
                // needing the signal.
                workQueue.notify();

                // lazy start, always have at least one thread
                if (currentThreadCount == 0 || (workQueue.size() > 1 && currentThreadCount < maxThreadCount)) {
                    ReadCacheWorker worker = new ReadCacheWorker();
                    worker.start();
                    currentThreadCount++;
                }
            }
        }

        /**
         * Takes items one at a time until the queue stays empty for a full second, then leaves the
         * pool.
         */
        private class ReadCacheWorker extends Thread {

            @Override
            public void run() {

                while (true) {

                    WorkItem workItem = null;

                    synchronized (workQueue) {
                        if (workQueue.isEmpty()) {

                            try {
                                // The timeout lets idle workers retire; an interrupt simply ends
                                // the wait early.
                                workQueue.wait(1000);
                            } catch (InterruptedException e) { }

                            // if after wait interval still nothing, exit thread
                            if (workQueue.isEmpty()) {
                                // Decremented while holding the lock, so execute sees the exit and
                                // starts a fresh thread for the next item.
                                currentThreadCount--;
                                return;
                            }
                        }
                        // The lock guarantees the queue is non-empty here, since either the first
                        // check or the recheck after waiting found an item.
                        workItem = workQueue.removeFirst();
                    }

                    try {
                        // send message to call _SNAP. dot subject
                        TibrvMsg cacheRequest = new TibrvMsg();
                        // Example: subject "A.B" sends its request to "_SNAP.A.B".
                        cacheRequest.setSendSubject(String.format("_SNAP.%s", workItem.subject));

                        // Blocks for at most the configured timeout; the code treats a null reply
                        // as no cached value.
                        TibrvMsg response = transport.sendRequest(cacheRequest, cacheRequestTimeout / 1000.0);

                        if (response != null) {
                            // Restores the original subject so the subject field and any
                            // name-based handling see "A.B" and not "_SNAP.A.B".
                            response.setSendSubject(workItem.subject); // override _SNAP. prefix for publish message
                            // Runs the normal conversion on this worker thread with its own
                            // thread-local tuple and the cached flag set.
                            onMsg(workItem.listener, response, true);

                        } else {
                            String message = String.format("No cached message available for subject '%s'", workItem.subject);
                            statusPort.onStatus(StatusPort.StatusType.Subscription, workItem.subject, StatusPort.ACTION_NO_CACHED_MESSAGE_AVAILABLE, message);
                            debug(message);
                        }

                    } catch (TibrvException | RuntimeException e) {
                        // Failures are only logged; no status tuple is sent for them.
                        warn(String.format("Error reading cache value for subject '%s': %s", workItem.subject, e.toString()));
                    }
                }
            }
        }
    }

    /**
     * Duplicates are rejected with a status tuple; otherwise a listener on the current queue and
     * transport starts routing messages to onMsg and the subject is remembered for resubscription.
     */
    private void subscribe(String subject) throws TibrvException {

        if (isListening(subject)) {

            String message = String.format("Already subscribed to subject '%s'", subject);
            statusPort.onStatus(StatusPort.StatusType.Subscription, subject, StatusPort.ACTION_REJECTED, message);
            info(message);

        } else {

            // The null closure is passed because onMsg does not use one.
            TibrvListener listener = new TibrvListener(queue, this, transport, subject, null);
            addListener(subject, listener);

            if (isRequestCachedValues()) {
                // A snapshot request is queued for each new listener, including each
                // resubscription after a reconnect.
                cacheRequestWorkQueue.execute(subject, listener);
            }

            currentSubscriptions.add(subject);
            String message = String.format("Subscribed to subject: '%s'", subject);
            statusPort.onStatus(StatusPort.StatusType.Subscription, subject, StatusPort.ACTION_SUBSCRIBED, message);
            // Operators bind as (isDebugging() && !suppressMessagesWhenDebugging) || debug().
            if (isDebugging() && !suppressMessagesWhenDebugging || debug()) {
                info(message);
            }
        }
    }

    /**
     * Unknown subjects are accepted too: destroyListener does nothing and the Unsubscribed status
     * is still emitted.
     */
    private void unsubscribe(String subject) {
        currentSubscriptions.remove(subject);
        destroyListener(subject);
        String message = String.format("Unsubscribed from subject: '%s'", subject);
        statusPort.onStatus(StatusPort.StatusType.Subscription, subject, StatusPort.ACTION_UNSUBSCRIBED, message);
        if (isDebugging() || debug()) {
            info(message);
        }
    }

    /**
     * Dispatches by port index; a disabled port's index is -1 and never matches, and any exception
     * is logged instead of rethrown.
     */
    @Override
    public void processTuple(int inputPort, Tuple tuple) {

        try {
            if (inputPort == getSubscribeInputPort()) {
                // turn a Tuple into a subscribe/unsubscribe to subject

                boolean subscribe = tuple.isNull(subscribeStreamSubscribeField) ? true : // default to subscribe
                    tuple.getBoolean(subscribeStreamSubscribeField);

                // Subjects are trimmed, so "  A.B " subscribes to "A.B"; null or blank ones are
                // rejected below.
                String subject = tuple.isNull(subscribeStreamSubjectField) ? null : tuple
                    .getString(subscribeStreamSubjectField).trim();

                if (subject == null || subject.length() == 0) {

                    String message = String.format("Invalid subject in subscription tuple: '%s'", subject);
                    warn(message);
                    statusPort.onStatus(StatusPort.StatusType.ProcessTuple, tuple.toString(true), StatusPort.ACTION_REJECTED, message);
                    return;
                }

                // Requests made while disconnected are rejected and not remembered, unlike
                // subjects already subscribed before a disconnect.
                if (transport == null || !transport.isValid()) {

                    String message = String.format("Error processsing subscription tuple, not currently connected to '%s'", rvdName);
                    warn(message);
                    statusPort.onStatus(StatusPort.StatusType.ProcessTuple, tuple.toString(true), StatusPort.ACTION_REJECTED, message);
                    return;
                }

                if (subscribe) {
                    subscribe(subject);

                } else {
                    unsubscribe(subject);
                }
            }

            // Separate if rather than else-if; the two port indexes always differ, so at most one
            // branch matches.
            if (inputPort == getControlInputPort()) {
                // control commands are "Connect" or "Disconnect"

                String command = tuple.isNull(CONTROL_COMMAND_FIELD_NAME) ? "" :
                    tuple.getString(CONTROL_COMMAND_FIELD_NAME);

                // A null Command becomes "", which matches neither command and is ignored.
                if (command.equalsIgnoreCase(COMMAND_CONNECT)) {
                    shouldConnect.set(true);

                } else if (command.equalsIgnoreCase(COMMAND_DISCONNECT)) {
                    // Cleared before disconnect so the run loop idles instead of reconnecting at
                    // once.
                    shouldConnect.set(false);
                    disconnect();
                }
            }

        } catch (Exception e) {
            // Covers null fields and failures from subscribe, so one bad tuple does not stop the
            // input port.
            error("Invalid input tuple: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Drops tuples while suspended or shut down, and the handler sees only tuples that were
     * forwarded.
     */
    @Override
    public void sendOutput(int port, Tuple tuple) throws StreamBaseException {

        // ensure that sending is only done if not suspended and and active
        if (!isSuspended() && !isShutdown()) {
            if (isDebugging() && !suppressMessagesWhenDebugging)
                info(String.format("Sending tuple on port %d downstream: %s", port + 1, tuple.toString(true)));

            super.sendOutput(port, tuple);

            if (tupleHandler != null) {
                tupleHandler.processTuple(port, tuple);
            }
        }
    }

    /**
     * Disconnect keeps the subjects and leaves shouldConnect alone, so after resume run rebuilds
     * the transport and resubscribes when connecting is still enabled.
     */
    @Override
    public void suspend() {

        disconnect();

        debug("Suspending");

        String name = getFullyQualifiedName();

        statusPort.onStatus(StatusPort.StatusType.SuspendResume, name, StatusPort.ACTION_SUSPENDING,
            String.format("Adapter '%s' is suspending", name));
    }

    /**
     * Called from processTuple and suspend, outside the run thread; the flags set first make a
     * failure that this teardown causes in run look intentional.
     */
    private void disconnect() {

        disconnecting.set(true);
        disconnects.incrementAndGet();

        // Copies the keys because unsubscribe removes entries from the map during the loop.
        Set<String> removeSubscriptions = new HashSet<>(listeners.keySet());

        removeSubscriptions.forEach(subject -> {
            unsubscribe(subject);
            // unsubscribe dropped the subject from currentSubscriptions, so it is added back for
            // run to resubscribe.
            currentSubscriptions.add(subject); // keep track to resubscribe
        });

        if (tibrvOpened)
            try {
                // The next run pass sees tibrvOpened false and opens the library again.
                Tibrv.close();
            } catch (TibrvException e) { } // ignore

        tibrvOpened = false;

        if (transport != null) {
            transport.destroy();
            transport = null;
        }

        // Dropping the queue makes run create a fresh one, and the new listeners bind to it.
        queue = null;

        // The null exception gives a plain Disconnected status without a warning log.
        outputDisconnectedStatus(null);

        // Cleared last; the disconnects counter still marks this teardown for a run pass that
        // started before it.
        disconnecting.set(false);
    }

    @Override
    public void resume() {
        debug("Resuming");
    }

    /**
     * True until the first resumed call, which happens at startup, so only later resumes produce a
     * status tuple.
     */
    private boolean firstResume = true;

    @Override
    public void resumed() {
        debug("Resumed");

        String name = getFullyQualifiedName();

        // do not report adapter resumed event on start
        if (!firstResume) {

            statusPort.onStatus(StatusPort.StatusType.SuspendResume, name, StatusPort.ACTION_RESUMED,
                String.format("Adapter '%s' has resumed", name));
        }

        firstResume = false;
    }

    /**
     * Called when a Tibrv message arrives from a subscribed subject.
     * @param listener rvListener data
     * @param msg the TibrvMsg received
     */
    @Override
    public void onMsg(TibrvListener listener, TibrvMsg msg) {
        // Live messages come here from the dispatch thread and are marked as not cached.
        onMsg(listener, msg, false);
    }

    /**
     * Shared across all conversions and handed to RVUtil with each message.
     */
    Set<String> mismatchWarnings = new HashSet<>();

    /**
     * Converts one message into the calling thread's reusable tuple, adds the raw text if
     * configured and sends it on the data port; failures become a status tuple unless shutting
     * down.
     */
    public void onMsg(TibrvListener listener, TibrvMsg msg, boolean isCachedValue) {

        // Operators bind as (isDebugging() && !suppressMessagesWhenDebugging) || trace().
        if (isDebugging() && !suppressMessagesWhenDebugging || trace()) {

            String message = String.format("Received %sTibrv message: subject=%s, reply=%s, message=%s",
                    isCachedValue? "cached " : "",
                    msg.getSendSubject(), msg.getReplySubject(), msg.toString());

            if (trace()) {
                logger.trace(message);
            } else {
                logger.info(message);
            }
        }

        // filter advisory messages
        if (isIgnoreAdvisoryMessages()) {
            String subject = msg.getSendSubject();
            // Advisory subjects begin with "_RV", for example "_RV.WARN.SYSTEM"; snapshot replies
            // already had their subject restored, so they are not filtered here.
            if (subject != null && subject.startsWith("_RV")) {
                if (logger.isTraceEnabled()) {
                    logger.trace(String.format("Ignoring advisory message on subhect %s: %s", subject, msg.toString()));
                }

                return;
            }
        }

        try {
            // Each thread reuses one tuple; clearing it keeps values from the previous message out
            // of fields this message lacks.
            final Tuple tuple = threadLocalTuple.get();
            tuple.clear();

            // Fills the tuple from the message using the output schema, setting the subject field
            // and cached flag, and reports schema mismatches through statusPort.
            RVUtil.convertTibrvMsgToTuple(msg, tuple, isCachedValue, "", schema, subjectField, true, this, statusPort, mismatchWarnings, findFieldsByID);

            // also add raw message if needed
            if (rawMessageField != null) {
                if (rawMessageField.getDataType() == DataType.STRING) {
                    tuple.setString(rawMessageField, msg.toString());
                } else {
                    // Blob fields get the text encoded with the platform default charset.
                    tuple.setBlobBuffer(rawMessageField, ByteArrayView.makeView(msg.toString().getBytes()));
                }
            }

            // send tuple downstream
            sendOutput(DATA_PORT, tuple);

        } catch (Exception e) {
            String info = String.format("Exception processing Tibrv message: '%s'", e.getMessage());

            // Failures during shutdown are expected and logged without a stack trace or status
            // tuple.
            if (shuttingDown) {
                logger.warn(info);

            } else {
                logger.error(info, e);
                statusPort.onStatus(StatusPort.StatusType.ProcessTibrvMsg, msg.toString(), StatusPort.ACTION_FAILED, info);
            }
        }
    }

// LOGGER METHODS
    @Override
    public boolean trace() {
        // Every AdapterLogger method delegates to the slf4j logger created in init.
        return logger.isTraceEnabled();
    }

    @Override
    public void trace(String s) {
        logger.trace(s);
    }

    @Override
    public boolean debug() {
        return logger.isDebugEnabled();
    }

    @Override
    public void debug(String s) {
        logger.debug(s);
    }

    @Override
    public void info(String s) {
        logger.info(s);
    }

    @Override
    public void warn(String s) {
        logger.warn(s);
    }

    @Override
    public void warn(String s, Exception e) {
        logger.warn(s, e);
    }

    @Override
    public void error(String s) {
        logger.error(s);
    }

    @Override
    public void error(String s, Exception e) {
        logger.error(s, e);
    }

/********************************************************************************************************/
/* Gette's and Setter's
/********************************************************************************************************/

    public void setService(String service) {
        // Trims surrounding blanks; a null argument throws.
        this.service = service.trim();
    }

    public String getService() {
        return service;
    }

    public void setNetwork(String network) {
        // remove spaces
        this.network = network.trim().replaceAll("\\s*;\\s*", ";");
    }

    public String getNetwork() {
        return network;
    }

    public void setDaemon(String daemon) {
        this.daemon = daemon.trim();
    }

    public String getDaemon() {
        return daemon;
    }

    public boolean isUseUniqueQueue() {
        return useUniqueQueue;
    }

    public void setUseUniqueQueue(boolean useUniqueQueue) {
        this.useUniqueQueue = useUniqueQueue;
    }

    public void setSubject(String subject) {
        // Stored untouched; typecheck handles the whitespace when splitting.
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

    public String getSubjectFieldName() {
        return subjectFieldName;
    }

    public void setSubjectFieldName(String subjectFieldName) {
        this.subjectFieldName = subjectFieldName;
    }

    public boolean isIgnoreAdvisoryMessages() {
        return ignoreAdvisoryMessages;
    }

    public void setIgnoreAdvisoryMessages(boolean ignoreAdvisoryMessages) {
        this.ignoreAdvisoryMessages = ignoreAdvisoryMessages;
    }

    public void setRawMessageFieldName(String rawMessageFieldName) {
        this.rawMessageFieldName = rawMessageFieldName;
    }

    public String getRawMessageFieldName() {
        return rawMessageFieldName;
    }

    /**
     * Also read by each thread's first threadLocalTuple.get, so the tuple layout follows whatever
     * schema is set at that time.
     */
    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    public boolean shouldEnableService() {
        return true;
    }

    public boolean shouldEnableNetwork() {
        return true;
    }

    public boolean shouldEnableDaemon() {
        return true;
    }

    public boolean shouldEnableSubject() {
        return true;
    }

    public boolean shouldEnableSubjectFieldName() {
        return true;
    }

    public boolean isFindFieldsByID() {
        return findFieldsByID;
    }

    public void setFindFieldsByID(boolean findFieldsByID) {
        this.findFieldsByID = findFieldsByID;
    }

    public boolean isRequestCachedValues() {
        return requestCachedValues;
    }

    public void setRequestCachedValues(boolean requestCachedValues) {
        this.requestCachedValues = requestCachedValues;
    }

    public int getCacheRequestTimeout() {
        return cacheRequestTimeout;
    }

    public void setCacheRequestTimeout(int cacheRequestTimeout) {
        this.cacheRequestTimeout = cacheRequestTimeout;
    }

    /**
     * Enabled only while cached values are requested, the same condition under which typecheck
     * validates the value.
     */
    public boolean shouldEnableCacheRequestTimeout() {
        return requestCachedValues;
    }

    public void setCacheRequestMaxThreadCount(int cacheRequestMaxThreadCount) {
        this.cacheRequestMaxThreadCount = cacheRequestMaxThreadCount;
    }

    public int getCacheRequestMaxThreadCount() {
        return cacheRequestMaxThreadCount;
    }

    public boolean shouldEnableCacheRequestMaxThreadCount() {
        return requestCachedValues;
    }

    public boolean isEnableDynamicSubscriptionsPort() {
        return enableDynamicSubscriptionsPort;
    }

    public void setEnableDynamicSubscriptionsPort(boolean enableDynamicSubscriptionsPort) {
        this.enableDynamicSubscriptionsPort = enableDynamicSubscriptionsPort;
    }

    public boolean isEnableControlPort() {
        return enableControlPort;
    }

    public void setEnableControlPort(boolean enableControlPort) {
        this.enableControlPort = enableControlPort;
    }

    public boolean isAutoConnectAtStartup() {
        return autoConnectAtStartup;
    }

    public void setAutoConnectAtStartup(boolean autoConnectAtStartup) {
        this.autoConnectAtStartup = autoConnectAtStartup;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public long getAutoReconnectWaitMS() {
        return autoReconnectWaitMS;
    }

    public void setAutoReconnectWaitMS(long autoReconnectWaitMS) {
        this.autoReconnectWaitMS = autoReconnectWaitMS;
    }

    public Operator.LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(Operator.LogLevel level) {
        this.logLevel = level;
    }

/********************************************************************************************************/
/* Proposed input and output schemas
/********************************************************************************************************/

    @Override
    public Schema[] getProposedInputSchemas(String mainName) {
        // Offers both optional input schemas, subscription first then control, whichever ports are
        // enabled.
        return new Schema[] { createSubscribeInputSchema(mainName), createControlInputSchema(mainName) };
    }

    /**
     * Subject is a string and Subscribe a boolean, which typecheck requires exactly on the
     * subscription port.
     */
    private Schema createSubscribeInputSchema(String mainName) {
        return new Schema(mainName + "SubscribeSchema", Arrays.asList(new Schema.Field[] {
            Schema.createField(DataType.STRING, SUBSCRIBE_INPUT_SUBJECT_FIELD_NAME),
            Schema.createField(DataType.BOOL, SUBSCRIBE_INPUT_SUBSCRIBE_FIELD_NAME) }));
    }

    private Schema createControlInputSchema(String mainName) {
        return new Schema(mainName + "ControlSchema", Arrays.asList(new Schema.Field[] {
            Schema.createField(DataType.STRING, CONTROL_COMMAND_FIELD_NAME)
        }));
    }

    /**
     * Sample output schema for main, exercising a capture field, scalar fields and a tuple holding
     * a list of tuples.
     */
    private Schema createOutputSchema() {

        return new Schema(null, new Schema.Field[]{
                new Schema.Field("c", CompleteDataType.forCapture("xxx")),
                new Schema.Field("_1", CompleteDataType.forInt()),
                new Schema.Field("_2", CompleteDataType.forDouble()),
                new Schema.Field("_3", CompleteDataType.forString()),
                new Schema.Field("_4",
                        CompleteDataType.forTuple(new Schema(null, new Schema.Field[] {
                                new Schema.Field("_5",
                                        CompleteDataType.forList(CompleteDataType.forTuple(new Schema(null,
                                                new Schema.Field[]{new Schema.Field("_1", CompleteDataType.forString()), new Schema.Field("_2", CompleteDataType.forBoolean()), new Schema.Field("_3", CompleteDataType.forDouble())}))))}))
                        )
        });
    }

    /**
     * In debug mode typecheck skips licensing and port checks and uses generated input schemas,
     * and init keeps the typecheck schema.
     */
    private boolean debugging = false;
    private boolean suppressMessagesWhenDebugging = false;
    /**
     * Set by stopDebugging or by main; ends the run loop on its next check, whatever mode it is
     * in.
     */
    private boolean stopDebugging = false;

    public boolean isDebugging() {
        return debugging;
    }

    public void setDebugging(boolean debugging) {
        this.debugging = debugging;
    }

    public void stopDebugging() {
        this.stopDebugging = true;
    }

    public void setSuppressMessagesWhenDebugging(boolean suppressMessagesWhenDebugging) {
        this.suppressMessagesWhenDebugging = suppressMessagesWhenDebugging;
    }

    @Override
    public String getFullyQualifiedName() {

        // Outside the framework there is no container path, so the short name stands in.
        return isDebugging() ? ADAPTER_SHORT_NAME : super.getFullyQualifiedName();
    }

/********************************************************************************************************/
/* Rendezvous Unit Testing
/********************************************************************************************************/

    public static void main(String args[]) {

        // Runs the adapter in debug mode on its own thread for 20 seconds with one subject and the
        // dynamic port enabled, then stops it.
        try {

            TIBRVInputAdapter adapter  = new TIBRVInputAdapter();

            adapter.setDebugging(true);

            adapter.setSubject("MySubject");
            adapter.setSubjectFieldName("RV_subject");
            adapter.setSchema(adapter.createOutputSchema());
            adapter.setFindFieldsByID(true);
            adapter.setEnableDynamicSubscriptionsPort(true);
            adapter.setRequestCachedValues(false);
            adapter.setCacheRequestTimeout(1000);
            adapter.setCacheRequestMaxThreadCount(100);

            adapter.typecheck();
            adapter.init();

            Thread adapterRunThread = new Thread(adapter);
            adapterRunThread.start();

            Thread.sleep(20000);

            // The loop stops at its next check, after at most one dispatch timeout or sleep, and
            // join waits for that.
            adapter.stopDebugging = true;

            adapter.shutdown();
            adapterRunThread.join();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
