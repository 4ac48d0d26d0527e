/*
 * Runs the three main() entry points against a temporary dictionary folder that the class setup
 * builds once. The setup copies the shipped dictionary with an include of Record25Dictionary.json
 * added, then runs the converter to write that file. The tests reuse the folder: the dictionary
 * check runs in this JVM with its output captured, and the processor runs as a child JVM.
 * runInProcess sets a system property and swaps System.out, and System.err when asked, only for
 * the one call. Because both are JVM-wide, the tests of this class must not run at the same time.
 */
package com.melnodor.sb.adapter.wits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.adapter.wits.dictionary.CSVToJSON;
import com.melnodor.sb.adapter.wits.dictionary.DictionaryJSON;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The three main() programs of the folder, pointed at files of this machine by -Dwits.dictionary(.dir): the
 * record 25 converter, the dictionary check and the packet feeder.
 */
public class MainTest {
    /**
     * Filled by the class setup; the tests rely on the converter having already written
     * Record25Dictionary.json here.
     */
    private static Path dir;

    /** A dictionary with the shipped records that includes what the converter writes beside it. */
    @BeforeClass
    public static void converterWritesRecord25() throws Exception {
        dir = Files.createTempDirectory("wits-main");
        String shipped = new String(Files.readAllBytes(new File(TestServer.CLASSES, "WITSDictionary.json").toPath()),
                StandardCharsets.UTF_8);
        // replaceFirst inserts the include key just after the first opening brace, so it becomes
        // the first member of the top-level object. The brace is escaped because the pattern is a
        // regular expression.
        Files.write(dir.resolve("WITSDictionary.json"), shipped.replaceFirst("\\{",
                "{\"IncludeDictionary\": [{\"File\": \"Record25Dictionary.json\"}],").getBytes(StandardCharsets.UTF_8));
        // No stderr buffer is passed, so the converter's error output still reaches the console.
        String out = runInProcess("wits.dictionary.dir", dir.toString(), () -> CSVToJSON.main(new String[0]), null);
        assertTrue(out, out.contains("\"LongMnemonic\":\"WATDEPT\""));
        // The converter writes the record 25 file into the same folder that wits.dictionary.dir
        // named.
        assertTrue(Files.exists(dir.resolve("Record25Dictionary.json")));
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so each main method can be passed as
     * a lambda.
     */
    interface Main {
        void run() throws Exception;
    }

    /**
     * Returns, decoded as UTF-8, what the call printed to System.out; a non-null err collects
     * System.err. Afterwards the property is cleared rather than restored, so any value it held
     * before the call is lost.
     */
    private static String runInProcess(String property, String value, Main main, ByteArrayOutputStream err)
            throws Exception {
        PrintStream out = System.out;
        PrintStream errOut = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setProperty(property, value);
        // Autoflush makes every println reach the buffer before toString reads it.
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        if (err != null) {
            System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        }
        // The finally block restores the streams even when main throws; the exception then
        // propagates and the captured output is dropped.
        try {
            main.run();
        } finally {
            System.setOut(out);
            System.setErr(errOut);
            System.clearProperty(property);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void theDictionaryCheckPrintsTheMergedRecordsAndTheirSchemas() throws Exception {
        String out = runInProcess("wits.dictionary", dir.resolve("WITSDictionary.json").toString(),
                () -> DictionaryJSON.main(new String[0]), null);
        assertTrue(out, out.contains("Record: 01 Name: General Time-Based - General time-based drilling data"));
        assertTrue(out, out.contains("Record: 25 Name: Weather / Sea State - Weather and Sea State data"));
        assertTrue(out, out.contains("Record: 25 Item: 10 Short Mnemonic: BARP Type: F Length: 4 MetricUnits: KPA "
                + "FPS Units: IHG - Barometric Pressure"));
        assertTrue(out, out.contains("Schemas:"));

        // A record with no Items key fails the schema check. main is expected to report this on
        // System.err, not throw it.
        Files.write(dir.resolve("Bad.json"), "{\"Records\":[{\"Rec\":1}]}".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        runInProcess("wits.dictionary", dir.resolve("Bad.json").toString(), () -> DictionaryJSON.main(new String[0]),
                err);
        assertTrue(err.toString(), err.toString().contains(
                "Error loading dictionary: #/Bad.json/Records/0: required key [Items] not found"));
    }

    @Test
    public void theFeederSendsRandomPacketsThroughAProcessorUntilInput() throws Exception {
        // The feeder runs in its own JVM with this classpath because the test has to write to its
        // standard input to stop it. Its stderr is merged into stdout, so one reader drains both
        // and neither pipe can fill.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dwits.dictionary=" + dir.resolve("WITSDictionary.json"), "-cp", System.getProperty("java.class.path"),
                WitsProcessor.class.getName()).redirectErrorStream(true).start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        String line;
        StringBuilder seen = new StringBuilder();
        // The lines before the first record 02 tuple are kept only for the failure message. A null
        // line means the process ended without printing such a tuple.
        while ((line = lines.readLine()) != null && !line.startsWith("Tuple for record type [02]")) {
            seen.append(line).append('\n');
        }
        assertTrue(seen.toString(), line != null && line.contains("DEPTMEAS="));
        // A newline on stdin ends the feeder. It must then exit by itself within ten seconds with
        // status 0; if it does not, waitFor returns false and the child is left running.
        p.getOutputStream().write('\n');
        p.getOutputStream().flush();
        assertTrue(p.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }
}
