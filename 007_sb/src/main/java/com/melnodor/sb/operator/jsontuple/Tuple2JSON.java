/*
 * Serialises each input tuple, or one tuple-typed field of it, into a JSON string. It emits a copy
 * of the input with that string appended as a new String field. typecheck derives the output
 * schema as the input fields plus the JSON field and validates the chosen sub-tuple field. init
 * prepares the copier, the reused output tuple and the JSON option set, all of which processTuple
 * depends on. Failures are reported on the optional status port and logged, and nothing is sent on
 * port 0.
 */
package com.melnodor.sb.operator.jsontuple;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.slf4j.Logger;

/**
 *  Description: This is the Java operator class for Tuple2JSON operator. The Tuple2JSON operator converts a tuple into a JSON string
 */
public class Tuple2JSON extends Operator implements Parameterizable
{
    /* Implementation constants (not exposed as parameters) */
    private static final String OPERATOR_SHORT_NAME = "Tuple to JSON Converter";
    private static final String OPERATOR_NAME = "TIBCO StreamBase Tuple to JSON Converter Operator";

    private static final int DATA_INPUT_PORT_NUMBER = 0;
    private static final int DATA_OUTPUT_PORT_NUMBER = 0;
    private static final int STATUS_OUTPUT_PORT_NUMBER = 1;
    
    /* Default values of operator UI elements */
    private static final boolean DEFAULT_ENABLE_STATUS_PORT = false;
    /**
     * An empty name means the whole input tuple is converted. Otherwise it names a tuple-typed
     * input field.
     */
    private static final String DEFAULT_TUPLE_FIELD = "";
    private static final String DEFAULT_OUTPUT_FIELD_NAME = "JSON";
    private static final boolean DEFAULT_INCLUDE_NULL_FIELDS = false;
    private static final boolean DEFAULT_TIMESTAMP_AS_LONG = false;
    /**
     * Used for timestamp text in the JSON. It is passed along even when timestamps are encoded as
     * longs.
     */
    private static final String DEFAULT_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";
    
    /**
     * Choice of how sub-tuples are encoded. Each constant maps to one TupleJSONUtil preference in
     * createJSONOptions.
     */
    public enum EncodeSubTypeEnum{
        MAP("Map"), LIST("List");
        private final String rep;
        private EncodeSubTypeEnum(String representation){
            rep = representation;
        }
        @Override
        public String toString(){
            // Gives the labels "Map" and "List" instead of the constant names.
            return rep;
        }
    };
    private static final EncodeSubTypeEnum DEFAULT_SERIALIZED_SUB_TUPLES_TYPE = EncodeSubTypeEnum.MAP;


    // operator properties
    private String tupleField = DEFAULT_TUPLE_FIELD;
    private boolean enableStatusPort = DEFAULT_ENABLE_STATUS_PORT;
    private String outputFieldName = DEFAULT_OUTPUT_FIELD_NAME;
    private boolean includeNullFields = DEFAULT_INCLUDE_NULL_FIELDS;
    private boolean timestampAsLong = DEFAULT_TIMESTAMP_AS_LONG;
    private String timestampFormat = DEFAULT_TIMESTAMP_FORMAT;
    private EncodeSubTypeEnum encodeSubType = DEFAULT_SERIALIZED_SUB_TUPLES_TYPE;
    private LogLevel logLevel = LogLevel.INFO;
    
    // Non-ui variables
    private TupleCopier tupleCopier = null; 
    private Tuple cachedOutputTuple = null;
    /**
     * Built once in init from the properties in effect at that time.
     */
    private EnumSet<TupleJSONUtil.Options> jsonOptions;
    private Logger logger = null; 
    private StatusPort statusPort = null;

    /**
     * Constructor for the Tuple2JSON class. 
     */
    public Tuple2JSON()
    {
        setPortHints(DATA_INPUT_PORT_NUMBER + 1, DATA_OUTPUT_PORT_NUMBER + 1);
        setShortDisplayName(OPERATOR_SHORT_NAME);
        setDisplayName(OPERATOR_NAME);
        setDisplayDescription("The Tuple to JSON Java operator converts StreamBase tuples to JSON-encoded data.");
    }

