/*
 * Defines an operator that looks up AF elements. createDataPortSchema offers a default query
 * schema of thirteen input fields. typecheckDataInputSchema checks the schema actually on input
 * port 1 against the expected types for those same thirteen names, one by one. It then builds the
 * output schema on port 0 from ten element property fields, plus a passthrough copy of the input
 * tuple when piPassthrough is set. Every check runs before setOutputSchema, so a failing check
 * throws before this call sets any output schema.
 */
package com.melnodor.sb.operator.osipi;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;

/**
 * Adapter implementation class of the type:
 * OSIPI Element Discovery OPERATION
 * 
 * @inputPort.schema {See getInputSchema()}
 * 
 * @inputPort.description Input data that determines what elements in AF to discover
 * 
 * @outputPort.schema {See getOutputSchema()}
 * 
 * @outputPort.description Properties about the AF element that was discovered
 */
public class OsiPiElements extends OsiPiBase {
    /* info about the operator */
    private static final String OPERATOR_SHORT_NAME = "OSI PI Elements";
    /**
     * Returned unchanged by getOsiPiDisplayName; the short form below is returned by
     * getOsiPiShortDisplayName.
     */
    private static final String OPERATOR_NAME = "TIBCO StreamBase Adapter for OSIsoft PI Elements";

    /**
     * Returned unchanged by getOsiPiClassName, which names the adapter class that performs the
     * element lookup.
     */
    private static final String OSIPI_CLASS_NAME = "OsiPiAdapter.OSIPIElementsAdapter";
    
    // AF Element discovery fields
	private final static String FLD_DATAIN_FIND_DATABASE = "databaseName";
	/**
	 * Each *_DESC string is attached only to its field in the default schema from
	 * createDataPortSchema; none of them is read during the typecheck.
	 */
	private final static String FLD_DATAIN_FIND_DATABASE_DESC =
		"The database to use with this search relative to the current " +
		"database, if blank the default database is used";
    
	/**
	 * The default schema declares this field as a timestamp, but the typecheck also accepts a
	 * string field under this name.
	 */
	private final static String FLD_DATAIN_TIMESTAMP = "timestamp";
	private final static String FLD_DATAIN_TIMESTAMP_DESC =
		"The time index to use in queries";

	/**
	 * This and the filter, category, template, type, sort and raw query fields below are all
	 * strings in the default schema, and each must be a STRING field when present in a user's
	 * schema.
	 */
	private final static String FLD_DATAIN_FIND_ELEMENTS_SEARCH_ROOT = "searchRoot";
	private final static String FLD_DATAIN_FIND_ELEMENTS_SEARCH_ROOT_DESC =
		"The root object to start the search relative to the current " +
		"database. If null, then the search starts at the AFDatabase";

	private final static String FLD_DATAIN_FIND_ELEMENTS_NAME_FILTER ="nameFilter";
	private final static String FLD_DATAIN_FIND_ELEMENTS_NAME_FILTER_DESC =
		"The name filter string used for finding objects";
	
	private final static String FLD_DATAIN_FIND_ELEMENTS_DESCRIPTION_FILTER = "descriptionFilter";
	private final static String FLD_DATAIN_FIND_ELEMENTS_DESCRIPTION_FILTER_DESC =
		"The element description filter string used for finding objects";

	private final static String FLD_DATAIN_FIND_ELEMENTS_ELEMENT_CATEGORY = "elemCategory";
	private final static String FLD_DATAIN_FIND_ELEMENTS_ELEMENT_CATEGORY_DESC =
		"Specify that the owner of the returned elements must have this category";

	private final static String FLD_DATAIN_FIND_ELEMENTS_ELEMENT_TEMPLATE = "elemTemplate";
	private final static String FLD_DATAIN_FIND_ELEMENTS_ELEMENT_TEMPLATE_DESC =
		"Specify that returned elements must have this template or a " +
		"template derived from this template";

	private final static String FLD_DATAIN_FIND_ELEMENTS_ELEMENT_TYPE = "elemType";
	private final static String FLD_DATAIN_FIND_ELEMENTS_ELEMENT_TYPE_DESC =
		"Specify that returned elements must have this Type (None, Other, " +
		"Node, Measurement, Flow, Transfer, Boundary, PIPoint, Any) " +
		"Default is Any";

