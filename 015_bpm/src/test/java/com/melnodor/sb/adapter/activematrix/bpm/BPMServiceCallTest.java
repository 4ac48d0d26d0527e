/*
 * Runs the BPM service call operators of the BPM.sbapp resource in an embedded server against a
 * local BPM service whose URL replaces @PARAM0@. One service and one server, held in the static
 * fields, serve every test. Each test pushes tuples into an input stream of the application and
 * reads the reply or status tuple from the matching output stream. Process instances started by
 * one test stay in the service, so the polling test compares counts before and after rather than
 * expecting a fixed number. The typecheck tests load small applications into a second container
 * named "bad" on the same server.
 */
package com.melnodor.sb.adapter.activematrix.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.stubs.restservices.BpmStandIn;
import com.melnodor.sb.unittest.JSONSingleQuotesTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The BPM service call operator in an application, against the BPM stand-in: process instances are started, read,
 * listed (once and by polling) and cancelled through the REST API.
 */
public class BPMServiceCallTest {
    /**
     * Holds the user and the deployed process the tests depend on, and is closed in stop after the
     * server.
     */
    private static BpmStandIn bpm;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        bpm = new BpmStandIn();
        // The user and the Orders module with its Approve process must exist before any test
        // starts an instance; startOrder names this module and process in its path parameters.
        bpm.addUser("bpm", "secret");
        bpm.deploy("Orders", "Approve", "1.0");
        String app;
        try (InputStream in = BPMServiceCallTest.class.getResourceAsStream("BPM.sbapp")) {
            // The service URL is known only once the service runs, so it is written into the
            // application text before the text is loaded.
            app = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("@PARAM0@", bpm.url());
        }
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        server.loadAppString(app, "default");
        server.startContainers();
    }

    @AfterClass
    public static void stop() throws Exception {
        // The server is still null if start failed before getEmbeddedServer returned, and this
        // check keeps stop from hiding that failure behind a NullPointerException.
        if (server != null) {
            server.shutdownServer();
        }
        bpm.close();
    }

    /**
     * Enqueues one tuple built from single-quoted JSON on the given stream and returns the first
     * tuple that dequeue(1) gives on outStream, so each call is one request and one reply.
     */
    private static Tuple call(String stream, String json, String outStream) throws StreamBaseException {
        server.getEnqueuer(stream).enqueue(JSONSingleQuotesTupleMaker.MAKER, json);
        return server.getDequeuer(outStream).dequeue(1).get(0);
    }

    private static String startOrder(String orderId) throws StreamBaseException {
        // The tuple is built from the StartIn schema and the body is set afterwards with
        // setString, so the body's double-quoted JSON needs no escaping inside the single-quoted
        // tuple JSON.
        Tuple in = JSONSingleQuotesTupleMaker.MAKER.createTuple(server.getEnqueuer("StartIn").getSchema(),
                "{'pathParameters':[{'key':'module','value':'Orders'},{'key':'process','value':'Approve'}]}");
        in.setString("body", "{\"orderId\":\"" + orderId + "\",\"amount\":12.5}");
        server.getEnqueuer("StartIn").enqueue(in);
        Tuple started = server.getDequeuer("Started").dequeue(1).get(0);
        // A new instance is ACTIVE, which is the state the polling test counts; orderId and amount
        // 12.5 must come back inside the data tuple parsed from the body.
        assertEquals("ACTIVE", started.getString("state"));
        assertEquals("Approve", started.getString("processname"));
        assertEquals(orderId, started.getTuple("data").getString("orderId"));
        assertEquals(12.5, started.getTuple("data").getDouble("amount"), 0);
        return started.getString("id");
    }

    @Test
    public void processesAreStartedReadAndCancelled() throws Exception {
        String id = startOrder("A7");
        // The path parameters of the request come back under passThroughFields, so the first
        // entry's value is the same id that was sent.
        Tuple got = call("GetIn", "{'pathParameters':[{'key':'id','value':'" + id + "'}]}", "Got");
        assertEquals(id, got.getString("id"));
        assertEquals("Orders", got.getString("modulename"));
        assertTrue(got.getLong("starttime") > 0);
        assertEquals(id, ((Tuple) got.getTuple("passThroughFields").getList("pathParameters").get(0)).getString("value"));

        Tuple cancelled = call("CancelIn", "{'pathParameters':[{'key':'id','value':'" + id + "'}]}", "Cancelled");
        assertEquals("CANCELLED", cancelled.getString("state"));
        // The cancel is checked both in the operator's reply and in the state the service itself
        // keeps for the id.
        assertEquals("CANCELLED", bpm.state(id));

        // The query asks for state "cancelled" in lower case while replies carry "CANCELLED"; the
        // count of 1 holds only while no other test cancels an Approve instance.
        Tuple listed = call("ListIn", "{'queryParameters':[{'key':'state','value':'cancelled'},{'key':'processName','value':'Approve'}]}",
                "Listed");
        assertEquals(1, listed.getInt("count"));
        assertEquals(id, ((Tuple) listed.getList("instance").get(0)).getString("id"));
    }

    @Test
    public void hyphensInReplyValuesAreKept() throws Exception {
        // startOrder asserts that the orderId comes back unchanged, so "C-3" must survive the
        // reply with its hyphen.
        startOrder("C-3");
    }

    @Test
    public void pollingResendsTheLastTupleUntilAZeroIntervalComes() throws Exception {
        String query = "'queryParameters':[{'key':'processName','value':'Approve'},{'key':'state','value':'ACTIVE'}]";
        // A pollInterval of 100 makes the operator repeat the list call; the count is taken from
        // the second reply, after at least one repeat.
        server.getEnqueuer("ListIn").enqueue(JSONSingleQuotesTupleMaker.MAKER, "{" + query + ",'pollInterval':100}");
        int before = server.getDequeuer("Listed").dequeue(2).get(1).getInt("count");
        startOrder("B1");
        int after = before;
        // Starting B1 raises the ACTIVE Approve count by one; up to 50 further polling tuples are
        // read until a changed count shows up.
        for (int i = 0; i < 50 && after == before; ++i) {
            after = server.getDequeuer("Listed").dequeue(1).get(0).getInt("count");
        }
        assertEquals(before + 1, after);

        // an interval of 0 calls once, now, and stops the polling
        call("ListIn", "{" + query + ",'pollInterval':0}", "Listed");
        Thread.sleep(300);
        // Tuples still queued from the polling before the stop are thrown away, so that 500 ms
        // with nothing new shows the polling has ended.
        server.getDequeuer("Listed").dequeue(-1, 100, TimeUnit.MILLISECONDS);
        List<Tuple> more = server.getDequeuer("Listed").dequeue(-1, 500, TimeUnit.MILLISECONDS);
        assertTrue(more.isEmpty());
    }

    /**
     * Builds an application with one service call operator reading stream In with the given
     * fields, a GET to the instances URL without authentication, output schema Count and any extra
     * params, and returns the message of its load failure; a successful load fails the test.
     */
    private static String typecheckError(String inputFields, String params) {
        String app = "<modify version=\"1\"><add><named-schemas><schema name=\"Count\"><field name=\"count\" type=\"int\"/>"
                + "</schema></named-schemas><stream name=\"In\"><schema>" + inputFields + "</schema></stream>"
                + "<output-stream name=\"Out\"/><box name=\"Call\" type=\"java\"><input port=\"1\" stream=\"In\"/>"
                + "<output port=\"1\" stream=\"Out\"/>"
                + "<param name=\"javaclass\" value=\"com.melnodor.sb.adapter.activematrix.bpm.BPMServiceCall\"/>"
                + "<param name=\"url\" value=\"" + bpm.url() + "/bpm/rest/process/instances\"/>"
                + "<param name=\"httpRequestType\" value=\"GET\"/><param name=\"Authentication\" value=\"None\"/>"
                + "<param name=\"outputSchema\" value=\"Count\"/>" + params + "</box></add></modify>";
        try {
            server.loadAppString(app, "bad");
        } catch (StreamBaseException e) {
            return e.getMessage();
        }
        throw new AssertionError("the application loaded");
    }

    private static void assertContains(String expected, String actual) {
        // The actual message is the assertion text, so a failure shows what was reported; a null
        // message counts as not containing the text.
        assertTrue(actual, actual != null && actual.contains(expected));
    }

    @Test
    public void badInputSchemasAndPropertiesAreRefused() throws Exception {
        // In order: a queryParameters list of strings, a pollInterval of type long, and a
        // PollInterval property of -1.
        assertContains("queryParameters field must be a valid field",
                typecheckError("<field name=\"queryParameters\" type=\"list\"><element-type type=\"string\"/></field>", ""));
        assertContains("pollInterval field must be a valid field", typecheckError("<field name=\"pollInterval\" type=\"long\"/>", ""));
        assertContains("The poll interval must be 0 or greater",
                typecheckError("<field name=\"body\" type=\"string\"/>", "<param name=\"PollInterval\" value=\"-1\"/>"));
    }

    @Test
    public void refusalsGoToTheStatusPort() throws Exception {
        // A refused request gives no reply but an Error tuple on a status stream, whose message
        // carries the HTTP response code.
        Tuple s = call("GetIn", "{'pathParameters':[{'key':'id','value':'pi99'}]}", "IntruderStatus");
        assertEquals("Error", s.getString("type"));
        assertTrue(s.getString("message"), s.getString("message").contains("Error Response Code [401]"));

        s = call("CancelIn", "{'pathParameters':[{'key':'id','value':'pi99'}]}", "CancelStatus");
        assertTrue(s.getString("message"), s.getString("message").contains("[404]")
                && s.getString("message").contains("No process instance pi99"));

        Tuple in = JSONSingleQuotesTupleMaker.MAKER.createTuple(server.getEnqueuer("StartIn").getSchema(),
                "{'pathParameters':[{'key':'module','value':'Orders'},{'key':'process','value':'Approve'}]}");
        // A body that is not valid JSON makes the service answer 400, which also arrives on a
        // status stream.
        in.setString("body", "{not json");
        server.getEnqueuer("StartIn").enqueue(in);
        s = server.getDequeuer("StartStatus").dequeue(1).get(0);
        assertTrue(s.getString("message"), s.getString("message").contains("[400]"));
    }
}
