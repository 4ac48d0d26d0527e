package com.melnodor.sb.adapter.cdc.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LogMiner connection and parsers against the stand-in database: the tests write the redo that V$LOGMNR_CONTENTS
 * shows while a LogMiner session is open; the parsers turn its SQL into typed and generic change tuples.
 */
public class LogMinerTest {
    private static final String DB = "lm";
    private static Connection db;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        db = DriverManager.getConnection(OracleStandIn.h2Url(DB), "sa", "pw");
        // true makes V$DATABASE report a container database, and 1000 is the CURRENT_SCN that
        // GV$DATABASE returns.
        OracleStandIn.install(db, true, 1000);
        try (Statement st = db.createStatement()) {
            st.execute("CREATE SCHEMA HR");
            st.execute("CREATE TABLE HR.EMP (ID NUMERIC(10), NAME VARCHAR(20), SAL NUMERIC(10,2), HIRED TIMESTAMP, BORN DATE)");
            st.execute("CREATE TABLE HR.DEPT (ID NUMERIC(10), NAME VARCHAR(20))");
        }
        // Arguments in order: SCN, START_SCN, COMMIT_SCN, OPERATION_CODE, OPERATION, TABLE_NAME,
        // CSF, TIMESTAMP, SQL_REDO, SQL_UNDO. Each change also carries the statement that undoes
        // it.
        redo(101, 101, 102, 1, "INSERT", "EMP", 0, "2024-12-29 10:00:00", "insert into \"HR\".\"EMP\"(\"ID\",\"NAME\",\"SAL\",\"HIRED\",\"BORN\") "
                + "values ('1','Joe','10.5',TO_TIMESTAMP('2020-01-02 03:04:05.250'),TO_DATE('1990-05-06 00:00:00', 'YYYY-MM-DD HH24:MI:SS'))",
                "delete from \"HR\".\"EMP\" where ROWID = 'AAAB'");
        redo(103, 103, 104, 3, "UPDATE", "EMP", 0, "2024-12-30 08:00:00",
                "update \"HR\".\"EMP\" set \"SAL\" = '11' where \"ID\" = '1' and \"NAME\" = 'Joe' and \"SAL\" = '10.5' and ROWID = 'AAAB'",
                "update \"HR\".\"EMP\" set \"SAL\" = '10.5' where ROWID = 'AAAB'");
        // The undo of the delete is an insert with SAL '11'; the test reads the deleted row's
        // values from this insert.
        redo(105, 105, 106, 2, "DELETE", "EMP", 0, "2024-12-31 12:00:00", "delete from \"HR\".\"EMP\" where \"ID\" = '1' and ROWID = 'AAAB'",
                "insert into \"HR\".\"EMP\"(\"ID\",\"NAME\",\"SAL\",\"HIRED\",\"BORN\") values ('1','Joe','11',NULL,NULL)");
        // Code 255 with placeholder SQL; the test still expects an EmpData tuple for it, with a
        // null ID.
        redo(107, 107, 108, 255, "UNSUPPORTED", "EMP", 0, "2025-01-02 00:00:00", "Unsupported", "Unsupported");
        // an upsert: the row locked by SELECT ... FOR UPDATE, its values from the WHERE
        redo(109, 109, 109, 25, "SELECT_FOR_UPDATE", "EMP", 0, "2025-01-02 01:00:00",
                "select * from \"HR\".\"EMP\" where \"ID\" = '1' and \"NAME\" = 'Joe' and ROWID = 'AAAB' for update", "");
        // one transaction on DEPT: an insert whose SQL comes in two rows, then an update one SCN before the commit
        redo(110, 110, 114, 1, "INSERT", "DEPT", 1, "2025-01-03 00:00:00", "insert into \"HR\".\"DEPT\"(\"ID\",\"NAME\") values ('7',", "");
        redo(110, 110, 114, 1, "INSERT", "DEPT", 0, "2025-01-03 00:00:00", "'Sales')", "delete from \"HR\".\"DEPT\" where ROWID = 'AAAC'");
        // START_SCN 110 and COMMIT_SCN 114 put this update in the same transaction as the DEPT
        // insert, which is why DeptData gives both changes as one tuple.
        redo(113, 110, 114, 3, "UPDATE", "DEPT", 0, "2025-01-03 00:00:01",
                "update \"HR\".\"DEPT\" set \"NAME\" = 'Sales EU' where \"ID\" = '7' and \"NAME\" = 'Sales' and ROWID = 'AAAC'",
                "update \"HR\".\"DEPT\" set \"NAME\" = 'Sales' where ROWID = 'AAAC'");
        // Binding port 0 and closing the socket leaves a port with no listener, which becomes the
        // Refused adapter's target.
        int refused;
        try (ServerSocket s = new ServerSocket(0)) {
            refused = s.getLocalPort();
        }
        server = TestApp.start(LogMinerTest.class, "LogMiner.sbapp", OracleStandIn.PREFIX + DB, refused);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        db.close();
    }

    /**
     * SEG_OWNER is always HR and every row gets the same XID; the columns not set here stay null.
     */
    private static void redo(long scn, long startScn, long commitScn, int code, String operation, String table, int csf,
            String time, String sqlRedo, String sqlUndo) throws Exception {
        try (PreparedStatement ps = db.prepareStatement("INSERT INTO LOGMNR_REDO (SCN, START_SCN, COMMIT_SCN, OPERATION_CODE, "
                + "OPERATION, SEG_OWNER, TABLE_NAME, CSF, \"TIMESTAMP\", SQL_REDO, SQL_UNDO, XID) VALUES (?, ?, ?, ?, ?, 'HR', ?, ?, ?, ?, ?, X'0102')")) {
            ps.setLong(1, scn);
            ps.setLong(2, startScn);
            ps.setLong(3, commitScn);
            ps.setInt(4, code);
            ps.setString(5, operation);
            ps.setString(6, table);
            ps.setInt(7, csf);
            ps.setTimestamp(8, java.sql.Timestamp.valueOf(time));
            ps.setString(9, sqlRedo);
            ps.setString(10, sqlUndo);
            ps.execute();
        }
    }

    /**
     * StartSCN is set only when given, and StartDate and EndDate are set together only when
     * startDate is given. The enqueued tuple is returned so a reply can be compared with it.
     */
    private static Tuple control(Enqueuer ctl, String command, Double startScn, String startDate, String endDate) throws Exception {
        Tuple t = ctl.getSchema().createTuple();
        t.setString("Command", command);
        if (startScn != null) {
            t.setDouble("StartSCN", startScn);
        }
        if (startDate != null) {
            t.setTimestamp("StartDate", Timestamp.fromString(startDate));
            t.setTimestamp("EndDate", Timestamp.fromString(endDate));
        }
        ctl.enqueue(t);
        return t;
    }

    private static Tuple status(String stream, String expected) throws Exception {
        // Takes one tuple from the stream and fails unless exactly one came with the expected
        // Status.
        List<Tuple> got = server.getDequeuer(stream).dequeue(1);
        assertEquals(stream, 1, got.size());
        assertEquals(got.get(0).toString(), expected, got.get(0).getString("Status"));
        return got.get(0);
    }

    private static String info(Tuple status, String name) throws Exception {
        // Info is a list of Name/Value tuples; this returns the first match, or null when no entry
        // has that name.
        for (Object o : status.getList("Info")) {
            Tuple t = (Tuple) o;
            if (name.equals(t.getString("Name"))) {
                return t.getString("Value");
            }
        }
        return null;
    }

    private static long ms(String localTime) {
        // Reads the text in the JVM's default zone, just as redo turns its times into timestamps.
        return java.sql.Timestamp.valueOf(localTime).getTime();
    }

    @Test
    public void minesAnScnRangeIntoTypedAndGenericChanges() throws Exception {
        Enqueuer ctl = server.getEnqueuer("ConnCtl");
        // No end SCN or dates are given, and every redo row has an SCN of 101 or more, so the
        // whole redo falls inside the window.
        control(ctl, "Start", 100.0, null, null);
        assertEquals(OracleStandIn.PREFIX + DB, info(status("ConnStatus", "Connected"), "DatabaseURL"));
        assertEquals("\"HR\".\"EMP\"", info(status("EmpStatus", "Monitoring Table"), "Table"));
        assertEquals("\"HR\".\"DEPT\"", info(status("DeptStatus", "Monitoring Table"), "Table"));
        status("ConnStatus", "Ready");

        // The five EMP changes come in SCN order: 101 insert, 103 update, 105 delete, 107
        // unsupported, 109 select for update.
        List<Tuple> emp = server.getDequeuer("EmpData").dequeue(5);
        assertEquals(5, emp.size());
        Tuple insert = emp.get(0).getTuple("Record");
        assertEquals(1, insert.getInt("ID"));
        assertEquals("Joe", insert.getString("NAME"));
        assertEquals(10.5, insert.getDouble("SAL"), 0);
        // TO_TIMESTAMP('2020-01-02 03:04:05.250') becomes 03:04:05.25 on that day, as epoch
        // milliseconds.
        assertEquals(ms("2020-01-02 03:04:05.25"), insert.getTimestamp("HIRED").toMsecs());
        assertEquals(ms("1990-05-06 00:00:00"), insert.getTimestamp("BORN").toMsecs());
        Tuple meta = emp.get(0).getTuple("MetaData");
        assertEquals("INSERT", meta.getString("OPERATION"));
        assertEquals(101, meta.getDouble("SCN"), 0);
        assertEquals(1, meta.getInt("OPERATION_CODE"));
        assertEquals("HR", meta.getString("SEG_OWNER"));
        // the update gives the new value of the column it sets and the other columns its WHERE names
        Tuple update = emp.get(1).getTuple("Record");
        // SAL 11 comes from SET and NAME Joe from WHERE; HIRED appears in neither, so it is null.
        assertEquals(11, update.getDouble("SAL"), 0);
        assertEquals("Joe", update.getString("NAME"));
        assertTrue(update.isNull("HIRED"));
        // a deleted row is read from the statement that would insert it again
        Tuple delete = emp.get(2).getTuple("Record");
        assertEquals("DELETE", emp.get(2).getTuple("MetaData").getString("OPERATION"));
        assertEquals(1, delete.getInt("ID"));
        assertEquals(11, delete.getDouble("SAL"), 0);
        assertEquals("UNSUPPORTED", emp.get(3).getTuple("MetaData").getString("OPERATION"));
        assertTrue(emp.get(3).getTuple("Record").isNull("ID"));
        Tuple upsert = emp.get(4).getTuple("Record");
        assertEquals(emp.get(4).toString(), "SELECT_FOR_UPDATE", emp.get(4).getTuple("MetaData").getString("OPERATION"));
        assertEquals(1, upsert.getInt("ID"));
        assertEquals("Joe", upsert.getString("NAME"));

        // compact updates: the rows of one transaction come as one tuple when its commit is reached
        List<Tuple> dept = server.getDequeuer("DeptData").dequeue(1);
        assertEquals(1, dept.size());
        List<?> metaData = dept.get(0).getList("MetaData");
        assertEquals(2, metaData.size());
        assertEquals(110, ((Tuple) metaData.get(0)).getDouble("SCN"), 0);
        assertEquals("insert into \"HR\".\"DEPT\"(\"ID\",\"NAME\") values ('7','Sales')", ((Tuple) metaData.get(0)).getString("SQL_REDO"));
        Map<String, String> record = new HashMap<>();
        for (Object o : dept.get(0).getList("Record")) {
            Tuple pair = (Tuple) o;
            record.merge(pair.getString("Column"), String.valueOf(pair.getString("Value")), (a, b) -> a + "|" + b);
        }
        assertEquals("7|7", record.get("ID"));
        assertEquals("Sales|Sales EU", record.get("NAME"));

        // Stop ends the mining session, and the connection replies Stopped.
        control(ctl, "Stop", null, null, null);
        status("ConnStatus", "Stopped");
    }

    @Test
    public void minesADateRangeAndRefusesUnknownCommands() throws Exception {
        Enqueuer ctl = server.getEnqueuer("ConnCtl");
        // the night of the 30th, just after midnight, in the last week of the year
        control(ctl, "Start", null, "2024-12-30 00:30:00", "2024-12-31 00:00:00");
        status("ConnStatus", "Connected");
        // The table status tuples are drained without checking, so the Ready status can be read
        // next.
        server.getDequeuer("EmpStatus").dequeue(1);
        server.getDequeuer("DeptStatus").dequeue(1);
        status("ConnStatus", "Ready");
        List<Tuple> emp = server.getDequeuer("EmpData").dequeue(1);
        assertEquals(1, emp.size());
        assertEquals("UPDATE", emp.get(0).getTuple("MetaData").getString("OPERATION"));
        // Waits 500 ms and expects no DEPT tuple, since every DEPT row is dated 2025.
        assertEquals(0, server.getDequeuer("DeptData").dequeue(-1, 500, java.util.concurrent.TimeUnit.MILLISECONDS).size());
        control(ctl, "Stop", null, null, null);
        status("ConnStatus", "Stopped");

        // Pause is not a command the connection accepts; it answers Command Error and echoes the
        // command in Info.
        Tuple bad = control(ctl, "Pause", null, null, null);
        Tuple s = status("ConnStatus", "Command Error");
        assertEquals(bad.getString("Command"), info(s, "Command"));
    }

    @Test
    public void connectionAndStartFailuresAreReported() throws Exception {
        // nothing listens where the Oracle thin driver is sent
        Tuple start = server.getEnqueuer("RefusedCtl").getSchema().createTuple();
        start.setString("Command", "Start");
        server.getEnqueuer("RefusedCtl").enqueue(start);
        Tuple s = status("RefusedStatus", "Connect Error");
        assertTrue(info(s, "DatabaseURL"), info(s, "DatabaseURL").startsWith("jdbc:oracle:thin:@127.0.0.1:"));
        // the Oracle driver answered: no listener
        assertTrue(info(s, "Error"), info(s, "Error").contains("ORA-12541"));

        // Lonely connected at startup; its only parser's regex matches no table
        status("LonelyStatus", "Connected");
        // The parser reports Start CDC Error, with this text, when it finds nothing to monitor.
        assertEquals("No table or view was found to monitor", info(status("LonelyStatus", "Start CDC Error"), "Error"));
    }
}
