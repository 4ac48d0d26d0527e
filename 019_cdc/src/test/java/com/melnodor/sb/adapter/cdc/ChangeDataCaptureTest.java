/*
 * Runs one embedded server for all tests, loaded with the Cdc.sbapp resource. Its adapters read
 * one database set up as an Oracle change table and another set up as a SQL Server capture
 * instance. start builds both databases, writes a server configuration naming the SQL Server data
 * source and loads the app before any test runs; stop shuts the server down and closes both
 * connections. Tests change rows through ora or mss, read the adapters' status and data streams
 * through awaitStatus and data, and compare tuples as comma-joined text made by row. The server
 * and app are static and shared, and a tuple dequeued by one test is no longer there for another.
 */
package com.melnodor.sb.adapter.cdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Change data capture from the stand-in Oracle change table and SQL Server capture instance: the tests change rows
 * once the adapters are set up and check the change tuples.
 */
public class ChangeDataCaptureTest {
    private static Connection ora;
    private static Connection mss;
    private static SBServerManager server;
    private static String app;

    @BeforeClass
    public static void start() throws Exception {
        ora = DriverManager.getConnection(CdcStandIn.h2Url("Oracle:ora"), "u", "p");
        try (Statement st = ora.createStatement()) {
            // The columns ending in $ are the change-table control columns; the tests expect them
            // on the output as _Operation, _CommitSeqNum, _SubSeqNum and _UpdateMask, followed by
            // the captured columns ID and NAME.
            st.execute("CREATE TABLE CDC_EMP (OPERATION$ CHAR(2), CSCN$ NUMBER, RSID$ NUMBER, TARGET_COLMAP$ RAW(16), "
                    + "ID NUMBER(10), NAME VARCHAR2(20))");
            // captured before the adapter starts: not streamed
            st.execute("INSERT INTO CDC_EMP VALUES ('I ', 5, 1, HEXTORAW('06'), 1, 'Ann')");
        }
        mss = DriverManager.getConnection(CdcStandIn.h2Url("MSSQLServer:shop"));
        // install is given the database name shop, the same name the configuration below gives the
        // data source.
        CdcStandIn.install(mss, "shop");
        try (Statement st = mss.createStatement()) {
            st.execute("CREATE SCHEMA dbo");
            st.execute("CREATE TABLE dbo.ORDERS (ID INT, ITEM VARCHAR(20))");
        }
        // The configuration maps the data source shop to a CdcStandIn URL, with the CdcStandIn
        // class as its driver, so the SQL Server adapter reaches the mss database by data source
        // name alone.
        File conf = new File("cdc.sbconf");
        Files.write(conf.toPath(), ("<streambase-configuration><global><data-sources><data-source name=\"shop\">"
                + "<uri value=\"" + CdcStandIn.PREFIX + "MSSQLServer:shop\"/><driver value=\"" + CdcStandIn.class.getName() + "\"/>"
                + "</data-source></data-sources></global></streambase-configuration>").getBytes(StandardCharsets.UTF_8));
        int refused;
        try (ServerSocket s = new ServerSocket(0)) {
            refused = s.getLocalPort();
        }
        try (InputStream in = ChangeDataCaptureTest.class.getResourceAsStream("Cdc.sbapp")) {
            app = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("@PARAM0@", String.valueOf(refused));
        }
        // The server starts first, the app is loaded into container default, and only then are the
        // containers started.
        server = ServerManagerFactory.getEmbeddedServer(conf.getPath());
        server.startServer();
        server.loadAppString(app, "default");
        server.startContainers();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        ora.close();
        mss.close();
    }

