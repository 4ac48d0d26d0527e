/*
 * Tests the helpers that build simulation schemas and fill tuples from them. Every test that fills
 * tuples follows one order: obtain a SimSchema, call initSimSchemaForTask once with a generation
 * context and the stream's Schema, then call fillTupleFromSimSchema for each tuple with that same
 * context. The shared context is what lets a series carry on across tuples. The last test shows
 * how getSchemasColumnMappingMethod chooses between a default and a mapping set on a field.
 */
package com.melnodor.sb.feedsim.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.feedsim.distributions.FeedSimCmdLineGenerationContext;
import com.melnodor.sb.feedsim.model.FeedSim.ColumnMappingMethod;
import com.melnodor.sb.feedsim.model.FeedSim.DataMapping;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimFactory;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchema;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.feedsim.model.FeedSim.Simulation;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.junit.Test;

public class FeedSimUtilTest {

    /**
     * The default load: every field of the stream schema, nested and list fields too, gets a random
     * value of its type.
     */
    @Test
    public void defaultDistributionFillsEveryField() throws Exception {
        // A one-field nested schema checks that fields inside a tuple field are filled too.
        Schema nested = new Schema(null, Arrays.asList(new Schema.Field("n", DataType.LONG)));
        Schema schema = new Schema(null, Arrays.asList(
                new Schema.Field("i", DataType.INT),
                new Schema.Field("s", DataType.STRING),
                new Schema.Field("t", DataType.TIMESTAMP),
                Schema.createTupleField("nested", nested),
                Schema.createListField("list", CompleteDataType.forDouble())));
        // The distribution is built from the stream Schema alone, with no simulation file.
        SimSchema simSchema = FeedSimUtil.createSimSchemaWithDefaultDistribution(schema);
        FeedSimCmdLineGenerationContext ctxt = new FeedSimCmdLineGenerationContext();
        // Null processing options: nothing here reads a data file.
        FeedSimUtil.initSimSchemaForTask(ctxt, simSchema, schema, null);
        Tuple tuple = schema.createTuple();
        FeedSimUtil.fillTupleFromSimSchema(tuple, simSchema, ctxt, null);

        int i = tuple.getInt("i");
        // Default ints fall in the inclusive range 0 to 100.
        assertTrue(i >= 0 && i <= 100);
        // Default strings are upper-case letters, exactly DEFAULT_STRING_SIZE long; default lists
        // take the same length (877).
        assertTrue(tuple.getString("s").matches("[A-Z]{" + FeedSimProperties.DEFAULT_STRING_SIZE + "}"));
        assertTrue(!tuple.isNull("t"));
        assertTrue(!tuple.getTuple("nested").isNull("n"));
        List<?> list = (List<?>) tuple.getField("list");
        assertEquals(FeedSimProperties.DEFAULT_STRING_SIZE, list.size());
        assertTrue(list.get(0) instanceof Double);
    }

    /**
     * A simulation schema's distributions, converted to the types of the stream: an incremented series
     * that cycles, listed values, a constant parsed as a long, and a conditional field that follows an
     * earlier field. Fields without a method, or missing from the stream, are left null.
     */
    @Test
    public void simulationSchemaDistributions() throws Exception {
        SimStream stream = loadStream("generated.sbfs");
        Schema schema = new Schema(null, Arrays.asList(
                new Schema.Field("id", DataType.INT),
                new Schema.Field("side", DataType.STRING),
                new Schema.Field("qty", DataType.LONG),
                new Schema.Field("desk", DataType.STRING),
                new Schema.Field("note", DataType.STRING)));
        FeedSimCmdLineGenerationContext ctxt = new FeedSimCmdLineGenerationContext();
        // The same processing options go to both init and every fill call.
        FeedSimUtil.initSimSchemaForTask(ctxt, stream.getSchema(), schema, stream.getProcessingOptions());

        int[] ids = new int[3];
        String[] desks = new String[3];
        // Three tuples from one context show the incremented id go 1, 2 and back to 1.
        for (int n = 0; n < 3; n++) {
            Tuple tuple = schema.createTuple();
            FeedSimUtil.fillTupleFromSimSchema(tuple, stream.getSchema(), ctxt, stream.getProcessingOptions());
            ids[n] = tuple.getInt("id");
            desks[n] = tuple.getString("desk");
            assertEquals("BUY", tuple.getString("side"));
            // The constant is stored as text and must come back as the long 100, matching the
            // stream's LONG field.
            assertEquals(100L, tuple.getLong("qty"));
            assertTrue(tuple.isNull("note"));
        }
        assertEquals("[1, 2, 1]", Arrays.toString(ids));
        // The desk follows the id of the same tuple: "first" with id 1, "other" with id 2.
        assertEquals("[first, other, first]", Arrays.toString(desks));
    }

    @Test
    public void columnMappingMethodOfSchemaComesFromFirstMappedField() throws Exception {
        SimStream stream = loadStream("generated.sbfs");
        SimSchema simSchema = stream.getSchema();
        // No field in generated.sbfs has a mapping, so the default passed in is returned, null
        // included.
        assertNull(FeedSimUtil.getSchemasColumnMappingMethod(simSchema, null));
        assertEquals(ColumnMappingMethod.ORDINAL_LITERAL,
                FeedSimUtil.getSchemasColumnMappingMethod(simSchema, ColumnMappingMethod.ORDINAL_LITERAL));
        DataMapping mapping = FeedSimFactory.eINSTANCE.createDataMapping();
        mapping.setColumnMappingMethod(ColumnMappingMethod.NAME_LITERAL);
        // Setting a mapping on the third field makes it the first mapped field, and its method
        // wins over the default.
        simSchema.getFields().get(2).setDataSourceMapping(mapping);
        assertEquals(ColumnMappingMethod.NAME_LITERAL,
                FeedSimUtil.getSchemasColumnMappingMethod(simSchema, ColumnMappingMethod.ORDINAL_LITERAL));
    }

    private SimStream loadStream(String name) throws Exception {
        // The resource is read in place, so it must be a file on disk rather than inside a jar; no
        // getCurrentException check is made, so a failed load shows up only when the simulation is
        // used.
        File file = new File(getClass().getResource("/com/melnodor/sb/feedsim/" + name).toURI());
        FeedSimCmdLineRunner runner = new FeedSimCmdLineRunner(false);
        runner.InitSimulation();
        runner.SetSimulationURIString(URI.createFileURI(file.getAbsolutePath()).toString());
        Simulation simulation = runner.getSimulation();
        return simulation.getSimStreams().get(0);
    }
}
