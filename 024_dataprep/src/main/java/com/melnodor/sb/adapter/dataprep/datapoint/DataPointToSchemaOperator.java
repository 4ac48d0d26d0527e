/*
 * Stream operator that turns name/value data points into tuples of a user-chosen output schema,
 * where each name picks the output field that receives its value. typecheck validates the input
 * schema and publishes the output schema, init caches the name and value fields, and processTuple
 * resolves names through a per-tuple or configured name map before building and emitting output
 * tuples. Input can be a single pair, one name with a list of values, or two parallel lists. When
 * pass-through is on, each output also carries a clone of the input tuple.
 */
package com.melnodor.sb.adapter.dataprep.datapoint;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.DataPointToSchemaOperatorCareTakerExposer;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class DataPointToSchemaOperator extends DataPointToSchemaOperatorCareTakerExposer implements Parameterizable {
	private static final String SHORT_DISPLAY_NAME = "Data Point To Schema";
	private static final String DISPLAY_NAME = "TIBCO Streaming Operator for " + SHORT_DISPLAY_NAME;
	private static final long serialVersionUID = -4062473798699728705L;
	private static final int DATA_INPUT_PORT = 0;
	private static final int DATA_OUTPUT_PORT = 0;
	private static final String DEFAULT_VALUE_FIELD_NAME = "value";
	private static final String DEFAULT_NAME_FIELD_NAME = "name";
	private static final String FIELD_NAME = "name";
	private static final String FIELD_NAMES = "names";
	private static final String FIELD_VALUE = "value";
	private static final String FIELD_VALUES = "values";
	private static final String FIELD_FIELD = "field";
	private static final String FIELD_PASS_THROUGH = "passThrough";
	/**
	 * Configured input field names; the Schema.Field members below are resolved from them, name
	 * and value in init and the name map in typecheck.
	 */
	private String nameFieldName;
	private String valueFieldName;
	private String nameMapFieldName;
	/**
	 * Schema set by the user; typecheck publishes it, or a copy with a passThrough field appended,
	 * without changing this member.
	 */
	private Schema outputSchema;
	private Operator.LogLevel logLevel;
	private Logger logger;
	private Schema.Field nameField;
	private Schema.Field valueField;
	private Schema.Field nameMapField;
	private boolean enablePassThrough;

	/**
	 * Static mapping as set, one row per pair of incoming name and output field name; nameMap is
	 * its lookup form and is rebuilt on each setNameMapping call.
	 */
	private String[][] nameMapping;
	private Map<String, String> nameMap;

	public DataPointToSchemaOperator() {
		setNameFieldName(DEFAULT_NAME_FIELD_NAME);
		setValueFieldName(DEFAULT_VALUE_FIELD_NAME);
		setEnablePassThrough(false);
		setOutputSchema(new Schema("", new Schema.Field[0]));
		setLogLevel(Operator.LogLevel.INFO);
		nameMap = new HashMap<>();
		setPortHints(1, 1); // set the number of input and output ports
		setDisplayName(DISPLAY_NAME);
		setShortDisplayName(SHORT_DISPLAY_NAME);
		// Replaced in init by a logger at the configured level.
		logger = getLogger();
	}

	@Override
	public URL getIconResource(Operator.IconKind iconType) {
		switch (iconType) {
		case CANVAS_OVERLAY_ICON:
			// Icons load relative to this class's package; icon kinds not listed get null.
			return getClass().getResource("DataPointToSchema-48.png");
		case PALETTE_ICON_LARGE:
			return getClass().getResource("DataPointToSchema-32.png");
		case PALETTE_ICON_SMALL:
			return getClass().getResource("DataPointToSchema-16.png");
		default:
			return null;
		}
	}

	public Schema createSingleValueInputSchema(String mainName) {
		return new Schema(mainName + "SingleValueInputSchema", new Schema.Field[] {
				Schema.createField(DataType.STRING, FIELD_NAME),
				Schema.createField(DataType.STRING, FIELD_VALUE)
		});
	}

	/**
	 * Proposed schemas use fixed field names, not the configured name and value field names, so
	 * this list variant only typechecks once those are set to 'names' and 'values'.
	 */
	public Schema createMutlipleValueInputSchema(String mainName) {
		return new Schema(mainName + "MutlipleValueInputSchema", new Schema.Field[] {
				Schema.createListField(FIELD_NAMES, CompleteDataType.forString()),
				Schema.createListField(FIELD_VALUES, CompleteDataType.forString())
		});
	}

	@Override
	public Schema[] getProposedInputSchemas(String mainName) {
		return new Schema[] {
				createSingleValueInputSchema(mainName),
				createMutlipleValueInputSchema(mainName)
		};
	}

	@Override
	public void typecheck() throws TypecheckException {
		Schema inputSchema = getInputSchema(DATA_INPUT_PORT);
		if (!inputSchema.hasField(getNameFieldName())) {
			throw new TypecheckException(String.format("The input schema must contain a field named '%s' with with a datatype of '%s' or '%s'",
						getNameFieldName(),
						CompleteDataType.forString(),
						CompleteDataType.forStringList()
					));
		} else if (!inputSchema.hasField(getValueFieldName())) {
			throw new TypecheckException(String.format("The input schema must contain a field named '%s'", getValueFieldName()));
		}

		// getField may throw TupleException, which is rethrown below as a TypecheckException
		// carrying the same message.
		try {
			Schema.Field nameField = inputSchema.getField(getNameFieldName());
			Schema.Field valueField = inputSchema.getField(getValueFieldName());

			// Checks run in order: name type, then value type, then list agreement. For example, a
			// list(double) value passes and a list of lists fails, and a list name with a scalar
			// value is rejected because processTuple pairs list names with list values by index.
			if (!nameField.getCompleteDataType().equals(CompleteDataType.forString())
					&& !nameField.getCompleteDataType().equals(CompleteDataType.forStringList())) {
				throw new TypecheckException(String.format("The input schema must contain a field named '%s' with with a datatype of '%s' or '%s'",
						getNameFieldName(),
						CompleteDataType.forString(),
						CompleteDataType.forStringList()
					));
			} else if ((valueField.getDataType() != DataType.LIST && !isValidValueType(valueField.getDataType()))
						|| (valueField.getDataType() == DataType.LIST && !isValidValueType(valueField.getElementType().getDataType())) ) {
				throw new TypecheckException(String.format(
						"The input schema value field '%s' has an invalid data type, valid types are %s or a list of one of the types",
						getValueFieldName(),
						validValueType()
					));
			} else if (nameField.getDataType() == DataType.LIST && valueField.getDataType() != DataType.LIST) {
				throw new TypecheckException(String.format(
						"If the input name field '%s' is a list then the input value field '%s' must also be a list",
						getNameFieldName(),
						getValueFieldName()
					));
			}

			// The name map field is optional; if it is configured but absent from the input
			// schema, it is skipped without error.
			if (!Util.isEmpty(getNameMapFieldName()) && inputSchema.hasField(getNameMapFieldName())) {
				nameMapField = inputSchema.getField(getNameMapFieldName());
				if (nameMapField.getDataType() != DataType.LIST
						|| nameMapField.getElementType().getDataType() != DataType.TUPLE) {

					throw new TypecheckException("The name map input field must be of type " +
							"list<tuple<name string, field string>>");
				}
				// Each element tuple must carry the string fields 'name', the incoming name, and
				// 'field', the output field it maps to; extra fields are allowed.
				Schema internalNameMap = nameMapField.getElementType().getSchema();
				if (!internalNameMap.hasField(FIELD_NAME)
						|| internalNameMap.getField(FIELD_NAME).getDataType() != DataType.STRING
						|| !internalNameMap.hasField(FIELD_FIELD)
						|| internalNameMap.getField(FIELD_FIELD).getDataType() != DataType.STRING) {

					throw new TypecheckException("The name map input field must be of type " +
							"list<tuple<name string, field string>>");
				}
			}

		} catch (TupleException e) {
			throw new TypecheckException("Error checking the input schema: " + e.getMessage(), e);
		}

		if (getEnablePassThrough()) {
			List<Schema.Field> fields = new ArrayList<>();
			for (Schema.Field field : outputSchema.fields()) {
				fields.add(field);
			}
			// The passThrough field is typed as the whole input schema so that sendOutput can
			// store a clone of the input tuple in it.
			fields.add(new Schema.Field(FIELD_PASS_THROUGH, CompleteDataType.forTuple(getInputSchema(DATA_INPUT_PORT))));
			setOutputSchema(DATA_OUTPUT_PORT, new Schema("", fields));
		} else {
			setOutputSchema(DATA_OUTPUT_PORT, outputSchema);
		}

		// Only targets of the configured mapping are checked against the output schema; names
		// taken from the per-tuple map field or used unmapped are not checked here.
		if (nameMap.size() > 0) {
			for (String fieldName : nameMap.values()) {
				if (!outputSchema.hasField(fieldName)) {
					throw new TypecheckException(String.format(
							"The name mapping field '%s' does not exist in the output schema", fieldName));
				}
			}
		}
	}

	/**
	 * Scalar types accepted for the value field or its list elements; validValueType lists the
	 * same seven for the error message.
	 */
	private boolean isValidValueType(DataType dataType) {
		switch (dataType) {
			case INT:
			case LONG:
			case DOUBLE:
			case BOOL:
			case BLOB:
			case STRING:
			case TIMESTAMP:
				return true;
			default:
				return false;
		}
	}

	private String validValueType() {
		return String.join(",",
				DataType.INT.toString(),
				DataType.LONG.toString(),
				DataType.DOUBLE.toString(),
				DataType.BOOL.toString(),
				DataType.BLOB.toString(),
				DataType.STRING.toString(),
				DataType.TIMESTAMP.toString()
			);
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();
		// Swaps the constructor's logger for one at the configured log level.
		logger = AdapterUtil.getLogger(this, getLogLevel());

		nameField = getInputSchema(DATA_INPUT_PORT).getField(getNameFieldName());
		valueField = getInputSchema(DATA_INPUT_PORT).getField(getValueFieldName());
	}

	/**
	 * String values that are null or empty are skipped, so the output field stays unset; other
	 * types are written as given, including null.
	 */
	private void setField(Tuple outputTuple, DataType dataType, String name, Object value) throws TupleException {
		if (dataType == DataType.STRING) {
			if (!Util.isEmpty((String) value)) {
				outputTuple.setField(name, value);
			}
		} else {
			outputTuple.setField(name, value);
		}
	}

	/**
	 * Returns the per-tuple map when the name map field exists and its list is non-null, otherwise
	 * the configured map. An empty list gives an empty map, so nothing is renamed and the
	 * configured map is not used; a repeated name keeps its last entry.
	 */
	private Map<String, String> getNameMapFromTuple(Tuple tuple) throws NullValueException, TupleException {
		if (nameMapField != null) {
			Map<String, String> output = new HashMap<>();
			List<?> nameFields = tuple.getList(nameMapField);
			if (nameFields == null) {
				return nameMap;
			}
			for (Object nameFieldObj : nameFields) {
				Tuple nameFieldTuple = (Tuple) nameFieldObj;
				output.put(nameFieldTuple.getString(FIELD_NAME), nameFieldTuple.getString(FIELD_FIELD));
			}
			return output;
		} else {
			return nameMap;
		}
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		List<String> names = new ArrayList<>();
		Map<String, String> tupleNameMap = getNameMapFromTuple(tuple);

		// For list names, empty or null entries are kept as null placeholders so that each name
		// stays at the index of its value.
		if (nameField.getDataType() == DataType.LIST) {
			if (!tuple.isNull(nameField)) {
				List<?> nameObjs = tuple.getList(nameField);
				for (Object nameObj : nameObjs) {
					if (!Util.isEmpty((String) nameObj)) {
						names.add(tupleNameMap.containsKey((String) nameObj) ? tupleNameMap.get((String) nameObj) : (String) nameObj);
					} else {
						names.add(null);
					}
				}
			}
		} else {
			// A single name is used only when non-empty, and a name with no mapping becomes the
			// output field name directly.
			if (!tuple.isNull(nameField) && !Util.isEmpty(tuple.getString(nameField))) {
				names.add(tupleNameMap.containsKey(tuple.getString(nameField)) ? tupleNameMap.get(tuple.getString(nameField)) : tuple.getString(nameField));
			}
		}

		// With no usable name, the tuple is dropped with a warning and nothing is emitted.
		if (names.stream().anyMatch(n -> n != null)) {
			if (valueField.getDataType() == DataType.LIST) {
				List<?> values = tuple.getList(valueField);
				if (nameField.getDataType() == DataType.LIST) {
					// we have a list of names and a list of values
					if (names.size() != values.size()) {
						throw new StreamBaseException(String.format(
								"The input names list of '%s' size must be the same as the values name size of '%s'",
								names.size(), values.size()));
					}
					Tuple outputTuple =  getOutputSchema(DATA_OUTPUT_PORT).createTuple();
					for (int x = 0; x < names.size(); x++) {
						if (names.get(x) != null) {
							setField(outputTuple, valueField.getElementType().getDataType(), names.get(x), values.get(x));
						}
					}
					sendOutput(outputTuple, tuple);
				} else {
					// here we have 1 output mapped to each value
					for (Object value : values) {
						// A scalar name was checked as non-empty above, so names.get(0) is not
						// null; values [1, 2] for name x emit two tuples, first x=1 and then x=2.
						Tuple outputTuple =  getOutputSchema(DATA_OUTPUT_PORT).createTuple();
						setField(outputTuple, valueField.getElementType().getDataType(), names.get(0), value);
						sendOutput(outputTuple, tuple);
					}
				}
			} else {
				// typecheck rules out a list name with a scalar value, so here both are scalar and
				// one tuple is produced.
				Tuple outputTuple =  getOutputSchema(DATA_OUTPUT_PORT).createTuple();
				setField(outputTuple, valueField.getDataType(), names.get(0), tuple.getField(valueField));
				sendOutput(outputTuple, tuple);
			}
		} else {
			logger.warn("No name fields found");
		}
	}

	private void sendOutput(Tuple outputTuple, Tuple inputTuple) throws StreamBaseException {
		if (getEnablePassThrough()) {
			try {
				// A clone is stored so the output does not share the input tuple object; if
				// cloning or setting fails, the output is still sent, only without pass-through
				// data.
				outputTuple.setTuple(FIELD_PASS_THROUGH, inputTuple.clone());
			} catch (TupleException | CloneNotSupportedException e) {
				logger.warn("Unable to clone the input tuple and set the pass through field: " + e.getMessage(), e);
			}
		}
		sendOutput(DATA_OUTPUT_PORT, outputTuple);
	}


	@Override
	public String getNameFieldName() {
		return nameFieldName;
	}

	@Override
	public void setNameFieldName(String nameField) {
		this.nameFieldName = nameField;
	}

	@Override
	public String getValueFieldName() {
		return valueFieldName;
	}

	@Override
	public void setValueFieldName(String valueField) {
		this.valueFieldName = valueField;
	}

	public Schema getOutputSchema() {
		return outputSchema;
	}

	public void setOutputSchema(Schema outputSchema) {
		this.outputSchema = outputSchema;
	}

	@Override
	public Operator.LogLevel getLogLevel() {
		return logLevel;
	}

	@Override
	public void setLogLevel(Operator.LogLevel level) {
		this.logLevel = level;
	}


	@Override
	public String[][] getNameMapping() {
		return nameMapping;
	}

	@Override
	public void setNameMapping(String[][] nameMapping) {
		// Each row needs at least two entries, index 0 the incoming name and index 1 the output
		// field. A null array leaves the map empty, and repeated names keep the last row.
		this.nameMapping = nameMapping;
		nameMap.clear();
		if (this.nameMapping != null) {
			for (String[] nameMaps : nameMapping) {
				nameMap.put(nameMaps[0], nameMaps[1]);
			}
		}
	}

	@Override
	public String getNameMapFieldName() {
		return nameMapFieldName;
	}

	@Override
	public void setNameMapFieldName(String nameMapFieldName) {
		this.nameMapFieldName = nameMapFieldName;
	}

	@Override
	public boolean getEnablePassThrough() {
		return enablePassThrough;
	}

	@Override
	public void setEnablePassThrough(boolean enablePassThrough) {
		this.enablePassThrough = enablePassThrough;
	}

}
