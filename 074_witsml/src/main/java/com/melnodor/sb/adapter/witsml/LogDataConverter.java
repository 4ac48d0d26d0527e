/*
 * Converts WITSML log tuples, whose logData.data rows are comma-separated strings, into structured
 * rows in one of three shapes: tuples of a configured data schema, lists of key/value tuples, or
 * JSON strings. typecheck validates the nested logs.log.logData input structure and the
 * properties, then getDataOutputSchema rebuilds the input schema with logData.data replaced by the
 * chosen shape. For each input tuple, processTuple picks the date pattern, copies the non-log
 * fields, sorts each log's logCurveInfo into column order with getSortedLogCurveInfo, and hands
 * the rows to convertLogDataField, which maps each column to its curve mnemonic. Either one output
 * tuple per input tuple or one per data row is emitted. Conversion errors are reported through the
 * log status manager rather than thrown.
 */
package com.melnodor.sb.adapter.witsml;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.LogStatusManager;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * An operator with one input port and one or two output ports; typecheck must run before init and
 * processTuple, since it fills dataMap, settingsField, datetimeFormatField and the output schemas
 * they read.
 */
public class LogDataConverter extends Operator implements Parameterizable {

	/** Input port. */
	protected static final int DATA_INPUT_PORT = 0;
	/** Data port. */
	protected static final int DATA_OUTPUT_PORT = 0;
	/** Status port (if used). */
	protected static final int STATUS_OUTPUT_PORT = 1;

	/**
	 * Selects the shape of logData.data on the output port; rep is the text shown for each choice
	 * and is what toString returns.
	 */
	public enum OutputTypeEnum {
		SCHEMA("Schema"), KEYVALUE("Key Value"), JSON("JSON");

		private final String rep;

		OutputTypeEnum(String rep) {
			this.rep = rep;
		}

		@Override
		public String toString() {
			return rep;
		}
	};

	/** Operator's log level. */
	protected LogLevel logLevel = LogLevel.INFO;
	/**
	 * Replaced in init by a logger at the configured logLevel; until then it is the operator's
	 * default logger.
	 */
	protected Logger logger;
	/**
	 * When true, a second output port carries status tuples; getPortCounts and typecheck both read
	 * it.
	 */
	protected boolean enableStatusPort = false;

	/**
	 * Decides whether the status schema embeds the input schema and whether the failed input tuple
	 * is attached to error status output.
	 */
	protected boolean includeInputSchemaInStatus = true;
	/**
	 * Created in typecheck only when the status port is enabled, so otherwise it stays null and
	 * LogStatusManager is built with null.
	 */
	protected StatusPort statusPort = null;

	/** The status port manager. */
	protected LogStatusManager logStatusManager;

	/** The (typechecked) input schema. */
	protected Schema inputSchema;

	/** Output configuration */
	protected OutputTypeEnum outputType = OutputTypeEnum.SCHEMA;
	protected boolean outputJSON = false;
	/**
	 * When true, each data row becomes its own output tuple with log as a single tuple; otherwise
	 * one output tuple carries all rows of all logs as lists.
	 */
	protected boolean outputTuplePerRow = false;

	/** Schema of each converted data row */
	protected Schema dataSchema;

	/** An optional mapping for datafields */
	protected String[][] dataMapping;

	/**
	 * Built from dataMapping in typecheck, mapping a curve mnemonic to the name used as field
	 * name, key or JSON property; mnemonics without an entry keep their own name.
	 */
	protected HashMap<String, String> dataMap = new HashMap<>();

	/** Java SimpleDateFormat, created from witsmlDateFormat. */
	protected SimpleDateFormat simpleDateFormat;

	/** If present, the input settings tuple field. */
	protected Schema.Field settingsField;

	/** If present, the date time format in the settings tuple. */
	protected Schema.Field datetimeFormatField;

	/**
	 * Default date pattern; a non-empty datetimeFormat value on the input tuple overrides it for
	 * that tuple.
	 */
	protected String witsmlDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

	/**
	 * Replaces an empty column value; if it is itself empty, the column is skipped and nothing is
	 * written for it.
	 */
	protected String missingDataValue = "";

	/**
	 * In SCHEMA mode, makes data schema fields that a row does not supply receive
	 * missingDataValue.
	 */
	protected boolean missingFieldAssignedMissingDataValue = true;

	protected WitsmlSchemas witsmlSchemas = new WitsmlSchemas();

	/**
	 * Field names of dataSchema, filled in init; each row starts from a copy so that names not
	 * seen in that row can be given missingDataValue.
	 */
	protected HashSet<String> fieldNames = new HashSet<String>();

	public LogDataConverter() {
		logger = getLogger();

		// Hints at one input and one output port; getPortCounts gives the actual counts.
		setPortHints(1, 1);

		setDisplayName(displayName);
		setShortDisplayName(shortDisplayName);
	}

