package com.melnodor.sb.sbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sbd command line (SBD.main in a JVM of its own): without an application -e evaluates
 * expressions, -s prints the configuration skeleton, --license prints the licence file, and an
 * option sbd does not have (-h, --version) prints the usage; with one, a port another program
 * listens on is refused.
 */
public class SBDTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String out;
    private String err;

    /** Runs sbd with the arguments and STREAMBASE_LICENSE set to license (unset if null); returns its exit code. */
    private int sbd(String license, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), SBD.class.getName()));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.environment().remove("STREAMBASE_LICENSE");
        if (license != null) {
            pb.environment().put("STREAMBASE_LICENSE", license);
        }
        File o = tmp.newFile();
        File e = tmp.newFile();
        Process p = pb.redirectOutput(o).redirectError(e).start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        out = new String(Files.readAllBytes(o.toPath()), StandardCharsets.UTF_8);
        err = new String(Files.readAllBytes(e.toPath()), StandardCharsets.UTF_8);
        return p.exitValue();
    }

    @Test
    public void expressionsAreEvaluatedAndErrorsReported() throws Exception {
        assertEquals(0, sbd(null, "-e", "1 + 2", "-e", "upper('ab') + string(strlen('xyz'))", "-e", "int('x')",
            "-e", "max(3, 7.5)", "-e", "nosuch(1)", "-e", "list(1, 2)"));
        assertEquals(Arrays.asList("(int) 3", "(string) AB3", "error: Cannot convert \"x\" to an int", "(double) 7.5",
            "error: Unable to find builtin function or field \"nosuch\"", "caused by: Unable to find variable \"nosuch\"",
            "(list(int)) [1, 2]"), Arrays.asList(out.trim().split("\\r?\\n")));
    }

    @Test
    public void skeletonLicenseAndUsage() throws Exception {
        assertEquals(0, sbd(null, "-s"));
        // the skeleton is a configuration sbd reads
        new SBDConf(out);

        assertEquals(1, sbd(null, "--license"));
        assertTrue(err, err.contains("Unable to find license file"));
        File license = tmp.newFile("streambase-license.xml");
        Files.write(license.toPath(), "<license/>".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, sbd(license.getPath(), "--license"));
        assertEquals("<license/>", out.trim());

        for (String option : new String[] { "-h", "--version" }) {
            assertEquals(1, sbd(null, option));
            assertTrue(err, err.startsWith("sbd: Unrecognized option: " + option) && err.contains("-e,--eval <expression>"));
        }
    }

    @Test
    public void aBusyPortIsRefusedNamingThePortAndTheCause() throws Exception {
        try (ServerSocket busy = new ServerSocket(0)) {
            String app = SBDTest.class.getResource("filter-map.sbapp").getPath();
            assertEquals(1, sbd(null, "-p", String.valueOf(busy.getLocalPort()), app));
            assertTrue(err, err.contains("Unable to listen on port " + busy.getLocalPort() + ": Address already in use"));
        }
    }
}
