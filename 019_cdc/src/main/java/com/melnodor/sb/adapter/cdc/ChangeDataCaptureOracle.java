package com.melnodor.sb.adapter.cdc;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.Util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Implementation of Oracle-specific change data capture.
 * 
 */
public class ChangeDataCaptureOracle implements ChangeDataCaptureDatabaseSpecific {
    /* Oracle change data capture metadata field names */
    static final String ORACLE_CDC_METATA_DATA_FIELD_NAME_OPERATION = "OPERATION$";
    static final String ORACLE_CDC_METATA_DATA_FIELD_NAME_COMMIT_SEQUENCE_NUMBER = "CSCN$";
    static final String ORACLE_CDC_METATA_DATA_FIELD_NAME_SUB_SEQUENCE_NUMBER = "RSID$";
    static final String ORACLE_CDC_METATA_DATA_FIELD_NAME_UPDATE_MASK = "TARGET_COLMAP$";

    /** The change data capture adapter. */
    private final ChangeDataCapture adapter;
    private final Logger logger;

    /** The highest sequence number read so far. */
    private long highestCapturedSequenceNumber = 0L;

    /** Database name. */
    private final String databaseName;

    /** Change data capture table name. */
    private final String captureTableName;

    /** Change data capture table column name to output schema field map. */
    private final Map<String, Schema.Field> columnMap = new HashMap<String, Schema.Field>();

    /** SQL query metadata fields. */
    private static final String sqlQueryMetadataFields = String.format("%s AS \"%s\", %s AS \"%s\", %s AS \"%s\", %s AS \"%s\"",
        ORACLE_CDC_METATA_DATA_FIELD_NAME_OPERATION, "_Operation",
        ORACLE_CDC_METATA_DATA_FIELD_NAME_COMMIT_SEQUENCE_NUMBER, "_CommitSeqNum",
        ORACLE_CDC_METATA_DATA_FIELD_NAME_SUB_SEQUENCE_NUMBER, "_SubSeqNum",
        ORACLE_CDC_METATA_DATA_FIELD_NAME_UPDATE_MASK, "_UpdateMask");

    /** SQL query user fields. */
    private String sqlQueryUserFields;

    /* Oracle change data capture database operations */
    private static Map<String, String> operationNames = new HashMap<String, String>();
    static {
        // The keys are the two-character OPERATION$ values, so single-letter operations carry a
        // trailing space. "D" without the space maps to "Unknown (D)".
        operationNames.put("D ", "Delete");
        operationNames.put("I ", "Insert");
        operationNames.put("UO", "Update-Old");
        operationNames.put("UN", "Update-New");
    }

    /**
     * Returns a user-friendly name representing the specified change data capture database operation value.
     * 
     * @param operation Oracle change data capture database operation type.
     * @return A user-friendly name representing the specified change data capture database operation type value.
     */
    @Override
    public String getOperationName(String operation) {
        // A null or unlisted value is not an error. It yields "Unknown (<value>)".
        String name = operationNames.get(operation);
        if (name == null)
            name = String.format("Unknown (%s)", operation);
        return name;
    }

    /** Constructor. */
    public ChangeDataCaptureOracle(ChangeDataCapture adapter, Logger logger) {
        this.adapter = adapter;
        this.logger = logger;
        this.databaseName = adapter.getDatabaseName();
        captureTableName = adapter.getTableName();
        Schema outputSchema = adapter.getDataOutputPortTuple().getSchema();
        for (Schema.Field field : outputSchema.fields()) {
            String fieldName = field.getName();
            // Schema field names are case sensitive.  Force all field names to lowercase so that SQL ResultSet field name comparisons will work.
            columnMap.put(fieldName.toLowerCase(), field);
        }
        // An explicit data source takes priority over an explicit URL. Only when both are empty is
        // a thin URL built, e.g. host db1, port 1521, name ORCL gives
        // "jdbc:oracle:thin:@db1:1521:ORCL".
        if (Util.isEmpty(adapter.getJdbcURL()) && Util.isEmpty(adapter.getJdbcDataSource()))
            // Construct database URL
            databaseURL = String.format("jdbc:oracle:thin:@%s:%d:%s", adapter.getDatabaseHost(), adapter.getDatabasePortValue(), adapter.getDatabaseName());
        else if (!Util.isEmpty(adapter.getJdbcDataSource()))
            databaseURL = adapter.getJdbcDataSource();
        else
            databaseURL = adapter.getJdbcURL();
    }

    /** Database URL. */
    private final String databaseURL;

    /**
     * Returns the database URL.
     * 
     * @return The database URL.
     */
    @Override
    public String getDatabaseURL() {
        return databaseURL;
    }

