/*
 * Checks the provider's main() end to end by launching PubMainRun as a separate JVM in a main-run
 * folder, after copying the RFA configuration and both dictionaries from the test resources into
 * its config/ folder. A reader thread collects the child's merged output while the test polls it
 * until the order-book delete appears or 60 seconds pass. The test then kills the process and
 * asserts on the printed MSG lines.
 */
package com.melnodor.sb.adapter.reutersrmdspub;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertThat;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/**
 * The provider's main() run, in its own process from a folder holding its config/ (RFA configuration and
 * dictionaries), with a consumer of its item: the sample order book reaches the consumer. The run lasts 30 minutes,
 * so the test ends the process once the book has come.
 */
public class PublishMainTest {
    @Test
    public void mainPublishesTheSampleBook() throws Exception {
        Path cwd = Paths.get("main-run").toAbsolutePath();
        Path config = Files.createDirectories(cwd.resolve("config"));
        // The folder of the main/rfa-config.xml resource; the two dictionaries are expected beside
        // it.
        Path from = Paths.get(new File(getClass().getResource("main/rfa-config.xml").getFile()).getParent());
        for (String f : new String[] { "rfa-config.xml", "RDMFieldDictionary", "enumtype.def" }) {
            Files.copy(from.resolve(f), config.resolve(f), StandardCopyOption.REPLACE_EXISTING);
        }
        // Surefire puts the test class path in this property, and outside Surefire the JVM's own
        // class path is used; the child needs the provider, RFA and test classes on it.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // The child runs on the same java as this JVM, with its user preferences root set inside
        // the run folder, where PubMainRun imports the RFA configuration.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-Djava.util.prefs.userRoot=" + cwd.resolve("prefs"), "-cp", cp, PubMainRun.class.getName())
            .directory(cwd.toFile()).redirectErrorStream(true).start();
        // StringBuffer's methods are synchronized, so the reader thread can append while the test
        // thread calls toString.
        StringBuffer out = new StringBuffer();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null;) {
                    out.append(line).append('\n');
                }
            } catch (IOException e) {
                // the process ended
            }
        });
        reader.start();
        long deadline = System.currentTimeMillis() + 60000;
        // The delete is the last book message the assertions look for; the output is checked every
        // 200 ms for at most 60 s instead of the run's 30 minutes.
        while (System.currentTimeMillis() < deadline && !out.toString().contains("MSG UPDATE_RESP MAP{DELETE")) {
            Thread.sleep(200);
        }
        // Killing the process closes its output, which ends the reader's loop, so the join returns
        // and output holds every line that was read.
        p.destroyForcibly().waitFor();
        reader.join();
        String output = out.toString();
        assertThat(output, containsString("MSG REFRESH_RESP MAP{ADD Order1=FIELD_LIST{3427=12.34"));
        assertThat(output, containsString("ADD Order2="));
        assertThat(output, containsString("MSG UPDATE_RESP MAP{UPDATE Order1="));
        assertThat(output, containsString("MSG UPDATE_RESP MAP{DELETE Order3=null}"));
    }
}
