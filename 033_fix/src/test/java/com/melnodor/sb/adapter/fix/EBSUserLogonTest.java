package com.melnodor.sb.adapter.fix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import quickfix.Message;
import quickfix.field.MsgType;

/**
 * An adapter that performs a user logon (EBS): after the session logon it sends a UserRequest with the session's
 * user and password, and the venue's UserResponse comes out of the linked input.
 */
public class EBSUserLogonTest {

	@Test
	public void theUserLogsOnAfterTheSessionAndTheResponseComesBack() throws Exception {
		FixAcceptor venue = new FixAcceptor(null, null, "CLIENT1");
		String config = FIXAdaptersTest.config("ebs.cfg",
				venue.clientConfig("CLIENT1", false) + "Username=ebsuser\nPassword=s3cret\n");
		SBServerManager server = TestApp.start(EBSUserLogonTest.class, "EBS.sbapp", config);
		try {
			assertNotNull("no logon", venue.logons.poll(20, TimeUnit.SECONDS));
			Message request = venue.next();
			assertEquals(MsgType.USER_REQUEST, request.getHeader().getString(MsgType.FIELD));
			assertEquals(1, request.getInt(924));
			assertEquals("ebsuser", request.getString(553));
			assertEquals("s3cret", request.getString(554));

			Thread.sleep(300); // the linked input attaches within 100 ms of the server's start
			Message response = new Message();
			response.getHeader().setString(MsgType.FIELD, MsgType.USER_RESPONSE);
			response.setString(923, request.getString(923));
			response.setString(553, "ebsuser");
			response.setInt(926, 1);
			venue.send(response, "CLIENT1");

			Tuple t = server.getDequeuer("Responses").dequeue(1).get(0);
			assertEquals("FIX.4.4", t.getString("__tag_8"));
			assertEquals("BF", t.getString("MsgType"));
			assertEquals(request.getString(923), t.getString("UserRequestID"));
			assertTrue(new String(t.getBlobBuffer("__FIXMessageBody").copyBytes(), StandardCharsets.ISO_8859_1)
					.contains("\u0001926=1\u0001"));
		} finally {
			server.shutdownServer();
			venue.stop();
		}
	}
}
