package com.melnodor.sb.adapter.fxallmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fxall.constants.CFXOrderType;
import com.fxall.coreOrder.CFXLeg;
import com.fxall.coreOrder.CFXOrder;
import com.fxall.coreOrder.CFXRateComponent;
import com.fxall.coreOrder.CFXRequirement;
import com.fxall.coreOrder.COrder;
import com.fxall.constants.PriceSide;
import com.fxall.provider.FxallServer;

import org.junit.Test;

/**
 * The debug harness main() against the venue stand-in (system property fxall.url): it connects as its maker, picks
 * up each quote request and quotes it.
 */
public class HarnessTest {
    @Test
    public void theHarnessPicksUpAndQuotes() throws Exception {
        // The harness reads these properties when it starts, so they must be set before the thread
        // below starts, and the URL must match the one the venue listens on.
        System.setProperty("fxall.url", "ssl://127.0.0.1:8443");
        System.setProperty("fxall.certificateDirectory", ".");
        try (FxallServer venue = new FxallServer("ssl://127.0.0.1:8443")) {
            venue.addMaker("demo-user@example-bank", "<password>");
            // A daemon thread lets the JVM exit after the test even if the harness main method
            // never returns.
            Thread main = new Thread(() -> TCPI.main(new String[0]), "harness");
            main.setDaemon(true);
            main.start();
            // Polls every 50 ms for up to 10 s. The assertion after the loop then reports a
            // harness that never connected, instead of the test hanging.
            long end = System.currentTimeMillis() + 10000;
            while (venue.connectionCount() == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertEquals(1, venue.connectionCount());

            // Builds a spot order with venue id 7001 and one leg that has a bid and an ask rate
            // component and a single empty requirement.
            COrder order = new COrder();
            order.FXallId("7001");
            CFXOrder fx = new CFXOrder();
            fx.Type(CFXOrderType.SPOT);
            CFXLeg leg = new CFXLeg();
            leg.ValueDateType("SPOT");
            leg.TakerBuysBase(true);
            for (PriceSide side : new PriceSide[] { PriceSide.BID, PriceSide.ASK }) {
                CFXRateComponent c = new CFXRateComponent();
                c.Side(side);
                leg.AddComponent(c);
            }
            leg.AddRequirement(new CFXRequirement());
            fx.AddLeg(leg);
            order.AddInstrumentOrder(fx);
            venue.requestQuote(order, null);

            // The first maker action must be the pickup, naming the order id and the maker's id,
            // name and group.
            assertEquals("PICKUP 7001 MyMakerId MyMakerName MyMakerGroupName", venue.nextMakerAction());
            // The requirement checked here is the same object added to the leg above, so this only
            // passes if the pickup writes the maker id back into that object.
            assertEquals("MyMakerId0", ((CFXRequirement) leg.Requirements().nextElement()).MakerId());
            String quote = venue.nextMakerAction();
            // The action text is the assertion message, so a failure shows what the harness
            // actually did.
            assertTrue(quote, "QUOTE 7001".equals(quote));
        }
    }
}
