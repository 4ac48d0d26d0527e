/*
 * Captures SQL Server table changes and sends each change row downstream as a tuple. enableCDC
 * turns change capture on for the database and then for the table, enabling each only when it is
 * not already on. setupCDC builds the select list of captured user columns and can start the agent
 * service. It must run before processCaptureActivity, which is called once per poll. Each poll
 * reads rows between the fromLSN cursor and the database's current maximum LSN, sends them on
 * output port 1 and moves the cursor one past the range. The cursor fields and the failure flag
 * carry state from one poll to the next. Each database call takes a connection from the adapter
 * and releases it in a finally block.
 */
package com.melnodor.sb.adapter.cdc;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;

public class ChangeDataCaptureSQLServer  implements ChangeDataCaptureDatabaseSpecific
{
    /**
     * Service name given to both "sc query" and "sc start" in startSQLServerAgentService.
     */
    private static final String SQL_SERVER_AGENT_SERVICE_NAME = "SQLSERVERAGENT";
    /**
     * Relational operator passed to sys.fn_cdc_map_time_to_lsn, asking for the first LSN after the
     * given time.
     */
    private static final String RELATIONSHIP_SMALLEST_GREATER_THAN = "smallest greater than";

    // The SQL Server CDC metadata column names all begin with "__$"
    static final String SQL_SERVER_CDC_METATA_DATA_FIELD_NAME_OPERATION = "__$operation";
    static final String SQL_SERVER_CDC_METATA_DATA_FIELD_NAME_COMMIT_SEQUENCE_NUMBER = "__$start_lsn";
    static final String SQL_SERVER_CDC_METATA_DATA_FIELD_NAME_SUB_SEQUENCE_NUMBER = "__$seqval";
    /**
     * These four metadata columns are selected first in every change query, under the aliases
     * built in sqlQueryMetadataFields.
     */
    static final String SQL_SERVER_CDC_METATA_DATA_FIELD_NAME_UPDATE_MASK = "__$update_mask";

    public static enum CaptureActivityScope {
        // Scope of capture activity to return.
        // See documentation for cdc.fn_cdc_get_all_changes_<capture_instance>(). 
        ALL,  // Returns all changes (even if more than once) in specified LSN range.
        NET   // Returns only the net result for the LSN range.
    };

    /**
     * Supplies configuration, pooled connections, the output tuple, status callbacks and resource
     * closing for every method here.
     */
    private final ChangeDataCapture adapter;
    private final Logger logger;
    private final String databaseName;
    private final String databaseURL;
    private final String tableName;
    private final String captureInstanceName;

    /**
     * Set when the instance is created; the first poll maps it to an LSN, so only changes
     * committed after construction are read.
     */
    Date startTime = new Date();
    /**
     * Inclusive lower bound of the next range to read; stays null until a start LSN is mapped or
     * computed.
     */
    byte [] fromLSN = null;
    /**
     * Upper bound of the most recent range, refreshed from the database maximum on each poll.
     */
    byte [] toLSN = null;
    /**
     * Set when the LSN after a sent batch could not be computed; it is incremented again on the next poll.
     */
    private byte [] pendingLSN = null;
    /**
     * Set when reading change rows fails, so the LSN range is not advanced.
     */
    private boolean captureActivityFailed = false;
    
    /**
     * The fragment has no leading comma, so sqlQueryUserFields must begin with ", " when it is not
     * empty; the quoted aliases keep the underscore-prefixed names as written.
     */
    private final static String sqlQueryMetadataFields =
          String.format("%s AS \"%s\", %s AS \"%s\", %s AS \"%s\", %s AS \"%s\"",
           SQL_SERVER_CDC_METATA_DATA_FIELD_NAME_OPERATION, "_Operation",
           SQL_SERVER_CDC_METATA_DATA_FIELD_NAME_COMMIT_SEQUENCE_NUMBER, "_CommitSeqNum",
           SQL_SERVER_CDC_METATA_DATA_FIELD_NAME_SUB_SEQUENCE_NUMBER, "_SubSeqNum",
           SQL_SERVER_CDC_METATA_DATA_FIELD_NAME_UPDATE_MASK, "_UpdateMask");

    // SQL to get columns fields in the CDC capture instance table
    // Initialized in setupCDC().
    private String sqlQueryUserFields;