	/**
	 * Returns a more pretty name than displayed by default in EDS view, the canvas
	 * view, and in the Properties view title.
	 */
	private final static String displayName = "TIBCO StreamBase Adapter For WITSML Log Data Convert";

	/** Short display name. */
	private final static String shortDisplayName = "WITSML Log Data Convert";

	/**
	 * Associates different icons for different UI contexts.
	 */
	@Override
	public URL getIconResource(IconKind kind) {
		// Icon kinds other than the three listed return null.
		switch (kind) {
		case CANVAS_OVERLAY_ICON:
			return this.getClass().getResource("witsml48.png");
		case PALETTE_ICON_LARGE:
			return this.getClass().getResource("witsml32.png");
		case PALETTE_ICON_SMALL:
			return this.getClass().getResource("witsml16.png");
		default:
			return null;
		}
	}

	/**
	 * Defines the UserSettings schema, for use in this module's Java code.
	 */
	public Schema getSettingsSchema(String mainName) {
		// With an empty name the schema is unnamed; typecheck builds it that way to compare
		// against the input's settings field.
		return new Schema(Util.isEmpty(mainName) ? "" : mainName + "SettingsSchema",
				new Schema.Field("datetimeFormat", CompleteDataType.forString()));
	}

	@Override
	public PortCounts getPortCounts() throws TypecheckException {
		return new PortCounts(1, enableStatusPort ? 2 : 1); // Fixed at 1 input port, 1 or 2 output ports
	}

