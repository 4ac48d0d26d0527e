/*
 * Streams Oracle change data capture through LogMiner: it opens a read-only JDBC session, fixes
 * number and date formats, finds the tables each LogMinerParser asks for, starts DBMS_LOGMNR, and
 * then polls V$LOGMNR_CONTENTS on a background thread. Each row's SQL_REDO or SQL_UNDO is joined
 * across continuation rows, parsed with the PL/SQL ANTLR grammar into column values, and written
 * with the row's LogMiner metadata into a cached tuple per table that each matching parser sends
 * on. The last COMMIT_SCN seen becomes the lower bound of the next poll. start runs stop first,
 * and stop cancels the running query, ends LogMiner and closes the connection from a helper thread
 * with bounded waits.
 */
package com.melnodor.sb.adapter.cdc.oracle;

import com.ibm.icu.text.SimpleDateFormat;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.adapter.cdc.oracle.antlr.PlSqlLexer;
import com.melnodor.sb.adapter.cdc.oracle.antlr.PlSqlParser;
import com.melnodor.sb.operator.Operator.LogLevel;
import com.melnodor.sb.util.Util;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

/**
 * Holds one connection and one polling thread at a time; the fields below are filled by setupCDC,
 * and selectChanges, connection and running are also read by the shutdown thread that stop
 * creates.
 */
public class LogMinerRuntime
{

	/**
	 * Type names from JDBC metadata that convertEntryDateAndTimestampValue uses to pick which
	 * values to trim with a pattern; TIMESTAMP is matched as a prefix, so names like TIMESTAMP(6)
	 * or TIMESTAMP WITH TIME ZONE also count.
	 */
	private static final String COL_TYPE_BY_NAME_DATE = "DATE";
	private static final String COL_TYPE_BY_NAME_TIMESTAMP = "TIMESTAMP";
	/**
	 * Read by getEndingSCN when the caller gives neither a start SCN nor a start date, so mining
	 * begins at the database's current position.
	 */
	private static final String CURRENT_SCN = "SELECT CURRENT_SCN FROM GV$DATABASE";
	/**
	 * Executed after table discovery so the session returns to the root container before LogMiner
	 * is started in CDB mode.
	 */
	private static final String SWITCH_TO_CDB_ROOT = "ALTER SESSION SET CONTAINER = CDB$ROOT";
	//Set decimal character results to . for decimal, , for group
	private static final String NLS_NUMERIC_CHARACTERS_FORMAT = "ALTER SESSION SET NLS_NUMERIC_CHARACTERS = '.,'";
	private static final String CDB_CHECK = "SELECT CDB FROM V$DATABASE";
	/**
	 * The date, timestamp and timestamp-with-zone formats set here fix how literal values appear
	 * in the session, which the date and timestamp patterns used in
	 * convertEntryDateAndTimestampValue then match against.
	 */
	private static final String NLS_DATE_FORMAT = "ALTER SESSION SET NLS_DATE_FORMAT = 'YYYY-MM-DD HH24:MI:SS'";
	private static final String NLS_TIMESTAMP_FORMAT = "ALTER SESSION SET NLS_TIMESTAMP_FORMAT = 'YYYY-MM-DD HH24:MI:SS.FF3'";
	private static final String NLS_TIMESTAMP_WITH_TIME_ZONE_FORMAT = "ALTER SESSION SET NLS_TIMESTAMP_TZ_FORMAT = 'YYYY-MM-DD HH24:MI:SS.FF3TZHTZM'";

	/**
	 * Same layout as NLS_DATE_FORMAT, so a start or end date bound as a string to STARTTIME or
	 * ENDTIME is in the form the session expects.
	 */
	private static final String LOG_MINER_START_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Field names of the output tuple built by createSchema and createGenericSchema; Column and
     * Value are the two string fields of each entry in the generic Record list.
     */
    public static final String FIELD_META_DATA = "MetaData";
    public static final String FIELD_RECORD = "Record";
    public static final String FIELD_COLUMN = "Column";
    public static final String FIELD_VALUE = "Value";

	/**
	 * Keys passed with status messages, each followed by its value in the onStatus argument list.
	 */
	public static final String STATUS_INFO_ERROR = "Error";
	public static final String STATUS_INFO_PDB = "PDB";
	public static final String STATUS_INFO_TABLE = "Table";
	public static final String STATUS_INFO_DATABASE_URL = "DatabaseURL";
	public static final String STATUS_INFO_ERROR_COUNT = "ErrorCount";
	public static final String STATUS_INFO_START_QUERY = "Start Query";
	public static final String STATUS_INFO_DATA_SELECT_QUERY = "Data Select Query";


	/**
	 * Each constant ties an output schema field name to a V$LOGMNR_CONTENTS column name and a
	 * type; declaration order is also the SELECT column order, so adding, removing or moving a
	 * constant changes the column positions that every row read uses.
	 */
	private enum FieldColumn
	{
	    // Schema name, db name, column type
		FIELD_SCN					("SCN", 					"SCN", 					CompleteDataType.forDouble()),
		FIELD_START_SCN				("START_SCN", 				"START_SCN", 			CompleteDataType.forDouble()),
		FIELD_COMMIT_SCN			("COMMIT_SCN", 				"COMMIT_SCN", 			CompleteDataType.forDouble()),
		FIELD_TIMESTAMP				("TIMESTAMP", 				"TIMESTAMP",			CompleteDataType.forTimestamp()),
		FIELD_START_TIMESTAMP		("START_TIMESTAMP",			"START_TIMESTAMP",		CompleteDataType.forTimestamp()),
		FIELD_COMMIT_TIMESTAMP		("COMMIT_TIMESTAMP",		"COMMIT_TIMESTAMP",		CompleteDataType.forTimestamp()),
		FIELD_XIDUSN				("XIDUSN", 					"XIDUSN",				CompleteDataType.forDouble()),
		FIELD_XIDSLT				("XIDSLT", 					"XIDSLT", 				CompleteDataType.forDouble()),
		FIELD_XIDSQN				("XIDSQN", 					"XIDSQN", 				CompleteDataType.forDouble()),
		FIELD_XID					("XID", 					"XID", 					CompleteDataType.forBlob()),
		FIELD_PXIDUSN				("PXIDUSN", 				"PXIDUSN", 				CompleteDataType.forDouble()),
		FIELD_PXIDSLT				("PXIDSLT", 				"PXIDSLT", 				CompleteDataType.forDouble()),
		FIELD_PXIDSQN				("PXIDSQN", 				"PXIDSQN", 				CompleteDataType.forDouble()),
		FIELD_PXID					("PXID", 					"PXID", 				CompleteDataType.forBlob()),
		FIELD_TX_NAME				("TX_NAME", 				"TX_NAME", 				CompleteDataType.forString()),
		FIELD_OPERATION				("OPERATION", 				"OPERATION",			CompleteDataType.forString()),
		FIELD_OPERATION_CODE		("OPERATION_CODE", 			"OPERATION_CODE", 		CompleteDataType.forInt()),
		FIELD_ROLLBACK				("ROLLBACK", 				"ROLLBACK",				CompleteDataType.forInt()),
		FIELD_SEG_OWNER				("SEG_OWNER", 				"SEG_OWNER",			CompleteDataType.forString()),
		FIELD_SEG_NAME				("SEG_NAME", 				"SEG_NAME",				CompleteDataType.forString()),
		FIELD_TABLE					("TABLE_NAME",				"TABLE_NAME",			CompleteDataType.forString()),
		FIELD_SEG_TYPE				("SEG_TYPE",				"SEG_TYPE",				CompleteDataType.forInt()),
		FIELD_SEG_TYPE_NAME			("SEG_TYPE_NAME",			"SEG_TYPE_NAME",		CompleteDataType.forString()),
		FIELD_TABLE_SPACE			("TABLE_SPACE", 			"TABLE_SPACE", 			CompleteDataType.forString()),
		FIELD_ROW_ID				("ROW_ID", 					"ROW_ID",				CompleteDataType.forString()),
		FIELD_USERNAME				("USERNAME", 				"USERNAME",				CompleteDataType.forString()),
		FIELD_OS_USERNAME			("OS_USERNAME", 			"OS_USERNAME",			CompleteDataType.forString()),
		FIELD_MACHINE_NAME			("MACHINE_NAME", 			"MACHINE_NAME",			CompleteDataType.forString()),
		FIELD_AUDIT_SESSIONID		("AUDIT_SESSIONID", 		"AUDIT_SESSIONID",		CompleteDataType.forDouble()),
		FIELD_SESSION_NUMBER		("SESSION_NUMBER",			"SESSION#",				CompleteDataType.forDouble()),
		FIELD_SERIAL_NUMBER			("SERIAL_NUMBER",			"SERIAL#",				CompleteDataType.forDouble()),
		FIELD_SESSION_INFO			("SESSION_INFO", 			"SESSION_INFO",			CompleteDataType.forString()),
		FIELD_THREAD_NUMBER			("THREAD_NUMBER",			"THREAD#",				CompleteDataType.forDouble()),
		FIELD_SEQUENCE_NUMBER		("SEQUENCE_NUMBER",			"SEQUENCE#",			CompleteDataType.forInt()),
		FIELD_RBASQN				("RBASQN", 					"RBASQN",				CompleteDataType.forDouble()),
		FIELD_RBABLK				("RBABLK", 					"RBABLK",				CompleteDataType.forDouble()),
		FIELD_RBABYTE				("RBABYTE", 				"RBABYTE", 				CompleteDataType.forDouble()),
		FIELD_UBAFIL				("UBAFIL",					"UBAFIL", 				CompleteDataType.forDouble()),
		FIELD_UBABLK				("UBABLK", 					"UBABLK", 				CompleteDataType.forDouble()),
		FIELD_UBAREC				("UBAREC", 					"UBAREC", 				CompleteDataType.forDouble()),
		FIELD_UBASQN				("UBASQN", 					"UBASQN", 				CompleteDataType.forDouble()),
		FIELD_ABS_FILE_NUMBER		("ABS_FILE_NUMBER", 		"ABS_FILE#",		 	CompleteDataType.forDouble()),
		FIELD_REL_FILE_NUMBER		("REL_FILE_NUMBER", 		"REL_FILE#",		 	CompleteDataType.forDouble()),
		FIELD_DATA_BLK_NUMBER		("DATA_BLK_NUMBER", 		"DATA_BLK#",		 	CompleteDataType.forDouble()),
		FIELD_DATA_OBJ_NUMBER		("DATA_OBJ_NUMBER",			"DATA_OBJ#",		 	CompleteDataType.forDouble()),
		FIELD_DATA_OBJV_NUMBER		("DATA_OBJV_NUMBER", 		"DATA_OBJV#", 			CompleteDataType.forDouble()),
		FIELD_DATA_OBJD_NUMBER		("DATA_OBJD_NUMBER", 		"DATA_OBJD#", 			CompleteDataType.forDouble()),
		FIELD_SQL_REDO				("SQL_REDO",				"SQL_REDO",				CompleteDataType.forString()),
		FIELD_SQL_UNDO				("SQL_UNDO",				"SQL_UNDO",				CompleteDataType.forString()),
		FIELD_RS_ID					("RS_ID",					"RS_ID",				CompleteDataType.forString()),
		FIELD_SSN					("SSN",						"SSN",					CompleteDataType.forDouble()),
		FIELD_CSF					("CSF",						"CSF",					CompleteDataType.forInt()),
		FIELD_INFO					("INFO",					"INFO",					CompleteDataType.forString()),
		FIELD_STATUS				("STATUS",					"STATUS",				CompleteDataType.forDouble()),
		FIELD_REDO_VALUE			("REDO_VALUE",				"REDO_VALUE",			CompleteDataType.forDouble()),
		FIELD_UNDO_VALUE			("UNDO_VALUE",				"UNDO_VALUE",			CompleteDataType.forDouble()),
		FIELD_SAFE_RESUME_SCN		("SAFE_RESUME_SCN",			"SAFE_RESUME_SCN",		CompleteDataType.forDouble()),
		FIELD_OBJECT_ID				("OBJECT_ID",				"OBJECT_ID",			CompleteDataType.forBlob()),
		FIELD_EDITION_NAME			("EDITION_NAME",			"EDITION_NAME",			CompleteDataType.forString()),
		FIELD_CLIENT_ID				("CLIENT_ID",				"CLIENT_ID",			CompleteDataType.forString()),
		FIELD_SRC_CON_NAME			("SRC_CON_NAME",			"SRC_CON_NAME",			CompleteDataType.forString()),
		FIELD_SRC_CON_ID			("SRC_CON_ID",				"SRC_CON_ID",			CompleteDataType.forDouble()),
		FIELD_SRC_CON_UID			("SRC_CON_UID",				"SRC_CON_UID",			CompleteDataType.forDouble()),
		FIELD_SRC_CON_DBID			("SRC_CON_DBID",			"SRC_CON_DBID",			CompleteDataType.forDouble()),
		FIELD_SRC_CON_GUID			("SRC_CON_GUID",			"SRC_CON_GUID",			CompleteDataType.forBlob()),
		FIELD_CON_ID				("CON_ID",					"CON_ID",				CompleteDataType.forDouble());

