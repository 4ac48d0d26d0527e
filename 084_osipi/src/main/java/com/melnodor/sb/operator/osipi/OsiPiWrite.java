/*
 * Output adapter operator, built on OsiPiBaseServer, that reports its display names and the
 * adapter class name and defines the tuple layouts for writing tag values. createDataPortSchema
 * builds a default data input schema in which each tuple carries a list of tags, each with a name,
 * insert flag, timestamp, string value, value type and an optional list of key/value attributes.
 * typecheckDataInputSchema first sets output port 0 to an overall boolean result plus a list of
 * per-tag result tuples, adding a copy of the input tuple when piPassthrough is set. It then
 * checks the actual schema on input port 1 against the tag layout and throws TypecheckException on
 * any mismatch.
 */
package com.melnodor.sb.operator.osipi;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.List;

public class OsiPiWrite extends OsiPiBaseServer {

	private static final String OPERATOR_SHORT_NAME = "OSI PI Write";
	private static final String OPERATOR_NAME = "TIBCO StreamBase Output Adapter for OSIsoft PI Write Operations";
	/**
	 * Adapter class name returned by getOsiPiClassName.
	 */
	private static final String OSIPI_CLASS_NAME = "OsiPiAdapter.OSIPIWriteAdapter";

	/**
	 * Field names and descriptions inside each tag tuple, used both to build the default schema
	 * and to check the real one during typecheck.
	 */
	private static final String FLD_DATAIN_TAGS = "tags";
	private static final String FLDDESC_DATAIN_TAGS = "List of tags to write";
	private static final String FLD_DATAIN_TAGNAME = "tagName";
	private static final String FLDDESC_DATAIN_TAGNAME = "Name of the tag";
	private static final String FLD_DATAIN_INSERT = "insert";
	private static final String FLDDESC_DATAIN_INSERT = "If the tag is missing the flag will determine if it is created or ignored, if true it will be created.";
	private static final String FLD_DATAIN_TS = "timestamp";
	private static final String FLDDESC_DATAIN_TS = "Timestamp for the tag's value";
	private static final String FLD_DATAIN_VAL = "value";
	private static final String FLDDESC_DATAIN_VAL = "Tag's value";
	private static final String FLD_DATAIN_VALTYPE = "valType";
	private static final String FLDDESC_DATAIN_VALTYPE = "Tag's value type. Valid values include: string, bool, int32, int64, single, double, timestamp";
	private static final String FLD_DATAIN_ATTRIBUTES = "attributes";
	private static final String FLDDESC_DATAIN_ATTRIBUTES = "The attributes to set during insert or update";
	private static final String FLD_DATAIN_ATTRIBUTE_KEY = "key";
	private static final String FLDDESC_DATAIN_ATTRIBUTE_KEY = "The attribute key from the PICommonPointAttributes list";
	/**
	 * Shares the name "value" with the tag value field, but sits in the nested attribute tuple, so
	 * the two never meet in one schema.
	 */
	private static final String FLD_DATAIN_ATTRIBUTE_VALUE = "value";
	private static final String FLDDESC_DATAIN_ATTRIBUTE_VALUE = "The attribute value";

	/**
	 * Output field names: overallResult and results at the top level, the rest inside each per-tag
	 * result tuple.
	 */
	private static final String FLD_DATAOUT_OVERALLRES = "overallResult";

	private static final String FLD_DATAOUT_RESULTS = "results";
	private static final String FLD_DATAOUT_NAME = "name";

	private static final String FLD_DATAOUT_RES = "result";
	private static final String FLD_DATAOUT_VAL = "value";
	private static final String FLD_DATAOUT_VALTYPE = "valType";
	private static final String FLD_DATAOUT_TS = "timestamp";
	private static final String FLD_DATAOUT_REASON = "reason";
	private static final String FLD_DATAOUT_PASSTHROUGH = "passthrough";

	/**
	 * Returns OSI PI Write
	 */
	@Override
	public String getOsiPiShortDisplayName() {
		return OPERATOR_SHORT_NAME;
	}

	/**
	 * Returns TIBCO StreamBase Output Adapter for OSIsoft PI Write Operations
	 */
	@Override
	public String getOsiPiDisplayName() {
		return OPERATOR_NAME;
	}

	/**
	 * Returns Class name
	 */
	@Override
	public String getOsiPiClassName() {
		return OSIPI_CLASS_NAME;
	}