	/**
	 * Validates the input schema and properties and sets the output schemas.
	 */
	@Override
	public void typecheck() throws TypecheckException {

		requireInputPortCount(1);
		inputSchema = getInputSchema(DATA_INPUT_PORT); // Ordinal argument, port number

		Field logField = null;

		try {

			// The checks below walk down logs, log, logData and logCurveInfo in that order,
			// because each step needs the schema of the field before it.
			Field logsField = inputSchema.hasField("logs") ? inputSchema.getField("logs") : null;
			if (logsField == null || !logsField.getDataType().equals(DataType.TUPLE))
				throw new TypecheckException("The logs field must be present and of type tuple");
			logField = logsField.getSchema().hasField("log") ? logsField.getSchema().getField("log") : null;
			if (logField == null || !logField.getDataType().equals(DataType.LIST)
					|| !logField.getCompleteDataType().getElementType().getDataType().equals(DataType.TUPLE))
				throw new TypecheckException("The logs.log field must be present and of type list<tuple>");
			Schema logSchema = logField.getElementType().getSchema();
			Field logData = logSchema.hasField("logData") ? logSchema.getField("logData") : null;
			if (logData == null || !logData.getDataType().equals(DataType.TUPLE))
				throw new TypecheckException("The logs.log.logData field must be present and of type tuple");
			Field logCurveInfoField = logSchema.hasField("logCurveInfo") ? logSchema.getField("logCurveInfo") : null;
			if (logCurveInfoField == null || !logCurveInfoField.getDataType().equals(DataType.LIST)
					|| !logCurveInfoField.getElementType().getDataType().equals(DataType.TUPLE))
				throw new TypecheckException("The logs.log.logCurveInfo field must be present and of type list<tuple>");
			Field logCurveInfoColumnIndexField = logCurveInfoField.getElementType().getSchema().hasField("columnIndex")
					? logCurveInfoField.getElementType().getSchema().getField("columnIndex")
					: null;
			Field logDataMnemonicListField = logData.getSchema().hasField("mnemonicList")
					? logData.getSchema().getField("mnemonicList")
					: null;
			// Column order comes from either the per-curve columnIndex or the comma-separated
			// mnemonicList, so one of the two is enough; getSortedLogCurveInfo prefers
			// mnemonicList when the logData schema has it.
			if (logCurveInfoColumnIndexField == null && logDataMnemonicListField == null)
				throw new TypecheckException(
						"The logs.log.logCurveInfo.columnIndex or logs.log.logData.mnemonicList field must be present");
			Field logCurveInfoMnemonicField = logCurveInfoField.getElementType().getSchema().hasField("mnemonic")
					? logCurveInfoField.getElementType().getSchema().getField("mnemonic")
					: null;
			if (logCurveInfoMnemonicField == null)
				throw new TypecheckException("The logs.log.logCurveInfo.mnemonic field must be present");
			Field dataField = logData.getSchema().hasField("data") ? logData.getSchema().getField("data") : null;
			// Each element of data is one row of comma-separated values, which convertLogDataField
			// splits by position.
			if (dataField == null || !dataField.getCompleteDataType().equals(CompleteDataType.forStringList()))
				throw new TypecheckException("The logs.log.logData.data field must be present and of type "
						+ CompleteDataType.forStringList().toHumanString());
		} catch (TupleException e) {
			throw new TypecheckException("Failed to typecheck witsml schema: " + e.getMessage(), e);
		}

		if (inputSchema.hasField("settings")) { // look for UserSettingsSchema
			try {
				Schema checkSchema = new Schema("",
						new Schema.Field("settings", CompleteDataType.forTuple(getSettingsSchema(""))));
				// Checks that the settings field matches the settings schema before its
				// datetimeFormat subfield is read.
				AdapterUtil.validateSchema(this, checkSchema, inputSchema, true, 0, "input", null, false, null);
				settingsField = inputSchema.getField("settings");
				datetimeFormatField = settingsField.getSchema().getField("datetimeFormat");
			} catch (TupleException e) { // Don't expect TupleException,
				// due to checks above.
				throw new TypecheckException("Failed to typecheck witsml schema: " + e.getMessage(), e);
			}
		}

		if (inputSchema.hasField("datetimeFormat")) {
			try {
				Field topLevelFormatField = inputSchema.getField("datetimeFormat");
				if (!topLevelFormatField.getCompleteDataType().equals(CompleteDataType.forString()))
					throw new TypecheckException(
							"If the field datetimeFormat is used it must be of type " + CompleteDataType.forString());
				// A top-level datetimeFormat is used only when there is no settings field; with
				// both present, only the settings value is consulted.
				if (settingsField == null)
					datetimeFormatField = topLevelFormatField;
			} catch (TupleException e) { // Don't expect TupleException,
				// due to checks above.
				throw new TypecheckException("Failed to typecheck witsml schema: " + e.getMessage(), e);
			}
		}

		// Ensure property entries are valid
		dataMap.clear();
		if (dataMapping != null)
			for (int x = 0; x < dataMapping.length; x++) {
				String from = dataMapping[x][0];
				String to = dataMapping[x][1];
				if (Util.isEmpty(from) || Util.isEmpty(to))
					throw new PropertyTypecheckException(this, "dataMapping", "Each row must have a value in each column");
				if (dataMap.containsKey(from))
					throw new PropertyTypecheckException(this, "dataMapping",
							String.format("Each row must field values must be unique, found duplicate: %s", from));
				// Target names are checked against dataSchema only in SCHEMA mode, since the other
				// modes emit any name as a key or JSON property.
				if (outputType == OutputTypeEnum.SCHEMA && dataSchema != null && !dataSchema.hasField(to))
					throw new PropertyTypecheckException(this, "dataMapping",
							String.format("Field %s cannot be found in the data schema", to));
				dataMap.put(from, to);
			}

		if (outputType == OutputTypeEnum.SCHEMA) {

			// Only SCHEMA mode needs a data schema, and its fields are limited to the listed
			// types.
			if (dataSchema == null || dataSchema.getFieldCount() <= 0)
				throw new PropertyTypecheckException(this, "dataSchema", "A data schema is required");

			// check data types

			for (Field field : dataSchema.fields())
				if (field.getDataType() != DataType.DOUBLE && field.getDataType() != DataType.STRING
						&& field.getDataType() != DataType.INT && field.getDataType() != DataType.LONG
						&& field.getDataType() != DataType.BOOL && field.getDataType() != DataType.TIMESTAMP
						&& field.getDataType() != DataType.TUPLE)
					throw new PropertyTypecheckException(this, "dataSchema",
							String.format(
									"The field %s is using an invalid data type, supported data types are: %s",
									field.getName(),
									String.join(",",
											new String[] { DataType.DOUBLE.toString(), DataType.STRING.toString(),
													DataType.INT.toString(), DataType.LONG.toString(),
													DataType.BOOL.toString(), DataType.TIMESTAMP.toString(),
													DataType.TUPLE.toString() })));
		}

		// Built here from the property so a pattern that SimpleDateFormat rejects fails during
		// typecheck; processTuple rebuilds it for every tuple.
		simpleDateFormat = new SimpleDateFormat(getWitsmlDateFormat());

		setOutputSchema(DATA_OUTPUT_PORT, getDataOutputSchema(inputSchema));
		if (getEnableStatusPort()) {
			Schema inSch = null;
			if (getIncludeInputSchemaInStatus())
				inSch = getInputSchema(DATA_INPUT_PORT);
			// The status port is output port 1, matching STATUS_OUTPUT_PORT.
			statusPort = new StatusPort(1, this, getLogger(), inSch, true, false);
			setOutputSchema(STATUS_OUTPUT_PORT, statusPort.getSchema());
		}
	}

	/**
	 * Wraps the key/value list in a tuple field named data, so in KEYVALUE mode the pairs sit at
	 * logData.data.data.
	 */
	protected Schema getKeyValueDataSchema() {
		return new Schema("", new Schema.Field[] { 
				new Schema.Field("data", 
						CompleteDataType.forList(CompleteDataType.forTuple(new Schema("",
								new Schema.Field[] { new Schema.Field("key", CompleteDataType.forString()),
										new Schema.Field("value", CompleteDataType.forString()) })))) });
	}