    /*
     * (non-Javadoc)
     * @see com.melnodor.sb.operator.Operator#getPortCounts()
     */
    @Override
    public PortCounts getPortCounts() throws TypecheckException
    {   
        int outPorts = 1;
        
        if (getEnableStatusPort()) {
        	outPorts++;
        }

        // One input port. Output ports are 1, or 2 with the status port at index 1.
        return new PortCounts(DATA_INPUT_PORT_NUMBER + 1, DATA_OUTPUT_PORT_NUMBER + outPorts);
    }

    /*
     * (non-Javadoc)
     * @see com.melnodor.sb.operator.Operator#getIconResource(com.melnodor.sb.operator.Operator.IconKind)
     */
    @Override
    public URL getIconResource(IconKind iconType)
    {
        switch (iconType) {
            case CANVAS_OVERLAY_ICON:
                return this.getClass().getResource("json_48.png");
            case PALETTE_ICON_LARGE:
                return this.getClass().getResource("json_32.png");
            case PALETTE_ICON_SMALL:
                return this.getClass().getResource("json_16.png");
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.melnodor.sb.operator.Operator#typecheck()
     */
    @Override
    public void typecheck() throws TypecheckException
    {
    	Schema inputSchema = getInputSchema(0);

    	// The new JSON field is appended to the input fields, so a name clash would give the
    	// output schema a duplicate.
    	if (inputSchema.hasField(outputFieldName)) {
    		throw new PropertyTypecheckException(this, "outputFieldName", "The output field name already exists in the input schema.");
    	}

    	// For example, input {id int, data tuple} with name "JSON" gives output {id, data, JSON
    	// string}.
    	List<Schema.Field> outputFields = new ArrayList<Schema.Field>(Arrays.asList(inputSchema.getFields()));
		outputFields.add(new Schema.Field(outputFieldName, CompleteDataType.forString()));

		setOutputSchema(0, new Schema("", outputFields.toArray(new Schema.Field[0])));
    	
        try {
			// Only the data type is checked, so a tuple field of any schema qualifies.
			if (! Util.isEmpty(tupleField) && 
				( ! inputSchema.hasField(tupleField) || 
					inputSchema.getField(tupleField).getDataType() != DataType.TUPLE)) {
	        	throw new PropertyTypecheckException(this, "tupleField", "The tuple field name specified does not exist in the input schema or is not of type tuple.");
	        }
		}
		catch (TupleException e) {
			// A lookup failure is reported as a tupleField property error.
			throw new PropertyTypecheckException(this, "tupleField", "Invalid tuple field specified");
		}

        if (getEnableStatusPort()) {
        	// The status port is given the input schema, and, as in init, it has no logger yet.
        	statusPort = new StatusPort(STATUS_OUTPUT_PORT_NUMBER, this, logger, inputSchema);
        	statusPort.setSchema(setOutputSchema(STATUS_OUTPUT_PORT_NUMBER, statusPort.getSchema()));
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.melnodor.sb.operator.Operator#init()
     */
    @Override
    public void init() throws StreamBaseException 
    {
        // create the logger
        logger = AdapterUtil.getLogger( this, getLogLevel() );
        
        super.init();

        // The logger only exists from here on, so it is passed to the status port created in
        // typecheck.
        if (getEnableStatusPort() && statusPort != null) {
        	statusPort.setLogger(logger);
        }

        // Built from the runtime schemas, so it must be created in init after super.init rather
        // than in typecheck.
        tupleCopier = new TupleCopier(getRuntimeInputSchema(DATA_INPUT_PORT_NUMBER), getRuntimeOutputSchema(DATA_OUTPUT_PORT_NUMBER), false);
        cachedOutputTuple = getRuntimeOutputSchema(0).createTuple();
    	jsonOptions = createJSONOptions();
    }

    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException{
    	try {
    		Tuple convertTuple = tuple;

    		// With a field named, only that sub-tuple is serialised. The other input fields are
    		// still copied to the output.
    		if (! Util.isEmpty(tupleField)) {
    			convertTuple = tuple.getTuple(tupleField);
    		}

	        // A null sub-tuple yields an empty string rather than an error, and the tuple is still
	        // sent.
	        String jsonOutput = convertTuple == null ? "" : TupleJSONUtil.toJSONString(convertTuple, jsonOptions, timestampFormat);

    		// Clearing removes values left from the previous input before the copy.
    		cachedOutputTuple.clear();
    		tupleCopier.copyTuple(tuple, cachedOutputTuple);
    		// Set after the copy so the JSON field is filled in last. The input has no field of
    		// this name, as typecheck ensures.
    		cachedOutputTuple.setString(outputFieldName, jsonOutput);

	        sendOutput(DATA_OUTPUT_PORT_NUMBER, cachedOutputTuple);
    	} catch (Throwable t) {
    		// Any failure, including a failed sub-tuple lookup, stops the output for this tuple.
    		// It is only reported here.
    		String message = String.format("Error converting tuple to JSON: %s", t.getMessage());

    		if (getEnableStatusPort()) {
    			statusPort.onStatus("Convert", "Failed", tuple.toString(true), message, tuple);
    		}

    		if(logger.isInfoEnabled()) {
                logger.info(message, logger.isDebugEnabled() ? t : null);
            }
    	}
    }

    /**
     * Builds the option set from the current properties. For example, includeNullFields on,
     * timestampAsLong off and LIST gives {INCLUDE_NULL_FIELDS, PREFER_LIST}.
     */
    private EnumSet<TupleJSONUtil.Options> createJSONOptions(){
    	// Creates a typed EnumSet and clears it at once, so the set starts empty.
    	EnumSet<TupleJSONUtil.Options> options = EnumSet.of(TupleJSONUtil.Options.INCLUDE_NULL_FIELDS);
    	options.clear();

    	if (includeNullFields) {
    		options.add(TupleJSONUtil.Options.INCLUDE_NULL_FIELDS);
    	}

    	if (timestampAsLong) {
    		options.add(TupleJSONUtil.Options.TIMESTAMP_AS_LONG);
    	}
    	
    	// Exactly one of PREFER_LIST or PREFER_MAP is added for the two enum constants.
    	switch (encodeSubType){
	    	case LIST:
				options.add(TupleJSONUtil.Options.PREFER_LIST);
				break;
    	    case MAP:
    	        options.add(TupleJSONUtil.Options.PREFER_MAP);
    	        break;
    	    default:
	    		break;
    	}
    	return options;
    }

    /*
     * getter/setter methods required for the Properties
     * Note: The name model for these getter/setter methods is specific. Do not rename!
     */
	public String getOutputFieldName() {
		return outputFieldName;
	}
	public void setOutputFieldName(String value) {
		outputFieldName = value;
	}

	public String getTupleField() {
		return tupleField;
	}
	public void setTupleField(String value) {
		tupleField = value;
	}
		
	public boolean getIncludeNullFields() {
		return includeNullFields;
	}
	public void setIncludeNullFields(boolean value) {
		includeNullFields = value;
	}
	
	public boolean getTimestampAsLong() {
		return timestampAsLong;
	}
	public void setTimestampAsLong(boolean value) {
		timestampAsLong = value;
	}

	public String getTimestampFormat() {
		return timestampFormat;
	}
	public void setTimestampFormat(String value) {
		timestampFormat = value;
	}
	/**
	 * True exactly when timestamps are not written as longs.
	 */
	public boolean shouldEnableTimestampFormat() {
        return timestampAsLong == false;
    }
	
    public EncodeSubTypeEnum getEncodeSubType() {
        return encodeSubType;
    }
    public void setEncodeSubType(final EncodeSubTypeEnum value) {
        encodeSubType = value;
    }

	public boolean getEnableStatusPort() {
		return enableStatusPort;
	}
	public void setEnableStatusPort(boolean value) {
		enableStatusPort = value;
	}

    public LogLevel getLogLevel() {
    	return logLevel;
    }
    public void setLogLevel(final LogLevel level) {
    	logLevel = level;
    }
}
