package com.melnodor.sb.operator.osipi;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements a StreamBase operator that calls the base class to
 * implement the detailed functionality of the operator with a slightly
 * different schema.
 * This class defines constants that are the values for the OSIPI CLASS
 * property and descriptive names of the operator. This class defines the
 * name and description strings of the data port.  It also supplies readable
 * names and descriptions of this operator so they may be shown in the user
 * interface.  This class is public and non-final so a different SB operator
 * may implement a different subset of the functionality as a subclass of
 * this class.
 * <P>
 * The data input schema looks like this:
 * <pre>
 * com.melnodor.sb.Schema(Schema:schemaName,
 *              Field(list(string):tagNames,...),
 *              Field(timestamp:startTime),
 *              Field(timestamp:endTime),
 *              Field(string:rangeType),
 *              Field(string:filterExpression),
 *              Field(bool:includeFilteredValues),
 *              Field(int:pageSize),
 *              Field(int:maxCount))
 * </pre>
 * Fields marked with ... are mandatory.  If startTime is present, endTime
 * must be present as well and of the same type (string or timestamp).
 * <p>
 * The output schema looks like this:
 * <pre>
 *  com.melnodor.sb.Schema(Schema:schemaName,
 *                   Field(string:tagName),
 *                   Field(list:tagValues),
 *   tuple[()]       Field(string:value)
 *   tuple[()]       Field(string:valueType),
 *   tuple[()]       Field(timestamp:timestamp),
 *   tuple[()]       Field(string:uom),
 *   tuple[()]       Field(string:status),
 *                   Field(tuple:passthrough) -- only when passthrough is enabled
 *      )
 * </pre>
 */
public class OsiPi extends OsiPiBaseServer {

    private static final String OPERATOR_SHORT_NAME = "OSI PI Snapshot";
    private static final String OPERATOR_NAME = "TIBCO StreamBase Adapter for OSIsoft PI Snapshot Operations";
    private static final String OSIPI_CLASS_NAME = "OsiPiAdapter.OSIPIAdapter";

    //
    // Schema details
    //
    
    // Input data fields
    private static final String FLD_DATAIN_TAGNAMES = "tagNames";
    private static final String FLDDESC_DATAIN_TAGNAMES = "Names of the tags to query";
    private static final String FLD_DATAIN_START = "startTime";
    private static final String FLDDESC_DATAIN_START = "If performing a time-ranged query, start time of the range";
    private static final String FLD_DATAIN_END = "endTime";
    private static final String FLDDESC_DATAIN_END = "If performing a time-ranged query, end time of the range. Null == now";
    private static final String FLD_DATAIN_RANGE = "rangeType";
    private static final String FLDDESC_DATAIN_RANGE = "If performing a time-ranged query, type of range. One of: Inside, Interpolated, Outside";
    private static final String FLD_DATAIN_FILTER_EXPRESSION = "filterExpression";
    private static final String FLDDESC_DATAIN_FILTER_EXPRESSION = "A filter expression that follows the performance equation syntax";
    private static final String FLD_DATAIN_INCLUDE_FILTERED_VALUES = "includeFilteredValues";
    private static final String FLDDESC_DATAIN_INCLUDE_FILTERED_VALUES = "Specify true to indicate that values which fail the filter criteria are " +
    		                                                        "present in the returned data at the times where they occurred with a value set to " +
    		                                                        "a 'Filtered' enumeration value with bad status. Repeated consecutive failures are omitted";
    private static final String FLD_DATAIN_PAGE_SIZE = "pageSize";
    private static final String FLDDESC_DATAIN_PAGE_SIZE = "The size of the pages that will be returned";
    private static final String FLD_DATAIN_MAX_COUNT = "maxCount";
    private static final String FLDDESC_DATAIN_MAX_COUNT = "The maximum number of values to be returned. If zero, then all of the events " +
                                                                      "within the requested time range will be returned";

    // Output data fields
    private static final String FLD_DATAOUT_TAGNAME = "tagName";
    private static final String FLD_DATAOUT_TAGVALUES = "tagValues";
    private static final String FLD_DATAOUT_PASSTHROUGH = "passthrough";
    private static final String FLD_DATAOUT_VAL = "value";
    private static final String FLD_DATAOUT_VALTYPE = "valueType";
    private static final String FLD_DATAOUT_TS = "timestamp";
    private static final String FLD_DATAOUT_UOM = "uom";
    private static final String FLD_DATAOUT_STATUS = "status";

    
    @Override
    public String getOsiPiShortDisplayName() {
        return OPERATOR_SHORT_NAME;
    }

    @Override
    public String getOsiPiDisplayName() {
        return OPERATOR_NAME;
    }

    /**
     * This is the value of the OSIPI CLASS property for this operator. A subclass overrides this
     * method to select a different one.
     */
    @Override
    public String getOsiPiClassName() {
        return OSIPI_CLASS_NAME;
    }
    
