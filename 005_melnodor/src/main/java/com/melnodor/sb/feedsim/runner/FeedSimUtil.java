package com.melnodor.sb.feedsim.runner;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.feedsim.distributions.ConditionalDistribution;
import com.melnodor.sb.feedsim.distributions.ConstantDistribution;
import com.melnodor.sb.feedsim.distributions.Distribution;
import com.melnodor.sb.feedsim.distributions.EnumeratedDistribution;
import com.melnodor.sb.feedsim.distributions.FeedSimCmdLineGenerationContext;
import com.melnodor.sb.feedsim.distributions.IncrementedDistribution;
import com.melnodor.sb.feedsim.distributions.ListSizeDistribution;
import com.melnodor.sb.feedsim.distributions.RandomByteDistribution;
import com.melnodor.sb.feedsim.distributions.RandomDistribution;
import com.melnodor.sb.feedsim.model.FeedSim.ColumnMappingMethod;
import com.melnodor.sb.feedsim.model.FeedSim.ConditionalFieldCase;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimFactory;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDataGenerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution;
import com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions;
import com.melnodor.sb.feedsim.model.FeedSim.SimCompleteDataType;
import com.melnodor.sb.feedsim.model.FeedSim.SimDataTypeName;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchema;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField;
import com.melnodor.sb.util.Msg;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The generation side of the simulator: simulation schemas with default distributions, the run-time
 * generators ({@link Distribution}) built from a simulation schema, and tuples filled by them.
 */
public class FeedSimUtil {

    private FeedSimUtil() {} // Only static members.

    private static final FeedSimFactory FACTORY = FeedSimFactory.eINSTANCE;

    /**
     * Returns a simulation schema with a field for each field of the given schema, tuple fields with
     * their own fields and list fields with their element type. Values are random: numbers from 0 to
     * 100, strings and blobs of {@link FeedSimProperties#DEFAULT_STRING_SIZE} letters and lists of as many
     * elements. Fields of other types (capture, function) are left out, so they stay null.
     */
    public static SimSchema createSimSchemaWithDefaultDistribution(Schema schema) {
        SimSchema simSchema = FACTORY.createSimSchema();
        for (Schema.Field field : schema.getFields()) {
            SimCompleteDataType type = createDefaultDataType(field.getCompleteDataType());
            if (type == null)
                continue;
            SimSchemaField simField = FACTORY.createSimSchemaField();
            simField.setName(field.getName());
            simField.setDataTypeName(type.getDataTypeName());
            simField.setDistribution(type.getDistribution());
            simField.setSchema(type.getSchema());
            if (type.getDataTypeName() == SimDataTypeName.LIST_LITERAL)
                simField.setDataType(type);
            simSchema.getFields().add(simField);
        }
        return simSchema;
    }

    /**
     * Returns null for a type (or list element type) the simulator does not generate.
     */
    private static SimCompleteDataType createDefaultDataType(CompleteDataType type) {
        SimDataTypeName name = SimDataTypeName.get(type.getDataType().getName());
        if (name == null)
            return null;
        SimCompleteDataType simType = FACTORY.createSimCompleteDataType();
        simType.setDataTypeName(name);
        FieldDistribution dist = FACTORY.createFieldDistribution();
        dist.setGenerationMethod(FieldDataGenerationMethod.RANDOM_LITERAL);
        dist.setMaxValue(100);
        dist.setBlobSize(FeedSimProperties.DEFAULT_STRING_SIZE);
        simType.setDistribution(dist);
        if (name == SimDataTypeName.TUPLE_LITERAL) {
            simType.setSchema(createSimSchemaWithDefaultDistribution(type.getSchema()));
        } else if (name == SimDataTypeName.LIST_LITERAL) {
            SimCompleteDataType elementType = createDefaultDataType(type.getElementType());
            if (elementType == null)
                return null;
            simType.setElementType(elementType);
        }
        return simType;
    }

    /**
     * Builds the generator of each field of the simulation schema (of nested tuple fields and list
     * elements too), initializes it in the context and keeps it in the field's distribution. A field
     * that has no generation method, or that the tuple schema lacks, gets none and stays null.
     *
     * @param ctxt the stream's generation context.
     * @param simSchema the simulation schema.
     * @param schema the schema of the tuples that will be filled, or null to build every generator.
     * @param options the stream's processing options, or null: their null string is what conditional
     *        cases compare with a null field.
     */
    public static void initSimSchemaForTask(FeedSimCmdLineGenerationContext ctxt, SimSchema simSchema,
            Schema schema, ProcessingOptions options) {
        for (SimSchemaField field : simSchema.getFields()) {
            Schema.Field sbField = null;
            if (schema != null) {
                if (!schema.hasField(field.getName())) {
                    if (field.getDistribution() != null)
                        field.getDistribution().setSBDistribution(null);
                    continue;
                }
                sbField = getField(schema, field.getName());
            }
            if (field.getDataTypeName() == SimDataTypeName.TUPLE_LITERAL) {
                if (field.getSchema() != null)
                    initSimSchemaForTask(ctxt, field.getSchema(), sbField == null ? null : sbField.getSchema(), options);
                continue;
            }
            Distribution dist = createDistribution(field.getDistribution(), field.getDataTypeName(), options);
            if (dist != null) {
                dist.setField(field);
                if (dist instanceof ConditionalDistribution)
                    initCases(ctxt, field, options);
                dist.initializeContext(ctxt);
            }
            if (field.getDistribution() != null)
                field.getDistribution().setSBDistribution(dist);
            if (field.getDataTypeName() == SimDataTypeName.LIST_LITERAL && field.getDataType() != null)
                initDataType(ctxt, field.getDataType().getElementType(), options);
        }
    }

