/*
 * Runs the main methods of CSVWriter, CSVReader and BinaryReader as separate java processes, each
 * working in a temporary folder, and checks the files they write or the text they print. run
 * builds the command from the current JVM, merges error output into a per-class output file and
 * waits up to 20 seconds, killing the process if it has not ended. It then returns what was
 * printed. The binary test first has an embedded server write main.bin through the BinaryMain
 * application, and only after shutting that server down hands the file to the reader.
 */
package com.melnodor.sb.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.adapter.binary.BinaryReader;
import com.melnodor.sb.adapter.csvreader.CSVReader;
import com.melnodor.sb.adapter.csvwriter.CSVWriter;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The main() runs of CSVWriter, CSVReader and BinaryReader, each in its own JVM in a folder of this machine (the
 * binary file is written by the Binary File Writer in an application).
 */
public class MainProgramsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private String run(Class<?> main, String... args) throws Exception {
        // The child uses this JVM's java executable and class path, so it runs the same classes as
        // the test.
        List<String> command = new java.util.ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(Arrays.asList(args));
        File out = new File(dir.getRoot(), main.getSimpleName() + ".out");
        // The working folder is the temporary folder, so relative file names in the mains resolve
        // there, and stdout plus stderr land in, for example, CSVReader.out.
        Process p = new ProcessBuilder(command).directory(dir.getRoot()).redirectErrorStream(true).redirectOutput(out).start();
        // CSVReader's main tails its file and never ends by itself
        if (!p.waitFor(20, TimeUnit.SECONDS)) {
            // Waiting after the forced kill ensures the process has ended before its output file
            // is read.
            p.destroyForcibly().waitFor();
        }
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void theCsvMainsWriteAndReadFilesOfTheWorkingFolder() throws Exception {
        run(CSVWriter.class);
        // CSVWriter's main writes into a subfolder named after its fully qualified class name.
        File written = new File(dir.getRoot(), CSVWriter.class.getName() + "/foo1.csv");
        List<String> lines = Files.readAllLines(written.toPath());
        assertEquals("myTimestamp,myInt,myDouble,myString,myBool", lines.get(0));
        // A header line plus 60 data rows, the last ending with the fixed values 1234, 1.23, the
        // string and true.
        assertEquals(61, lines.size());
        assertTrue(lines.get(60).endsWith(",1234,1.23,This is a string,true"));

        // CSVReader's main reads foo.csv from its working folder; the header names the columns d,
        // s and i.
        Files.write(new File(dir.getRoot(), "foo.csv").toPath(), "d,s,i\n1.5,abc,3\n2.5,def,4\n".getBytes());
        String out = run(CSVReader.class);
        assertTrue(out, out.contains("(tupleid=0,d=1.5,s=\"abc\",i=3)"));
        assertTrue(out, out.contains("(tupleid=0,d=2.5,s=\"def\",i=4)"));
    }

    @Test
    public void theBinaryReaderMainReplaysTheFileItIsGiven() throws Exception {
        SBServerManager server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        try {
            TestApps.load(server, "BinaryMain.sbapp", dir.getRoot(), "default", "DIR", dir.getRoot().getAbsolutePath());
            server.startContainers();
            // Two tuples are written: for i=1 the fields are 1, 10, 0.5, "s1", 1000 ms and [1, 2],
            // and for i=2 they are 2, 20, 1.0, "s2", 2000 ms and [2, 3].
            for (int i = 1; i <= 2; i++) {
                server.getEnqueuer("In").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { i, 10L * i, i / 2.0, "s" + i,
                        Timestamp.msecs(Timestamp.TIMESTAMP, 1000 * i), Arrays.asList(i, i + 1) });
            }
        } finally {
            // The server is shut down in finally, before the reader runs, whether or not
            // enqueueing failed.
            server.shutdownServer();
        }
        String out = run(BinaryReader.class, new File(dir.getRoot(), "main.bin").getPath());
        assertTrue(out, out.contains("MyInt=1,MyLong=10,MyDouble=0.5,MyString=\"s1\""));
        assertTrue(out, out.contains("MyInt=2,MyLong=20,MyDouble=1.0,MyString=\"s2\""));
    }
}
