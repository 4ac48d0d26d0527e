/*
 * Describes an attribute-search operator to its base class. It supplies its display names and a
 * class name string through three overrides. createDataPortSchema offers a default 16-field query
 * schema for the data port. typecheckDataInputSchema checks an incoming schema against those same
 * 16 names and types, then builds the output schema on port 0 from 18 result fields, the last
 * being a list of child records. When the inherited piPassthrough flag is set, the output also
 * carries the whole input tuple.
 */
package com.melnodor.sb.operator.osipi;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;

public class OsiPiAttributes extends OsiPiBase {
	/**
	 * The constants hold the operator names, the class name reported to the base, each input field
	 * name paired with its help text (FLD_DATAIN_*), and the output field names (FLD_DATAOUT_*).
	 * Input and output both use the name "timestamp", as FLD_DATAIN_TIMESTAMP and FLD_DATAOUT_TS.
	 */
	private static final String
	OPERATOR_SHORT_NAME  = "OSI PI Attributes",
	OPERATOR_NAME        = "TIBCO StreamBase Adapter for OSIsoft PI Attributes",
	OSIPI_CLASS_NAME = "OsiPiAdapter.OSIPIAttributesAdapter",

	FLD_DATAIN_FIND_DATABASE                  = "databaseName",
	FLD_DATAIN_FIND_DATABASE_DESC             = "The database to use with this search, if blank the default database is used",
	FLD_DATAIN_TIMESTAMP                      = "timestamp",
	FLD_DATAIN_TIMESTAMP_DESC                 = "The time index to use in queries",
	FLD_DATAIN_FIND_ATTRIBUTES_SEARCH_ROOT = "searchRoot",
	FLD_DATAIN_FIND_ATTRIBUTES_SEARCH_ROOT_DESC  = "The root object to start the search relative to the current database. If null, then the search starts at the AFDatabase",
	FLD_DATAIN_FIND_ATTRIBUTES_NAME_FILTER = "nameFilter",
	FLD_DATAIN_FIND_ATTRIBUTES_NAME_FILTER_DESC  = "The element name filter string used for finding objects",
	FLD_DATAIN_FIND_ATTRIBUTES_DESCRIPTION_FILTER = "descriptionFilter",
	FLD_DATAIN_FIND_ATTRIBUTES_DESCRIPTION_FILTER_DESC  = "The element description filter string used for finding objects",
	FLD_DATAIN_FIND_ATTRIBUTES_ELEMENT_CATEGORY = "elemCategory",
	FLD_DATAIN_FIND_ATTRIBUTES_ELEMENT_CATEGORY_DESC  = "Specify that the owner of the returned elements must have this category",
	FLD_DATAIN_FIND_ATTRIBUTES_ELEMENT_TEMPLATE = "elemTemplate",
	FLD_DATAIN_FIND_ATTRIBUTES_ELEMENT_TEMPLATE_DESC  = "Specify that returned elements must have this template or a template derived from this template",
	FLD_DATAIN_FIND_ATTRIBUTES_ELEMENT_TYPE = "elemType",
	FLD_DATAIN_FIND_ATTRIBUTES_ELEMENT_TYPE_DESC  = "Specify that returned elements must have this Type (None, Other, Node, Measurement, Flow, Transfer, Boundary, PIPoint, Any) Default is Any",
	FLD_DATAIN_FIND_ATTRIBUTES_ATTR_NAME_FILTER = "attrNameFilter",
	FLD_DATAIN_FIND_ATTRIBUTES_ATTR_NAME_FILTER_DESC  = "The attribute name filter string used for finding objects",
	FLD_DATAIN_FIND_ATTRIBUTES_ATTR_DESCRIPTION_FILTER = "attrDescriptionFilter",
	FLD_DATAIN_FIND_ATTRIBUTES_ATTR_DESCRIPTION_FILTER_DESC  = "The attribute description filter string used for finding objects",
	FLD_DATAIN_FIND_ATTRIBUTES_ATTR_CATEGORY = "attrCategory",
	FLD_DATAIN_FIND_ATTRIBUTES_ATTR_CATEGORY_DESC  = "Specify that returned attributes must have this category",
	FLD_DATAIN_FIND_ATTRIBUTES_ATTR_TYPE = "attrType",
	FLD_DATAIN_FIND_ATTRIBUTES_ATTR_TYPE_DESC  = "Specify that returned attributes must have this Type (Boolean, Byte, Char, DateTime, DBNull, Decimal, Double, Empty, Int16, Int32, Int64, Object, SByte, single, String, UInt16, UInt32, UInt64) Default is Empty which ignores this filter",
	FLD_DATAIN_FIND_ATTRIBUTES_SEARCH_FULL_HIERARCHY = "searchFullHierarchy",
	FLD_DATAIN_FIND_ATTRIBUTES_SEARCH_FULL_HIERARCHY_DESC  = "Specifies if the search should include objects nested further than the immediate children of the searchRoot Default is true",
	FLD_DATAIN_FIND_ATTRIBUTES_SORT_FIELD = "sortField",
	FLD_DATAIN_FIND_ATTRIBUTES_SORT_FIELD_DESC  = "The field or property of the object used to sort the returned collection (ID, Name, Type, StartTime, EndTime) Default is Name",
	FLD_DATAIN_FIND_ATTRIBUTES_SORT_ORDER = "sortOrder",
	FLD_DATAIN_FIND_ATTRIBUTES_SORT_ORDER_DESC  = "The order that the returned collection is sorted (Ascending or Descending) Default is Ascending",
	FLD_DATAIN_FIND_ATTRIBUTES_MAX_COUNT = "maxCount",
	FLD_DATAIN_FIND_ATTRIBUTES_MAX_COUNT_DESC  = "The maximum number of objects to be returned",

