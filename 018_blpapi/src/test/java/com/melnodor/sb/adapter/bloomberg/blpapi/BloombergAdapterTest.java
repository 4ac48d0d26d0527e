/*
 * Tests the Bloomberg adapters by starting an in-process Bloomberg server, seeding it with an
 * authorized UUID, an application, a user token, two fields, reference data (plain and overridden)
 * and a market list, then loading the test application against it. Each test drives an adapter box
 * by enqueuing command tuples into its "<box>In" stream and reading its "<box>Status", Data, Ref,
 * List and Meta streams. The two static servers are shared by all tests: start() must run first,
 * and stop() tears both down after the last test.
 */
package com.melnodor.sb.adapter.bloomberg.blpapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bloomberglp.blpapi.BlpServer;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Bloomberg Server API and Managed B-Pipe adapters against the in-process Bloomberg server: connect and
 * authorize, initial and command subscriptions with ticks, unsubscribe and list, reference data with overrides,
 * market-list snapshots, field info, user authorization with entitlements, and the failures they report.
 */
public class BloombergAdapterTest {
    private static BlpServer bloomberg;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        bloomberg = new BlpServer();
        // The application and the user token both get 14, the EID that the entitled tick in the
        // B-Pipe test carries; a tick with EID 99 is dropped.
        bloomberg.authorizeUuid(1234);
        bloomberg.addApplication("sbapp", 14);
        bloomberg.addUserToken("user-1", 14);
        bloomberg.addField("PR005", "PX_LAST", "Double", "Last Price", "Market Activity");
        bloomberg.addField("RQ002", "BID", "Double", "Bid Price", "Market Activity");
        bloomberg.setReferenceData("IBM US Equity", "NAME", "INTL BUSINESS MACHINES");
        bloomberg.setReferenceData("IBM US Equity", "PX_LAST", 140.5);
        // The overridden value is returned only when the request carries PRICING_SOURCE=BVAL as an
        // override, which is what the reference-data test checks (140.25 versus the plain 140.5).
        bloomberg.setReferenceData("IBM US Equity", "PX_LAST", "PRICING_SOURCE", "BVAL", 140.25);
        // LinkedHashMap keeps the entry's fields in insertion order.
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("ID_BB_UNIQUE", "EQ0010080100001000");
        entry.put("SECURITY_TYP2", "Common Stock");
        bloomberg.setMarketList("LIST1", List.of(entry));
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so the Nowhere box's Connect fails with a Session/Failed status.
        int nowhere;
        try (ServerSocket s = new ServerSocket(0)) {
            nowhere = s.getLocalPort();
        }
        // The application's @PARAM0@ becomes the Bloomberg server's port and @PARAM1@ the unused
        // port.
        server = TestApp.start(BloombergAdapterTest.class, "Bloomberg.sbapp", bloomberg.port(), nowhere);
    }

    @AfterClass
    public static void stop() throws Exception {
        // server stays null if loading the application threw, yet the Bloomberg server must still
        // be closed.
        if (server != null) {
            server.shutdownServer();
        }
        bloomberg.close();
    }

    /**
     * Builds an empty tuple of the box's input schema with only Command set; nothing is sent until
     * send().
     */
    private static Tuple command(String box, String command) throws Exception {
        Enqueuer in = server.getEnqueuer(box + "In");
        Tuple t = in.getSchema().createTuple();
        t.setString("Command", command);
        return t;
    }

    /**
     * nameValues alternates field name and value, so an odd count throws
     * ArrayIndexOutOfBoundsException; the nested tuple is built from the schema of the named
     * field, and the same command is returned so calls can be chained into send().
     */
    private static Tuple params(Tuple command, String field, Object... nameValues) throws Exception {
        Schema s = command.getSchema().getField(field).getSchema();
        Tuple p = s.createTuple();
        for (int i = 0; i < nameValues.length; i += 2) {
            p.setField((String) nameValues[i], nameValues[i + 1]);
        }
        command.setTuple(field, p);
        return command;
    }

    private static void send(String box, Tuple command) throws Exception {
        server.getEnqueuer(box + "In").enqueue(command);
    }

    /** Status tuples of the box until one of the type and action. */
    private static Tuple status(String box, String type, String action) throws Exception {
        Dequeuer d = server.getDequeuer(box + "Status");
        // Non-matching status tuples are consumed and discarded, so callers must wait for statuses
        // in the order the adapter emits them; after 30 dequeues without a match the test fails.
        for (int i = 0; i < 30; ++i) {
            List<Tuple> got = d.dequeue(1);
            if (!got.isEmpty() && type.equals(got.get(0).getString("type")) && action.equals(got.get(0).getString("action"))) {
                return got.get(0);
            }
        }
        throw new AssertionError("no status " + type + "/" + action + " on " + box);
    }

    /**
     * Builds a tick as an ordered map of alternating field names and values for BlpServer.publish.
     */
    private static Map<String, Object> tick(Object... nameValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            m.put((String) nameValues[i], nameValues[i + 1]);
        }
        return m;
    }

    @Test
    public void serverApiSubscriptionsReferenceDataListsAndFields() throws Exception {
        send("Api", command("Api", "Connect"));
        assertTrue(status("Api", "Session", "Started").getString("message").contains("127.0.0.1:" + bloomberg.port()));
        status("Api", "Authorization", "Succeeded");
        // This subscription is the initial one from the application's configuration, sent without
        // any Subscribe command; its object names the output schema fields BID, ASK, LAST_PRICE
        // and EID.
        assertTrue(status("Api", "Subscription", "SubscriptionStarted").getString("object").startsWith("IBM US Equity, fields=BID,ASK,LAST_PRICE,EID"));

        // VOLUME is not among the subscribed fields, and LAST_PRICE is left out of the tick, so it
        // arrives null and is marked absent in FieldPresence.
        bloomberg.publish("IBM US Equity", tick("BID", 139.5, "ASK", 139.75, "VOLUME", 100L));
        Tuple data = server.getDequeuer("ApiData").dequeue(1).get(0);
        assertEquals(139.5, data.getDouble("BID"), 0);
        assertTrue(data.getTuple("FieldPresence").getBoolean("ASK"));
        assertFalse(data.getTuple("FieldPresence").getBoolean("LAST_PRICE"));
        assertTrue(data.isNull("LAST_PRICE"));

        send("Api", params(command("Api", "Subscribe"), "SubscriptionParameters", "Topics", Arrays.asList("MSFT US Equity"),
                "Options", "interval=5"));
        // The Options string is appended to the status object as "options=interval=5".
        assertEquals("MSFT US Equity, fields=BID,ASK,LAST_PRICE,EID, options=interval=5",
                status("Api", "Subscription", "SubscriptionStarted").getString("object"));
        // ListSub and ListSubscriptions are both accepted as the list command; the counts go 2,
        // then 1 after unsubscribing MSFT.
        send("Api", command("Api", "ListSub"));
        assertEquals(2, server.getDequeuer("ApiMeta").dequeue(1).get(0).getList("Subscriptions").size());
        send("Api", params(command("Api", "Unsubscribe"), "SubscriptionParameters", "Topics", Arrays.asList("MSFT US Equity")));
        status("Api", "Subscription", "SubscriptionTerminated");
        send("Api", command("Api", "ListSubscriptions"));
        List<?> subs = server.getDequeuer("ApiMeta").dequeue(1).get(0).getList("Subscriptions");
        assertEquals(1, subs.size());

        Tuple ref = params(command("Api", "ReferenceData"), "ReferenceDataParameters", "Securities",
                Arrays.asList("IBM US Equity", "NOSUCH Equity"));
        send("Api", ref);
        Tuple r = server.getDequeuer("ApiRef").dequeue(1).get(0); // the unknown security gives no tuple
        assertEquals("IBM US Equity", r.getString("Security"));
        assertEquals("INTL BUSINESS MACHINES", r.getString("NAME"));
        assertEquals(140.5, r.getDouble("PX_LAST"), 0);
        // The Overrides list's element schema is looked up from the command schema to build a
        // FieldId/Value override tuple.
        Schema ov = ref.getSchema().getField("ReferenceDataParameters").getSchema().getField("Overrides").getElementType().getSchema();
        Tuple o = ov.createTuple();
        o.setString("FieldId", "PRICING_SOURCE");
        o.setString("Value", "BVAL");
        send("Api", params(command("Api", "ReferenceData"), "ReferenceDataParameters", "Securities",
                Arrays.asList("IBM US Equity"), "Overrides", Arrays.asList(o)));
        assertEquals(140.25, server.getDequeuer("ApiRef").dequeue(1).get(0).getDouble("PX_LAST"), 0);

        send("Api", params(command("Api", "MarketListSnapshot"), "MarketListSnapshotParameters", "Topic", "LIST1"));
        Tuple list = server.getDequeuer("ApiList").dequeue(1).get(0);
        assertEquals("LIST1", list.getString("LIST_ID"));
        assertEquals("Common Stock", ((Tuple) list.getList("LIST_INSERT_ENTRIES").get(0)).getString("SECURITY_TYP2"));

        // Id is comma-separated; Fields holds one result per id in the same order, and the unknown
        // id gets a FieldError instead of a Description.
        send("Api", params(command("Api", "FieldInfo"), "FieldParameters", "Id", "PX_LAST,NOPE"));
        Tuple fields = server.getDequeuer("ApiMeta").dequeue(1).get(0).getTuple("FieldsResult");
        assertTrue(fields.getBoolean("FinalResult"));
        Tuple f0 = (Tuple) fields.getList("Fields").get(0), f1 = (Tuple) fields.getList("Fields").get(1);
        assertEquals("Last Price", f0.getString("Description"));
        assertEquals("Unknown Field Id/Mnemonic", f1.getString("FieldError"));

        // Disconnect drops every subscription, so the tick published afterwards reaches none and
        // the list comes back empty.
        send("Api", command("Api", "Disconnect"));
        bloomberg.publish("IBM US Equity", tick("BID", 1.0));
        send("Api", command("Api", "ListSub"));
        assertEquals(0, server.getDequeuer("ApiMeta").dequeue(1).get(0).getList("Subscriptions").size());
    }

    @Test
    public void bPipeApplicationAndUserAuthorizationWithEntitlements() throws Exception {
        // B-Pipe connects with application authorization, then opens the service, before any user
        // can authorize.
        send("Pipe", command("Pipe", "Connect"));
        status("Pipe", "Authorization", "Succeeded");
        status("Pipe", "Service", "Opened");
        // A user token seeded in the server authorizes; the unknown "forged" token gives
        // UserAuthorization/Failed.
        send("Pipe", params(command("Pipe", "Authorize"), "SubscriptionParameters", "Token", "user-1"));
        status("Pipe", "UserAuthorization", "Succeeded");
        send("Pipe", params(command("Pipe", "Authorize"), "SubscriptionParameters", "Token", "forged"));
        status("Pipe", "UserAuthorization", "Failed");

        // Subscribing with a user token makes the adapter check each tick's EID against
        // entitlements and copy the token into the data tuple.
        send("Pipe", params(command("Pipe", "Subscribe"), "SubscriptionParameters", "Topics", Arrays.asList("VOD LN Equity"),
                "Token", "user-1"));
        status("Pipe", "Subscription", "SubscriptionStarted");
        bloomberg.publish("VOD LN Equity", tick("BID", 7.0, "EID", 99)); // the application is not entitled to it: dropped
        bloomberg.publish("VOD LN Equity", tick("BID", 8.0, "EID", 14));
        Tuple data = server.getDequeuer("PipeData").dequeue(1).get(0);
        assertEquals(8.0, data.getDouble("BID"), 0);
        assertEquals("user-1", data.getString("Token"));

        send("Pipe", params(command("Pipe", "Subscribe"), "SubscriptionParameters", "Topics", Arrays.asList("BP/ LN Equity"),
                "Token", "forged"));
        // A subscription under a token that failed authorization is rejected as user input, with
        // the token as the status object.
        assertEquals("forged", status("Pipe", "User Input", "Rejected").getString("object"));
        send("Pipe", command("Pipe", "Disconnect"));
    }

    @Test
    public void failuresAreReported() throws Exception {
        // Denied fails at authorization, Nowhere at the session, since nothing listens on its
        // port.
        send("Denied", command("Denied", "Connect"));
        status("Denied", "Authorization", "Failed");
        send("Nowhere", command("Nowhere", "Connect"));
        status("Nowhere", "Session", "Failed");
        send("Nowhere", command("Nowhere", "Disconnect"));

        send("Denied", command("Denied", "Jump"));
        // The rejection quotes the command lower-cased in brackets.
        assertTrue(status("Denied", "User Input", "Rejected").getString("message").startsWith("Unknown command: [jump]"));
        // A fields= option is rejected because the fields come from the output schema, whereas an
        // unparseable option passes input checks and fails only at subscription time.
        send("Denied", params(command("Denied", "Subscribe"), "SubscriptionParameters", "Topics", Arrays.asList("IBM US Equity"),
                "Options", "fields=BID"));
        assertTrue(status("Denied", "User Input", "Rejected").getString("message").contains("Fields must be specified in output schema"));
        send("Denied", params(command("Denied", "Subscribe"), "SubscriptionParameters", "Topics", Arrays.asList("IBM US Equity"),
                "Options", "bad option"));
        assertTrue(status("Denied", "Subscription", "Failed").getString("message").contains("Invalid subscription option"));

        // The text is only typechecked here, never run, so the ports given are not connected to.
        String app = TestApp.text(BloombergAdapterTest.class, "Bloomberg.sbapp", 1, 2);
        // Replaces the first OutputSchema parameter with an empty schema, XML-escaped inside the
        // attribute, so the typecheck must fail; the error text doubles as the assertion message.
        String noSchema = app.replaceFirst("name=\"OutputSchema\" value=\"[^\"]*\"", "name=\"OutputSchema\" value=\"&lt;schema/&gt;\"");
        assertTrue(TestApp.typecheckError(noSchema), TestApp.typecheckError(noSchema).contains("Output schema must be specified"));
    }
}