    /**
     * Static and shared by all instances; keys are the text form of the __$operation value.
     */
    private static Map<String,String> operationNames = new HashMap<String, String>();
    static {
        // Map CDC text result returned by '__$operation' filed to human readable name.
        operationNames.put("1", "Delete");
        operationNames.put("2", "Insert");
        operationNames.put("3", "Update-Old");
        operationNames.put("4", "Update-New");
    }
    @Override
    public String getOperationName(String value) {
        // An unmapped code is reported rather than rejected, so a value of "5" yields "Unknown
        // (5)".
        String name = operationNames.get(value);
        if (name == null) {
            name = String.format("Unknown (%s)", value);
        }
        return name;
    }
    
    public ChangeDataCaptureSQLServer(ChangeDataCapture adapter, Logger logger) {
        this.adapter = adapter;
        this.logger = logger;
        this.databaseName = adapter.getDatabaseName();
        this.tableName = adapter.getTableName();
        // With no configured name, table "orders" gets instance "orders_capture_instance"; the
        // same name is used to enable the table and to build the change function name, so both
        // must agree.
        this.captureInstanceName = Util.isEmpty(adapter.getCaptureInstanceName()) ?
                String.format("%s_capture_instance", tableName) : adapter.getCaptureInstanceName();
        
        if (Util.isEmpty(adapter.getJdbcURL()) && Util.isEmpty(adapter.getJdbcDataSource())) {
            this.databaseURL = String.format(
                    "jdbc:sqlserver://%s:%d;databaseName=%s",
                    adapter.getDatabaseHost(), adapter.getDatabasePortValue(),
                    adapter.getDatabaseName());
        } else {
            if (!Util.isEmpty(adapter.getJdbcDataSource())){
                databaseURL = adapter.getJdbcDataSource();
            } else {
                databaseURL = adapter.getJdbcURL();
            }
        }
    }

