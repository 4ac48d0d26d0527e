/*
 * Builds a minimal application in which stream In feeds one Java operator box, with a chosen
 * schema and box parameters, and expects loading to fail with a message containing a given text.
 * assertRefused assembles the XML and passes it to TestApp.typecheckError. That call fails the
 * test if the application loads, and otherwise returns the failure message that is checked here.
 * Each test makes one call per misconfigured setup.
 */
package com.melnodor.sb.adapter.witsml;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Applications whose WITSML operators are set up wrong fail to load, saying what is wrong.
 */
public class TypecheckTest {

    /**
     * operator is a simple class name appended to the adapter package; schema is raw field XML for
     * In; params is raw param XML placed after the javaclass parameter.
     */
    private static void assertRefused(String operator, String schema, String params, String expected) throws Exception {
        String app = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><modify version=\"1\"><add>"
                + "<stream name=\"In\"><schema>" + schema + "</schema></stream>"
                + "<box name=\"W\" type=\"java\"><input port=\"1\" stream=\"In\"/>"
                + "<param name=\"javaclass\" value=\"com.melnodor.sb.adapter.witsml." + operator + "\"/>"
                + params + "</box></add></modify>";
        // If the application loads instead of being refused, this throws an AssertionError that
        // names the application text.
        String message = TestApp.typecheckError(app);
        // The actual message is the assertion text, so a mismatch shows what the operator really
        // said; contains ignores any text around the expected phrase.
        assertTrue(message, message.contains(expected));
    }

    /**
     * Given to every store-operator case, so a case differs from the others only in the parameter
     * or field it adds.
     */
    private static final String URI = "<param name=\"serviceURI\" value=\"http://127.0.0.1:1/witsml\"/>";

    /**
     * A witsml field that is a list of tuples holding a uid string, the list<tuple<>> shape the
     * third ReadWell case requires.
     */
    private static final String UID_LIST = "<field name=\"witsml\" type=\"list\"><element-type type=\"tuple\"><schema>"
            + "<field name=\"uid\" type=\"string\"/></schema></element-type></field>";

    @Test
    public void storeOperatorsCheckTheirPropertiesAndInput() throws Exception {
        // Authentication is turned on but no username is given.
        assertRefused("ReadWell", UID_LIST, URI + "<param name=\"enableAuthentication\" value=\"true\"/>",
                "The Username must have a value if authentication is enabled");
        assertRefused("ReadWell", UID_LIST, URI + "<param name=\"useProxy\" value=\"true\"/>",
                "A Proxy Host must be specified when using a proxy");
        // The witsml field is a plain string instead of a list of tuples.
        assertRefused("ReadWell", "<field name=\"witsml\" type=\"string\"/>", URI,
                "If the field witsml is used it must be of type list<tuple<>>");
        assertRefused("ReadGeneral", UID_LIST, URI + "<param name=\"childObject\" value=\"rig\"/>",
                "The Main Object property must have a value");
        // The expected text is matched exactly as the operator words it, including "is must".
        assertRefused("WriteWell", UID_LIST + "<field name=\"addToStore\" type=\"int\"/>", URI,
                "If the input field addToStore is in the input schema is must be of type bool");
    }

    @Test
    public void theConverterChecksItsInputAndDataSchema() throws Exception {
        // The input has log rather than logs, so the required tuple field is absent.
        assertRefused("LogDataConverter", "<field name=\"log\" type=\"string\"/>", "",
                "The logs field must be present and of type tuple");
        // The full nested logs schema is present, and the params are empty, so only the missing
        // data schema is left to report.
        assertRefused("LogDataConverter", "<field name=\"logs\" type=\"tuple\"><schema><field name=\"log\" type=\"list\">"
                + "<element-type type=\"tuple\"><schema><field name=\"logCurveInfo\" type=\"list\"><element-type type=\"tuple\">"
                + "<schema><field name=\"mnemonic\" type=\"string\"/><field name=\"columnIndex\" type=\"int\"/></schema>"
                + "</element-type></field><field name=\"logData\" type=\"tuple\"><schema><field name=\"data\" type=\"list\">"
                + "<element-type type=\"string\"/></field></schema></field></schema></element-type></field></schema></field>",
                "", "A data schema is required");
    }
}
