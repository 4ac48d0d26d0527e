/*
 * Tests the shared helpers of the market-data adapters against fixed inputs. configure writes
 * sessions and connections under the T055 namespace of the user Java Preferences and loads a field
 * and an enum dictionary from the test resources; the tests share both. The session test reads
 * those entries back through RFAPreferenceBrowser. The encoding test turns a tuple into an OMM
 * field list with StreambaseToOMMEncoder, then reads it back both directly and as text through
 * GenericOMMParser.
 */
package com.melnodor.sb.adapter.reuterscommon;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.reuterscommon.RFAPreferenceBrowser.RFAPreferenceBrowserException;
import com.melnodor.sb.adapter.reuterscommon.RFAPreferenceBrowser.RFAVersion;
import com.reuters.rfa.dictionary.FieldDictionary;
import com.reuters.rfa.omm.OMMEncoder;
import com.reuters.rfa.omm.OMMFieldEntry;
import com.reuters.rfa.omm.OMMIterable;
import com.reuters.rfa.omm.OMMMsg;
import com.reuters.rfa.omm.OMMNumeric;
import com.reuters.rfa.omm.OMMPool;
import com.reuters.rfa.omm.OMMTypes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.prefs.Preferences;

import org.junit.BeforeClass;
import org.junit.Test;

/** The RMDS adapters' helpers: sessions from Java Preferences, tuple fields to OMM fields, messages as text. */
public class ReutersCommonTest {
    /**
     * Folder holding the dictionary files, found from the location of the RDMFieldDictionary
     * resource. It works only when the resources are plain files on disk rather than entries
     * inside a jar.
     */
    private static final String RESOURCES =
        new File(ReutersCommonTest.class.getResource("RDMFieldDictionary").getFile()).getParent();
    private static FieldDictionary dictionary;

    @BeforeClass
    public static void configure() throws Exception {
        // The entries go to the real user Preferences root and are flushed, so they outlast the
        // test run. The T055 namespace keeps them apart from other configuration.
        Preferences ns = Preferences.userRoot().node("com/reuters/rfa/T055");
        // S1 pairs an RSSL and an RSSL_PROV connection, and the test expects both types back
        // despite the space in "C1, C2". S2 pairs C1 with C3, of type SSL; S3 is only a link to
        // S1; S4 names a connection that is never defined.
        ns.node("Sessions/S1").put("connectionList", "C1, C2");
        ns.node("Sessions/S2").put("connectionList", "C1,C3");
        ns.node("Sessions/S3/_Link").put("path", "T055::S1");
        ns.node("Sessions/S4").put("connectionList", "C9");
        ns.node("Connections/C1").put("connectionType", "RSSL");
        ns.node("Connections/C2").put("connectionType", "RSSL_PROV");
        ns.node("Connections/C3").put("connectionType", "SSL");
        ns.flush();
        dictionary = FieldDictionary.create();
        FieldDictionary.readRDMFieldDictionary(dictionary, RESOURCES + "/RDMFieldDictionary");
        FieldDictionary.readEnumTypeDef(dictionary, RESOURCES + "/enumtype.def");
    }

    @Test
    public void sessionsComeFromThePreferences() throws Exception {
        // containsString on the joined list checks that S1 and S2 appear next to each other in
        // that order, while allowing other sessions in the Preferences.
        assertThat(String.join(",", RFAPreferenceBrowser.getSessions()), containsString("T055::S1,T055::S2"));
        assertArrayEquals(new String[] { "RSSL", "RSSL_PROV" }, RFAPreferenceBrowser.getSessionConnectionTypes("T055::S1"));
        assertEquals(RFAVersion.RFA6, RFAPreferenceBrowser.getSessionVersion("T055::S1"));
        // S2 mixes RSSL with SSL, and its version is expected to be UNKNOWN, while S1's RSSL and
        // RSSL_PROV pair gives RFA6.
        assertEquals(RFAVersion.UNKNOWN, RFAPreferenceBrowser.getSessionVersion("T055::S2"));
        // a linked session is its target
        assertEquals(RFAVersion.RFA6, RFAPreferenceBrowser.getSessionVersion("T055::S3"));
        // Each row pairs a bad session name with part of the expected error: a name without a
        // namespace, a session whose listed connection is missing, and a session that was never
        // defined.
        for (String[] bad : new String[][] { { "S1", "Invalid format for session name" },
            { "T055::S4", "Connection T055::C9, listed in session T055::S4, was not found" },
            { "T055::none", "Empty connection list for session T055::none" } }) {
            try {
                RFAPreferenceBrowser.getSessionVersion(bad[0]);
                fail(bad[0]);
            } catch (RFAPreferenceBrowserException e) {
                assertThat(e.getMessage(), containsString(bad[1]));
            }
        }
    }