    /**
     * Checks the database, then the table, and reports ALREADY_ENABLED or ENABLED for each. Any
     * SQL error is reported as FAILED and rethrown wrapped; otherwise it returns true.
     */
    @Override
    public boolean enableCDC() throws Exception {
        if (logger.isInfoEnabled()) {
            logger.info("Enabling CDC");
        }

        boolean ret = false;

        Connection connection = null;
        ResultSet resultSet = null;
        PreparedStatement statement = null;

        try {
            connection = adapter.getConnection();

            // First enable CDC along the database and table level if it's not already enabled

            if (isCDCEnabledForDatabase(connection)) {
                String object = String.format("database{%s}", databaseName);
                String message = String.format("CDC is already enabled for %s", object);
                adapter.onStatus(ChangeDataCapture.StatusType.CAPTURE, 
                        ChangeDataCapture.Action.ALREADY_ENABLED, object, message);
                if (logger.isDebugEnabled()) {
                    logger.debug(message);
                }
            } else {
                // Enable database for CDC.
                statement = connection.prepareStatement("{call sys.sp_cdc_enable_db}");
                // The database step comes first because SQL Server only lets a table be enabled
                // once its database has CDC on.
                statement.execute();
                String object = String.format("database{%s}", databaseName);
                String message = String.format("CDC enabled for %s", object);
                adapter.onStatus(ChangeDataCapture.StatusType.CAPTURE, 
                        ChangeDataCapture.Action.ENABLED, object, message);
                if (logger.isInfoEnabled()) {
                    logger.info(message);
                }
                // The variable is nulled after closing so the finally block does not close the
                // same statement a second time.
                adapter.closeStatement(statement);
                statement = null;
            }

            if (isCDCEnabledForTable(adapter, connection, tableName)) {
                String object = String.format("table{%s}", tableName);
                String message = String.format("CDC is already enabled for %s", object);
                adapter.onStatus(ChangeDataCapture.StatusType.CAPTURE, 
                        ChangeDataCapture.Action.ALREADY_ENABLED, object, message);
                if (logger.isDebugEnabled()) {
                    logger.debug(message);
                }
            } else {
                // Enable table for CDC.
                statement = connection.prepareStatement(
                        "{call sys.sp_cdc_enable_table(" +
                        "@source_schema=?," +
                        "@source_name=?," +
                        "@capture_instance=?," +
                        "@role_name=?)}");
                // The schema is fixed to "dbo", so only a table in that schema can be enabled
                // here.
                statement.setString(1, "dbo"); // source_schema
                statement.setString(2, tableName);
                // This instance name must match the one queried later through
                // cdc.fn_cdc_get_all_changes_<instance>.
                statement.setString(3, captureInstanceName);
                // NULL role name.
                statement.setNull(4, java.sql.Types.VARCHAR);

                statement.execute();
                String object = String.format("table{%s}", tableName);
                String message = String.format("CDC enabled for %s", object);
                adapter.onStatus(ChangeDataCapture.StatusType.CAPTURE, 
                        ChangeDataCapture.Action.ENABLED, object, message);
                if (logger.isInfoEnabled()) {
                    logger.info(message);
                }
                adapter.closeStatement(statement);
                statement = null;
            }


        } catch (SQLException e) {
            // No single object is known at failure, so the status event carries a null object.
            String message = String.format("Error enabling change data capture for table '%s': %s",
                    tableName, e.getMessage());
            adapter.onStatus(ChangeDataCapture.StatusType.CAPTURE, 
                    ChangeDataCapture.Action.FAILED, null, message);
            throw new Exception(message, e);
        } finally {
            adapter.closeStatement(statement);
            adapter.closeResultSet(resultSet);
            adapter.releaseConnection(connection);
        }

        // Reached only when no exception was thrown, so a normal return is always true.
        ret = true;

        return ret;
    }
    /**
     * Intersects the captured columns of the capture instance with the output schema's user field
     * names. Matches are kept in schema order, and missing fields only produce a warning.
     */
    @Override
    public boolean setupCDC() throws Exception {

        if (logger.isInfoEnabled()) {
            logger.info("Setup CDC");
        }

        boolean ret = false;

        Connection connection = null;
        ResultSet resultSet = null;
        PreparedStatement statement = null;

        try {
            connection = adapter.getConnection();

            // Query the captured columns of the capture instance to build a Set of field names.
            Set<String> capturedFieldNames = new HashSet<String>();
            // Each result row names one captured column in its "column_name" field.
            statement = connection.prepareStatement("{call sys.sp_cdc_get_captured_columns(@capture_instance=?)}");
            statement.setString(1, captureInstanceName);
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                String columnName = resultSet.getString("column_name");
                capturedFieldNames.add(columnName);
            }

            // Gather the user field names that are actually present in the CDC capture table.
            Set<String> userFieldsForSQLQuery = new LinkedHashSet<String>();
            Set<String> uncapturedUserFields = new LinkedHashSet<String>();
            // With schema fields a, b and c and captured columns a and c, the query fragment
            // becomes ", a, c" and b is listed in the warning.
            for (String fieldName : adapter.getUserFieldNames()) {
                if (capturedFieldNames.contains(fieldName)) {
                    userFieldsForSQLQuery.add(fieldName);
                } else {
                    uncapturedUserFields.add(fieldName);
                }
            }
            if (!uncapturedUserFields.isEmpty()) {
                logger.warn(String.format("The following output schema fields are not present in "
                        + "the capture table: %s", Util.join(",  ", uncapturedUserFields)));
            }

            // And build the sql query user fields.
            sqlQueryUserFields = userFieldsForSQLQuery.isEmpty() ? ""
                    : ", " + Util.join(", ", userFieldsForSQLQuery);

            // Make sure SQL Server Agent Service is started if necessary
            startSQLServerAgentService();
            // Agent service problems are reported as status events and never thrown, so setup
            // still returns true when the service is missing or does not start in time.
            ret = true;
        } catch (SQLException e) {
            String message = String.format("Error configuring adapter for change data capture "
                    + "on table '%s': %s", tableName, e.getMessage());
            adapter.onStatus(ChangeDataCapture.StatusType.CAPTURE, 
                    ChangeDataCapture.Action.FAILED, null, message);
            throw new Exception(message, e);
        } finally {
            adapter.closeStatement(statement);
            adapter.closeResultSet(resultSet);
            adapter.releaseConnection(connection);
        }

