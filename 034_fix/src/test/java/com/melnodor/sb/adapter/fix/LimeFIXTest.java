/*
 * Sends one order and receives its report through the test application. The venue demands user and
 * password, and the configuration file carries those credentials. The order tuple's fields must
 * arrive as FIX tags, and a hand-built execution report must come out of ReportOut.
 */
package com.melnodor.sb.adapter.fix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import quickfix.Message;
import quickfix.field.MsgType;

/**
 * The Lime FIX adapters against a QuickFIX/J venue on loopback that admits only the logon with the session's user
 * and password: an order goes out, its execution report comes back through the linked input.
 */
public class LimeFIXTest {

	@Test
	public void anOrderGoesOutAndItsReportComesBack() throws Exception {
		// The venue rejects logons that lack these credentials, so the logon seen below shows the
		// adapter sent the Username and Password from the configuration.
		FixAcceptor venue = new FixAcceptor("limeuser", "s3cret", "CLIENT1");
		File config = new File("lime.cfg").getAbsoluteFile();
		Files.write(config.toPath(), venue.clientConfig("CLIENT1", true).getBytes(StandardCharsets.UTF_8));
		// The configuration's absolute path replaces @PARAM0@ in the application text.
		SBServerManager server = TestApp.start(LimeFIXTest.class, "Lime.sbapp", config.getPath());
		try {
			assertNotNull("no logon", venue.logons.poll(20, TimeUnit.SECONDS));
			Thread.sleep(300); // the linked input attaches within 100 ms of the server's start
			Tuple order = server.getEnqueuer("OrderIn").getSchema().createTuple();
			order.setString("MsgType", "D");
			order.setString("ClOrdID", "ord-1");
			order.setString("Symbol", "IBM");
			order.setString("Side", "1");
			order.setDouble("OrderQty", 100);
			order.setString("OrdType", "1");
			// The time is given in milliseconds since the epoch; the venue must receive it in tag
			// 60 as UTC text with milliseconds.
			order.setTimestamp("TransactTime", Timestamp.msecs(Timestamp.TIMESTAMP, 1700000000000L));
			server.getEnqueuer("OrderIn").enqueue(order);

			Message sent = venue.next();
			assertEquals("D", sent.getHeader().getString(MsgType.FIELD));
			assertEquals("IBM", sent.getString(55));
			// The double quantity 100 must arrive as the text 100, with no decimal part.
			assertEquals("100", sent.getString(38));
			assertEquals("20231114-22:13:20.000", sent.getString(60));

			// Fields 11, 39 and 14 of this report must come out as the tuple's ClOrdID, OrdStatus
			// and CumQty.
			Message report = new Message();
			report.getHeader().setString(MsgType.FIELD, "8");
			report.setString(37, "x1");
			report.setString(17, "e1");
			report.setString(11, "ord-1");
			report.setString(150, "F");
			report.setString(39, "2");
			report.setString(55, "IBM");
			report.setString(54, "1");
			report.setDouble(151, 0);
			report.setDouble(14, 100);
			report.setDouble(6, 123.5);
			venue.send(report, "CLIENT1");

			Tuple t = server.getDequeuer("ReportOut").dequeue(1).get(0);
			assertEquals("8", t.getString("MsgType"));
			assertEquals("ord-1", t.getString("ClOrdID"));
			assertEquals("2", t.getString("OrdStatus"));
			assertEquals(100, t.getDouble("CumQty"), 0);
		} finally {
			server.shutdownServer();
			venue.stop();
		}
	}
}