	/**
	 * The only boolean input field; the typecheck requires DataType.BOOL for it.
	 */
	private final static String FLD_DATAIN_FIND_ELEMENTS_SEARCH_FULL_HIERARCHY = "searchFullHierarchy";
	private final static String FLD_DATAIN_FIND_ELEMENTS_SEARCH_FULL_HIERARCHY_DESC =
		"Specifies if the search should include objects nested further " +
		"than the immediate children of the searchRoot " +
		"Default is true";

	private final static String FLD_DATAIN_FIND_ELEMENTS_SORT_FIELD = "sortField";
	private final static String FLD_DATAIN_FIND_ELEMENTS_SORT_FIELD_DESC =
		"The field or property of the object used to sort the returned " +
		"collection (ID, Name, Type, StartTime, EndTime) " +
		"Default is Name";

	private final static String FLD_DATAIN_FIND_ELEMENTS_SORT_ORDER = "sortOrder";
	private final static String FLD_DATAIN_FIND_ELEMENTS_SORT_ORDER_DESC =
		"The order that the returned collection is sorted " +
		"(Ascending or Descending) " +
		"Default is Ascending";

	/**
	 * The only int input field; the typecheck requires DataType.INT for it.
	 */
	private final static String FLD_DATAIN_FIND_ELEMENTS_MAX_COUNT = "maxCount";
	private final static String FLD_DATAIN_FIND_ELEMENTS_MAX_COUNT_DESC =
		"The maximum number of objects to be returned";
	
	/**
	 * Listed last in the default schema, after every field it is described as overriding.
	 */
	private final static String FLD_DATAIN_FIND_ELEMENTS_RAW_QUERY = "rawQuery";
	private final static String FLD_DATAIN_FIND_ELEMENTS_RAW_QUERY_DESC =
		"The full query to execute. If this is non-null, all other query " +
		"items will be ignored and this string will be used as the full query";
	
    /* output fields */
    private static final String FLD_DATAOUT_NAME = "name";
    /**
     * Output element fields follow. Their order here matches the order in which they are passed to
     * addDataFieldsAsTupleOrList.
     */
    private static final String FLD_DATAOUT_DESCRIPTION = "description";
    /**
     * Used with its upper-case spelling as the output field name, unlike the other output names.
     */
    private static final String FLD_DATAOUT_ID = "ID";
    private static final String FLD_DATAOUT_PATH = "path";
    /**
     * A single string field in the output, not a list.
     */
    private static final String FLD_DATAOUT_CATEGORIES = "categories";
    /**
     * This and the next two are the only boolean output fields; the other seven element fields are
     * strings.
     */
    private static final String FLD_DATAOUT_HAS_ANALYSES = "hasAnalyses";
    private static final String FLD_DATAOUT_HAS_CHILDREN = "hasChildren";
    private static final String FLD_DATAOUT_HAS_NOTIFICATIONS = "hasNotifications";
    private static final String FLD_DATAOUT_TYPE = "type";
    private static final String FLD_DATAOUT_TEMPLATE = "template";

    /**
     * Added after the element fields, so when present it is the last field in the output schema.
     */
    private static final String FLD_DATAOUT_PASSTHRU = "passthrough";
    
    /**
     * @see com.melnodor.sb.operator.osipi.OsiPiBase#getOsiPiShortDisplayName()
     */
    @Override
    public String getOsiPiShortDisplayName() {
        // Returns the short name, not the longer OPERATOR_NAME returned by getOsiPiDisplayName.
        return OPERATOR_SHORT_NAME;
    }

     /**
     * @see com.melnodor.sb.operator.osipi.OsiPiBase#getOsiPiDisplayName()
     */
    @Override
    public String getOsiPiDisplayName() {
        return OPERATOR_NAME;
    }

    /**
     * @see com.melnodor.sb.operator.osipi.OsiPiBase#getOsiPiClassName()
     */
    @Override
    public String getOsiPiClassName() {
        return OSIPI_CLASS_NAME;
    }
    
