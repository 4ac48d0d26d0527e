/*
 * Tests the embedded-server test kit against FilterMap.sbapp. The server starts and loads once per
 * class, while containers start before each test and stop after it, and each test gets a new
 * Enqueuer and Expecter. The Expecter compares only symbol and total, so the time field never
 * affects a match. Input is written through several tuple makers and expected output in other
 * formats, so the makers must agree on one schema. Further tests cover failure messages, keeping
 * an interrupt, table reads and unknown names.
 */
package com.melnodor.sb.unittest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.TableAccessor;

import java.util.List;
import java.util.concurrent.TimeUnit;

import junit.framework.ComparisonFailure;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A user's test of FilterMap.sbapp: In -> Filter (price > 10) -> Map (symbol, total = price * qty, at = now())
 * -> Out, with every Out tuple written into the query table Totals.
 */
public class EmbeddedServerTest {
    private static SBServerManager server;

    private Enqueuer in;
    private Expecter out;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        server.loadApp("FilterMap.sbapp");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdownServer();
    }

    @Before
    public void startContainers() throws Exception {
        server.startContainers();
        in = server.getEnqueuer("In");
        // the time of a tuple is not compared
        out = new Expecter(server.getDequeuer("Out"),
                new FieldBasedTupleComparator(FieldBasedTupleComparator.DEFAULT_COMPARATOR, "symbol", "total"));
    }

    @After
    public void stopContainers() throws Exception {
        server.stopContainers();
    }

    @Test
    public void tuplesFromEveryMakerAreFilteredAndMapped() throws Exception {
        // IBM, at price 5, is dropped by the filter, while ORCL gives 20 × 3 = 60.
        in.enqueue(CSVTupleMaker.MAKER, "IBM,5,3", "ORCL,20,3");
        // MSFT gives 12.5 × 2 = 25.
        in.enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "MSFT", 12.5, 2 });
        out.expect(JSONTupleMaker.MAKER, "{\"symbol\":\"ORCL\",\"total\":60.0}",
                "{\"symbol\":\"MSFT\",\"total\":25.0}");

        // SAP passes at 11 > 10 with 11 × 1, and HPQ gives 15 × 2 = 30. expectUnordered accepts
        // them in either order.
        in.enqueue(JSONSingleQuotesTupleMaker.MAKER, "{'symbol':'SAP','price':11,'qty':1}",
                "{'symbol':'HPQ','price':15,'qty':2}");
        out.expectUnordered(JSONSingleQuotesTupleMaker.MAKER, "{'symbol':'HPQ','total':30.0}",
                "{'symbol':'SAP','total':11.0}");
        // Nothing more arrives within 200 ms, which confirms that IBM was filtered out.
        out.expectNothing(200, TimeUnit.MILLISECONDS);
    }

    @Test
    public void mismatchFailsWithExpectedAndActualTuples() throws Exception {
        // IBM gives 20 × 1 = 20, and 21 is expected so that the comparison fails. The 1 s timeout
        // appears in the message.
        in.enqueue(CSVTupleMaker.MAKER, "IBM,20,1");
        out.setTimeout(1, TimeUnit.SECONDS);
        try {
            out.expect(JSONTupleMaker.MAKER, "{\"symbol\":\"IBM\",\"total\":21.0}");
        } catch (ComparisonFailure e) {
            assertEquals("On default.Out expecting 1 tuple in order within 1 seconds:\n"
                    + "Exp: {\"symbol\":\"IBM\",\"total\":21.0}\n"
                    + "Got: {\"symbol\":\"IBM\",\"total\":20.0}", e.getMessage());
            return;
        }
        fail("no failure for a mismatch");
    }

    @Test
    public void anInterruptedDequeueKeepsTheInterrupt() throws Exception {
        // The interrupt is set before the dequeue. Thread.interrupted then clears it again, so
        // later tests do not start interrupted.
        Thread.currentThread().interrupt();
        List<Tuple> got = server.getDequeuer("Out").dequeue(1, 60, TimeUnit.SECONDS);
        assertTrue("interrupt lost", Thread.interrupted());
        assertTrue(got.isEmpty());
    }

    @Test
    public void tableAccessorReadsTheRowsTheApplicationWrote() throws Exception {
        in.enqueue(CSVTupleMaker.MAKER, "IBM,5,3", "ORCL,20,3", "ORCL,30,1");
        // The totals are written as 60 and 30 with no decimals, and the comparison still passes
        // against the double field.
        out.expect(JSONTupleMaker.MAKER, "{\"symbol\":\"ORCL\",\"total\":60}", "{\"symbol\":\"ORCL\",\"total\":30}");

        TableAccessor totals = server.getTableAccessor("default.Totals");
        // Both ORCL tuples share the key symbol, so one row is left, holding the later total of
        // 30.
        assertEquals(1, totals.size(true));
        Tuple key = totals.createRow();
        key.setString("symbol", "ORCL");
        assertEquals(30.0, totals.readPrimary(key).getDouble("total"), 0);
        key.setString("symbol", "IBM");
        // IBM never reached Out, so it has no row.
        assertNull(totals.readPrimary(key));
    }

    @Test
    public void unknownStreamsAndTablesAreReported() throws Exception {
        try {
            server.getEnqueuer("NoSuchStream");
            fail();
        } catch (StreamBaseException e) {
            assertEquals("Undefined stream on enqueue: default.NoSuchStream", e.getMessage());
        }
        try {
            // Unlike the stream name, which is qualified with default., the bare table name is
            // refused with a message containing too short.
            server.getTableAccessor("Totals");
            fail();
        } catch (StreamBaseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("too short"));
        }
    }
}
