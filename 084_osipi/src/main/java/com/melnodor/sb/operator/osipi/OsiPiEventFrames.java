/*
 * Defines the operator that queries PI event frames. It describes the query tuple the data input
 * port must carry and derives the output schema from the actual input. The expected input is
 * nested three levels deep: a list of per-attribute override tuples sits inside an optional
 * attributes tuple, which sits inside the query tuple, and each schema builder calls the one below
 * it with the same name prefix. During typecheck the input on port 1 is validated against that
 * expected shape. The output on port 0 is then built, and its attribute value layout depends on
 * whether the input carries the attributes field. A database name parameter is held in a field and
 * reported through the parameter lookup.
 */
package com.melnodor.sb.operator.osipi;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OsiPiEventFrames extends OsiPiBase
{
  // StreamBase Studio operator naming constants
  private static final String OPERATOR_SHORT_NAME = "OSI PI EventFrames";
  /**
   * Display names and the adapter class name returned by the three getters below.
   */
  private static final String OPERATOR_NAME = "TIBCO StreamBase Adapter for OSIsoft PI EventFrame Queries";
  private static final String OSIPI_CLASS_NAME = "OsiPiAdapter.OSIPIEventFramesAdapter";


  /**
   * Input field names, each paired with the FLDDESC_ constant that follows it when the data port
   * schema is built.
   */
  private static final String FLD_DATAIN_SEARCHNAME = "searchName";//search name for ID
  private static final String FLDDESC_DATAIN_SEARCHNAME = "An identifier to associate with this search. This is for informational purposes only and does not affect the search.";
  private static final String FLD_DATAIN_STARTTIME = "startTime";//start time
  private static final String FLDDESC_DATAIN_STARTTIME = "The starting time of the search period. The search may compare against either the StartTime or EndTime of the event frame based on the searchMode parameter";
  private static final String FLD_DATAIN_ENDTIME = "endTime";//end time
  private static final String FLDDESC_DATAIN_ENDTIME = "The ending time of the search period. The search may compare against either the StartTime or EndTime of the event frame based on the searchMode parameter";
  private static final String FLD_DATAIN_SEARCHMODE = "searchMode";//search mode
  private static final String FLDDESC_DATAIN_SEARCHMODE = "If an end time is supplied then One of: None, StartInclusive, EndInclusive, Inclusive (the default), Overlapped, InProgress " +
                                                          "if not end time is supplied then One of: BackwardFromStartTime, ForwardFromStartTime, BackwardFromEndTime, ForwardFromEndTime, BackwardInProgress, ForwardInProgress (the default)";
  private static final String FLD_DATAIN_QUERY = "query";//generic query string
  private static final String FLDDESC_DATAIN_QUERY = "The optional search query string. If non-null, this will add additional search filters to the generated search query " +
                                                     "in addition to the ones for the specified mode and times. ";
  private static final String FLD_DATAIN_DBNAME = "databaseName";//database to get the frames from
  private static final String FLDDESC_DATAIN_DBNAME = "The AF database to query";

  private static final String FLD_DATAIN_ATTRIBUTES = "attributes";
  /**
   * Used as the description text of the attributes field, not as a field name.
   */
  private static final String FLD_DATAIN_ATTRIBUTES_DBNAME = "The attributes query details, if this field is null or missing defaults are used";

  /**
   * These three names appear both in the attribute schema and in each override entry, so one set
   * of constants serves both levels.
   */
  private static final String FLD_DATAIN_ATTR_START_DATE_TIME = "startDateTime";
  private static final String FLDDESC_DATAIN_ATTR_START_DATE_TIME = "The start date time to search for attribute values";
  private static final String FLD_DATAIN_ATTR_END_DATE_TIME = "endDateTime";
  private static final String FLDDESC_DATAIN_ATTR_END_DATE_TIME = "The end date time to search for attribute values";
  private static final String FLD_DATAIN_ATTR_COUNT = "count";
  private static final String FLDDESC_DATAIN_ATTR_COUNT = "The number of values to fetch, null or 0 for all";


  private static final String FLD_DATAIN_ATTR_OVERRIDE = "override"; //override start time, end time and count for a particular attribute
  private static final String FLDDESC_DATAIN_ATTR_OVERRIDE = "Attribute overrides to specify options for a specific attribute";
  private static final String FLD_DATAIN_ATTR_NAME = "name"; //name of the attribute the override applies to
  private static final String FLDDESC_DATAIN_ATTR_NAME = "The attribute name to override specific values for";


  /**
   * Output field names for each event frame tuple; the names for the attribute sub-tuple follow.
   */
  private static final String FLD_DATAOUT_EFID = "evtframeID";
  private static final String FLD_DATAOUT_EFNAME = "evtframeName";
  private static final String FLD_DATAOUT_SEVERITY = "severity";
  private static final String FLD_DATAOUT_STARTTIME = "startTime";
  private static final String FLD_DATAOUT_ENDTIME = "endTime";
  private static final String FLD_DATAOUT_TYPE = "type";
  private static final String FLD_DATAOUT_PARENT_ID = "parentID";
  private static final String FLD_DATAOUT_REFERENCEDELEMENTS = "referencedElements";
  private static final String FLD_DATAOUT_ATTRIBUTES = "attributes";
  private static final String FLD_DATAOUT_CHILDIDS = "childFrameIDs";

  private static final String FLD_DATAOUT_PASSTHTROUGH = "passthrough";

  private static final String FLD_DATAOUT_ATT_ATTNAME = "attributeName";
  private static final String FLD_DATAOUT_ATT_ATTID = "attributeID";
  private static final String FLD_DATAOUT_ATT_ELEMNAME = "elementName";
  private static final String FLD_DATAOUT_ATT_ELEMID = "elementID";

  /**
   * value is used alone when the input has no attributes field; otherwise value, timestamp and uom
   * form the entries of the values list.
   */
  private static final String FLD_DATAOUT_ATT_VAL = "value";
  private static final String FLD_DATAOUT_ATT_TIMESTAMP = "timestamp";
  private static final String FLD_DATAOUT_ATT_VALS = "values";
  private static final String FLD_DATAOUT_ATT_PARENTNAME = "parentAttributeName";
  private static final String FLD_DATAOUT_ATT_PARENTID = "parentAttributeID";
  private static final String FLD_DATAOUT_ATT_DESC = "description";
  private static final String FLD_DATAOUT_ATT_CAT = "categories";
  private static final String FLD_DATAOUT_ATT_UOM = "uom";
  private static final String FLD_DATAOUT_ATT_DATAREFVAL = "dataReferenceValue";
  private static final String FLD_DATAOUT_ATT_DATAREFNAME = "dataReferenceName";

  // Parameter values
  private String piDB = ""; 

  /**
   * {@inheritDoc}
   */
  @Override
  public String getOsiPiShortDisplayName()
  {
    return OPERATOR_SHORT_NAME;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String getOsiPiDisplayName()
  {
    return OPERATOR_NAME;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String getOsiPiClassName()
  {
    return OSIPI_CLASS_NAME;
  }


  /**
   * Creates the schema of a per-attribute override entry.
   */
  protected Schema createOverrideAttributeSchema(String mainName)
  {
    // Each override names one attribute and carries its own start, end and count; count is an int
    // while both times are strings.
    Field fname = new Field(FLD_DATAIN_ATTR_NAME, FLDDESC_DATAIN_ATTR_NAME, CompleteDataType.forString());
    Field fstart = new Field(FLD_DATAIN_ATTR_START_DATE_TIME, FLDDESC_DATAIN_ATTR_START_DATE_TIME, CompleteDataType.forString());
    Field fend = new Field(FLD_DATAIN_ATTR_END_DATE_TIME, FLDDESC_DATAIN_ATTR_END_DATE_TIME, CompleteDataType.forString());
    Field fcount = new Field(FLD_DATAIN_ATTR_COUNT, FLDDESC_DATAIN_ATTR_COUNT, CompleteDataType.forInt());

    // A null or empty prefix collapses to "", so the schema is named plain
    // OverrideAttributeSchema; with prefix Pi it becomes PiOverrideAttributeSchema.
    mainName = (mainName != null && mainName.length()>0) ? mainName : "";
    return new Schema(mainName+"OverrideAttributeSchema",
    		new Field[]{fname, fstart, fend, fcount});
  }

  /**
   * Creates the schema of the attribute query details.
   */
  protected Schema createAttributeSchema(String mainName)
  {
    Field fstart = new Field(FLD_DATAIN_ATTR_START_DATE_TIME, FLDDESC_DATAIN_ATTR_START_DATE_TIME, CompleteDataType.forString());
    Field fend = new Field(FLD_DATAIN_ATTR_END_DATE_TIME, FLDDESC_DATAIN_ATTR_END_DATE_TIME, CompleteDataType.forString());
    Field fcount = new Field(FLD_DATAIN_ATTR_COUNT, FLDDESC_DATAIN_ATTR_COUNT, CompleteDataType.forInt());

    // The override list is built from the raw mainName, which is harmless because the nested
    // builder normalizes the prefix itself.
    Field foverride = new Field(FLD_DATAIN_ATTR_OVERRIDE, FLDDESC_DATAIN_ATTR_OVERRIDE, 
    							CompleteDataType.forList(CompleteDataType.forTuple(
    									createOverrideAttributeSchema(mainName))));
    
    mainName = (mainName != null && mainName.length()>0) ? mainName : "";
    return new Schema(mainName+"AttributeSchema",
    		new Field[]{fstart, fend, fcount, foverride});
  }

  /**
   * {@inheritDoc}<br><br><dfn>Operator-specific method definition</dfn>
   */
  @Override
  protected Schema createDataPortSchema(String mainName)
  {
    Field fsearchname = new Field(FLD_DATAIN_SEARCHNAME, FLDDESC_DATAIN_SEARCHNAME, CompleteDataType.forString());
    Field fstart = new Field(FLD_DATAIN_STARTTIME, FLDDESC_DATAIN_STARTTIME, CompleteDataType.forString());
    Field fend = new Field(FLD_DATAIN_ENDTIME, FLDDESC_DATAIN_ENDTIME, CompleteDataType.forString());
    Field fsearchmode = new Field(FLD_DATAIN_SEARCHMODE, FLDDESC_DATAIN_SEARCHMODE, CompleteDataType.forString());
    Field fquery = new Field(FLD_DATAIN_QUERY, FLDDESC_DATAIN_QUERY, CompleteDataType.forString());
    Field fdb = new Field(FLD_DATAIN_DBNAME, FLDDESC_DATAIN_DBNAME, CompleteDataType.forString());
    // The attributes field embeds the whole attribute schema, which in turn embeds the override
    // list, giving paths such as attributes.override.name.
    Field fattrs = new Field(FLD_DATAIN_ATTRIBUTES, FLD_DATAIN_ATTRIBUTES_DBNAME, 
    							CompleteDataType.forTuple(createAttributeSchema(mainName)));

    mainName = (mainName != null && mainName.length()>0) ? mainName : "";
    // Field order here is searchName, startTime, endTime, searchMode, query, databaseName,
    // attributes.
    return new Schema(mainName+"EFQuerySchema",
    		new Field[]{fsearchname, fstart, fend, fsearchmode, fquery, fdb, fattrs});
  }
  
  /**
   * {@inheritDoc}<br><br><dfn>Operator-specific method definition</dfn>
   */
	@Override
	protected void addExtraSchemas(List<Schema> schemas, String mainName) {
		// Appended in the order override then attribute, with the same prefix the data port schema
		// uses, so the names match the tuples nested inside it.
		schemas.add(createOverrideAttributeSchema(mainName));
		schemas.add(createAttributeSchema(mainName));
	}

  
  /**
   * {@inheritDoc}<br><br><dfn>Operator-specific method definition</dfn>
   */
	@Override
	protected void typecheckDataInputSchema() throws TypecheckException {
		// Port 1 is the data input; its schema drives both the validation below and the output
		// layout.
		Schema dataInputSchema = getInputSchema(1);
		// Of the top-level query fields, only searchName and startTime are left out of this set.
		Set<String> optionalFields = new HashSet<String>();
		optionalFields.add(FLD_DATAIN_SEARCHMODE);
		optionalFields.add(FLD_DATAIN_ENDTIME);
		optionalFields.add(FLD_DATAIN_QUERY);
		optionalFields.add(FLD_DATAIN_DBNAME);
		optionalFields.add(FLD_DATAIN_ATTRIBUTES);
		// The dotted path reaches the override list nested inside the attributes tuple.
		optionalFields.add(FLD_DATAIN_ATTRIBUTES + "." + FLD_DATAIN_ATTR_OVERRIDE);
		// The expected schema is built with an empty prefix and compared with the actual input
		// schema on port 1.
		AdapterUtil.validateSchema(this,
				createDataPortSchema(""),
				dataInputSchema, true, 1, "Data", optionalFields, false, null);				

		
		// The attribute sub-tuple starts with the four identifying fields; the value part added
		// next depends on the input.
		List<Field> attributeFields = new ArrayList<Field>();
		attributeFields.add(new Field(FLD_DATAOUT_ATT_ATTNAME, CompleteDataType.forString()));
		attributeFields.add(new Field(FLD_DATAOUT_ATT_ATTID, CompleteDataType.forString()));
		attributeFields.add(new Field(FLD_DATAOUT_ATT_ELEMNAME, CompleteDataType.forString()));
		attributeFields.add(new Field(FLD_DATAOUT_ATT_ELEMID, CompleteDataType.forString()));
		
		//if we have the attributes field then we can expect list of tuple values otherwise a single value field
		if (dataInputSchema.hasField(FLD_DATAIN_ATTRIBUTES)) {
			// With an attributes field present, each attribute carries a values list of value,
			// timestamp and uom tuples; without it, a single string value. Either way the value
			// part sits between elementID and parentAttributeName.
			Schema valuesSchema = new Schema(
					"",
					new Field[]{ 
						new Field(FLD_DATAOUT_ATT_VAL, CompleteDataType.forString()),
						new Field(FLD_DATAOUT_ATT_TIMESTAMP, CompleteDataType.forTimestamp()),
						new Field(FLD_DATAOUT_ATT_UOM, CompleteDataType.forString())});
			
			attributeFields.add(new Field(FLD_DATAOUT_ATT_VALS, 
							CompleteDataType.forList(CompleteDataType.forTuple(valuesSchema))));
		} else {
			attributeFields.add(new Field(FLD_DATAOUT_ATT_VAL, CompleteDataType.forString()));
		}
		attributeFields.add(new Field(FLD_DATAOUT_ATT_PARENTNAME, CompleteDataType.forString()));
		attributeFields.add(new Field(FLD_DATAOUT_ATT_PARENTID, CompleteDataType.forString()));
		attributeFields.add(new Field(FLD_DATAOUT_ATT_DESC, CompleteDataType.forString()));
		attributeFields.add(new Field(FLD_DATAOUT_ATT_CAT, CompleteDataType.forString()));
		// This uom belongs to the attribute itself, separate from the uom inside each values
		// entry.
		attributeFields.add(new Field(FLD_DATAOUT_ATT_UOM, CompleteDataType.forString()));
		attributeFields.add(new Field(FLD_DATAOUT_ATT_DATAREFVAL, CompleteDataType.forString()));
		attributeFields.add(new Field(FLD_DATAOUT_ATT_DATAREFNAME, CompleteDataType.forString()));
		
		// Unnamed schema built from the list, so the order of the adds above is the field order of
		// each attribute tuple.
		Schema attributeSchema = new Schema(null, attributeFields);
		List<Field> fields = new ArrayList<Field>();
		// Frame fields in output order; addDataFieldsAsTupleOrList receives the target list
		// followed by these fields.
		addDataFieldsAsTupleOrList(fields, 
				new Field(FLD_DATAOUT_EFID, CompleteDataType.forString()),
				new Field(FLD_DATAOUT_EFNAME, CompleteDataType.forString()),
				new Field(FLD_DATAOUT_STARTTIME, CompleteDataType.forTimestamp()),
				new Field(FLD_DATAOUT_ENDTIME, CompleteDataType.forTimestamp()),
				new Field(FLD_DATAOUT_TYPE, CompleteDataType.forString()),
				new Field(FLD_DATAOUT_PARENT_ID, CompleteDataType.forString()),
				new Field(FLD_DATAOUT_SEVERITY, CompleteDataType.forString()),
				new Field(FLD_DATAOUT_REFERENCEDELEMENTS,
						  CompleteDataType.forList(CompleteDataType.forString())),
				new Field(FLD_DATAOUT_ATTRIBUTES, 
						  CompleteDataType.forList(CompleteDataType.forTuple(attributeSchema))),
				new Field(FLD_DATAOUT_CHILDIDS, CompleteDataType.forList(CompleteDataType.forString())));

		// With passthrough on, the complete input tuple is echoed back as one tuple-typed field
		// whose schema is the exact input schema.
		if (piPassthrough)
			fields.add(new Field(FLD_DATAOUT_PASSTHTROUGH, CompleteDataType.forTuple(dataInputSchema)));

		// Output port 0 gets the final field list under an unnamed schema.
		setOutputSchema(0, new Schema(null, fields));
	}


	@Override
	public String getParameterAsString(String paramName){
		// The inherited lookup runs first for every name, and only piDatabase is then replaced
		// with the value held here. That name matches DATABASE_PROPERTY_NAME in the bean info.
		String res = super.getParameterAsString(paramName); 	
		if (paramName.equals("piDatabase"))
		  res = piDB;
		// The debug check keeps the string concatenation from running when debug logging is off.
		if( logger.isDebugEnabled() ) logger.debug("GetStringParam("+paramName+") = "+res);
		return res;		
	}	

	/**
	 * This getter and setter back the piDatabase bean property through JavaBeans naming.
	 */
	public String getPiDatabase(){
	  return piDB;
	}
	public void setPiDatabase(String db){
	  piDB = db;
	}
}
