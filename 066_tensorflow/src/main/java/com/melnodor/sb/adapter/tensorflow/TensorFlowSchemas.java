/*
 * Holds the field names and fixed schemas of a TensorFlow scoring operator, checks that its input,
 * output and control schemas have the expected shape, and builds the schemas it emits. Each
 * typecheck method stops at the first mismatch and throws a TypecheckException.
 * generateOutputSchema keeps the input fields except the frame, then appends a scores list whose
 * tuples carry the control model fields plus a score entry. generateControlOutputSchema does the
 * same for the control stream, putting status and message first and rebuilding each models element
 * through generateModelStatusSchema. The shared getField helper turns an absent field into null,
 * so callers test for null instead of catching TupleException.
 */
package com.melnodor.sb.adapter.tensorflow;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator.PropertyTypecheckException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class TensorFlowSchemas {

    // Output control schema fields
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_MESSAGE = "message";
    public static final String FIELD_MODELS = "models";

    public static final String FIELD_MODEL_NAME = "modelName";
    public static final String FIELD_MODEL_URL = "modelUrl";
    public static final String FIELD_MODEL_TYPE = "modelType";

    // Other field names
    public static final String FIELD_FRAME = "frame";
    public static final String FIELD_SCORE = "score";

    public static final String FIELD_SCORES = "scores";
    public static final String FIELD_VALUE = "value";
    public static final String FIELD_IDX = "idx";

    public static final String FIELD_NAME = "name";
    public static final String FIELD_TIME0 = "time0";
    public static final String FIELD_TIME1 = "time1";
    public static final String FIELD_TIME2 = "time2";
    public static final String FIELD_RESULT = "result";

    public static final String FIELD_PROBABILITIES = "probabilities";
    public static final String FIELD_CATEGORY = "category";
    public static final String FIELD_PROBABILITY = "probability";
    
    public static final String FIELD_DATATYPE = "dataType";
    public static final String FIELD_SHAPE = "shape";
    public static final String FIELD_PHNAME = "phName";

    /** Output schema of a Control model */
    public static Schema STATUS_SCHEMA = new Schema(null, new Field[] { new Field(FIELD_STATUS, CompleteDataType.forString()),
            new Field(FIELD_MESSAGE, CompleteDataType.forString()),
            new Field(FIELD_MODELS,
                    CompleteDataType.forList(CompleteDataType.forTuple(new Schema(null, new Field[] {
                            new Field(FIELD_MODEL_NAME, CompleteDataType.forString()),
                            new Field(TensorFlowSchemas.FIELD_STATUS, CompleteDataType.forString()),
                            new Field(TensorFlowSchemas.FIELD_MESSAGE, CompleteDataType.forString()) }))) ) });

    /** Input control schema fields */
    public static Schema CONTROL_MODEL_SCHEMA = new Schema(null,
            new Field[] { new Field(FIELD_MODEL_NAME, CompleteDataType.forString()),
                    new Field(FIELD_MODEL_URL, CompleteDataType.forString()),
                    new Field(FIELD_MODEL_TYPE,
                            CompleteDataType.forString()) });

    /**
     * Expected control input: one models field holding a list of CONTROL_MODEL_SCHEMA tuples; its
     * human-readable form is used as the expected shape in every typecheckControlSchema error.
     */
    public static Schema CONTROL_SCHEMA = new Schema(null,
            new Field[] { new Field(FIELD_MODELS, CompleteDataType.forList(CompleteDataType.forTuple(CONTROL_MODEL_SCHEMA))) });

    // Empty schema
    public static Schema EMPTY_SCHEMA = new Schema(null, new Field[0]);

    /**
     * Reuses the field arrays of the two control schemas under names built from the prefix; for
     * example, mainName "TF" gives schemas named "TFControlModel" and "TFControl".
     */
    public static Schema[] getProposedInputSchemas(String mainName) {
        return new Schema[] {
                new Schema(mainName + "ControlModel", CONTROL_MODEL_SCHEMA.getFields()), 
                new Schema(mainName + "Control", CONTROL_SCHEMA.getFields()) 
                };
    }
    
    public static void typecheckInputSchema(TensorFlow operator, Schema inputSchema) throws PropertyTypecheckException, TypecheckException {
        // generateOutputSchema copies every non-frame input field and then appends its own scores
        // field, so an input scores field would collide with it.
        if (inputSchema.hasField(FIELD_SCORES)) {
            throw new TypecheckException(String.format("Unexpected field '%s'", FIELD_SCORES));
        }
        // modelName is optional in the input, but when present its full type must equal string; a
        // TupleException while reading it is reported with the same message.
        try {
            if (inputSchema.hasField(FIELD_MODEL_NAME) 
                    && !inputSchema.getField(FIELD_MODEL_NAME).getCompleteDataType().equals(CompleteDataType.forString())) {
                throw new TypecheckException("If field 'modelName' is present it must be of type " + CompleteDataType.forString());
            }
        } catch (TupleException e) {
            throw new TypecheckException("If field 'modelName' is present it must be of type " + CompleteDataType.forString(), e);
        }
        
        Field frameField = getField(inputSchema, FIELD_FRAME);
        if(frameField == null)
            throw new TypecheckException(String.format("Missing input field '%s'", FIELD_FRAME));
        
        // A list frame means several rows per tuple, and its element type is checked; a tuple
        // frame is checked directly.
        CompleteDataType frameDataType = null;
        switch (frameField.getDataType()) {
            case LIST:
                frameDataType = frameField.getElementType();
                break;
            case TUPLE:
                frameDataType = frameField.getCompleteDataType();
                break;
            default:
                throw new TypecheckException(String.format("Invalid '%s' field type. Expected tuple or list(tuple). Got: %s",
                        FIELD_FRAME, frameField.getCompleteDataType().toHumanString()));
        }
        // A list passes the switch above whatever its element type is, so list(int), for example,
        // is only rejected here.
        if(frameDataType.getDataType() != DataType.TUPLE) {
            throw new TypecheckException(String.format("Invalid '%s' field type. Expected tuple or list(tuple). Got: %s",
                    FIELD_FRAME, frameField.getCompleteDataType().toHumanString()));
        }
        
        // Scalar, string, blob and list columns are accepted as they are; a nested tuple column
        // must describe a tensor; any other data type fails with the column name unwrapped for
        // display.
        for(Field field : frameDataType.getSchema().getFields()) {
            switch(field.getDataType()) {
                case LIST:
                case DOUBLE:
                case INT:
                case LONG:
                case BOOL:
                case STRING:
                case BLOB:
                    break;
                case TUPLE:
                    Schema frameTupleSchema = field.getSchema();
                    Field[] fields = frameTupleSchema.getFields();
                    
                    // dataType is matched on its base DataType only, while shape below must match
                    // the complete long-list type exactly; value may have any type.
                    if (!Arrays.stream(fields).anyMatch(x -> x.getName().equals(FIELD_DATATYPE) && x.getDataType().equals(DataType.STRING))) {
                        throw new TypecheckException("Frame input schema expecting a field with name " + FIELD_DATATYPE + " and with type String");
                    }
                    
                    if (!Arrays.stream(fields).anyMatch(x -> x.getName().equals(FIELD_SHAPE) && x.getCompleteDataType().equals(CompleteDataType.forLongList()) )) {
                        throw new TypecheckException("Frame input schema expecting a field with name " + FIELD_SHAPE + " and with type long[]");
                    }
                    
                    if (!Arrays.stream(fields).anyMatch(x -> x.getName().equals(FIELD_VALUE) )) {
                        throw new TypecheckException("Frame input schema expecting a field with name " + FIELD_VALUE);
                    }
                    break;
                default:
                    throw new TypecheckException(String.format("Unexpected '%s' field '%s' type: %s",
                            FIELD_FRAME, Util.unwrapExoticIdentifier(field.getName()),
                            field.getCompleteDataType().toHumanString()));
            }
        }
    }
    
    /**
     * Requires scores to be a list of tuples, whose score entry must itself be a tuple of tuples,
     * each a tensor description with value and shape.
     */
    public static void typecheckOutputSchema(Schema outputSchema) throws PropertyTypecheckException, TypecheckException, TupleException {
        if(outputSchema == null) {
            throw new TypecheckException("An output schema must be set");
        }
        if( ! outputSchema.hasField(FIELD_SCORES) 
                || outputSchema.getField(FIELD_SCORES).getDataType() != DataType.LIST
                || outputSchema.getField(FIELD_SCORES).getElementType().getDataType() != DataType.TUPLE) {
            throw new TypecheckException("An output schema must be contain a list of score tuples");
        }
        // getField on the score tuple is called directly, so a missing score field surfaces as a
        // TupleException from this method rather than a TypecheckException.
        Field scoreField = outputSchema.getField(FIELD_SCORES).getElementType().getSchema().getField(FIELD_SCORE);
        scoreField.checkType(DataType.TUPLE);
        Schema scoreSchema = scoreField.getSchema();
        for (Field f : scoreSchema.fields()) {
            f.checkType(DataType.TUPLE);
            typecheckScoreFieldSchema(f.getSchema());
        }
        
    }
    /**
     * A score tensor needs a value field of any type and a shape field that is a list whose
     * element type is long; any other shape type, or a missing shape, fails with the same message.
     */
    public static void typecheckScoreFieldSchema(Schema scoreSchema) throws TypecheckException, TupleException {
        if( ! scoreSchema.hasField(FIELD_VALUE) ) {
            throw new TypecheckException(String.format("Expecting field '%s'", FIELD_VALUE));
        }
        if( scoreSchema.hasField(FIELD_SHAPE) 
                && scoreSchema.getField(FIELD_SHAPE).getDataType() == DataType.LIST
                && scoreSchema.getField(FIELD_SHAPE).getElementType() == CompleteDataType.forLong()) {
            // Valid
        } else {
            throw new TypecheckException(String.format("Expecting field '%s' of type '%s'", FIELD_SHAPE, "long list"));
        }
    }
    
    /**
     * Only a frame whose type is a list counts as multi-row; a tuple frame, or no frame at all,
     * gives false.
     */
    public static boolean isMultiRowsInput(Schema inputSchema) {
        Field field = getField(inputSchema, FIELD_FRAME);
        if(field == null)
            return false;
        return field.getDataType() == DataType.LIST;
    }

    /**
     * Only the presence of the score schema is checked; the error is a PropertyTypecheckException
     * bound to the operator for the ScoreSchema property.
     */
    public static void typecheckScoreSchema(TensorFlow operator, Schema scoreSchema) throws PropertyTypecheckException, TypecheckException {
        if(scoreSchema == null)
            throw operator.new PropertyTypecheckException("ScoreSchema", "Missing schema for model scores");
    }
    
    /**
     * Field order is the input fields without frame, then scores last; for example, input {id,
     * frame: list(tuple)} with model fields {modelName, modelUrl} gives {id, scores:
     * list(tuple{modelName, modelUrl, score: list(tuple(scoreSchema))})}.
     */
    public static Schema generateOutputSchema(Schema inputSchema, Schema controlSchema, Schema scoreSchema, boolean timingInfo) {
        List<Field> fields = new ArrayList<>();
        
        // Add all fields except the 'frame'
        for(Field field : inputSchema.getFields()) {
            if(FIELD_FRAME.equals(field.getName()))
                continue;
            fields.add(field);
        }
        
        // Depends on controlSchema having a models list of tuples, as typecheckControlSchema
        // requires; if there is none, modelSchema stays null when it is read below.
        Schema modelSchema = null;
        for(Field field : controlSchema.getFields()) {
            if(FIELD_MODELS.equals(field.getName())) {
                modelSchema = field.getElementType().getSchema();
            }
        }
        
        // Any score field already in the model schema is dropped so that the single score field
        // appended below is the only one.
        List<Field> scoreFields = new ArrayList<>();
        for(Field field : modelSchema.getFields()) {
            if(FIELD_SCORE.equals(field.getName()))
                continue;
            scoreFields.add(field);
        }
        CompleteDataType scoreType = CompleteDataType.forTuple(scoreSchema);
        // The score type follows the frame shape: a list frame yields a list of score tuples, one
        // per row, while a tuple frame yields a single score tuple.
        if(isMultiRowsInput(inputSchema)) {
            scoreFields.add(new Field(FIELD_SCORE, CompleteDataType.forList(scoreType)));
        } else {
            scoreFields.add(new Field(FIELD_SCORE, scoreType));
        }
        
        fields.add(new Field(FIELD_SCORES, CompleteDataType.forList(
                CompleteDataType.forTuple(new Schema(null, scoreFields)))));
        
        return new Schema(null, fields);
    }
    
    /**
     * models must be a list of tuples with string modelName and modelUrl fields; modelType may be
     * absent, but if present it must be a string; every failure reports the same expected schema.
     */
    public static void typecheckControlSchema(TensorFlow operator, Schema controlSchema) throws PropertyTypecheckException, TypecheckException {
        if( ! controlSchema.hasField(FIELD_MODELS)) {
            throw new TypecheckException("Invalid control schema. Expected: " + CONTROL_SCHEMA.toHumanString());
        }
        // hasField was checked above, so models is not null here unless reading it raised a
        // TupleException that getField turned into null.
        Field models = getField(controlSchema, FIELD_MODELS);
        if(models.getDataType() != DataType.LIST) {
            throw new TypecheckException("Invalid control schema. Expected: " + CONTROL_SCHEMA.toHumanString());
        }
        CompleteDataType modelDataType = models.getElementType();
        if(modelDataType.getDataType() != DataType.TUPLE) {
            throw new TypecheckException("Invalid control schema. Expected: " + CONTROL_SCHEMA.toHumanString());
        }
        Schema modelSchema = modelDataType.getSchema();
        Field modelName = getField(modelSchema, FIELD_MODEL_NAME);
        if( modelName == null || modelName.getDataType() != DataType.STRING ) {
            throw new TypecheckException("Invalid control schema. Expected: " + CONTROL_SCHEMA.toHumanString());
        }
        Field modelUrl = getField(modelSchema, FIELD_MODEL_URL);
        if(modelUrl == null || modelUrl.getDataType() != DataType.STRING) {
            throw new TypecheckException("Invalid control schema. Expected: " + CONTROL_SCHEMA.toHumanString());
        }
        Field modelType = getField(modelSchema, FIELD_MODEL_TYPE);
        if(modelType != null && modelType.getDataType() != DataType.STRING) {
            throw new TypecheckException("Invalid control schema. Expected: " + CONTROL_SCHEMA.toHumanString());
        }
    }
    
    /**
     * For example, control {models: list(tuple{modelName, modelUrl})} becomes {status, message,
     * models: list(tuple{status, message, modelName, modelUrl})}; the other control fields follow
     * in their original order.
     */
    public static Schema generateControlOutputSchema(Schema controlSchema) {
        List<Field> fields = new LinkedList<>();
        fields.add(new Field(FIELD_STATUS, CompleteDataType.forString()));
        fields.add(new Field(FIELD_MESSAGE, CompleteDataType.forString()));
        for (Field field : controlSchema.getFields()) {
            // Incoming status and message fields are skipped because the two string fields added
            // above already take those names.
            if (FIELD_STATUS.equals(field.getName()))
                continue;
            if (FIELD_MESSAGE.equals(field.getName()))
                continue;
            if (FIELD_MODELS.equals(field.getName())) {
                // models is assumed to be a list here, since its element type's schema is read
                // without a check.
                fields.add(new Field(FIELD_MODELS, 
                        CompleteDataType.forList(
                                CompleteDataType.forTuple(
                                        generateModelStatusSchema(field.getElementType().getSchema()))))); 
            } else {
                fields.add(field);
            }
        }
        
        return new Schema(null, fields);
    }

    /**
     * Puts string status and message first, then the model fields in order, dropping any status or
     * message already in the model schema so that no name appears twice.
     */
    public static Schema generateModelStatusSchema(Schema modelSchema) {
        List<Field> fields = new LinkedList<>();
        fields.add(new Field(FIELD_STATUS, CompleteDataType.forString()));
        fields.add(new Field(FIELD_MESSAGE, CompleteDataType.forString()));
        
        for (Field field : modelSchema.getFields()) {
            if (FIELD_STATUS.equals(field.getName()))
                continue;
            if (FIELD_MESSAGE.equals(field.getName()))
                continue;
            
            fields.add(field);
        }
        return new Schema(null, fields);
    }

    /**
     * Returns null both when the field is absent and when the lookup throws TupleException, so
     * callers cannot tell the two cases apart.
     */
    public static Field getField(Schema schema, String fieldName) {
        try {
            if (!schema.hasField(fieldName))
                return null;
            return schema.getField(fieldName);
        } catch (TupleException e) {
            return null;
        }
    }
}