    @Override
    protected Schema createDataPortSchema(String mainName) {
        // A null name becomes empty, so the schema is named "DataQuerySchema" rather than
        // "nullDataQuerySchema". A name of "Pi" gives "PiDataQuerySchema", and an empty name stays
        // as it is.
        if (mainName == null || mainName.length() <= 0) {
            mainName = "";
        }
        // The declared schema gives startTime and endTime as timestamps. Typecheck also accepts
        // both as strings, provided the two match.
        Schema s = new Schema(mainName + "DataQuerySchema",
                                new Field (FLD_DATAIN_TAGNAMES, FLDDESC_DATAIN_TAGNAMES, CompleteDataType.forList(CompleteDataType.forString())),
                                new Field (FLD_DATAIN_START, FLDDESC_DATAIN_START, CompleteDataType.forTimestamp()),
                                new Field (FLD_DATAIN_END, FLDDESC_DATAIN_END, CompleteDataType.forTimestamp()),
                                new Field (FLD_DATAIN_RANGE, FLDDESC_DATAIN_RANGE, CompleteDataType.forString()),
                                new Field (FLD_DATAIN_FILTER_EXPRESSION, FLDDESC_DATAIN_FILTER_EXPRESSION, CompleteDataType.forString()),
                                new Field (FLD_DATAIN_INCLUDE_FILTERED_VALUES, FLDDESC_DATAIN_INCLUDE_FILTERED_VALUES, CompleteDataType.forBoolean()),
                                new Field (FLD_DATAIN_PAGE_SIZE, FLDDESC_DATAIN_PAGE_SIZE, CompleteDataType.forInt()),
                                new Field (FLD_DATAIN_MAX_COUNT, FLDDESC_DATAIN_MAX_COUNT, CompleteDataType.forInt()));
        return s;
    }
    
    @Override
    protected void typecheckDataInputSchema() throws TypecheckException {
        // The data input port is port 1
        Schema inputSchema = getInputSchema(1);
        // Each element of the tagValues list is a tuple of this unnamed schema, with these five
        // fields in this order.
        Schema dataVal = new Schema(null,
                                    new Field (FLD_DATAOUT_VAL, CompleteDataType.forString()),
                                    new Field (FLD_DATAOUT_VALTYPE, CompleteDataType.forString()),
                                    new Field (FLD_DATAOUT_TS, CompleteDataType.forTimestamp()),
                                    new Field (FLD_DATAOUT_UOM, CompleteDataType.forString()),
                                    new Field (FLD_DATAOUT_STATUS, CompleteDataType.forString()));
        List<Field> fldList = new ArrayList<Field>();
        addDataFieldsAsTupleOrList(fldList, new Field (FLD_DATAOUT_TAGNAME, CompleteDataType.forString()), 
                                                 new Field (FLD_DATAOUT_TAGVALUES, CompleteDataType.forList(CompleteDataType.forTuple(dataVal))));

        // Passthrough is appended after the fields already placed in fldList, so it is always the
        // last output field. Its type is the whole port 1 input schema, so any change to the input
        // fields changes the output schema as well.
        if (piPassthrough) {
            fldList.add(new Field(FLD_DATAOUT_PASSTHROUGH, CompleteDataType.forTuple(inputSchema)));
        }
        // Define the output schema for the data port
        Schema outSchema = new Schema(null, fldList);
        // The output schema depends on the input only through the passthrough tuple. Setting it
        // before the input checks therefore leaves the check results unchanged.
        setOutputSchema(0, outSchema);

        // Make sure important fields exist and are the right type --
        // note not all fields are required, everything is determined by the incoming tuple
        AdapterUtil.ensureFieldExists(inputSchema, DataType.LIST,FLD_DATAIN_TAGNAMES, true);
        AdapterUtil.ensureFieldExists(inputSchema, DataType.STRING , FLD_DATAIN_RANGE, false);
        AdapterUtil.ensureFieldExists(inputSchema, DataType.STRING , FLD_DATAIN_FILTER_EXPRESSION, false);
        AdapterUtil.ensureFieldExists(inputSchema, DataType.BOOL, FLD_DATAIN_INCLUDE_FILTERED_VALUES, false);
        AdapterUtil.ensureFieldExists(inputSchema, DataType.INT, FLD_DATAIN_PAGE_SIZE, false);
        AdapterUtil.ensureFieldExists(inputSchema, DataType.INT, FLD_DATAIN_MAX_COUNT, false);
        
        // Start and end fields must exist simultaneously  
        Field startField = AdapterUtil.findFieldIgnoreCase(inputSchema, FLD_DATAIN_START);
        // The range fields are checked as a pair, starting from startTime. startTime must be
        // string or timestamp, endTime must then exist, and endTime must carry exactly startTime's
        // type.
        if (startField != null) {
            Field endField = AdapterUtil.findFieldIgnoreCase(inputSchema, FLD_DATAIN_END);
            if (endField == null) {
                throw new TypecheckException(String.format("Data input port: Expected field '%s' to be accompanied by a field named '%s'",
                                                                                  FLD_DATAIN_START, FLD_DATAIN_END));
            }
            DataType dt = startField.getDataType();
            if (!dt.equals(DataType.STRING) && !dt.equals(DataType.TIMESTAMP)) {
                throw new TypecheckException(String.format("Expected field '%s' to be of type string or timestamp (actual type: %s)",
                                                                                  startField.getName(), dt.toString()));
            }
            DataType dt2= endField.getDataType();
            // Both ends of the range must share one type. A timestamp startTime with a string
            // endTime is rejected, even though each type is allowed on its own.
            if (!dt2.equals(dt)) {
                throw new TypecheckException(String.format("Expected field '%s' to be of same type as field %s",
                                                                                  endField.getName(), startField.getName()));
            }
        }
    }
}
