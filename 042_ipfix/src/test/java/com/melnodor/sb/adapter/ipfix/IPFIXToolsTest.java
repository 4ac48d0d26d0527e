/*
 * Each test writes its input files into a fresh temporary folder, runs one tool's main() in a
 * child JVM whose working folder is that same folder, and checks the file, standard output or
 * error output it leaves. Because run() and write() share the folder, a tool finds its inputs by
 * bare file name. The packet test also copies the shipped dictionary out of the classpath into
 * that folder.
 */
package com.melnodor.sb.adapter.ipfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.adapter.ipfix.dictionary.IPFIXDictionary;
import com.melnodor.sb.adapter.ipfix.dictionary.IPFIXDictionaryXMLToJSON;
import com.melnodor.sb.adapter.ipfix.parse.IPFIXMessage;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The three programs, each run from its main() in a folder holding the files it reads: check a dictionary (and its
 * include), convert the registry XML to a dictionary, parse a packet file.
 */
public class IPFIXToolsTest {
    /**
     * A Rule, not a ClassRule, so each test starts with an empty folder and files from one test
     * never reach another.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** runs the class's main() in a new JVM in the test folder; returns its standard output, then its error output */
    private String[] run(Class<?> main) throws Exception {
        File stdout = new File(dir.getRoot(), "stdout.txt");
        File stderr = new File(dir.getRoot(), "stderr.txt");
        // Uses this JVM's java binary and classpath, so the child sees the same classes and
        // resources. Output goes to files rather than pipes, so the child cannot stall on a full
        // pipe buffer.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), main.getName())
                .directory(dir.getRoot()).redirectOutput(stdout).redirectError(stderr).start();
        // waitFor returns false if 60 seconds pass first; the child is not killed in that case.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // Index 0 is standard output and index 1 is error output. A second run in the same test
        // overwrites both files, since a file redirect truncates.
        return new String[] { read(stdout), read(stderr) };
    }

    private String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private File write(String name, String text) throws Exception {
        // Files.write creates or truncates, so rewriting vendor.json later replaces its earlier
        // text.
        return Files.write(new File(dir.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    private void shippedDictionary() throws Exception {
        // REPLACE_EXISTING allows overwriting a file of the same name. getResourceAsStream gives
        // null for a resource not on the classpath, and the copy then throws.
        try (InputStream in = getClass().getResourceAsStream("/IPFIXDictionary.json")) {
            Files.copy(in, new File(dir.getRoot(), "IPFIXDictionary.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Test
    public void aDictionaryAndItsIncludesAreCheckedAndWrittenOut() throws Exception {
        // The main dictionary names vendor.json as an include; both files sit in the child's
        // working folder.
        write("IPFIXDictionary.json", "{\"includeDictionary\": [{\"file\": \"vendor.json\"}], \"enterprises\": [{\"id\": 0,"
                + " \"entities\": [{\"id\": 1, \"name\": \"octetDeltaCount\", \"dataType\": \"unsigned64\"}]}]}");
        write("vendor.json", "{\"enterprises\": [{\"id\": 9999, \"organization\": \"Example\", \"entities\": [{\"id\": 5,"
                + " \"name\": \"vendorCounter\", \"dataType\": \"unsigned32\", \"units\": \"packets\"}]}]}");
        run(IPFIXDictionary.class);
        // The program writes its human-readable result to this file in the working folder, not to
        // standard output.
        String out = read(new File(dir.getRoot(), "HumanReadableDictionaryAndSchemas.txt"));
        assertTrue(out, out.contains("Name: octetDeltaCount"));
        assertTrue(out, out.contains("Id: 9999\tOrganization: Example"));
        assertTrue(out, out.contains("Enterprise: 9999\tEntity: 5\tName: vendorCounter\tData Type: unsigned32"));

        // an include the schema refuses
        write("vendor.json", "{\"enterprises\": [{\"id\": -1, \"entities\": []}]}");
        // Only error output is checked here; the text file from the first run is left in place.
        String err = run(IPFIXDictionary.class)[1];
        assertTrue(err, err.contains("Validation error loading dictionary: #/vendor.json"));
    }

    @Test
    public void theRegistryXmlBecomesADictionary() throws Exception {
        // The elements registry holds four records: two complete ones, Reserved with no data type,
        // and a range of Unassigned ids. A second registry holds version numbers.
        write("ipfix.xml", "<?xml version='1.0' encoding='UTF-8'?>\n"
                + "<registry xmlns=\"http://www.iana.org/assignments\" id=\"ipfix\"><title>IPFIX Entities</title>"
                + "<registry id=\"ipfix-information-elements\"><title>IPFIX Information Elements</title>"
                + "<record><name>octetDeltaCount</name><dataType>unsigned64</dataType>"
                + "<dataTypeSemantics>deltaCounter</dataTypeSemantics><elementId>1</elementId><units>octets</units></record>"
                + "<record><name>sourceIPv4Address</name><dataType>ipv4Address</dataType><elementId>8</elementId></record>"
                + "<record><name>Reserved</name><elementId>0</elementId></record>"
                + "<record><name>Unassigned</name><dataType>string</dataType><elementId>105-127</elementId></record>"
                + "</registry><registry id=\"ipfix-version-numbers\"><record><value>10</value></record></registry></registry>");
        String out = run(IPFIXDictionaryXMLToJSON.class)[0];
        // Anything printed before the first brace is skipped, so only the JSON is parsed.
        JSONObject json = (JSONObject) JSON.parse(out.substring(out.indexOf('{')));
        JSONArray entities = json.getJSONArray("enterprises").getJSONObject(0).getJSONArray("entities");
        // Only octetDeltaCount and sourceIPv4Address become entities, in that order; the Reserved
        // and Unassigned records and the version registry give none.
        assertEquals(2, entities.size());
        assertEquals("deltaCounter", entities.getJSONObject(0).getString("dataTypeSemantics"));
        assertEquals(8, (int) entities.getJSONObject(1).getInteger("id"));
        // what it writes is a dictionary the parser loads
        File converted = write("converted.json", out.substring(out.indexOf('{')));
        IPFIXDictionary dictionary = new IPFIXDictionary();
        // Loaded in this JVM rather than in the child, to show the written file is a dictionary
        // the parser accepts.
        dictionary.loadDictionary(converted.getPath());
        assertTrue(dictionary.fieldExists(0, 8));
    }

    @Test
    public void aPacketFileIsParsed() throws Exception {
        shippedDictionary();
        byte[] first = Ipfix.message(1, Ipfix.set(Ipfix.TEMPLATE_SET, new Ipfix().u16(256).u16(2).field(8, 4).field(7, 2)),
                Ipfix.set(256, new Ipfix().bytes(10, 1, 2, 3).u16(8080)));
        byte[] second = Ipfix.message(2, Ipfix.set(Ipfix.TEMPLATE_SET, new Ipfix().u16(257).u16(1).field(96, Ipfix.VARIABLE)),
                Ipfix.set(257, new Ipfix().varString("dns")));
        // The two messages are written back to back; each header's length field marks where the
        // next one starts.
        byte[] file = new byte[first.length + second.length];
        System.arraycopy(first, 0, file, 0, first.length);
        System.arraycopy(second, 0, file, first.length, second.length);
        Files.write(new File(dir.getRoot(), "test.dat").toPath(), file);
        // \R splits on any line break, so the count of two lines does not depend on the platform
        // separator.
        String[] lines = run(IPFIXMessage.class)[0].trim().split("\\R");
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].contains("10.1.2.3") && lines[0].contains("8080"));
        assertTrue(lines[1], lines[1].contains("dns"));
    }
}
