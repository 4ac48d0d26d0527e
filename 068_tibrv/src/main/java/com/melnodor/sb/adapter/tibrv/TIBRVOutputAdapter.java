/*
 * Publishes each tuple from the data input port as a Rendezvous message over a shared rvd
 * transport that a background run thread creates and re-creates, while processTuple only reads
 * that transport and sends on it. typecheck checks the license, the data schema, the subject field
 * or DefaultSubject and the optional control schema, and reads the publish type overrides file.
 * init then rebinds the subject field to the runtime schema and sets the shared shouldConnect flag
 * from AutoConnectAtStartup before it registers the run loop. Connect and Disconnect commands on
 * the control port flip that flag, and Disconnect tears the transport down at once. The
 * synchronized connect and disconnect report each transport change as a status tuple on output
 * port 0.
 */
package com.melnodor.sb.adapter.tibrv;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.license.LicenseHolder;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTransport;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * Output (Publish) Adapter for Rendezvous
 * <p>
 * Publishes each tuple arriving on its data input port (port 0) as a Rendezvous message, converted by
 * {@link RVUtil#convertTupleToTibrvMsg}. The send subject comes from the subject field of the tuple, or from the
 * DefaultSubject property when that field is missing or null.
 *
 * An optional control input port (port 1) takes Connect/Disconnect commands. Status tuples go out on output port 0,
 * with the same schema as those of the input adapter.
 */
public class TIBRVOutputAdapter extends OutputAdapter implements Parameterizable, Runnable, AdapterLogger {

    private String ADAPTER_NAME = "Output (Publish) Adapter for Rendezvous";
    private String ADAPTER_SHORT_NAME = "Rendezvous Publish";

    /**
     * Passed as they are to the TibrvRvdTransport constructor and to TIBRVInputAdapter.getRVDName;
     * an empty string leaves that transport parameter empty.
     */
    private String service = "";
    private String network = "";
    private String daemon = "";
    private boolean batchMode = false;
    /**
     * Name of the string field whose value becomes the send subject; if it is empty or not in the
     * data schema, every tuple uses defaultSubject.
     */
    private String subjectFieldName = "RV_subject";
    private String defaultSubject = "";
    private boolean publishByFieldID = false;
    private boolean includeFieldNameAndID = false;
    private boolean convertUnderscoreNumericToNumeric = false;
    private boolean enablePublishingListOfTuples = false;
    /**
     * Resource name read by readPublishTypeOverrides during typecheck; empty means no overrides.
     */
    private String publishTypeOverridesFile = "";
    private boolean generateUniqueTibrvFieldNames = false;
    private boolean enableControlPort = false;
    private boolean autoConnectAtStartup = true;
    private boolean autoReconnect = true;
    /**
     * Sleep between failed connect attempts in run, used only while autoReconnect is true.
     */
    private long autoReconnectWaitMS = 1000;
    private Operator.LogLevel logLevel = Operator.LogLevel.INFO;

    /**
     * DATA_PORT and CONTROL_PORT index input ports and STATUS_PORT indexes output ports, so
     * DATA_PORT and STATUS_PORT both being 0 is not a clash.
     */
    private static final int DATA_PORT = 0;
    private static final int CONTROL_PORT = 1;
    private static final int STATUS_PORT = 0;

    private static final String CONTROL_COMMAND_FIELD_NAME = "Command";
    private static final String COMMAND_CONNECT = "Connect";
    private static final String COMMAND_DISCONNECT = "Disconnect";

    /** Field types a published tuple may have; lists only of the element types below. */
    private static final Set<DataType> supportedDataTypes = new HashSet<DataType>(Arrays.asList(DataType.BLOB,
        DataType.BOOL, DataType.DOUBLE, DataType.INT, DataType.LONG, DataType.STRING, DataType.TIMESTAMP,
        DataType.LIST, DataType.TUPLE));
    /**
     * BLOB, TIMESTAMP and LIST are top-level types but not list element types, so a list of
     * timestamps or a list of lists fails typecheck.
     */
    private static final Set<DataType> supportedListElementTypes = new HashSet<DataType>(Arrays.asList(
        DataType.BOOL, DataType.DOUBLE, DataType.INT, DataType.LONG, DataType.STRING, DataType.TUPLE));

    /** Written by control-port processing, read by the run thread. */
    private final AtomicBoolean shouldConnect = new AtomicBoolean(true);
    /**
     * Written only inside synchronized connect and disconnect but read without the lock by run and
     * processTuple, so readers take one copy and work on that.
     */
    private volatile TibrvRvdTransport transport = null;
    /**
     * Changed only inside synchronized connect and disconnect, so each Tibrv.open is matched by at
     * most one Tibrv.close.
     */
    private boolean tibrvOpened = false;
    /**
     * When true, send failures in processTuple are neither logged nor reported on the status port.
     */
    private boolean shuttingDown = false;

    /**
     * Dotted field path mapped to a Rendezvous type number, rebuilt on each typecheck and passed
     * to every message conversion.
     */
    private Map<String, Short> overridePublishTypes = Collections.emptyMap();
    /**
     * Null whenever no usable subject field exists; set by typecheck and fetched again from the
     * runtime schema in init.
     */
    private Schema.Field subjectField = null;
    private Schema dataSchema;
    /**
     * Label built from service, network and daemon, used in log messages and as the object of
     * transport status tuples.
     */
    private String rvdName;
    private Logger logger;

    /**
     * Builds and emits the status tuples on output port 0; typecheck uses its schema as that
     * port's output schema.
     */
    private final StatusPort statusPort = new StatusPort(STATUS_PORT, this, this, false);

    public TIBRVOutputAdapter() {
        // One input and one output by default; getPortCounts adds the control input when it is
        // enabled.
        setPortHints(1, 1);
        setShortDisplayName(ADAPTER_SHORT_NAME);
        setDisplayName(ADAPTER_NAME);
        setDisplayDescription("The Output Adapter for Rendezvous allows an application to publish "
            + "tuples as messages to Rendezvous subjects.");
    }

    @Override
    public URL getIconResource(Operator.IconKind iconType) {
        // Icons are resources next to this class; any other icon kind gets null.
        switch (iconType) {
        case CANVAS_OVERLAY_ICON:
            return getClass().getResource("TibcoRendezvous24x24.png");
        case PALETTE_ICON_LARGE:
            return getClass().getResource("TibcoRendezvous32x32.png");
        case PALETTE_ICON_SMALL:
            return getClass().getResource("TibcoRendezvous16x16.png");
        default:
            return null;
        }
    }

    @Override
    public PortCounts getPortCounts() throws TypecheckException {
        // Two inputs with the control port (data and control), otherwise one; always one output
        // for status.
        return new PortCounts(isEnableControlPort() ? 2 : 1, 1);
    }

    @Override
    public void typecheck() throws TypecheckException {

        // Checked first, so an unlicensed adapter fails before any schema is looked at.
        if (!LicenseHolder.allowFeature("Tibco Rendezvous publish")) {
            throw new TypecheckException(getLocation(), "A license is required to use the " + ADAPTER_NAME);
        }

        requireInputPortCount(isEnableControlPort() ? 2 : 1);

        dataSchema = getInputSchema(DATA_PORT);
        final List<String> errors = new ArrayList<String>();
        // Visits every field of the data schema and collects all problems instead of stopping at
        // the first, so a schema with two bad fields reports both, joined by "; ".
        new SchemaUtil.SchemaTraversal<RuntimeException>() {
            @Override
            public void visitField(final Schema.Field field, final String path) throws RuntimeException {
                if (!supportedDataTypes.contains(field.getDataType())) {
                    errors.add(String.format("Field '%s' is not a supported data type: %s", path,
                        field.getDataType().getName()));
                } else if (field.getDataType() == DataType.LIST
                    && !supportedListElementTypes.contains(field.getElementType().getDataType())) {
                    errors.add(String.format("List field '%s' uses an invalid element type: %s", path,
                        field.getElementType().getDataType().getName()));
                }
            }
        }.run(dataSchema, "");
        if (errors.size() > 0) {
            // Port number is shown 1-based, so DATA_PORT 0 appears as "input port 1".
            throw new TypecheckException(String.format("Error(s) in schema of input port %d: %s", DATA_PORT + 1,
                Util.join("; ", errors)));
        }

        // Reset on each typecheck, since a changed schema or property may no longer provide the
        // subject field.
        subjectField = null;
        // The subject field is used only when a name is set and the schema has it; a field of that
        // name with a non-string type is an error, not a silent fallback.
        if (!Util.isEmpty(subjectFieldName) && dataSchema.hasField(subjectFieldName)) {
            try {
                subjectField = dataSchema.getField(subjectFieldName);
            } catch (TupleException e) {
                throw new TypecheckException(e);
            }
            if (subjectField.getDataType() != DataType.STRING) {
                throw new Operator.PropertyTypecheckException(this, "SubjectFieldName", String.format(
                    "Subject field '%s' must be of type %s", subjectFieldName, DataType.STRING.getName()));
            }
        }
        // Every tuple must be able to get a subject: with the default RV_subject name missing from
        // the schema and DefaultSubject empty, typecheck fails here.
        if (subjectField == null && Util.isEmpty(defaultSubject)) {
            throw new Operator.PropertyTypecheckException(this, "DefaultSubject", String.format(
                "A Default Subject is required when the input schema has no subject field '%s'", subjectFieldName));
        }

        if (isEnableControlPort()) {
            // The control port schema is checked against a one-field schema with a string Command
            // field, which processTuple reads by name.
            AdapterUtil.validateSchema(this, new Schema(null, Schema.createField(DataType.STRING,
                CONTROL_COMMAND_FIELD_NAME)), getInputSchema(CONTROL_PORT), true, CONTROL_PORT, "Control",
                new HashSet<String>(), false, null);
        }

        // Read during typecheck, so an unreadable or malformed file fails typecheck instead of
        // failing at run time.
        overridePublishTypes = readPublishTypeOverrides();

        setOutputSchema(STATUS_PORT, statusPort.getSchema());
        // Built here so the label exists before init and run use it.
        rvdName = TIBRVInputAdapter.getRVDName(service, network, daemon);
    }

    /**
     * Reads the publish type overrides file: one "field = type" line per field, the field by its dotted path from
     * the top-level tuple (e.g. "order.price"), the type a Rendezvous type name (e.g. F32, U16, MSG, XML) or its
     * number; blank lines and lines starting with '#' are skipped.
     */
    private Map<String, Short> readPublishTypeOverrides() throws TypecheckException {
        // A fresh map each time, returned empty when no file is set.
        Map<String, Short> overrides = new HashMap<String, Short>();
        if (Util.isEmpty(publishTypeOverridesFile)) {
            return overrides;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
            getResourceContents(publishTypeOverridesFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // A line without '=' gives type 0 and is rejected; for "order.price = F32" the key
                // is "order.price" and the value "F32" is matched by toTibrvType, and if a key
                // repeats the later line wins.
                int eq = line.indexOf('=');
                short type = eq < 0 ? 0 : toTibrvType(line.substring(eq + 1).trim());
                if (type == 0) {
                    throw new Operator.PropertyTypecheckException(this, "PublishTypeOverridesFile", String.format(
                        "Invalid line in publish type overrides file '%s': %s", publishTypeOverridesFile, line));
                }
                overrides.put(line.substring(0, eq).trim(), type);
            }
        } catch (TypecheckException e) {
            // Lets the invalid-line error from above pass through unchanged instead of being
            // rewrapped as a read failure.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as an I/O error while reading, becomes a property error on
            // PublishTypeOverridesFile.
            throw new Operator.PropertyTypecheckException(this, "PublishTypeOverridesFile", String.format(
                "Cannot read publish type overrides file '%s': %s", publishTypeOverridesFile, e.getMessage()), e);
        }
        return overrides;
    }

    /**
     * Scans type numbers 1 to 63 and accepts either the decimal number or TibrvMsg's name for it,
     * ignoring case; 0 means no match, so "020", "0" or "64" are all rejected while "20" is
     * accepted.
     */
    private static short toTibrvType(String name) {
        for (short type = 1; type < 64; ++type) {
            if (String.valueOf(type).equals(name) || TibrvMsg.getTypeName(type).equalsIgnoreCase(name)) {
                return type;
            }
        }
        return 0;
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        // The logger exists only from here on, and every logging method below uses it.
        logger = AdapterUtil.getLogger(this, getLogLevel());
        // The runtime schema object can differ from the one seen in typecheck, so the subject
        // field is fetched again from it for tuple.getString.
        dataSchema = getRuntimeInputSchema(DATA_PORT);
        if (subjectField != null) {
            subjectField = dataSchema.getField(subjectFieldName);
        }
        // With AutoConnectAtStartup off, run stays idle until a Connect command sets this flag.
        shouldConnect.set(isAutoConnectAtStartup());
        registerRunnable(this, true);
    }

    /**
     * Keeps the transport: creates it when asked to be connected and it is missing or invalid; a failure is
     * reported once until the next success, and retried after autoReconnectWaitMS when auto reconnect is on
     * (otherwise connecting waits for a Connect command).
     */
    @Override
    public void run() {
        // Only the first failure of a run of consecutive failures is logged and reported; a
        // success re-arms the report.
        boolean reportFailure = true;
        while (shouldRun()) {
            try {
                // Also reconnects when an existing transport has become invalid, not only when
                // none exists.
                if (shouldConnect.get() && (transport == null || !transport.isValid())) {
                    try {
                        connect();
                        reportFailure = true;
                    } catch (TibrvException e) {
                        if (reportFailure) {
                            String message = String.format("Failed to create transport to '%s': %s", rvdName,
                                e.getMessage());
                            warn(message);
                            statusPort.onStatus(StatusPort.StatusType.Transport, rvdName, StatusPort.ACTION_FAILED,
                                message);
                            reportFailure = false;
                        }
                        // With auto reconnect off, clearing the flag stops further attempts until
                        // a Connect command arrives.
                        if (isAutoReconnect()) {
                            Thread.sleep(getAutoReconnectWaitMS());
                        } else {
                            shouldConnect.set(false);
                        }
                        // Skips the 250 ms poll, since the retry wait has already been slept or
                        // connecting is now off.
                        continue;
                    }
                }
                // Poll interval, so a Connect command or an invalid transport is noticed within
                // about 250 ms.
                Thread.sleep(250);
            } catch (InterruptedException e) {
            } // ignore and continue
        }
    }

    /**
     * Rechecks the flag under the lock, so a Disconnect handled between run's check and this call
     * is not undone by a new transport.
     */
    private synchronized void connect() throws TibrvException {
        if (!shouldConnect.get()) {
            return;
        }
        // Tibrv is opened once and stays open until disconnect closes it; later reconnects reuse
        // it.
        if (!tibrvOpened) {
            Tibrv.open(2);
            tibrvOpened = true;
        }
        TibrvRvdTransport t = new TibrvRvdTransport(service, network, daemon);
        if (isBatchMode()) {
            t.setBatchMode(TibrvTransport.BATCH_TIME_MODE);
        }
        // Assigned only after batch mode is set, so processTuple never sends on a half-configured
        // transport.
        transport = t;
        String message = String.format("Transport to '%s' created", rvdName);
        info(message);
        statusPort.onStatus(StatusPort.StatusType.Transport, rvdName, StatusPort.ACTION_CREATED, message);
    }

    /**
     * Called from both the Disconnect command and shutdown; the Disconnected status goes out only
     * when a transport existed, and errors from Tibrv.close are ignored.
     */
    private synchronized void disconnect() {
        if (transport != null) {
            transport.destroy();
            transport = null;
            statusPort.onStatus(StatusPort.StatusType.Transport, rvdName, StatusPort.ACTION_DISCONNECTED,
                String.format("Disconnected from '%s'", rvdName));
        }
        if (tibrvOpened) {
            try {
                Tibrv.close();
            } catch (TibrvException e) {
            } // ignore
            tibrvOpened = false;
        }
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        if (isEnableControlPort() && inputPort == CONTROL_PORT) {
            // A null command becomes "" and so takes the invalid-command path; matching ignores
            // case, so "connect" also works.
            String command = tuple.isNull(CONTROL_COMMAND_FIELD_NAME) ? "" : tuple.getString(CONTROL_COMMAND_FIELD_NAME);
            if (command.equalsIgnoreCase(COMMAND_CONNECT)) {
                shouldConnect.set(true);
            } else if (command.equalsIgnoreCase(COMMAND_DISCONNECT)) {
                // The flag is cleared before the transport is destroyed, so the run thread does
                // not create a new one in between.
                shouldConnect.set(false);
                disconnect();
            } else {
                String message = String.format("Invalid command '%s': expected %s or %s", command, COMMAND_CONNECT,
                    COMMAND_DISCONNECT);
                warn(message);
                statusPort.onStatus(StatusPort.StatusType.ProcessTuple, tuple.toString(true),
                    StatusPort.ACTION_REJECTED, message);
            }
            return;
        }

        // One read of the volatile field, so the validity check and the send below use the same
        // transport even if disconnect runs at the same time.
        TibrvRvdTransport t = transport;
        // A tuple that arrives while disconnected is dropped with a Rejected status, not queued.
        if (t == null || !t.isValid()) {
            String message = String.format("Error publishing tuple, not currently connected to '%s'", rvdName);
            warn(message);
            statusPort.onStatus(StatusPort.StatusType.ProcessTuple, tuple.toString(true), StatusPort.ACTION_REJECTED,
                message);
            return;
        }

        // A null subject field value falls back to defaultSubject, but a non-null value is used
        // even if empty: "A.B" publishes to A.B, null uses DefaultSubject, and "" reaches the
        // empty-subject error below.
        String subject = subjectField == null || tuple.isNull(subjectField) ? defaultSubject
            : tuple.getString(subjectField);
        try {
            if (Util.isEmpty(subject)) {
                // Raised as a TibrvException so it shares the warning and Failed status path with
                // send errors.
                throw new TibrvException("No subject in tuple and no Default Subject", TibrvException.INVALID_SUBJECT);
            }
            // Converts with the tuple's own schema fields, the override types and the flag
            // properties; conversion errors also land in the catch below.
            TibrvMsg msg = RVUtil.convertTupleToTibrvMsg(tuple.getSchema().getFields(), overridePublishTypes, tuple,
                "", subjectField, this, isPublishByFieldID(), isIncludeFieldNameAndID(),
                isEnablePublishingListOfTuples(), isGenerateUniqueTibrvFieldNames(),
                isConvertUnderscoreNumericToNumeric());
            msg.setSendSubject(subject);
            if (trace()) {
                trace(String.format("Publishing to subject '%s': %s", subject, msg));
            }
            t.send(msg);
        } catch (TibrvException e) {
            // Sends failing because shutdown has destroyed the transport are not reported.
            if (!shuttingDown) {
                String message = String.format("Error publishing to subject '%s': %s", subject, e.getMessage());
                warn(message);
                statusPort.onStatus(StatusPort.StatusType.ProcessTuple, tuple.toString(true), StatusPort.ACTION_FAILED,
                    message);
            }
        }
    }

    @Override
    public void shutdown() {
        // Set before disconnect, so failures caused by the teardown stay silent in processTuple.
        shuttingDown = true;
        disconnect();
    }

// LOGGER METHODS
    @Override
    public boolean trace() {
        // Each logging method forwards to the slf4j logger built in init at the LogLevel property.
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

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service.trim();
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network.trim().replaceAll("\\s*;\\s*", ";");
    }

    public String getDaemon() {
        return daemon;
    }

    public void setDaemon(String daemon) {
        this.daemon = daemon.trim();
    }

    public boolean isBatchMode() {
        return batchMode;
    }

    public void setBatchMode(boolean batchMode) {
        this.batchMode = batchMode;
    }

    public String getSubjectFieldName() {
        return subjectFieldName;
    }

    public void setSubjectFieldName(String subjectFieldName) {
        this.subjectFieldName = subjectFieldName;
    }

    public String getDefaultSubject() {
        return defaultSubject;
    }

    public void setDefaultSubject(String defaultSubject) {
        this.defaultSubject = defaultSubject;
    }

    public boolean isPublishByFieldID() {
        return publishByFieldID;
    }

    public void setPublishByFieldID(boolean publishByFieldID) {
        this.publishByFieldID = publishByFieldID;
    }

    public boolean isIncludeFieldNameAndID() {
        return includeFieldNameAndID;
    }

    public void setIncludeFieldNameAndID(boolean includeFieldNameAndID) {
        this.includeFieldNameAndID = includeFieldNameAndID;
    }

    public boolean isConvertUnderscoreNumericToNumeric() {
        return convertUnderscoreNumericToNumeric;
    }

    public void setConvertUnderscoreNumericToNumeric(boolean convertUnderscoreNumericToNumeric) {
        this.convertUnderscoreNumericToNumeric = convertUnderscoreNumericToNumeric;
    }

    public boolean isEnablePublishingListOfTuples() {
        return enablePublishingListOfTuples;
    }

    public void setEnablePublishingListOfTuples(boolean enablePublishingListOfTuples) {
        this.enablePublishingListOfTuples = enablePublishingListOfTuples;
    }

    public String getPublishTypeOverridesFile() {
        return publishTypeOverridesFile;
    }

    public void setPublishTypeOverridesFile(String publishTypeOverridesFile) {
        this.publishTypeOverridesFile = publishTypeOverridesFile;
    }

    public boolean isGenerateUniqueTibrvFieldNames() {
        return generateUniqueTibrvFieldNames;
    }

    public void setGenerateUniqueTibrvFieldNames(boolean generateUniqueTibrvFieldNames) {
        this.generateUniqueTibrvFieldNames = generateUniqueTibrvFieldNames;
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
        // Milliseconds that run sleeps after a failed connect while auto reconnect is on.
        this.autoReconnectWaitMS = autoReconnectWaitMS;
    }

    public Operator.LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(Operator.LogLevel level) {
        // Read only in init, when the logger is built, so a later change has no effect on a
        // running adapter.
        this.logLevel = level;
    }
}