    /**
     * Builds the generators of a conditional field's cases: each reads its settings from its case and
     * the type from the field.
     */
    private static void initCases(FeedSimCmdLineGenerationContext ctxt, SimSchemaField field, ProcessingOptions options) {
        if (field.getDistribution().getConditionalCases() == null)
            return;
        for (ConditionalFieldCase aCase : field.getDistribution().getConditionalCases().getCases()) {
            Distribution dist = createDistribution(aCase.getDistribution(), field.getDataTypeName(), options);
            if (dist != null) {
                dist.setField(field);
                dist.setConditionalFieldCase(aCase);
                dist.initializeContext(ctxt);
            }
            if (aCase.getDistribution() != null)
                aCase.getDistribution().setSBDistribution(dist);
        }
    }

    /**
     * Builds the generators of a list element type: of its own values, of a nested list's elements, or of
     * a tuple's fields.
     */
    private static void initDataType(FeedSimCmdLineGenerationContext ctxt, SimCompleteDataType type, ProcessingOptions options) {
        if (type == null)
            return;
        if (type.getDataTypeName() == SimDataTypeName.TUPLE_LITERAL) {
            if (type.getSchema() != null)
                initSimSchemaForTask(ctxt, type.getSchema(), null, options);
            return;
        }
        Distribution dist = createDistribution(type.getDistribution(), type.getDataTypeName(), options);
        if (dist != null) {
            dist.setCompleteDataType(type);
            dist.initializeContext(ctxt);
        }
        if (type.getDistribution() != null)
            type.getDistribution().setSBDistribution(dist);
        if (type.getDataTypeName() == SimDataTypeName.LIST_LITERAL)
            initDataType(ctxt, type.getElementType(), options);
    }

    /**
     * A list's generator gives its size. Random text comes from {@link RandomByteDistribution}, other
     * random values from {@link RandomDistribution}. No generation method gives null.
     */
    private static Distribution createDistribution(FieldDistribution settings, SimDataTypeName type, ProcessingOptions options) {
        if (settings == null || settings.getGenerationMethod() == FieldDataGenerationMethod.NOT_DEFINED_LITERAL)
            return null;
        if (type == SimDataTypeName.LIST_LITERAL)
            return new ListSizeDistribution();
        switch (settings.getGenerationMethod().getValue()) {
            case FieldDataGenerationMethod.RANDOM:
                if (type == SimDataTypeName.STRING_LITERAL || type == SimDataTypeName.BLOB_LITERAL)
                    return new RandomByteDistribution();
                return new RandomDistribution();
            case FieldDataGenerationMethod.INCREMENTED:
                return new IncrementedDistribution();
            case FieldDataGenerationMethod.ENUMERATED:
                return new EnumeratedDistribution();
            case FieldDataGenerationMethod.CONSTANT:
                return new ConstantDistribution();
            case FieldDataGenerationMethod.CONDITIONAL:
                ConditionalDistribution conditional = new ConditionalDistribution();
                if (options != null)
                    conditional.setNullString(options.getNullString());
                return conditional;
            default:
                return null;
        }
    }

    /**
     * Sets each field of the tuple that the simulation schema generates, in schema order, so that
     * conditional fields see the fields before them. A value that does not fit the field is logged and
     * the field is set to null. The generators must have been built by {@link #initSimSchemaForTask}.
     *
     * @param tuple the tuple to fill.
     * @param simSchema the simulation schema of the tuple.
     * @param ctxt the stream's generation context.
     * @param options the stream's processing options, or null (the generators already hold what they need).
     */
    public static void fillTupleFromSimSchema(Tuple tuple, SimSchema simSchema, FeedSimCmdLineGenerationContext ctxt,
            ProcessingOptions options) {
        fillTuple(tuple, tuple, simSchema, ctxt);
    }

