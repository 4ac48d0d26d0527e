/*
 * Both tests start the application through TestServer, which loads it into the "default" container
 * and starts the containers. The first checks output schemas, sends one command into each of four
 * input streams and expects no output at all. The second edits the application text, or drops the
 * configuration, and checks that loading fails with the expected messages.
 */
package com.melnodor.sb.adapter.etp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The ETP operators in an application: their server definition, schemas and ports typecheck and they start; off
 * Windows no .NET host (ETPAdapter.dll) is loaded and their commands are swallowed.
 */
public class ETPTest {

	@Test
	public void theOperatorsStartAndSwallowTheirCommandsOffWindows() throws Exception {
		SBServerManager server = TestServer.start("etp.sbconf", TestServer.text("ETP.sbapp"));
		try {
			assertTrue(server.getDequeuer("Resources").getSchema().hasField("resource"));
			assertTrue(server.getDequeuer("DataObjects").getSchema().hasField("dataObject"));
			// StreamingStatus is only checked for having some fields, not any particular one.
			assertTrue(server.getDequeuer("StreamingStatus").getSchema().getFieldCount() > 0);
			// Each row is input stream, field, value.
			String[][] commands = { { "ControlIn", "command", "connect" }, { "DiscoveryIn", "uri", "eml://" },
					{ "GetIn", "uri", "eml://witsml14/well(1)" }, { "StreamingIn", "command", "Start" } };
			for (String[] c : commands) {
				Tuple t = server.getEnqueuer(c[0]).getSchema().createTuple();
				t.setString(c[1], c[2]);
				server.getEnqueuer(c[0]).enqueue(t);
			}
			for (String out : new String[] { "ControlStatus", "Resources", "DiscoveryStatus", "DataObjects",
					"GetStatus", "Metadata", "Data", "StreamingStatus" }) {
				// Each stream gets up to 200 ms to give one tuple; the stream name is the
				// assertion message, so a failure names the stream.
				assertEquals(out, 0, server.getDequeuer(out).dequeue(1, 200, TimeUnit.MILLISECONDS).size());
			}
		} finally {
			// Shutting down in finally lets later tests start their own server even after a failed
			// assertion.
			server.shutdownServer();
		}
	}

	@Test
	public void serverDefinitionsTheOperatorsRefuse() throws Exception {
		String app = TestServer.text("ETP.sbapp");
		// Removes the server ID parameter; the pattern holds no regex metacharacters, so
		// replaceFirst matches it literally.
		String msg = TestServer.refusal("etp.sbconf", app.replaceFirst("<param name=\"etpServerID\" value=\"store\"/>", ""));
		assertTrue(msg, msg.contains("etpServerID"));
		msg = TestServer.refusal("etp.sbconf", app.replace("value=\"store\"", "value=\"elsewhere\""));
		assertTrue(msg, msg.contains("Server elsewhere not configured"));
		msg = TestServer.refusal("etp.sbconf", app.replace("value=\"store\"", "value=\"nourl\""));
		assertTrue(msg, msg.contains("Expected a setting for server-url in server definition"));
		// With no configuration, the embedded server has no etp adapter-configuration section.
		msg = TestServer.refusal(null, app);
		assertTrue(msg, msg.contains("Expected at least one <adapter-configuration name='etp'> section"));
	}
}
