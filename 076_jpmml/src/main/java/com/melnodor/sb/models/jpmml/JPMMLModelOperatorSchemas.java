/*
 * Defines the field names and fixed schemas for the operator's ports, along with static checks and
 * derivations for user-supplied schemas. The typecheck methods reject input, score and control
 * schemas the runtime cannot handle. generateOutputSchema and generateControlOutputSchema build
 * the schemas whose scores and models element types the runtime uses to create score and status
 * tuples. The private getField helper lets every check treat a missing field and a failed lookup
 * alike, as null.
 */
package com.melnodor.sb.models.jpmml;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator.PropertyTypecheckException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class JPMMLModelOperatorSchemas {

	public static final String FIELD_STATUS = "status";
	public static final String FIELD_MESSAGE = "message";
	public static final String FIELD_MODELS = "models";
	public static final String FIELD_MODEL_NAME = "modelName";
	public static final String FIELD_MODEL_URL = "modelUrl";
	public static final String FIELD_MODEL_DATA = "modelData";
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

	/**
	 * Fixed layout of a control status: overall status and message plus one status tuple per
	 * model. The generated control output schema follows the same shape but also keeps any extra
	 * control fields.
	 */
	public static Schema STATUS_SCHEMA = new Schema(null, new Schema.Field[] {
		new Schema.Field(FIELD_STATUS, CompleteDataType.forString()),
		new Schema.Field(FIELD_MESSAGE, CompleteDataType.forString()),
		new Schema.Field(FIELD_MODELS, CompleteDataType.forList(
			CompleteDataType.forTuple(new Schema(null, new Schema.Field[] {
				new Schema.Field(FIELD_MODEL_NAME, CompleteDataType.forString()),
				new Schema.Field(FIELD_STATUS, CompleteDataType.forString()),
				new Schema.Field(FIELD_MESSAGE, CompleteDataType.forString()),
			}))
		)),
	});

	/**
	 * One model definition. The runtime uses modelUrl when it is non-null, and modelData
	 * otherwise.
	 */
	public static Schema CONTROL_MODEL_SCHEMA = new Schema(null, new Schema.Field[] {
		new Schema.Field(FIELD_MODEL_NAME, CompleteDataType.forString()),
		new Schema.Field(FIELD_MODEL_URL, CompleteDataType.forString()),
		new Schema.Field(FIELD_MODEL_DATA, CompleteDataType.forBlob()),
	});

	public static Schema CONTROL_SCHEMA = new Schema(null, new Schema.Field[] {
		new Schema.Field(FIELD_MODELS, CompleteDataType.forList(
			CompleteDataType.forTuple(CONTROL_MODEL_SCHEMA)
		)),
	});

	public static Schema EMPTY_SCHEMA = new Schema(null, new Schema.Field[] {
	});

	/**
	 * Names are derived from mainName; for example, "Foo" yields schemas named "FooControlModel"
	 * and "FooControl".
	 */
	public static Schema[] getProposedInputSchemas(String mainName) {
		return new Schema[] { new Schema(mainName + "ControlModel", CONTROL_MODEL_SCHEMA.getFields()), new Schema(mainName + "Control", CONTROL_SCHEMA.getFields()) };
	}

	/**
	 * The input must not already contain scores, because generateOutputSchema adds that field to
	 * the input's fields. modelName is optional but must be a string. frame is required and must
	 * be a tuple or a list of tuples.
	 */
	public static void typecheckInputSchema(JPMMLModelOperator operator, final Schema inputSchema) throws PropertyTypecheckException, TypecheckException {
		if (inputSchema.hasField(FIELD_SCORES)) {
			throw new TypecheckException(String.format("Unexpected field '%s'", FIELD_SCORES));
		}
		try {
			if (inputSchema.hasField(FIELD_MODEL_NAME) && !inputSchema.getField(FIELD_MODEL_NAME).getCompleteDataType().equals(CompleteDataType.forString())) {
				throw new TypecheckException(String.format("If field '%s' is present it must be of type %s", FIELD_MODEL_NAME, CompleteDataType.forString()));
			}
		} catch (TupleException e) {
			throw new TypecheckException(String.format("If field '%s' is present it must be of type %s", FIELD_MODEL_NAME, CompleteDataType.forString()), e);
		}
		Field frameField = getField(inputSchema, FIELD_FRAME);
		if (frameField == null) {
			throw new TypecheckException(String.format("Missing input field '%s'", FIELD_FRAME));
		}
		CompleteDataType frameDataType;
		// A list frame contributes its element type, and the check below then requires that
		// element type to be a tuple.
		switch (frameField.getDataType()) {
			case LIST:
				frameDataType = frameField.getElementType();
				break;

			case TUPLE:
				frameDataType = frameField.getCompleteDataType();
				break;

			default:
				throw new TypecheckException(String.format("Invalid '%s' field type. Expected tuple or list(tuple). Got: %s", FIELD_FRAME, frameField.getCompleteDataType().toHumanString()));
		}
		if (frameDataType.getDataType() != DataType.TUPLE) {
			throw new TypecheckException(String.format("Invalid '%s' field type. Expected tuple or list(tuple). Got: %s", FIELD_FRAME, frameField.getCompleteDataType().toHumanString()));
		}
		// Each frame field must be a primitive (bool, int, long, string or double) or a list of
		// tuples carrying a primitive value plus a name or idx key. For example, list(tuple(idx
		// int, value double)) passes, while list(tuple(value double)) fails because it has neither
		// key.
		for (Field field: frameDataType.getSchema().getFields()) {
			switch (field.getDataType()) {
				case LIST:
					CompleteDataType type = field.getCompleteDataType().getElementType();
					if (type.getDataType() != DataType.TUPLE) {
						throw new TypecheckException(String.format("Unexpected '%s' field '%s' type: %s; list of tuples expected", FIELD_FRAME, Util.unwrapExoticIdentifier(field.getName()), field.getCompleteDataType().toHumanString()));
					}
					Schema schema = type.getSchema();
					if (!schema.hasField(FIELD_VALUE)) {
						throw new TypecheckException(String.format("Unexpected '%s' field '%s' type: %s; '%s' field required", FIELD_FRAME, Util.unwrapExoticIdentifier(field.getName()), field.getCompleteDataType().toHumanString(), FIELD_VALUE));
					}
					switch (getField(schema, FIELD_VALUE).getDataType()) {
						case INT:
						case LONG:
						case STRING:
						case BOOL:
						case DOUBLE:
							// When both name and idx are present, only name's type is checked.
							if (schema.hasField(FIELD_NAME)) {
								if (getField(schema, FIELD_NAME).getDataType() != DataType.STRING) {
									throw new TypecheckException(String.format("Unexpected '%s' field '%s' type: %s; '%s' field must be string", FIELD_FRAME, Util.unwrapExoticIdentifier(field.getName()), field.getCompleteDataType().toHumanString(), FIELD_NAME));
								}
							} else if (schema.hasField(FIELD_IDX)) {
								if (getField(schema, FIELD_IDX).getDataType() != DataType.INT) {
									throw new TypecheckException(String.format("Unexpected '%s' field '%s' type: %s; '%s' field must be int", FIELD_FRAME, Util.unwrapExoticIdentifier(field.getName()), field.getCompleteDataType().toHumanString(), FIELD_IDX));
								}
							} else {
								throw new TypecheckException(String.format("Unexpected '%s' field '%s' type: %s; either '%s' or '%s' field required", FIELD_FRAME, Util.unwrapExoticIdentifier(field.getName()), field.getCompleteDataType().toHumanString(), FIELD_NAME, FIELD_IDX));
							}
							break;

						default:
							throw new TypecheckException(String.format("Unexpected '%s' field '%s' type: %s; '%s' field must be primitive type", FIELD_FRAME, Util.unwrapExoticIdentifier(field.getName()), field.getCompleteDataType().toHumanString(), FIELD_VALUE));
					}
					break;

				case BOOL:
				case INT:
				case LONG:
				case STRING:
				case DOUBLE:
					break;

				default:
					throw new TypecheckException(String.format("Unexpected '%s' field '%s' type: %s", FIELD_FRAME, Util.unwrapExoticIdentifier(field.getName()), field.getCompleteDataType().toHumanString()));
			}
		}
	}

	/**
	 * A list-typed frame means one input tuple carries several rows. A missing frame counts as
	 * single-row.
	 */
	public static boolean isMultiRowsInput(final Schema inputSchema) {
		Field field = getField(inputSchema, FIELD_FRAME);
		if (field == null) {
			return false;
		} else {
			return field.getDataType() == DataType.LIST;
		}
	}

	/**
	 * Only presence is checked; the score schema's fields are not constrained.
	 */
	public static void typecheckScoreSchema(final JPMMLModelOperator operator, Schema scoreSchema) throws PropertyTypecheckException, TypecheckException {
		if (scoreSchema == null) {
			throw operator.new PropertyTypecheckException("ScoreSchema", "Missing schema for model scores");
		}
	}

	/**
	 * Output fields are the input fields minus frame, followed by scores. scores is a list of
	 * tuples holding the control model fields (except any field named score), then score, then
	 * time0 to time2 when timingInfo is set. score is a list of score tuples for list frames and a
	 * single score tuple otherwise. controlSchema must contain models, or modelSchema stays null
	 * and the loop below throws; typecheckControlSchema enforces this.
	 */
	public static Schema generateOutputSchema(Schema inputSchema, Schema controlSchema, Schema scoreSchema, boolean timingInfo) {
		List<Field> fields = new ArrayList<>();
		for (Field field: inputSchema.getFields()) {
			if (!FIELD_FRAME.equals(field.getName())) {
				fields.add(field);
			}
		}
		Schema modelSchema = null;
		for (Field field: controlSchema.getFields()) {
			if (FIELD_MODELS.equals(field.getName())) {
				modelSchema = field.getElementType().getSchema();
			}
		}
		List<Field> scoreFields = new ArrayList<>();
		for (Field field: modelSchema.getFields()) {
			if (!FIELD_SCORE.equals(field.getName())) {
				scoreFields.add(field);
			}
		}
		CompleteDataType scoreType = CompleteDataType.forTuple(scoreSchema);
		if (JPMMLModelOperatorSchemas.isMultiRowsInput(inputSchema)) {
			scoreFields.add(new Field(FIELD_SCORE, CompleteDataType.forList(scoreType)));
		} else {
			scoreFields.add(new Field(FIELD_SCORE, scoreType));
		}
		if (timingInfo) {
			scoreFields.add(new Field(FIELD_TIME0, CompleteDataType.forLong()));
			scoreFields.add(new Field(FIELD_TIME1, CompleteDataType.forLong()));
			scoreFields.add(new Field(FIELD_TIME2, CompleteDataType.forLong()));
		}
		fields.add(new Field(FIELD_SCORES, CompleteDataType.forList(
				CompleteDataType.forTuple(new Schema(null, scoreFields))
		)));
		return new Schema(null, fields);
	}

	/**
	 * models must be a list of tuples with string modelName and string modelUrl. modelData is
	 * optional but must be a blob if present, and other fields are allowed.
	 */
	public static void typecheckControlSchema(final JPMMLModelOperator operator, Schema controlSchema) throws PropertyTypecheckException, TypecheckException {
		if (!controlSchema.hasField(FIELD_MODELS)) {
			throw new TypecheckException("Invalid control schema. Expected: " + CONTROL_SCHEMA.toHumanString());
		}
		Field models = getField(controlSchema, FIELD_MODELS);
		if (models.getDataType() != DataType.LIST) {
			throw new TypecheckException("Invalid control schema. Expected: " + CONTROL_SCHEMA.toHumanString());
		}
		CompleteDataType modelDataType = models.getElementType();
		if (modelDataType.getDataType() != DataType.TUPLE) {
			throw new TypecheckException("Invalid control schema. Expected: " + CONTROL_SCHEMA.toHumanString());
		}
		Schema modelSchema = modelDataType.getSchema();
		Field modelName = getField(modelSchema, FIELD_MODEL_NAME);
		if (modelName == null || modelName.getDataType() != DataType.STRING) {
			throw new TypecheckException("Invalid control schema. Expected: " + CONTROL_SCHEMA.toHumanString());
		}
		Field modelUrl = getField(modelSchema, FIELD_MODEL_URL);
		if (modelUrl == null || modelUrl.getDataType() != DataType.STRING) {
			throw new TypecheckException("Invalid control schema. Expected: " + CONTROL_SCHEMA.toHumanString());
		}
		Field modelData = getField(modelSchema, FIELD_MODEL_DATA);
		// Accepts an absent modelData field or a blob one; any other modelData type falls through
		// to the exception.
		if (modelData == null || modelData.getDataType() == DataType.BLOB) {
			return;
		}
		throw new TypecheckException("Invalid control schema. Expected: " + CONTROL_SCHEMA.toHumanString());
	}

	/**
	 * status and message come first, and any control fields with those names are dropped to avoid
	 * duplicates. models becomes a list of model status tuples, and the other control fields keep
	 * their order, so the runtime can copy control tuples into this schema by name.
	 */
	public static Schema generateControlOutputSchema(Schema controlSchema) {
		List<Field> fields = new LinkedList<>();
		fields.add(new Field(FIELD_STATUS, CompleteDataType.forString()));
		fields.add(new Field(FIELD_MESSAGE, CompleteDataType.forString()));
		for (Field field: controlSchema.getFields()) {
			if (!FIELD_STATUS.equals(field.getName()) && !FIELD_MESSAGE.equals(field.getName())) { // we add our own
				if (FIELD_MODELS.equals(field.getName())) { // we replace with status schema
					fields.add(new Field(FIELD_MODELS, CompleteDataType.forList(
							CompleteDataType.forTuple(
									generateModelStatusSchema(field.getElementType().getSchema())
							)
					)));
				} else {
					fields.add(field);
				}
			}
		}
		return new Schema(null, fields);
	}

	/**
	 * Keeps the model definition fields, such as modelName, after its own status and message, so
	 * each per-model status echoes its definition.
	 */
	public static Schema generateModelStatusSchema(Schema modelSchema) {
		List<Field> fields = new LinkedList<>();
		fields.add(new Field(FIELD_STATUS, CompleteDataType.forString()));
		fields.add(new Field(FIELD_MESSAGE, CompleteDataType.forString()));
		for (Field field: modelSchema.getFields()) {
			if (!FIELD_STATUS.equals(field.getName()) && !FIELD_MESSAGE.equals(field.getName())) { // we add our own
				fields.add(field);
			}
		}
		return new Schema(null, fields);
	}

	/**
	 * Returns null both for an absent field and for a lookup that throws TupleException, so
	 * callers need only a null check.
	 */
	private static Field getField(final Schema schema, final String fieldName) {
		try {
			if (!schema.hasField(fieldName)) {
				return null;
			} else {
				return schema.getField(fieldName);
			}
		} catch(TupleException e) {
			return null;
		}
	}
}