    /**
     * @see com.melnodor.sb.operator.osipi.OsiPiBase#createDataPortSchema(java.lang.String)
     */
	@Override
	protected Schema createDataPortSchema(String mainName) {
        // The test only changes the result when mainName is null: string concatenation would
        // otherwise give "nullQuerySchema". With null or "" the name is "QuerySchema"; with "Foo"
        // it is "FooQuerySchema".
        String mnp = (mainName == null || mainName.length() <= 0) ? "" : mainName;
        // The default schema declares all thirteen query fields, in the same order in which the
        // typecheck below checks them.
        return new Schema(mnp + "QuerySchema", 
        	new Schema.Field(FLD_DATAIN_FIND_DATABASE, FLD_DATAIN_FIND_DATABASE_DESC, 
				CompleteDataType.forString()),
        	new Schema.Field(FLD_DATAIN_TIMESTAMP, FLD_DATAIN_TIMESTAMP_DESC, 
				CompleteDataType.forTimestamp()),
    		new Schema.Field(FLD_DATAIN_FIND_ELEMENTS_SEARCH_ROOT, 
    			FLD_DATAIN_FIND_ELEMENTS_SEARCH_ROOT_DESC, 
    			CompleteDataType.forString()),
	    	new Schema.Field(FLD_DATAIN_FIND_ELEMENTS_NAME_FILTER, 
	    		FLD_DATAIN_FIND_ELEMENTS_NAME_FILTER_DESC, 
	    		CompleteDataType.forString()),
    		new Schema.Field(FLD_DATAIN_FIND_ELEMENTS_DESCRIPTION_FILTER, 
    			FLD_DATAIN_FIND_ELEMENTS_DESCRIPTION_FILTER_DESC, 
    			CompleteDataType.forString()),
    		new Schema.Field(FLD_DATAIN_FIND_ELEMENTS_ELEMENT_CATEGORY, 
    			FLD_DATAIN_FIND_ELEMENTS_ELEMENT_CATEGORY_DESC, 
    			CompleteDataType.forString()),
    		new Schema.Field(FLD_DATAIN_FIND_ELEMENTS_ELEMENT_TEMPLATE, 
    			FLD_DATAIN_FIND_ELEMENTS_ELEMENT_TEMPLATE_DESC, 
    			CompleteDataType.forString()),
    		new Schema.Field(FLD_DATAIN_FIND_ELEMENTS_ELEMENT_TYPE, 
    			FLD_DATAIN_FIND_ELEMENTS_ELEMENT_TYPE_DESC, 
    			CompleteDataType.forString()),
    		new Schema.Field(FLD_DATAIN_FIND_ELEMENTS_SEARCH_FULL_HIERARCHY, 
    			FLD_DATAIN_FIND_ELEMENTS_SEARCH_FULL_HIERARCHY_DESC, 
    			CompleteDataType.forBoolean()),
    		new Schema.Field(FLD_DATAIN_FIND_ELEMENTS_SORT_FIELD, 
    			FLD_DATAIN_FIND_ELEMENTS_SORT_FIELD_DESC, 
    			CompleteDataType.forString()),
    		new Schema.Field(FLD_DATAIN_FIND_ELEMENTS_SORT_ORDER, 
    			FLD_DATAIN_FIND_ELEMENTS_SORT_ORDER_DESC, 
    			CompleteDataType.forString()),
    		new Schema.Field(FLD_DATAIN_FIND_ELEMENTS_MAX_COUNT, 
    			FLD_DATAIN_FIND_ELEMENTS_MAX_COUNT_DESC, 
    			CompleteDataType.forInt()),
    		new Schema.Field(FLD_DATAIN_FIND_ELEMENTS_RAW_QUERY, 
    			FLD_DATAIN_FIND_ELEMENTS_RAW_QUERY_DESC, 
    			CompleteDataType.forString()));
	}

