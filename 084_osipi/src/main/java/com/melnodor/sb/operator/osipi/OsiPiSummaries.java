/*
 * Defines the operator that requests summary values for PI tags. It describes the query tuple
 * expected on the data input port and checks the actual input. Typecheck first sets output port 0
 * to a tag name with a list of summary tuples, followed by the whole input when passthrough is on.
 * It then checks individual input fields by name and type. The start and end time fields are
 * checked together: start must exist, end must accompany it, and both must share one type, either
 * string or timestamp.
 */
package com.melnodor.sb.operator.osipi;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.List;

public class OsiPiSummaries extends OsiPiBaseServer
{
  // StreamBase Studio operator naming constants
  private static final String OPERATOR_SHORT_NAME = "OSI PI Summaries";
  private static final String OPERATOR_NAME = "TIBCO StreamBase Adapter for OSIsoft PI Summary Operations";
  private static final String OSIPI_CLASS_NAME = "OsiPiAdapter.OSIPISummariesAdapter";


  /**
   * Input field names with their descriptions; tagNames is the only list-typed input, and the rest
   * are strings or numbers.
   */
  private static final String FLD_DATAIN_TAGNAMES = "tagNames";
  private static final String FLDDESC_DATAIN_TAGNAMES = "Names of the tags to query";
  private static final String FLD_DATAIN_START = "startTime";
  private static final String FLDDESC_DATAIN_START = "Start of the time range for the query";
  private static final String FLD_DATAIN_END = "endTime";
  private static final String FLDDESC_DATAIN_END = "End of the time range for the query. Null == now";
  private static final String FLD_DATAIN_SUMMTYPES = "summaryTypes";
  private static final String FLDDESC_DATAIN_SUMMTYPES = "Comma-separated list of summary types to perform. " +
                                                         "Examples include: minimum, maximum, average, total, count";
  private static final String FLD_DATAIN_CALCBASIS = "calculationBasis";
  private static final String FLDDESC_DATAIN_CALCBASIS = "Method of evaluating the data over the time range. " +
                                                         "Examples include: TimeWeighted, EventWeighted";
  private static final String FLD_DATAIN_TSCALC = "timestampCalculation";
  private static final String FLDDESC_DATAIN_TSCALC = "Indicates how to calculate the timestamp for each interval. " +
                                                      "One of: auto, earliestTime, mostRecentTime";


  /**
   * The timespan fields split into whole units (years, months and days as int) and fractional
   * units (hours down to milliseconds as double). Typecheck enforces the same types.
   */
  private static final String FLD_DATAIN_TIMESPAN_YEARS = "timespanYears";
  private static final String FLDDESC_DATAIN_TIMESPAN_YEARS = "The timespan years to query the summaries with, if all timespan values are null "
  														+ "the entire query span is used.";
  private static final String FLD_DATAIN_TIMESPAN_MONTHS = "timespanMonths";
  private static final String FLDDESC_DATAIN_TIMESPAN_MONTHS = "The timespan months to query the summaries with, if all timespan values are null "
	 														+ "the entire query span is used.";
  private static final String FLD_DATAIN_TIMESPAN_DAYS = "timespanDays";
  private static final String FLDDESC_DATAIN_TIMESPAN_DAYS = "The timespan days to query the summaries with, if all timespan values are null "
	 														+ "the entire query span is used.";
  private static final String FLD_DATAIN_TIMESPAN_HOURS = "timespanHours";
  private static final String FLDDESC_DATAIN_TIMESPAN_HOURS = "The timespan hours to query the summaries with, if all timespan values are null "
	 														+ "the entire query span is used.";
  private static final String FLD_DATAIN_TIMESPAN_MINUTES = "timespanMinutes";
  private static final String FLDDESC_DATAIN_TIMESPAN_MINUTES = "The timespan minutes to query the summaries with, if all timespan values are null "
	 														+ "the entire query span is used.";
  private static final String FLD_DATAIN_TIMESPAN_SECONDS = "timespanSeconds";
  private static final String FLDDESC_DATAIN_TIMESPAN_SECONDS = "The timespan seconds to query the summaries with, if all timespan values are null "
														+ "the entire query span is used.";
  private static final String FLD_DATAIN_TIMESPAN_MILLISECONDS = "timespanMilliseconds";
  private static final String FLDDESC_DATAIN_TIMESPAN_MILLISECONDS = "The timespan milliseconds to query the summaries with, if all timespan values are null "
    													+ "the entire query span is used.";

