// Stand-in for an Oracle database with LogMiner, for the tests: an H2 database (in memory) holding V$DATABASE,
// GV$DATABASE, the redo the tests write (LOGMNR_REDO), the view V$LOGMNR_CONTENTS (the redo inside the session's
// mining window) and DBMS_LOGMNR.START_LOGMNR / END_LOGMNR as Java procedures that open and close that window.
// The code reaches it through the JDBC URL jdbc:oracle-standin:<name>; the driver hands the statements to H2 after
// turning the Oracle forms H2 lacks into H2's: ALTER SESSION SET p = v into a session variable, a PL/SQL block
// calling a procedure with named arguments into a CALL with positional ones, and names ending in '#' into quoted
// names. As continuous mining does, a query of V$LOGMNR_CONTENTS that finds no redo waits a little for some.
package com.melnodor.sb.adapter.cdc.oracle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OracleStandIn implements Driver {
    static final String PREFIX = "jdbc:oracle-standin:";

    /** Columns of V$LOGMNR_CONTENTS. */
    static final String COLUMNS = "SCN NUMERIC(38), START_SCN NUMERIC(38), COMMIT_SCN NUMERIC(38), \"TIMESTAMP\" TIMESTAMP, "
            + "START_TIMESTAMP TIMESTAMP, COMMIT_TIMESTAMP TIMESTAMP, XIDUSN NUMERIC(38), XIDSLT NUMERIC(38), XIDSQN NUMERIC(38), "
            + "XID VARBINARY(8), PXIDUSN NUMERIC(38), PXIDSLT NUMERIC(38), PXIDSQN NUMERIC(38), PXID VARBINARY(8), "
            + "TX_NAME VARCHAR(256), OPERATION VARCHAR(32), OPERATION_CODE SMALLINT, \"ROLLBACK\" INT, SEG_OWNER VARCHAR(128), "
            + "SEG_NAME VARCHAR(256), TABLE_NAME VARCHAR(128), SEG_TYPE INT, SEG_TYPE_NAME VARCHAR(32), TABLE_SPACE VARCHAR(32), "
            + "ROW_ID VARCHAR(18), USERNAME VARCHAR(128), OS_USERNAME VARCHAR(4000), MACHINE_NAME VARCHAR(4000), "
            + "AUDIT_SESSIONID NUMERIC(38), \"SESSION#\" NUMERIC(38), \"SERIAL#\" NUMERIC(38), SESSION_INFO VARCHAR(4000), "
            + "\"THREAD#\" NUMERIC(38), \"SEQUENCE#\" INT, RBASQN NUMERIC(38), RBABLK NUMERIC(38), RBABYTE NUMERIC(38), "
            + "UBAFIL NUMERIC(38), UBABLK NUMERIC(38), UBAREC NUMERIC(38), UBASQN NUMERIC(38), \"ABS_FILE#\" NUMERIC(38), "
            + "\"REL_FILE#\" NUMERIC(38), \"DATA_BLK#\" NUMERIC(38), \"DATA_OBJ#\" NUMERIC(38), \"DATA_OBJV#\" NUMERIC(38), "
            + "\"DATA_OBJD#\" NUMERIC(38), SQL_REDO VARCHAR(4000), SQL_UNDO VARCHAR(4000), RS_ID VARCHAR(32), SSN NUMERIC(38), "
            + "CSF INT, INFO VARCHAR(32), STATUS NUMERIC(38), REDO_VALUE NUMERIC(38), UNDO_VALUE NUMERIC(38), "
            + "SAFE_RESUME_SCN NUMERIC(38), OBJECT_ID VARBINARY(16), EDITION_NAME VARCHAR(128), CLIENT_ID VARCHAR(64), "
            + "SRC_CON_NAME VARCHAR(128), SRC_CON_ID NUMERIC(38), SRC_CON_UID NUMERIC(38), SRC_CON_DBID NUMERIC(38), "
            + "SRC_CON_GUID VARBINARY(16), CON_ID NUMERIC(38)";

    /** Parameters of the procedures, in declaration order, for calls with named arguments. */
    private static final List<String> START_LOGMNR_PARAMETERS = Arrays.asList("STARTSCN", "ENDSCN", "STARTTIME", "ENDTIME",
            "DICTFILENAME", "OPTIONS");

    private static final Pattern ALTER_SESSION = Pattern.compile("\\s*ALTER\\s+SESSION\\s+SET\\s+(\\w+)\\s*=\\s*(.*?)\\s*",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern PLSQL_CALL = Pattern.compile("\\s*BEGIN\\s+([\\w.$]+)\\s*(?:\\((.*)\\))?\\s*;\\s*END\\s*;\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern HASH_NAME = Pattern.compile("(?<![\"\\w])([A-Za-z][\\w$]*#)");
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss")
            .withResolverStyle(ResolverStyle.STRICT);

    static {
        try {
            DriverManager.registerDriver(new OracleStandIn());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The H2 URL of the stand-in database called name. */
    static String h2Url(String name) {
        return "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
    }

    /** Creates the LogMiner catalog in the database c is connected to; cdb says whether it is a container database. */
    static void install(Connection c, boolean cdb, long currentScn) throws SQLException {
        String self = OracleStandIn.class.getName();
        try (Statement st = c.createStatement()) {
            st.execute("CREATE TABLE \"V$DATABASE\" (CDB VARCHAR(3))");
            st.execute("INSERT INTO \"V$DATABASE\" VALUES ('" + (cdb ? "YES" : "NO") + "')");
            st.execute("CREATE TABLE \"GV$DATABASE\" (CURRENT_SCN NUMERIC(38))");
            st.execute("INSERT INTO \"GV$DATABASE\" VALUES (" + currentScn + ")");
            st.execute("CREATE TABLE LOGMNR_REDO (" + COLUMNS + ")");
            st.execute("CREATE VIEW \"V$LOGMNR_CONTENTS\" AS SELECT * FROM LOGMNR_REDO WHERE @LOGMNR_ACTIVE = 1"
                    + " AND (@LOGMNR_STARTSCN IS NULL OR SCN >= @LOGMNR_STARTSCN) AND (@LOGMNR_ENDSCN IS NULL OR SCN <= @LOGMNR_ENDSCN)"
                    + " AND (@LOGMNR_STARTTIME IS NULL OR \"TIMESTAMP\" >= @LOGMNR_STARTTIME)"
                    + " AND (@LOGMNR_ENDTIME IS NULL OR \"TIMESTAMP\" <= @LOGMNR_ENDTIME) ORDER BY SCN, CSF DESC");
            st.execute("CREATE SCHEMA DBMS_LOGMNR");
            st.execute("CREATE CONSTANT DBMS_LOGMNR.COMMITTED_DATA_ONLY VALUE 2");
            st.execute("CREATE CONSTANT DBMS_LOGMNR.SKIP_CORRUPTION VALUE 4");
            st.execute("CREATE CONSTANT DBMS_LOGMNR.DICT_FROM_ONLINE_CATALOG VALUE 16");
            st.execute("CREATE CONSTANT DBMS_LOGMNR.NO_SQL_DELIMITER VALUE 64");
            st.execute("CREATE CONSTANT DBMS_LOGMNR.CONTINUOUS_MINE VALUE 1024");
            st.execute("CREATE ALIAS DBMS_LOGMNR.START_LOGMNR FOR '" + self + ".startLogMnr'");
            st.execute("CREATE ALIAS DBMS_LOGMNR.END_LOGMNR FOR '" + self + ".endLogMnr'");
        }
    }

    /** DBMS_LOGMNR.START_LOGMNR: opens the session's mining window, by SCN or by time (text in NLS_DATE_FORMAT). */
    public static void startLogMnr(Connection c, BigDecimal startScn, BigDecimal endScn, String startTime, String endTime,
            String dictFileName, Integer options) throws SQLException {
        if (startScn == null && startTime == null) {
            throw new SQLException("ORA-01291: missing log file");
        }
        try (PreparedStatement ps = c.prepareStatement("SET @LOGMNR_STARTSCN = ?")) {
            ps.setBigDecimal(1, startScn);
            ps.execute();
        }
        try (PreparedStatement ps = c.prepareStatement("SET @LOGMNR_ENDSCN = ?")) {
            ps.setBigDecimal(1, endScn);
            ps.execute();
        }
        try (PreparedStatement ps = c.prepareStatement("SET @LOGMNR_STARTTIME = ?")) {
            ps.setTimestamp(1, toDate(startTime));
            ps.execute();
        }
        try (PreparedStatement ps = c.prepareStatement("SET @LOGMNR_ENDTIME = ?")) {
            ps.setTimestamp(1, toDate(endTime));
            ps.execute();
        }
        try (Statement st = c.createStatement()) {
            st.execute("SET @LOGMNR_ACTIVE = 1");
        }
    }

    /** DBMS_LOGMNR.END_LOGMNR: closes the session's mining window. */
    public static void endLogMnr(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT @LOGMNR_ACTIVE");
            if (!rs.next() || rs.getInt(1) != 1) {
                throw new SQLException("ORA-01307: no LogMiner session is currently active");
            }
            st.execute("SET @LOGMNR_ACTIVE = 0");
        }
    }

    private static Timestamp toDate(String text) throws SQLException {
        try {
            return text == null ? null : Timestamp.valueOf(LocalDateTime.parse(text, DATE_FORMAT));
        } catch (DateTimeParseException e) {
            throw new SQLException("ORA-01861: literal does not match format string: " + text, e);
        }
    }

    /** The statement in the form H2 takes. */
    static String toH2(String sql) {
        Matcher m = ALTER_SESSION.matcher(sql);
        if (m.matches()) {
            String value = m.group(2).startsWith("'") ? m.group(2) : "'" + m.group(2) + "'";
            return "SET @" + m.group(1).toUpperCase() + " = " + value;
        }
        m = PLSQL_CALL.matcher(sql);
        if (m.matches()) {
            return "CALL " + m.group(1) + "(" + positionalArguments(m.group(2)) + ")";
        }
        return HASH_NAME.matcher(sql).replaceAll(r -> "\"" + r.group(1).toUpperCase() + "\"");
    }

    /** Named arguments (NAME => value, ...) as the positional list of START_LOGMNR; no arguments stay none. */
    private static String positionalArguments(String named) {
        if (named == null || named.trim().isEmpty()) {
            return "";
        }
        String[] values = new String[START_LOGMNR_PARAMETERS.size()];
        Arrays.fill(values, "NULL");
        for (String argument : named.split(",")) {
            String[] nameValue = argument.split("=>", 2);
            values[START_LOGMNR_PARAMETERS.indexOf(nameValue[0].trim().toUpperCase())] = nameValue[1].trim();
        }
        return String.join(", ", values);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection h2 = DriverManager.getConnection(h2Url(url.substring(PREFIX.length())), info);
        return (Connection) proxy(Connection.class, h2, null);
    }

    /**
     * The object with its SQL-taking methods handed the H2 form; statements it makes are wrapped too, and a query of
     * V$LOGMNR_CONTENTS with no rows is run again after a short wait.
     */
    private static Object proxy(Class<?> type, Object target, String preparedSql) {
        return Proxy.newProxyInstance(OracleStandIn.class.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> {
            String sql = preparedSql;
            if (args != null && args.length > 0 && args[0] instanceof String) {
                sql = toH2((String) args[0]);
                args[0] = sql;
            }
            Object result = invoke(method, target, args);
            if (result instanceof PreparedStatement) {
                return proxy(method.getReturnType(), result, sql);
            }
            if (result instanceof Statement) {
                return proxy(Statement.class, result, null);
            }
            if (result instanceof ResultSet && sql != null && sql.contains("V$LOGMNR_CONTENTS")
                    && !((ResultSet) result).isBeforeFirst()) {
                ((ResultSet) result).close();
                Thread.sleep(100);
                result = invoke(method, target, args);
            }
            return result;
        });
    }

    private static Object invoke(java.lang.reflect.Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger(OracleStandIn.class.getName());
    }
}
