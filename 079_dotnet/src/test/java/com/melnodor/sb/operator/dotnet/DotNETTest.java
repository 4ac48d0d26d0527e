/*
 * Tests the DotNET operator by loading generated one-box applications into an embedded server.
 * app() wraps property parameters into a box between an int stream In and an output stream Out.
 * One test starts the application and enqueues a tuple. refusal() loads bad settings and returns
 * the error text. Each call starts and shuts down its own server.
 */
package com.melnodor.sb.operator.dotnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The .NET operator in an application: its properties, schemas and ports typecheck and it starts; off Windows it
 * takes the code's own path, no .NET host is loaded and its tuples are swallowed.
 */
public class DotNETTest {

	/**
	 * params is pasted raw inside the box after the javaclass param; the named schema Result, with
	 * one int field y, is what outSchema0 refers to.
	 */
	static String app(String params) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><modify version=\"1\"><add>"
				+ "<named-schemas><schema name=\"Result\"><field name=\"y\" type=\"int\"/></schema></named-schemas>"
				+ "<stream name=\"In\"><schema><field name=\"x\" type=\"int\"/></schema></stream>"
				+ "<output-stream name=\"Out\"/>"
				+ "<box name=\"Op\" type=\"java\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"Out\"/>"
				+ "<param name=\"javaclass\" value=\"com.melnodor.sb.operator.dotnet.DotNET\"/>" + params
				+ "</box></add></modify>";
	}

	/**
	 * The full valid property set; the refusal test derives bad variants from it by text
	 * replacement.
	 */
	static final String SETTINGS = "<param name=\"assemblyName\" value=\"MyOperators.dll\"/>"
			+ "<param name=\"className\" value=\"MyOperators.Doubler\"/>"
			+ "<param name=\"numInputPorts\" value=\"1\"/><param name=\"numOutputPorts\" value=\"1\"/>"
			+ "<param name=\"outSchema0\" value=\"Result\"/>";

	@Test
	public void theOperatorStartsAndSwallowsItsTuplesOffWindows() throws Exception {
		SBServerManager server = ServerManagerFactory.getEmbeddedServer();
		server.startServer();
		try {
			server.loadAppString(app(SETTINGS), "default");
			server.startContainers();
			// An output field named y, not the input's x, shows that Out took its schema from
			// outSchema0=Result.
			assertEquals("y", server.getDequeuer("Out").getSchema().getField(0).getName());
			Tuple t = server.getEnqueuer("In").getSchema().createTuple();
			t.setInt("x", 21);
			server.getEnqueuer("In").enqueue(t);
			// Waits up to one second for one tuple; an empty list shows nothing was emitted for
			// the enqueued x=21.
			assertEquals(0, server.getDequeuer("Out").dequeue(1, 1, TimeUnit.SECONDS).size());
		} finally {
			server.shutdownServer();
		}
	}

	/**
	 * Returns the message of the StreamBaseException from loading or starting; if neither throws,
	 * finally still shuts the server down and fail() then ends the test, so the null return is not
	 * reached.
	 */
	static String refusal(String app) throws Exception {
		SBServerManager server = ServerManagerFactory.getEmbeddedServer();
		server.startServer();
		try {
			server.loadAppString(app, "default");
			server.startContainers();
		} catch (StreamBaseException e) {
			return e.getMessage();
		} finally {
			server.shutdownServer();
		}
		fail("the application loaded");
		return null;
	}

	@Test
	public void propertiesTheOperatorRefuses() throws Exception {
		// Only className is given, so the missing assemblyName must be named in the error.
		String msg = refusal(app("<param name=\"className\" value=\"MyOperators.Doubler\"/>"));
		assertTrue(msg, msg.contains("assemblyName"));
		// The replace turns the value "1" into "11", one past the 0..10 range in the expected
		// message.
		msg = refusal(app(SETTINGS.replace("numInputPorts\" value=\"1", "numInputPorts\" value=\"11")));
		assertTrue(msg, msg.contains("The number of input ports must be a number between 0 and 10"));
	}
}
