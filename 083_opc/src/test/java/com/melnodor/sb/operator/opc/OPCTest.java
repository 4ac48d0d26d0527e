/*
 * Loads OPC.sbapp into an embedded server through TestServer. One test feeds commands and node
 * lists to the OPC UA operators and checks that no output stream produces a tuple. The other loads
 * edited copies of the application or configuration and checks the text of each refusal. Each
 * server is shut down at the end of its test.
 */
package com.melnodor.sb.operator.opc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The OPC UA operators in an application: their endpoint definition, schemas and ports typecheck and they start;
 * off Windows no .NET host (OPCAdapter.dll) is loaded and their commands are swallowed.
 */
public class OPCTest {

	@Test
	public void theOperatorsStartAndSwallowTheirCommandsOffWindows() throws Exception {
		SBServerManager server = TestServer.start("opc.sbconf", TestServer.text("OPC.sbapp"));
		try {
			assertTrue(server.getDequeuer("Values").getSchema().getFieldCount() > 0);
			assertTrue(server.getDequeuer("Written").getSchema().getFieldCount() > 0);
			// A "connect" command goes to the control port, and each of the three request ports
			// gets the same single node id.
			Tuple control = server.getEnqueuer("ControlIn").getSchema().createTuple();
			control.setString("Command", "connect");
			server.getEnqueuer("ControlIn").enqueue(control);
			for (String in : new String[] { "BrowseIn", "ReadIn", "SubscribeIn" }) {
				Tuple t = server.getEnqueuer(in).getSchema().createTuple();
				t.setList("NodeList", Arrays.asList("ns=2;s=Temperature"));
				server.getEnqueuer(in).enqueue(t);
			}
			for (String out : new String[] { "ControlStatus", "Nodes", "BrowseStatus", "Values", "ReadStatus",
					"Changes", "SubscribeStatus", "Written", "WriteStatus" }) {
				// For each of the nine output streams, the dequeue must return nothing within 200
				// ms.
				assertEquals(out, 0, server.getDequeuer(out).dequeue(1, 200, TimeUnit.MILLISECONDS).size());
			}
		} finally {
			server.shutdownServer();
		}
	}

	@Test
	public void endpointDefinitionsAndSchemasTheOperatorsRefuse() throws Exception {
		String app = TestServer.text("OPC.sbapp");
		// Removing the server id parameter must give a refusal that names it.
		String msg = TestServer.refusal("opc.sbconf", app.replaceFirst("<param name=\"opcServerID\" value=\"plant\"/>", ""));
		assertTrue(msg, msg.contains("opcServerID"));
		// Every occurrence of value="plant" is renamed, so the operators point at a server that
		// the configuration does not define.
		msg = TestServer.refusal("opc.sbconf", app.replace("value=\"plant\"", "value=\"elsewhere\""));
		assertTrue(msg, msg.contains("Server elsewhere not configured"));
		// The expected message requires the configuration to define "nouri" but without a
		// discovery-uri.
		msg = TestServer.refusal("opc.sbconf", app.replace("value=\"plant\"", "value=\"nouri\""));
		assertTrue(msg, msg.contains("Expected a setting for discovery-uri in server definition"));
		// A null resource starts the server with no configuration file at all.
		msg = TestServer.refusal(null, app);
		assertTrue(msg, msg.contains("Expected at least one <adapter-configuration name='opc-ua'> section"));
		// the reader's node list must be a list of strings
		msg = TestServer.refusal("opc.sbconf", app.replace(
				"<schema><field name=\"NodeList\" type=\"list\"><element-type type=\"string\"/></field><field name=\"MaxAge\"",
				"<schema><field name=\"NodeList\" type=\"list\"><element-type type=\"int\"/></field><field name=\"MaxAge\""));
		assertTrue(msg, msg.contains("Field NodeList must be of type LIST<STRING>"));
	}
}
