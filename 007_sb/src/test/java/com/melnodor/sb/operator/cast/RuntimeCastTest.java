/*
 * Loads RuntimeCast.sbapp into a new embedded server for each test, with the SCHEMA value built by
 * schema() as the operator's declared schema. With a declared schema equal to the input's, a tuple
 * sent to In comes out on Out with the same values; with a narrower one, starting the containers
 * must throw, with the incompatibility message somewhere in the cause chain.
 */
package com.melnodor.sb.operator.cast;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.TestApps;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Runtime Schema Cast operator in RuntimeCast.sbapp: tuples pass with the declared schema; a declared schema
 * other than the input's stops the application at start.
 */
public class RuntimeCastTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Per test, because one test leaves an application that failed to start.
     */
    private SBServerManager server;

    @Before
    public void startServer() throws Exception {
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdownServer();
    }

    /**
     * Escapes the field XML and wraps it in an escaped schema element, so it fits inside an
     * attribute value; for example <field name="a"/> becomes &lt;field name=&quot;a&quot;/&gt;.
     */
    private static String schema(String fields) {
        return "&lt;schema&gt;" + fields.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                + "&lt;/schema&gt;";
    }

    @Test
    public void tuplesPassWithTheDeclaredSchema() throws Exception {
        // Declares exactly the input's two fields, a int and s string, so the cast lets tuples
        // through.
        TestApps.load(server, "RuntimeCast.sbapp", dir.getRoot(), "default", "SCHEMA",
                schema("<field name=\"a\" type=\"int\"/><field name=\"s\" type=\"string\"/>"));
        server.startContainers();
        server.getEnqueuer("In").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { 1, "one" });
        Tuple t = server.getDequeuer("Out").dequeue(1).get(0);
        assertEquals(1, t.getInt("a"));
        assertEquals("one", t.getString("s"));
    }

    @Test
    public void anotherSchemaFailsAtStart() throws Exception {
        // Declares only field a, so the declared schema differs from the input's.
        TestApps.load(server, "RuntimeCast.sbapp", dir.getRoot(), "default", "SCHEMA",
                schema("<field name=\"a\" type=\"int\"/>"));
        try {
            server.startContainers();
            // Reached only if start succeeds, which would mean the mismatch went unnoticed.
            fail("started");
        } catch (StreamBaseException e) {
            StringBuilder messages = new StringBuilder();
            // The message may sit on a nested cause, so the messages of the whole chain are
            // collected before searching.
            for (Throwable t = e; t != null; t = t.getCause()) {
                messages.append(t.getMessage()).append('\n');
            }
            assertThat(messages.toString(), containsString("is incompatible with its input schema"));
        }
    }
}
