package com.melnodor.sb.adapter.fix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import quickfix.Group;
import quickfix.Message;
import quickfix.field.MsgType;

/**
 * The FIX adapters against a QuickFIX/J venue on loopback: an output adapter sends tuples as messages (its logon
 * carrying the venue's credentials), an input linked to it emits the replies, and an input with a session of its
 * own emits the venue's application and admin messages.
 */
public class FIXAdaptersTest {
	private static FixAcceptor venue;
	private static SBServerManager server;

	static String config(String name, String text) throws Exception {
		File file = new File(name).getAbsoluteFile();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	@BeforeClass
	public static void start() throws Exception {
		venue = new FixAcceptor("trader", "s3cret", "CLIENT1", "CLIENT2");
		server = TestApp.start(FIXAdaptersTest.class, "FIX.sbapp",
				config("client1.cfg", venue.clientConfig("CLIENT1", true)),
				config("client2.cfg", venue.clientConfig("CLIENT2", true)));
		assertNotNull("no session logged on", venue.logons.poll(20, TimeUnit.SECONDS));
		assertNotNull("no second session logged on", venue.logons.poll(20, TimeUnit.SECONDS));
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null) {
			server.shutdownServer();
		}
		venue.stop();
	}

	@Test
	public void aRequestGoesOutAndTheLinkedInputEmitsTheReply() throws Exception {
		Thread.sleep(300); // the linked input attaches within 100 ms of the server's start
		Tuple request = server.getEnqueuer("RequestIn").getSchema().createTuple();
		request.setString("MsgType", "V");
		request.setString("MDReqID", "req-1");
		request.setString("SubscriptionRequestType", "1");
		request.setInt("MarketDepth", 1);
		Tuple type = request.getSchema().getField("NoMDEntryTypes").getCompleteDataType().getElementType()
				.getSchema().createTuple();
		type.setString("MDEntryType", "0");
		Tuple symbol = request.getSchema().getField("NoRelatedSym").getCompleteDataType().getElementType()
				.getSchema().createTuple();
		symbol.setString("Symbol", "EUR/USD");
		request.setList("NoMDEntryTypes", Arrays.asList(type));
		request.setList("NoRelatedSym", Arrays.asList(symbol));
		server.getEnqueuer("RequestIn").enqueue(request);

		Message sent = venue.next();
		assertEquals("V", sent.getHeader().getString(MsgType.FIELD));
		assertEquals("CLIENT1", sent.getHeader().getString(49));
		assertEquals("req-1", sent.getString(262));
		assertEquals(1, sent.getInt(264));
		assertEquals("EUR/USD", sent.getGroup(1, 146).getString(55));
		assertEquals("0", sent.getGroup(1, 267).getString(269));

		Message reply = new Message();
		reply.getHeader().setString(MsgType.FIELD, "W");
		reply.setString(262, "req-1");
		reply.setString(55, "EUR/USD");
		for (String[] e : new String[][] { { "0", "1.0825", "1000000" }, { "1", "1.0827", "500000" } }) {
			Group g = new Group(268, 269, new int[] { 269, 270, 271, 0 });
			g.setString(269, e[0]);
			g.setString(270, e[1]);
			g.setString(271, e[2]);
			reply.addGroup(g);
		}
		venue.send(reply, "CLIENT1");

		Tuple snapshot = server.getDequeuer("SnapshotOut").dequeue(1).get(0);
		assertEquals("W", snapshot.getString("MsgType"));
		assertEquals("EUR/USD", snapshot.getString("Symbol"));
		List<Tuple> entries = snapshot.getList("NoMDEntries");
		assertEquals(2, entries.size());
		assertEquals("1", entries.get(1).getString("MDEntryType"));
		assertEquals(1.0827, entries.get(1).getDouble("MDEntryPx"), 0);
		assertEquals(1000000, entries.get(0).getDouble("MDEntrySize"), 0);
	}

	@Test
	public void anInputWithItsOwnSessionEmitsApplicationAndAdminMessages() throws Exception {
		Tuple logon = server.getDequeuer("NewsAdminOut").dequeue(1).get(0);
		assertEquals("A", logon.getString("MsgType"));
		assertEquals("VENUE", logon.getString("SenderCompID"));

		Message news = new Message();
		news.getHeader().setString(MsgType.FIELD, "B");
		news.setString(148, "Rates unchanged");
		Group line = new Group(33, 58);
		line.setString(58, "No change today");
		news.addGroup(line);
		venue.send(news, "CLIENT2");

		Tuple t = server.getDequeuer("NewsOut").dequeue(1).get(0);
		assertEquals("B", t.getString("MsgType"));
		assertEquals("Rates unchanged", t.getString("Headline"));
		assertEquals("No change today", ((Tuple) t.getList("LinesOfText").get(0)).getString("Text"));
		assertTrue(Math.abs(System.currentTimeMillis() - t.getTimestamp("SendingTime").toMsecs()) < 60000);
		assertTrue(t.getString("__FIXMessageBody").contains("\u0001148=Rates unchanged\u0001"));
	}
}