		/**
		 * Holder for the running column counter: an enum constructor cannot read a non-constant
		 * static field of its own enum, so the counter lives in this nested class, which is
		 * initialized on first use from the constructor.
		 */
		private static class FieldIndex {
			private static int index = 1;
		}

		private final String fieldName;
		private final String dbFieldName;
		private final int columnIndex;
		private final CompleteDataType completeDataType;

		FieldColumn (String fieldName, String dbFieldName, CompleteDataType completeDataType) {
			this.fieldName = fieldName;
			this.dbFieldName = dbFieldName;
			// Every constant has a non-empty database name, so the 66 constants get indexes 1 to
			// 66 in order; for example FIELD_SCN is 1, FIELD_SESSION_NUMBER is 30, FIELD_SQL_REDO
			// is 48 and FIELD_CON_ID is 66, matching JDBC's 1-based column positions.
			this.columnIndex = Util.isEmpty(dbFieldName) ? -1 : FieldIndex.index++;
			this.completeDataType = completeDataType;
		}

		public String getFieldName() {
			return this.fieldName;
		}

		public String getDBFieldName() {
			return this.dbFieldName;
		}

		public CompleteDataType getCompleteDataType() {
			return this.completeDataType;
		}

		/**
		 * Joins the database column names in declaration order, giving "SCN, START_SCN,
		 * COMMIT_SCN, ..." for the select list; the order must match the indexes handed out in the
		 * constructor.
		 */
		public static String getDatabaseFieldList() {
			List<String> dbFields = new ArrayList<>();

			for (FieldColumn fieldColumn : FieldColumn.values()) {
				if (!Util.isEmpty(fieldColumn.getDBFieldName()))
					dbFields.add(fieldColumn.getDBFieldName());
			}

			return String.join(", ", dbFields );
		}

		/**
		 * Builds the metadata tuple schema from the schema-side names, so a column read as
		 * SESSION# appears in the tuple as SESSION_NUMBER; constants with an empty name or null
		 * type are left out.
		 */
		public static Schema getMetaDataSchema() {
			List<Schema.Field> schemaFields = new ArrayList<>();

			for (FieldColumn fieldColumn : FieldColumn.values()) {
				if (!Util.isEmpty(fieldColumn.getFieldName()) && fieldColumn.getCompleteDataType() != null)
					schemaFields.add(new Schema.Field(fieldColumn.getFieldName(), fieldColumn.getCompleteDataType()));
			}

			return new Schema("", schemaFields);
		}

		public int getColumnIndex() {
			return columnIndex;
		}

		@Override
		public String toString() {
			// For FIELD_SESSION_NUMBER this gives "SB: SESSION_NUMBER[...] DB:SESSION#[30]", with
			// the type's human-readable text in the first brackets.
			return String.format("SB: %s[%s] DB:%s[%s]", this.fieldName, this.completeDataType.toHumanString(), this.dbFieldName, this.columnIndex);
		}

	}

	/**
	 * Status messages reported through the status port; toString gives the display text that is
	 * actually sent.
	 */
	private enum Action
	{
		CONNECTED ("Connected"),
		READY ("Ready"),
		CONNECT_ERROR ("Connect Error"),
		START_CDC_ERROR ("Start CDC Error"),
		PDB_SWITCH_ERROR ("PDB Switch Error"),
		MONITORING_TABLE ("Monitoring Table"),
		VALIDATE_TABLE_WARNING ("Validate Table Warning"),
		PARSE_ERROR ("Parse Error"),
		PARSE_FIELD_ERROR ("Parse Field Error"),
		QUERY_ERROR ("Query Error"),
		QUERY_TIMEOUT ("Query Timeout"),
		QUERY_MAX_ERRORS ("Query Max Errors"),
		STOP_ERROR ("Stop Error"),
		STOPPED ("Stopped");

		private final String displayValue;

		Action (String value)
		{
			this.displayValue = value;
		}

		@Override
		public String toString()
		{
			return displayValue;
		}

	}

	// Oracle LogMiner OPERATION_CODE values and corresponding database operations
	private enum OperationType {

		INTERNAL("INTERNAL", 0),
		INSERT("INSERT", 1),
		DELETE("DELETE", 2),
		UPDATE("UPDATE", 3),
		DDL("DDL", 5),
		START("START", 6),
		COMMIT("COMMIT", 7),
		SELECT_LOB_LOCATOR("SELECT_LOB_LOCATOR", 9),
		LOB_WRITE("LOB_WRITE", 10),
		LOB_TRIM("LOB_TRIM", 11),
		SELECT_FOR_UPDATE("SELECT_FOR_UPDATE", 25),
		LOB_ERASE("LOB_ERASE", 29),
		MISSING_SCN("MISSING_SCN", 34),
		ROLLBACK("ROLLBACK", 35),
		XML_DOC_BEGIN("XML DOC BEGIN", 68),
		XML_DOC_WRITE("XML DOC WRITE", 70),
		XML_DOC_END("XML DOC END", 71),
		UNSUPPORTED("UNSUPPORTED", 255);


		private final String name;
		private final int code;

		OperationType(String name, int code) {
			this.name = name;
			this.code = code;
		}

		/**
		 * Used by getQueryOperations to build the OPERATION_CODE IN list of the polling query, for
		 * example "1" for INSERT.
		 */
		public String codeAsString() {
			return Integer.toString(this.code);
		}

		@Override
		public String toString() {
			// Gives text such as "INSERT[1]" for logging.
			return String.format("%s[%s]", name, code);
		}
	}

	/**
	 * Opened by createConnection with auto-commit off and read-only on; closed by stop or by start
	 * when setup fails.
	 */
	private Connection connection;
	private LogMinerObject logMinerObject;

	/**
	 * Prepared in checkCDBMode and executed once per setup.
	 */
	private PreparedStatement checkCDBMode;

