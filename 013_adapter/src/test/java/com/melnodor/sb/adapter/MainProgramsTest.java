package com.melnodor.sb.adapter;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The main() runs of BinaryReader, CSVReader and CSVWriter, each in a JVM of its own whose working directory is a
 * temporary folder, where CSVReader reads foo.csv and CSVWriter writes (its data directory below it); BinaryReader
 * reads the file its argument names. The files are the test's: a binary file the Binary File Writer made in an
 * embedded server, and a CSV file.
 */
public class MainProgramsTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    /** Starts the main of the class in dir with the test's classpath; its output goes to name.out. */
    private static Process start(Class<?> main, String name, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), main.getName()));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).directory(dir.getRoot()).redirectErrorStream(true)
                .redirectOutput(new File(dir.getRoot(), name + ".out")).start();
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }

    /** Waits up to 60 s for the process's output to contain text, then stops the process. */
    private static String awaitOutput(Process p, String name, String text) throws Exception {
        try {
            for (int i = 0; i < 600 && !read(name + ".out").contains(text) && p.isAlive(); i++) {
                Thread.sleep(100);
            }
            return read(name + ".out");
        } finally {
            p.destroyForcibly();
            p.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void mainProgramsReadAndWriteFilesHere() throws Exception {
        SBServerManager server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        try {
            TestApps.load(server, "MainPrograms.sbapp", dir.getRoot(), "default", "DIR",
                    dir.getRoot().getAbsolutePath());
            server.startContainers();
            server.getEnqueuer("Rows").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { 7, 8L, 1.5, "seven",
                    Timestamp.now(), Arrays.asList(1, 2) });
            server.stopContainers();
        } finally {
            server.shutdownServer();
        }
        TestApps.write(dir.getRoot(), "foo.csv", "d,s,i\n1.5,one,1\n2.5,two,2\n");

        Process writer = start(CSVWriter.class, "writer");
        Process reader = start(CSVReader.class, "reader");
        Process binary = start(BinaryReader.class, "binary",
                new File(dir.getRoot(), "rows.bin.gz").getPath());

        assertThat(awaitOutput(reader, "reader", "d=2.5,s=\"two\",i=2"), containsString("d=1.5,s=\"one\",i=1"));
        assertThat(awaitOutput(binary, "binary", "seven"),
                containsString("MyInt=7,MyLong=8,MyDouble=1.5,MyString=\"seven\""));
        // the writer switches to foo1.csv (its control tuple) and writes 60 tuples, one each 200 ms; without a
        // server its data directory is the folder named after the class
        assertEquals(0, writer.waitFor(60, TimeUnit.SECONDS) ? writer.exitValue() : -1);
        String[] lines = read(CSVWriter.class.getName() + "/foo1.csv").split("\r?\n");
        assertEquals(61, lines.length);
        assertEquals("myTimestamp,myInt,myDouble,myString,myBool", lines[0]);
        assertThat(lines[60], containsString(",1234,1.23,This is a string,true"));
    }
}