	/**
	 * Returns Schema for data port
	 */
	@Override
	protected Schema createDataPortSchema(String streamName) {
		// Both null and empty names give an empty prefix, so the check only avoids a "null"
		// prefix; for example "Foo" gives "FooDataWriteSchema" and null gives "DataWriteSchema".
		String streamNameUC = "";
		if ((streamName != null) && (streamName.length() > 0))
			streamNameUC = streamName;

		// The only top-level field is tags, a list of unnamed tuples whose attributes field is
		// itself a list of unnamed key/value tuples.
		Schema dataIn = new Schema(streamNameUC + "DataWriteSchema",
				new Schema.Field(FLD_DATAIN_TAGS,
						FLDDESC_DATAIN_TAGS, CompleteDataType
								.forList(CompleteDataType.forTuple(new Schema(
										null, new Schema.Field[] {
												new Schema.Field(
														FLD_DATAIN_TAGNAME,
														FLDDESC_DATAIN_TAGNAME,
														CompleteDataType
																.forString()),

												new Schema.Field(
														FLD_DATAIN_INSERT,
														FLDDESC_DATAIN_INSERT,
														CompleteDataType
																.forBoolean()),

												new Schema.Field(
														FLD_DATAIN_TS,
														FLDDESC_DATAIN_TS,
														CompleteDataType
																.forTimestamp()),
												new Schema.Field(
														FLD_DATAIN_VAL,
														FLDDESC_DATAIN_VAL,
														CompleteDataType
																.forString()),
												new Schema.Field(
														FLD_DATAIN_VALTYPE,
														FLDDESC_DATAIN_VALTYPE,
														CompleteDataType
																.forString()),
												new Schema.Field(
														FLD_DATAIN_ATTRIBUTES,
														FLDDESC_DATAIN_ATTRIBUTES,
														CompleteDataType
																.forList(CompleteDataType.forTuple(new Schema(
																		null, new Schema.Field[] {
																				new Schema.Field(
																						FLD_DATAIN_ATTRIBUTE_KEY,
																						FLDDESC_DATAIN_ATTRIBUTE_KEY,
																						CompleteDataType.forString()),
																				new Schema.Field(
																						FLD_DATAIN_ATTRIBUTE_VALUE,
																						FLDDESC_DATAIN_ATTRIBUTE_VALUE,
																						CompleteDataType.forString()) })))) })))));

		return dataIn;
	}

