/*
 * Builds one application in which each of the nine OSI PI operators is fed by streams whose
 * schemas come from the operator's own createCommandPortSchema and createDataPortSchema. One test
 * starts that application, sends a "connect" command to every operator and expects no output
 * within 200 ms. The other loads edited copies of the generated text and checks each refusal
 * message. app() is the shared source for both tests.
 */
package com.melnodor.sb.operator.osipi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;

/**
 * The OSI PI operators in an application, each fed on the command and data schemas it proposes: properties,
 * schemas and ports typecheck and they start; off Windows no .NET host (OsiPiAdapter.dll) is loaded and their
 * tuples are swallowed.
 */
public class OsiPiTest {
	/**
	 * The instances are used only to obtain proposed schemas and class names, so the box of each
	 * operator is named after its simple class name.
	 */
	private static final OsiPiBase[] OPERATORS = { new OsiPi(), new OsiPiSummaries(), new OsiPiDataPipe(),
			new OsiPiWrite(), new OsiPiDelete(), new OsiPiAf(), new OsiPiElements(), new OsiPiAttributes(),
			new OsiPiEventFrames() };

	/**
	 * The XML declaration is omitted so that the serialized schema can be placed inside a stream
	 * element of the larger document.
	 */
	private static String schemaXml(Schema schema) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(schema.as_xml()), new StreamResult(w));
		// the stream's own schema: no name of its own
		return w.toString().replaceFirst("<schema [^>]*>", "<schema>");
	}

	/**
	 * An application with a box of each operator, its ports 1 (and 2) fed by streams of its proposed schemas; the
	 * data pipe gets its required event type.
	 */
	static String app() throws Exception {
		// For an operator named OsiPi this emits streams OsiPiCmd, OsiPiData (only when a data
		// schema is proposed), output OsiPiOut and box OsiPiBox, with Cmd on port 1 and Data on
		// port 2.
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><modify version=\"1\"><add>");
		for (OsiPiBase op : OPERATORS) {
			String name = op.getClass().getSimpleName();
			Schema data = op.createDataPortSchema(name);
			b.append("<stream name=\"").append(name).append("Cmd\">")
					.append(schemaXml(op.createCommandPortSchema(name))).append("</stream>");
			if (data != null) {
				b.append("<stream name=\"").append(name).append("Data\">").append(schemaXml(data)).append("</stream>");
			}
			b.append("<output-stream name=\"").append(name).append("Out\"/>");
			b.append("<box name=\"").append(name).append("Box\" type=\"java\"><input port=\"1\" stream=\"")
					.append(name).append("Cmd\"/>");
			if (data != null) {
				b.append("<input port=\"2\" stream=\"").append(name).append("Data\"/>");
			}
			b.append("<output port=\"1\" stream=\"").append(name).append("Out\"/><param name=\"javaclass\" value=\"")
					.append(op.getClass().getName()).append("\"/>")
					.append(op instanceof OsiPiDataPipe ? "<param name=\"eventType\" value=\"Snapshot\"/>" : "")
					.append("</box>");
		}
		return b.append("</add></modify>").toString();
	}

	@Test
	public void theOperatorsStartAndSwallowTheirTuplesOffWindows() throws Exception {
		SBServerManager server = ServerManagerFactory.getEmbeddedServer();
		server.startServer();
		try {
			server.loadAppString(app(), "default");
			server.startContainers();
			for (OsiPiBase op : OPERATORS) {
				String name = op.getClass().getSimpleName();
				// Every operator gets one "connect" command on its command stream before any
				// output is checked.
				Tuple cmd = server.getEnqueuer(name + "Cmd").getSchema().createTuple();
				cmd.setString("command", "connect");
				server.getEnqueuer(name + "Cmd").enqueue(cmd);
			}
			for (OsiPiBase op : OPERATORS) {
				String out = op.getClass().getSimpleName() + "Out";
				// Each output stream must stay empty for 200 ms.
				assertEquals(out, 0, server.getDequeuer(out).dequeue(1, 200, TimeUnit.MILLISECONDS).size());
			}
		} finally {
			server.shutdownServer();
		}
	}

	/**
	 * Only the top-level exception message is returned, not its causes. The server is shut down in
	 * both outcomes, and a successful load then fails the test.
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
		throw new AssertionError("the application loaded");
	}

	@Test
	public void propertiesAndSchemasTheOperatorsRefuse() throws Exception {
		String app = app();
		// Without eventType, the data pipe box must be refused.
		String msg = refusal(app.replace("<param name=\"eventType\" value=\"Snapshot\"/>", ""));
		assertTrue(msg, msg.contains("Required parameter \"eventType\" has not been specified"));
		// A page size of 5 is added to the OsiPiAf box only, which is below its minimum of 10.
		msg = refusal(app.replace("<param name=\"javaclass\" value=\"com.melnodor.sb.operator.osipi.OsiPiAf\"/>",
				"<param name=\"javaclass\" value=\"com.melnodor.sb.operator.osipi.OsiPiAf\"/>"
						+ "<param name=\"piPagesize\" value=\"5\"/>"));
		assertTrue(msg, msg.contains("Page size must be >= 10."));
		// the snapshot operator's data port needs its tag names
		msg = refusal(app.replace("<stream name=\"OsiPiData\"><schema><field description",
				"<stream name=\"OsiPiData\"><schema><field name=\"other\" type=\"int\"/><field description")
				.replaceFirst("name=\"tagNames\"", "name=\"tags0\""));
		// The refusal only has to mention the tagNames field.
		assertTrue(msg, msg.contains("tagNames"));
	}
}