        return ret;
    }
    
    /**
     * Returns the data source, JDBC URL or built URL chosen in the constructor.
     */
    @Override
    public String getDatabaseURL() {
        return databaseURL;
    }

    /**
     * Runs one poll. It settles the start LSN, reads the current maximum LSN, reads the range when
     * it is non-empty, then advances the cursor unless the read failed.
     */
    @Override
    public void processCaptureActivity() {

        // A failed increment from the last poll is retried first; if it fails again the poll ends,
        // so nothing up to the pending LSN is read a second time.
        if (pendingLSN != null) {
            byte [] nextLSN = incrementLSN(pendingLSN);
            if (nextLSN == null) {
                return;
            }
            fromLSN = nextLSN;
            pendingLSN = null;
        }
        // On the first poll, or while mapping keeps returning null, the start is mapped from
        // startTime; a null result just leaves this poll with no data.
        if (fromLSN==null) {
            // Start from the first LSN after the start time.
            fromLSN = mapTimeToLSN(RELATIONSHIP_SMALLEST_GREATER_THAN, startTime);
        }

        toLSN = getMaxLSN();
        // After a successful poll fromLSN is one past the old maximum, so with no new commits
        // fromLSN is greater than toLSN and nothing is read.
        boolean changeDataAvailable = (fromLSN!=null) && (toLSN!=null) &&
                isValidLSNRange(fromLSN, toLSN);

        if (logger.isTraceEnabled()) {
            logger.trace(String.format("%s, fromLSN: %s, toLSN: %s", 
                    changeDataAvailable?"Change data is available":"No change data is available", 
                            lsnToString(fromLSN), lsnToString(toLSN)));
        }

        if (changeDataAvailable) {
            // Get capture activity.
            captureActivityFailed = false;
            // The flag is cleared first so that only a failure in this read can hold the cursor
            // back.
            getCaptureActivityBetweenLSNs(fromLSN, toLSN, CaptureActivityScope.ALL);
            if (!captureActivityFailed) {
                // The range is inclusive at both ends, so the next range starts one LSN past toLSN
                // to avoid reading the boundary rows again.
                fromLSN = incrementLSN(toLSN);
                if (fromLSN == null) {
                    // Without this, a null fromLSN would make the next poll map startTime again
                    // and read all changes since startup; keeping toLSN lets the next poll retry
                    // just the increment.
                    pendingLSN = toLSN;
                }
            }
        }

    }

    // Return true if CDC already enabled for database.
    private boolean isCDCEnabledForDatabase(Connection connection) throws SQLException {
        // Stays false when no sys.databases row matches databaseName.
        boolean ret = false;
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(
                    "SELECT is_cdc_enabled from sys.databases WHERE name=?");
            statement.setString(1, databaseName);
            ResultSet results = statement.executeQuery();
            if (results.next()) {
                ret = results.getBoolean(1);
            }
        } finally {
            adapter.closeStatement(statement);
        }
        return ret;
    }

    // Return true if CDC already enabled for table.
    private static boolean isCDCEnabledForTable(ChangeDataCapture adapter,
            Connection connection, String tableName) throws SQLException {
        // Static, so the adapter is passed in to close the statement; the lookup matches the table
        // name only, not its schema.
        boolean ret = false;
        PreparedStatement statement = null;

        try {
            statement = connection.prepareStatement(
                    "SELECT is_tracked_by_cdc from sys.tables WHERE name=?");
            statement.setString(1, tableName);
            ResultSet results = statement.executeQuery();
            if (results.next()) {
                ret = results.getBoolean(1);
            }
        } finally {
            adapter.closeStatement(statement);
        }
        return ret;
    }

    // Class representing info about a running Windows Service.
    // Used internally by getServiceInfo().
    private static class WindowsServiceInfo {
        /**
         * Both flags start false, so a missing or unreadable service reads as "does not exist".
         */
        boolean exists = false;
        boolean running = false;
    }

    // Get info about a running Windows Service.
    private WindowsServiceInfo getServiceInfo(String serviceName) {
        WindowsServiceInfo info = new WindowsServiceInfo();
        BufferedReader reader = null;
        try {
            // Runs "sc query" and scans its standard output line by line for the name and state
            // lines.
            Process process =
                    Runtime.getRuntime().exec(String.format("sc query %s", serviceName));
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // Reading stops at a line with this text, leaving both flags false so the caller
                // treats the service as absent.
                if (line.contains("FAILED 1060")) {
                    break;
                }
                // Look for the service name and running state lines in the sc query output.
                if (line.contains("SERVICE_NAME:") && line.contains(serviceName)) {
                    info.exists = true;
                }
                // A STATE line that contains RUNNING marks the service as running; any other state
                // leaves running false.
                if (line.contains("STATE") && line.contains("RUNNING")) {
                    info.running = true;
                }
            }
        } catch (IOException e) {
            // On an I/O error the defaults are returned, which the caller reports as a missing
            // service.
            logger.warn(String.format("Error getting state of service %s: %s", 
                    serviceName, e.getMessage()));
        }
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                // ignore
            }
        }
        return info;
    }

    /**
     * Loops until the service is found missing, is running, or 10 seconds pass, asking for a start
     * at most once per successful exec. Every outcome becomes a SERVICE status event and none
     * throws, so adapter setup goes on.
     */
    private void startSQLServerAgentService() 
    {
        if (!adapter.getStartSQLServerAgentService()) {
            // Not configured
            return;
        }

        final String serviceName = SQL_SERVER_AGENT_SERVICE_NAME;
        // The deadline is counted from the first state check, so a start request plus polling
        // shares one 10 second budget.
        final long timeoutTime = System.currentTimeMillis() + 10 * 1000;
        boolean startRequested = false;

        for (;;) {
            WindowsServiceInfo sqlServerServiceInfo = getServiceInfo(serviceName);

            try {
                if (!sqlServerServiceInfo.exists) {

                    String message = String.format(
                            "Windows service %s does not exist", serviceName);
                    adapter.onStatus(ChangeDataCapture.StatusType.SERVICE, 
                            ChangeDataCapture.Action.FAILED, serviceName, message);
                    if (logger.isWarnEnabled()) {
                        logger.warn(message);
                    }
                    // Return without failing adapter.
                    return;

                } else if (sqlServerServiceInfo.running) {

                    // startRequested tells a start made by this loop (STARTED) apart from a
                    // service that was already up (ALREADY_RUNNING).
                    if (startRequested) {
                        String message = String.format("Windows service %s started", 
                                serviceName);
                        adapter.onStatus(ChangeDataCapture.StatusType.SERVICE, 
                                ChangeDataCapture.Action.STARTED, serviceName, message);
                        if (logger.isInfoEnabled()) {
                            logger.info(message);
                        }
                        // We started it, we're good to continue.
                        return;
                    } else {
                        String message = String.format("Windows service %s is already running", 
                                serviceName);
                        adapter.onStatus(ChangeDataCapture.StatusType.SERVICE, 
                                ChangeDataCapture.Action.ALREADY_RUNNING, serviceName, message);
                        if (logger.isDebugEnabled()) {
                            logger.debug(message);
                        }
                        // We didn't start it, assume it was started up by someone else.
                        return;
                    }

                } else {
                    // The deadline is checked only while the service exists but is not running.
                    if (System.currentTimeMillis() > timeoutTime) {
                        String message = String.format(
                                "Timeout waiting for windows service %s to start",
                                serviceName);
                        adapter.onStatus(ChangeDataCapture.StatusType.SERVICE, 
                                ChangeDataCapture.Action.TIMEOUT, serviceName, message);
                        if (logger.isWarnEnabled()) {
                            logger.warn(message);
                        }
                        // Return without failing adapter.
                        return;
                    }

                    // Once a start has been requested, later iterations only re-query the state
                    // until it is running or the deadline passes.
                    if (!startRequested) {
                        if (logger.isInfoEnabled()) {
                            logger.info(String.format("Starting Windows service %s", 
                                    serviceName));
                        }
                        // Start the Windows Service with one sc command.
                        String [] script = { "cmd.exe", "/c", "sc", "start", serviceName };
                        // Runtime.exec returns without waiting for sc to finish, so success is
                        // learned only from later state queries.
                        Runtime.getRuntime().exec(script);
                        startRequested = true;

                        // Wait a second and loop again.
                        Util.sleep(1 * 1000);
                    }
                }
            } catch (IOException e) {
                // Catch exception from Runtime exec()
                String message = String.format("Failed to start Windows service %s: %s", 
                        serviceName, e.getMessage());
                // startRequested is still false after a failed exec, so the loop tries the start
                // again on later iterations until the deadline passes.
                adapter.onStatus(ChangeDataCapture.StatusType.SERVICE, 
                        ChangeDataCapture.Action.FAILED, serviceName, message);
                if (logger.isWarnEnabled()) {
                    logger.warn(message, e);
                }
            }
        }
    }

    /**
     * Hex text for log messages; a null LSN prints as "null" instead of throwing.
     */
    private static String lsnToString(byte[] lsn) {
        return lsn==null ? "null" : DatatypeConverter.printHexBinary(lsn);
    }

    /**
     * Reads every change row in the inclusive LSN range, fills the output tuple column by column
     * and sends it on port 1. A SQL error sets captureActivityFailed instead of throwing.
     */
    private void getCaptureActivityBetweenLSNs(byte [] beginLSN, byte[] endLSN, CaptureActivityScope scope) {

        // Returning here leaves captureActivityFailed false, so a caller that advanced on this
        // result would treat the empty read as a success.
        if (beginLSN==null || endLSN==null) {
            // LSNS not available yet.
            return;
        }

        Connection connection = null;
        ResultSet resultSet = null;
        String sql = null;
        PreparedStatement statement = null;

        try {
            // With instance "orders_capture_instance" and fields ", a, c", the query selects the
            // four aliased metadata columns then a and c from
            // cdc.fn_cdc_get_all_changes_orders_capture_instance(?, ?, 'all').
            connection = adapter.getConnection();

            // SQL query built by setupCDC().
            sql = String.format("SELECT %s %s FROM cdc.fn_cdc_get_all_changes_%s(?, ?, 'all')",
                    sqlQueryMetadataFields,
                    sqlQueryUserFields,
                    captureInstanceName);

            if (logger.isDebugEnabled()) {
                logger.debug(String.format("sql: %s, param1: %s, param2: %s",
                        sql,
                        DatatypeConverter.printHexBinary(beginLSN),
                        DatatypeConverter.printHexBinary(endLSN)));
            }

            statement = connection.prepareStatement(sql);
            // LSNs are bound as raw binary, in the same form the LSN functions return them.
            statement.setBytes(1, beginLSN);
            statement.setBytes(2, endLSN);
            resultSet = statement.executeQuery();

            ResultSetMetaData metaData = resultSet.getMetaData();
            int columnCount = metaData.getColumnCount();

            // The trace buffer exists only when trace logging is on; setTupleField also receives
            // it, and a null buffer means nothing is recorded.
            StringBuilder sb = logger.isTraceEnabled() ? new StringBuilder() : null;
            int row = 0;
            while ( resultSet.next() ) {

                if (sb!=null) {
                    sb.append(String.format("\n  Row %d", row++));
                }

                Tuple tuple = adapter.getDataOutputPortTuple();
                Schema schema = tuple.getSchema();
                // Clearing before filling ensures no field value from an earlier row remains in
                // the tuple.
                tuple.clear();

                // JDBC columns are 1-based; each column, the metadata aliases included, is mapped
                // into the tuple by the adapter.
                for (int i = 1; i <= columnCount; i++) {
                    adapter.setTupleField(resultSet, metaData, sb, tuple, schema, i);
                }

                if (sb!=null) {
                    logger.trace(String.format("Result set:%s",sb.toString()));
                }

                try {
                    // A send failure is only logged; the row is not retried, and the flag stays
                    // false, so the LSN range still advances past it.
                    adapter.sendOutput(1, tuple);
                } catch (StreamBaseException e) {
                    if (logger.isWarnEnabled()) {
                        logger.warn(String.format("Error sending tuple '%s' downstream: %s",
                                tuple.toString(true), e.getMessage()), e);
                    }
                }
            }

        } catch (SQLException e) {
            // processCaptureActivity reads this flag to keep fromLSN in place, so the same range
            // is queried again on the next poll.
            captureActivityFailed = true;
            if (logger.isWarnEnabled()) {
                logger.warn(String.format("Error reading capture activity between LSNs %s and %s, " +
                        "sql: %s: %s",
                        DatatypeConverter.printHexBinary(beginLSN),
                        DatatypeConverter.printHexBinary(endLSN), sql, 
                        e.getMessage()),e);
            }
        } finally {
            adapter.closeStatement(statement);
            adapter.closeResultSet(resultSet);
            adapter.releaseConnection(connection);
        }
    }

    /**
     * Returns the LSN chosen by the relational operator for the given time, or null on a SQL error
     * or when the function returns NULL.
     */
    private byte [] mapTimeToLSN(String relationship, Date time) {

        byte [] ret = null;
        Connection connection = null;
        CallableStatement  statement = null;

        try {
            connection = adapter.getConnection();

            // MAP_TIME_TO_LSN "smallest greater than" or "largest less than or equal"
            statement = connection.prepareCall(
                    "{? = call sys.fn_cdc_map_time_to_lsn(@relational_operator=?,@tracking_time=?)}");
            statement.registerOutParameter(1, Types.VARBINARY);
            statement.setString(2, relationship);
            // The time is sent as text formatted by the adapter's SQL date-time formatter, not as
            // a timestamp parameter.
            statement.setString(3, ChangeDataCapture.SQL_DATE_TIME_FORMATTER.format(time));
            statement.execute();

            SQLWarning warning = statement.getWarnings();
            if (warning != null) {
                warning.printStackTrace();
            }

            // The VARBINARY output parameter is read as bytes; a SQL NULL result gives null, which
            // callers treat as no LSN yet.
            ret = statement.getBytes(1);

        } catch (SQLException e) {
            if (logger.isWarnEnabled()) {
                logger.warn(String.format("Error mapping time %s to LSN: %s",
                        ChangeDataCapture.SQL_DATE_TIME_FORMATTER.format(time),
                        e.getMessage()),e);
            }
        } finally {
            adapter.closeStatement(statement);
            adapter.releaseConnection(connection);
        }
        return ret;
    }

    /**
     * Asks the server for the next LSN after the given one; returns null on a SQL error, which
     * processCaptureActivity handles through pendingLSN.
     */
    private byte [] incrementLSN(byte[] lsn) {

        byte [] ret = null;
        Connection connection = null;
        CallableStatement  statement = null;

        try {
            connection = adapter.getConnection();

            statement = connection.prepareCall("{? = call sys.fn_cdc_increment_lsn(@lsn=?)}");
            statement.registerOutParameter(1, Types.VARBINARY);
            statement.setBytes(2, lsn);
            statement.execute();

            SQLWarning warning = statement.getWarnings();
            if (warning != null) {
                warning.printStackTrace();
            }

            ret = statement.getBytes(1);

        } catch (SQLException e) {
            if (logger.isWarnEnabled()) {
                logger.warn(String.format("Error incrementing LSN %s: %s",
                        DatatypeConverter.printHexBinary(lsn),
                        e.getMessage()),e);
            }
        } finally {
            adapter.closeStatement(statement);
            adapter.releaseConnection(connection);
        }
        return ret;
    }

    // Return true if fromLSN <= toLSN.
    private boolean isValidLSNRange(byte [] fromLSN, byte [] toLSN) {

        // Compares byte by byte as unsigned big-endian values, and the first differing byte
        // decides. Bytes 0x7F and 0x80 are 127 and -128 as Java bytes, but masking gives 127 <
        // 128, so the range is valid. Equal LSNs also count as valid, and toLSN must be at least
        // as long as fromLSN.
        for (int i=0 ; i < fromLSN.length ; i++) {

            // Convert byte to unsigned int.
            int from = fromLSN[i] & 0xFF;
            int to = toLSN[i] & 0xFF;

            if (from > to) {
                return false;
            } else if (from < to) {
                return true;
            }
        }

        return true;
    }

    /**
     * Returns the highest LSN CDC has recorded for the database, or null on a SQL error or when
     * the function returns NULL. A null result makes the poll report no data.
     */
    private byte [] getMaxLSN() {

        byte [] ret = null;
        Connection connection = null;
        CallableStatement  statement = null;

        try {
            connection = adapter.getConnection();

            statement = connection.prepareCall("{? = call sys.fn_cdc_get_max_lsn()}");
            statement.registerOutParameter(1, Types.VARBINARY);
            statement.execute();

            SQLWarning warning = statement.getWarnings();
            if (warning != null) {
                warning.printStackTrace();
            }

            ret = statement.getBytes(1);

        } catch (SQLException e) {
            if (logger.isWarnEnabled()) {
                logger.warn(String.format("Error getting max LSN: %s", e.getMessage()),e);
            }
        } finally {
            adapter.closeStatement(statement);
            adapter.releaseConnection(connection);
        }
        return ret;
    }
}
