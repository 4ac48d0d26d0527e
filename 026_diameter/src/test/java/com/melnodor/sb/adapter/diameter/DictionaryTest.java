/*
 * Tests the JSON dictionary loader through the IDictionary interface, and each load makes a fresh
 * DictionaryJSON, so tests share no dictionary state. The first test reads the bundled
 * dictionaries and checks the commands, vendors, AVPs and tuple schemas built from them. The fault
 * tests build small dictionaries with dictionary() around a common set of base AVPs, write them to
 * a temporary folder, and compare the message of the exception that loadFaulty catches. The last
 * test composes a request with the dictionary's composer and parses it back with its parser, so
 * the two must agree on the bytes.
 */
package com.melnodor.sb.adapter.diameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.diameter.dictionary.AVP;
import com.melnodor.sb.adapter.diameter.dictionary.DictionaryJSON;
import com.melnodor.sb.adapter.diameter.dictionary.IDictionary;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.everit.json.schema.ValidationException;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * Loading JSON dictionaries: includes, vendors, data types, grouped and hidden AVPs and the schemas of commands,
 * then the faults a dictionary can have, and a message of a loaded dictionary composed and parsed back.
 */
public class DictionaryTest {
    /**
     * The "diameter" folder under the test resources; MainTest also copies its dictionaries from
     * here.
     */
    static final File DICTIONARIES = new File(TestServer.RESOURCES, "diameter");

    /**
     * Exceptions thrown while loading reach the caller unwrapped, which loadFaulty and the
     * missing-file check depend on.
     */
    static IDictionary load(File file) throws Exception {
        IDictionary dictionary = new DictionaryJSON();
        dictionary.loadDictionary(file);
        return dictionary;
    }

    @Test
    public void aDictionaryWithIncludesMapsItsCommandsToSchemas() throws Exception {
        IDictionary d = load(new File(DICTIONARIES, "GxClient-Dictionary.json"));
        // the Test application of the main file, Gx from the first include, the base commands from the second
        assertEquals(java.util.Set.of(16777238L, 16777999L), d.getApplicationIds());
        // Application 16777999 and its command 9000 come from the main file itself, not from an
        // include.
        assertEquals("Probe", d.getCommand(16777999L, 9000).getName());
        assertEquals(272, d.getCommand("Gx", "Credit-Control").getCode());
        assertTrue(d.getCommand("Gx", "Credit-Control").isProxiable());
        assertEquals(257, d.getCommand("Base", "Capabilities-Exchange").getCode());
        assertEquals(Collections.singletonList(10415), d.getVendorIds());
        assertEquals("3GPP", d.getVendorForApplication().get(16777238L).getName());

        // a vendor's AVP is found under its vendor only; a type with a parent takes the parent's base type
        AVP rule = d.getAvp(10415, "Charging_Rule_Name");
        assertTrue(rule.getVendorBit() && rule.getMandatoryBit());
        assertNull(d.getAvp("Charging_Rule_Name"));
        assertEquals(AVP.DataType.Unsigned32, d.getAvp(258).getBaseAVPType());
        assertFalse(d.getAvp(269).getMandatoryBit());

        // A command schema nests the AVPs two levels down, under requestMessage or answerMessage
        // and then message, and AVP names appear with underscores in place of hyphens.
        Schema request = d.getSchema(16777238L, 272).getField("requestMessage").getSchema().getField("message").getSchema();
        assertEquals(DataType.LONG, request.getField("Auth_Application_Id").getDataType());
        assertEquals(DataType.STRING, request.getField("CC_Request_Type").getDataType());
        assertEquals(DataType.TIMESTAMP, request.getField("Event_Timestamp").getDataType());
        // An AVP that may repeat becomes a list field, so its type is read from the element type.
        assertEquals(DataType.STRING, request.getField("Charging_Rule_Name").getElementType().getDataType());
        // A repeated grouped AVP is a list of tuples, and that tuple has one field for each AVP of
        // the group.
        Schema subscription = request.getField("Subscription_Id").getElementType().getSchema();
        assertEquals(2, subscription.getFieldCount());
        // a hidden AVP has no field, and the indexed AVPs come first
        assertFalse(request.hasField("Origin_State_Id"));
        assertEquals("Session_Id", request.getField(0).getName());
        // Each element of Failed_AVP has a data field held as raw bytes.
        Schema failed = d.getSchema(16777238L, 272).getField("answerMessage").getSchema().getField("message")
                .getSchema().getField("Failed_AVP").getElementType().getSchema();
        assertEquals(DataType.BLOB, failed.getField("data").getDataType());
        // the error command has only an answer
        assertFalse(d.getSchema(-1, -1).hasField("requestMessage"));
        assertTrue(d.getBaseMsgSchema(0, 280).hasField("answerMessage"));
        // Base message schemas exist for base application 0, but not for an application command
        // such as Gx Credit-Control.
        assertNull(d.getBaseMsgSchema(16777238L, 272));
    }