    /**
     * @see com.melnodor.sb.operator.osipi.OsiPiBase#typecheckDataInputSchema()
     */
    @Override
    protected void typecheckDataInputSchema() throws TypecheckException {
        // get the fully qualified input data port schema
        Schema inputDataSchema = getInputSchema(1);

		// Check for database name
		AdapterUtil.ensureFieldExists(inputDataSchema, DataType.STRING, FLD_DATAIN_FIND_DATABASE, false);

		// Checked by hand, not through ensureFieldExists, because two types are allowed here and
		// that helper takes one DataType. The name is matched ignoring case, and a schema without
		// this field passes. For example, a LONG field named "Timestamp" is found and then
		// rejected by the test below.
		Field tsField = AdapterUtil.findFieldIgnoreCase(inputDataSchema, FLD_DATAIN_TIMESTAMP);
	    // The field is rejected only when it exists and is neither TIMESTAMP nor STRING.
	    if (tsField != null && tsField.getDataType() != DataType.TIMESTAMP && tsField.getDataType() != DataType.STRING)
	    	throw new TypecheckException(String.format("Field %s must of type timestamp or string", FLD_DATAIN_TIMESTAMP));

		// Check for searchRoot string
		AdapterUtil.ensureFieldExists(inputDataSchema, DataType.STRING, FLD_DATAIN_FIND_ELEMENTS_SEARCH_ROOT, false);

		// Check for nameFilter string
		AdapterUtil.ensureFieldExists(inputDataSchema, DataType.STRING, FLD_DATAIN_FIND_ELEMENTS_NAME_FILTER, false);

		// Check for descriptionFilter string
		AdapterUtil.ensureFieldExists(inputDataSchema, DataType.STRING, FLD_DATAIN_FIND_ELEMENTS_DESCRIPTION_FILTER, false);

		// Check for elemCategory string
		AdapterUtil.ensureFieldExists(inputDataSchema, DataType.STRING, FLD_DATAIN_FIND_ELEMENTS_ELEMENT_CATEGORY, false);

		// Check for elemTemplate string
		AdapterUtil.ensureFieldExists(inputDataSchema, DataType.STRING, FLD_DATAIN_FIND_ELEMENTS_ELEMENT_TEMPLATE, false);

		// Check for elemType string
		AdapterUtil.ensureFieldExists(inputDataSchema, DataType.STRING, FLD_DATAIN_FIND_ELEMENTS_ELEMENT_TYPE, false);
		
		// Check for searchFullHierarchy boolean
		AdapterUtil.ensureFieldExists(inputDataSchema, DataType.BOOL, FLD_DATAIN_FIND_ELEMENTS_SEARCH_FULL_HIERARCHY, false);

		// Check for sortField string
		AdapterUtil.ensureFieldExists(inputDataSchema, DataType.STRING, FLD_DATAIN_FIND_ELEMENTS_SORT_FIELD, false);

		// Check for sortOrder string
		AdapterUtil.ensureFieldExists(inputDataSchema, DataType.STRING, FLD_DATAIN_FIND_ELEMENTS_SORT_ORDER, false);

		// Check for maxCount int
		AdapterUtil.ensureFieldExists(inputDataSchema, DataType.INT, FLD_DATAIN_FIND_ELEMENTS_MAX_COUNT, false);
		
		// Check for raw query string
		AdapterUtil.ensureFieldExists(inputDataSchema, DataType.STRING, FLD_DATAIN_FIND_ELEMENTS_RAW_QUERY, false);

        // the current value fields
        ArrayList<Field> outFields = new ArrayList<Field>();
        // Receives the output list to fill and the ten element property fields. The passthrough
        // field is appended only after this call, so it always follows these fields.
        addDataFieldsAsTupleOrList(outFields, 
        	new Field(FLD_DATAOUT_NAME, CompleteDataType.forString()),
        	new Field(FLD_DATAOUT_DESCRIPTION, CompleteDataType.forString()), 
        	new Field(FLD_DATAOUT_ID, CompleteDataType.forString()),
        	new Field(FLD_DATAOUT_PATH, CompleteDataType.forString()),
        	new Field(FLD_DATAOUT_CATEGORIES, CompleteDataType.forString()),
        	new Field(FLD_DATAOUT_HAS_ANALYSES, CompleteDataType.forBoolean()),
        	new Field(FLD_DATAOUT_HAS_CHILDREN, CompleteDataType.forBoolean()),
        	new Field(FLD_DATAOUT_HAS_NOTIFICATIONS, CompleteDataType.forBoolean()),
        	new Field(FLD_DATAOUT_TYPE, CompleteDataType.forString()),
        	new Field(FLD_DATAOUT_TEMPLATE, CompleteDataType.forString())
        	);
        // The passthrough field is typed as a tuple of the whole input schema, so its shape
        // follows any change to the user's input fields.
        if (this.piPassthrough)
        	outFields.add(new Field(FLD_DATAOUT_PASSTHRU, CompleteDataType.forTuple(inputDataSchema)));

        // set the output schema finally
        setOutputSchema(0, new Schema(null, outFields.toArray(new Field[0])));
    }

}
