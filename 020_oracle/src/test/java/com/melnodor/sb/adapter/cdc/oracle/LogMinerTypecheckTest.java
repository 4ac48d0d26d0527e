/*
 * Builds small applications, each with a LogMinerConnection box and a LogMinerParser box linked
 * through connectionAdapter, and checks that TestApp.typecheckError reports the expected message
 * for each bad property set. app puts the extra params into each box and always turns the control
 * port off, so connectOnStartup decides whether the connection can ever start.
 */
package com.melnodor.sb.adapter.cdc.oracle;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The property checks of the LogMiner connection and parser refuse the application.
 */
public class LogMinerTypecheckTest {
    private static String app(String connectionParams, String parserParams) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><application version=\"1\">"
                + "<box name=\"Conn\" type=\"java\"><output port=\"1\" stream=\"ConnStatus\"/>"
                + "<param name=\"javaclass\" value=\"com.melnodor.sb.adapter.cdc.oracle.LogMinerConnection\"/>"
                + "<param name=\"enableControlPort\" value=\"false\"/>" + connectionParams + "</box>"
                + "<box name=\"P\" type=\"java\"><output port=\"1\" stream=\"PStatus\"/><output port=\"2\" stream=\"PData\"/>"
                + "<param name=\"javaclass\" value=\"com.melnodor.sb.adapter.cdc.oracle.LogMinerParser\"/>"
                + "<param name=\"connectionAdapter\" value=\"Conn\"/>" + parserParams + "</box>"
                + "<output-stream name=\"ConnStatus\"/><output-stream name=\"PStatus\"/><output-stream name=\"PData\"/></application>";
    }

    private static void assertRefused(String expected, String app) throws Exception {
        String message = TestApp.typecheckError(app);
        assertTrue(message, message.contains(expected));
    }

    @Test
    public void connectionAndParserPropertiesAreChecked() throws Exception {
        String credentials = "<param name=\"databaseUser\" value=\"u\"/><param name=\"databasePassword\" value=\"p\"/>";
        // The credentials are given, but neither a host nor a URL, so the Host check fails.
        assertRefused("A Host must be specified", app(credentials, ""));
        // The URL is valid here, but with the control port off and connectOnStartup false, nothing
        // could start the connection.
        assertRefused("If Enable Control Port is unchecked then Connect On Startup must be checked",
                app(credentials + "<param name=\"databaseURL\" value=\"jdbc:oracle:thin:@h:1521:XE\"/>"
                        + "<param name=\"connectOnStartup\" value=\"false\"/>", ""));
        String off = "";
        // Turns off all five changeType flags on the parser, while the connection itself is valid,
        // so only the operation check can refuse it.
        for (String type : new String[] { "Insert", "Update", "Delete", "Upsert", "Unsupported" }) {
            off += "<param name=\"changeType" + type + "\" value=\"false\"/>";
        }
        assertRefused("At least one Delete, Insert, Update, Upsert, or Unsupported operation must be selected",
                app(credentials + "<param name=\"databaseURL\" value=\"jdbc:oracle:thin:@h:1521:XE\"/>", off));
    }
}