    @Test
    public void tupleFieldsAreEncodedByTheDictionary() throws Exception {
        // BID is a nested tuple of value and hint, which the encoder turns into one priced field;
        // ACVOL_1 is a plain long.
        Schema price = new Schema(null, new Schema.Field("value", CompleteDataType.forInt()),
            new Schema.Field("hint", CompleteDataType.forInt()));
        Schema schema = new Schema(null, new Schema.Field("BID", CompleteDataType.forTuple(price)),
            new Schema.Field("ACVOL_1", CompleteDataType.forLong()));
        Tuple t = schema.createTuple();
        Tuple bid = price.createTuple();
        bid.setInt("value", 10125);
        bid.setInt("hint", 2);
        t.setTuple("BID", bid);
        t.setLong("ACVOL_1", 5000L);

        OMMPool pool = OMMPool.create();
        OMMEncoder enc = pool.acquireEncoder();
        OMMMsg msg = pool.acquireMsg();
        msg.setMsgType(OMMMsg.MsgType.REFRESH_RESP);
        msg.setMsgModelType((short) 6);
        enc.encodeMsgInit(msg, OMMTypes.NO_DATA, OMMTypes.FIELD_LIST);
        // The field list is opened before the loop, so each encodeOMMField call adds one entry,
        // and encodeAggregateComplete closes it after the loop. Entries come back in schema order,
        // BID first with id 22.
        enc.encodeFieldListInit(9, (short) 0, (short) 1, (short) 0);
        for (Schema.Field f : schema.getFields()) {
            // The field definition is looked up by the schema field's name, so schema field names
            // must match dictionary names.
            StreambaseToOMMEncoder.encodeOMMField(null, null, t, f, dictionary.getFidDef(f.getName()), enc);
        }
        enc.encodeAggregateComplete();
        OMMMsg encoded = (OMMMsg) enc.getEncodedObject();
        Iterator<?> fields = ((OMMIterable) encoded.getPayload()).iterator();
        OMMFieldEntry first = (OMMFieldEntry) fields.next();
        assertEquals(22, first.getFieldId());
        // hint 2: two decimals
        assertEquals(101.25, ((OMMNumeric) first.getData()).toDouble(), 0);
        assertEquals(5000L, ((OMMNumeric) ((OMMFieldEntry) fields.next()).getData()).toLong());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GenericOMMParser parser = new GenericOMMParser();
        parser.setDictionary(dictionary);
        parser.parseMsg(encoded, new PrintStream(out, true), true);
        assertThat(out.toString(), containsString("FIELD_ENTRY 22/BID: 101.25"));

        // A hint of 15 must be rejected. The encoder is initialised again and a new field list
        // opened first, so the failing call runs on a fresh encoding.
        bid.setInt("hint", 15);
        t.setTuple("BID", bid);
        enc.initialize((short) 270, 0);
        enc.encodeFieldListInit(9, (short) 0, (short) 1, (short) 0);
        try {
            StreambaseToOMMEncoder.encodeOMMField(null, null, t, schema.getField("BID"), dictionary.getFidDef("BID"), enc);
            fail();
        } catch (Exception e) {
            assertThat(e.getMessage(), containsString("contains an invalid hint value: 15"));
        }
        // A boolean field cannot be converted to an OMM REAL.
        assertFalse(StreambaseToOMMEncoder.isValidStreamBaseToOMMDatatypeConversion(DataType.BOOL, OMMTypes.REAL));
    }
}
