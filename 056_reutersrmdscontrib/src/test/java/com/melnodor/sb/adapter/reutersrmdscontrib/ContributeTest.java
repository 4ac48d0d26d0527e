/*
 * Drives the contributor boxes of an application against the in-process RfaProvider and checks
 * both sides. start imports the RFA configuration into Java Preferences, creates the provider,
 * then starts the application and waits for the Contrib and Local boxes to report Ready. Tests
 * enqueue tuples with contribute, take what the provider received from its posts queue, and read
 * acknowledgements or status tuples from the application's output streams. The provider and server
 * are static and shared by all tests, so posts and statuses one test leaves behind can be seen by
 * the next.
 */
package com.melnodor.sb.adapter.reutersrmdscontrib;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;
import com.reuters.rfa.omm.OMMData;
import com.reuters.rfa.omm.OMMEnum;
import com.reuters.rfa.omm.OMMFieldEntry;
import com.reuters.rfa.omm.OMMIterable;
import com.reuters.rfa.omm.OMMMsg;
import com.reuters.rfa.omm.OMMNumeric;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RMDS contributors in an application posting to the test, an RFA provider on port 14003 of the RFA stand-in in this
 * process, which acknowledges the posts.
 */
public class ContributeTest {
    /**
     * Folder of rfa-config.xml. It serves both as the configuration's location and as the resource
     * path handed to the provider and to the application.
     */
    static final String RESOURCES = new File(ContributeTest.class.getResource("rfa-config.xml").getFile()).getParent();
    private static SBServerManager server;
    private static RfaProvider provider;

    @BeforeClass
    public static void start() throws Exception {
        try (InputStream in = new FileInputStream(RESOURCES + "/rfa-config.xml")) {
            Preferences.importPreferences(in);
        }
        // The provider is created before the application starts, so its session exists when the
        // contributors connect.
        provider = new RfaProvider("SBTest::ContribProvSession", RESOURCES);
        server = TestApp.start(ContributeTest.class, "Contribute.sbapp", RESOURCES);
        status("Contrib", "Ready");
        status("Local", "Ready");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        provider.shutdown();
    }

