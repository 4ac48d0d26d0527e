/*
 * Defines the fixed tuple schemas of the H2O model operator, along with the rules that check its
 * input, control and score schemas and derive its output schemas from them. Each typecheck method
 * throws on the first rule broken. The generate methods build response schemas by copying fields
 * from their source schema, dropping names that would clash, and appending result fields.
 * retrieveFrameDataType and isMultiRowsInput both read the 'frame' input field to tell single-row,
 * multi-row and column input apart, and the input check and output generation depend on that
 * choice. Every member is static, and the schema constants are public static fields shared by all
 * callers.
 */
package com.melnodor.sb.models.h2o;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class H2OModelOperatorSchemas {

    /**
     * The typecheck and generate methods match fields by these exact strings, so changing one
     * changes the port layout that is expected or produced.
     */
    public final static String FIELD_VALUE = "value";
    public final static String FIELD_FRAME = "frame";
    public final static String FIELD_TIME2 = "time2";
    public final static String FIELD_TIME1 = "time1";
    public final static String FIELD_TIME0 = "time0";
    public final static String FIELD_IDX = "idx";
    public final static String FIELD_NAME = "name";
    public final static String FIELD_SCORES = "scores";
    public final static String FIELD_SCORE = "score";
    public final static String FIELD_PROBABILITY = "probability";
    public final static String FIELD_PROBABILITIES = "probabilities";
    public final static String FIELD_CLASS = "class";
    public final static String FIELD_PREDICTION = "prediction";
    public final static String FIELD_MODEL_DATA = "modelData";
    public final static String FIELD_MODEL_URL = "modelUrl";
    public final static String FIELD_MODEL_NAME = "modelName";
    public final static String FIELD_MODELS = "models";
    public final static String FIELD_MESSAGE = "message";
    public final static String FIELD_STATUS = "status";

    /**
     * Status tuple layout: an overall status and message, plus one status and message entry per
     * model name. generateControlOutputSchema builds responses of the same pattern from the actual
     * control schema instead of from this constant.
     */
    public static Schema STATUS_SCHEMA = new Schema("", new Schema.Field[]{
            new Schema.Field(FIELD_STATUS, CompleteDataType.forString()),
            new Schema.Field(FIELD_MESSAGE, CompleteDataType.forString()),
            new Schema.Field(FIELD_MODELS, CompleteDataType.forList(CompleteDataType.forTuple(new Schema(null, new Schema.Field[]{
                    new Schema.Field(FIELD_MODEL_NAME, CompleteDataType.forString()),
                    new Schema.Field(FIELD_STATUS, CompleteDataType.forString()),
                    new Schema.Field(FIELD_MESSAGE, CompleteDataType.forString())
            }))))
    });

    /**
     * Reference layout of one entry of the control 'models' list. typecheckControlSchema requires
     * modelName and modelUrl as strings and allows modelData only as a blob.
     */
    public static Schema CONTROL_MODEL_SCHEMA = new Schema(null, new Schema.Field[]{
            new Schema.Field(FIELD_MODEL_NAME, CompleteDataType.forString()),
            new Schema.Field(FIELD_MODEL_URL, CompleteDataType.forString()),
            new Schema.Field(FIELD_MODEL_DATA, CompleteDataType.forBlob())
    });

    /**
     * Reference control tuple. Its human-readable form is quoted in every error thrown by
     * typecheckControlSchema.
     */
    public static Schema CONTROL_SCHEMA = new Schema("", new Schema.Field[]{
            new Schema.Field(FIELD_MODELS, CompleteDataType.forList(CompleteDataType.forTuple(CONTROL_MODEL_SCHEMA))),
    });

    public static Schema SCORING_REGRESSION_SCHEMA = new Schema("", new Schema.Field[]{
            new Schema.Field(FIELD_PREDICTION, CompleteDataType.forDouble()),
    });

    /**
     * Classification scores hold the winning label plus a list of (class, probability) pairs. That
     * list shape is exactly what typecheckProbabilitiesSchema accepts.
     */
    public static Schema SCORING_CLASSIFICATION_SCHEMA = new Schema("", new Schema.Field[]{
            new Schema.Field(FIELD_CLASS, CompleteDataType.forString()),
            new Schema.Field(FIELD_PROBABILITIES, CompleteDataType.forList(CompleteDataType.forTuple(new Schema(null,
                    new Schema.Field[] {
                            new Schema.Field(FIELD_CLASS, CompleteDataType.forString()),
                            new Schema.Field(FIELD_PROBABILITY, CompleteDataType.forDouble())
                    }))))
    });

    /**
     * Union of every score field, with descriptions. It passes typecheckScoreSchema, since each
     * field has the required type and 'class' is present alongside 'probability'.
     */
    public static Schema SCORING_GENERIC_SCHEMA = new Schema("", new Schema.Field[]{
            new Schema.Field(FIELD_PREDICTION, "Regression result", CompleteDataType.forDouble()),
            new Schema.Field(FIELD_CLASS, "Classification result", CompleteDataType.forString()),
            new Schema.Field(FIELD_SCORE, "Binomial classification score", CompleteDataType.forDouble()),
            new Schema.Field(FIELD_PROBABILITY, "Multinomial classification winner probability", CompleteDataType.forDouble()),
            new Schema.Field(FIELD_PROBABILITIES, "Multinomial classification probabilities", CompleteDataType.forList(CompleteDataType.forTuple(new Schema(null,
                    new Schema.Field[] {
                            new Schema.Field(FIELD_CLASS, "Label", CompleteDataType.forString()),
                            new Schema.Field(FIELD_PROBABILITY, "Probability", CompleteDataType.forDouble())
                    }))))
    });

    public static Schema EMPTY_SCHEMA = new Schema(null, new Schema.Field[]{
    });

    /**
     * Builds two suggested input schemas named from mainName. For example, "Iris" gives
     * "IrisControlModel" with the model entry fields and "IrisControl" with the 'models' list
     * field.
     */
    public static Schema[] getProposedInputSchemas(String mainName) {
        return new Schema[] {
                new Schema(mainName + "ControlModel", CONTROL_MODEL_SCHEMA.getFields()),
                new Schema(mainName + "Control", CONTROL_SCHEMA.getFields()),
        };
    }

    /**
     * Checks run in a fixed order: no 'scores' field, then a string 'modelName' if present, then
     * the shape of 'frame'. The first violation found is thrown.
     */
    public static void typecheckInputSchema(H2OModelOperator operator, Schema inputSchema) throws TypecheckException {
        // An input 'scores' field is rejected because generateOutputSchema copies every non-frame
        // input field and then appends its own 'scores' field, which would give two fields with
        // that name.
        if(inputSchema.hasField(FIELD_SCORES)) {
            throw new TypecheckException("Unexpected field '" + FIELD_SCORES + "'");
        }

        // This lookup calls the Schema methods directly rather than getField, so a TupleException
        // is caught and rethrown as the same TypecheckException with the cause attached.
        try {
            if(inputSchema.hasField(FIELD_MODEL_NAME) &&
                    !inputSchema.getField(FIELD_MODEL_NAME).getCompleteDataType().equals(CompleteDataType.forString())) {
                throw new TypecheckException("If field '" + FIELD_MODEL_NAME + "' is present it must be of type " + CompleteDataType.forString());
            }
        } catch(TupleException e) {
            throw new TypecheckException("If field '" + FIELD_MODEL_NAME + "' is present it must be of type " + CompleteDataType.forString(), e);
        }

        // For a list of tuples this already returns the tuple element type, so a single row and a
        // batch of rows both reach the TUPLE case below.
        CompleteDataType frameDataType = retrieveFrameDataType(inputSchema);
        if(frameDataType == null) {
            throw new TypecheckException("Missing input field '" + FIELD_FRAME + "'");
        }
        switch(frameDataType.getDataType()) {
            case TUPLE:
                // Each field of the row tuple is one input column. It is either a primitive value
                // or a list of tuples that each hold a 'value' and a 'name' or 'idx'.
                Schema frameSchema = frameDataType.getSchema();

                for(Schema.Field field : frameSchema.getFields()) {
                    switch(field.getDataType()) {
                        // rows input
                        case LIST:
                            // A list inside a row must hold tuples. For example, a row field of
                            // type list(double) is rejected here.
                            CompleteDataType type = field.getCompleteDataType().getElementType();
                            if(type.getDataType() != DataType.TUPLE) {
                                throw new TypecheckException("Unexpected '" + FIELD_FRAME + "' field '" + Util.unwrapExoticIdentifier(field.getName())
                                        + "' type: " + field.getCompleteDataType().toHumanString() + "; list of tuples expected");
                            }
                            Schema schema = type.getSchema();

                            if(!schema.hasField(H2OModelOperatorSchemas.FIELD_VALUE)) {
                                throw new TypecheckException("Unexpected '" + FIELD_FRAME + "' field '" + Util.unwrapExoticIdentifier(field.getName())
                                        + "' type: " + field.getCompleteDataType().toHumanString() + "; '" + H2OModelOperatorSchemas.FIELD_VALUE + "' field required");
                            }

                            // The 'value' must be one of the same five primitive types that are
                            // also allowed as plain row fields below.
                            switch(getField(schema, H2OModelOperatorSchemas.FIELD_VALUE).getDataType()) {
                                case INT:
                                case LONG:
                                case DOUBLE:
                                case BOOL:
                                case STRING:
                                    break;
                                default:
                                    throw new TypecheckException("Unexpected '" + FIELD_FRAME + "' field '" + Util.unwrapExoticIdentifier(field.getName())
                                            + "' type: " + field.getCompleteDataType().toHumanString() + "; '" + H2OModelOperatorSchemas.FIELD_VALUE + "' field must be primitive type");
                            }
                            // 'name' is checked first, so when both 'name' and 'idx' exist only
                            // 'name' is typechecked. Examples: tuple(name string, value double)
                            // passes; tuple(idx long, value double) fails because idx must be int;
                            // tuple(value double) fails because it has neither.
                            if(schema.hasField(H2OModelOperatorSchemas.FIELD_NAME)) {
                                if (getField(schema, H2OModelOperatorSchemas.FIELD_NAME).getDataType() != DataType.STRING)
                                    throw new TypecheckException("Unexpected '" + FIELD_FRAME + "' field '" + Util.unwrapExoticIdentifier(field.getName())
                                            + "' type: " + field.getCompleteDataType().toHumanString() + "; '" + H2OModelOperatorSchemas.FIELD_NAME + "' field must be string");
                            } else if(schema.hasField(H2OModelOperatorSchemas.FIELD_IDX)) {
                                if (getField(schema, H2OModelOperatorSchemas.FIELD_IDX).getDataType() != DataType.INT)
                                    throw new TypecheckException("Unexpected '" + FIELD_FRAME + "' field '" + Util.unwrapExoticIdentifier(field.getName())
                                            + "' type: " + field.getCompleteDataType().toHumanString() + "; '" + H2OModelOperatorSchemas.FIELD_IDX + "' field must be int");
                            } else {
                                throw new TypecheckException("Unexpected '" + FIELD_FRAME + "' field '" + Util.unwrapExoticIdentifier(field.getName())
                                        + "' type: " + field.getCompleteDataType().toHumanString() + "; either '" + H2OModelOperatorSchemas.FIELD_NAME + "' or '" + H2OModelOperatorSchemas.FIELD_IDX + "' field required");
                            }
                            break;

                        // rows - primitive field values
                        case INT:
                        case LONG:
                        case DOUBLE:
                        case BOOL:
                        case STRING:
                            // A plain primitive row field needs no further check.
                            break;

                        default:
                            throw new TypecheckException("Unexpected '" + FIELD_FRAME + "' field '" + Util.unwrapExoticIdentifier(field.getName())
                                    + "' type: " + field.getCompleteDataType().toHumanString());
                    }
                }
                break;
            // columns input
            case LIST:
                // Column input: only a list whose elements are double passes this check.
                if(frameDataType.getElementType().getDataType() != DataType.DOUBLE) {

                    throw new TypecheckException("Invalid '" + FIELD_FRAME + "' field type. Expected single or list of tuple or list(double). Got: " + frameDataType.toHumanString());
                }
                break;
            // invalid type
            default:
                // Any other frame type is rejected here. This includes a bare primitive, or a list
                // of strings, which retrieveFrameDataType unwraps to STRING.
                throw new TypecheckException("Invalid '" + FIELD_FRAME + "' field type. Expected single or list of tuple or list(double). Got: " + frameDataType.toHumanString());
        }
    }

    /**
     * Every known score field is optional but must have its fixed type when present, and errors
     * are reported against the ScoreSchema property. A null schema is rejected here, while
     * generateOutputSchema has its own fallback for a null score schema.
     */
    public static void typecheckScoreSchema(H2OModelOperator operator, Schema scoreSchema) throws Operator.PropertyTypecheckException, TypecheckException {
        if(scoreSchema == null) {
            throw operator.new PropertyTypecheckException("ScoreSchema", "Missing schema for model scores");
        }

        // getField yields null for absent fields, so each check below applies only when its field
        // exists. Fields with other names are not inspected.
        Schema.Field prediction = getField(scoreSchema, FIELD_PREDICTION);

        if(prediction != null && prediction.getDataType() != DataType.DOUBLE) {
            throw operator.new PropertyTypecheckException("ScoreSchema", "Field '" + FIELD_PREDICTION + "' has to be double");
        }

        Schema.Field className = getField(scoreSchema, FIELD_CLASS);

        if(className != null && className.getDataType() != DataType.STRING) {
            throw operator.new PropertyTypecheckException("ScoreSchema", "Field '" + FIELD_CLASS + "' has to be string");
        }

        Schema.Field score = getField(scoreSchema, FIELD_SCORE);

        if(score != null && score.getDataType() != DataType.DOUBLE) {
            throw operator.new PropertyTypecheckException("ScoreSchema", "Field '" + FIELD_SCORE + "' has to be double");
        }

        Schema.Field probability = getField(scoreSchema, FIELD_PROBABILITY);

        if(probability != null && probability.getDataType() != DataType.DOUBLE) {
            throw operator.new PropertyTypecheckException("ScoreSchema", "Field '" + FIELD_PROBABILITY + "' has to be double");
        }

        Schema.Field probabilities = getField(scoreSchema, FIELD_PROBABILITIES);

        if(probabilities != null) {
            // Both the outer LIST and the TUPLE element are required before the element schema is
            // handed to typecheckProbabilitiesSchema.
            if(probabilities.getDataType() != DataType.LIST || probabilities.getElementType().getDataType() != DataType.TUPLE) {
                throw operator.new PropertyTypecheckException("ScoreSchema", "Field '" + FIELD_PROBABILITIES + "' has to be list(tuple)");
            }
            typecheckProbabilitiesSchema(operator, probabilities.getElementType().getSchema());
        }

        // The pairing rule runs last, so a type error in any field is reported before a missing
        // 'class'. Example: tuple(probability double) fails here, while tuple(class string,
        // probability double) passes.
        if(probability != null && className == null) {
            throw operator.new PropertyTypecheckException("ScoreSchema", "Field '" + FIELD_PROBABILITY + "' must be used together with field '" + FIELD_CLASS + "'");
        }
    }

    /**
     * Checks one element of the 'probabilities' list. Unlike in the score tuple, both 'class'
     * (string) and 'probability' (double) are mandatory here. Type errors are reported before the
     * missing-field error, and every error names the ScoreSchema property.
     */
    public static void typecheckProbabilitiesSchema(H2OModelOperator operator, Schema probabilitiesSchema) throws TypecheckException {
        Schema.Field className = getField(probabilitiesSchema, FIELD_CLASS);

        if(className != null && className.getDataType() != DataType.STRING) {
            throw operator.new PropertyTypecheckException("ScoreSchema", "Field '" + FIELD_CLASS + "' has to be string");
        }

        Schema.Field probability = getField(probabilitiesSchema, FIELD_PROBABILITY);

        if(probability != null && probability.getDataType() != DataType.DOUBLE) {
            throw operator.new PropertyTypecheckException("ScoreSchema", "Field '" + FIELD_PROBABILITY + "' has to be double");
        }

        if(className == null || probability == null) {
            throw operator.new PropertyTypecheckException("ScoreSchema", "Field '" + FIELD_PROBABILITIES + "[]' must have '" + FIELD_CLASS + "' and '" + FIELD_PROBABILITY + "' fields");
        }
    }

    /**
     * Uses the control schema to retrieve the 'models' list element schema
     */
    public static Schema generateOutputSchema(Schema inputSchema, Schema controlSchema, Schema scoreSchema, boolean timingInfo) {
        // The output is the input fields without 'frame', followed by one 'scores' list with a
        // tuple per model entry. Example: input {id int, frame list(tuple(a double))}, model
        // entries {modelName, modelUrl}, no score schema and timingInfo true give {id, scores
        // list(tuple(modelName, modelUrl, score list(double list), time0, time1, time2 long))}.
        List<Schema.Field> fields = new ArrayList<Schema.Field>();

        for(Schema.Field field : inputSchema.getFields()) {
            // do not output 'frame' field from the input
            if(!FIELD_FRAME.equals(field.getName())) {
                fields.add(field);
            }
        }

        // modelSchema stays null when the control schema has no 'models' field, so the control
        // schema must first pass typecheckControlSchema, which guarantees a 'models' list of
        // tuples.
        Schema modelSchema = null;
        for(Schema.Field field : controlSchema.getFields()) {
            if(FIELD_MODELS.equals(field.getName())) {
                modelSchema = field.getElementType().getSchema();
            }
        }

        List<Schema.Field> scoreFields = new ArrayList<Schema.Field>();
        // A 'score' field in the model entry is dropped so that the computed score field added
        // below is the only one with that name.
        for(Schema.Field field : modelSchema.getFields()) {
            // do not output 'score' field from the model control
            if(!FIELD_SCORE.equals(field.getName())) {
                scoreFields.add(field);
            }
        }

        CompleteDataType scoreType;
        // With a score schema, each score is a tuple of that schema; without one, it is the
        // double-list type.
        if(scoreSchema != null) {
            scoreType = CompleteDataType.forTuple(scoreSchema);
        } else {
            scoreType = CompleteDataType.forDoubleList();
        }
        // it is a list(scoreType) if 'frame' is a batch (list of rows)
        if(isMultiRowsInput(inputSchema)) {
            // Batch input yields one score per row, so the score becomes a list of the score type.
            // Single-row and column input keep a single score value.
            scoreFields.add(new Schema.Field(FIELD_SCORE, CompleteDataType.forList(scoreType)));
        } else {
            scoreFields.add(new Schema.Field(FIELD_SCORE, scoreType));
        }

        // Field order in each score tuple is the model entry fields, then 'score', then the three
        // timing fields.
        if(timingInfo) {
            // insert timing information
            scoreFields.add(new Schema.Field(FIELD_TIME0, CompleteDataType.forLong()));
            scoreFields.add(new Schema.Field(FIELD_TIME1, CompleteDataType.forLong()));
            scoreFields.add(new Schema.Field(FIELD_TIME2, CompleteDataType.forLong()));
        }

        // Each model entry produces one score tuple, so 'scores' is a list of these tuples.
        fields.add(new Schema.Field(FIELD_SCORES, CompleteDataType.forList(CompleteDataType.forTuple(new Schema(null, scoreFields)))));

        return new Schema(null, fields);
    }

    /**
     * Returns the type the frame checks work on: the full list(double) for column input, the
     * element type for any other list (so list(tuple) gives the row tuple), and the field's own
     * type otherwise. Returns null when there is no 'frame' field, which typecheckInputSchema
     * reports as missing.
     */
    public static CompleteDataType retrieveFrameDataType(Schema inputSchema) {
        for(Schema.Field field : inputSchema.getFields()) {
            if(FIELD_FRAME.equals(field.getName())) {
                switch(field.getDataType()) {
                    case LIST:
                        if(field.getElementType().getDataType() == DataType.DOUBLE) {
                            // columns input
                            return field.getCompleteDataType();
                        } else {
                            return field.getElementType();
                        }
                    default:
                        // rows input
                        return field.getCompleteDataType();
                }
            }
        }

        return null;
    }

    /**
     * Agrees with retrieveFrameDataType: true exactly for a 'frame' list whose elements are not
     * double. Examples: list(tuple) gives true, list(double) gives false and tuple gives false. No
     * 'frame' field also gives false.
     */
    public static boolean isMultiRowsInput(Schema inputSchema) {
        for(Schema.Field field : inputSchema.getFields()) {
            if(FIELD_FRAME.equals(field.getName())) {
                switch(field.getDataType()) {
                    case LIST:
                        if(field.getElementType().getDataType() == DataType.DOUBLE) {
                            // columns input
                            return false;
                        } else {
                            // rows input
                            return true;
                        }
                    default:
                        // single row input
                        return false;
                }
            }
        }
        // unexpected
        return false;
    }

    /**
     * Checks step by step for a 'models' field that is a list of tuples whose entries have a
     * string modelName, a string modelUrl and an optional blob modelData. Every failure gives the
     * same message quoting CONTROL_SCHEMA. Extra fields, in the control tuple or in the model
     * entries, are not checked.
     */
    public static void typecheckControlSchema(H2OModelOperator operator, Schema controlSchema) throws TypecheckException {
        if(!controlSchema.hasField(FIELD_MODELS)) {
            throw new TypecheckException("Invalid control schema. Expected: " + CONTROL_SCHEMA.toHumanString());
        }

        Schema.Field modelsField = getField(controlSchema, FIELD_MODELS);
        if(modelsField.getDataType() != DataType.LIST) {
            throw new TypecheckException("Invalid control schema. Expected: " + CONTROL_SCHEMA.toHumanString());
        }

        CompleteDataType elementType = modelsField.getElementType();
        if(elementType.getDataType() != DataType.TUPLE) {
            throw new TypecheckException("Invalid control schema. Expected: " + CONTROL_SCHEMA.toHumanString());
        }

        Schema modelControlSchema = elementType.getSchema();
        Schema.Field modelName = getField(modelControlSchema, H2OModelOperatorSchemas.FIELD_MODEL_NAME);
        if(modelName == null || modelName.getDataType() != DataType.STRING) {
            throw new TypecheckException("Invalid control schema. Expected: " + CONTROL_SCHEMA.toHumanString());
        }
        Schema.Field modelUrlField = getField(modelControlSchema, H2OModelOperatorSchemas.FIELD_MODEL_URL);
        if(modelUrlField == null || modelUrlField.getDataType() != DataType.STRING) {
            throw new TypecheckException("Invalid control schema. Expected: " + CONTROL_SCHEMA.toHumanString());
        }
        // modelData may be absent, unlike modelName and modelUrl.
        Schema.Field modelDataField = getField(modelControlSchema, H2OModelOperatorSchemas.FIELD_MODEL_DATA);
        if(modelDataField != null && modelDataField.getDataType() != DataType.BLOB) {
            throw new TypecheckException("Invalid control schema. Expected: " + CONTROL_SCHEMA.toHumanString());
        }
    }

    /**
     * Builds the control response: 'status' and 'message' first, then each control field in order,
     * with 'models' rewritten as a list of per-model status tuples. Example: {models
     * list(tuple(modelName, modelUrl)), tag string} becomes {status, message, models
     * list(tuple(status, message, modelName, modelUrl)), tag string}.
     */
    public static Schema generateControlOutputSchema(Schema controlSchema) {
        List<Schema.Field> fields = new LinkedList<Schema.Field>();

        // generate status schema of the full request
        fields.add(new Schema.Field(FIELD_STATUS, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_MESSAGE, CompleteDataType.forString()));

        // copy to the response schema the same fields from the request
        for(Schema.Field schemaField : controlSchema.getFields()) {
            // do not copy fields which conflict with 'status'
            if(!FIELD_STATUS.equals(schemaField.getName()) && !FIELD_MESSAGE.equals(schemaField.getName())) {
                if (FIELD_MODELS.equals(schemaField.getName())) {
                    // generate special status schemas for each model
                    CompleteDataType elementType = schemaField.getElementType();
                    // Reads the element schema of 'models' directly, relying on it being a list of
                    // tuples as typecheckControlSchema requires.
                    fields.add(new Schema.Field(FIELD_MODELS, CompleteDataType.forList(CompleteDataType.forTuple(
                            generateModelStatusSchema(elementType.getSchema())))));
                } else {
                    // just copy unknown or unprocessed fields
                    fields.add(schemaField);
                }
            }
        }

        return new Schema(null, fields);
    }

    /**
     * Applies the same pattern to one model entry: status and message first, then the entry's own
     * fields except those two names, so no name appears twice.
     */
    public static Schema generateModelStatusSchema(Schema modelSchema) {
        List<Schema.Field> fields = new LinkedList<Schema.Field>();

        // generate status schema of the model request
        fields.add(new Schema.Field(FIELD_STATUS, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_MESSAGE, CompleteDataType.forString()));

        // copy to the response schema the same fields from the request
        for(Schema.Field schemaField : modelSchema.getFields()) {
            // do not copy fields which conflict with 'status'
            if(!FIELD_STATUS.equals(schemaField.getName()) && !FIELD_MESSAGE.equals(schemaField.getName())) {
                // just copy unknown or unprocessed fields
                fields.add(schemaField);
            }
        }

        return new Schema(null, fields);
    }

    /**
     * Returns null both for a missing field and when the lookup throws TupleException, so callers
     * treat both cases as an absent field.
     */
    private static Schema.Field getField(Schema schema, String name) {
        try {
            if (schema.hasField(name)) {
                return schema.getField(name);
            } else {
                return null;
            }
        } catch(TupleException e) {
            return null;
        }
    }

}
