/*
 * Runs Store.sbapp against two local WITSML store servers started for the class. The first is open
 * and its URI is written into the application. The second needs a user name and password and is
 * reached only when a connection tuple names it. The wells helper builds a tuple whose witsml list
 * holds one element per string array. Each test enqueues on an input stream, reads the result or
 * the status message, and checks the store's content directly through get, count and add. The
 * server and both stores are shared, so the uids written by one test remain for the others.
 */
package com.melnodor.sb.adapter.witsml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.stubs.witsml.WitsmlStoreStandIn;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.net.Authenticator;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The WITSML store operators against the stand-in store: wells added, updated, read and deleted, wellbores read
 * by the general reader, the server's capabilities, and the store's refusals reported on the status ports.
 */
public class StoreTest {
    /**
     * Its URI is substituted into the application text, so operators reach it without a connection
     * tuple.
     */
    private static WitsmlStoreStandIn store;
    /**
     * This store refuses requests that lack its credentials.
     */
    private static WitsmlStoreStandIn secured;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        store = new WitsmlStoreStandIn().start();
        secured = new WitsmlStoreStandIn("driller", "s3cret").start();
        server = TestApp.start(TestApp.text("Store.sbapp", store.getURI()));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        // The stores close after the server shuts down, so the operators lose no endpoint while
        // still running.
        store.close();
        secured.close();
    }

    /**
     * add is a Boolean so that null leaves addToStore unset. Entry i of each array goes into field
     * i of the element schema, and the tests rely on the order uid, name, country.
     */
    private static Tuple wells(Enqueuer in, Boolean add, String[]... wells) throws Exception {
        Tuple t = in.getSchema().createTuple();
        List<Tuple> list = new ArrayList<>();
        for (String[] w : wells) {
            Tuple e = t.getSchema().getField("witsml").getElementType().getSchema().createTuple();
            for (int i = 0; i < w.length; i++) {
                if (w[i] != null) {
                    // A null entry leaves its field null, which is how an update sends only some
                    // fields.
                    e.setString(i, w[i]);
                }
            }
            list.add(e);
        }
        t.setList("witsml", list);
        if (add != null) {
            t.setBoolean("addToStore", add);
        }
        return t;
    }

    /**
     * Reads only the first status tuple's message, so each request that reports a status must be
     * followed by exactly one call.
     */
    private static String message(Dequeuer status) throws Exception {
        return TestApp.next(status).getString("message");
    }

    @Test
    public void wellsAreAddedUpdatedReadAndDeleted() throws Exception {
        Enqueuer write = server.getEnqueuer("WellsIn");
        Dequeuer writeStatus = server.getDequeuer("WriteStatus");
        // The flag is left unset, yet w-1 ends up in the store below, so this write adds a new
        // well.
        write.enqueue(wells(write, null, new String[] { "w-1", "Alpha 1", "Norway" }));
        assertEquals("Action Complete", message(writeStatus));
        write.enqueue(wells(write, true, new String[] { "w-2", "Beta 2", "Denmark" }));
        assertEquals("Action Complete", message(writeStatus));
        assertTrue(store.get("well", "w-1"), store.get("well", "w-1").contains("<name>Alpha 1</name>"));

        // an update sends only the fields it has
        write.enqueue(wells(write, false, new String[] { "w-1", "Alpha 1A", null }));
        assertEquals("Action Complete", message(writeStatus));
        String w1 = store.get("well", "w-1");
        assertTrue(w1, w1.contains("<name>Alpha 1A</name>") && w1.contains("<country>Norway</country>"));

        // a read with a template per well; one with no uid asks for every well
        Enqueuer read = server.getEnqueuer("ReadIn");
        read.enqueue(wells(read, null, new String[] { "w-1", null, null }));
        Tuple result = TestApp.next(server.getDequeuer("Wells"));
        List<?> found = result.getTuple("wells").getList("well");
        assertEquals(1, found.size());
        Tuple well = (Tuple) found.get(0);
        assertEquals("w-1", well.getString("uid"));
        assertEquals("Alpha 1A", well.getString("name"));
        assertEquals("Norway", well.getString("country"));
        assertEquals("1.4.1.1", result.getTuple("wells").getString("version"));
        // The result carries the input tuple under passThrough.
        assertEquals("w-1", ((Tuple) result.getTuple("passThrough").getList("witsml").get(0)).getString("uid"));
        assertFalse(result.getTuple("metrics").isNull("sendRequestTimeMS"));
        read.enqueue(wells(read, null, new String[] { null, null, null }));
        // At this point w-1 and w-2 are the wells this test has written.
        assertEquals(2, TestApp.next(server.getDequeuer("Wells")).getTuple("wells").getList("well").size());

        // deleting an element of a well, then the well
        Enqueuer deleteCountry = server.getEnqueuer("DeleteCountryIn");
        // Only uid is set. The operator on DeleteCountryIn removes the country element, as the
        // store check below shows, and leaves the well itself in place.
        Tuple t = deleteCountry.getSchema().createTuple();
        Tuple e = t.getSchema().getField("witsml").getElementType().getSchema().createTuple();
        e.setString("uid", "w-2");
        t.setList("witsml", Arrays.asList(e));
        deleteCountry.enqueue(t);
        assertEquals("Action Complete", message(server.getDequeuer("DeleteCountryStatus")));
        assertFalse(store.get("well", "w-2").contains("country"));

        Enqueuer delete = server.getEnqueuer("DeleteIn");
        delete.enqueue(wells(delete, null, new String[] { "w-2" }));
        Dequeuer deleteStatus = server.getDequeuer("DeleteStatus");
        assertEquals("Action Complete", message(deleteStatus));
        assertNull(store.get("well", "w-2"));
        // w-1 is the well this test leaves behind.
        assertEquals(1, store.count("well"));
    }

    @Test
    public void theStoresRefusalsAreReported() throws Exception {
        Enqueuer write = server.getEnqueuer("WellsIn");
        Dequeuer writeStatus = server.getDequeuer("WriteStatus");
        // Adding w-9 a second time is refused with code -405, and updating an unknown uid with
        // -433. The store's code appears in brackets in the message.
        write.enqueue(wells(write, true, new String[] { "w-9", "Nine", null }));
        assertEquals("Action Complete", message(writeStatus));
        write.enqueue(wells(write, true, new String[] { "w-9", "Nine again", null }));
        assertEquals("Unable to process the request [-405]: A well with uid 'w-9' already exists", message(writeStatus));
        write.enqueue(wells(write, false, new String[] { "w-none", "Nobody", null }));
        assertEquals("Unable to process the request [-433]: No well with uid 'w-none' exists", message(writeStatus));

        Enqueuer delete = server.getEnqueuer("DeleteIn");
        delete.enqueue(wells(delete, null, new String[] { "w-none" }));
        Tuple status = TestApp.next(server.getDequeuer("DeleteStatus"));
        assertEquals("Unable to process the request [-433]: No well with uid 'w-none' exists", status.getString("message"));
        // the status carries the input tuple unless told otherwise
        assertEquals("w-none", ((Tuple) status.getTuple("inputTuple").getList("witsml").get(0)).getString("uid"));
    }

    @Test
    public void theConnectionTupleChoosesTheStoreAndItsCredentials() throws Exception {
        secured.add("<wells xmlns=\"http://www.witsml.org/schemas/1series\"><well uid=\"s-1\"><name>Secured</name></well></wells>");
        Enqueuer read = server.getEnqueuer("ReadIn");
        // The connection tuple replaces the service URI and credentials configured in the
        // application for this one request.
        Tuple t = wells(read, null, new String[] { "s-1", null, null });
        Tuple c = t.getSchema().getField("connection").getSchema().createTuple();
        c.setString("serviceURI", secured.getURI());
        c.setBoolean("useAuth", true);
        c.setString("username", "driller");
        c.setString("password", "s3cret");
        t.setTuple("connection", c);
        read.enqueue(t);
        Tuple well = (Tuple) TestApp.next(server.getDequeuer("Wells")).getTuple("wells").getList("well").get(0);
        assertEquals("Secured", well.getString("name"));

        // The same tuple object is changed and set again, so only the password differs. The
        // refusal is the HTTP 401 in the message, with no bracketed store code.
        c.setString("password", "wrong");
        t.setTuple("connection", c);
        read.enqueue(t);
        String refused = message(server.getDequeuer("ReadStatus"));
        assertTrue(refused, refused.startsWith("Unable to process the request: ") && refused.contains("401"));

        // nothing listens there
        int port;
        // Binding to port 0 picks a free port; closing the socket leaves nothing listening there,
        // so the request fails to connect.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort();
        }
        c.setString("serviceURI", "http://127.0.0.1:" + port + "/witsml/store");
        c.setBoolean("useAuth", false);
        t.setTuple("connection", c);
        read.enqueue(t);
        refused = message(server.getDequeuer("ReadStatus"));
        assertTrue(refused, refused.startsWith("Unable to process the request: "));
    }

    @Test
    public void theGeneralReaderReadsAnyObjectType() throws Exception {
        store.add("<wellbores xmlns=\"http://www.witsml.org/schemas/131\"><wellbore uid=\"b-1\" uidWell=\"w-1\">"
                + "<name>Main bore</name></wellbore><wellbore uid=\"b-2\" uidWell=\"w-7\"><name>Side</name></wellbore></wellbores>");
        Enqueuer in = server.getEnqueuer("WellboresIn");
        Tuple t = in.getSchema().createTuple();
        Tuple e = t.getSchema().getField("witsml").getElementType().getSchema().createTuple();
        e.setString("uidWell", "w-1");
        t.setList("witsml", Arrays.asList(e));
        in.enqueue(t);
        Tuple result = TestApp.next(server.getDequeuer("Wellbores"));
        List<?> bores = result.getTuple("wellbores").getList("wellbore");
        assertEquals(1, bores.size());
        assertEquals("b-1", ((Tuple) bores.get(0)).getString("uid"));
        assertEquals("Main bore", ((Tuple) bores.get(0)).getString("name"));
    }

    @Test
    public void theServerTellsItsCapabilities() throws Exception {
        Enqueuer in = server.getEnqueuer("CapsIn");
        in.enqueue(in.getSchema().createTuple());
        Tuple cap = TestApp.next(server.getDequeuer("Capabilities")).getTuple("capServers").getTuple("capServer");
        assertEquals("1.3.1", cap.getString("apiVers"));
        // The server lists two schema versions joined by a comma in a single string.
        assertEquals("1.3.1.1,1.4.1.1", cap.getString("schemaVersion"));
        List<?> functions = cap.getList("function");
        // Five functions are reported, and the first one lists the data object types it can read.
        assertEquals(5, functions.size());
        Tuple get = (Tuple) functions.get(0);
        assertEquals("WMLS_GetFromStore", get.getString("name"));
        assertEquals(Arrays.asList("well", "wellbore", "log", "trajectory"), get.getList("dataObject"));
    }

    @Test
    public void theProxyCredentialsAnswerOnlyTheProxy() throws Exception {
        // The same free-port trick gives a proxy address where nothing listens.
        int port;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Enqueuer read = server.getEnqueuer("ReadIn");
        Tuple t = wells(read, null, new String[] { "w-1", null, null });
        Tuple c = t.getSchema().getField("connection").getSchema().createTuple();
        c.setBoolean("useProxy", true);
        c.setString("proxyServer", "127.0.0.1");
        c.setInt("proxyPort", port);
        c.setString("proxyUsername", "squid");
        c.setString("proxyPassword", "p4ss");
        t.setTuple("connection", c);
        read.enqueue(t);
        // nothing listens at the proxy
        assertTrue(message(server.getDequeuer("ReadStatus")).startsWith("Unable to process the request: "));
        // Sending the request installed a JVM-wide default Authenticator. The checks show it
        // returns null to a server request and gives the proxy user only to a proxy request.
        try {
            URL url = new URL("http://127.0.0.1:" + port + "/");
            assertNull(Authenticator.requestPasswordAuthentication("127.0.0.1", null, port, "http", "store", "basic",
                    url, Authenticator.RequestorType.SERVER));
            assertEquals("squid", Authenticator.requestPasswordAuthentication("127.0.0.1", null, port, "http", "proxy",
                    "basic", url, Authenticator.RequestorType.PROXY).getUserName());
        } finally {
            // Removing the default stops later tests in this JVM from being answered with these
            // credentials.
            Authenticator.setDefault(null);
        }
    }
}
