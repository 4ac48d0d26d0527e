package com.melnodor.sb.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.binary.BinaryReader;
import com.melnodor.sb.adapter.binary.BinaryWriter;
import com.melnodor.sb.adapter.csvreader.CSVReader;
import com.melnodor.sb.adapter.csvwriter.CSVWriter;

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
 * The main() runs of CSVWriter, CSVReader and BinaryReader, each in its own JVM in a folder of this machine.
 */
public class MainProgramsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private String run(Class<?> main, String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(Arrays.asList(args));
        File out = new File(dir.getRoot(), main.getSimpleName() + ".out");
        Process p = new ProcessBuilder(command).directory(dir.getRoot()).redirectErrorStream(true).redirectOutput(out).start();
        // CSVReader's main tails its file and never ends by itself
        if (!p.waitFor(30, TimeUnit.SECONDS)) {
            p.destroyForcibly().waitFor();
        }
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void theCsvMainsWriteAndReadFilesOfTheWorkingFolder() throws Exception {
        run(CSVWriter.class);
        File written = new File(dir.getRoot(), CSVWriter.class.getName() + "/foo1.csv");
        List<String> lines = Files.readAllLines(written.toPath());
        assertEquals("myTimestamp,myInt,myDouble,myString,myBool", lines.get(0));
        assertEquals(61, lines.size());
        assertTrue(lines.get(60).endsWith(",1234,1.23,This is a string,true"));

        Files.write(new File(dir.getRoot(), "foo.csv").toPath(), "d,s,i\n1.5,abc,3\n2.5,def,4\n".getBytes());
        String out = run(CSVReader.class);
        assertTrue(out, out.contains("(tupleid=0,d=1.5,s=\"abc\",i=3)"));
        assertTrue(out, out.contains("(tupleid=0,d=2.5,s=\"def\",i=4)"));
    }

    @Test
    public void theBinaryReaderMainReplaysTheFileItIsGiven() throws Exception {
        Schema schema = new Schema(null, new Schema.Field[] { new Schema.Field("MyInt", CompleteDataType.forInt()),
                new Schema.Field("MyLong", CompleteDataType.forLong()), new Schema.Field("MyDouble", CompleteDataType.forDouble()),
                new Schema.Field("MyString", CompleteDataType.forString()), new Schema.Field("MyTimestamp", CompleteDataType.forTimestamp()),
                new Schema.Field("MyIntList", CompleteDataType.forList(CompleteDataType.forInt())) });
        File file = new File(dir.getRoot(), "in.bin.gz");
        BinaryWriter writer = new BinaryWriter();
        writer.setFileName(file.getPath());
        writer.setCompressData(true);
        writer.init();
        for (int i = 1; i <= 2; i++) {
            Tuple t = schema.createTuple();
            t.setInt("MyInt", i);
            t.setLong("MyLong", 10L * i);
            t.setDouble("MyDouble", i / 2.0);
            t.setString("MyString", "s" + i);
            t.setTimestamp("MyTimestamp", Timestamp.msecs(Timestamp.TIMESTAMP, 1000 * i));
            t.setList("MyIntList", Arrays.asList(i, i + 1));
            writer.processTuple(0, t);
        }
        writer.shutdown();
        String out = run(BinaryReader.class, file.getPath());
        assertTrue(out, out.contains("MyInt=1,MyLong=10,MyDouble=0.5,MyString=\"s1\""));
        assertTrue(out, out.contains("MyInt=2,MyLong=20,MyDouble=1.0,MyString=\"s2\""));
    }
}
