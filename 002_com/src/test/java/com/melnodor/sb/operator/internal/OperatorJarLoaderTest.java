/*
 * Builds a real jar in a temporary folder from the compiled bytes of nested test classes. The
 * jar's manifest flags Echo as an operator with the operator name EchoOp, Source as an adapter,
 * and Hidden as a hidden operator, and gives the test class an empty section.
 * OperatorJarLoader.main is then run with standard output captured, and its printed map is
 * checked. A second test checks the message for a missing jar in the same process, and checks the
 * syntax message and exit status 1 for the no-argument case in a child JVM.
 */
package com.melnodor.sb.operator.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.operator.Operator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * OperatorJarLoader.main lists the operators and adapters that the manifests of the given jars
 * flag (StreamBase-Operator / StreamBase-Adapter), under their class names and operator names.
 */
public class OperatorJarLoaderTest {
    /**
     * Gives each test its own directory for the jars, removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Carries both OPERATOR and OPERATOR_NAME, so it is expected twice in the output: once under
     * EchoOp and once under its class name.
     */
    public static class Echo extends Operator {
        public void typecheck() {
        }

        public void processTuple(int port, Tuple tuple) {
        }
    }

    /**
     * Flagged only as an adapter, so it is expected once, under its class name.
     */
    public static class Source extends InputAdapter {
        public void typecheck() {
        }
    }

    /**
     * Flagged as an operator but also HIDE_FROM_PALETTE, and the expected output leaves it out.
     */
    public static class Hidden extends Echo {
    }

    /**
     * Swaps System.out for an autoflushing stream into a buffer and restores the real stream in
     * finally even if main throws; the captured bytes are decoded as UTF-8.
     */
    private static String main(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(b, true));
            OperatorJarLoader.main(args);
        } finally {
            System.setOut(out);
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Turns a class into its jar entry path, so OperatorJarLoaderTest$Echo in package
     * com.melnodor.sb.operator.internal becomes
     * com/melnodor/sb/operator/internal/OperatorJarLoaderTest$Echo.class; the same string names
     * both the manifest section and the jar entry, so the two match.
     */
    private static String entry(Class<?> c) {
        return c.getName().replace('.', '/') + ".class";
    }

    @Test
    public void operatorsAndAdaptersOfTheJarsAreListed() throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        Attributes echo = new Attributes();
        echo.putValue(OperatorJarLoader.OPERATOR, "true");
        echo.putValue(OperatorJarLoader.OPERATOR_NAME, "EchoOp");
        manifest.getEntries().put(entry(Echo.class), echo);
        Attributes source = new Attributes();
        source.putValue(OperatorJarLoader.ADAPTER, "true");
        manifest.getEntries().put(entry(Source.class), source);
        Attributes hidden = new Attributes();
        hidden.putValue(OperatorJarLoader.OPERATOR, "true");
        hidden.putValue(OperatorJarLoader.HIDE_FROM_PALETTE, "true");
        manifest.getEntries().put(entry(Hidden.class), hidden);
        // listed in the manifest without the flags: not an operator
        manifest.getEntries().put(entry(OperatorJarLoaderTest.class), new Attributes());

        File jar = tmp.newFile("ops.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            for (Class<?> c : Arrays.asList(Echo.class, Source.class, Hidden.class, OperatorJarLoaderTest.class)) {
                out.putNextEntry(new JarEntry(entry(c)));
                // The leading slash makes the resource path absolute, so the class file is read
                // from the root of the test class path.
                try (InputStream in = c.getResourceAsStream("/" + entry(c))) {
                    out.write(in.readAllBytes());
                }
            }
        }
        File plain = tmp.newFile("plain.jar");
        // A jar with no manifest, passed alongside the first jar, is expected to add nothing to
        // the listing.
        new JarOutputStream(new FileOutputStream(plain)).close();

        String out = main(jar.getPath(), plain.getPath()).trim();
        assertTrue(out, out.startsWith("found operators: {"));
        // Strips the prefix and the closing brace and splits on ", ", then sorts so the check does
        // not depend on the printed order.
        String[] found = out.substring("found operators: {".length(), out.length() - 1).split(", ");
        Arrays.sort(found);
        // Exactly three entries are expected: Hidden and the unflagged test class are absent.
        assertEquals(Arrays.asList("EchoOp=class " + Echo.class.getName(), Echo.class.getName() + "=class " + Echo.class.getName(),
            Source.class.getName() + "=class " + Source.class.getName()), Arrays.asList(found));
    }

    @Test
    public void aMissingJarOrNoArgumentIsReported() throws Exception {
        File missing = new File(tmp.getRoot(), "none.jar");
        // A missing jar is reported on standard output as the exception's text rather than thrown
        // out of main.
        assertTrue(main(missing.getPath()).startsWith("Exception: java.io.FileNotFoundException: " + missing + ": does not exist"));

        File out = tmp.newFile();
        // The no-argument case runs in a child JVM on the same class path, because that case ends
        // the process with exit status 1; standard error is merged into the output file.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), OperatorJarLoader.class.getName()).redirectErrorStream(true)
            .redirectOutput(out).start();
        // Waits at most 60 seconds, so a child that hangs fails the test.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue());
        assertTrue(new String(java.nio.file.Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8)
            .startsWith("Syntax: java com.melnodor.sb.operator.internal.OperatorJarLoader file1.jar ..."));
    }
}
