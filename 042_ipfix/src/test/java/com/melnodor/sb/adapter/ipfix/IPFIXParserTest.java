/*
 * Starts one embedded server per class with a configuration that names two resource folders, loads
 * IPFIXParser.sbapp, and stores a dequeuer per output stream in a shared map before the containers
 * start. Tests build packets with Ipfix, push them onto the Packets or Options stream through
 * send(), and read results back with one(), noMore(), set() and info(). The server, its
 * application and the dequeuers are shared across tests, so each test has to take exactly the
 * tuples its own packets cause; a leftover tuple would reach the next reader of that stream.
 * Typecheck failures go through TestApps.loadFails, each into a container of its own.
 */
package com.melnodor.sb.adapter.ipfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The IPFIX Parser in IPFIXParser.sbapp: templates, options templates and the data records they describe, decoded
 * with the shipped dictionary; parse problems on the status port; typecheck errors (IPFIXParserOne.sbapp).
 */
public class IPFIXParserTest {
    /**
     * A ClassRule, so the folder lives for the whole class and holds the configuration file and
     * the rewritten application files.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static SBServerManager server;
    /**
     * Keyed by output stream name; filled once in startServer and only read after that.
     */
    private static final Map<String, Dequeuer> out = new HashMap<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // dictionaries are operator resources: the shipped one (module classes) and the tests' broken ones
        String conf = "<streambase-configuration><global>" + resourceSearch("/IPFIXDictionary.json")
                + resourceSearch("/BadEntity.json") + "</global></streambase-configuration>";
        File confFile = dir.newFile("ipfix.sbconf");
        Files.write(confFile.toPath(), conf.getBytes(StandardCharsets.UTF_8));
        // The server is built from this configuration, so dictionary file names given to the
        // parser resolve through the two search folders.
        server = ServerManagerFactory.getEmbeddedServer(confFile.getPath());
        server.startServer();
        TestApps.load(server, "IPFIXParser.sbapp", dir.getRoot(), "default");
        // dequeuers see what is sent after they are made
        for (String stream : new String[] { "Records", "Dictionary", "Status", "OptionRecords", "OptionStatus" }) {
            out.put(stream, server.getDequeuer(stream));
        }
        // Containers start only after every dequeuer exists, so nothing the parser sends at
        // start-up comes before them.
        server.startContainers();
    }

    /**
     * Turns the folder that holds a classpath resource into an operator-resource-search element.
     * getResource gives null for a name not on the classpath, and the chain then throws, which
     * stops startServer.
     */
    private static String resourceSearch(String resource) throws Exception {
        return "<operator-resource-search directory=\"" + new File(IPFIXParserTest.class.getResource(resource).toURI()).getParent()
                + "\"/>";
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdownServer();
    }

    /**
     * A null data argument leaves the blob field unset, which the status test uses to send a tuple
     * with no packet. The enqueuer is fetched anew on each call.
     */
    private static void send(String stream, byte[] data, String source) throws Exception {
        Enqueuer in = server.getEnqueuer(stream);
        Tuple t = in.getSchema().createTuple();
        if (data != null) {
            t.setBlobBuffer("data", ByteArrayView.makeView(data));
        }
        t.setString("source", source);
        in.enqueue(t);
    }

    /**
     * Takes the next tuple from the stream's shared dequeuer, so the assertions rely on tuples of
     * one stream arriving in send order.
     */
    private static Tuple one(String stream) throws Exception {
        return out.get(stream).dequeue(1).get(0);
    }

    /**
     * Collects whatever arrives within 300 ms and expects none, which shows the stream stayed
     * quiet.
     */
    private static void noMore(String stream) throws Exception {
        assertEquals(0, out.get(stream).dequeue(-1, 300, TimeUnit.MILLISECONDS).size());
    }

    /**
     * Status tuples carry Info as a list of Name/Value tuples; returns the first matching Value,
     * or null when no entry has that name.
     */
    private static String info(Tuple status, String name) throws Exception {
        for (Object o : status.getList("Info")) {
            Tuple nv = (Tuple) o;
            if (name.equals(nv.getString("Name"))) {
                return nv.getString("Value");
            }
        }
        return null;
    }

    /**
     * Sets holds the message's set tuples in packet order, so index 0 is the first set passed to
     * Ipfix.message.
     */
    private static Tuple set(Tuple message, int index) throws Exception {
        return (Tuple) message.getList("Sets").get(index);
    }

    @Test
    public void templatesThenDataBecomeTuples() throws Exception {
        // Read before this test sends anything. Enterprise 0 is the IANA one, and 30 is the number
        // of elements the shipped dictionary gives it.
        Tuple dict = one("Dictionary");
        Tuple iana = (Tuple) dict.getList("Enterprises").get(0);
        assertEquals(0L, iana.getLong("Id"));
        assertEquals(30, iana.getList("Entities").size());

        // template 256: addresses, bytes, port, MAC, a variable-length name, start time, and an element of a
        // private enterprise the dictionary lacks
        Ipfix template = new Ipfix().u16(256).u16(8).field(8, 4).field(12, 4).field(1, 8).field(7, 2).field(56, 6)
                .field(96, Ipfix.VARIABLE).field(152, 8).field(5, 2, 9999);
        send("Packets", Ipfix.message(1, Ipfix.set(Ipfix.TEMPLATE_SET, template)), "a");
        Tuple t = set(one("Records"), 0);
        assertEquals(2, t.getTuple("Header").getInt("Id"));
        Tuple record = (Tuple) t.getList("TemplateRecords").get(0);
        assertEquals(256, record.getTuple("Header").getInt("TemplateId"));
        List<?> specifiers = record.getList("FieldSpecifiers");
        assertEquals(8, specifiers.size());
        // Index 7 is the only private specifier: field() sets bit 0x8000 on its id and appends
        // enterprise 9999.
        assertEquals(9999L, ((Tuple) specifiers.get(7)).getLong("EnterpriseNumber"));
        // Element 5 of enterprise 9999 is not in the dictionary. The template is still decoded
        // with all 8 specifiers, and the gap is reported on Status, with the enterprise given as
        // text.
        Tuple missing = one("Status");
        assertEquals("Missing Dictionary Field", missing.getString("Status"));
        assertEquals("9999", info(missing, "EnterpriseId"));

        // Record widths follow the template: 4+4+8+2+6, then one length byte plus the text, then
        // 8+2. That makes "https" a 40-byte record and the empty name a 35-byte one.
        Ipfix data = new Ipfix()
                .bytes(10, 0, 0, 1).bytes(192, 168, 1, 2).u64(1500).u16(443).bytes(0x00, 0x1b, 0x21, 0x3c, 0x4d, 0x5e)
                .varString("https").u64(1700000000123L).u16(7)
                .bytes(10, 0, 0, 3).bytes(10, 0, 0, 4).u64(0xFFFFFFFFL).u16(53).bytes(0xff, 0, 0, 0, 0, 1)
                .varString("").u64(0).u16(8);
        // data of template 256, then a set of template 300, which no template set announced
        send("Packets", Ipfix.message(2, Ipfix.set(256, data), Ipfix.set(300, new Ipfix().u32(1))), "a");
        Tuple message = one("Records");
        // The header's sequence number is the first argument of Ipfix.message, 2 here.
        assertEquals(2L, message.getTuple("Header").getLong("SequenceNumber"));
        List<?> records = set(message, 0).getList("DataRecords");
        assertEquals(2, records.size());
        Tuple r = (Tuple) records.get(0);
        assertEquals("10.0.0.1", r.getString("sourceIPv4Address"));
        assertEquals("192.168.1.2", r.getString("destinationIPv4Address"));
        assertEquals(1500L, r.getLong("octetDeltaCount"));
        assertEquals(443, r.getInt("sourceTransportPort"));
        assertEquals("00:1b:21:3c:4d:5e", r.getString("sourceMacAddress"));
        assertEquals("https", r.getString("applicationName"));
        // The 8-byte count of milliseconds is compared as a StreamBase timestamp built from the
        // same count.
        assertEquals(Timestamp.msecs(Timestamp.TIMESTAMP, 1700000000123L), r.getTimestamp("flowStartMilliseconds"));
        r = (Tuple) records.get(1);
        // 0xFFFFFFFF sits in an 8-byte field whose upper four bytes are zero, so it reads back as
        // the positive 4294967295.
        assertEquals(4294967295L, r.getLong("octetDeltaCount"));
        // Each MAC byte is masked with 0xFF before formatting, so 0xff prints as ff rather than as
        // a negative value.
        assertEquals("ff:00:00:00:00:01", r.getString("sourceMacAddress"));
        // an empty variable-length value leaves its field null
        assertTrue(r.isNull("applicationName"));
        // Set 300 has no template, so its set tuple is kept but carries no data records.
        assertTrue(set(message, 1).isNull("DataRecords"));
        // A data set holds no template records, so that field stays null.
        assertTrue(set(message, 0).isNull("TemplateRecords"));
    }

    @Test
    public void optionsTemplatesAndTheInputGoWithTheirData() throws Exception {
        // Options template 257 has field count 4 and scope field count 1, so only the first
        // specifier (element 149, 4 bytes) is a scope field.
        Ipfix options = new Ipfix().u16(257).u16(4).u16(1).field(149, 4).field(276, 1).field(320, 8).field(434, 4);
        // Widths follow the template: 4, 1, 8 and 4 bytes. u32(-42) writes FF FF FF D6, which the
        // 4-byte integer element reads back as signed -42.
        Ipfix data = new Ipfix().u32(7).u8(1).f64(0.25).u32(-42);
        // Sent on Options, so the results come out on OptionRecords, with the source string echoed
        // in Input.
        send("Options", Ipfix.message(5, Ipfix.set(Ipfix.OPTIONS_TEMPLATE_SET, options), Ipfix.set(257, data)), "exporter-1");
        Tuple message = one("OptionRecords");
        assertEquals("exporter-1", message.getTuple("Input").getString("source"));
        // Index 1 is the data set, and it carries the options template that describes it alongside
        // its records.
        Tuple dataSet = set(message, 1);
        Tuple template = (Tuple) dataSet.getList("OptionsTemplateRecords").get(0);
        assertEquals(1, template.getTuple("Header").getInt("ScopeFieldCount"));
        List<?> specifiers = template.getList("FieldSpecifiers");
        assertTrue(((Tuple) specifiers.get(0)).getBoolean("Scope"));
        assertFalse(((Tuple) specifiers.get(1)).getBoolean("Scope"));
        Tuple r = (Tuple) dataSet.getList("DataRecords").get(0);
        assertEquals(7L, r.getLong("observationDomainId"));
        // The single byte 1 reads as true.
        assertTrue(r.getBoolean("dataRecordsReliability"));
        assertEquals(0.25, r.getDouble("absoluteError"), 0);
        assertEquals(-42, r.getInt("mibObjectValueInteger"));
    }

    @Test
    public void malformedPacketsAreReportedOnTheStatusPort() throws Exception {
        // The null-data tuple and the 10-byte packet (shorter than the 16-byte header) leave just
        // one Status tuple between them, since the next read expects the length error.
        send("Packets", null, "none");
        send("Packets", new byte[10], "short");
        Tuple status = one("Status");
        assertEquals("Parse Error", status.getString("Status"));
        assertEquals("Not enough data to parse packet header", info(status, "Error"));

        // Cutting two bytes leaves the header's length field larger than the bytes sent. The
        // status still reports the header's sequence number 9.
        byte[] truncated = Ipfix.message(9, Ipfix.set(Ipfix.TEMPLATE_SET, new Ipfix().u16(400).u16(1).field(8, 4)));
        send("Packets", java.util.Arrays.copyOf(truncated, truncated.length - 2), "truncated");
        status = one("Status");
        assertEquals("Invalid Packet Length", info(status, "Error"));
        assertEquals("9", info(status, "SequenceNumber"));

        // an IPv4 address announced as 2 bytes cannot be read; the record goes on with the next field
        send("Packets", Ipfix.message(10, Ipfix.set(Ipfix.TEMPLATE_SET, new Ipfix().u16(401).u16(2).field(8, 2).field(7, 2)),
                Ipfix.set(401, new Ipfix().u16(1).u16(80))), "bad field");
        status = one("Status");
        assertEquals("Field Parse Error", status.getString("Status"));
        assertEquals("sourceIPv4Address", info(status, "Element"));
        assertEquals("Fill Tuple Exception on field sourceIPv4Address with data type ipv4Address", info(status, "Error"));
        // Set 1 is the data set; the unreadable field is left null while the record is still
        // emitted with the port that follows it.
        Tuple r = (Tuple) set(one("Records"), 1).getList("DataRecords").get(0);
        assertTrue(r.isNull("sourceIPv4Address"));
        assertEquals(80, r.getInt("sourceTransportPort"));
        // The short and truncated packets above left no Records tuple within 300 ms.
        noMore("Records");
    }

    @Test
    public void badPropertiesAndDictionariesFailTypecheck() throws Exception {
        // Each case loads IPFIXParserOne.sbapp into its own container with the SCHEMA and PARAMS
        // tokens replaced, then searches the joined message chain that loadFails returns.
        String blob = "<field name=\"data\" type=\"blob\"/>";
        assertTrue(TestApps.loadFails(server, "IPFIXParserOne.sbapp", dir.getRoot(), "nodict", "SCHEMA", blob, "PARAMS", "")
                .contains("The dictionary file must be specified"));
        assertTrue(TestApps.loadFails(server, "IPFIXParserOne.sbapp", dir.getRoot(), "notblob",
                "SCHEMA", "<field name=\"data\" type=\"string\"/>",
                "PARAMS", "<param name=\"dictionaryFile\" value=\"IPFIXDictionary.json\"/>")
                .contains("The input schema must contains a field named data of type blob"));
        assertTrue(TestApps.loadFails(server, "IPFIXParserOne.sbapp", dir.getRoot(), "nofile", "SCHEMA", blob,
                "PARAMS", "<param name=\"dictionaryFile\" value=\"NoSuchDictionary.json\"/>")
                .contains("Error loading dictionary resource: NoSuchDictionary.json"));
        String noName = TestApps.loadFails(server, "IPFIXParserOne.sbapp", dir.getRoot(), "noname", "SCHEMA", blob,
                "PARAMS", "<param name=\"dictionaryFile\" value=\"BadEntity.json\"/>");
        // BadEntity.json is found through the resource search folders; the message must name both
        // the validation failure and the key "name".
        assertTrue(noName, noName.contains("Dictionary validation error") && noName.contains("name"));
        assertTrue(TestApps.loadFails(server, "IPFIXParserOne.sbapp", dir.getRoot(), "badtype", "SCHEMA", blob,
                "PARAMS", "<param name=\"dictionaryFile\" value=\"BadDataType.json\"/>")
                .contains("Invalid dataType basicList for enterpriseId 0 and entityId 291"));
        // The parameter name enabledPassThoughFields is used as spelled. Enabling pass-through
        // with an empty output field name must fail.
        assertTrue(TestApps.loadFails(server, "IPFIXParserOne.sbapp", dir.getRoot(), "passthrough", "SCHEMA", blob,
                "PARAMS", "<param name=\"dictionaryFile\" value=\"IPFIXDictionary.json\"/>"
                        + "<param name=\"enabledPassThoughFields\" value=\"true\"/><param name=\"passThroughOutputFieldName\" value=\"\"/>")
                .contains("The pass through output field name must have a value when pass through fields is enabled"));
    }
}