  /**
   * Output names: one tuple per tag, holding its summaries list and an optional passthrough of the
   * input.
   */
  private static final String FLD_DATAOUT_TAGNAME = "tagName";
  private static final String FLD_DATAOUT_SUMMARIES = "summaries";
  private static final String FLD_DATAOUT_PASSTHROUGH = "passthrough";

  /**
   * Fields of each entry in the summaries list; every value is carried as a string next to its
   * valueType.
   */
  private static final String FLD_DATAOUT_SUMMTYPE = "summaryType";
  private static final String FLD_DATAOUT_VAL = "value";
  private static final String FLD_DATAOUT_VALTYPE = "valueType";
  private static final String FLD_DATAOUT_TS = "timestamp";

  private static final String FLD_DATAOUT_UOM = "uom";
  private static final String FLD_DATAOUT_STATUS = "status";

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
   * {@inheritDoc}<br><br><dfn>Operator-specific method definition</dfn>
   */
  @Override
  protected Schema createDataPortSchema(String mainName)
  {
    // f1 to f13 follow the input constants in declaration order. Start and end are declared as
    // strings here, while typecheck also accepts timestamps for them.
    Field f1 = new Field(FLD_DATAIN_TAGNAMES, FLDDESC_DATAIN_TAGNAMES, CompleteDataType.forList(CompleteDataType.forString()));
    Field f2 = new Field(FLD_DATAIN_START, FLDDESC_DATAIN_START, CompleteDataType.forString());
    Field f3 = new Field(FLD_DATAIN_END, FLDDESC_DATAIN_END, CompleteDataType.forString());
    Field f4 = new Field(FLD_DATAIN_SUMMTYPES, FLDDESC_DATAIN_SUMMTYPES, CompleteDataType.forString());
    Field f5 = new Field(FLD_DATAIN_CALCBASIS, FLDDESC_DATAIN_CALCBASIS, CompleteDataType.forString());
    Field f6 = new Field(FLD_DATAIN_TSCALC, FLDDESC_DATAIN_TSCALC, CompleteDataType.forString());


    Field f7 = new Field(FLD_DATAIN_TIMESPAN_YEARS, FLDDESC_DATAIN_TIMESPAN_YEARS, CompleteDataType.forInt());
    Field f8 = new Field(FLD_DATAIN_TIMESPAN_MONTHS, FLDDESC_DATAIN_TIMESPAN_MONTHS, CompleteDataType.forInt());
    Field f9 = new Field(FLD_DATAIN_TIMESPAN_DAYS, FLDDESC_DATAIN_TIMESPAN_DAYS, CompleteDataType.forInt());
    Field f10 = new Field(FLD_DATAIN_TIMESPAN_HOURS, FLDDESC_DATAIN_TIMESPAN_HOURS, CompleteDataType.forDouble());
    Field f11 = new Field(FLD_DATAIN_TIMESPAN_MINUTES, FLDDESC_DATAIN_TIMESPAN_MINUTES, CompleteDataType.forDouble());
    Field f12 = new Field(FLD_DATAIN_TIMESPAN_SECONDS, FLDDESC_DATAIN_TIMESPAN_SECONDS, CompleteDataType.forDouble());
    Field f13 = new Field(FLD_DATAIN_TIMESPAN_MILLISECONDS, FLDDESC_DATAIN_TIMESPAN_MILLISECONDS, CompleteDataType.forDouble());

    // A null or empty prefix collapses to "", naming the schema DataQuerySchema; with prefix Pi it
    // becomes PiDataQuerySchema.
    mainName = (mainName != null && mainName.length()>0) ? mainName : "";
    return new Schema(mainName+"DataQuerySchema",
    		new Field[]{f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13});
  }
  