    /**
     * Single quotes are turned into double quotes so the JSON can be written in Java literals
     * without escapes. Every call writes to the same Faulty.json, replacing the last one, and an
     * AssertionError is thrown if the load succeeds.
     */
    private static Exception loadFaulty(Path dir, String json) throws Exception {
        File file = dir.resolve("Faulty.json").toFile();
        Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        try {
            load(file);
        } catch (Exception e) {
            return e;
        }
        throw new AssertionError("loaded: " + json);
    }

    /**
     * Seven AVPs that every small dictionary starts with. They include Origin-Host 264,
     * Origin-Realm 296 and Result-Code 268, which the command checks below require.
     */
    private static final String BASE_AVPS = "{'name':'Session-Id','code':263,'must':['M'],'type':{'dataType':'UTF8String'}},"
            + "{'name':'Origin-Host','code':264,'must':['M'],'type':{'dataType':'DiameterIdentity'}},"
            + "{'name':'Origin-Realm','code':296,'must':['M'],'type':{'dataType':'DiameterIdentity'}},"
            + "{'name':'Result-Code','code':268,'must':['M'],'type':{'dataType':'Unsigned32'}},"
            + "{'name':'Error-Message','code':281,'must':[],'type':{'dataType':'UTF8String'}},"
            + "{'name':'Error-Reporting-Host','code':294,'must':[],'type':{'dataType':'DiameterIdentity'}},"
            + "{'name':'Failed-AVP','code':279,'must':['M'],'grouped':[]}";

    /**
     * The avps argument is added straight after the base AVPs, so it must begin with a comma when
     * it is not empty. The result has one vendor V with code 99 and one application 5 named App.
     * For example, dictionary("", "") gives App with no commands.
     */
    private static String dictionary(String avps, String commands) {
        return "{'vendors':[{'id':'V','name':'Vendor','code':99}],'dataTypes':[],'avps':[" + BASE_AVPS + avps
                + "],'applications':[{'applicationId':5,'name':'App','commands':[" + commands + "]}]}";
    }

    /**
     * Origin-Host and Origin-Realm, each exactly once, which is the least a request must carry
     * according to the check at 146.
     */
    private static final String HEADER_AVPS = "{'name':'Origin-Host','min':1,'max':1},{'name':'Origin-Realm','min':1,'max':1}";

    @Test
    public void faultsOfTheAvpsAreReportedTogether() throws Exception {
        Path dir = Files.createTempDirectory("dictionary");
        // Each of A, B, C and E has one fault: unknown vendor W, the V flag with no vendor, an
        // undefined type, and no type. All four appear in one message, so the loader collects the
        // AVP faults instead of stopping at the first.
        String message = loadFaulty(dir, dictionary(",{'name':'A','code':1,'vendorId':'W','must':['M'],'type':{'dataType':'UTF8String'}}"
                + ",{'name':'B','code':2,'must':['V'],'type':{'dataType':'UTF8String'}}"
                + ",{'name':'C','code':3,'must':[],'type':{'dataType':'Text'}}"
                + ",{'name':'D','code':4,'must':[],'type':{'dataType':'Enumerated'},'grouped':[]}"
                + ",{'name':'E','code':5,'must':[]}", "")).getMessage();
        assertTrue(message, message.contains("Invalid vendor 'W' for AVP [1]"));
        assertTrue(message, message.contains("Missing vendor for AVP [2] which is marked MUST vendor"));
        assertTrue(message, message.contains("AVP 'C' [3]  has an undefined data type: Text"));
        assertTrue(message, message.contains("AVP 'E' [5]  is missing type"));
        // D, which has both a type and an empty grouped list, is not reported.
        assertFalse(message, message.contains("[4]"));

        message = loadFaulty(dir, dictionary(",{'name':'G','code':6,'must':[],'grouped':[{'name':'Missing-One','min':0}]}", ""))
                .getMessage();
        assertTrue(message, message.contains("Trying to resolve grouped AVP failed: Group AVP[6] failed to resolve search AVP[Missing-One]"));

        // A missing 'must' is caught by the JSON schema check and not by the AVP checks. The index
        // is 7 because the seven base AVPs take 0 to 6.
        ValidationException invalid = (ValidationException) loadFaulty(dir, dictionary(",{'name':'H','code':7}", ""));
        assertEquals("#/Faulty.json/avps/7: required key [must] not found", invalid.getMessage());
    }

