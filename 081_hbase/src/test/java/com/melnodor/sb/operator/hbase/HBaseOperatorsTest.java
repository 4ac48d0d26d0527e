/*
 * Tests the HBase operators of HBase.sbapp. Each test starts its own embedded server from a
 * temporary copy of hbase.sbconf, with the application's @CONFIG@ set to a configuration name
 * ("local" or "broken"). Helpers feed the operators' input streams and wait on their output
 * streams. status() searches a status stream for a given message. The server is shut down after
 * each test.
 */
package com.melnodor.sb.operator.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * HBase Admin, Put, Get, Scan and Delete against the in-memory stand-in cluster of stubs/hbase, which the
 * configuration chooses through the HBase client's hbase.client.connection.impl setting.
 */
public class HBaseOperatorsTest {
    /**
     * Set by start(); it stays null if a test fails before then, which stop() checks for.
     */
    private SBServerManager server;

    @After
    public void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
    }

    private static String text(String resource) throws Exception {
        try (InputStream in = HBaseOperatorsTest.class.getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void start(String config) throws Exception {
        // A new config file in the working directory for each start; it is not deleted here.
        File conf = File.createTempFile("hbase", ".sbconf", new File("."));
        Files.write(conf.toPath(), text("hbase.sbconf").getBytes(StandardCharsets.UTF_8));
        server = ServerManagerFactory.getEmbeddedServer(conf.getPath());
        server.startServer();
        // The configuration name chosen by the test replaces @CONFIG@.
        server.loadAppString(text("HBase.sbapp").replace("@CONFIG@", config), "default");
        server.startContainers();
    }

    /** Dequeues status tuples of the stream until one has the message (others are passed over). */
    private Tuple status(String stream, String message) throws Exception {
        List<String> seen = new ArrayList<>();
        // A 20-second deadline with 1-second dequeues, so empty rounds just loop; the messages
        // passed over are collected for the failure text.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (Tuple t : server.getDequeuer(stream).dequeue(1, 1, TimeUnit.SECONDS)) {
                if (t.getString("message").startsWith(message)) {
                    return t;
                }
                seen.add(t.getString("message"));
            }
        }
        throw new AssertionError(stream + ": no \"" + message + "\" among " + seen);
    }

    /**
     * Lists the tables until a result comes, i.e. until the connection made at start is there. Its "Connected"
     * reaches only the status ports of the operators already started when it is made, and Admin may start later.
     */
    private void awaitConnection() throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
            command("listTableNames", null);
            // Any AdminResult shows that the command ran on a connection.
            if (!server.getDequeuer("AdminResult").dequeue(1, 1, TimeUnit.SECONDS).isEmpty()) {
                return;
            }
        }
        throw new AssertionError("no connection");
    }

    private Tuple admin(String command, String table) throws Exception {
        command(command, table);
        // get(0) throws if no result arrives within 10 seconds.
        return server.getDequeuer("AdminResult").dequeue(1, 10, TimeUnit.SECONDS).get(0);
    }

    private void command(String command, String table) throws Exception {
        Enqueuer in = server.getEnqueuer("AdminCommand");
        Tuple t = in.getSchema().createTuple();
        t.setString("command", command);
        t.setString("tableName", table);
        // Only createTable carries families: one family "info" keeping 3 versions, its tuple
        // schema taken from the list field's element type.
        if (command.equals("createTable")) {
            Tuple family = in.getSchema().getField("families").getElementType().getSchema().createTuple();
            family.setString("familyName", "info");
            family.setInt("maxVersions", 3);
            t.setList("families", Collections.singletonList(family));
        }
        in.enqueue(t);
    }

    private void put(String rowId, String name, int qty) throws Exception {
        Enqueuer in = server.getEnqueuer("Put");
        Tuple t = in.getSchema().createTuple();
        t.setString("rowId", rowId);
        // The info field is a tuple whose name and qty fields are written to the family of that
        // name.
        Tuple info = t.getSchema().getField("info").getSchema().createTuple();
        info.setString("name", name);
        info.setInt("qty", qty);
        t.setTuple("info", info);
        in.enqueue(t);
        // Waiting for PutOut to echo the rowId puts each write in order before the next step.
        assertEquals(rowId, server.getDequeuer("PutOut").dequeue(1, 10, TimeUnit.SECONDS).get(0).getString("rowId"));
    }

    /**
     * Null start or stop leaves that bound unset; minQty is set only when given.
     */
    private List<String> scan(String start, String stop, Integer minQty) throws Exception {
        Enqueuer in = server.getEnqueuer("Scan");
        Tuple t = in.getSchema().createTuple();
        t.setString("start", start);
        t.setString("stop", stop);
        if (minQty != null) {
            t.setInt("minQty", minQty);
        }
        in.enqueue(t);
        List<String> rows = new ArrayList<>();
        while (true) {
            Tuple row = server.getDequeuer("ScanOut").dequeue(1, 10, TimeUnit.SECONDS).get(0);
            // A tuple with a null rowId marks the end of the scan.
            if (row.isNull("rowId")) {
                return rows;
            }
            // Each row becomes "rowId=name:qty", as in r1=bolt:5.
            rows.add(row.getString("rowId") + "=" + row.getTuple("info").getString("name") + ":"
                    + row.getTuple("info").getInt("qty"));
        }
    }

    @Test
    public void tablesAreAdministeredAndRowsWrittenReadScannedAndDeleted() throws Exception {
        start("local");
        status("AdminStatus", "Connected");
        assertTrue(admin("createTable", "stock").getBoolean("result"));
        assertEquals(Arrays.asList("stock"), admin("listTableNames", null).getList("tableNames"));

        put("r1", "bolt", 5);
        put("r2", "nut", 40);
        put("r3", "gear", 12);
        // Writing r2 again with 41 replaces 40, which the get and the scans below then return.
        put("r2", "nut", 41);
        Enqueuer get = server.getEnqueuer("Get");
        Tuple key = get.getSchema().createTuple();
        key.setString("rowId", "r2");
        get.enqueue(key);
        Tuple r2 = server.getDequeuer("GetOut").dequeue(1, 10, TimeUnit.SECONDS).get(0);
        assertEquals("stock", r2.getString("tableName"));
        assertEquals(41, r2.getTuple("info").getInt("qty"));

        // Stopping at r3 leaves r3 out, so the stop key is exclusive.
        assertEquals(Arrays.asList("r1=bolt:5", "r2=nut:41"), scan("r1", "r3", null));
        // minQty 10 drops r1 (qty 5) and keeps r2 (41) and r3 (12); with no stop the scan runs to
        // the end.
        assertEquals(Arrays.asList("r2=nut:41", "r3=gear:12"), scan("r1", null, 10));

        Enqueuer delete = server.getEnqueuer("Delete");
        Tuple gone = delete.getSchema().createTuple();
        gone.setString("rowId", "r1");
        delete.enqueue(gone);
        assertEquals("r1", server.getDequeuer("DeleteOut").dequeue(1, 10, TimeUnit.SECONDS).get(0).getString("rowId"));
        assertEquals(Arrays.asList("r2=nut:41", "r3=gear:12"), scan(null, null, null));

        // The lowercase "flushtable" is also accepted as a command.
        assertTrue(admin("flushtable", "stock").getBoolean("result"));
        assertTrue(admin("compactTable", "stock").getBoolean("result"));
        assertTrue(admin("disableTable", "stock").getBoolean("result"));
        assertTrue(admin("enableTable", "stock").getBoolean("result"));
        assertTrue(admin("deleteTable", "stock").getBoolean("result"));
        assertEquals(Collections.emptyList(), admin("listTableNames", null).getList("tableNames"));
    }

    @Test
    public void errorsAreReportedOnTheStatusPorts() throws Exception {
        start("local");
        awaitConnection();
        Enqueuer get = server.getEnqueuer("Get");
        Tuple key = get.getSchema().createTuple();
        key.setString("rowId", "r9");
        get.enqueue(key);
        // No table was created on this server, so the get reports an error.
        status("GetStatus", "Error during table get");
        command("deleteTable", "missing");
        status("AdminStatus", "Table [missing] does not exist.");
        // An empty tuple has a null command field.
        server.getEnqueuer("AdminCommand").enqueue(server.getEnqueuer("AdminCommand").getSchema().createTuple());
        status("AdminStatus", "The command field cannot be null or empty");
        command("disconnect", null);
        status("AdminStatus", "Disconnected");
        // put() still expects PutOut to echo r1; the failure is reported on PutStatus.
        put("r1", "bolt", 5);
        status("PutStatus", "No connection available");
    }

    @Test
    public void tableNamesDifferingInCaseAreDistinctAndARepeatedCreateIsReported() throws Exception {
        start("local");
        awaitConnection();
        assertTrue(admin("createTable", "stock").getBoolean("result"));
        // Table names are case-sensitive, so "Stock" is new beside "stock".
        assertTrue(admin("createTable", "Stock").getBoolean("result"));
        // command(), not admin(), since the repeated create is reported on AdminStatus.
        command("createTable", "stock");
        status("AdminStatus", "Table [stock] already exists.");
    }

    @Test
    public void aFailedConnectionIsReported() throws Exception {
        // The broken configuration makes the connection attempt fail.
        start("broken");
        status("AdminStatus", "Error creating connection to HBase");
    }
}
