/*
 * Runs the two main programs and checks their output. The dictionary dump runs in a child JVM with
 * the current class path and a working directory placed so that its relative dictionary path
 * points into a temporary tree. The rate control check runs in this JVM with System.out captured.
 */
package com.melnodor.sb.adapter.diameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.adapter.diameter.dictionary.DictionaryJSON;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/**
 * The two main() programs of the folder: the dictionary dump and the rate control AVP check.
 */
public class MainTest {

    /**
     * Starts the java of the running JDK with this test's class path. The caller reads the process
     * streams and waits for the exit.
     */
    private static Process run(File directory, Class<?> main) throws Exception {
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), main.getName()).directory(directory).start();
    }

    @Test
    public void theDictionaryDumpReadsItsDictionaryAndWritesItOut() throws Exception {
        // the program reads ../../test/ipa/diameter/src/main/resources/Gx-Dictionary-15.6.0.json
        Path root = Files.createTempDirectory("diameter-main");
        // From root/a/b, the program's ../../test/... path resolves to root/test/..., the folder
        // made on the next line.
        Path work = Files.createDirectories(root.resolve("a/b"));
        Path resources = Files.createDirectories(root.resolve("test/ipa/diameter/src/main/resources"));
        Files.copy(new File(DictionaryTest.DICTIONARIES, "Gx-Dictionary.json").toPath(),
                resources.resolve("Gx-Dictionary-15.6.0.json"), StandardCopyOption.REPLACE_EXISTING);
        // Base-Dictionary.json goes under its own name in the same folder as the copied Gx
        // dictionary.
        Files.copy(new File(DictionaryTest.DICTIONARIES, "Base-Dictionary.json").toPath(),
                resources.resolve("Base-Dictionary.json"), StandardCopyOption.REPLACE_EXISTING);

        Process p = run(work.toFile(), DictionaryJSON.class);
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        // The first line of output names the working directory's absolute path.
        assertTrue(out, out.startsWith("Loading File: " + work.toFile().getAbsolutePath()));
        assertTrue(out, out.contains("Command [272] [Credit-Control] Application[16777238 - Gx] Proxiable"));
        assertTrue(err, !err.contains("Error loading dictionary"));
        // The dump also writes this text file into its working directory.
        String written = new String(Files.readAllBytes(work.resolve("HumanReadableDictionaryAndSchemas.txt")),
                StandardCharsets.UTF_8);
        assertTrue(written, written.contains("Schemas:\nCode[272]: Credit-Control  Application[16777238]: Gx"));

        // a dictionary that breaks the dictionary schema is reported with each fault
        Files.write(resources.resolve("Gx-Dictionary-15.6.0.json"),
                "{\"avps\":[{\"name\":\"A\"}]}".getBytes(StandardCharsets.UTF_8));
        p = run(work.toFile(), DictionaryJSON.class);
        err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        assertTrue(err, err.contains("Error loading dictionary: #/Gx-Dictionary-15.6.0.json/avps/0: 2 schema violations found"));
        assertTrue(err, err.contains("#/Gx-Dictionary-15.6.0.json/avps/0: required key [code] not found"));
    }

    @Test
    public void theRateControlCheckPrintsTheAvpsItParses() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush and UTF-8 make sure every line printed by main is in the buffer as text when
        // it returns.
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            DiameterConfiguration.main(new String[0]);
        } finally {
            // Restored in finally so that later tests print to the real output even if main
            // throws.
            System.setOut(out);
        }
        // %n matches the platform line separator that println writes after each of the three
        // lines.
        assertEquals(String.format("Code: 44%nCode: 43 Vendor: 10415%nCode: 44%n"), bytes.toString(StandardCharsets.UTF_8));
    }
}