	FLD_DATAOUT_ATTNAME = "attributeName",
	FLD_DATAOUT_ATTID = "attributeID",
	FLD_DATAOUT_VAL = "value",
	FLD_DATAOUT_VALTYPE = "valueType",
	FLD_DATAOUT_ELEMNAME = "elementName",
	FLD_DATAOUT_ELEMEID = "elementID",
	FLD_DATAOUT_ELEMEPATH = "elementPath",
	FLD_DATAOUT_ELEMECATEGORIES = "elementCategories",
	FLD_DATAOUT_PARENTNAME = "parentAttributeName",
	FLD_DATAOUT_PARENTID = "parentAttributeID",
	FLD_DATAOUT_DESC = "description",
	FLD_DATAOUT_CAT = "categories",
	FLD_DATAOUT_UOM = "uom",
	FLD_DATAOUT_TS = "timestamp",
	FLD_DATAOUT_STATUS = "status",
	FLD_DATAOUT_DATAREFVAL = "dataReferenceValue",
	FLD_DATAOUT_DATAREFTYPE = "dataReferenceType",
	FLD_DATAOUT_CHILDATTR = "childAttributes",
	FLD_DATAOUT_PASSTHRU = "passthrough";

    @Override
	public String getOsiPiShortDisplayName() {
		return OPERATOR_SHORT_NAME;
	}

    @Override
	public String getOsiPiDisplayName() {
		return OPERATOR_NAME;
	}

    @Override
	public String getOsiPiClassName() {
		return OSIPI_CLASS_NAME;
	}

