/*
 * Starts one embedded server, reads this node's name and loads Router.sbapp, then checks each
 * routing policy by sending orders that name a target node and reading the output streams. A
 * helper builds tuples with a nested leg, and the hash test calls the router's private hash method
 * by reflection to show that only leg.venue is hashed. The typecheck test loads RouterOne.sbapp
 * with bad policies and parameters and matches the error text.
 */
package com.melnodor.sb.operator.router;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThat;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.TestApps;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Router in Router.sbapp on the single node of the node-platform stand-in: broadcast (with the node's name
 * and completion), round robin and hash over the default availability zone, to a named node and to a node that is
 * not there, queue commands; the hash of a field inside a tuple field; typecheck errors.
 */
public class RouterTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static SBServerManager server;
    /** the name of this node, which the server sets */
    private static String node;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        // Read after startServer; each order sends this name as its target node, so every policy
        // delivers the order to this one node.
        node = System.getProperty("com.kabira.platform.node.name");
        TestApps.load(server, "Router.sbapp", dir.getRoot(), "default");
        server.startContainers();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdownServer();
    }

    @Test
    public void tuplesAreRoutedToThisNode() throws Exception {
        // The second value is the target node; with this node, broadcast, round robin, hash and
        // the named-node route all deliver the order.
        server.getEnqueuer("Orders").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "IBM", node });
        Tuple broadcast = server.getDequeuer("Broadcast").dequeue(1).get(0);
        // The broadcast output adds the receiving node's name in the node field.
        assertEquals("IBM " + node, broadcast.getString("symbol") + " " + broadcast.getString("node"));
        // The completion output carries the routed tuple in its Tuple field.
        assertEquals("IBM", server.getDequeuer("Completed").dequeue(1).get(0).getTuple("Tuple").getString("symbol"));
        assertEquals("IBM", server.getDequeuer("RoundRobin").dequeue(1).get(0).getString("symbol"));
        assertEquals("IBM", server.getDequeuer("Hashed").dequeue(1).get(0).getString("symbol"));
        assertEquals("IBM", server.getDequeuer("ToNode").dequeue(1).get(0).getString("symbol"));
    }

    @Test
    public void anInactiveNodeAndABadQueueCommandAreErrors() throws Exception {
        // "nowhere" is not an active node, so the order turns into an error instead of being
        // routed.
        server.getEnqueuer("Orders").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "X", "nowhere" });
        assertThat(server.getDequeuer("Errors").dequeue(1).get(0).toString(),
                containsString("Node nowhere is not active"));
        // Only one error is read, so QUEUE_FLUSH must not put an error ahead of the one JUMP
        // produces.
        server.getEnqueuer("Control").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "QUEUE_FLUSH", "" },
                new Object[] { "JUMP", "" });
        assertThat(server.getDequeuer("Errors").dequeue(1).get(0).toString(),
                containsString("Illegal queue command JUMP"));
    }

    /**
     * Builds a Legs tuple whose only set field is the nested leg, holding the given venue and
     * size.
     */
    private static Tuple leg(Schema schema, String venue, int size) throws Exception {
        Tuple leg = schema.getField("leg").getSchema().createTuple();
        leg.setString("venue", venue);
        leg.setInt("size", size);
        Tuple t = schema.createTuple();
        t.setTuple("leg", leg);
        return t;
    }

    @Test
    public void aFieldInsideATupleFieldIsHashed() throws Exception {
        Schema schema = server.getEnqueuer("Legs").getSchema();
        server.getEnqueuer("Legs").enqueue(leg(schema, "NYSE", 1));
        // The nested field is addressed by its dotted path.
        assertEquals("NYSE", server.getDequeuer("HashedLegs").dequeue(1).get(0).getString("leg.venue"));
        // the partition is chosen by this hash; the stand-in has one partition
        Method hash = RouterOperator.class.getDeclaredMethod("hashInputFields", Tuple.class);
        hash.setAccessible(true);
        // Looked up by its qualified name, container then operator.
        RouterOperator router = RouterOperator.getRouter("default.ByVenue");
        Object nyse = hash.invoke(router, leg(schema, "NYSE", 1));
        // A different venue gives a different hash, while the same venue with another size gives
        // the same one, so size plays no part in the hash.
        assertNotEquals(nyse, hash.invoke(router, leg(schema, "LSE", 1)));
        assertEquals(nyse, hash.invoke(router, leg(schema, "NYSE", 2)));
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        // A control schema with only a Command field.
        String control = "<field name=\"Command\" type=\"string\"/>";
        // The Hash policy with no input field names.
        assertThat(TestApps.loadFails(server, "RouterOne.sbapp", dir.getRoot(), "nofields", "CONTROL", control,
                "INPUT2", "", "PARAMS", "<param name=\"routerPolicy\" value=\"Hash\"/>"),
                containsString("at least one input field name must be specified"));
        // Custom Node names a field, host, that the input schema lacks.
        assertThat(TestApps.loadFails(server, "RouterOne.sbapp", dir.getRoot(), "field", "CONTROL", control,
                "INPUT2", "", "PARAMS", "<param name=\"routerPolicy\" value=\"Custom Node\"/>"
                        + "<param name=\"inputFieldNames.0\" value=\"host\"/>"),
                containsString("field \"host\" is not in the input schema"));
        // Broadcast would add an output field node, which the input already has.
        assertThat(TestApps.loadFails(server, "RouterOne.sbapp", dir.getRoot(), "host", "CONTROL", control,
                "INPUT2", "", "PARAMS", "<param name=\"routerPolicy\" value=\"Broadcast\"/>"
                        + "<param name=\"outputHostField\" value=\"node\"/>"),
                containsString("Output host field \"node\" can not be present in input schema"));
        // The queue control port is on, but the control stream has no Target field.
        assertThat(TestApps.loadFails(server, "RouterOne.sbapp", dir.getRoot(), "control", "CONTROL", control,
                "INPUT2", "<input port=\"2\" stream=\"Control\"/>", "PARAMS",
                "<param name=\"routerPolicy\" value=\"Broadcast\"/>"
                        + "<param name=\"enableQueueControlPort\" value=\"true\"/>"),
                containsString("Missing \"Target\" field in input schema"));
    }
}
