// Stand-in for the Oracle and SQL Server databases of the tests: an H2 database (in memory) in the vendor's
// compatibility mode, reached through the JDBC URL jdbc:cdc-standin:<Oracle|MSSQLServer>:<name>; the driver hands the
// statements to H2 with named arguments (@name=?) turned into positional ones and a call without arguments given its
// empty parentheses, and a binary column read as a string gives its bytes in hex, as the vendors' drivers do.
// For SQL Server, install() adds change data capture: sys.databases and sys.tables (the CDC flags), the procedures
// sys.sp_cdc_enable_db, sys.sp_cdc_enable_table and sys.sp_cdc_get_captured_columns, the functions
// sys.fn_cdc_get_max_lsn, sys.fn_cdc_increment_lsn and sys.fn_cdc_map_time_to_lsn, and per capture instance a change
// table cdc.<instance>_CT filled by a trigger on the source table (as SQL Server's capture job fills it from the log)
// and its function cdc.fn_cdc_get_all_changes_<instance>. LSNs are 10-byte numbers, one per committed change;
// cdc.lsn_time_mapping gives each its commit time.
package com.melnodor.sb.adapter.cdc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.h2.api.Trigger;

public final class CdcStandIn implements Driver {
    static final String PREFIX = "jdbc:cdc-standin:";