    /**
     * Enables Oracle change data capture.
     * 
     * @return <code>true</code> if change data capture was successfully enabled, <code>false</code> otherwise.
     * @throws Exception Thrown if any problems enabling change data capture.
     */
    @Override
    public boolean enableCDC() throws Exception {
        // No database work is done here, so this always reports success.
        if (logger.isInfoEnabled())
            logger.info("Enabling CDC");
        return true;
    }

    /**
     * Performs change data capture setup.
     * 
     * @return <code>true</code> if change data capture was successfully setup, <code>false</code> otherwise.
     * @throws Exception Thrown if any problems setting up change data capture.
     */
    @Override
    public boolean setupCDC() throws Exception {
        if (logger.isInfoEnabled())
            logger.info("Setting up CDC");
        boolean ret = false;
        Connection connection = null;
        ResultSet resultSet = null;
        Statement statement = null;
        String sql = null;
        try {
            try {
                connection = adapter.getConnection();
                statement = connection.createStatement();
                // In Oracle, ROWNUM > 1 matches no row, so this query returns only column metadata
                // and never reads the captured data.
                sql = String.format("SELECT * FROM %s where ROWNUM > 1", captureTableName);
                if (logger.isDebugEnabled())
                    logger.debug(String.format("sql: '%s'", sql));
                resultSet = statement.executeQuery(sql);
                ResultSetMetaData metaData = resultSet.getMetaData();
                int columnCount = metaData.getColumnCount();
                // Determine captured columns.
                // Note: The names of these columns may or may not be user fields; the metadata fields are included here for completeness.
                Set<String> capturedFieldNames = new HashSet<String>();
                for (int column = 1; column <= columnCount; ++column) {
                    String columnName = metaData.getColumnName(column);
                    capturedFieldNames.add(columnName.toLowerCase());
                }
                // Determine captured user fields.
                Set<String> userFieldsForSQLQuery = new LinkedHashSet<String>();
                Set<String> uncapturedUserFields = new LinkedHashSet<String>();
                // Output fields are matched to capture-table columns ignoring case. Fields with no
                // matching column are left out of the query and only reported.
                for (String fieldName : adapter.getUserFieldNames())
                    if (capturedFieldNames.contains(fieldName.toLowerCase()))
                        userFieldsForSQLQuery.add(fieldName);
                    else
                        uncapturedUserFields.add(fieldName);

                // Missing fields produce only a warning. Setup still succeeds with the remaining
                // fields.
                if (!uncapturedUserFields.isEmpty())
                    logger.warn(String.format("The following output schema fields are not present in the capture table: %s", Util.join(",  ", uncapturedUserFields)));

                // Form the SQL SELECT clause user fields portion of the query.
                // In order to match output field names to the result set field names, we assign aliases. A double-quoted SQL alias is required here, otherwise,
                // unquoted fields with lower-case names will fail to match the result set field names since Oracle up-cases unquoted SQL field names.
                StringBuilder sb = new StringBuilder();
                String delim = ", ";
                for (String fieldName : userFieldsForSQLQuery) {
                    // The delimiter goes before every field, including the first, because this
                    // text follows the metadata field list directly.
                    sb.append(delim);
                    // ORACLE NOTE:
                    // We use an alias (e.g. "fieldName as fieldName") to make sure the output field name alias is not affected by a qualifying schema name,
                    // e.g., "owner.table.fieldname".  This is just precautionary in order to maintain consistency with the DB setup output schema fields, which
                    // are simple field names, not qualified by owner.
                    sb.append(String.format("%s as \"%s\"", fieldName, fieldName));
                }
                sqlQueryUserFields = sb.toString();
                if (logger.isInfoEnabled())
                    logger.info("Done enabling CDC");
                String object = String.format("database{%s}", databaseName);
                String message = String.format("CDC setup for %s", object);
                adapter.onStatus(ChangeDataCapture.StatusType.CAPTURE, ChangeDataCapture.Action.ENABLED, object, message);
                if (logger.isInfoEnabled())
                    logger.info(message);
            }
            catch (SQLException e) {
                String message = String.format("Error enabling change data capture for table '%s': %s", captureTableName, e.getMessage());
                adapter.onStatus(ChangeDataCapture.StatusType.CAPTURE, ChangeDataCapture.Action.FAILED, null, message);
                throw new Exception(message, e);
            }
            // This is reached only when no exception was thrown, so this method either returns
            // true or throws.
            ret = true;
        }
        finally {
            adapter.closeStatement(statement);
            adapter.closeResultSet(resultSet);
            adapter.releaseConnection(connection);
        }
        // Determine starting capture sequence number only after successful SQL queries above.
        highestCapturedSequenceNumber = getLastCaptureSequenceNumber();
        return ret;
    }