	/**
	 * Builds the default query schema, named from the prefix plus "QuerySchema". A prefix of "Pi"
	 * gives "PiQuerySchema", while null or "" gives plain "QuerySchema"; without the null test,
	 * concatenation would produce "nullQuerySchema". Every field is a string except the timestamp,
	 * the boolean searchFullHierarchy and the int maxCount. These names and types must match the
	 * checks in typecheckDataInputSchema, or a schema built from this default would fail them.
	 */
	@Override
	protected Schema createDataPortSchema(String schemaPrefix) {
		return new Schema(
				(schemaPrefix != null && schemaPrefix.length() > 0 ? schemaPrefix : "") + "QuerySchema",
				new Field[] {
				new Field(FLD_DATAIN_FIND_DATABASE, FLD_DATAIN_FIND_DATABASE_DESC, CompleteDataType.forString()),
                new Field(FLD_DATAIN_TIMESTAMP, FLD_DATAIN_TIMESTAMP_DESC, CompleteDataType.forTimestamp()),
				new Field(FLD_DATAIN_FIND_ATTRIBUTES_SEARCH_ROOT, FLD_DATAIN_FIND_ATTRIBUTES_SEARCH_ROOT_DESC, CompleteDataType.forString()),
				new Field(FLD_DATAIN_FIND_ATTRIBUTES_NAME_FILTER, FLD_DATAIN_FIND_ATTRIBUTES_NAME_FILTER_DESC, CompleteDataType.forString()),
				new Field(FLD_DATAIN_FIND_ATTRIBUTES_DESCRIPTION_FILTER, FLD_DATAIN_FIND_ATTRIBUTES_DESCRIPTION_FILTER_DESC, CompleteDataType.forString()),
				new Field(FLD_DATAIN_FIND_ATTRIBUTES_ELEMENT_CATEGORY, FLD_DATAIN_FIND_ATTRIBUTES_ELEMENT_CATEGORY_DESC, CompleteDataType.forString()),
				new Field(FLD_DATAIN_FIND_ATTRIBUTES_ELEMENT_TEMPLATE, FLD_DATAIN_FIND_ATTRIBUTES_ELEMENT_TEMPLATE_DESC, CompleteDataType.forString()),
				new Field(FLD_DATAIN_FIND_ATTRIBUTES_ELEMENT_TYPE, FLD_DATAIN_FIND_ATTRIBUTES_ELEMENT_TYPE_DESC, CompleteDataType.forString()),
				new Field(FLD_DATAIN_FIND_ATTRIBUTES_ATTR_NAME_FILTER, FLD_DATAIN_FIND_ATTRIBUTES_ATTR_NAME_FILTER_DESC, CompleteDataType.forString()),
				new Field(FLD_DATAIN_FIND_ATTRIBUTES_ATTR_DESCRIPTION_FILTER, FLD_DATAIN_FIND_ATTRIBUTES_ATTR_DESCRIPTION_FILTER_DESC, CompleteDataType.forString()),
				new Field(FLD_DATAIN_FIND_ATTRIBUTES_ATTR_CATEGORY, FLD_DATAIN_FIND_ATTRIBUTES_ATTR_CATEGORY_DESC, CompleteDataType.forString()),
				new Field(FLD_DATAIN_FIND_ATTRIBUTES_ATTR_TYPE, FLD_DATAIN_FIND_ATTRIBUTES_ATTR_TYPE_DESC, CompleteDataType.forString()),
				new Field(FLD_DATAIN_FIND_ATTRIBUTES_SEARCH_FULL_HIERARCHY, FLD_DATAIN_FIND_ATTRIBUTES_SEARCH_FULL_HIERARCHY_DESC, CompleteDataType.forBoolean()),
				new Field(FLD_DATAIN_FIND_ATTRIBUTES_SORT_FIELD, FLD_DATAIN_FIND_ATTRIBUTES_SORT_FIELD_DESC, CompleteDataType.forString()),
				new Field(FLD_DATAIN_FIND_ATTRIBUTES_SORT_ORDER, FLD_DATAIN_FIND_ATTRIBUTES_SORT_ORDER_DESC, CompleteDataType.forString()),
				new Field(FLD_DATAIN_FIND_ATTRIBUTES_MAX_COUNT, FLD_DATAIN_FIND_ATTRIBUTES_MAX_COUNT_DESC, CompleteDataType.forInt())
				}
		);
	}