    /** Status tuples of stream until one has the action (10 s at most); returns that one. */
    private static Tuple awaitStatus(String stream, String type, String action) throws Exception {
        // One 10 s deadline covers the whole wait, not each dequeue; every dequeue waits only for
        // the time left. Tuples that do not match are consumed and only recorded in seen for the
        // failure message, so waiting for Capture/Enabled discards a Connection/Connected that
        // arrives before it.
        long deadline = System.currentTimeMillis() + 10000;
        List<String> seen = new ArrayList<>();
        while (System.currentTimeMillis() < deadline) {
            for (Tuple t : server.getDequeuer(stream).dequeue(1, deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) {
                if (type.equals(t.getString("Type")) && action.equals(t.getString("Action"))) {
                    return t;
                }
                seen.add(t.getString("Type") + "/" + t.getString("Action"));
            }
        }
        throw new AssertionError(stream + ": no " + type + "/" + action + " among " + seen);
    }

    private static List<Tuple> data(String stream, int count) throws Exception {
        // Waits up to 10 s for count tuples; if fewer arrive, the assertion message lists the ones
        // received.
        List<Tuple> got = server.getDequeuer(stream).dequeue(count, 10, TimeUnit.SECONDS);
        assertEquals(stream + ": " + got, count, got.size());
        return got;
    }

    private static String row(Tuple t, String... fields) throws Exception {
        List<String> values = new ArrayList<>();
        for (String f : fields) {
            // A null field prints as null, so a row with no BONUS value reads as
            // Insert,6,1,06,2,Bob,null.
            values.add(t.isNull(f) ? "null" : String.valueOf(t.getField(f)));
        }
        return String.join(",", values);
    }

    @Test
    public void oracleChangeTableRowsAfterTheStartAreStreamed() throws Exception {
        // The row with CSCN$ 5 was written in start, before the adapter was up, so only the four
        // rows inserted below are expected on OraData.
        assertEquals("jdbc:cdc-standin:Oracle:ora", awaitStatus("OraStatus", "Connection", "Connected").getString("Object"));
        awaitStatus("OraStatus", "Capture", "Enabled");
        try (Statement st = ora.createStatement()) {
            st.execute("INSERT INTO CDC_EMP VALUES ('I ', 6, 1, HEXTORAW('06'), 2, 'Bob'), ('UO', 7, 1, HEXTORAW('04'), 2, 'Bob'), "
                    + "('UN', 7, 2, HEXTORAW('04'), 2, 'Rob'), ('D ', 8, 1, HEXTORAW('06'), 2, 'Rob')");
        }
        // BONUS has no column in CDC_EMP, so each of the four tuples has it null; the tuples come
        // in the order the rows were inserted.
        List<Tuple> got = data("OraData", 4);
        String[] fields = { "_Operation", "_CommitSeqNum", "_SubSeqNum", "_UpdateMask", "ID", "NAME", "BONUS" };
        assertEquals("Insert,6,1,06,2,Bob,null", row(got.get(0), fields));
        assertEquals("Update-Old,7,1,04,2,Bob,null", row(got.get(1), fields));
        assertEquals("Update-New,7,2,04,2,Rob,null", row(got.get(2), fields));
        assertEquals("Delete,8,1,06,2,Rob,null", row(got.get(3), fields));
    }

    @Test
    public void sqlServerTableChangesAreStreamedThroughItsCaptureInstance() throws Exception {
        awaitStatus("MssStatus", "Connection", "Connected");
        // the database (named by no property with a data source), then the table
        assertEquals("database{null}", awaitStatus("MssStatus", "Capture", "Enabled").getString("Object"));
        assertEquals("table{ORDERS}", awaitStatus("MssStatus", "Capture", "Enabled").getString("Object"));
        try (Statement st = mss.createStatement()) {
            st.execute("INSERT INTO dbo.ORDERS VALUES (1, 'pen')");
            st.execute("UPDATE dbo.ORDERS SET ITEM = 'ink' WHERE ID = 1");
            st.execute("DELETE FROM dbo.ORDERS WHERE ID = 1");
        }
        List<Tuple> got = data("MssData", 3);
        String[] fields = { "_Operation", "_CommitSeqNum", "_SubSeqNum", "ID", "ITEM" };
        // LSNs in hex; 'all' gives the new values of an update only
        assertEquals("Insert,00000000000000000001,00000000000000000001,1,pen", row(got.get(0), fields));
        assertEquals("Update-New,00000000000000000002,00000000000000000002,1,ink", row(got.get(1), fields));
        assertEquals("Delete,00000000000000000003,00000000000000000001,1,ink", row(got.get(2), fields));
    }

    @Test
    public void failedConnectionsAreReported() throws Exception {
        // Each failing adapter reports Connection/Failed on its own status stream; NoSourceStatus
        // names the data source nosuch, which the configuration does not define.
        Tuple refused = awaitStatus("RefusedStatus", "Connection", "Failed");
        assertTrue(refused.getString("Object"), refused.getString("Object").startsWith("jdbc:oracle:thin:@127.0.0.1:"));
        assertEquals("Failed to connect to database 'nosuch'", awaitStatus("NoSourceStatus", "Connection", "Failed").getString("Message"));
    }

    @Test
    public void propertiesAreChecked() throws Exception {
        // Each case holds the text to find in the app, its replacement and a fragment of the
        // expected error. For the port case, value=" becomes value="x, so a port such as 40000
        // turns into x40000, which is not a number.
        String[][] cases = {
            { "<param name=\"databaseHost\" value=\"127.0.0.1\"/>", "<param name=\"databaseHost\" value=\"\"/>",
                "A database Host must be specified" },
            { "<param name=\"databasePort\" value=\"", "<param name=\"databasePort\" value=\"x", "Invalid database Port number" },
            { "<param name=\"jdbcDataSource\" value=\"nosuch\"/>", "", "A JDBC data source must be specified" },
            { "<param name=\"jdbcURL\" value=\"jdbc:cdc-standin:Oracle:ora\"/>", "", "A JDBC URL must be specified" },
        };
        int n = 0;
        for (String[] c : cases) {
            try {
                // Each attempt uses a fresh container name, bad1 to bad4. fail throws an
                // AssertionError, not a StreamBaseException, so a load that succeeds is not
                // swallowed by the catch.
                server.loadAppString(app.replace(c[0], c[1]), "bad" + ++n);
                fail("loaded with " + c[1]);
            } catch (StreamBaseException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(c[2]));
            }
        }
    }
}