    /**
     * Returns the last captured sequence number, or 0 if the table has no rows.
     * 
     * @return The last captured sequence number.
     * @throws Exception Thrown if any problems encountered obtaining the last captured sequence number from the table.
     */
    private long getLastCaptureSequenceNumber() throws Exception {
        long lastCaptureSequenceNumber = 0;
        Connection connection = null;
        ResultSet resultSet = null;
        Statement statement = null;
        try {
            connection = adapter.getConnection();
            statement = connection.createStatement();
            // ROWNUM is applied before ORDER BY within one query, so the ordering is done in a
            // subquery. Limiting its result to one row yields the highest CSCN$. An empty table
            // leaves the value at 0.
            String sql = String.format("SELECT * FROM (SELECT %s FROM %s ORDER BY %s DESC) WHERE ROWNUM <= 1",
                ORACLE_CDC_METATA_DATA_FIELD_NAME_COMMIT_SEQUENCE_NUMBER, captureTableName, ORACLE_CDC_METATA_DATA_FIELD_NAME_COMMIT_SEQUENCE_NUMBER);
            resultSet = statement.executeQuery(sql);
            if (resultSet.next()) {
                // The sequence number is result set column 1.
                lastCaptureSequenceNumber = resultSet.getLong(1);
            }
        }
        catch (SQLException e) {
            String message = String.format("Error getting last capture sequence number for change data capture '%s': %s", captureTableName, e.getMessage());
            adapter.onStatus(ChangeDataCapture.StatusType.CAPTURE, ChangeDataCapture.Action.FAILED, null, message);
            throw new Exception(message, e);
        }
        finally {
            adapter.closeStatement(statement);
            adapter.closeResultSet(resultSet);
            adapter.releaseConnection(connection);
        }
        return lastCaptureSequenceNumber;
    }

    /**
     * Processes change data capture activity since the last capture sequence number that was read.
     * <p/>
     * Captured tuples are sent to the change data capture adapter's data output port.
     */
    @Override
    public void processCaptureActivity() {
        Connection connection = null;
        ResultSet resultSet = null;
        // The starting value is copied because the field changes while rows are read. The query
        // and the failure log both report the value the read began from.
        long startingCSCN = highestCapturedSequenceNumber;
        String sql = null;
        Statement statement = null;
        try {
            connection = adapter.getConnection();
            statement = connection.createStatement();
            // The user-field list already begins with ", ", so it is appended straight after the
            // metadata fields. If no user fields were captured, only the four metadata columns are
            // selected. The column name in the WHERE clause is quoted, so it must match the stored
            // upper-case name exactly.
            sql = String.format("SELECT %s%s FROM %s WHERE \"%s\" > %d", sqlQueryMetadataFields, sqlQueryUserFields, captureTableName,
                ORACLE_CDC_METATA_DATA_FIELD_NAME_COMMIT_SEQUENCE_NUMBER, startingCSCN);
            if (logger.isDebugEnabled())
                logger.debug(String.format("sql: '%s'", sql));
            resultSet = statement.executeQuery(sql);
            ResultSetMetaData metaData = resultSet.getMetaData();
            int columnCount = metaData.getColumnCount();
            // The trace buffer exists only when trace logging is on. Otherwise null is passed to
            // setTupleField and no per-row text is built.
            StringBuilder sb = logger.isTraceEnabled() ? new StringBuilder() : null;
            int row = 0;
            while (resultSet.next()) {
                if (sb != null)
                    sb.append(String.format("\n  Row %d", row++));
                // The same output tuple is reused for every row. It is cleared so that values from
                // the previous row do not carry into columns left unset.
                Tuple tuple = adapter.getDataOutputPortTuple();
                Schema schema = tuple.getSchema();
                tuple.clear();
                for (int column = 1; column <= columnCount; ++column) {
                    String columnName = metaData.getColumnName(column);
                    // The captured sequence number is taken from 'CSCN$'.
                    // Save this in case we have an exception sending the tuple below.
                    if (columnName.equals("_CommitSeqNum"))
                        highestCapturedSequenceNumber = Math.max(highestCapturedSequenceNumber, resultSet.getLong(column));
                    adapter.setTupleField(resultSet, metaData, sb, tuple, schema, column);
                }
                if (sb != null)
                    logger.trace(String.format("Result set:%s", sb.toString()));
                try {
                    adapter.sendOutput(1, tuple);
                }
                catch (StreamBaseException e) {
                    if (logger.isWarnEnabled())
                        logger.warn(String.format("Error sending tuple '%s' downstream: %s", tuple.toString(true), e.getMessage()), e);
                }
            }
        }
        catch (SQLException e) {
            if (logger.isWarnEnabled())
                logger.warn(String.format("Error reading capture activity starting at commit system change number %d, sql '%s': %s", startingCSCN, sql, e.getMessage()), e);
        }
        finally {
            adapter.closeStatement(statement);
            adapter.closeResultSet(resultSet);
            adapter.releaseConnection(connection);
        }
    }
}