	/**
	 * Validates the schema on input port index 1 and derives the output schema for port 0. The
	 * input affects the output only through the optional passthrough field.
	 */
	@Override
	protected void typecheckDataInputSchema() throws TypecheckException {
		Schema inputDataSchema = getInputSchema(1);

		// Each ensureFieldExists call checks one query field against the type given here. These
		// types mirror createDataPortSchema field by field, so a change to one list needs the same
		// change in the other.
		AdapterUtil.ensureFieldExists(inputDataSchema, DataType.STRING, FLD_DATAIN_FIND_DATABASE, false);
		{
			// The timestamp field is checked by hand because it accepts two types, TIMESTAMP or
			// STRING, while ensureFieldExists takes a single DataType. The lookup ignores case, so
			// a field named "TimeStamp" is checked as well. If no field matches, tsField is null
			// and nothing is thrown; an INT field named "timestamp" fails with the message below.
			Field tsField = AdapterUtil.findFieldIgnoreCase(inputDataSchema, FLD_DATAIN_TIMESTAMP);
			if (tsField != null && tsField.getDataType() != DataType.TIMESTAMP && tsField.getDataType() != DataType.STRING)
				throw new TypecheckException(String.format("Field %s must of type timestamp or string", FLD_DATAIN_TIMESTAMP));
        }
		AdapterUtil.ensureFieldExists(inputDataSchema, DataType.STRING, FLD_DATAIN_FIND_ATTRIBUTES_SEARCH_ROOT, false);
		AdapterUtil.ensureFieldExists(inputDataSchema, DataType.STRING, FLD_DATAIN_FIND_ATTRIBUTES_NAME_FILTER, false);
		AdapterUtil.ensureFieldExists(inputDataSchema, DataType.STRING, FLD_DATAIN_FIND_ATTRIBUTES_DESCRIPTION_FILTER, false);
		AdapterUtil.ensureFieldExists(inputDataSchema, DataType.STRING, FLD_DATAIN_FIND_ATTRIBUTES_ELEMENT_CATEGORY, false);
		AdapterUtil.ensureFieldExists(inputDataSchema, DataType.STRING, FLD_DATAIN_FIND_ATTRIBUTES_ELEMENT_TEMPLATE, false);
		AdapterUtil.ensureFieldExists(inputDataSchema, DataType.STRING, FLD_DATAIN_FIND_ATTRIBUTES_ELEMENT_TYPE, false);
		AdapterUtil.ensureFieldExists(inputDataSchema, DataType.STRING, FLD_DATAIN_FIND_ATTRIBUTES_ATTR_NAME_FILTER, false);
		AdapterUtil.ensureFieldExists(inputDataSchema, DataType.STRING, FLD_DATAIN_FIND_ATTRIBUTES_ATTR_DESCRIPTION_FILTER, false);
		AdapterUtil.ensureFieldExists(inputDataSchema, DataType.STRING, FLD_DATAIN_FIND_ATTRIBUTES_ATTR_CATEGORY, false);
		AdapterUtil.ensureFieldExists(inputDataSchema, DataType.STRING, FLD_DATAIN_FIND_ATTRIBUTES_ATTR_TYPE, false);
		// searchFullHierarchy is checked as BOOL, matching the forBoolean field of the default
		// schema.
		AdapterUtil.ensureFieldExists(inputDataSchema, DataType.BOOL, FLD_DATAIN_FIND_ATTRIBUTES_SEARCH_FULL_HIERARCHY, false);
		AdapterUtil.ensureFieldExists(inputDataSchema, DataType.STRING, FLD_DATAIN_FIND_ATTRIBUTES_SORT_FIELD, false);
		AdapterUtil.ensureFieldExists(inputDataSchema, DataType.STRING, FLD_DATAIN_FIND_ATTRIBUTES_SORT_ORDER, false);
		// maxCount is checked as INT, matching forInt in createDataPortSchema. Apart from
		// timestamp, it and the BOOL field above are the only non-string query fields.
		AdapterUtil.ensureFieldExists(inputDataSchema, DataType.INT, FLD_DATAIN_FIND_ATTRIBUTES_MAX_COUNT, false);

		// These are the fields of one child attribute record: the same 17 names and types as the
		// first 17 output fields below, without childAttributes. Child records are therefore
		// described one level deep and carry no children of their own.
		ArrayList<Field> nestedOutFields = new ArrayList<Field>();
		nestedOutFields.add(new Field(FLD_DATAOUT_ATTNAME, CompleteDataType.forString()));
		nestedOutFields.add(new Field(FLD_DATAOUT_ATTID, CompleteDataType.forString()));
		nestedOutFields.add(new Field(FLD_DATAOUT_VAL, CompleteDataType.forString()));
		nestedOutFields.add(new Field(FLD_DATAOUT_VALTYPE, CompleteDataType.forString()));

		nestedOutFields.add(new Field(FLD_DATAOUT_ELEMNAME, CompleteDataType.forString()));
		nestedOutFields.add(new Field(FLD_DATAOUT_ELEMEID, CompleteDataType.forString()));
		nestedOutFields.add(new Field(FLD_DATAOUT_ELEMEPATH, CompleteDataType.forString()));
		nestedOutFields.add(new Field(FLD_DATAOUT_ELEMECATEGORIES, CompleteDataType.forString()));

		nestedOutFields.add(new Field(FLD_DATAOUT_PARENTNAME, CompleteDataType.forString()));
		nestedOutFields.add(new Field(FLD_DATAOUT_PARENTID, CompleteDataType.forString()));

		nestedOutFields.add(new Field(FLD_DATAOUT_DESC, CompleteDataType.forString()));
		nestedOutFields.add(new Field(FLD_DATAOUT_CAT, CompleteDataType.forString()));
		nestedOutFields.add(new Field(FLD_DATAOUT_UOM, CompleteDataType.forString()));
		// timestamp is the only non-string field in a child record.
		nestedOutFields.add(new Field(FLD_DATAOUT_TS, CompleteDataType.forTimestamp()));
		nestedOutFields.add(new Field(FLD_DATAOUT_STATUS, CompleteDataType.forString()));
		nestedOutFields.add(new Field(FLD_DATAOUT_DATAREFVAL, CompleteDataType.forString()));
		nestedOutFields.add(new Field(FLD_DATAOUT_DATAREFTYPE, CompleteDataType.forString()));
		// The nested schema has a null name and is used only as the element type of the
		// childAttributes list.
		Schema nestedSchema = new Schema(null, nestedOutFields.toArray(new Field[0]));

		// Output fields are collected here in order; the passthrough field, when present, is
		// appended after the record fields.
		ArrayList<Field> outFields = new ArrayList<Field>();

		// Passes outFields and the 18 record fields to the inherited addDataFieldsAsTupleOrList:
		// 17 scalar fields plus childAttributes as a list of nestedSchema tuples. These Field
		// objects are built anew rather than reused from nestedOutFields, so both lists must be
		// kept in step when a field is added.
		addDataFieldsAsTupleOrList(outFields,
				new Field(FLD_DATAOUT_ATTNAME, CompleteDataType.forString()),
				new Field(FLD_DATAOUT_ATTID, CompleteDataType.forString()),
				new Field(FLD_DATAOUT_VAL, CompleteDataType.forString()),
				new Field(FLD_DATAOUT_VALTYPE, CompleteDataType.forString()),
				new Field(FLD_DATAOUT_ELEMNAME, CompleteDataType.forString()),
				new Field(FLD_DATAOUT_ELEMEID, CompleteDataType.forString()),
				new Field(FLD_DATAOUT_ELEMEPATH, CompleteDataType.forString()),
				new Field(FLD_DATAOUT_ELEMECATEGORIES, CompleteDataType.forString()),
				new Field(FLD_DATAOUT_PARENTNAME, CompleteDataType.forString()),
				new Field(FLD_DATAOUT_PARENTID, CompleteDataType.forString()),
				new Field(FLD_DATAOUT_DESC, CompleteDataType.forString()),
				new Field(FLD_DATAOUT_CAT, CompleteDataType.forString()),
				new Field(FLD_DATAOUT_UOM, CompleteDataType.forString()),
				new Field(FLD_DATAOUT_TS, CompleteDataType.forTimestamp()),
				new Field(FLD_DATAOUT_STATUS, CompleteDataType.forString()),
				new Field(FLD_DATAOUT_DATAREFVAL, CompleteDataType.forString()),
				new Field(FLD_DATAOUT_DATAREFTYPE, CompleteDataType.forString()),
				new Field(FLD_DATAOUT_CHILDATTR, CompleteDataType.forList(CompleteDataType.forTuple(nestedSchema)))
		);
		// With piPassthrough set, the output gains a "passthrough" tuple typed by the whole input
		// data schema, so any change to an input field alters the output schema as well.
		if (this.piPassthrough)
			outFields.add(new Field(FLD_DATAOUT_PASSTHRU, CompleteDataType.forTuple(inputDataSchema)));
		// Output port 0 gets an unnamed schema built from the collected fields.
		this.setOutputSchema(0, new Schema(null, outFields.toArray(new Field[0])));
	}
}