	/**
	 * Copies every input field unchanged except logs, where log and its logData are rebuilt; log
	 * becomes a single tuple in per-row mode and a list of tuples otherwise.
	 */
	protected Schema getDataOutputSchema(Schema inputDataSchema) throws TypecheckException {

		List<Field> fields = new ArrayList<Field>();
		// iterate through the input schema and change the data format if it exists
		for (Field field : inputDataSchema.fields()) {
			if (field.getName().equals("logs")) {
				List<Field> logsFields = new ArrayList<Field>();
				for (Field logsField : field.getSchema().fields()) {
					if (logsField.getName().equals("log")) {
						List<Field> logFields = new ArrayList<Field>();
						for (Field logField : logsField.getElementType().getSchema().fields()) {
							if (logField.getName().equals("logData"))
								switch (outputType) {
								case JSON:
									// JSON mode: data is one JSON string per row, or a list of
									// such strings.
									logFields.add(new Schema.Field("logData", CompleteDataType
											.forTuple(new Schema("", new Schema.Field[] { new Schema.Field("data",
													outputTuplePerRow ? CompleteDataType.forString()
															: CompleteDataType.forStringList()) }))));
									break;
								case KEYVALUE:
									logFields.add(new Schema.Field("logData",
											CompleteDataType
													.forTuple(new Schema("",
															new Schema.Field[] {
																	new Schema.Field("data",
																			outputTuplePerRow
																					? CompleteDataType
																							.forTuple(
																									getKeyValueDataSchema())
																					: CompleteDataType.forList(
																							CompleteDataType
																									.forTuple(
																											getKeyValueDataSchema())))
										}))));
									break;
								default:
									// SCHEMA mode: each row is a tuple of dataSchema's fields
									// under an unnamed schema, alone or in a list.
									logFields.add(new Schema.Field("logData",
											CompleteDataType
													.forTuple(new Schema("",
															new Schema.Field[] { new Schema.Field("data",
																	outputTuplePerRow ? CompleteDataType
																			.forTuple(new Schema("", dataSchema))
																			: CompleteDataType
																					.forList(CompleteDataType
																							.forTuple(new Schema(
																									"", dataSchema))))
										}))));
									break;
								}
							else
								logFields.add(logField);
						}
						logsFields.add(new Schema.Field("log",
								outputTuplePerRow ? CompleteDataType.forTuple(new Schema("", logFields))
										: CompleteDataType.forList(CompleteDataType.forTuple(new Schema("", logFields)))));
					} else
						logsFields.add(logsField);
				}
				fields.add(new Schema.Field("logs", CompleteDataType.forTuple(new Schema("", logsFields))));
			} else
				fields.add(field);
		}

		
		return new Schema("", fields);
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();
		// Swaps in a logger at the configured level before the status manager is created with it.
		logger = AdapterUtil.getLogger(this, getLogLevel());

		// Reapplies the runtime status schema to the port object created in typecheck.
		if (getEnableStatusPort() && statusPort != null)
			statusPort.setSchema(getRuntimeOutputSchema(STATUS_OUTPUT_PORT));

		logStatusManager = new LogStatusManager(logger, statusPort, false);

		// the data schema is only required for the schema output type
		fieldNames = dataSchema == null ? new HashSet<String>()
				: new HashSet<String>(Arrays.asList(dataSchema.getFieldNames()));

	}