    @Test
    public void faultsOfTheCommandsStopTheLoad() throws Exception {
        Path dir = Files.createTempDirectory("dictionary");
        // Unlike the AVP faults, each command fault is the only message, because the load stops
        // there. Here Nope is not defined in the dictionary.
        assertEquals("Command [1] has invalid avp [Nope] is vendor missing?", loadFaulty(dir, dictionary("",
                "{'name':'One','code':1,'request':[" + HEADER_AVPS + ",{'name':'Nope','min':0}],'answer':[]}")).getMessage());
        // Session-Id exists, but not under vendor V.
        assertEquals("Command [1] has invalid avp [Session_Id] with vendorId [V] possible vendor mismatch?",
                loadFaulty(dir, dictionary("", "{'name':'One','code':1,'request':[{'name':'Session-Id','vendorId':'V',"
                        + "'min':0}],'answer':[]}")).getMessage());
        // A command AVP with neither min nor max is refused, and the message shows the values as
        // -1 and Infinite.
        assertEquals("Repetition value (-1-Infinite) for Command [1] AVP [Session_Id] is invalid", loadFaulty(dir,
                dictionary("", "{'name':'One','code':1,'request':[{'name':'Session-Id'}],'answer':[]}")).getMessage());
        assertEquals("Command [1] AVP [Session_Id] cannot be hidden when min value is greater than 0", loadFaulty(dir,
                dictionary("", "{'name':'One','code':1,'request':[{'name':'Session-Id','min':1,'hidden':true}],"
                        + "'answer':[]}")).getMessage());
        assertEquals("The answer for Command [1] is missing", loadFaulty(dir,
                dictionary("", "{'name':'One','code':1,'request':[" + HEADER_AVPS + "]}")).getMessage());
        // Result-Code 268 must be in every answer, even when the answer has the header AVPs.
        assertEquals("The application 'App' and command 'One' answer message is missing the required AVP 268 (Result-Code)",
                loadFaulty(dir, dictionary("", "{'name':'One','code':1,'request':[" + HEADER_AVPS + "],'answer':["
                        + HEADER_AVPS + "]}")).getMessage());
        // The answer here is complete, so only the request fault is reported: it has Origin-Host
        // but not Origin-Realm 296.
        assertEquals("The application 'App' and command 'One' request message is missing the required AVP 296 (Origin-Realm)",
                loadFaulty(dir, dictionary("", "{'name':'One','code':1,'request':[{'name':'Origin-Host','min':1}],"
                        + "'answer':[{'name':'Result-Code','min':1}," + HEADER_AVPS + "]}")).getMessage());
        // A missing file fails with the NIO NoSuchFileException itself.
        try {
            load(new File(dir.toFile(), "Absent.json"));
            fail();
        } catch (java.nio.file.NoSuchFileException expected) {
        }
    }

    @Test
    public void float64AvpsAreComposedAsEightBytesAndParsedBack() throws Exception {
        Path dir = Files.createTempDirectory("dictionary");
        File file = dir.resolve("Float.json").toFile();
        // Ratio has max 1, so it is a single double field; Ratios has no max, so it is a list.
        Files.write(file.toPath(), dictionary(",{'name':'Ratio','code':9001,'must':[],'type':{'dataType':'Float64'}}"
                + ",{'name':'Ratios','code':9002,'must':[],'type':{'dataType':'Float64'}}",
                "{'name':'One','code':1,'request':[" + HEADER_AVPS + ",{'name':'Ratio','min':0,'max':1},{'name':'Ratios','min':0},"
                        + "{'name':'Session-Id','min':0,'max':1}],'answer':[{'name':'Result-Code','min':1}," + HEADER_AVPS
                        + "]}").replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        IDictionary d = load(file);
        // The request is for application 5 and command 1 of the dictionary, with session id "a;1",
        // which 180 reads back.
        Tuple command = d.getMessageComposer().createRequestMessage("s", "a;1", 5L, 1, Collections.emptySet(), "h.test",
                "r.test", 0L, 0, "", 1, 1, false, "");
        Tuple message = command.getTuple("requestMessage").getTuple("message");
        message.setDouble("Ratio", 0.1);
        message.setList("Ratios", Arrays.asList(1.0 / 3, null, 2.5));
        ByteBuffer bytes = ByteBuffer.allocate(1024);
        d.getMessageComposer().compose(bytes, command);
        // Flipping sets the limit to the composed length and moves the position back to 0 for the
        // parser.
        bytes.flip();

        Tuple parsed = d.getMessageParser().parse(0L, 0L, null, "s", bytes, LoggerFactory.getLogger(DictionaryTest.class))
                .getTuple("requestMessage").getTuple("message");
        // A delta of 0.0 requires an exact round trip, which eight bytes per value make possible.
        assertEquals(0.1, parsed.getDouble("Ratio"), 0.0);
        // a null element is sent as 0, as in lists of the other number types
        assertEquals(Arrays.asList(1.0 / 3, 0.0, 2.5), parsed.getList("Ratios"));
        assertEquals("a;1", parsed.getString("Session_Id"));
        // Nothing is left in the buffer, so the parser used exactly the bytes the composer wrote.
        assertEquals(0, bytes.remaining());
    }
}