    static {
        try {
            DriverManager.registerDriver(new CdcStandIn());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The H2 URL of the stand-in database modeAndName (mode:name). */
    static String h2Url(String modeAndName) {
        String[] m = modeAndName.split(":", 2);
        return "jdbc:h2:mem:" + m[1] + ";MODE=" + m[0] + ";DB_CLOSE_DELAY=-1";
    }

    /** Creates SQL Server's CDC catalog for the database dbName in the database c is connected to. */
    static void install(Connection c, String dbName) throws SQLException {
        String self = CdcStandIn.class.getName();
        try (Statement st = c.createStatement()) {
            st.execute("CREATE SCHEMA sys");
            st.execute("CREATE SCHEMA cdc");
            st.execute("CREATE TABLE sys.databases (name VARCHAR(128), is_cdc_enabled BOOLEAN)");
            st.execute("INSERT INTO sys.databases VALUES ('" + dbName + "', FALSE)");
            st.execute("CREATE TABLE sys.tables (name VARCHAR(128), is_tracked_by_cdc BOOLEAN)");
            st.execute("CREATE TABLE cdc.change_tables (capture_instance VARCHAR(128), source_name VARCHAR(128))");
            st.execute("CREATE TABLE cdc.lsn_time_mapping (start_lsn VARBINARY(10), tran_end_time TIMESTAMP)");
            st.execute("CREATE SEQUENCE cdc.lsn_sequence");
            for (String f : new String[] { "sp_cdc_enable_db", "sp_cdc_enable_table", "sp_cdc_get_captured_columns", "fn_cdc_get_max_lsn",
                    "fn_cdc_increment_lsn", "fn_cdc_map_time_to_lsn" }) {
                st.execute("CREATE ALIAS sys." + f + " FOR '" + self + "." + f + "'");
            }
        }
    }

    /** Enables CDC for the current database. */
    public static void sp_cdc_enable_db(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            st.execute("UPDATE sys.databases SET is_cdc_enabled = TRUE");
        }
    }

    /** Enables CDC for the table: its change table, the trigger capturing into it and the changes function. */
    public static void sp_cdc_enable_table(Connection c, String schema, String table, String instance, String role) throws SQLException {
        if (!isDbEnabled(c)) {
            throw new SQLException("Database is not enabled for Change Data Capture. Ensure that the database is enabled for CDC.");
        }
        StringBuilder columns = new StringBuilder();
        for (String[] column : columns(c, schema, table)) {
            columns.append(", \"").append(column[0]).append("\" ").append(column[1]);
        }
        try (Statement st = c.createStatement()) {
            st.execute("CREATE TABLE cdc.\"" + instance + "_CT\" (__$start_lsn VARBINARY(10), __$seqval VARBINARY(10), "
                    + "__$operation INT, __$update_mask VARBINARY(128)" + columns + ")");
            st.execute("CREATE TRIGGER " + schema + ".\"" + instance + "\" AFTER INSERT, UPDATE, DELETE ON " + schema + "." + table
                    + " FOR EACH ROW CALL '" + Capture.class.getName() + "'");
            st.execute("CREATE ALIAS cdc.fn_cdc_get_all_changes_" + instance + " FOR '" + CdcStandIn.class.getName() + ".allChanges'");
        }
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO cdc.change_tables VALUES (?, ?)")) {
            ps.setString(1, instance);
            ps.setString(2, table);
            ps.execute();
        }
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO sys.tables VALUES (?, TRUE)")) {
            ps.setString(1, table);
            ps.execute();
        }
    }

    private static boolean isDbEnabled(Connection c) throws SQLException {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM sys.databases WHERE is_cdc_enabled")) {
            return rs.next() && rs.getInt(1) > 0;
        }
    }

    private static List<String[]> columns(Connection c, String schema, String table) throws SQLException {
        List<String[]> ret = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT COLUMN_NAME, DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS "
                + "WHERE UPPER(TABLE_SCHEMA) = UPPER(?) AND UPPER(TABLE_NAME) = UPPER(?) ORDER BY ORDINAL_POSITION")) {
            ps.setString(1, schema);
            ps.setString(2, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ret.add(new String[] { rs.getString(1), rs.getString(2) });
                }
            }
        }
        return ret;
    }

    /** The captured columns of the capture instance, one row each (column_name, ...). */
    public static ResultSet sp_cdc_get_captured_columns(Connection c, String instance) throws SQLException {
        PreparedStatement ps = c.prepareStatement("SELECT COLUMN_NAME AS \"column_name\", ORDINAL_POSITION AS \"column_ordinal\" "
                + "FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'CDC' AND TABLE_NAME = ? AND COLUMN_NAME NOT LIKE '\\_\\_$%' "
                + "ORDER BY ORDINAL_POSITION");
        ps.setString(1, instance + "_CT");
        return ps.executeQuery();
    }

    public static byte[] fn_cdc_get_max_lsn(Connection c) throws SQLException {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT MAX(start_lsn) FROM cdc.lsn_time_mapping")) {
            rs.next();
            return rs.getBytes(1);
        }
    }

    public static byte[] fn_cdc_increment_lsn(byte[] lsn) {
        return lsn(new BigInteger(1, lsn).add(BigInteger.ONE));
    }

    /** The first LSN committed after the time ("smallest greater than"), or the last one at or before it. */
    public static byte[] fn_cdc_map_time_to_lsn(Connection c, String relation, String time) throws SQLException {
        String sql = "smallest greater than".equals(relation)
                ? "SELECT MIN(start_lsn) FROM cdc.lsn_time_mapping WHERE tran_end_time > ?"
                : "SELECT MAX(start_lsn) FROM cdc.lsn_time_mapping WHERE tran_end_time <= ?";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setTimestamp(1, Timestamp.valueOf(time));
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getBytes(1);
            }
        }
    }

    /**
     * cdc.fn_cdc_get_all_changes_&lt;instance&gt;: the changes with LSNs from .. to (both included) in capture order;
     * 'all' leaves out the old values of updates.
     */
    public static ResultSet allChanges(Connection c, byte[] from, byte[] to, String rowFilter) throws SQLException {
        String instance;
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT capture_instance FROM cdc.change_tables")) {
            rs.next();
            instance = rs.getString(1);
        }
        PreparedStatement ps = c.prepareStatement("SELECT * FROM cdc.\"" + instance + "_CT\" WHERE __$start_lsn BETWEEN ? AND ?"
                + ("all".equals(rowFilter) ? " AND __$operation <> 3" : "") + " ORDER BY __$start_lsn, __$seqval");
        ps.setBytes(1, from);
        ps.setBytes(2, to);
        return ps.executeQuery();
    }

    private static byte[] lsn(BigInteger n) {
        byte[] b = n.toByteArray();
        byte[] ret = new byte[10];
        int len = Math.min(b.length, 10);
        System.arraycopy(b, b.length - len, ret, 10 - len, len);
        return ret;
    }

    /** The capture job: each change of a source row is written to the change table under a new LSN. */
    public static class Capture implements Trigger {
        private String instance;

        @Override
        public void init(Connection c, String schemaName, String triggerName, String tableName, boolean before, int type) {
            instance = triggerName;
        }

        @Override
        public void fire(Connection c, Object[] oldRow, Object[] newRow) throws SQLException {
            byte[] lsn;
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR cdc.lsn_sequence")) {
                rs.next();
                lsn = lsn(BigInteger.valueOf(rs.getLong(1)));
            }
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO cdc.lsn_time_mapping VALUES (?, ?)")) {
                ps.setBytes(1, lsn);
                ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                ps.execute();
            }
            int seq = 0;
            if (oldRow != null) {
                write(c, lsn, ++seq, newRow == null ? 1 : 3, oldRow);
            }
            if (newRow != null) {
                write(c, lsn, ++seq, oldRow == null ? 2 : 4, newRow);
            }
        }

        private void write(Connection c, byte[] lsn, int seq, int operation, Object[] row) throws SQLException {
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < row.length; ++i) {
                marks.append(", ?");
            }
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO cdc.\"" + instance + "_CT\" VALUES (?, ?, ?, ?" + marks + ")")) {
                ps.setBytes(1, lsn);
                ps.setBytes(2, lsn(BigInteger.valueOf(seq)));
                ps.setInt(3, operation);
                ps.setBytes(4, new byte[] { (byte) ((1 << row.length) - 1) });
                for (int i = 0; i < row.length; ++i) {
                    ps.setObject(5 + i, row[i]);
                }
                ps.execute();
            }
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection h2 = DriverManager.getConnection(h2Url(url.substring(PREFIX.length())), info);
        return (Connection) proxy(Connection.class, h2);
    }

    /**
     * The object with its SQL-taking methods handed statements whose named arguments (@name=?) are positional
     * and whose calls without arguments have their parentheses; statements and results it gives are wrapped too,
     * and a binary column read as a string gives its bytes in hex, as SQL Server's driver does.
     */
    private static Object proxy(Class<?> type, Object target) {
        return Proxy.newProxyInstance(CdcStandIn.class.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String) {
                args[0] = ((String) args[0]).replaceAll("@\\w+\\s*=\\s*", "").replaceAll("(?i)(\\{\\s*call\\s+[\\w.]+)\\s*}", "$1()}");
            }
            if (target instanceof ResultSet && method.getName().equals("getString") && args[0] instanceof Integer) {
                int t = ((ResultSet) target).getMetaData().getColumnType((Integer) args[0]);
                if (t == Types.BINARY || t == Types.VARBINARY) {
                    byte[] b = ((ResultSet) target).getBytes((Integer) args[0]);
                    return b == null ? null : HexFormat.of().withUpperCase().formatHex(b);
                }
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            return result instanceof Statement || result instanceof ResultSet ? proxy(method.getReturnType(), result) : result;
        });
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
        return Logger.getLogger(CdcStandIn.class.getName());
    }
}