    private static void fillTuple(Tuple topLevelTuple, Tuple tuple, SimSchema simSchema, FeedSimCmdLineGenerationContext ctxt) {
        Schema schema = tuple.getSchema();
        for (SimSchemaField field : simSchema.getFields()) {
            if (!schema.hasField(field.getName()))
                continue;
            Schema.Field sbField = getField(schema, field.getName());
            Object value;
            if (field.getDataTypeName() == SimDataTypeName.TUPLE_LITERAL) {
                value = makeTuple(topLevelTuple, field.getSchema(), sbField.getCompleteDataType(), ctxt);
            } else if (field.getDataTypeName() == SimDataTypeName.LIST_LITERAL) {
                value = makeList(topLevelTuple, field.getDistribution(),
                        field.getDataType() == null ? null : field.getDataType().getElementType(),
                        sbField.getCompleteDataType(), ctxt);
            } else {
                value = generate(topLevelTuple, field.getDistribution(), sbField.getCompleteDataType(), ctxt);
            }
            try {
                tuple.setField(sbField, value);
            } catch (StreamBaseException e) {
                Msg.warn("FeedSim could not set field {0} to {1}: {2}", field.getName(), value, e.getMessage());
            }
        }
    }

    private static Object makeTuple(Tuple topLevelTuple, SimSchema simSchema, CompleteDataType type,
            FeedSimCmdLineGenerationContext ctxt) {
        if (simSchema == null || type.getSchema() == null)
            return null;
        Tuple nested = type.getSchema().createTuple();
        fillTuple(topLevelTuple, nested, simSchema, ctxt);
        return nested;
    }

    /**
     * The size comes from the list's generator; each element from the element type's.
     */
    private static Object makeList(Tuple topLevelTuple, FieldDistribution sizeSettings, SimCompleteDataType elementType,
            CompleteDataType type, FeedSimCmdLineGenerationContext ctxt) {
        Object size = generate(topLevelTuple, sizeSettings, null, ctxt);
        if (size == null || elementType == null)
            return null;
        CompleteDataType sbElementType = type.getElementType();
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < (Integer) size; i++) {
            if (elementType.getDataTypeName() == SimDataTypeName.TUPLE_LITERAL)
                list.add(makeTuple(topLevelTuple, elementType.getSchema(), sbElementType, ctxt));
            else if (elementType.getDataTypeName() == SimDataTypeName.LIST_LITERAL)
                list.add(makeList(topLevelTuple, elementType.getDistribution(), elementType.getElementType(), sbElementType, ctxt));
            else
                list.add(generate(topLevelTuple, elementType.getDistribution(), sbElementType, ctxt));
        }
        return list;
    }

    /**
     * Returns the next value of a generator, as the Java type of the given type (unchanged if the type
     * is null), or null if there is no generator.
     */
    private static Object generate(Tuple topLevelTuple, FieldDistribution settings, CompleteDataType type,
            FeedSimCmdLineGenerationContext ctxt) {
        if (settings == null || settings.getSBDistribution() == null)
            return null;
        Object value = ((Distribution) settings.getSBDistribution()).generateFieldValue(topLevelTuple, ctxt);
        return type == null ? value : convert(value, type.getDataType());
    }

    /**
     * Converts a generated value to the Java type of a field type: numbers are narrowed or widened, a
     * number becomes a timestamp of that many seconds since the epoch, and text (constants, enumerated
     * values) is parsed. Text that does not parse gives null, after a warning.
     */
    static Object convert(Object value, DataType type) {
        if (value == null)
            return null;
        try {
            switch (type) {
                case BOOL:
                    if (value instanceof Number)
                        return ((Number) value).doubleValue() != 0;
                    return value instanceof Boolean ? value : Boolean.valueOf(value.toString().trim());
                case INT:
                    return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
                case LONG:
                    return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
                case DOUBLE:
                    return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
                case STRING:
                    return value.toString();
                case TIMESTAMP:
                    if (value instanceof Number)
                        return Timestamp.msecs(Timestamp.TIMESTAMP, ((Number) value).doubleValue() * 1000.0);
                    return value instanceof Timestamp ? value : Timestamp.fromString(value.toString().trim());
                case BLOB:
                    if (value instanceof ByteArrayView)
                        return value;
                    return ByteArrayView.makeView(value.toString().getBytes(StandardCharsets.UTF_8));
                default:
                    return value;
            }
        } catch (NumberFormatException | StreamBaseException e) {
            Msg.warn("FeedSim value \"{0}\" is not a valid {1}", value, type.getName());
            return null;
        }
    }

    /**
     * For a name that {@link Schema#hasField} has found.
     */
    private static Schema.Field getField(Schema schema, String name) {
        try {
            return schema.getField(name);
        } catch (StreamBaseException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns how the first mapped field of the schema (looking into tuple fields) finds its data column,
     * or defaultMethod if no field is mapped.
     */
    public static ColumnMappingMethod getSchemasColumnMappingMethod(SimSchema schema, ColumnMappingMethod defaultMethod) {
        for (SimSchemaField field : schema.getFields()) {
            ColumnMappingMethod method = getFieldsColumnMappingMethod(field);
            if (method == null && field.getSchema() != null)
                method = getSchemasColumnMappingMethod(field.getSchema(), null);
            if (method != null)
                return method;
        }
        return defaultMethod;
    }

    /**
     * Returns how the field finds its data column, or null if it is not mapped to one.
     */
    public static ColumnMappingMethod getFieldsColumnMappingMethod(SimSchemaField field) {
        return field.getDataSourceMapping() == null ? null : field.getDataSourceMapping().getColumnMappingMethod();
    }
}