	private PreparedStatement getLatestSCN;
	private PreparedStatement numericFormat;
	private PreparedStatement nlsDateFormat;
	private PreparedStatement nlsTimestampFormat;
	private PreparedStatement nlsTimestampWithTimeZoneFormat;
	private PreparedStatement switchToRootContainer;

	/**
	 * Re-prepared on every polling pass of queryCDC; the shutdown thread in stop cancels and
	 * closes it to unblock a running query.
	 */
	private PreparedStatement selectChanges;
	private CallableStatement startLogMnr;
	private CallableStatement endLogMnr;

	/**
	 * Polling query built in setupCDC; its single parameter is the exclusive lower SCN bound.
	 */
	private String selectString;

	public LogMinerRuntime(LogMinerObject logMinerObject)
	{
		this.logMinerObject = logMinerObject;
	}

	/**
	 * Set true just before the polling thread starts and false by stop; the polling loop checks it
	 * between passes and between rows, and error reporting is skipped once it is false.
	 */
	private AtomicBoolean running = new AtomicBoolean(false);
	/**
	 * The polling thread; stop waits up to one second for it to finish.
	 */
	private Thread thread;

	/**
	 * With compact updates the metadata field is a list of metadata tuples, otherwise a single
	 * metadata tuple, both using FieldColumn's schema.
	 */
	public static Schema.Field createMetaDataField(boolean compactUpdates)
	{
		return new Schema.Field(FIELD_META_DATA, compactUpdates ? CompleteDataType.forList(CompleteDataType.forTuple(FieldColumn.getMetaDataSchema())) : CompleteDataType.forTuple(FieldColumn.getMetaDataSchema()));
	}

	/**
	 * Schema for parsers without a user schema: Record is a list of Column/Value string pairs plus
	 * the metadata field.
	 */
	public static Schema createGenericSchema(boolean compactUpdates)
	{
		List<Schema.Field> fields = new ArrayList<>();

		fields.add(new Schema.Field(FIELD_RECORD, CompleteDataType.forList(CompleteDataType.forTuple(
				new Schema("", new Schema.Field(FIELD_COLUMN, CompleteDataType.forString()), new Schema.Field(FIELD_VALUE, CompleteDataType.forString())) ) ) ) );
		fields.add(createMetaDataField(compactUpdates));

		return new Schema("", fields);
	}

	/**
	 * Schema for parsers with a user schema: Record is one tuple of the user's schema plus the
	 * metadata field.
	 */
	public static Schema createSchema(Schema userSchema, boolean compactUpdates) {
		List<Schema.Field> fields = new ArrayList<>();

		fields.add(new Schema.Field(FIELD_RECORD, CompleteDataType.forTuple(userSchema)));
		fields.add(createMetaDataField(compactUpdates));

		return new Schema("", fields);
	}

	/**
	 * Connects, sets up LogMiner and, only when both succeed, reports READY and starts the polling
	 * thread; on any failure the cause has already been reported by the step that failed.
	 */
	public void start(LogMinerStartOptions startOptions)
	{
		// Tears down any earlier session first so one runtime never runs two polling threads or
		// holds two connections.
		stop();

		if (createConnection()) {
			if (setupCDC(startOptions)) {
                this.logMinerObject.getConnection().getStatusPort().onStatus(Action.READY.toString());
				startCDCQuery(startOptions);
			}
			else {
				// Setup failed after connecting, so release the connection and its statements.
				try {
					this.connection.close();
				}
				catch(SQLException e) {
					this.logMinerObject.getConnection().getStatusPort().onStatus(LogLevel.ERROR, e, Action.STOP_ERROR.toString(),
							STATUS_INFO_ERROR, e.getMessage());
				}
			}
		}
	}

	/**
	 * Starts true and is overwritten by checkCDBMode from the database's CDB column.
	 */
	private boolean cdbMode = true;
	/**
	 * Reads V$DATABASE.CDB; only "YES" in any letter case gives true, and an empty result throws
	 * so setup fails.
	 */
	private boolean checkCDBMode() throws SQLException {
		this.checkCDBMode = this.connection.prepareStatement(CDB_CHECK);

		try (ResultSet rs = this.checkCDBMode.executeQuery()) {
			if (rs.next()) {
				this.cdbMode = rs.getString(1).equalsIgnoreCase("YES");
			}
			else
				throw new SQLException("Unable to validate CDB Mode");
		}

		return this.cdbMode;
	}

	/**
	 * Runs the setup steps in a required order and returns false after reporting START_CDC_ERROR
	 * with both built SQL strings if any step throws, which leads start to close the connection.
	 */
	private boolean setupCDC(LogMinerStartOptions startOptions) {
		String logMinerProcedure = "";
		try {
			this.getLatestSCN = this.connection.prepareStatement(CURRENT_SCN);
			this.numericFormat = this.connection.prepareStatement(NLS_NUMERIC_CHARACTERS_FORMAT);
			this.nlsDateFormat = this.connection.prepareStatement(NLS_DATE_FORMAT);
			this.nlsTimestampFormat = this.connection.prepareStatement(NLS_TIMESTAMP_FORMAT);
			this.nlsTimestampWithTimeZoneFormat = this.connection.prepareStatement(NLS_TIMESTAMP_WITH_TIME_ZONE_FORMAT);
			this.switchToRootContainer = this.connection.prepareStatement(SWITCH_TO_CDB_ROOT);

			// Must run before the container switch below, since it decides whether the switch to
			// the PDB and back to the root happens.
			checkCDBMode();

			// Customize the date formats and such to ensure all of the data is formatted the same
			this.numericFormat.execute();
			this.nlsDateFormat.execute();
			this.nlsTimestampFormat.execute();
			this.nlsTimestampWithTimeZoneFormat.execute();

		    // Defaulting to the current SCN also means every later setup has a start value, so the
		    // start placeholder is always parameter 1 and any end placeholder parameter 2.
		    if (startOptions.getStartSCN() == null && startOptions.getStartDate() == null) {
		    	startOptions.setStartSCN(getEndingSCN());
 		    }

			// Table discovery runs inside the configured PDB so the JDBC metadata and test selects
			// see that container's tables.
			if (this.cdbMode) {
				switchToDatabasePDB();
			}

			// Returns "()" when no parser matched any table, which is treated as a setup failure.
			String tableClause = getTableStructures();
			if (tableClause.equals("()"))
				throw new StreamBaseException("No table or view was found to monitor");

			// Back to CDB$ROOT if we came from another container
			if (this.cdbMode)
				this.switchToRootContainer.execute();

			// setup LogMiner
			logMinerProcedure = "BEGIN";
			// With a start SCN and no end the call reads "BEGIN DBMS_LOGMNR.START_LOGMNR( STARTSCN
			// => ?,  OPTIONS => ...); END;"; STARTSCN wins over STARTTIME and ENDSCN over ENDTIME
			// when both are set.
			logMinerProcedure += " DBMS_LOGMNR.START_LOGMNR(";

		    if (startOptions.getStartSCN() != null)
		      logMinerProcedure += " STARTSCN => ?, ";
		    else if (startOptions.getStartDate() != null)
		      logMinerProcedure += " STARTTIME => ?, ";

		    if (startOptions.getEndSCN() != null)
		      logMinerProcedure += " ENDSCN => ?, ";
		    else if (startOptions.getEndDate()!= null)
		      logMinerProcedure += " ENDTIME => ?, ";

		    // Dictionary comes from the online catalog, mining continues through the logs, only
		    // committed data is returned, statements carry no trailing delimiter and corrupt
		    // blocks are skipped.
		    logMinerProcedure += " OPTIONS => DBMS_LOGMNR.DICT_FROM_ONLINE_CATALOG + DBMS_LOGMNR.CONTINUOUS_MINE + DBMS_LOGMNR.COMMITTED_DATA_ONLY + DBMS_LOGMNR.NO_SQL_DELIMITER + DBMS_LOGMNR.SKIP_CORRUPTION";
		    logMinerProcedure += ");";
		    logMinerProcedure += " END;";

	    	if (this.logMinerObject.getConnection().getStatusPort().getLogger().isDebugEnabled())
	    		this.logMinerObject.getConnection().getStatusPort().getLogger().debug("LogMiner start SQL: {}", logMinerProcedure);

		    // Create SQL to start retrieving LOGMNR record data
		    this.selectString = "SELECT " + FieldColumn.getDatabaseFieldList() +
			    			" FROM V$LOGMNR_CONTENTS" +
			    			" WHERE " + tableClause +
		    			" AND (SCN > ?)";
		    // The select built above reads the columns listed by FieldColumn from
		    // V$LOGMNR_CONTENTS for the monitored tables and operations, with rows after the bound
		    // SCN only.
		    if (this.logMinerObject.getConnection().getStatusPort().getLogger().isDebugEnabled())
		    	this.logMinerObject.getConnection().getStatusPort().getLogger().debug("LogMiner Select SQL: {}", this.selectString);

			// END_LOGMNR is prepared here as well so stop can run it later without building SQL
			// during shutdown.
			this.startLogMnr = this.connection.prepareCall(logMinerProcedure);
			this.endLogMnr = this.connection.prepareCall("BEGIN DBMS_LOGMNR.END_LOGMNR; END;");

			//Start LogMiner
			startLogMiner(startOptions);

			// Setup succeeded and LogMiner is running; the caller starts polling next.
			return true;
		}
		catch(Exception e) {
			this.logMinerObject.getConnection().getStatusPort().onStatus(LogLevel.ERROR, e, Action.START_CDC_ERROR.toString(),
					STATUS_INFO_START_QUERY, logMinerProcedure,
					STATUS_INFO_DATA_SELECT_QUERY, this.selectString,
					STATUS_INFO_ERROR, e.getMessage());
			return false;
		}
	}