	/**
	 * Fills in the schema for the data output port
	 */
	@Override
	protected void typecheckDataInputSchema() throws TypecheckException {
		// The data stream arrives on input port 1, and its full schema is reused for the
		// passthrough field below.
		Schema dataIn = getInputSchema(1);
		Schema tagsSchema;
		Schema dataOutSchema;
		Schema.Field field;

		////////////////////////////////////////////////////////
		// Output schema
		////////////////////////////////////////////////////////

		dataOutSchema = new Schema(
				null,
				new Schema.Field(FLD_DATAOUT_NAME,
						CompleteDataType.forString()),

				new Schema.Field(FLD_DATAOUT_RES, CompleteDataType
						.forBoolean()),

				new Schema.Field(FLD_DATAOUT_VAL, CompleteDataType
						.forString()),

				new Schema.Field(FLD_DATAOUT_VALTYPE,
						CompleteDataType.forString()),

				new Schema.Field(FLD_DATAOUT_TS, CompleteDataType
						.forTimestamp()),

				new Schema.Field(FLD_DATAOUT_REASON,
						CompleteDataType.forString()));

		// overallResult comes first, then results, a list with one tuple per tag laid out by
		// dataOutSchema.
		List<Schema.Field> dataOutFields = new ArrayList<Schema.Field>();
		dataOutFields.add(new Schema.Field(FLD_DATAOUT_OVERALLRES,
				CompleteDataType.forBoolean()));

		dataOutFields.add(new Schema.Field(FLD_DATAOUT_RESULTS,
				CompleteDataType.forList(CompleteDataType
						.forTuple(dataOutSchema))));

		// piPassthrough comes from the base class; when it is false the output has only the two
		// fields.
		if (piPassthrough) {
			dataOutFields.add(new Schema.Field(FLD_DATAOUT_PASSTHROUGH,
					CompleteDataType.forTuple(dataIn)));
		}

		// The output schema is set before any input check, so it is already set even when a check
		// below throws.
		setOutputSchema(0,
				new Schema(null, dataOutFields));

		///////////////////////////////////////////
		// Input schema check
		///////////////////////////////////////////

		// Tags must exist
		field = AdapterUtil.findFieldIgnoreCase(dataIn, FLD_DATAIN_TAGS);
		// This lookup ignores case, so a field named "Tags" also passes.
		if (field == null) {
			throw new TypecheckException(String.format(
					"Data input schema must have a field called '%s' of type LIST<TUPLE>",
					FLD_DATAIN_TAGS
							));
		}

		// Because of the short-circuit, getElementType is only read once the field is known to be
		// a list.
		if (!field.getDataType().equals(DataType.LIST)
				|| !field.getCompleteDataType().getElementType().getDataType()
						.equals(DataType.TUPLE))

		{
			throw new TypecheckException(
					String.format("Data input schema: expected field '%s' to be of type list(tuple) (currently of type "
							+ "%s)",
							FLD_DATAIN_TAGS,
							field.getCompleteDataType().toString()));
		}

		// Extract tag schema, we ensure the fields we need for the adapter to
		// run
		tagsSchema = field.getCompleteDataType().getElementType().getSchema();
		// Each tag tuple is checked for tagName, value and valType as strings and timestamp as a
		// timestamp; insert and attributes are optional and checked below.
		AdapterUtil.ensureFieldExists(tagsSchema,
				DataType.STRING, FLD_DATAIN_TAGNAME);
		AdapterUtil.ensureFieldExists(tagsSchema,
				DataType.STRING, FLD_DATAIN_VAL);
		AdapterUtil.ensureFieldExists(tagsSchema,
				DataType.STRING, FLD_DATAIN_VALTYPE);
		AdapterUtil.ensureFieldExists(tagsSchema,
				DataType.TIMESTAMP, FLD_DATAIN_TS);
		try {
			// insert may be missing, but if present it must be boolean.
			if (tagsSchema.hasField(FLD_DATAIN_INSERT)) {
				Schema.Field insertField = tagsSchema
						.getField(FLD_DATAIN_INSERT);
				if (!insertField.getDataType().equals(DataType.BOOL)) {
					throw new TypecheckException(
							"If the field "
									+ FLD_DATAIN_INSERT
									+ " is present if must be of type "
									+ DataType.BOOL);
				}
			}
			if (tagsSchema.hasField(FLD_DATAIN_ATTRIBUTES)) {
				// One message covers every way the attributes field can be wrong.
				String attribError = "If the field "
						+ FLD_DATAIN_ATTRIBUTES
						+ " is present if must be of type "
						+ DataType.LIST
						+ " and contains a "
						+ DataType.TUPLE
						+ " of "
						+ FLD_DATAIN_ATTRIBUTE_KEY
						+ " as "
						+ DataType.STRING
						+ " and "
						+ FLD_DATAIN_ATTRIBUTE_VALUE
						+ " as "
						+ DataType.STRING;

				Schema.Field attribListField = tagsSchema
						.getField(FLD_DATAIN_ATTRIBUTES);
				// The element type is read only after the field is confirmed to be a list, again
				// through the short-circuit.
				if (!attribListField.getDataType().equals(DataType.LIST)
						|| !attribListField.getElementType().getDataType()
								.equals(DataType.TUPLE)) {
					throw new TypecheckException(attribError);
				}

				Schema attribTupleSchema = attribListField.getElementType()
						.getSchema();

				// hasField is tested for both keys before getField, so getField is never called
				// for a missing attribute field; both fields must be strings.
				if (!attribTupleSchema.hasField(FLD_DATAIN_ATTRIBUTE_KEY)
						|| !attribTupleSchema
								.hasField(FLD_DATAIN_ATTRIBUTE_VALUE)
						|| !attribTupleSchema.getField(FLD_DATAIN_ATTRIBUTE_KEY)
								.getDataType().equals(DataType.STRING)
						|| !attribTupleSchema
								.getField(FLD_DATAIN_ATTRIBUTE_VALUE)
								.getDataType().equals(DataType.STRING)) {
					throw new TypecheckException(attribError);

				}
			}
		} catch (TupleException e) {
			// TupleException from the schema lookups is wrapped so callers only see
			// TypecheckException.
			throw new TypecheckException(e);
		}

	}

}
