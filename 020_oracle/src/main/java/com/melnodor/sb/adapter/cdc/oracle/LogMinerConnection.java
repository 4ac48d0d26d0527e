/*
 * Holds the Oracle connection settings and drives connecting and disconnecting through the shared
 * LogMinerSharedObject, keyed by this operator's fully qualified name. At init it registers itself
 * so parsers can find it. On its first resume with connect-on-startup set, it asks the shared
 * object to connect. Control-port tuples carrying Start or Stop become start or stop calls, and
 * shutdown always calls stop. Typecheck requires either a JDBC URL or host, port and name, plus a
 * user and password, and at least one way to begin a connection.
 */
package com.melnodor.sb.adapter.cdc.oracle;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class LogMinerConnection extends LogMinerBase implements Parameterizable {

    /**
     * processTuple compares commands without regard to case, so "start" and "START" both match.
     */
    private static final String COMMAND_STOP = "Stop";
    private static final String COMMAND_START = "Start";

    private static final String FIELD_COMMAND = "Command";

    /**
     * All four time-bound fields are optional in the control schema, and each may also be null in
     * a tuple.
     */
    private static final String FIELD_START_SCN = "StartSCN";
    private static final String FIELD_END_SCN = "EndSCN";
    private static final String FIELD_START_DATE = "StartDate";
    private static final String FIELD_END_DATE = "EndDate";

    private static final int CONTROL_INPUT_PORT_NUMBER = 0;

    /**
     * These empty defaults fail typecheck unless the user fills them in, or the URL replaces them.
     */
    private String databaseHost = "";
    /**
     * Checked to be greater than zero only when databaseURL is empty.
     */
    private int databasePort = 1521;
    private String databaseUser = "";
    private String databasePassword = "";
    private String databaseName = "";
    private String databaseURL = "";
    private String databasePDB = "";

    
    private int fetchSize = 1;

    private boolean connectOnStartup = true;
    private boolean enableControlPort = true;

    public LogMinerConnection() {
        setShortDisplayName("Oracle CDC LogMiner Connection");
        setDisplayName("TIBCO StreamBase adapter for Oracle CDC LogMiner Connection");
        setDisplayDescription(
                "The Oracle CDC LogMiner Connection adapter allows a StreamBase application to connect to the Oracle database.");
    }

    @Override
    public int getLogMinerInputPortCount() {
        // The control input exists only when enabled, so the input count is 0 or 1.
        return getEnableControlPort() ? 1 : 0;
    }

    @Override
    public int getLogMinerOutputPortCount() {
        // One output, the status port at index 0.
        return STATUS_OUTPUT_PORT_NUMBER + 1;
    }

    @Override
    public Schema[] getProposedInputSchemas(final String mainName) {
        return new Schema[] { getControlPortSchema(mainName) };
    }

    /**
     * Build the control port schema from the mainName
     * 
     * @param mainName
     *            The main schema name
     * 
     * @return the control port schema
     */
    protected Schema getControlPortSchema(final String mainName) {
        // An empty mainName gives an unnamed schema; "Orders" gives "OrdersControlSchema". SCN
        // bounds are doubles and date bounds are timestamps.
        return new Schema((Util.isEmpty(mainName) ? "" : mainName + "ControlSchema"),
                new Schema.Field[] { new Schema.Field(FIELD_COMMAND, CompleteDataType.forString()),
                        new Schema.Field(FIELD_START_SCN, CompleteDataType.forDouble()),
                        new Schema.Field(FIELD_END_SCN, CompleteDataType.forDouble()),
                        new Schema.Field(FIELD_START_DATE, CompleteDataType.forTimestamp()),
                        new Schema.Field(FIELD_END_DATE, CompleteDataType.forTimestamp()) });
    }

    @Override
    public void typecheck() throws TypecheckException {
        // Runs first so the status port's schema is set before any check below can throw.
        super.typecheck();
        if (getEnableControlPort()) {
            requireInputPortCount(1);
            // validate the control schema
            Set<String> optionalControlFields = new HashSet<>(
                    Arrays.asList(FIELD_START_SCN, FIELD_END_SCN, FIELD_START_DATE, FIELD_END_DATE));
            // Command is required; the four bounds are in the optional set, so an input schema may
            // leave them out, which matches the hasField checks in processTuple.
            AdapterUtil.validateSchema(this, getControlPortSchema(""), getInputSchema(0), true,
                    CONTROL_INPUT_PORT_NUMBER, "Control", optionalControlFields, false, null);
        }
        // With a URL set, host, port and name go unchecked, which matches the shouldEnable methods
        // that disable them in the editor.
        if (Util.isEmpty(databaseURL)) {
            if (Util.isEmpty(databaseHost)) {
                throw new PropertyTypecheckException(this, LogMinerConnectionBeanInfo.DATABASE_HOST_PROPERTY_NAME,
                        String.format("A %s must be specified", LogMinerConnectionBeanInfo.DATABASE_HOST_DISPLAY_NAME));
            }
            // Zero or a negative port fails; -1 gives the message "Invalid Port number: -1".
            if (databasePort <= 0) {
                throw new PropertyTypecheckException(this, LogMinerConnectionBeanInfo.DATABASE_PORT_PROPERTY_NAME,
                        String.format("Invalid %s number: %s", LogMinerConnectionBeanInfo.DATABASE_PORT_DISPLAY_NAME,
                                databasePort));
            }
            if (Util.isEmpty(databaseName)) {
                throw new PropertyTypecheckException(this, LogMinerConnectionBeanInfo.DATABASE_NAME_PROPERTY_NAME,
                        String.format("A %s must be specified", LogMinerConnectionBeanInfo.DATABASE_NAME_DISPLAY_NAME));
            }
        }
        // User and password are required in both the URL mode and the host mode.
        if (Util.isEmpty(databaseUser)) {
            throw new PropertyTypecheckException(this, LogMinerConnectionBeanInfo.DATABASE_USER_PROPERTY_NAME,
                    String.format("A %s must be specified", LogMinerConnectionBeanInfo.DATABASE_USER_DISPLAY_NAME));
        }
        if (Util.isEmpty(databasePassword)) {
            throw new PropertyTypecheckException(this, LogMinerConnectionBeanInfo.DATABASE_PASSWORD_PROPERTY_NAME,
                    String.format("A %s must be specified", LogMinerConnectionBeanInfo.DATABASE_PASSWORD_DISPLAY_NAME));
        }
        // With no control port and no startup connect, nothing could ever start the connection, so
        // this combination is rejected.
        if (!getEnableControlPort() && !getConnectOnStartup()) {
            throw new PropertyTypecheckException(this,
                    LogMinerConnectionBeanInfo.DATABASE_ENABLE_CONTROL_PORT_PROPERTY_NAME,
                    String.format("If %s is unchecked then %s must be checked",
                            LogMinerConnectionBeanInfo.DATABASE_ENABLE_CONTROL_PORT_DISPLAY_NAME,
                            LogMinerConnectionBeanInfo.DATABASE_CONNECT_ON_STARTUP_DISPLAY_NAME));
        }
    }

    @Override
    public void init() throws StreamBaseException {
        // super.init first, so the shared object exists before this operator registers with it.
        super.init();
        // register with the shared object so parsers can connect to us
        getSharedObject().registerConnectionAdapter(getFullyQualifiedName(), this);
    }

    @Override
    public void resumed() throws Exception {
        // The flag is cleared before connecting, so later resumes after a pause do not connect
        // again.
        if (getConnectOnStartup() && initialStartup) {
            initialStartup = false;
            // connect on startup
            getSharedObject().connectOnStartup(this, getFullyQualifiedName());
        }
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        // A missing or null Command becomes "", which matches neither command and falls through to
        // the warning.
        String command = tuple.getSchema().hasField(FIELD_COMMAND) && !tuple.isNull(FIELD_COMMAND)
                ? tuple.getString(FIELD_COMMAND) : "";
        if (command.equalsIgnoreCase(COMMAND_START)) {
            LogMinerStartOptions startOptions = new LogMinerStartOptions();
            // Each bound is null when its field is absent or null; SCNs are boxed as Double so
            // that null can mean "not given".
            startOptions.setStartSCN(!tuple.getSchema().hasField(FIELD_START_SCN) || tuple.isNull(FIELD_START_SCN) ? null
                    : Double.valueOf(tuple.getDouble(FIELD_START_SCN)));
            startOptions.setEndSCN(!tuple.getSchema().hasField(FIELD_END_SCN) || tuple.isNull(FIELD_END_SCN) ? null
                    : Double.valueOf(tuple.getDouble(FIELD_END_SCN)));
            startOptions.setStartDate(!tuple.getSchema().hasField(FIELD_START_DATE) || tuple.isNull(FIELD_START_DATE)
                    ? null
                    : tuple.getTimestamp(FIELD_START_DATE));
            startOptions.setEndDate(!tuple.getSchema().hasField(FIELD_END_DATE) || tuple.isNull(FIELD_END_DATE) ? null
                    : tuple.getTimestamp(FIELD_END_DATE));
            getSharedObject().start(getFullyQualifiedName(), startOptions);
        } else if (command.equalsIgnoreCase(COMMAND_STOP)) {
            getSharedObject().stop(getFullyQualifiedName());
        } else {
            // An unknown command is reported on the status port at WARN, with Command, its value
            // and a Message listing "Start,Stop"; no exception is thrown.
            getStatusPort().onStatus(LogLevel.WARN, "Command Error", new String[] { FIELD_COMMAND, command, "Message",
                    "Invalid control port command, valid commands are: " + String.join(",", Arrays.asList(COMMAND_START, COMMAND_STOP)) });
        }
    }

    @Override
    public void shutdown() {
        // Stop is requested even if nothing was started.
        getSharedObject().stop(getFullyQualifiedName());
    }

    public String getDatabaseURL() {
        return databaseURL;
    }

    public void setDatabaseURL(String databaseURL) {
        this.databaseURL = databaseURL;
    }

    public String getDatabaseHost() {
        return databaseHost;
    }

    public void setDatabaseHost(String databaseHost) {
        this.databaseHost = databaseHost;
    }

    /**
     * Host, port and name can be edited only while the URL is empty, because typecheck ignores
     * them once a URL is set.
     */
    public boolean shouldEnableDatabaseHost() {
        return Util.isEmpty(databaseURL);
    }

    public int getDatabasePort() {
        return databasePort;
    }

    public void setDatabasePort(int databasePort) {
        this.databasePort = databasePort;
    }

    public boolean shouldEnableDatabasePort() {
        return Util.isEmpty(databaseURL);
    }

    public String getDatabaseUser() {
        return databaseUser;
    }

    public void setDatabaseUser(String databaseUser) {
        this.databaseUser = databaseUser;
    }

    public String getDatabasePassword() {
        return databasePassword;
    }

    public void setDatabasePassword(String databasePassword) {
        this.databasePassword = databasePassword;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public boolean shouldEnableDatabaseName() {
        return Util.isEmpty(databaseURL);
    }

    public String getDatabasePDB() {
        return databasePDB;
    }

    public void setDatabasePDB(String databasePDB) {
        this.databasePDB = databasePDB;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public boolean getConnectOnStartup() {
        return connectOnStartup;
    }

    public void setConnectOnStartup(boolean connectOnStartup) {
        this.connectOnStartup = connectOnStartup;
    }

    public boolean getEnableControlPort() {
        return enableControlPort;
    }

    public void setEnableControlPort(boolean enableControlPort) {
        this.enableControlPort = enableControlPort;
    }
}