	/**
	 * Returns the first column of the first row of the current-SCN query and throws when there is
	 * no row; the value seeds the start SCN when none was given.
	 */
	private BigDecimal getEndingSCN() throws SQLException {
		try (ResultSet rs = this.getLatestSCN.executeQuery()) {
			if (rs.next()) {
			    BigDecimal scn = rs.getBigDecimal(1);

			    if (this.logMinerObject.getConnection().getStatusPort().getLogger().isDebugEnabled())
			    	this.logMinerObject.getConnection().getStatusPort().getLogger().debug("Current latest SCN is: {}", scn.toPlainString());

			    return scn;
			}
			else
				throw new SQLException("Missing SCN");
		}
	}

	/**
	 * Switches only when a PDB name is configured; otherwise the session stays where it is, and a
	 * failed switch is reported as PDB_SWITCH_ERROR and rethrown so setup fails.
	 */
	private void switchToDatabasePDB() throws SQLException {
		try (Statement reusedStatement = this.connection.createStatement()) {
			if (!Util.isEmpty(this.logMinerObject.getConnection().getDatabasePDB())) {
			    String switchToPdb = "ALTER SESSION SET CONTAINER = " + this.logMinerObject.getConnection().getDatabasePDB();
		    	try {
		    		// Switch to PDB for monitoring multitenant table
			    	reusedStatement.execute(switchToPdb);
		    	}
		    	catch(SQLException ex) {
					this.logMinerObject.getConnection().getStatusPort().onStatus(LogLevel.ERROR, ex, Action.PDB_SWITCH_ERROR.toString(),
							STATUS_INFO_PDB, this.logMinerObject.getConnection().getDatabasePDB(),
							STATUS_INFO_ERROR, ex.getMessage());
		    		throw ex;
		    	}
			}
		}
	}

	/**
	 * For each parser, scans every table and view in the catalog, keeps those whose owner and name
	 * fully match the parser's regexes, checks they can be selected, loads their column metadata,
	 * registers them with the parser and adds one filter clause per distinct owner.table.
	 */
	private String getTableStructures() throws SQLException, StreamBaseException {
		// Only logs V$LOGMNR_CONTENTS column definitions when debug is on; it has no effect on the
		// result.
		getLogMinerTableSchema();

		List<String> tableClause = new ArrayList<>();
		Set<String> schemaTablesAddedToClause = new HashSet<>();

		for (LogMinerParser logMinerParser : this.logMinerObject.getParsers()) {
			// An empty regex leaves the pattern null, which the match test below treats as
			// matching every name.
			Pattern schemaPattern = Util.isEmpty(logMinerParser.getSchemaRegex()) ? null : Pattern.compile(logMinerParser.getSchemaRegex());
			Pattern tablePattern = Util.isEmpty(logMinerParser.getTableRegex()) ? null : Pattern.compile(logMinerParser.getTableRegex());

			// The catalog scan runs once per parser, so with two parsers every table and view is
			// read twice.
			try (ResultSet rs = this.connection.getMetaData().getTables(this.connection.getCatalog(), null, null, new String[] {"TABLE", "VIEW"})) {
			    while (rs.next()) {
			        String schema = rs.getString("TABLE_SCHEM");
			        String table = rs.getString("TABLE_NAME");

			        // matches() needs the whole name to fit, so a table regex of "EMP" does not
			        // select a table named "EMP_HIST".
			        boolean schemaMatches = schemaPattern == null || schemaPattern.matcher(schema).matches();
			        boolean tableMatches = tablePattern == null || tablePattern.matcher(table).matches();

					if (schemaMatches && tableMatches) {
				        // Names are matched before trimming, but the trimmed names are what go
				        // into the SQL clause and the SchemaTable.
				        schema = schema.trim();
				        table = table.trim();
				        SchemaTable schemaTable = new SchemaTable(schema, table);

						// A table that cannot be selected is reported as a warning and skipped
						// instead of failing the whole setup.
						if (validateSchemaTable(schemaTable)) {
							getTableSchema(schemaTable);

							// Don't add the same table to the select clause multiple times
					        if (!schemaTablesAddedToClause.contains(schemaTable.toString())) {
								// The clause is written once per owner.table with the operation
								// list of the first parser that matched it, for example
								// "(SEG_OWNER = 'HR' AND TABLE_NAME = 'EMP' AND OPERATION_CODE IN
								// (1,3,2,68,70,71))"; a later parser matching the same table adds
								// nothing to it.
								tableClause.add(String.format("(SEG_OWNER = '%s' AND TABLE_NAME = '%s' AND OPERATION_CODE IN (%s))", schema, table, getQueryOperations(logMinerParser)));
								schemaTablesAddedToClause.add(schemaTable.toString());
					        }

							// Each matching parser still registers the table, which is how
							// queryCDC later finds every parser that wants a row.
							logMinerParser.addSchemaTable(schemaTable);
							logMinerParser.getStatusPort().onStatus(LogLevel.INFO, Action.MONITORING_TABLE.toString(),
									STATUS_INFO_TABLE, schemaTable.toString());
						}
					}
			    }
			}
		}

		// Two clauses A and B give "(A OR B)"; with none the result is "()", which setupCDC
		// rejects.
		return "(" + String.join(" OR ", tableClause) + ")";
	}

	/**
	 * Records the table's column names, JDBC types, type names and numeric precision on the
	 * SchemaTable without fetching rows; the quoted owner and table keep their exact letter case.
	 */
	private void getTableSchema(SchemaTable schemaTable) throws SQLException {
		String query = "SELECT * FROM \"" + schemaTable.getSchema() + "\".\"" + schemaTable.getTable() + "\" WHERE 1 = 0";
		fillSchemaTable(query, schemaTable);
		if (this.logMinerObject.getConnection().getStatusPort().getLogger().isDebugEnabled())
			this.logMinerObject.getConnection().getStatusPort().getLogger().debug(schemaTable.getHumanReadableDefinition());
	}

	/**
	 * Diagnostic only: describes the LogMiner view's columns for the debug log and is skipped when
	 * debug is off.
	 */
	private void getLogMinerTableSchema() throws SQLException {
		if (this.logMinerObject.getConnection().getStatusPort().getLogger().isDebugEnabled()) {
			SchemaTable schemaTable = new SchemaTable("SYS", "V$LOGMNR_CONTENTS");
			String query = "SELECT " + FieldColumn.getDatabaseFieldList() + " FROM V$LOGMNR_CONTENTS WHERE 1 = 0";
			fillSchemaTable(query, schemaTable);
			this.logMinerObject.getConnection().getStatusPort().getLogger().debug(schemaTable.getHumanReadableDefinition());
		}
	}

	/**
	 * Runs the query and hands its metadata to the ResultSet overload; both statement and result
	 * set are closed afterwards.
	 */
	private void fillSchemaTable(String query, SchemaTable schemaTable) throws SQLException {
		try (Statement schemaStatement = this.connection.createStatement()) {
			try (ResultSet rs = schemaStatement.executeQuery(query)) {
				fillSchemaTable(rs, schemaTable);
			}
		}
	}

