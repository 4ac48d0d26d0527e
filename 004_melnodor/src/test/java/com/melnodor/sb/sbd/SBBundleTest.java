/*
 * Drives the bundler (SBBundleCommandLine) and SBD as child JVMs in a temporary folder; start
 * launches a process and run also waits for it and loads its combined output into log. The main
 * test builds a bundle and checks its entries, manifest and translated configuration. It also
 * checks that an existing bundle is not overwritten, that -x extracts and -r replaces the
 * configuration, and that sbd refuses the bundle file itself. Finally it extracts the bundle and
 * runs sbd from it end to end. Other tests call SBBundle.validateBundle directly, check argument
 * errors, and check configuration translation.
 */
package com.melnodor.sb.sbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.util.Version;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * sbbundle (SBBundleCommandLine.main, in a JVM of its own) packs an application with its
 * configuration (java-vm jars moved to java-resources), resources and deploy file; -x extracts and
 * -r replaces the configuration; sbd refuses a bundle file, checks the manifest of an extracted
 * one and runs its application.
 */
public class SBBundleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Output of the last run call; start on its own leaves it untouched.
     */
    private String log;

    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * properties is one JVM option placed before the main class, or null for none; dir is the
     * working directory, so relative file arguments resolve against it.
     */
    private Process start(File dir, String properties, Class<?> main, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path")));
        if (properties != null) {
            cmd.add(properties);
        }
        cmd.add(main.getName());
        cmd.addAll(Arrays.asList(args));
        File out = new File(tmp.getRoot(), "log.txt");
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
    }

    /**
     * Waits up to 120 s, then stores the process output in log before returning the exit code.
     */
    private int run(File dir, String properties, Class<?> main, String... args) throws Exception {
        Process p = start(dir, properties, main, args);
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        log = new String(Files.readAllBytes(new File(tmp.getRoot(), "log.txt").toPath()), StandardCharsets.UTF_8);
        return p.exitValue();
    }

    /**
     * Runs in the temporary root, so the file names the tests pass are relative to it.
     */
    private int sbbundle(String... args) throws Exception {
        return run(tmp.getRoot(), null, SBBundleCommandLine.class, args);
    }

    /**
     * Sorted, so the comparison does not depend on the order entries were written.
     */
    private static List<String> entries(File bundle) throws Exception {
        List<String> names = new ArrayList<String>();
        try (JarFile jar = new JarFile(bundle)) {
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                names.add(e.nextElement().getName());
            }
        }
        Collections.sort(names);
        return names;
    }

    private static String entry(File bundle, String name) throws Exception {
        try (JarFile jar = new JarFile(bundle); InputStream in = jar.getInputStream(jar.getEntry(name))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void aBundleIsMadeExtractedReplacedAndRun() throws Exception {
        // The application keeps tuples with price > 10 and sends symbol and price × qty as total
        // to Out.
        write("app.ssql", "CREATE INPUT STREAM In (symbol string, price double, qty int);\nCREATE OUTPUT STREAM Out;\n"
            + "SELECT symbol, price * qty AS total FROM In WHERE price > 10 INTO Out;\n");
        write("data.txt", "data");
        // An empty jar is enough to stand as the java-vm jar the bundler has to relocate.
        new JarOutputStream(new FileOutputStream(new File(tmp.getRoot(), "lib.jar"))).close();
        write("conf.sbconf", "<?xml version=\"1.0\"?>\n<streambase-configuration>\n"
            + "  <java-vm>\n    <param name=\"jvm-args\" value=\"-Xmx256m\"/>\n    <jar file=\"lib.jar\"/>\n  </java-vm>\n"
            + "</streambase-configuration>\n");
        File bundle = new File(tmp.getRoot(), "app.sbbundle");
        // The -I value lists two includes separated by a comma: plain data.txt lands under
        // resources/, and data.txt@extra under extra/.
        assertEquals(log, 0, sbbundle("-a", "app.ssql", "-f", "conf.sbconf", "-I", "data.txt,data.txt@extra", bundle.getName()));
        // The application moves to modules/, lib.jar to java-resources/, the configuration becomes
        // bundle.sbconf, and a deploy file is added.
        assertEquals(Arrays.asList("META-INF/MANIFEST.MF", "bundle.sbconf", "deploy/app.sbdeploy", "extra/data.txt",
            "java-resources/lib.jar", "modules/app.ssql", "resources/data.txt"), entries(bundle));
        try (JarFile jar = new JarFile(bundle)) {
            SBBundle.validateBundle(jar.getManifest());
        }
        String conf = entry(bundle, "bundle.sbconf");
        // The translated configuration searches modules for the application and points at the
        // relocated jar; the param element is rewritten with two spaces before its closing.
        assertTrue(conf, conf.contains("<module-search directory=\"modules\"/>") && conf.contains("<jar file=\"java-resources/lib.jar\"/>")
            && conf.contains("<param name=\"jvm-args\" value=\"-Xmx256m\"  />"));
        // The translated configuration must still parse as a server configuration.
        new SBDConf(conf);

        // Without -o an existing bundle is refused with exit 1.
        assertEquals(1, sbbundle("-a", "app.ssql", bundle.getName()));
        assertTrue(log, log.contains("bundle file \"app.sbbundle\" already exists, use -o"));

        assertEquals(log, 0, sbbundle("-x", "out.sbconf", bundle.getName()));
        // The extracted configuration is byte for byte the one inside the bundle.
        assertEquals(conf, new String(Files.readAllBytes(new File(tmp.getRoot(), "out.sbconf").toPath()), StandardCharsets.UTF_8));
        write("new.sbconf", conf.replace("-Xmx256m", "-Xmx300m"));
        assertEquals(log, 0, sbbundle("-r", "new.sbconf", bundle.getName()));
        assertEquals(conf.replace("-Xmx256m", "-Xmx300m"), entry(bundle, "bundle.sbconf"));
        // Still 7 entries, so -r replaced bundle.sbconf rather than adding a second one.
        assertEquals(7, entries(bundle).size());

        // sbd given the .sbbundle file itself exits with 1 and asks for it to be unbundled first.
        assertEquals(1, run(tmp.getRoot(), null, SBD.class, bundle.getName()));
        assertTrue(log, log.contains("StreamBase bundle files must have been unbundled before this program is launched"));

        // as a launcher does: extract, then run sbd in the bundle's folder
        File home = tmp.newFolder("home");
        try (JarFile jar = new JarFile(bundle)) {
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                JarEntry je = e.nextElement();
                File f = new File(home, je.getName());
                // Creates parent folders for nested entries such as deploy/ and META-INF/.
                f.getParentFile().mkdirs();
                try (InputStream in = jar.getInputStream(je)) {
                    Files.write(f.toPath(), in.readAllBytes());
                }
            }
        }
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // sbd runs in the extracted folder with streambase.bundle.home pointing at it, so the
        // relative configuration and deploy paths resolve there.
        Process sbd = start(home, "-Dstreambase.bundle.home=" + home, SBD.class, "-p", String.valueOf(port), "-f", "bundle.sbconf",
            "deploy/app.sbdeploy");
        try {
            String uri = "sb://localhost:" + port;
            StreamBaseClient client = null;
            // Polls every 250 ms until a client connects, failing with the log after 120 s or once
            // sbd has died.
            for (long end = System.currentTimeMillis() + 120000; client == null; Thread.sleep(250)) {
                try {
                    client = new StreamBaseClient(uri);
                } catch (StreamBaseException e) {
                    if (System.currentTimeMillis() > end || !sbd.isAlive()) {
                        fail(new String(Files.readAllBytes(new File(tmp.getRoot(), "log.txt").toPath()), StandardCharsets.UTF_8));
                    }
                }
            }
            client.subscribe("Out");
            Tuple t = client.getStreamProperties("In").getSchema().createTuple();
            t.setString("symbol", "IBM");
            t.setDouble("price", 20);
            t.setInt("qty", 3);
            client.enqueue("In", t);
            DequeueResult r = client.dequeue(30000);
            assertEquals(DequeueResult.GOOD, r.getStatus());
            // 20 × 3 = 60, the total computed by the bundled application.
            assertEquals(60.0, r.getTuple(0).getDouble("total"), 0);
            client.close();
            new StreamBaseAdminClient(uri).shutdown();
            assertTrue(sbd.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, sbd.exitValue());
        } finally {
            sbd.destroyForcibly();
        }
    }

    @Test
    public void theManifestIsChecked() throws Exception {
        Manifest m = new Manifest();
        Attributes a = m.getMainAttributes();
        // A manifest naming this StreamBase version and this bundler version must pass.
        a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        a.putValue(SBBundle.STREAMBASE_VERSION, Version.VERSION);
        a.putValue(SBBundle.BUNDLE_VERSION, SBBundle.THIS_BUNDLER_VERSION);
        SBBundle.validateBundle(m);
        // A different StreamBase version is refused, but the override flag accepts it.
        a.putValue(SBBundle.STREAMBASE_VERSION, "1.0.0");
        assertRefused(m, false, "Version mismatch. This is StreamBase version " + Version.VERSION + ", but the bundle is built with version 1.0.0");
        SBBundle.validateBundle(m, true);
        a.putValue(SBBundle.STREAMBASE_VERSION, Version.VERSION);
        // A bundle version other than the supported one is refused even with the override, which
        // covers only the StreamBase version.
        a.putValue(SBBundle.BUNDLE_VERSION, "2.0");
        assertRefused(m, true, "Bundle version is 2.0, but this server supports version 2.1");
        assertRefused(null, false, "No MANIFEST found in bundle");

        // sbd checks the manifest of the bundle it runs from
        File home = tmp.newFolder("home");
        // The manifest left at bundle version 2.0 is written where sbd, started with
        // streambase.bundle.home set to home, looks for it.
        new File(home, "META-INF").mkdir();
        try (FileOutputStream out = new FileOutputStream(new File(home, "META-INF/MANIFEST.MF"))) {
            m.write(out);
        }
        File app = write("app.ssql", "CREATE INPUT STREAM In (a int);\n");
        // Port 0 and a valid application leave the manifest as the only cause for the exit code 1.
        assertEquals(1, run(home, "-Dstreambase.bundle.home=" + home, SBD.class, "-p", "0", app.getPath()));
        assertTrue(log, log.contains("Bundle version is 2.0, but this server supports version 2.1"));
    }

    /**
     * fail() throws an AssertionError, which is not a StreamBaseException, so a manifest that
     * passes fails the test.
     */
    private static void assertRefused(Manifest m, boolean override, String message) {
        try {
            SBBundle.validateBundle(m, override);
            fail();
        } catch (StreamBaseException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void badArgumentsAreRefused() throws Exception {
        write("app.ssql", "CREATE INPUT STREAM In (a int);\n");
        // No output bundle: exit 1 with the reason followed by the usage.
        assertEquals(1, sbbundle("-a", "app.ssql"));
        assertTrue(log, log.contains("sbbundle: You must supply an output bundle file") && log.contains("usage: sbbundle"));
        // An output bundle alone, with nothing to put in it, is refused.
        assertEquals(1, sbbundle("x.sbbundle"));
        assertTrue(log, log.contains("sbbundle: You must supply an application file, a deployment file, or a server configuration file"));
        // An include naming a file that does not exist is refused.
        assertEquals(1, sbbundle("-a", "app.ssql", "-I", "none.txt", "x.sbbundle"));
        assertTrue(log, log.contains("sbbundle: Invalid include string \"none.txt\", file or directory"));
        // The part after @ must be a relative directory path; a.txt is refused.
        assertEquals(1, sbbundle("-a", "app.ssql", "-I", "app.ssql@a.txt", "x.sbbundle"));
        assertTrue(log, log.contains("path \"a.txt\" must be a relative directory path only"));
        // A wrong extension exits with 255 and leaves no file behind.
        assertEquals(255, sbbundle("-a", "app.ssql", "x.zip"));
        assertTrue(log, log.contains("Bundle name \"x.zip\" must end with \".sbbundle\""));
        assertTrue(!new File(tmp.getRoot(), "x.zip").exists());
    }

    @Test
    public void aModuleRightAfterTheOpeningTagIsCopied() throws Exception {
        // The operator-parameters element is the first child of the root element, right after its
        // opening tag.
        SBDConf conf = new SBDConf("<streambase-configuration><operator-parameters>"
            + "<operator-parameter name=\"p\" value=\"1\"/></operator-parameters></streambase-configuration>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SBBundle.writeTranslatedConf(conf, out);
        String text = out.toString("UTF-8");
        assertTrue(text, text.contains("<operator-parameters>") && text.contains("<operator-parameter name=\"p\" value=\"1\"  />"));
    }
}
