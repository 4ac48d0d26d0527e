/*
 * Runs the client generator against a live ToolServer loaded with filter-map.sbapp and checks the
 * Java source it writes. The source must contain the expected subscription and update lines,
 * compile with the system Java compiler, and declare Out's fields in schema order. The server
 * starts once for the class and both tests share it through the static uri. The second test builds
 * generators directly and expects a StreamBaseException for an unknown stream or field.
 */
package com.melnodor.sb.clientgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.apps.ToolServer;
import com.melnodor.sb.client.StreamBaseURI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * jsbclientgen against a server whose output stream Out has fields symbol, total and label: the
 * client it writes compiles. (Showing the client's window needs a display; it is not run here.)
 */
public class JavaClientGeneratorTest {
    /**
     * This is a class-level folder, so it outlives each test: the server's directory and every
     * test's output folders sit under it until the class finishes.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static ToolServer server;
    private static String uri;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ToolServer("/com/melnodor/sb/sbd/filter-map.sbapp", tmp.newFolder().getPath());
        // startAndWait returns the URI the tests connect to. It is kept in a static field because
        // @BeforeClass runs once for all tests.
        uri = server.startAndWait();
    }

    @AfterClass
    public static void shutdownServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void generatedClientForTableValueAndKeyedTableCompiles() throws Exception {
        File src = tmp.newFolder();
        // The arguments are the server URI, the output directory, the package and class names, and
        // then three items: the whole Out stream, the single value Out.label, and Out keyed by
        // symbol, which the pinned-table assertion below relies on.
        JavaClientGenerator.main(new String[] { "-u", uri, "-d", src.getPath(), "--package", "gen", "--class", "Quotes",
            "Out", "Out.label", "Out@symbol" });
        File source = new File(src, "gen/Quotes.java");
        String code = new String(Files.readAllBytes(source.toPath()));
        assertTrue(code, code.startsWith("package gen;") && code.contains("client.subscribe(\"Out\");")
            && code.contains("outLabel.setText(checkNull(tuple.getField(\"label\")).toString());")
            && code.contains("insertIntoPinnedTable(outBySymbolModel,"));

        File classes = tmp.newFolder();
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // Compiling with the test's own class path lets the generated source resolve the client
        // library. Errors are collected so the assertion can show them, and status 0 means
        // success.
        int status = ToolProvider.getSystemJavaCompiler().run(null, null, errors, "-nowarn", "-cp",
            System.getProperty("java.class.path"), "-d", classes.getPath(), source.getPath());
        assertEquals(errors.toString(), 0, status);
        // The test's loader is the parent, so library classes come from the same loader as the
        // test. The try closes the URL loader.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() }, getClass().getClassLoader())) {
            // The field is read by reflection from the nested frame class without creating a
            // frame, which would need a display. setAccessible lets it be read whatever its
            // access.
            Field fields = loader.loadClass("gen.Quotes$OutputFrame").getDeclaredField("OUT_FIELDS");
            fields.setAccessible(true);
            assertEquals("[symbol, total, label]", Arrays.toString((String[]) fields.get(null)));
        }
    }

    @Test
    public void unknownStreamsAndFieldsAreRefused() throws Exception {
        StreamBaseURI u = new StreamBaseURI(uri);
        // Each item names something the server lacks: the stream Nope, or the field nofield of
        // Out, in both value and pinned-table form.
        for (PresentationItem item : new PresentationItem[] { new JavaClientGenerator.TablePresentationItem("Nope"),
            new SimplePresentationItem("Out", "nofield"), new PinnedTablePresentationItem("Out", "nofield") }) {
            try {
                new JavaClientGenerator(u, null, "Client", new PresentationItem[] { item }).generate();
                fail();
            } catch (StreamBaseException e) {
                // The unknown stream is reported qualified with the default container.
                assertTrue(e.getMessage(), e.getMessage().contains("No such stream: default.Nope")
                    || e.getMessage().contains("nofield: No such field"));
            }
        }
    }
}
