package com.melnodor.sb.adapter.reutersrmdssub;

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
 * The subscriber's main() harness (Service Provider Status, initial subscriptions, local dictionaries), in its own
 * process from a folder holding its config/, beside a provider of its RFA configuration: the provider's status item
 * comes out as a market data tuple. The harness runs 30 minutes, so the test ends the process once the tuple has come.
 */
public class SubscribeMainTest {
    @Test
    public void mainSubscribesToTheInitialSubscriptions() throws Exception {
        Path cwd = Paths.get("main-run").toAbsolutePath();
        Path config = Files.createDirectories(cwd.resolve("config"));
        Path from = Paths.get(new File(getClass().getResource("main/rfa-config.xml").getFile()).getParent());
        for (String f : new String[] { "rfa-config.xml", "RDMFieldDictionary", "enumtype-rmds6.def", "initial_subscriptions.txt" }) {
            Files.copy(from.resolve(f), config.resolve(f), StandardCopyOption.REPLACE_EXISTING);
        }
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-Djava.util.prefs.userRoot=" + cwd.resolve("prefs"), "-cp", cp, SubMainRun.class.getName())
            .directory(cwd.toFile()).redirectErrorStream(true).start();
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
        while (System.currentTimeMillis() < deadline && !out.toString().contains("Sending tuple downstream on port 0")) {
            Thread.sleep(200);
        }
        p.destroyForcibly().waitFor();
        reader.join();
        String output = out.toString();
        assertThat(output, containsString("Sending tuple downstream on port 0: (tupleid=0,MessageType=\"REFRESH\","
            + "Service=\"DIRECT_FEED\",Item=\"SPS.FEED1\""));
        assertThat(output, containsString("SPS_PROV=\"FEED1\""));
    }
}
