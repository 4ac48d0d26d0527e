/*
 * Drives the maker adapters of the test application against an in-process venue. The venue side
 * calls methods such as requestQuote, dealOnQuote and chatMessage. The adapter's events are read
 * from the Events stream, and commands are enqueued on Cmd. The venue reports each maker action as
 * a text line from nextMakerAction. The venue and server are created once and shared by every
 * test. Helpers build orders, wait for an event type and assemble quote commands; refusals and
 * connection status appear on OutStatus.
 */
package com.melnodor.sb.adapter.fxallmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fxall.constants.CFXOrderType;
import com.fxall.constants.CInfoRequestType;
import com.fxall.constants.PriceSide;
import com.fxall.coreOrder.CFXLeg;
import com.fxall.coreOrder.CFXOrder;
import com.fxall.coreOrder.CFXRateComponent;
import com.fxall.coreOrder.CFXRequirement;
import com.fxall.coreOrder.COrder;
import com.fxall.coreOrder.ICOrder;
import com.fxall.provider.FxallServer;
import com.fxall.provider.LatencyData;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The FXall maker adapters against the venue stand-in: quote requests answered with quotes, deals accepted and
 * rejected, withdrawals, chat, info requests, latency reports and refused commands.
 */
public class FXallMakerTest {
    private static FxallServer venue;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        venue = new FxallServer("ssl://127.0.0.1:443");
        // The maker is added before the server starts; awaitConnections(1) then waits for the
        // adapter's connection to appear.
        venue.addMaker("maker1", "pw");
        server = TestApp.start(FXallMakerTest.class, "FXall.sbapp");
        awaitConnections(1);
    }

    /** Waits up to 10 s for the venue to hold this many connections. */
    private static void awaitConnections(int count) throws Exception {
        // Polls every 50 ms until a 10-second deadline; the final assertEquals turns a timeout
        // into a failure that shows the count reached.
        long end = System.currentTimeMillis() + 10000;
        while (venue.connectionCount() != count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(count, venue.connectionCount());
    }

    @AfterClass
    public static void stop() throws Exception {
        // server stays null when TestApp.start threw, and then only the venue is closed.
        if (server != null) {
            server.shutdownServer();
        }
        venue.close();
    }

    /** A spot quote request of a taker: buy 1,000,000 EUR against USD. */
    private static COrder request(String fxallId) {
        // The order has one SPOT leg with a bid and an ask component on EUR.USD and one
        // requirement for account ACCT1. The quote test later reads the ask component back to see
        // the quote written into it.
        COrder order = new COrder();
        order.FXallId(fxallId);
        order.TakerName("taker@bank");
        order.Instrument("FX.SPOT");
        order.NumCompetitors(3);
        CFXOrder fx = new CFXOrder();
        fx.Type(CFXOrderType.SPOT);
        fx.BaseCurrency("EUR");
        fx.TermsCurrency("USD");
        fx.DealtCurrency("EUR");
        fx.DealtAmount("1000000");
        CFXLeg leg = new CFXLeg();
        leg.Num(0);
        leg.ValueDateType("SPOT");
        leg.ValueDate("20261221");
        leg.TakerBuysBase(true);
        // The bid is added before the ask; the quote test relies on this order when it falls back
        // to element 1.
        for (PriceSide side : new PriceSide[] { PriceSide.BID, PriceSide.ASK }) {
            CFXRateComponent c = new CFXRateComponent();
            c.Side(side);
            c.CurrencyPair("EUR.USD");
            leg.AddComponent(c);
        }
        CFXRequirement r = new CFXRequirement();
        r.Num(0);
        r.Account("ACCT1");
        r.DealtAmount("1000000");
        leg.AddRequirement(r);
        fx.AddLeg(leg);
        order.AddInstrumentOrder(fx);
        return order;
    }

    /**
     * Reads Events one tuple at a time with 1-second waits until the requested type appears or 10
     * seconds pass. Tuples of other types are discarded, so an event skipped here cannot be read
     * later.
     */
    private static Tuple event(String type) throws Exception {
        Dequeuer d = server.getDequeuer("Events");
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Tuple t : d.dequeue(1, 1, TimeUnit.SECONDS)) {
                if (type.equals(t.getString("EventType"))) {
                    return t;
                }
            }
        }
        throw new AssertionError("no event " + type);
    }

    /**
     * fieldsAndValues alternates field name and value, and each value must have the Java type of
     * its Cmd field. The tuple is returned after it is enqueued.
     */
    private static Tuple command(String command, Object... fieldsAndValues) throws Exception {
        Enqueuer in = server.getEnqueuer("Cmd");
        Tuple t = in.getSchema().createTuple();
        t.setString("Command", command);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            t.setField((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        in.enqueue(t);
        return t;
    }

    /**
     * Builds a SendQuote with one price leg. The references are derived from the ID; for example,
     * 1001 gives q-1001-b and q-1001-a. Only the ask carries TimeToLive 5.
     */
    private static void quote(String fxallId, String bid, String ask) throws Exception {
        Tuple t = server.getEnqueuer("Cmd").getSchema().createTuple();
        // The nested schemas come from the Cmd schema: first the element type of PriceLegs, then
        // its Bid and Ask fields.
        Tuple leg = t.getSchema().getField("PriceLegs").getElementType().getSchema().createTuple();
        Tuple b = leg.getSchema().getField("Bid").getSchema().createTuple();
        b.setString("Reference", "q-" + fxallId + "-b");
        b.setString("SpotRate", bid);
        Tuple a = leg.getSchema().getField("Ask").getSchema().createTuple();
        a.setString("Reference", "q-" + fxallId + "-a");
        a.setInt("TimeToLive", 5);
        a.setString("SpotRate", ask);
        leg.setTuple("Bid", b);
        leg.setTuple("Ask", a);
        command("SendQuote", "FXallId", fxallId, "PriceLegs", Arrays.asList(leg));
    }

    @Test
    public void quoteRequestQuoteAndDeal() throws Exception {
        // The event's ShortTerm must equal 20, the third LatencyData argument.
        venue.requestQuote(request("1001"), new LatencyData(40, 30, 20));
        Tuple e = event("QuoteRequest");
        assertEquals("1001", e.getString("FXallId"));
        Tuple order = e.getTuple("Order");
        assertEquals("taker@bank", order.getString("TakerName"));
        assertEquals(20, e.getTuple("LatencyData").getInt("ShortTerm"));

        quote("1001", "1.08420", "1.08440");
        assertEquals("QUOTE 1001", venue.nextMakerAction());
        assertEquals("1001", event("QuoteAck").getString("FXallId"));
        // the ask the taker buys at went into the order's components
        ICOrder quoted = venue.order("1001");
        CFXLeg leg = (CFXLeg) ((CFXOrder) quoted.InstrumentOrders().nextElement()).Legs().nextElement();
        CFXRateComponent ask = (CFXRateComponent) leg.Components().nextElement();
        // If the first component is not the ask, the second is taken, which matches the
        // bid-then-ask order in request.
        ask = ask.Side() == PriceSide.ASK ? ask : (CFXRateComponent) java.util.Collections.list(leg.Components()).get(1);
        // SpotRate and AllInRate must both equal the ask sent, 1.08440.
        assertEquals("1.08440", ask.Quote().SpotRate());
        assertEquals(5, (int) ask.Quote().TimeToLive());
        assertEquals("1.08440", ask.Quote().AllInRate());

        // The taker deals on the quote. The adapter emits DealRequest, and AcceptDeal must lead to
        // ACCEPT, then AcceptTermsAck and a DealCompleted with Completed true.
        assertTrue(venue.dealOnQuote("1001"));
        assertEquals("1001", event("DealRequest").getString("FXallId"));
        command("AcceptDeal", "FXallId", "1001");
        assertEquals("ACCEPT 1001", venue.nextMakerAction());
        event("AcceptTermsAck");
        assertTrue(event("DealCompleted").getBoolean("Completed"));
    }

    @Test
    public void dealsRejectedQuotesWithdrawnAndAborted() throws Exception {
        venue.requestQuote(request("2001"), null);
        event("QuoteRequest");
        quote("2001", "1.1", "1.2");
        assertEquals("QUOTE 2001", venue.nextMakerAction());
        // The lower-case code market_moved comes back as MARKET_MOVED, so codes are accepted in
        // any case. Quoting the same ID again after the withdrawal is allowed.
        command("WithdrawQuote", "FXallId", "2001", "StandardMsgCode", "market_moved");
        assertEquals("WITHDRAW 2001 MARKET_MOVED", venue.nextMakerAction());
        quote("2001", "1.1", "1.2");
        assertEquals("QUOTE 2001", venue.nextMakerAction());
        assertTrue(venue.dealOnQuote("2001"));
        event("DealRequest");
        command("RejectDeal", "FXallId", "2001", "StandardMsgCode", "CREDIT_LIMIT_EXCEEDED");
        assertEquals("REJECT 2001 CREDIT_LIMIT_EXCEEDED", venue.nextMakerAction());
        // After RejectDeal, the venue's order state is REJECTED.
        assertEquals(com.fxall.constants.COrderState.REJECTED, venue.order("2001").State());

        venue.requestQuote(request("2002"), null);
        event("QuoteRequest");
        command("AbortQuote", "FXallId", "2002", "StandardMsgCode", "PRICE_NOT_AVAILABLE");
        assertEquals("ABORT 2002 PRICE_NOT_AVAILABLE", venue.nextMakerAction());

        venue.requestQuote(request("2003"), null);
        event("QuoteRequest");
        // Here the venue withdraws the request, not the maker, and the adapter must emit
        // QuoteRequestWithdrawn.
        venue.withdrawQuoteRequest("2003");
        assertEquals("2003", event("QuoteRequestWithdrawn").getString("FXallId"));
    }

    @Test
    public void pickupsChatInfoAndLatency() throws Exception {
        venue.requestQuote(request("3001"), null);
        event("QuoteRequest");
        // Each action line holds a verb, the ID and some arguments. SendPickup shows all three
        // maker fields, while ControlCustomerQuote below shows only MakerId and SizeLimit.
        command("SendPickup", "FXallId", "3001", "MakerId", "MK2", "MakerName", "Maker Two", "MakerGroupName", "Makers");
        assertEquals("PICKUP 3001 MK2 Maker Two Makers", venue.nextMakerAction());
        command("ControlCustomerQuote", "FXallId", "3001", "MakerId", "MK1", "MakerName", "Maker One", "MakerGroupName", "Makers",
            "SizeLimit", "5000000");
        assertEquals("CONTROL 3001 MK1 5000000", venue.nextMakerAction());
        command("CreateShareableStream", "FXallId", "3001", "MakerId", "MK1");
        assertEquals("STREAM 3001 MK1", venue.nextMakerAction());

        venue.chatMessage("3001", "can you improve?");
        assertEquals("can you improve?", event("ChatMessage").getString("ChatMessage"));
        command("SendChatMessage", "FXallId", "3001", "ChatMessage", "best I can do");
        assertEquals("CHAT 3001 best I can do", venue.nextMakerAction());

        venue.infoRequest("3001", CInfoRequestType.STATUS, "3001");
        assertEquals("STATUS", event("InfoRequest").getString("InfoRequestType"));
        // The lower-case status is accepted, and the venue's infoResponse then holds order 3001.
        command("SendInfoResponse", "FXallId", "3001", "InfoRequestType", "status", "InfoRequestRejected", false);
        assertEquals("INFO 3001 STATUS", venue.nextMakerAction());
        assertEquals("3001", ((ICOrder) venue.infoResponse("3001")).FXallId());

        venue.latencyReport(new LatencyData(12, 11, 10));
        // LongTerm must equal 12, the first LatencyData argument.
        assertEquals(12, event("LatencyReport").getTuple("LatencyData").getInt("LongTerm"));
        venue.postTradeRequest(request("3002"));
        // A post-trade request arrives with the whole order as the Order sub-tuple.
        assertEquals("3002", event("PostTradeRequest").getTuple("Order").getString("FXallId"));
    }

    @Test
    public void connectAfterDisconnectReconnects() throws Exception {
        // Disconnect and Connect are ordinary Cmd commands, and only the venue's connection count
        // shows their effect. The test ends connected, so later tests still have a session.
        command("Disconnect");
        awaitConnections(0);
        command("Connect");
        awaitConnections(1);
    }

    @Test
    public void refusedCommandsAreReported() throws Exception {
        Dequeuer status = server.getDequeuer("OutStatus");
        // Uses count -1 and a 100 ms wait and discards the result, which empties earlier status
        // tuples so each dequeue(1) below gets the reply to its own command.
        status.dequeue(-1, 100, TimeUnit.MILLISECONDS);
        command("Jump");
        assertTrue(status.dequeue(1).get(0).getString("message").startsWith("Invalid command value: 'Jump'"));
        // 9999 names no deal, LATE is not a standard code, and PRICE is not an InfoRequestType;
        // each refusal yields one status tuple, in command order.
        command("AcceptDeal", "FXallId", "9999");
        assertEquals("No active deal exists with fxallId '9999'", status.dequeue(1).get(0).getString("message"));
        command("RejectDeal", "FXallId", "9999", "StandardMsgCode", "LATE");
        assertTrue(status.dequeue(1).get(0).getString("message").startsWith("Invalid standard message code 'LATE'"));
        command("SendInfoResponse", "FXallId", "1", "InfoRequestType", "PRICE", "InfoRequestRejected", true);
        assertEquals("Invalid InfoRequestType value: 'PRICE': Valid value(s) are: STATUS", status.dequeue(1).get(0).getString("message"));

        // Status replies with type ConnectionStatus and action Up while the adapter is connected.
        command("Status");
        Tuple s = status.dequeue(1).get(0);
        assertEquals("ConnectionStatus", s.getString("type"));
        assertEquals("Up", s.getString("action"));
    }
}
