/*
 * Runs the LogLogic query adapter inside an embedded server against an in-process Unity server
 * object that holds one user and four events, and checks each command through the adapter's output
 * streams. start() seeds the events and fills the Unity URL into Unity.sbapp at @PARAM0@ before
 * the application is loaded; stop() shuts both down after all tests. Every test shares the static
 * unity and server fields. send() builds a control tuple from single-quoted JSON, enqueues it on
 * Control and takes the next tuple of a named output stream. The last two tests load extra
 * applications, "lax" and "bad", into the same server.
 */
package com.melnodor.sb.adapter.loglogic.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.loglogic.unity.common.LogLogicUnityQuerySchema;
import com.melnodor.sb.stubs.restservices.UnityStandIn;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.JSONSingleQuotesTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The LogLogic query adapter in an application, against the Unity stand-in: cached and forward-only queries, result
 * sets, metadata, the query list, polling until complete, and the schema generator's main().
 */
public class LogLogicUnityQueryTest {
    /**
     * Shared by every test; created in start() and closed in stop(), so queries made by one test
     * may still be held when another runs.
     */
    private static UnityStandIn unity;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        // The four events give the counts the tests assert: level 'ERROR' matches three (codes
        // 500, 503, 502), host 'web1' matches two, and host 'web2' matches two (200 and 502).
        unity = new UnityStandIn();
        unity.addUser("admin", "secret");
        event("web1", "ERROR", 500);
        event("web2", "INFO", 200);
        event("web1", "ERROR", 503);
        event("web2", "ERROR", 502);
        String app;
        try (InputStream in = LogLogicUnityQueryTest.class.getResourceAsStream("Unity.sbapp")) {
            // The resource holds @PARAM0@ where the server URL goes; the port is only known once
            // unity is created, so the text is patched before loading.
            app = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("@PARAM0@", unity.url());
        }
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        server.loadAppString(app, "default");
        // Containers are started after loading, so the adapter is running before any test
        // enqueues.
        server.startContainers();
    }

    private static void event(String host, String level, int code) {
        // LinkedHashMap keeps the columns in the order host, level, code, time, which is the order
        // the schema generator test looks for.
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("host", host);
        e.put("level", level);
        e.put("code", code);
        e.put("time", new Date());
        unity.addEvent(e);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Null when start() failed before the server was assigned; unity is closed either way.
        if (server != null) {
            server.shutdownServer();
        }
        unity.close();
    }

    private static Tuple send(String json, String outStream) throws StreamBaseException {
        return send(json, null, outStream);
    }

    /** Sends a control tuple (its query text, with its quotes, apart) and returns the next tuple of outStream. */
    private static Tuple send(String json, String query, String outStream) throws StreamBaseException {
        Tuple control = JSONSingleQuotesTupleMaker.MAKER.createTuple(server.getEnqueuer("Control").getSchema(), json);
        if (query != null) {
            control.setString("query", query);
        }
        server.getEnqueuer("Control").enqueue(control);
        // Takes only the first tuple; a test expecting several tuples reads the rest from the
        // dequeuer itself.
        return server.getDequeuer(outStream).dequeue(1).get(0);
    }

    private static String startQuery(String json, String query) throws StreamBaseException {
        Tuple status = send(json, query, "Status");
        // The status message is the failure text, so a refused query shows the adapter's reason
        // rather than a bare mismatch.
        assertEquals(status.getString("message"), "Query Start", status.getString("action"));
        assertEquals("Info", status.getString("type"));
        // The status tuple's object field carries the id of the new query, which later commands
        // pass as queryId.
        return status.getString("object");
    }

    private static List<?> results(Tuple t) throws Exception {
        return t.getList("results");
    }

    @Test
    public void cachedQueriesAreReadAndManaged() throws Exception {
        // Zero processing time lets the cached query finish before the first read.
        unity.setProcessingMillis(0);
        String id = startQuery("{'command':'query','queryStyle':'cached',"
                + "'metadata':'owner=ops'}", "USE unity | level = 'ERROR'");

        // Of the three ERROR rows, from 0 with size 2 returns two, while totalCount still reports
        // all three.
        Tuple page = send("{'command':'getresults','queryId':'" + id + "','from':0,'size':2}", "Results");
        assertEquals(3, page.getInt("totalCount"));
        assertEquals(2, page.getInt("count"));
        assertEquals("0", page.getString("resultSetId"));
        Tuple first = (Tuple) results(page).get(0);
        assertEquals("web1", first.getString("host"));
        assertEquals(500, first.getInt("code"));
        assertTrue(first.getTimestamp("time").toMsecs() > 0);

        // The filter host = 'web1' applied to the three ERROR rows leaves codes 500 and 503, so
        // the second row read below is 503.
        Tuple created = send("{'command':'createresultset','queryId':'" + id + "'}", "host = 'web1'", "Status");
        assertEquals("Create Result Set", created.getString("action"));
        String resultSetId = created.getString("object");
        page = send("{'command':'getresults','queryId':'" + id + "','resultSetId':'" + resultSetId + "'}", "Results");
        assertEquals(2, results(page).size());
        assertEquals(503, ((Tuple) results(page).get(1)).getInt("code"));

        assertEquals("owner=ops", send("{'command':'getmetadata','queryId':'" + id + "'}", "Metadata").getString("metadata"));
        assertEquals("Add Metadata", send("{'command':'addmetadata','queryId':'" + id + "','metadata':'owner=dev'}", "Status")
                .getString("action"));
        // Checked on unity directly, so the added metadata is shown to have reached the server.
        assertEquals("owner=dev", unity.metadata(id));

        Tuple list = send("{'command':'queries'}", "Queries");
        Tuple q = null;
        // The list can hold other tests' queries; q ends as the entry whose queryId is this one.
        for (Object o : list.getList("queryList")) {
            q = id.equals(((Tuple) o).getString("queryId")) ? (Tuple) o : q;
        }
        assertEquals("level = 'ERROR'", q.getString("searchFilter"));
        assertEquals(3, q.getInt("rowCount"));
        // Two result sets exist at this point: id "0" read by the first page and the one created
        // above.
        assertEquals(2, q.getList("resultStates").size());

        assertEquals("Result Set Deleted", send("{'command':'deleteresultset','queryId':'" + id + "','resultSetId':'"
                + resultSetId + "'}", "Status").getString("message"));
        assertEquals("Query Deleted", send("{'command':'deletequery','queryId':'" + id + "'}", "Status").getString("message"));
        // Deleting the query removes it from unity, not just from the adapter's view.
        assertFalse(unity.queryIds().contains(id));
    }

    @Test
    public void queriesArePolledUntilComplete() throws Exception {
        // With 400 ms of processing the query is not complete at first, so the adapter has to
        // poll.
        unity.setProcessingMillis(400);
        // With size 2 and three ERROR rows, polling yields a page from 0 with two rows, then one
        // from 2 with one row.
        String cached = startQuery("{'command':'query','size':2,'pollUntilComplete':true}", "level = 'ERROR'");
        Tuple page = server.getDequeuer("Results").dequeue(1).get(0);
        assertEquals(0, page.getInt("from"));
        assertEquals(2, results(page).size());
        page = server.getDequeuer("Results").dequeue(1).get(0);
        assertEquals(2, page.getInt("from"));
        assertEquals(1, results(page).size());
        // a cached query polled to its end is deleted
        assertEquals("Query Deleted", server.getDequeuer("Status").dequeue(1).get(0).getString("message"));
        assertFalse(unity.queryIds().contains(cached));

        // maxEvents 1 with limit 2 splits the two rows into two pages: the first not finished, the
        // second finished and holding code 503.
        String forward = startQuery("{'command':'query','queryStyle':'FORWARD_ONLY',"
                + "'maxEvents':1,'pollUntilComplete':true}", "level = 'ERROR' | limit 2");
        page = server.getDequeuer("Results").dequeue(1).get(0);
        assertEquals(forward, page.getString("id"));
        assertFalse(page.getBoolean("finished"));
        page = server.getDequeuer("Results").dequeue(1).get(0);
        assertTrue(page.getBoolean("finished"));
        assertEquals(503, ((Tuple) results(page).get(0)).getInt("code"));
        // Unlike the cached query above, the forward-only query is still on unity after being
        // polled to its end.
        assertTrue(unity.queryIds().contains(forward));

        // read without polling: the adapter waits for the query to finish
        String other = startQuery("{'command':'query','queryStyle':'FORWARD_ONLY'}", "host = 'web2'");
        // host = 'web2' matches the INFO 200 and ERROR 502 events, hence two rows.
        page = send("{'command':'getforwardresults','queryId':'" + other + "'}", "Results");
        assertTrue(page.getBoolean("finished"));
        assertEquals(2, results(page).size());
    }

    @Test
    public void badCommandsAndRefusalsGoToTheStatusPort() throws Exception {
        // An unknown command is only a warning, while refusals from unity below are errors.
        Tuple s = send("{'command':'explain'}", "Status");
        assertEquals("Warn", s.getString("type"));
        assertTrue(s.getString("message").startsWith("Invalid command"));

        // The adapter reports unity's HTTP status and body as "Error Response Code [n]: text".
        s = send("{'command':'query'}", "USE unity | level ~ 'ERROR'", "Status");
        assertEquals("Error", s.getString("type"));
        assertEquals("Error Response Code [400]: Syntax error in query near 'level ~ 'ERROR''", s.getString("message"));

        s = send("{'command':'getresults','queryId':'q99'}", "Status");
        assertEquals("Error Response Code [404]: Query q99 not found", s.getString("message"));

        // Refused by the adapter itself, since no query text was set, so no 404 comes back for the
        // unknown id.
        s = send("{'command':'createresultset','queryId':'q99'}", "Status");
        assertEquals("Create result set requires a query Id and a query", s.getString("message"));

        // StrangerIn feeds a separate adapter whose requests unity answers with 401, reported on
        // its own StrangerStatus stream.
        server.getEnqueuer("StrangerIn").enqueue(JSONSingleQuotesTupleMaker.MAKER, "{'command':'queries'}");
        s = server.getDequeuer("StrangerStatus").dequeue(1).get(0);
        assertEquals("Error Response Code [401]: Unauthorized", s.getString("message"));
    }

    @Test
    public void ignoringCertificateErrorsStillReachesAPlainHttpServer() throws Exception {
        // Basic authentication with the user added in start(), certificate errors ignored, and a
        // plain http URL; the queries command must still be answered.
        String app = "<modify version=\"1\"><add><named-schemas><schema name=\"Row\"><field name=\"host\" type=\"string\"/>"
                + "</schema></named-schemas><stream name=\"In\"><schema><field name=\"command\" type=\"string\"/></schema></stream>"
                + "<output-stream name=\"Results\"/><output-stream name=\"Queries\"/><output-stream name=\"Metadata\"/>"
                + "<box name=\"Q\" type=\"java\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"Results\"/>"
                + "<output port=\"2\" stream=\"Queries\"/><output port=\"3\" stream=\"Metadata\"/>"
                + "<param name=\"javaclass\" value=\"com.melnodor.sb.adapter.loglogic.unity.LogLogicUnityQuery\"/>"
                + "<param name=\"url\" value=\"" + unity.url() + "\"/><param name=\"Authentication\" value=\"Basic Authentication\"/>"
                + "<param name=\"Username\" value=\"admin\"/><param name=\"Password\" value=\"secret\"/>"
                + "<param name=\"IgnoreCertificateErrors\" value=\"true\"/><param name=\"pollIntervalMS\" value=\"1000\"/>"
                + "<param name=\"queryResultsSchema\" value=\"Row\"/></box></add></modify>";
        server.loadAppString(app, "lax");
        // Starts the containers again so the newly loaded "lax" container runs.
        server.startContainers();
        Dequeuer queries = server.getDequeuer("lax.Queries");
        server.getEnqueuer("lax.In").enqueue(JSONSingleQuotesTupleMaker.MAKER, "{'command':'queries'}");
        // Waits up to 10 seconds for one tuple on the new container's Queries stream.
        assertEquals(1, queries.dequeue(1, 10, TimeUnit.SECONDS).size());
    }

    private static String typecheckError(String controlFields, String pollIntervalMS) {
        // A minimal application whose control stream holds only the given fields; loading it into
        // "bad" must fail typechecking.
        String app = "<modify version=\"1\"><add><named-schemas><schema name=\"Row\"><field name=\"host\" type=\"string\"/>"
                + "</schema></named-schemas><stream name=\"In\"><schema>" + controlFields + "</schema></stream>"
                + "<box name=\"Q\" type=\"java\"><input port=\"1\" stream=\"In\"/>"
                + "<param name=\"javaclass\" value=\"com.melnodor.sb.adapter.loglogic.unity.LogLogicUnityQuery\"/>"
                + "<param name=\"url\" value=\"" + unity.url() + "\"/><param name=\"Authentication\" value=\"None\"/>"
                + "<param name=\"pollIntervalMS\" value=\"" + pollIntervalMS + "\"/>"
                + "<param name=\"queryResultsSchema\" value=\"Row\"/></box></add></modify>";
        try {
            server.loadAppString(app, "bad");
        } catch (StreamBaseException e) {
            return e.getMessage();
        }
        // Reached only if the application was accepted, which fails the test.
        throw new AssertionError("the application loaded");
    }

    @Test
    public void badControlSchemasAndPollIntervalsAreRefused() throws Exception {
        // A poll interval of 50 is refused, while the cases after it use 100 to reach other
        // checks.
        String message = typecheckError("<field name=\"command\" type=\"string\"/>", "50");
        assertTrue(message, message.contains("The poll interval must be an integer value greater than 100"));
        // A pollUntilComplete field without queryId and from fields is refused.
        message = typecheckError("<field name=\"command\" type=\"string\"/><field name=\"pollUntilComplete\" type=\"bool\"/>", "100");
        assertTrue(message, message.contains("you must also define the 'queryId' and 'from' fields"));
        // A size field of type string is refused, with a message naming the field.
        message = typecheckError("<field name=\"command\" type=\"string\"/><field name=\"size\" type=\"string\"/>", "100");
        assertTrue(message, message.contains("size"));
    }

    @Test
    public void theSchemaGeneratorPrintsTheColumnsOfAQuery() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // System.out is swapped to capture what main() prints; the finally restores it even when
        // main() throws.
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            LogLogicUnityQuerySchema.main(new String[] { unity.url(), "USE unity | host = 'web1' | limit 1", "admin", "secret" });
        } finally {
            System.setOut(out);
        }
        String printed = bytes.toString("UTF-8");
        // Each event column must appear as a name attribute, and code and time must map to int and
        // timestamp.
        for (String column : new String[] { "host", "level", "code", "time" }) {
            assertTrue(printed, printed.contains("name=\"" + column + "\""));
        }
        assertTrue(printed, printed.contains("type=\"int\"") && printed.contains("type=\"timestamp\""));
    }
}
