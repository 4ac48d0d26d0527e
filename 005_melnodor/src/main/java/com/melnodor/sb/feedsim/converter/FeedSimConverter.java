package com.melnodor.sb.feedsim.converter;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.feedsim.model.FeedSim.ColumnMappingMethod;
import com.melnodor.sb.feedsim.model.FeedSim.DataMapping;
import com.melnodor.sb.feedsim.model.FeedSim.DataRateGenerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.DataRateMethod;
import com.melnodor.sb.feedsim.model.FeedSim.DataSource;
import com.melnodor.sb.feedsim.model.FeedSim.DistributionEnum;
import com.melnodor.sb.feedsim.model.FeedSim.EnumerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimFactory;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDataGenerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution;
import com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchema;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.feedsim.model.FeedSim.Simulation;
import com.melnodor.sb.feedsim.model.FeedSim.util.FeedSimResourceFactoryImpl;
import com.melnodor.sb.feedsim.model.FeedSim.util.FeedSimXMLProcessor;
import com.melnodor.sb.feedsim.runner.FeedSimUtil;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sbfs1.FeedSimulation;
import com.melnodor.sbfs1.FieldSimulation;
import com.melnodor.sbfs1.GeneratorKind;
import com.melnodor.sbfs1.StreamSimulation;
import com.melnodor.sbfs1.util.feedSim1XMLProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.XMLResource;

/**
 * Converts a legacy (version 1) Feed Simulation file into the current format. {@link #loadFS1()} reads
 * the file and tells its version; for a legacy file, {@link #Convert(File, Map)} then writes the
 * current-format simulation, taking the field types from the schemas of the input streams of the
 * application the legacy file refers to.
 */
public class FeedSimConverter {

    private static final FeedSimFactory FACTORY = FeedSimFactory.eINSTANCE;

    private final File fInputFile;
    private FeedSimulation fLegacySimulation;
    private int fInputSimVersion;

    /**
     * @param inputFile the Feed Simulation file to convert.
     */
    public FeedSimConverter(File inputFile) {
        fInputFile = inputFile;
    }

    /**
     * Reads the input file, which may be in either format.
     *
     * @return the application file that a legacy simulation refers to (null if it names none, and for a
     *         file in the current format).
     * @throws IOException if the file cannot be read as a Feed Simulation of either format.
     * @throws StreamBaseException if the file holds something other than a Feed Simulation.
     */
    public String loadFS1() throws StreamBaseException, IOException {
        // Registers the current format too, so that such a file loads and its version can be told
        FeedSimPackage.eINSTANCE.eClass();
        Resource resource;
        try (InputStream in = new FileInputStream(fInputFile)) {
            resource = new feedSim1XMLProcessor().load(in, null);
        }
        EObject root = resource.getContents().isEmpty() ? null : resource.getContents().get(0);
        if (root instanceof FeedSimulation) {
            fLegacySimulation = (FeedSimulation) root;
            fInputSimVersion = 1;
            return fLegacySimulation.getApplication();
        }
        if (root instanceof Simulation) {
            fInputSimVersion = 2;
            return null;
        }
        throw new StreamBaseException(Msg.format("{0} is not a Feed Simulation file", fInputFile.getName()));
    }

    /**
     * @return 1 for a legacy file, 2 for a file in the current format, 0 before a successful
     *         {@link #loadFS1()}.
     */
    public int getInputSimVersion() {
        return fInputSimVersion;
    }

    /**
     * Writes the legacy simulation read by {@link #loadFS1()} in the current format.
     *
     * @param outputFile the file to write.
     * @param schemas input stream name to schema, for the application the legacy file refers to.
     * @throws StreamBaseException if no legacy simulation was read, a stream or field has no schema to
     *         give its type, or the file cannot be written.
     */
    public void Convert(File outputFile, Map<String, Schema> schemas) throws StreamBaseException {
        if (fLegacySimulation == null)
            throw new StreamBaseException(Msg.format("{0} was not read as a legacy Feed Simulation", fInputFile.getName()));
        Simulation simulation = FACTORY.createSimulation();
        for (StreamSimulation legacyStream : fLegacySimulation.getStreams())
            simulation.getSimStreams().add(convertStream(legacyStream, schemas.get(legacyStream.getName())));

        Resource resource = new FeedSimResourceFactoryImpl().createResource(URI.createFileURI(outputFile.getAbsolutePath()));
        resource.getContents().add(simulation);
        try (OutputStream out = new FileOutputStream(outputFile)) {
            new FeedSimXMLProcessor().save(out, resource, Collections.singletonMap(XMLResource.OPTION_ENCODING, "UTF-8"));
        } catch (IOException e) {
            throw new StreamBaseException(Msg.format("Could not write {0}: {1}", outputFile, e.getMessage()), e);
        }
    }