	/**
	 * Chooses the date pattern for one tuple: the settings tuple's datetimeFormat when a settings
	 * field exists, otherwise the top-level datetimeFormat field, falling back to witsmlDateFormat
	 * when the chosen value is null or empty.
	 */
	private String getCurrentDateTimeFormat(Tuple tuple) throws StreamBaseException {
		String datetimeFormat = getWitsmlDateFormat();
		if (settingsField != null && datetimeFormatField != null) {
			Tuple settingsTuple = tuple.isNull(settingsField) ? null : tuple.getTuple(settingsField);
			if (settingsTuple != null) {
				String tupleFormat = settingsTuple.isNull(datetimeFormatField) ? ""
						: settingsTuple.getString(datetimeFormatField);
				if (!Util.isEmpty(tupleFormat))
					datetimeFormat = tupleFormat;
			}

		} else if (datetimeFormatField != null) {
			String tupleFormat = tuple.isNull(datetimeFormatField) ? "" : tuple.getString(datetimeFormatField);
			if (!Util.isEmpty(tupleFormat))
				datetimeFormat = tupleFormat;
		}
		return datetimeFormat;
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		try {
			// The formatter is a field shared with parseStringAsTimestamp and
			// processMicrosecondAndISOTimeZone, so it must be rebuilt before any row of this tuple
			// is parsed.
			simpleDateFormat = new SimpleDateFormat(getCurrentDateTimeFormat(tuple));

			// This is a per-tuple copy, and conversion removes names only from a per-row copy of
			// it, so the set built in init is unchanged for later tuples.
			HashSet<String> checkFieldNames = new HashSet<String>(fieldNames);
			Tuple outputTuple = getRuntimeOutputSchema(DATA_OUTPUT_PORT).createTuple();
			Field fieldLogs = null;
			// Null input fields are left unset; logs is held back to be rebuilt because its shape
			// differs on output.
			for (Field field : tuple.getSchema().fields()) {
				if (tuple.isNull(field))
					continue;
				else if (field.getName().equals("logs"))
					fieldLogs = field;
				else
					outputTuple.setField(field.getName(), tuple.getField(field));
			}

			if (fieldLogs != null) {
				Tuple logsTuple = tuple.getTuple(fieldLogs);
				Field outputLogsField = getRuntimeOutputSchema(DATA_OUTPUT_PORT).getField("logs");
				Field outputLogField = outputLogsField.getSchema().getField("log");
				// logData sits inside a tuple in per-row mode and inside the list element tuple
				// otherwise, matching getDataOutputSchema.
				Field outputLogDataField = outputTuplePerRow
						? outputLogField.getSchema().getField("logData")
						: outputLogField.getElementType().getSchema().getField("logData");
				Field outputDataField = outputLogDataField.getSchema().getField("data");
				Tuple outputLogsTuple = outputLogsField.getSchema().createTuple();

				Field fieldLog = null;
				for (Field logsField : fieldLogs.getSchema().fields()) {
					if (logsTuple.isNull(logsField))
						continue;
					else if (logsField.getName().equals("log"))
						fieldLog = logsField;
					else
						outputLogsTuple.setField(logsField.getName(), logsTuple.getField(logsField));
				}

				if (fieldLog != null) {
					List<?> logData = logsTuple.getList(fieldLog);
					List<Tuple> outLogData = new ArrayList<Tuple>();
					for (Object logTupleDataObject : logData) {
						if (logTupleDataObject == null)
							continue;
						Tuple logTuple = (Tuple) logTupleDataObject;
						Tuple outputLogTuple = outputTuplePerRow ? outputLogField.getSchema().createTuple()
								: outputLogField.getElementType().getSchema().createTuple();
						// Sorting puts curves in column order so index y of a split data row lines
						// up with logCurveInfo.get(y).
						List<Object> logCurveInfo = getSortedLogCurveInfo(logTuple);
						Field fieldLogData = null;
						// The output log carries the sorted logCurveInfo rather than the input
						// order; logData is held back for conversion.
						for (Field logField : logTuple.getSchema().fields()) {
							if (logTuple.isNull(logField))
								continue;
							else if (logField.getName().equals("logCurveInfo"))
								outputLogTuple.setList(logField.getName(), logCurveInfo);
							else if (logField.getName().equals("logData"))
								fieldLogData = logField;
							else if (!logTuple.isNull(logField))
								outputLogTuple.setField(logField.getName(), logTuple.getField(logField));
						}
						// In per-row mode the logs and top-level tuples are passed so
						// convertLogDataField can send each row; otherwise nulls are passed and
						// the filled outputLogTuple is collected below.
						convertLogDataField(fieldLogData, logTuple, outputLogDataField, outputDataField, logCurveInfo,
								checkFieldNames, outputLogTuple, outputTuplePerRow ? outputLogsTuple : null,
								outputTuplePerRow ? outputTuple : null);

						// Only list mode collects log tuples; per-row mode has already sent them.
						if (!outputTuplePerRow)
							outLogData.add(outputLogTuple);
					}
					if (!outputTuplePerRow)
						outputLogsTuple.setList(outputLogField, outLogData);
				}

				if (!outputTuplePerRow)
					outputTuple.setField(fieldLogs.getName(), outputLogsTuple);
			}

			// In per-row mode all sending happens inside convertLogDataField, so nothing is sent
			// here and an input with no data rows produces no output.
			if (!outputTuplePerRow)
				sendOutput(DATA_OUTPUT_PORT, outputTuple);

		} catch (Exception e) {
			// Any failure stops the rest of this input tuple and is reported instead of thrown;
			// rows already sent in per-row mode stay sent.
			if (getIncludeInputSchemaInStatus())
				getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Convert", "",
						"Error converting data to tuple: " + e.getMessage(), tuple);
			else
				getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Convert", "",
						"Error converting data to tuple: " + e.getMessage());
		}
	}

	protected void convertLogDataField(Field fieldLogData, Tuple logTuple, Field outputLogDataField,
			Field outputDataField, List<Object> logCurveInfo, HashSet<String> checkFieldNames, Tuple outputLogTuple,
			Tuple outputLogsTuple, Tuple outputTuple) throws ParseException, StreamBaseException {

		// A log without logData gets no logData field on output.
		if (fieldLogData == null)
			return;

		Tuple logDataTuple = logTuple.getTuple(fieldLogData);
		Tuple outputLogDataTuple = outputLogDataField.getSchema().createTuple();
		// check to see there is any data
		if (!logDataTuple.isNull("data")) {
			List<?> data = logDataTuple.getList("data");
			List<Tuple> outData = new ArrayList<Tuple>();
			List<String> outJSONData = new ArrayList<String>();
			for (Object dataRowObject : data) {

				// The same logData tuple is reused for every row in per-row mode, so it is cleared
				// before each one.
				if (outputTuplePerRow)
					outputLogDataTuple.clear();

				if (dataRowObject == null)
					continue;
				String dataRow = (String) dataRowObject;
				Tuple outputDataTuple = outputType == OutputTypeEnum.JSON ? null
						: (outputTuplePerRow ? outputDataField.getSchema().createTuple()
								: outputDataField.getElementType().getSchema().createTuple());
				String outputJSONString = null;
				// String.split drops trailing empty strings, so a row such as 1200.5,, yields one
				// value and the later curves count as absent from that row.
				String[] values = dataRow.split(",");
				// Each row starts from all schema field names, so a field found in an earlier row
				// still takes the missing data value in a row that lacks it.
				HashSet<String> rowFieldNames = new HashSet<String>(checkFieldNames);
				List<Tuple> dataTuples = (outputType == OutputTypeEnum.KEYVALUE) ? new ArrayList<Tuple>() : null;
				JSONObject json = (outputType == OutputTypeEnum.JSON) ? new JSONObject() : null;
				// Example: sorted curves DEPTH, ROP, WOB, a mapping ROP to rop, an empty
				// missingDataValue and the row 1200.5,,30. y=0 gives DEPTH 1200.5, y=1 is empty
				// and skipped, y=2 gives WOB 30; values past the last curve are ignored.
				for (int y = 0; y < values.length; y++) {
					if (logCurveInfo.size() > y) {
						String value = Util.isEmpty(values[y]) ? missingDataValue : values[y];
						if (!Util.isEmpty(value)) {
							Tuple logCurveInfoTuple = (Tuple) logCurveInfo.get(y);
							String logCurveMnemonic = logCurveInfoTuple.getString("mnemonic");
							String mnemonic = dataMap.containsKey(logCurveMnemonic) ? dataMap.get(logCurveMnemonic)
									: logCurveMnemonic;
							switch (outputType) {
							case JSON:
								// Values are stored as JSON strings, not numbers.
								json.put(mnemonic, value);
								break;
							case KEYVALUE:
								// This local dataSchema shadows the field, which is why the
								// missing-value step below reads this.dataSchema.
								Schema dataSchema = outputDataTuple.getSchema().getField("data").getElementType()
										.getSchema();
								Tuple keyValueTuple = dataSchema.createTuple();
								keyValueTuple.setString("key", mnemonic);
								keyValueTuple.setString("value", value);
								dataTuples.add(keyValueTuple);
								break;
							default:
								Schema schema = outputDataTuple.getSchema();
								// In SCHEMA mode, mnemonics that are not in dataSchema are
								// dropped. They are still removed from rowFieldNames.
								if (schema.hasField(mnemonic)) {
									// Timestamp fields are parsed with this tuple's date pattern;
									// other types receive the raw string through setField.
									if (schema.getField(mnemonic).getDataType() == DataType.TIMESTAMP)
										outputDataTuple.setTimestamp(mnemonic, parseStringAsTimestamp(value));
									else
										outputDataTuple.setField(mnemonic, value);
								}
								rowFieldNames.remove(mnemonic);
								break;
							}
						}
					}

				}
				// PrettyFormat makes each JSON string span several indented lines.
				if (outputType == OutputTypeEnum.KEYVALUE)
					outputDataTuple.setList("data", dataTuples);
				else if (outputType == OutputTypeEnum.JSON)
					outputJSONString = JSON.toJSONString(json, SerializerFeature.PrettyFormat);

				// assign the missing data value to schema fields not found in the data
				if (outputType == OutputTypeEnum.SCHEMA && missingFieldAssignedMissingDataValue)
					for (String checkFieldName : rowFieldNames)
						if (this.dataSchema.getField(checkFieldName).getDataType() == DataType.TIMESTAMP) {
							// An empty missingDataValue cannot be parsed as a timestamp, so such
							// fields are left unset instead.
							if (!Util.isEmpty(missingDataValue))
								outputDataTuple.setTimestamp(checkFieldName, parseStringAsTimestamp(missingDataValue));
						} else
							outputDataTuple.setField(checkFieldName, missingDataValue);

				if (outputTuplePerRow) {

					if (outputType == OutputTypeEnum.JSON)
						outputLogDataTuple.setString("data", outputJSONString);
					else
						outputLogDataTuple.setTuple("data", outputDataTuple);
					// Each row send reuses the same log, logs and top-level tuples, overwriting
					// only the fields set here.
					outputLogTuple.setTuple(fieldLogData.getName(), outputLogDataTuple);
					outputLogsTuple.setTuple("log", outputLogTuple);
					outputTuple.setField("logs", outputLogsTuple);
					sendOutput(DATA_OUTPUT_PORT, outputTuple);
				} else {
					if (outputType == OutputTypeEnum.JSON)
						outJSONData.add(outputJSONString);
					else
						outData.add(outputDataTuple);
				}
			}
			if (!outputTuplePerRow) {
				if (outputType == OutputTypeEnum.JSON)
					outputLogDataTuple.setList("data", outJSONData);
				else
					outputLogDataTuple.setList("data", outData);
			}
		}
		// In list mode logData is attached even when data was null, giving a logData tuple without
		// data.
		if (!outputTuplePerRow)
			outputLogTuple.setTuple(fieldLogData.getName(), outputLogDataTuple);
	}

	/**
	 * Mnemonic to type and description, gathered only when trace logging is on; as a field it
	 * keeps entries from earlier logs and tuples, ordered by mnemonic.
	 */
	private Map<String, List<String>> traceMnemonic = new TreeMap<String, List<String>>();

	protected List<Object> getSortedLogCurveInfo(Tuple logTuple) throws NullValueException, TupleException {
		// Sorted on a new list so the input tuple's list keeps its order.
		List<Object> logCurveInfo = new ArrayList<Object>(logTuple.getList("logCurveInfo"));
		final List<String> mnemonicList = new ArrayList<String>();

		if (logTuple.getSchema().hasField("logData")
				&& logTuple.getSchema().getField("logData").getSchema().hasField("mnemonicList")) {
			// mnemonicList is a comma-separated header naming each data column in order.
			String mnemonicListCSV = logTuple.getTuple("logData").getString("mnemonicList");
			mnemonicList.addAll(Arrays.asList(mnemonicListCSV.split(",")));
		}

		logCurveInfo.sort(new Comparator<Object>() {
			@Override
			public int compare(Object logCurveInfoObject1, Object logCurveInfoObject2) {
				Tuple logCurveInfoTuple1 = (Tuple) logCurveInfoObject1;
				Tuple logCurveInfoTuple2 = (Tuple) logCurveInfoObject2;

				int colIndex1 = -1;
				int colIndex2 = -1;
				try {

					// Example: mnemonicList DEPTH,ROP,WOB and curves in order WOB, DEPTH, ROP get
					// indexes 2, 0, 1 and sort to DEPTH, ROP, WOB. A mnemonic missing from the
					// list gets -1 and sorts first.
					if (mnemonicList.size() > 0) {
						colIndex1 = mnemonicList.indexOf(logCurveInfoTuple1.getString("mnemonic"));
						colIndex2 = mnemonicList.indexOf(logCurveInfoTuple2.getString("mnemonic"));
					} else {
						colIndex1 = logCurveInfoTuple1.getInt("columnIndex");
						colIndex2 = logCurveInfoTuple2.getInt("columnIndex");
					}

				} catch (TupleException e) {
					// hopefully this will never occur
				}
				// sort in ascending order
				if (colIndex1 > colIndex2)
					return 1;
				else if (colIndex1 < colIndex2)
					return -1;
				else
					return 0;
			}
		});

		if (logger.isTraceEnabled()) {
			for (Object logCurveInfoObject : logCurveInfo) {
				Tuple logCurveInfoTuple = (Tuple) logCurveInfoObject;
				String mnemonic = logCurveInfoTuple.getString("mnemonic");
				if (logCurveInfoTuple.getSchema().hasField("typeLogData")) {
					String dataType = logCurveInfoTuple.getString("typeLogData");
					String curveDescription = (logCurveInfoTuple.getSchema().hasField("curveDescription")
							&& !logCurveInfoTuple.isNull("curveDescription"))
									? logCurveInfoTuple.getString("curveDescription")
									: "";
					// The WITSML type name date time is shown as timestamp.
					if (dataType.equals("date time"))
						dataType = "timestamp";
					traceMnemonic.put(mnemonic, Arrays.asList(dataType, curveDescription));
				}
			}
			if(traceMnemonic.size() > 0) {
			// The trace output is a schema-like XML fragment with one field element per mnemonic
			// carrying its type and description.
			StringBuilder sb = new StringBuilder("<schema name=\"LogDataSchema\">");
			for(Entry<String,List<String>> entry : traceMnemonic.entrySet())
				sb.append("<field name=\"" + entry.getKey() + "\" type=\"" + entry.getValue().get(0) + "\" description=\"" + entry.getValue().get(1)+ "\"/>");
			sb.append("</schema>");
			logger.trace(sb.toString());
			}
		}

		return logCurveInfo;
	}

	private Timestamp parseStringAsTimestamp(String value) throws ParseException {

		try {
			// The value is normalised first, then parsed with the formatter built for the current
			// tuple.
			return new Timestamp(simpleDateFormat.parse(processMicrosecondAndISOTimeZone(value)));
		} catch (ParseException e) {
			// The rethrown exception names the value and pattern, keeps the error offset and
			// chains the original cause.
			ParseException p = new ParseException(
					String.format("Error parsing timestamp string '%s' using date/time format '%s': %s", value,
							simpleDateFormat.toPattern(), e.getMessage()),
					e.getErrorOffset());
			p.initCause(e);
			throw p;
		}
	}

	// Fractional seconds with six or seven digits are reduced to milliseconds before parsing.
	Pattern patternMicroSecond = Pattern.compile("(\\.[0-9][0-9][0-9][0-9][0-9][0-9]?[0-9])");
	/**
	 * Fractional seconds are cut to milliseconds and a trailing UTC designator becomes a numeric
	 * offset, so the configured pattern needs only millisecond precision and, unless it uses an
	 * ISO 8601 zone (X), must accept "+0000".
	 * Only the first fractional match is rewritten.
	 */
	private String processMicrosecondAndISOTimeZone(String value) {
		Matcher matcher = patternMicroSecond.matcher(value);
		if (matcher.find()) {
			// The substring drops the leading dot and keeps the first six digits before dividing by
			// 1000. For example, ".1234567" keeps "123456", which gives 123 and the text ".123".
			int microseconds = Integer.parseInt(matcher.group().substring(1, 7));
			// Integer division truncates, so 123999 microseconds become 123 milliseconds.
			int milliseconds = microseconds / 1000;
			value = matcher.replaceFirst("." + milliseconds);
		}
		// Replace a trailing Z with an explicit +0000 offset, unless the pattern uses an ISO zone (X)
		if(value.endsWith("Z") && simpleDateFormat.toPattern().indexOf('X') < 0)
			value = value.substring(0,value.length() - 1) + "+0000";
		return value;
	}

	public OutputTypeEnum getOutputType() {
		return outputType;
	}

	public void setOutputType(OutputTypeEnum outputType) {
		// Changes the output schema built in typecheck and which conversion branch runs.
		this.outputType = outputType;
	}

	public boolean getOutputTuplePerRow() {
		return outputTuplePerRow;
	}

	public void setOutputTuplePerRow(boolean outputTuplePerRow) {
		// Also decides whether processTuple or convertLogDataField sends output.
		this.outputTuplePerRow = outputTuplePerRow;
	}

	public Schema getDataSchema() {
		return dataSchema;
	}

	public void setDataSchema(Schema dataSchema) {
		this.dataSchema = dataSchema;
	}

	/**
	 * The data schema property is offered only in SCHEMA mode, the only mode that builds rows from
	 * it.
	 */
	public boolean shouldEnableDataSchema() {
		return outputType == OutputTypeEnum.SCHEMA;
	}

	public String[][] getDataMapping() {
		return dataMapping;
	}

	public void setDataMapping(String[][] dataMapping) {
		// Each row is a source mnemonic and a target name; typecheck rejects empty cells and
		// repeated source values.
		this.dataMapping = dataMapping;
	}

	public String getMissingDataValue() {
		return missingDataValue;
	}

	public void setMissingDataValue(String missingDataValue) {
		this.missingDataValue = missingDataValue;
	}

	public boolean shouldEnableMissingDataValue() {
		return outputType == OutputTypeEnum.SCHEMA;
	}

	public boolean getMissingFieldAssignedMissingDataValue() {
		return missingFieldAssignedMissingDataValue;
	}

	public void setMissingFieldAssignedMissingDataValue(boolean missingFieldAssignedMissingDataValue) {
		this.missingFieldAssignedMissingDataValue = missingFieldAssignedMissingDataValue;
	}

	public boolean shouldEnableMissingFieldAssignedMissingDataValue() {
		return outputType == OutputTypeEnum.SCHEMA;
	}

	public String getWitsmlDateFormat() {
		return witsmlDateFormat;
	}

	public void setWitsmlDateFormat(String witsmlDateFormat) {
		// Default pattern only; processTuple replaces the formatter per tuple from any
		// datetimeFormat input field.
		this.witsmlDateFormat = witsmlDateFormat;
	}

	/**
	 * Timestamps are parsed only in SCHEMA mode, so the pattern is offered only there.
	 */
	public boolean shouldEnableWitsmlDateFormat() {
		return outputType == OutputTypeEnum.SCHEMA;
	}

	public boolean getEnableStatusPort() {
		return enableStatusPort;
	}

	public void setEnableStatusPort(boolean enableStatusPort) {
		// Read by getPortCounts and typecheck, so it must be set before typecheck runs.
		this.enableStatusPort = enableStatusPort;
	}

	public boolean getIncludeInputSchemaInStatus() {
		return includeInputSchemaInStatus;
	}

	public void setIncludeInputSchemaInStatus(boolean includeInputSchemaInStatus) {
		this.includeInputSchemaInStatus = includeInputSchemaInStatus;
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(LogLevel level) {
		// Read in init to build the logger.
		this.logLevel = level;
	}

	public LogStatusManager getLogStatusManager() {
		// Null until init runs.
		return logStatusManager;
	}

}
