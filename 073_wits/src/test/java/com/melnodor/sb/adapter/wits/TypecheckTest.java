/*
 * Builds application XML with one or two boxes of the Wits java operator and expects the failure
 * messages to contain a given text. box turns a comma-separated list of record types into one
 * output port and one recordTypes.N parameter per entry, in list order. Every case uses the same
 * server configuration, with the port name ttySWITSnone, so the outcome depends only on the box
 * parameters.
 */
package com.melnodor.sb.adapter.wits;

import org.junit.Test;

/**
 * Applications whose WITS adapters are set up wrong fail to load, saying what is wrong.
 */
public class TypecheckTest {

    /**
     * configElement and recordTypes are placed in the box parameters unchanged. The expected text
     * only has to appear somewhere in the exception's cause chain.
     */
    private static void assertRefused(String configElement, String recordTypes, String expected) throws Exception {
        TestServer.assertRefused(TestServer.text("wits.sbconf", "PORT", "ttySWITSnone"),
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><application version=\"1\">" + box("W1", configElement,
                        recordTypes) + "</application>", expected);
    }

    private static String box(String name, String configElement, String recordTypes) {
        StringBuilder box = new StringBuilder("<box name=\"" + name + "\" type=\"java\">");
        // For "2,01" this yields two entries: ports 1 and 2 feeding streams W2Rec0 and W2Rec1, and
        // parameters recordTypes.0 = 2 and recordTypes.1 = 01.
        String[] types = recordTypes.split(",");
        for (int i = 0; i < types.length; i++) {
            // Ports are numbered from 1, while stream names and parameter indexes count from 0.
            box.append("<output port=\"" + (i + 1) + "\" stream=\"" + name + "Rec" + i + "\"/>");
        }
        box.append("<param name=\"javaclass\" value=\"com.melnodor.sb.adapter.wits.Wits\"/>");
        box.append("<param name=\"configElement\" value=\"" + configElement + "\"/>");
        for (int i = 0; i < types.length; i++) {
            box.append("<param name=\"recordTypes." + i + "\" value=\"" + types[i] + "\"/>");
        }
        return box.append("</box>").toString();
    }

    @Test
    public void theConfigurationMustNameAValidDictionary() throws Exception {
        assertRefused("nosuch", "1", "could not find nosuch");
        assertRefused("nodictionary", "1", "A Dictionary file is required");
        assertRefused("missing", "1", "Error loading resource: wits/NoSuch-Dictionary.json");
        // The invalid dictionary triggers two checks: the summary count here and one specific
        // violation below.
        assertRefused("invalid", "1",
                "Dictionary validation error: #/Invalid-Dictionary.json/Records/0: 2 schema violations found");
        assertRefused("invalid", "1", "#/Invalid-Dictionary.json/Records/0/Rec: expected type: Integer, found: String");
    }

    @Test
    public void recordTypesMustBeNumbersOfTheDictionary() throws Exception {
        assertRefused("line", "1,x", "Record type [x] is not a valid integer value");
        // The message pads "7" to two digits as [07], the same form "1" and "01" share in the last
        // test.
        assertRefused("line", "7", "Record type [07] could not be found in the dictionary");
    }

    @Test
    public void aRecordTypeOfAConfigurationHasOneAdapter() throws Exception {
        // W1 already holds record type 1 of the line configuration. W2 lists 01, which is the same
        // type after padding, so loading is refused.
        TestServer.assertRefused(TestServer.text("wits.sbconf", "PORT", "ttySWITSnone"),
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><application version=\"1\">" + box("W1", "line", "1")
                        + box("W2", "line", "2,01") + "</application>",
                "Only one Wits adapter can be assigned to the config [line] and record type [01]");
    }
}