    /** Dequeues status tuples until one with this action comes, and returns it. */
    static Tuple status(String box, String action) throws Exception {
        // Polls in half-second dequeues for about ten seconds at most. Status tuples with other
        // actions are consumed and dropped along the way.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            for (Tuple t : server.getDequeuer(box + "Status").dequeue(1, 500, TimeUnit.MILLISECONDS)) {
                if (action.equals(t.getString("Action"))) {
                    return t;
                }
            }
        }
        throw new AssertionError("no status " + action + " from " + box);
    }

    /**
     * Builds one input tuple for the stream box+"In". The item and ids go into MetaData, where a
     * null PostId or SeqNum leaves that field null; a fixed display name, bid and exchange id go
     * into MarketData.
     */
    private static void contribute(String box, String item, Long postId, Long seqNum) throws Exception {
        Enqueuer in = server.getEnqueuer(box + "In");
        Tuple t = in.getSchema().createTuple();
        Tuple meta = t.getSchema().getField("MetaData").getSchema().createTuple();
        meta.setString("Item", item);
        meta.setField("PostId", postId);
        meta.setField("SeqNum", seqNum);
        Tuple data = t.getSchema().getField("MarketData").getSchema().createTuple();
        data.setString("DSPLY_NAME", "INTL BUS MACHINE");
        data.setDouble("BID", 99.75);
        data.setInt("RDN_EXCHID", 2);
        t.setTuple("MetaData", meta);
        t.setTuple("MarketData", data);
        in.enqueue(t);
    }

    /**
     * Returns the data of the first field entry with this id, or null if the payload has none. The
     * payload must be an iterable of field entries, or the casts fail.
     */
    private static OMMData field(OMMMsg msg, int fid) {
        for (Iterator<?> i = ((OMMIterable) msg.getPayload()).iterator(); i.hasNext();) {
            OMMFieldEntry e = (OMMFieldEntry) i.next();
            if (e.getFieldId() == fid) {
                return e.getData();
            }
        }
        return null;
    }

    @Test
    public void postsAreAcknowledged() throws Exception {
        contribute("Contrib", "IBM.N", 7L, 3L);
        OMMMsg post = provider.posts.poll(10, TimeUnit.SECONDS);
        assertNotNull(post);
        assertEquals("DIRECT_FEED", post.getAttribInfo().getServiceName());
        assertEquals("IBM.N", post.getAttribInfo().getName());
        assertEquals(7, post.getId());
        // Fields 3, 22 and 4 carry the MarketData values sent: the display name, the bid of 99.75,
        // and the exchange id 2, which arrives as an enum.
        assertEquals("INTL BUS MACHINE", field(post, 3).toString());
        assertEquals(99.75, ((OMMNumeric) field(post, 22)).toDouble(), 0);
        assertEquals(2, ((OMMEnum) field(post, 4)).getValue());
        Tuple ack = server.getDequeuer("ContribAcks").dequeue(1, 10, TimeUnit.SECONDS).get(0);
        assertEquals(7L, ack.getLong("PostId"));
        assertEquals(3L, ack.getLong("SeqNum"));
        // An acknowledged post returns the PostId and SeqNum that were sent, with an empty status
        // code.
        assertEquals("", ack.getString("StatusCode"));

        // With nack set, the provider puts a state on its acknowledgement, which reaches the Local
        // box's ack stream as ACCESS_DENIED with the provider's text. nack is cleared afterwards
        // so that later posts get plain acks.
        provider.nack = true;
        contribute("Local", "IBM.N", 8L, null);
        assertEquals(8, provider.posts.poll(10, TimeUnit.SECONDS).getId());
        Tuple nack = server.getDequeuer("LocalAcks").dequeue(1, 10, TimeUnit.SECONDS).get(0);
        assertEquals(8L, nack.getLong("PostId"));
        assertEquals("ACCESS_DENIED", nack.getString("StatusCode"));
        assertEquals("not entitled to post", nack.getString("StatusText"));
        provider.nack = false;
    }

    @Test
    public void badContributionsAreRejected() throws Exception {
        // A post id of 0 and an empty item name are each rejected, with a status message naming
        // the problem.
        contribute("Contrib", "IBM.N", 0L, null);
        assertThat(status("Contrib", "Rejected").getString("Message"), containsString("Invalid postId: '0'"));
        contribute("Contrib", "", null, null);
        assertThat(status("Contrib", "Rejected").getString("Message"), containsString("Invalid item name"));
        // The third tuple leaves PostId, SeqNum and all other market fields unset and sets
        // RDN_EXCHID to 5; the rejection message names RDN_EXCHID.
        Enqueuer in = server.getEnqueuer("ContribIn");
        Tuple t = in.getSchema().createTuple();
        Tuple meta = t.getSchema().getField("MetaData").getSchema().createTuple();
        meta.setString("Item", "IBM.N");
        Tuple data = t.getSchema().getField("MarketData").getSchema().createTuple();
        data.setInt("RDN_EXCHID", 5);
        t.setTuple("MetaData", meta);
        t.setTuple("MarketData", data);
        in.enqueue(t);
        assertThat(status("Contrib", "Rejected").getString("Message"), containsString("RDN_EXCHID"));
    }

    @Test
    public void aServerOnAnotherHostIsNotReached() throws Exception {
        // The Refused box reports the unreachable server's host and port at startup, then rejects
        // tuples as not ready.
        assertThat(status("Refused", "Rejected").getString("Message"), containsString("rmds.example.invalid:14002"));
        contribute("Refused", "IBM.N", 1L, null);
        assertThat(status("Refused", "Rejected").getString("Message"), containsString("not ready to accept tuples"));
    }

    @Test
    public void typecheckRejectsBadProperties() throws Exception {
        String app = TestApp.text(ContributeTest.class, "Contribute.sbapp", RESOURCES);
        // Removes the enum dictionary path at its last occurrence by cutting from its start to the
        // next quote, which leaves that attribute empty. The second case points the configuration
        // at a file name that does not exist.
        int enums = app.lastIndexOf(RESOURCES + "/enumtype.def");
        assertThat(TestApp.typecheckError(app.substring(0, enums) + app.substring(app.indexOf('"', enums))),
            containsString("An enumeration dictionary must be specified"));
        assertThat(TestApp.typecheckError(app.replace("/rfa-config.xml", "/no-config.xml")),
            containsString("Invalid RFA Configuration File"));
    }
}