  /**
   * {@inheritDoc}<br><br><dfn>Operator-specific method definition</dfn>
   */
  @Override
  protected void typecheckDataInputSchema() throws TypecheckException {
    // Port 1 is the data input. The output schema is derived from it before any input field is
    // checked.
    Schema dataInputSchema = getInputSchema(1);
    // Unnamed schema for one summary entry, used as the element type of the summaries list.
    Schema dataSchema = new Schema(null, new Field[]{
			new Field(FLD_DATAOUT_SUMMTYPE, CompleteDataType.forString()),
			new Field(FLD_DATAOUT_VAL, CompleteDataType.forString()),
			new Field(FLD_DATAOUT_VALTYPE, CompleteDataType.forString()),
			new Field(FLD_DATAOUT_TS, CompleteDataType.forTimestamp()),
			new Field(FLD_DATAOUT_UOM, CompleteDataType.forString()),
			new Field(FLD_DATAOUT_STATUS, CompleteDataType.forString())});
    
    List<Field> fields = new ArrayList<Field>();
    // Each output tuple covers one tag: its name and the list of its summaries.
    addDataFieldsAsTupleOrList(fields, 
    		new Field(FLD_DATAOUT_TAGNAME, CompleteDataType.forString()),
    		new Field(FLD_DATAOUT_SUMMARIES, 
    			CompleteDataType.forList(CompleteDataType.forTuple(dataSchema))));
    // With passthrough on, the input tuple is copied whole into a tuple field with the same
    // schema.
    if (piPassthrough)
      fields.add(new Field(FLD_DATAOUT_PASSTHROUGH, CompleteDataType.forTuple(dataInputSchema)));

    setOutputSchema(0, new Schema(null, fields));

    // The last argument is true only for tagNames and summaryTypes. Each check pairs a field with
    // the type createDataPortSchema declares for it; start and end are left to the checks below.
    AdapterUtil.ensureFieldExists(dataInputSchema, DataType.LIST,   FLD_DATAIN_TAGNAMES, true);
    AdapterUtil.ensureFieldExists(dataInputSchema, DataType.STRING, FLD_DATAIN_SUMMTYPES, true);
    AdapterUtil.ensureFieldExists(dataInputSchema, DataType.STRING, FLD_DATAIN_CALCBASIS, false);
    AdapterUtil.ensureFieldExists(dataInputSchema, DataType.STRING, FLD_DATAIN_TSCALC, false);    
    AdapterUtil.ensureFieldExists(dataInputSchema, DataType.INT, FLD_DATAIN_TIMESPAN_YEARS, false);    
    AdapterUtil.ensureFieldExists(dataInputSchema, DataType.INT, FLD_DATAIN_TIMESPAN_MONTHS, false);    
    AdapterUtil.ensureFieldExists(dataInputSchema, DataType.INT, FLD_DATAIN_TIMESPAN_DAYS, false);    
    AdapterUtil.ensureFieldExists(dataInputSchema, DataType.DOUBLE, FLD_DATAIN_TIMESPAN_HOURS, false);    
    AdapterUtil.ensureFieldExists(dataInputSchema, DataType.DOUBLE, FLD_DATAIN_TIMESPAN_MINUTES, false);    
    AdapterUtil.ensureFieldExists(dataInputSchema, DataType.DOUBLE, FLD_DATAIN_TIMESPAN_SECONDS, false);    
    AdapterUtil.ensureFieldExists(dataInputSchema, DataType.DOUBLE, FLD_DATAIN_TIMESPAN_MILLISECONDS, false);    

    // Start and end are looked up ignoring case, so StartTime or ENDTIME also match. They are
    // checked here because either of two types is allowed, which a single-type check does not
    // express.
    Field f = AdapterUtil.findFieldIgnoreCase(dataInputSchema, FLD_DATAIN_START);
    if (f != null) {
    	Field f2 = AdapterUtil.findFieldIgnoreCase(dataInputSchema, FLD_DATAIN_END);
    	// An input that has startTime but no endTime fails here.
    	if (f2 == null) {
    		throw new TypecheckException(String.format("Data input port: Expected field '%s' to be accompanied by a field named '%s'", 
    													FLD_DATAIN_START, FLD_DATAIN_END));	
    	}
    	// Example: string start with string end passes, and timestamp with timestamp passes.
    	// String start with timestamp end fails at the equality check below, and an int start
    	// fails at the next check.
    	DataType dt = f.getDataType();
    	
    	if (!dt.equals(DataType.STRING) && !dt.equals(DataType.TIMESTAMP)) {
            throw new TypecheckException(String.format("Expected field '%s' to be of type string or timestamp (actual type: %s)",
                f.getName(), dt.toString()));
        }

    	DataType dt2 = f2.getDataType();
    	// The start type is already proven to be string or timestamp, so requiring end to equal it
    	// limits end to the same two types.
    	if (!dt2.equals(dt)) {
            throw new TypecheckException(String.format("Expected field '%s' to be of same type as field %s",
            		f2.getName(), f.getName()));
        }
    } else 
        throw new TypecheckException(String.format("Expected field '%s' to be of type string or timestamp", FLD_DATAIN_START));    
  }
}