    /**
     * Every field of the schema becomes a simulation field with random values, then the legacy fields
     * set their own generation. A stream with a data file maps every field to a column: its own, or the
     * one at its position in the schema.
     */
    private SimStream convertStream(StreamSimulation legacyStream, Schema schema) throws StreamBaseException {
        if (schema == null)
            throw new StreamBaseException(Msg.format("The schema of stream {0} is unknown; the referenced application must define it as an input stream",
                    legacyStream.getName()));
        SimStream stream = FACTORY.createSimStream();
        stream.setName(legacyStream.getName());

        ProcessingOptions options = FACTORY.createProcessingOptions();
        options.setMaxTuples(legacyStream.getMaxTuples());
        if (legacyStream.getTimestampColumn() > 0) {
            options.setDataGenRateMethod(DataRateMethod.TIMESTAMP_FROM_COLUMN_LITERAL);
            options.setTimeStampColumn(legacyStream.getTimestampColumn());
        } else if (legacyStream.getRate() > 0) {
            options.setDataGenRateMethod(DataRateMethod.CONSTANT_RATE_LITERAL);
            options.setDataRatePerSecond(legacyStream.getRate());
        } else {
            options.setDataGenRateMethod(DataRateMethod.AS_FAST_AS_POSSIBLE_LITERAL);
        }
        boolean fromDataFile = !Util.isEmpty(legacyStream.getDataFile());
        if (fromDataFile) {
            options.setDataGenerationMethod(DataRateGenerationMethod.DATA_FILE_LITERAL);
            DataSource dataSource = FACTORY.createDataSource();
            dataSource.setDataSourceURI(resolveDataFile(legacyStream.getDataFile()));
            options.setDataSource(dataSource);
        } else {
            options.setDataGenerationMethod(DataRateGenerationMethod.SIMULATION_SCHEMA_LITERAL);
        }
        stream.setProcessingOptions(options);

        SimSchema simSchema = FeedSimUtil.createSimSchemaWithDefaultDistribution(schema);
        for (FieldSimulation legacyField : legacyStream.getFields()) {
            SimSchemaField field = findField(simSchema, legacyField.getName());
            if (field == null)
                throw new StreamBaseException(Msg.format("Stream {0} of the referenced application has no field {1}",
                        legacyStream.getName(), legacyField.getName()));
            if (legacyField.getColumn() > 0)
                field.setDataSourceMapping(columnMapping(legacyField.getColumn()));
            if (!fromDataFile)
                convertDistribution(legacyField, field.getDistribution());
        }
        if (fromDataFile) {
            for (int i = 0; i < simSchema.getFields().size(); i++) {
                if (simSchema.getFields().get(i).getDataSourceMapping() == null)
                    simSchema.getFields().get(i).setDataSourceMapping(columnMapping(i + 1));
            }
        }
        stream.setSchema(simSchema);
        return stream;
    }

    private static void convertDistribution(FieldSimulation legacyField, FieldDistribution dist) {
        dist.setNullProbability(legacyField.getNullProbability());
        switch (legacyField.getGenerator().getValue()) {
            case GeneratorKind.RANDOM:
                dist.setGenerationMethod(FieldDataGenerationMethod.RANDOM_LITERAL);
                dist.setMinValue(legacyField.getMin());
                dist.setMaxValue(legacyField.getMax());
                break;
            case GeneratorKind.INCREMENTED:
                dist.setGenerationMethod(FieldDataGenerationMethod.INCREMENTED_LITERAL);
                dist.setStartValue(legacyField.getMin());
                dist.setMinValue(legacyField.getMin());
                dist.setMaxValue(legacyField.getMax());
                dist.setDelta(legacyField.getIncrement());
                dist.setCycle(true);
                break;
            case GeneratorKind.ENUMERATED:
                dist.setGenerationMethod(FieldDataGenerationMethod.ENUMERATED_LITERAL);
                dist.setEnumeratedDistMethod(EnumerationMethod.SPECIFIED_VALUES_LITERAL);
                for (String value : legacyField.getValues()) {
                    DistributionEnum entry = FACTORY.createDistributionEnum();
                    entry.setValue(value);
                    entry.setWeight(1.0);
                    dist.getEnumeratedDist().add(entry);
                }
                break;
            case GeneratorKind.CONSTANT:
                dist.setGenerationMethod(FieldDataGenerationMethod.CONSTANT_LITERAL);
                dist.setConstantValue(legacyField.getValue());
                break;
        }
    }

    private static DataMapping columnMapping(int column) {
        DataMapping mapping = FACTORY.createDataMapping();
        mapping.setColumnMappingMethod(ColumnMappingMethod.ORDINAL_LITERAL);
        mapping.setDestFieldNum(column);
        return mapping;
    }

    private static SimSchemaField findField(SimSchema simSchema, String name) {
        for (SimSchemaField field : simSchema.getFields()) {
            if (field.getName().equals(name))
                return field;
        }
        return null;
    }

    /**
     * The converted file is written elsewhere, so a data file relative to the legacy file is made
     * absolute.
     */
    private String resolveDataFile(String dataFile) {
        File file = new File(dataFile);
        if (file.isAbsolute())
            return dataFile;
        return new File(fInputFile.getAbsoluteFile().getParentFile(), dataFile).getPath();
    }
}
