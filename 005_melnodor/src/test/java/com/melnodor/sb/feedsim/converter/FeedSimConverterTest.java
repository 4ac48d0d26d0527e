/*
 * Checks that legacy simulation files are converted to the current format. Each test first copies
 * the classpath resources it needs into a temporary folder through resource, so a legacy file and
 * the application it names sit side by side. The first test runs the command-line tool with -c,
 * captures what it prints and loads that XML back through load. The other two call
 * FeedSimConverter directly: a current-format file gives null from loadFS1 and version 2, and a
 * legacy file converted without schemas fails with a message naming the stream.
 */
package com.melnodor.sb.feedsim.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.feedsim.model.FeedSim.ColumnMappingMethod;
import com.melnodor.sb.feedsim.model.FeedSim.DataRateGenerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.DataRateMethod;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDataGenerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution;
import com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions;
import com.melnodor.sb.feedsim.model.FeedSim.SimDataTypeName;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.feedsim.model.FeedSim.Simulation;
import com.melnodor.sb.feedsim.runner.FeedSimCmdLineRunner;
import com.melnodor.sb.feedsim.runner.sbfeedsim;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FeedSimConverterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * sbfeedsim -c prints a legacy simulation in the current format, with the field types of the
     * application it refers to; the runner loads the result.
     */
    @Test
    public void sbfeedsimConvertsLegacySimulation() throws Exception {
        File legacy = resource("legacy.sbfs");
        // The returned file is unused; the copy only has to exist beside legacy.sbfs so the
        // conversion can find the application's field types.
        resource("quotes.sbapp");
        sbfeedsim feedsim = new sbfeedsim();
        // With this set, the exit that follows printing surfaces as FeedsimExitedException instead
        // of ending the JVM, so the catch below is the expected path.
        feedsim.setThrowExceptionInsteadOfCallingSystemExit(true);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Standard output is swapped for a UTF-8 stream over printed so the converted document can
        // be read back; the finally block restores it even if run fails another way.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            feedsim.run(new String[] { "-c", legacy.getPath() });
            fail("sbfeedsim -c exits once the conversion is printed");
        } catch (sbfeedsim.FeedsimExitedException expected) {
        } finally {
            System.setOut(stdout);
        }
        String text = new String(printed.toByteArray(), StandardCharsets.UTF_8);
        File converted = tmp.newFile("converted.sbfs");
        // Anything printed before the XML declaration is cut off by the substring from "<?xml"; if
        // no declaration was printed, indexOf gives -1 and substring throws, failing the test.
        Files.write(converted.toPath(), text.substring(text.indexOf("<?xml")).getBytes(StandardCharsets.UTF_8));
        Simulation simulation = load(converted);

        // Streams and fields are checked by position, so the converted output must keep the legacy
        // order.
        SimStream quotes = simulation.getSimStreams().get(0);
        assertEquals("Quotes", quotes.getName());
        ProcessingOptions options = quotes.getProcessingOptions();
        assertEquals(DataRateGenerationMethod.SIMULATION_SCHEMA_LITERAL, options.getDataGenerationMethod());
        assertEquals(DataRateMethod.CONSTANT_RATE_LITERAL, options.getDataGenRateMethod());
        assertEquals(50.0, options.getDataRatePerSecond(), 0);
        assertEquals(1000, options.getMaxTuples());
        List<SimSchemaField> fields = quotes.getSchema().getFields();
        assertEquals(4, fields.size());
        FieldDistribution symbol = fields.get(0).getDistribution();
        assertEquals(FieldDataGenerationMethod.ENUMERATED_LITERAL, symbol.getGenerationMethod());
        // Index 1 is the second enumerated value of the symbol field.
        assertEquals("MSFT", symbol.getEnumeratedDist().get(1).getValue());
        FieldDistribution price = fields.get(1).getDistribution();
        assertEquals(SimDataTypeName.DOUBLE_LITERAL, fields.get(1).getDataTypeName());
        assertEquals(FieldDataGenerationMethod.INCREMENTED_LITERAL, price.getGenerationMethod());
        assertEquals(0.5, price.getDelta(), 0);
        assertEquals(20.0, price.getMaxValue(), 0);
        assertEquals("NYSE", fields.get(2).getDistribution().getConstantValue());
        // a field the legacy stream does not name gets random values
        assertEquals("size", fields.get(3).getName());
        // The legacy file gives no type here, so int must come from the application's schema.
        assertEquals(SimDataTypeName.INT_LITERAL, fields.get(3).getDataTypeName());
        assertEquals(FieldDataGenerationMethod.RANDOM_LITERAL, fields.get(3).getDistribution().getGenerationMethod());

        SimStream trades = simulation.getSimStreams().get(1);
        options = trades.getProcessingOptions();
        assertEquals(DataRateGenerationMethod.DATA_FILE_LITERAL, options.getDataGenerationMethod());
        assertEquals(DataRateMethod.TIMESTAMP_FROM_COLUMN_LITERAL, options.getDataGenRateMethod());
        // The timestamp column number 1 is carried over unchanged.
        assertEquals(1, options.getTimeStampColumn());
        // the data file is found beside the legacy file, wherever the conversion is written
        assertEquals(new File(legacy.getParentFile(), "trades.csv").getPath(), options.getDataSource().getDataSourceURI());
        fields = trades.getSchema().getFields();
        assertEquals(ColumnMappingMethod.ORDINAL_LITERAL, fields.get(0).getDataSourceMapping().getColumnMappingMethod());
        // The second and third fields map to positions 2 and 4, so mapped positions need not be
        // consecutive.
        assertEquals(2, fields.get(1).getDataSourceMapping().getDestFieldNum());
        assertEquals(4, fields.get(2).getDataSourceMapping().getDestFieldNum());
    }

    @Test
    public void currentFormatIsNotConverted() throws Exception {
        // generated.sbfs is already in the current format.
        FeedSimConverter converter = new FeedSimConverter(resource("generated.sbfs"));
        assertNull(converter.loadFS1());
        assertEquals(2, converter.getInputSimVersion());
    }

    @Test
    public void conversionNeedsTheSchemaOfEveryStream() throws Exception {
        FeedSimConverter converter = new FeedSimConverter(resource("legacy.sbfs"));
        // For a legacy file loadFS1 returns the name of the application it refers to.
        assertEquals("quotes.sbapp", converter.loadFS1());
        assertEquals(1, converter.getInputSimVersion());
        try {
            // An empty map supplies no schema at all, so the first stream, Quotes, cannot be
            // converted.
            converter.Convert(tmp.newFile("out.sbfs"), Collections.emptyMap());
            fail("a stream without a schema cannot be converted");
        } catch (StreamBaseException e) {
            // Passing the message as the assertion text shows the actual wording if it lacks the
            // stream name.
            assertTrue(e.getMessage(), e.getMessage().contains("Quotes"));
        }
    }

    private File resource(String name) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // A missing resource gives a null stream, and copying the same name twice in one test
        // fails because the target already exists.
        try (InputStream in = getClass().getResourceAsStream("/com/melnodor/sb/feedsim/" + name)) {
            Files.copy(in, file.toPath());
        }
        return file;
    }

    static Simulation load(File file) {
        FeedSimCmdLineRunner runner = new FeedSimCmdLineRunner(false);
        // InitSimulation runs before the URI is set; a load problem is checked through
        // getCurrentException rather than expected as a thrown exception.
        runner.InitSimulation();
        runner.SetSimulationURIString(URI.createFileURI(file.getAbsolutePath()).toString());
        assertNull(runner.getCurrentException());
        return runner.getSimulation();
    }
}
