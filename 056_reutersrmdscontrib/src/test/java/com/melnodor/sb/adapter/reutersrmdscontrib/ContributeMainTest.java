/*
 * Runs the contributor's main() in a separate JVM and checks from its output that one market price
 * post reached the provider. The test copies the RFA configuration and dictionaries into
 * main-run/sample/adapter/embedded/reuters-rmds-contrib. It then starts ContribMainRun from
 * main-run/a/b, so that ../../sample resolves to that copy, and points the child's Java
 * Preferences at a folder of its own.
 */
package com.melnodor.sb.adapter.reutersrmdscontrib;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The contributor's main() self-test, run in its own process from a folder whose ../../sample/adapter/embedded/
 * reuters-rmds-contrib holds its RFA configuration and dictionaries, beside a provider of that configuration.
 */
public class ContributeMainTest {
    @Test
    public void mainPostsOneMarketPriceTuple() throws Exception {
        Path base = Paths.get("main-run").toAbsolutePath();
        Path sample = base.resolve("sample/adapter/embedded/reuters-rmds-contrib");
        Files.createDirectories(sample);
        Path from = Paths.get(new File(getClass().getResource("main/rfa-config-jtk.xml").getFile()).getParent());
        for (String f : new String[] { "rfa-config-jtk.xml", "RDMFieldDictionary", "enumtype.def" }) {
            Files.copy(from.resolve(f), sample.resolve(f), StandardCopyOption.REPLACE_EXISTING);
        }
        Path cwd = Files.createDirectories(base.resolve("a/b"));
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // The child gets its own Preferences root under main-run, so the configuration that
        // ContribMainRun imports does not touch the user's settings. Error output is merged into
        // standard output so that failures show up in the assertion message.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-Djava.util.prefs.userRoot=" + base.resolve("prefs"), "-cp", cp, ContribMainRun.class.getName(),
            sample.toString()).directory(cwd.toFile()).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a child that writes a lot cannot stall
        // on a full pipe while the test waits.
        byte[] out = p.getInputStream().readAllBytes();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String output = new String(out, StandardCharsets.UTF_8);
        assertEquals(output, 0, p.exitValue());
        assertThat(output, containsString("POST DIRECT_FEED IBM.N 1 FIELD_LIST{"));
        assertThat(output, containsString("22=92.88"));
        assertThat(output, containsString("1709=1"));
    }
}
