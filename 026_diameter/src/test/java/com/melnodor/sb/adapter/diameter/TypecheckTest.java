/*
 * Builds application XML out of java box elements and checks that loading it fails with a given
 * message, each test covering one kind of misconfigured Diameter adapter. assertRefused wraps the
 * caller's streams and boxes in an application element after the schemas of GxSchemas.xml and
 * hands it, with the typecheck.sbconf configuration, to TestServer.assertRefused. box, param and
 * controller only build XML text, so every case differs from the others just in the parameters and
 * stream schemas it writes.
 */
package com.melnodor.sb.adapter.diameter;

import org.junit.Test;

/**
 * Applications whose Diameter adapters are set up wrong fail to load, saying what is wrong.
 */
public class TypecheckTest {
    private static final String PACKAGE = "com.melnodor.sb.adapter.diameter.";

    /**
     * The configuration text goes first and the application second; the application always carries
     * the Gx schemas, so stream fields of type tuple can refer to them by name.
     */
    private static void assertRefused(String app, String expected) throws Exception {
        TestServer.assertRefused(TestServer.text("typecheck.sbconf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<application version=\"1\">" + TestServer.text("GxSchemas.xml") + app + "</application>", expected);
    }

    /** A java box with its input stream if given, and an output stream named after it if it has an output port. */
    private static String box(String name, String javaclass, String input, String params) {
        // A null input writes no input element, as for controllers and input adapters. Classes
        // whose name ends in Output get no output port; any other box gets one on a stream named
        // after it, e.g. box("Ctl", ...) writes stream CtlOut.
        return "<box name=\"" + name + "\" type=\"java\">" + (input == null ? "" : "<input port=\"1\" stream=\"" + input
                + "\"/>") + (javaclass.endsWith("Output") ? "" : "<output port=\"1\" stream=\"" + name + "Out\"/>")
                + "<param name=\"javaclass\" value=\"" + PACKAGE + javaclass + "\"/>" + params + "</box>";
    }

    private static String param(String name, String value) {
        return "<param name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    private static String controller(String configElement) {
        // The configElement value names an element of typecheck.sbconf; each value used below
        // selects a configuration with a different defect, and "nosuch" is one the file lacks.
        return box("Ctl", "server.DiameterServerController", null, param("configElement", configElement));
    }

    @Test
    public void theConfigurationMustNameAUsableDictionary() throws Exception {
        assertRefused(controller("nosuch"), "could not find nosuch");
        assertRefused(controller("nodictionary"), "A Dictionary file is required");
        assertRefused(controller("missing"), "Error loading resource: diameter/NoSuch-Dictionary.json");
        assertRefused(controller("invalid"), "Dictionary validation error: #/Invalid-Dictionary.json/avps/0/code: expected type: Integer, found: String");
        // Here the dictionary loads and validates, so the refusal comes from the command check
        // instead.
        assertRefused(controller("minimal"), "Command Code [257] must exist in the dictionary file");
        assertRefused(controller("badrate"), "Error parsing AVP code 'x' for config item 'rateControlAVP'");
    }

    @Test
    public void applicationCommandsMustBeInTheDictionaryAndHandledOnce() throws Exception {
        // applicationCommandCodes is a comma-separated list of Application|Command pairs; the
        // first pair is valid, yet the one unknown pair refuses the whole box.
        assertRefused(box("In", "client.DiameterClientInput", null, param("configElement", "gx")
                + param("applicationCommandCodes", "Gx|Credit-Control, Gx|Nope")),
                "Application [Gx] and command [Nope] not found in dictionary");
        String input = param("configElement", "gx") + param("applicationCommandCodes", "Gx|Re-Auth");
        // Both server inputs get identical parameters, so they claim the same application and
        // command; the message reports that pair by its numeric codes.
        assertRefused(box("In1", "server.DiameterServerInput", null, input) + box("In2", "server.DiameterServerInput",
                null, input), "Multiple input adapter are trying to handle application 16777238 and command 258");
    }

    @Test
    public void outputAdaptersTakeTheSchemaOfTheirCommands() throws Exception {
        String params = param("configElement", "gx") + param("applicationCommandCodes", "Gx|Credit-Control");
        // The stream has applicationId but no commandCode, and the check needs both as strings.
        assertRefused("<stream name=\"Out\"><schema><field name=\"applicationId\" type=\"string\"/></schema></stream>"
                + box("Sender", "client.DiameterClientOutput", "Out", params),
                "The input tuple must contain a applicationId field and commandCode field and both be of type string");
        // With both required string fields present, the check goes on to the tuple field
        // Gx_Credit_Control, whose declared schema ReAuth is refused.
        assertRefused("<stream name=\"Out\"><schema><field name=\"applicationId\" type=\"string\"/>"
                + "<field name=\"commandCode\" type=\"string\"/><field name=\"Gx_Credit_Control\" type=\"tuple\" "
                + "value=\"ReAuth\"/></schema></stream>" + box("Sender", "server.DiameterServerOutput", "Out", params),
                "Field Gx_Credit_Control error");
        // Only with enableControlPort true does the client controller take an input stream, and
        // its schema must hold a string command field; host alone is not enough.
        assertRefused("<stream name=\"Ctl\"><schema><field name=\"host\" type=\"string\"/></schema></stream>"
                + box("Control", "client.DiameterClientController", "Ctl", param("configElement", "gx")
                        + param("enableControlPort", "true")), "field 'command (string)' is missing");
    }
}