	/**
	 * Reads the description of each result column from its metadata; queries ending in WHERE 1 = 0
	 * return no rows but still carry full column metadata.
	 */
	private void fillSchemaTable(ResultSet rs, SchemaTable schemaTable) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int colCount = md.getColumnCount();
		for (int i = 1; i <= colCount; i++) {
			String columnName = md.getColumnName(i);
			int columnType = md.getColumnType(i);
			String columnTypeName = md.getColumnTypeName(i);
			schemaTable.addColumn(columnName, columnType, columnTypeName);

			// Only DECIMAL and NUMERIC columns get precision and scale recorded.
			if (columnType == Types.DECIMAL || columnType == Types.NUMERIC)
				schemaTable.setPrecisionAndScale(columnName, md.getPrecision(i), md.getScale(i));
		}
	}

	/**
	 * Returns true when a no-row select on the table runs; any exception, not only SQLException,
	 * is reported as VALIDATE_TABLE_WARNING and gives false.
	 */
	private boolean validateSchemaTable(SchemaTable schemaTable) throws SQLException {
		if (this.logMinerObject.getConnection().getStatusPort().getLogger().isDebugEnabled())
			this.logMinerObject.getConnection().getStatusPort().getLogger().debug("Validating table exists schema {} and table {}", schemaTable.getSchema(), schemaTable.getTable());

		try (Statement statement = this.connection.createStatement()) {
			statement.execute("SELECT * FROM " + schemaTable.toString() + " WHERE 1 = 0");
			return true;
		}
		catch(Exception ex) {
			this.logMinerObject.getConnection().getStatusPort().onStatus(LogLevel.WARN, ex, Action.VALIDATE_TABLE_WARNING.toString(),
					STATUS_INFO_TABLE, schemaTable.toString(),
					STATUS_INFO_ERROR, ex.getMessage());
		}
		return false;
	}

	/**
	 * Maps the parser's change-type flags to OPERATION_CODE values; inserts and updates also pull
	 * in the three XML document codes, since XML column data arrives in those separate rows.
	 */
	private String getQueryOperations(LogMinerParser logMinerParser) {
		List<String> operations = new ArrayList<>();

		boolean addXML = false;
		if (logMinerParser.getChangeTypeInsert()) {
			operations.add(OperationType.INSERT.codeAsString());
			addXML = true;
		}
		if (logMinerParser.getChangeTypeUpdate()) {
			operations.add(OperationType.UPDATE.codeAsString());
			addXML = true;
		}
		if (logMinerParser.getChangeTypeDelete())
			operations.add(OperationType.DELETE.codeAsString());
		if (logMinerParser.getChangeTypeUpsert())
			operations.add(OperationType.SELECT_FOR_UPDATE.codeAsString());
		if (logMinerParser.getChangeTypeUnsupported())
			operations.add(OperationType.UNSUPPORTED.codeAsString());
		if (addXML) {
			operations.add(OperationType.XML_DOC_BEGIN.codeAsString());
			operations.add(OperationType.XML_DOC_WRITE.codeAsString());
			operations.add(OperationType.XML_DOC_END.codeAsString());
		}

		// Insert, update and delete enabled give "1,3,2,68,70,71"; no flags give an empty string.
		return String.join(",", operations);
	}

	/**
	 * Opens the connection and reports CONNECTED or CONNECT_ERROR; returns false on failure so
	 * start does nothing more.
	 */
	private boolean createConnection() {
		String databaseURL = this.logMinerObject.getConnection().getDatabaseURL();
		try {
			// Without a full URL one is built from host, port and database name, for example
			// "jdbc:oracle:thin:@dbhost:1521:ORCL".
			if (Util.isEmpty(databaseURL))
				databaseURL = String.format("jdbc:oracle:thin:@%s:%d:%s", this.logMinerObject.getConnection().getDatabaseHost(), this.logMinerObject.getConnection().getDatabasePort(), this.logMinerObject.getConnection().getDatabaseName());

			if (this.logMinerObject.getConnection().getStatusPort().getLogger().isDebugEnabled())
				this.logMinerObject.getConnection().getStatusPort().getLogger().debug("Creating connection using jdbc '{}'", databaseURL);

	    	this.connection = DriverManager.getConnection(databaseURL, this.logMinerObject.getConnection().getDatabaseUser(), this.logMinerObject.getConnection().getDatabasePassword());
	    	// Auto-commit off and read-only on, since the session only reads LogMiner views and
	    	// metadata.
	    	this.connection.setAutoCommit(false);
	    	this.connection.setReadOnly(true);

			this.logMinerObject.getConnection().getStatusPort().onStatus(LogLevel.INFO, Action.CONNECTED.toString(),
					STATUS_INFO_DATABASE_URL, databaseURL);
			return true;
		}
		catch(SQLException e) {
	    	this.logMinerObject.getConnection().getStatusPort().onStatus(LogLevel.ERROR, e, Action.CONNECT_ERROR.toString(),
	    			STATUS_INFO_DATABASE_URL, databaseURL,
	    			STATUS_INFO_ERROR, e.getMessage());
			return false;
		}
	}
	/**
	 * Binds the start and end bounds to the placeholders that setupCDC wrote and calls
	 * START_LOGMNR; the binding order here must match the order the placeholders were added there.
	 */
	private void startLogMiner(LogMinerStartOptions startOptions) throws SQLException {
		if (this.logMinerObject.getConnection().getStatusPort().getLogger().isDebugEnabled())
			this.logMinerObject.getConnection().getStatusPort().getLogger().debug("Trying to start LogMiner with options: {}", startOptions);

		// A start SCN takes priority over a start date, the same priority used when the
		// placeholders were written.
		if (startOptions.getStartSCN() != null)
		    // First parameter is index 1
			this.startLogMnr.setBigDecimal(1, startOptions.getStartSCN());
		else if (startOptions.getStartDate() != null) {
		    String startDate = new SimpleDateFormat(LOG_MINER_START_DATE_FORMAT).format(startOptions.getStartDate().toDate());
		    this.startLogMnr.setString(1, startDate);
			// After a date start the start SCN is set to zero, which queryCDC then takes as its
			// first lower bound, so the first poll is limited only by the mined time range.
			startOptions.setStartSCN(0D);
		}

		// The end bound is always parameter 2 because setupCDC guarantees a start placeholder
		// exists.
		if (startOptions.getEndSCN() != null)
			this.startLogMnr.setBigDecimal(2, startOptions.getEndSCN());
		else if (startOptions.getEndDate() != null) {
    		String endDate = new SimpleDateFormat(LOG_MINER_START_DATE_FORMAT).format(startOptions.getEndDate().toDate());
    		this.startLogMnr.setString(2,  endDate);
		}

		this.startLogMnr.execute();
		if (this.logMinerObject.getConnection().getStatusPort().getLogger().isDebugEnabled())
			this.logMinerObject.getConnection().getStatusPort().getLogger().debug("Started LogMiner with options: {}", startOptions);
	}

	/**
	 * Marks the runtime running and polls on a new thread so start returns at once; any exception
	 * that escapes queryCDC ends the thread after a QUERY_ERROR status.
	 */
	private void startCDCQuery(LogMinerStartOptions startOptions) {
		this.running.set(true);

        this.thread = new Thread(() -> {
		    try {
		    	queryCDC(startOptions);
		    }
		    catch (Exception ex) {
		    	this.logMinerObject.getConnection().getStatusPort().onStatus(LogLevel.ERROR, ex, Action.QUERY_ERROR.toString(),
		    			STATUS_INFO_ERROR, ex.getMessage());
		    }
          });
		this.thread.start();
	}

	/**
	 * Each converter below reads one column by its FieldColumn index and sets the tuple field only
	 * when the column was not SQL NULL, leaving the field as it was otherwise.
	 */
	private void sqlBigDecimalToTupleDouble(Tuple tuple, ResultSet resultSet, FieldColumn fieldColumn) throws SQLException, StreamBaseException {
		BigDecimal value = resultSet.getBigDecimal(fieldColumn.getColumnIndex());
		if (!resultSet.wasNull())
			tuple.setDouble(fieldColumn.getFieldName(), value.doubleValue());
	}

	private void sqlIntToTupleInt(Tuple tuple, ResultSet resultSet, FieldColumn fieldColumn) throws SQLException, StreamBaseException {
		int value = resultSet.getInt(fieldColumn.getColumnIndex());
		if (!resultSet.wasNull())
			tuple.setInt(fieldColumn.getFieldName(), value);
	}

	private void sqlShortToTupleInt(Tuple tuple, ResultSet resultSet, FieldColumn fieldColumn) throws SQLException, StreamBaseException {
		// OPERATION_CODE is read as a short and stored in an int field.
		short value = resultSet.getShort(fieldColumn.getColumnIndex());
		if (!resultSet.wasNull())
			tuple.setInt(fieldColumn.getFieldName(), value);
	}

	private void sqlVarCharToTupleString(Tuple tuple, ResultSet resultSet, FieldColumn fieldColumn) throws SQLException, StreamBaseException {
		String value = resultSet.getString(fieldColumn.getColumnIndex());
		if (!resultSet.wasNull())
			tuple.setString(fieldColumn.getFieldName(), value);
	}

	private void sqlTimestampToTupleTimestamp(Tuple tuple, ResultSet resultSet, FieldColumn fieldColumn) throws SQLException, StreamBaseException {
		// Converted as local time in the JVM's zone; toEpochSecond keeps whole seconds, so a value
		// at 10.750 seconds is stored as 10000 milliseconds past its minute.
		Timestamp value = resultSet.getTimestamp(fieldColumn.getColumnIndex());
		if (!resultSet.wasNull())
			tuple.setTimestamp(fieldColumn.getFieldName(), com.melnodor.sb.Timestamp.msecs(0, value.toLocalDateTime().atZone(ZoneId.systemDefault()).toEpochSecond() * 1000));
	}

	/**
	 * RAW columns such as XID become blob fields wrapping the returned byte array.
	 */
	private void sqlRawToTupleBlob(Tuple tuple, ResultSet resultSet, FieldColumn fieldColumn) throws SQLException, StreamBaseException {
		byte[] value = resultSet.getBytes(fieldColumn.getColumnIndex());
		if (!resultSet.wasNull())
			tuple.setBlobBuffer(fieldColumn.getFieldName(), ByteArrayView.makeView(value));
	}


	/**
	 * Number of consecutive failed polling passes after which queryCDC reports QUERY_MAX_ERRORS
	 * and ends.
	 */
	private int errorsAllowed = 10;
	/**
	 * Polls V$LOGMNR_CONTENTS in passes until stopped: each pass selects rows after lastCommitSCN,
	 * joins continued SQL text, hands each complete statement to every parser that registered its
	 * table, and advances lastCommitSCN from each row's COMMIT_SCN.
	 */
	private void queryCDC(LogMinerStartOptions startOptions) {
		// Exclusive lower bound of the next poll; starts at the configured or defaulted start SCN
		// and only moves forward as committed rows are read.
		BigDecimal lastCommitSCN = startOptions.getStartSCN();
		int errorCount = 0;
		// One lexer, parser, listener and walker are built per thread and reset for each statement
		// instead of being rebuilt per row.
		CaseChangingCharStream streamCase = new CaseChangingCharStream();
		PlSqlLexer lexer = new PlSqlLexer(streamCase);
		CommonTokenStream tokenStream = new CommonTokenStream(lexer);
		PlSqlParser parser = new PlSqlParser(tokenStream);
		SQLListener listener = new SQLListener();
		ParseTreeWalker walker = new ParseTreeWalker();

		// These buffers collect SQL text across rows whose CSF flag is non-zero and are cleared
		// once the last piece has been handled.
		StringBuilder sqlRedo = new StringBuilder();
		StringBuilder sqlUndo = new StringBuilder();
		// Remembers, per table, the XML column named by the last XML_DOC_BEGIN row, so the
		// XML_DOC_WRITE rows that follow know which field to fill.
		Map<SchemaTable, String> xmlWriteFieldName = new HashMap<>();

		// A pass that returns no rows ends at once and the next pass starts without a pause; only
		// failed passes wait a second.
		while(this.running.get()) {
			try {
				// Stored in the field rather than a local so stop can cancel the statement from
				// its own thread.
				this.selectChanges = this.connection.prepareStatement(this.selectString, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				// First parameter starts at 1
				this.selectChanges.setBigDecimal(1, lastCommitSCN);
				// Rows are fetched in batches of the configured fetch size.
				this.selectChanges.setFetchSize(this.logMinerObject.getConnection().getFetchSize());

				try (ResultSet resultSet = this.selectChanges.executeQuery()) {
					while (resultSet.next()) {
						// Checked per row so stop ends a long result set without reading it to the
						// end.
						if (!this.running.get())
							break;
						// Any row read successfully resets the count, so only consecutive failures
						// add up to errorsAllowed.
						errorCount = 0;

						// Remember to concatenate the SQL_REDO for long (greater than 4000 bytes) SQL statements
						sqlRedo.append(resultSet.getString(FieldColumn.FIELD_SQL_REDO.getColumnIndex()));
						sqlUndo.append(resultSet.getString(FieldColumn.FIELD_SQL_UNDO.getColumnIndex()));

						// Ignore statements which create tables that only exist for the session
						if (sqlRedo.indexOf("temporary tables") >= 0) {
							// The row is dropped with its buffers and no parser sees it.
							sqlRedo.setLength(0);
							sqlUndo.setLength(0);
							continue;
						}

						// If Continuation SQL (CSF) is 0 then it is the whole SQL_REDO or the final line of multiple lines
						if (resultSet.getInt(FieldColumn.FIELD_CSF.getColumnIndex()) == 0) {
							// Owner and table decide which parsers receive the statement; a parser
							// that did not register this table returns null and is passed over.
							String schema = resultSet.getString(FieldColumn.FIELD_SEG_OWNER.getColumnIndex());
							String table = resultSet.getString(FieldColumn.FIELD_TABLE.getColumnIndex());

							// Find correct logminer parser for the schema and table
							for (LogMinerParser logMinerParser : this.logMinerObject.getParsers()) {
								try {
									// Every parser that registered the table gets the same
									// statement text, so two parsers on one table each build their
									// own output.
									SchemaTable schemaTable = logMinerParser.getSchemaTable(schema, table);

									if (schemaTable != null) {
										// Without compact updates every statement is sent at once;
										// with them rows merge into the cached tuple until the
										// transaction looks finished.
										boolean outputTuple = !logMinerParser.getCompactUpdates();

										if (logMinerParser.getCompactUpdates()) {
								        	BigDecimal currentSCN = resultSet.getBigDecimal(FieldColumn.FIELD_SCN.getColumnIndex());
								        	BigDecimal startSCN = resultSet.getBigDecimal(FieldColumn.FIELD_START_SCN.getColumnIndex());
								        	BigDecimal commitSCN = resultSet.getBigDecimal(FieldColumn.FIELD_COMMIT_SCN.getColumnIndex());
								        	// The tuple is sent when COMMIT_SCN is at most one
								        	// above this row's SCN, for example SCN 1000 with
								        	// COMMIT_SCN 1001; with SCN 990 it waits, unless
								        	// START_SCN is 1000 or higher, which the next check
								        	// accepts.
								        	outputTuple = commitSCN.subtract(currentSCN).intValue() <= 1;
								        	// It is possible that we didnt capture the commit SCN for a record
								        	// So if the start SCN is close to the commit SCN then we should flush the tuple
								        	if (commitSCN.subtract(startSCN).intValue() <= 1) {
								        		outputTuple = true;
								        	}
										}

										// One cached tuple per table collects rows until it is
										// sent; it is created on first use with the parser's
										// settings.
										CachedCompactTuple cachedCompactTuple = schemaTable.getCachedCompactTuple();
										if (cachedCompactTuple == null) {
											cachedCompactTuple = new CachedCompactTuple(logMinerParser);
											schemaTable.setCachedCompactTuple(cachedCompactTuple);
										}

										if (logMinerParser.getStatusPort().getLogger().isDebugEnabled())
											logMinerParser.getStatusPort().getLogger().debug(String.format("%s-%s\r\nSQL_REDO: %s\r\nSQL_UNDO: %s", schemaTable.getSchema(), schemaTable.getTable(), sqlRedo.toString(), sqlUndo.toString()));

										// Parsing complete SQL_REDO
										Tuple metaTuple = cachedCompactTuple.getMetaTuple();
										// The complete joined statements are stored, not the last
										// piece, so the metadata shows the whole SQL.
										metaTuple.setString(FieldColumn.FIELD_SQL_REDO.getFieldName(), sqlRedo.toString());
										metaTuple.setString(FieldColumn.FIELD_SQL_UNDO.getFieldName(), sqlUndo.toString());

										// Fills all other metadata fields from the current row;
										// NULL columns keep whatever the cached tuple already
										// held.
										assignMetaDataFieldsToTuple(resultSet, metaTuple);
										// The poll bound follows the commit SCN of the latest
										// handled row, so a restarted pass does not select rows
										// already processed.
										if (!metaTuple.isNull(FieldColumn.FIELD_COMMIT_SCN.getFieldName()))
											lastCommitSCN = new BigDecimal(metaTuple.getDouble(FieldColumn.FIELD_COMMIT_SCN.getFieldName()));

										// Read back from the tuple just filled, so it is this
										// row's OPERATION_CODE.
										int operatorCode = metaTuple.getInt(FieldColumn.FIELD_OPERATION_CODE.getFieldName());

										// XML document rows take their own path, and only
										// XML_DOC_WRITE rows go on to output; begin and end rows
										// skip to the next parser.
										if (operatorCode == OperationType.XML_DOC_BEGIN.code || operatorCode == OperationType.XML_DOC_WRITE.code || operatorCode == OperationType.XML_DOC_END.code) {
											// Parse XML Doc data only, only XML Doc writes go on to output
											if (!setRecordXMLData(streamCase, lexer, tokenStream, parser, listener, walker, xmlWriteFieldName, schemaTable, logMinerParser, cachedCompactTuple,
													metaTuple, operatorCode))
												continue;
										}
										else {
											// Parsing SQL data
											setRecordData(streamCase, lexer, tokenStream, parser, listener, walker, logMinerParser, schemaTable, cachedCompactTuple, metaTuple,
													operatorCode);
										}

										// Output tuple and reset cached tuple
										if (outputTuple) {
											// Sends the finished tuple and drops the cache so the
											// next row of this table starts a new one.
											logMinerParser.sendDataOutputAsync(cachedCompactTuple.finalizeTuple());
											schemaTable.setCachedCompactTuple(null);
										}
									}
								}
								catch(StreamBaseException e) {
									// A parse failure is reported for this parser only; the loop
									// goes on with the other parsers and the next row.
									logMinerParser.getStatusPort().onStatus(LogLevel.ERROR, e, Action.PARSE_ERROR.toString(),
											STATUS_INFO_ERROR, e.getMessage());
								}
							}

							// Reset SQL string to start gathering from a new record
							sqlRedo.setLength(0);
							// Cleared after all parsers have seen the statement, so every parser
							// received the same text.
							sqlUndo.setLength(0);
						}
						else {
							// The row is only part of a longer statement; its text stays in the
							// buffers until the row with CSF 0 arrives in the same pass.
							if (this.logMinerObject.getConnection().getStatusPort().getLogger().isDebugEnabled())
								this.logMinerObject.getConnection().getStatusPort().getLogger().debug("Statement incomplete in one result, multiple results required");
						}
					}
				}
			}
			catch(SQLTimeoutException e) {
				// Timeouts and other SQL errors during shutdown are expected from the cancelled
				// statement, so they are counted and reported only while still running.
				if (this.running.get()) {
					this.logMinerObject.getConnection().getStatusPort().onStatus(LogLevel.WARN, e, Action.QUERY_TIMEOUT.toString(),
							STATUS_INFO_ERROR, e.getMessage());
					errorCount++;
				}
			}
			catch(SQLException e) {
				if (this.running.get()) {
					this.logMinerObject.getConnection().getStatusPort().onStatus(LogLevel.ERROR, e, Action.QUERY_ERROR.toString(),
							STATUS_INFO_ERROR, e.getMessage());
					errorCount++;
				}
			}
			finally {
		        // The statement is closed after every pass, including failed ones, before the next
		        // pass prepares a new one.
		        try {
		            if (this.selectChanges != null && !this.selectChanges.isClosed())
		            	this.selectChanges.close();
		        } catch (SQLException e) {
					if (this.running.get()) {
						this.logMinerObject.getConnection().getStatusPort().onStatus(LogLevel.ERROR, e, Action.QUERY_ERROR.toString(),
								STATUS_INFO_ERROR, e.getMessage());
					}
		        }

		        // Any partial statement left at the end of a pass is dropped, so the next pass
		        // starts with empty buffers.
		        sqlRedo.setLength(0);
		        sqlUndo.setLength(0);
			}

			// Too many consecutive errors, stop processing so the operator doesnt continue to report errors
			if (errorCount >= errorsAllowed) {
				this.logMinerObject.getConnection().getStatusPort().onStatus(LogLevel.ERROR, Action.QUERY_MAX_ERRORS.toString(),
						STATUS_INFO_ERROR_COUNT, errorsAllowed + "");
				// With ten failures in a row the thread ends; a new start is needed to poll again.
				return;
			}

    		// If there still was an error then sleep a little before trying again
    		if (errorCount > 0 && this.running.get()) {
    			// One second between failed passes; an interrupt only cuts the wait short.
    			try { Thread.sleep(1000); } catch (InterruptedException e) {/* NoOp */};
    		}
		}

	}

	/**
	 * Handles the three XML document operations; returns true only for XML_DOC_WRITE, telling the
	 * caller the row may be output, and false for begin and end so the caller skips output.
	 */
	private boolean setRecordXMLData(CaseChangingCharStream streamCase, PlSqlLexer lexer, CommonTokenStream tokenStream, PlSqlParser parser, SQLListener listener, ParseTreeWalker walker,
			Map<SchemaTable, String> xmlWriteFieldName, SchemaTable schemaTable, LogMinerParser logMinerParser, CachedCompactTuple cachedCompactTuple, Tuple metaTuple, int operatorCode)
			throws TupleException, NullValueException {
		// Parsing XML Doc Begin and extracting column name
		if (operatorCode == OperationType.XML_DOC_BEGIN.code) {
			// The begin row's SQL_REDO is matched with the parser's XML begin pattern; group 1 is
			// taken as a select statement that names the XML column.
			Matcher xmlBeginMatcher = logMinerParser.getXmlDocBeginPattern().matcher(metaTuple.getString(FieldColumn.FIELD_SQL_REDO.getFieldName()));
			if (xmlBeginMatcher.find()) {
				String xmlSelectStatement = xmlBeginMatcher.group(1);
				if (this.logMinerObject.getConnection().getStatusPort().getLogger().isDebugEnabled())
					this.logMinerObject.getConnection().getStatusPort().getLogger().debug("XML Doc Start select statement: {}", xmlSelectStatement);

				// Resets the shared lexer and parser onto the extracted text and parses it as a
				// select statement.
				streamCase.reset(CharStreams.fromString(xmlSelectStatement), true);
				lexer.setInputStream(streamCase);
				tokenStream.setTokenSource(lexer);
				parser.reset();
				parser.setTokenStream(tokenStream);

				listener.reset();
				walker.walk(listener, parser.select_statement());

			    for (Entry<String, String> entry : listener.getColumnNameAndValues().entrySet()) {
					if (this.logMinerObject.getConnection().getStatusPort().getLogger().isDebugEnabled())
						this.logMinerObject.getConnection().getStatusPort().getLogger().debug("XML Doc Start Column '{}'", entry.getKey());
					// Each column the listener found is stored for this table, so with several the
					// last one read is the one kept.
					xmlWriteFieldName.put(schemaTable, entry.getKey());
			    }
			}
			else {
				if (this.logMinerObject.getConnection().getStatusPort().getLogger().isDebugEnabled())
					this.logMinerObject.getConnection().getStatusPort().getLogger().debug("XML Doc Start could not find regex pattern '{}' in '{}'", logMinerParser.getXmlDocBeginRegex(), metaTuple.getString(FieldColumn.FIELD_SQL_REDO.getFieldName()));
			}
		}
		// Parsing XML Data Value and outputting
		else if (operatorCode == OperationType.XML_DOC_WRITE.code) {
			// A write row before any begin row for the same table has no field name and is only
			// logged.
			String xmlField = xmlWriteFieldName.get(schemaTable);

			if (xmlField != null) {
				Matcher xmlMatcher = logMinerParser.getXmlPattern().matcher(metaTuple.getString(FieldColumn.FIELD_SQL_REDO.getFieldName()));
				if (xmlMatcher.find()) {
					if (this.logMinerObject.getConnection().getStatusPort().getLogger().isDebugEnabled())
						this.logMinerObject.getConnection().getStatusPort().getLogger().debug("XML Write data {}", xmlMatcher.group(1));

					String xmlValue = xmlMatcher.group(1);
					// The value is group 1 of the parser's XML pattern on SQL_REDO; a match with
					// an unset group leaves the record untouched.
					if (xmlValue != null) {
						// Generic records get the column name and value as strings; typed records
						// get the value only when the user schema has a field of that name.
						if (logMinerParser.isGenericSchema()) {
							Tuple record = cachedCompactTuple.getRecordTuple();
							record.setString(FIELD_COLUMN, xmlField);
							record.setString(FIELD_VALUE, xmlMatcher.group(1));
						}
						else {
							Tuple record = cachedCompactTuple.getRecordTuple();

							if (record.getSchema().hasField(xmlField))
								record.setField(xmlField, xmlMatcher.group(1));
						}
					}
				}
				else {
					if (this.logMinerObject.getConnection().getStatusPort().getLogger().isDebugEnabled())
						this.logMinerObject.getConnection().getStatusPort().getLogger().debug("XML Write could not find regex pattern '{}' in '{}'", logMinerParser.getXmlRegex(), metaTuple.getString(FieldColumn.FIELD_SQL_REDO.getFieldName()));
				}
			}
			else {
				if (this.logMinerObject.getConnection().getStatusPort().getLogger().isDebugEnabled())
					this.logMinerObject.getConnection().getStatusPort().getLogger().debug("XML Write could not find xml field name for schema '{}' table '{}' for: {}", schemaTable.getSchema(), schemaTable.getTable(), metaTuple.getString(FieldColumn.FIELD_SQL_REDO.getFieldName()));
			}

			// Returned even when no value was written, so the caller may still send the cached
			// tuple.
			return true;
		}
		else if (operatorCode == OperationType.XML_DOC_END.code) {
			// The end row clears the table's XML column, so later write rows are ignored until a
			// new begin row.
			xmlWriteFieldName.remove(schemaTable);
		}
		return false;
	}

	/**
	 * Parses one statement with the shared ANTLR objects and copies each parsed column value into
	 * the cached record tuple, reporting values the tuple refuses as PARSE_FIELD_ERROR warnings.
	 */
	private void setRecordData(CaseChangingCharStream streamCase, PlSqlLexer lexer, CommonTokenStream tokenStream, PlSqlParser parser, SQLListener listener, ParseTreeWalker walker,
			LogMinerParser logMinerParser, SchemaTable schemaTable, CachedCompactTuple cachedCompactTuple, Tuple metaTuple, int operatorCode) throws StreamBaseException {
		// Deletes are parsed from SQL_UNDO, the statement that would restore the removed row and
		// so names its column values; all other operations use SQL_REDO.
		streamCase.reset(CharStreams.fromString(metaTuple.getString(operatorCode == OperationType.DELETE.code ? FieldColumn.FIELD_SQL_UNDO.getFieldName() : FieldColumn.FIELD_SQL_REDO.getFieldName())), true);
		lexer.setInputStream(streamCase);
		tokenStream.setTokenSource(lexer);
		parser.reset();
		parser.setTokenStream(tokenStream);

		listener.reset();
		// The listener is told which columns the table has, taken from the metadata loaded at
		// setup.
		listener.setExpectedColumnNames(schemaTable.getExpectedColumns());
		walker.walk(listener, parser.statement());

		// Generic schemas store every parsed column; typed schemas store only columns the user
		// schema declares and ignore the rest.
		if (logMinerParser.isGenericSchema()) {
			for (Entry<String, String> entry : listener.getColumnNameAndValues().entrySet()) {
		    	convertEntryDateAndTimestampValue(schemaTable, logMinerParser, entry);
				String colTypeName = schemaTable.getColumnTypeName(entry.getKey());
				// Each entry fetches the record tuple again and sets Column before Value; a null
				// value leaves Value unset.
				Tuple record = cachedCompactTuple.getRecordTuple();
				record.setString(FIELD_COLUMN, entry.getKey());

				if (entry.getValue() != null) {
					try {
						record.setString(FIELD_VALUE, entry.getValue());
					}
					catch(TupleException e) {
						logMinerParser.getStatusPort().onStatus(LogLevel.WARN, Action.PARSE_FIELD_ERROR.toString(),
								"Field", entry.getKey(),
								"DB Type", colTypeName,
								"StreamBase Type", record.getSchema().getField(entry.getKey()).getCompleteDataType().toHumanString(),
								"Value", entry.getValue(),
								"MetaTuple", TupleJSONUtil.toJSONMapString(metaTuple));
					}
				}
			}
		}
		else {
			Tuple record = cachedCompactTuple.getRecordTuple();

			for (Entry<String, String> entry : listener.getColumnNameAndValues().entrySet()) {
		    	convertEntryDateAndTimestampValue(schemaTable, logMinerParser, entry);
				String colTypeName = schemaTable.getColumnTypeName(entry.getKey());

				// Null values and columns missing from the user schema are skipped; setField
				// converts the string to the field's declared type.
				if (entry.getValue() != null && record.getSchema().hasField(entry.getKey())) {
					try {
						record.setField(entry.getKey(), entry.getValue());
					}
					catch(TupleException e) {
						logMinerParser.getStatusPort().onStatus(LogLevel.WARN, Action.PARSE_FIELD_ERROR.toString(),
								"Field", entry.getKey(),
								"DB Type", colTypeName,
								"StreamBase Type", record.getSchema().getField(entry.getKey()).getCompleteDataType().toHumanString(),
								"Value", entry.getValue(),
								"MetaTuple", TupleJSONUtil.toJSONMapString(metaTuple));
					}
				}
			}
		}
	}

	/**
	 * Rewrites a DATE or TIMESTAMP value in place with group 1 of the parser's date or timestamp
	 * pattern; values that do not match, and all other types, are left as they are.
	 */
	private void convertEntryDateAndTimestampValue(SchemaTable schemaTable, LogMinerParser logMinerParser, Entry<String, String> entry) {
		String colTypeName = schemaTable.getColumnTypeName(entry.getKey());
		// DATE must match exactly while TIMESTAMP only needs to be the prefix, so TIMESTAMP(6)
		// WITH TIME ZONE takes the timestamp pattern.
		if (colTypeName.equals(COL_TYPE_BY_NAME_DATE) || colTypeName.startsWith(COL_TYPE_BY_NAME_TIMESTAMP)) {
			if (this.logMinerObject.getConnection().getStatusPort().getLogger().isDebugEnabled())
				this.logMinerObject.getConnection().getStatusPort().getLogger().debug("Converting time/date field {} with column type {} and value {}", entry.getKey(), colTypeName, entry.getValue() == null ? "null" : entry.getValue());
			if (entry.getValue() != null) {
				if (colTypeName.equals(COL_TYPE_BY_NAME_DATE)) {
					String value = entry.getValue();
					Matcher m = logMinerParser.getDatePattern().matcher(value);
					// find() searches anywhere in the value, so the pattern can pick the literal
					// out of a wrapping such as a conversion function call.
					if (m.find())
						entry.setValue(m.group(1));
				}
				else if (colTypeName.startsWith(COL_TYPE_BY_NAME_TIMESTAMP)) {
					String value = entry.getValue();
					Matcher m = logMinerParser.getTimestampPattern().matcher(value);
					if (m.find())
						entry.setValue(m.group(1));
				}
			}
		}
	}

	/**
	 * Copies every LogMiner column except SQL_REDO and SQL_UNDO into the metadata tuple, each with
	 * the converter that fits its FieldColumn type; the two SQL fields are set by the caller from
	 * the joined buffers.
	 */
	private void assignMetaDataFieldsToTuple(ResultSet resultSet, Tuple metaTuple) throws SQLException, StreamBaseException {
		sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_SCN);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_START_SCN);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_COMMIT_SCN);
    	// Timestamps go through the system-zone conversion, keeping whole seconds only.
    	sqlTimestampToTupleTimestamp(metaTuple, resultSet, FieldColumn.FIELD_TIMESTAMP);
    	sqlTimestampToTupleTimestamp(metaTuple, resultSet, FieldColumn.FIELD_START_TIMESTAMP);
    	sqlTimestampToTupleTimestamp(metaTuple, resultSet, FieldColumn.FIELD_COMMIT_TIMESTAMP);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_XIDUSN);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_XIDSLT);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_XIDSQN);
    	sqlRawToTupleBlob(metaTuple, resultSet, FieldColumn.FIELD_XID);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_PXIDUSN);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_PXIDSLT);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_PXIDSQN);
    	sqlRawToTupleBlob(metaTuple, resultSet, FieldColumn.FIELD_PXID);
    	sqlVarCharToTupleString(metaTuple, resultSet, FieldColumn.FIELD_TX_NAME);
    	sqlVarCharToTupleString(metaTuple, resultSet, FieldColumn.FIELD_OPERATION);
    	// OPERATION_CODE is the field queryCDC reads right after this method to choose the parse
    	// path.
    	sqlShortToTupleInt(metaTuple, resultSet, FieldColumn.FIELD_OPERATION_CODE);
    	sqlIntToTupleInt(metaTuple, resultSet, FieldColumn.FIELD_ROLLBACK);
    	sqlVarCharToTupleString(metaTuple, resultSet, FieldColumn.FIELD_SEG_OWNER);
    	sqlVarCharToTupleString(metaTuple, resultSet, FieldColumn.FIELD_SEG_NAME);
    	sqlVarCharToTupleString(metaTuple, resultSet, FieldColumn.FIELD_TABLE);
    	sqlIntToTupleInt(metaTuple, resultSet, FieldColumn.FIELD_SEG_TYPE);
    	sqlVarCharToTupleString(metaTuple, resultSet, FieldColumn.FIELD_SEG_TYPE_NAME);
    	sqlVarCharToTupleString(metaTuple, resultSet, FieldColumn.FIELD_TABLE_SPACE);
    	sqlVarCharToTupleString(metaTuple, resultSet, FieldColumn.FIELD_ROW_ID);
    	sqlVarCharToTupleString(metaTuple, resultSet, FieldColumn.FIELD_USERNAME);
    	sqlVarCharToTupleString(metaTuple, resultSet, FieldColumn.FIELD_OS_USERNAME);
    	sqlVarCharToTupleString(metaTuple, resultSet, FieldColumn.FIELD_MACHINE_NAME);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_AUDIT_SESSIONID);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_SESSION_NUMBER);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_SERIAL_NUMBER);
    	sqlVarCharToTupleString(metaTuple, resultSet, FieldColumn.FIELD_SESSION_INFO);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_THREAD_NUMBER);
    	sqlIntToTupleInt(metaTuple, resultSet, FieldColumn.FIELD_SEQUENCE_NUMBER);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_RBASQN);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_RBABLK);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_RBABYTE);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_UBAFIL);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_UBABLK);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_UBAREC);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_UBASQN);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_ABS_FILE_NUMBER);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_REL_FILE_NUMBER);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_DATA_BLK_NUMBER);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_DATA_OBJ_NUMBER);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_DATA_OBJV_NUMBER);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_DATA_OBJD_NUMBER);
    	sqlVarCharToTupleString(metaTuple, resultSet, FieldColumn.FIELD_RS_ID);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_SSN);
    	sqlIntToTupleInt(metaTuple, resultSet, FieldColumn.FIELD_CSF);
    	sqlVarCharToTupleString(metaTuple, resultSet, FieldColumn.FIELD_INFO);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_STATUS);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_REDO_VALUE);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_UNDO_VALUE);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_SAFE_RESUME_SCN);
    	sqlRawToTupleBlob(metaTuple, resultSet, FieldColumn.FIELD_OBJECT_ID);
    	sqlVarCharToTupleString(metaTuple, resultSet, FieldColumn.FIELD_EDITION_NAME);
    	sqlVarCharToTupleString(metaTuple, resultSet, FieldColumn.FIELD_CLIENT_ID);
    	sqlVarCharToTupleString(metaTuple, resultSet, FieldColumn.FIELD_SRC_CON_NAME);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_SRC_CON_ID);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_SRC_CON_UID);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_SRC_CON_DBID);
    	sqlRawToTupleBlob(metaTuple, resultSet, FieldColumn.FIELD_SRC_CON_GUID);
    	sqlBigDecimalToTupleDouble(metaTuple, resultSet, FieldColumn.FIELD_CON_ID);
	}

	/**
	 * Does nothing unless polling is running; otherwise clears the flag, runs the shutdown steps
	 * on a helper thread waited on for at most two seconds, and reports STOPPED whether or not
	 * that thread has finished.
	 */
	public void stop() {
		if (!this.running.get())
			return;

		// Cleared first so the polling loop stops at its next check and skips reporting the errors
		// the cancel below causes.
		this.running.set(false);

		// If the SELECT statement does not close within a short time then stop waiting for it
        Thread shutdownThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
			   		// Cancelling frees a polling thread blocked in executeQuery before LogMiner is
			   		// ended and the connection closed.
			   		if (LogMinerRuntime.this.selectChanges != null && !LogMinerRuntime.this.selectChanges.isClosed()) {
						// Cancel and close the SELECT statement
			        	LogMinerRuntime.this.selectChanges.cancel();
			        	LogMinerRuntime.this.selectChanges.close();
			   		}

		        	// A failed END_LOGMNR is reported but does not prevent the connection from
		        	// being closed.
		        	try {
						// Stop LOGMNR
						LogMinerRuntime.this.endLogMnr.execute();
		        	}
		        	catch(SQLException e) {
						LogMinerRuntime.this.logMinerObject.getConnection().getStatusPort().onStatus(LogLevel.ERROR, e, Action.STOP_ERROR.toString(),
								STATUS_INFO_ERROR, e.getMessage());
		        	}

		        	// Close DB connection
	                if (LogMinerRuntime.this.connection != null) {
	                	// Closing the connection also ends any statement still open on it.
	                	try {
	                		LogMinerRuntime.this.connection.close();
	                	}
			        	catch(SQLException e) {
							LogMinerRuntime.this.logMinerObject.getConnection().getStatusPort().onStatus(LogLevel.ERROR, e, Action.STOP_ERROR.toString(),
									STATUS_INFO_ERROR, e.getMessage());
			        	}
	                }

		        	// Wait for CDC thread to end
		    		try {
						// Waits at most one second for the polling thread; it may still be running
						// when this returns.
						LogMinerRuntime.this.thread.join(1 * 1000);
					} catch (InterruptedException e) {
						// NoOp
					}
				}
		        catch(SQLException e) {
					LogMinerRuntime.this.logMinerObject.getConnection().getStatusPort().onStatus(LogLevel.ERROR, e, Action.STOP_ERROR.toString(),
							STATUS_INFO_ERROR, e.getMessage());
		        }
		        }
		      });
		shutdownThread.start();

		try {
			// Bounds the time stop blocks its caller to two seconds even if the database does not
			// answer the cancel or close.
			shutdownThread.join(2 * 1000);
		} catch (InterruptedException e1) {
			// NoOp
		}

		// Sent after the bounded wait, so a slow shutdown may still be in progress when STOPPED is
		// reported.
		this.logMinerObject.getConnection().getStatusPort().onStatus(LogLevel.INFO, Action.STOPPED.toString());
	}
}
