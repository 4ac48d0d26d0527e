/*
 * Loads small applications, written as modify XML strings, into an embedded server without
 * starting any container, and expects each one to be refused. assertRefused passes when the
 * expected text appears in the message of the thrown exception or of any of its causes. reader and
 * writer wrap the extra parameters in one reader or writer box.
 */
package com.melnodor.sb.adapter.bidirectionalsocket;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Properties the socket adapters refuse when the application is loaded.
 */
public class SocketTypecheckTest {
    /**
     * Package prefix for the adapters' javaclass names.
     */
    private static final String P = "com.melnodor.sb.adapter.bidirectionalsocket.";
    /**
     * Escaped as XML entities because the schema is placed inside an attribute value.
     */
    private static final String SCHEMA = "&lt;schema&gt;&lt;field name=&quot;sym&quot; type=&quot;string&quot;/&gt;"
            + "&lt;field name=&quot;n&quot; type=&quot;int&quot;/&gt;&lt;/schema&gt;";
    /** required by the CSV reader and writer */
    private static final String DELIMITER = "<param name='Delimiter' value=','/>";
    /**
     * Given to the CSV writer cases, which list it alongside the Delimiter.
     */
    private static final String NULL_VALUE = "<param name='NullValueRepresentation' value='null'/>";
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.shutdownServer();
    }

    @Test
    public void readerProperties() throws Exception {
        // Refused because server mode allows zero connections.
        assertRefused("Max Connection Count must be at least 1",
                reader("<param name='ServerMode' value='true'/><param name='MaxConnectionCount' value='0'/>"
                        + "<param name='outputSchema' value='" + SCHEMA + "'/>"));
        // Refused because the output schema holds a field named SocketIdentifier.
        assertRefused("may not contain the same field name as the socket identifier field",
                reader("<param name='outputSchema' value='&lt;schema&gt;&lt;field name=&quot;SocketIdentifier&quot; "
                        + "type=&quot;string&quot;/&gt;&lt;/schema&gt;'/>"));
        // Switches to the generic reader and removes the CSV-only Delimiter, so that
        // java.lang.String as DataTransformer is the setting that gets refused.
        assertRefused("The Data Transformer Class must be a valid java class",
                reader("<param name='DataTransformer' value='java.lang.String'/><param name='outputSchema' value='" + SCHEMA + "'/>")
                        .replace("input.BiDirectionalCSVSocketReader", "input.BiDirectionalSocketReader")
                        .replace(DELIMITER, ""));
    }

    @Test
    public void writerProperties() throws Exception {
        // sharedConnections is set to true, but no reader name is given.
        assertRefused("The name of the reader adapter whose connections are shared must have a value",
                writer("BiDirectionalCSVSocketWriter", "<param name='sharedConnections' value='true'/>" + DELIMITER
                        + NULL_VALUE));
        // ";;" is two characters long.
        assertRefused("The setting FieldDelimiter must be a single character",
                writer("BiDirectionalCSVSocketWriter", "<param name='Delimiter' value=';;'/>" + NULL_VALUE));
        // The BLOB field is named sym, but sym is a string in the input stream that writer
        // declares.
        assertRefused("does not contain the required field 'sym' of type BLOB",
                writer("BiDirectionalBLOBSocketWriter", "<param name='BlobFieldName' value='sym'/>"));
    }

    /**
     * Port 1024 is only a property value here, because the application is loaded but never
     * started.
     */
    private static String reader(String params) {
        return "<modify version='1'><add><output-stream name='Out'/>"
                + "<box name='R' type='java'><output port='1' stream='Out'/>"
                + "<param name='javaclass' value='" + P + "input.BiDirectionalCSVSocketReader'/>"
                + "<param name='Port' value='" + 1024 + "'/>" + DELIMITER + params + "</box></add></modify>";
    }

    private static String writer(String className, String params) {
        return "<modify version='1'><add><stream name='In'><schema><field name='sym' type='string'/></schema></stream>"
                + "<box name='W' type='java'><input port='1' stream='In'/>"
                + "<param name='javaclass' value='" + P + "output." + className + "'/>"
                + "<param name='Port' value='1024'/>" + params + "</box></add></modify>";
    }

    private static void assertRefused(String message, String app) throws Exception {
        try {
            server.loadAppString(app, "default");
        } catch (StreamBaseException e) {
            StringBuilder messages = new StringBuilder();
            // The expected text may sit on a wrapped cause, so every message in the chain is
            // collected.
            for (Throwable t = e; t != null; t = t.getCause()) {
                messages.append(t.getMessage()).append('\n');
            }
            assertTrue(messages.toString(), messages.indexOf(message) >= 0);
            return;
        }
        // Reached only when loadAppString accepted the application.
        fail("loaded: " + app);
    }
}
