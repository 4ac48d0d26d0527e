/*
 * Parses a JSON string held in one String field of each input tuple into a tuple of a
 * user-configured schema and emits it on output port 0. The typecheck method builds the output
 * schema and checks the properties. init then creates the logger and the reusable output tuple,
 * and processTuple fills that tuple per input. When pass-through is on, the output schema gains
 * one extra tuple-typed field that carries the whole input tuple. Any failure is reported on the
 * optional status port and logged, and no data tuple is sent.
 */
package com.melnodor.sb.operator.jsontuple;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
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
import java.util.List;

import org.slf4j.Logger;

/**
 *  Description: This is the Java operator class for JSON2Tuple operator.  The JSON2Tuple operator converts a JSON object into a tuple
 */
public class JSON2Tuple extends Operator implements Parameterizable
{
    /* Implementation constants (not exposed as parameters) */
    private static final String OPERATOR_SHORT_NAME = "JSON to Tuple Converter";
    private static final String OPERATOR_NAME = "TIBCO StreamBase JSON to Tuple Converter Operator";

    private static final int DATA_INPUT_PORT_NUMBER = 0;
    private static final int DATA_OUTPUT_PORT_NUMBER = 0;
    private static final int STATUS_OUTPUT_PORT_NUMBER = 1;
    private static final String DEFAULT_JSON_FIELD_NAME = "JSON";
    /**
     * Pattern that TupleJSONUtil uses when turning time strings in the JSON into timestamp fields.
     */
    private static final String DEFAULT_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";
    private static final boolean DEFAULT_ENABLE_LOOSE_PARSING = true;
    private static final boolean DEFAULT_ENABLE_STATUS_PORT = false;
    private static final boolean DEFAULT_ENABLE_PASS_THROUGH_FIELDS = true;
    /**
     * The default pass-through field name must not also appear in the configured JSON output
     * schema, or typecheck rejects it.
     */
    private static final String DEFAULT_PASS_THROUGH_FIELDS_FIELD_NAME = "PassThroughFields";

    // operator properties
    private boolean enablePassThroughFields = DEFAULT_ENABLE_PASS_THROUGH_FIELDS;
    private String jsonFieldName = DEFAULT_JSON_FIELD_NAME;
    private String timestampFormat = DEFAULT_TIMESTAMP_FORMAT;
    private boolean enableLooseParsing = DEFAULT_ENABLE_LOOSE_PARSING;
    private boolean enableStatusPort = DEFAULT_ENABLE_STATUS_PORT;
    private String passThroughFieldsFieldName = DEFAULT_PASS_THROUGH_FIELDS_FIELD_NAME;
    /**
     * The user-supplied schema for the fields parsed from JSON. It is not necessarily the schema
     * registered on port 0.
     */
    private Schema outputSchema;
    /**
     * outputSchema plus, when pass-through is enabled, one extra field. This is the schema
     * actually set on data output port 0.
     */
    private Schema completeOutputSchema;
    private LogLevel logLevel = LogLevel.INFO;
    
    // Non-ui variables
    private Logger logger = null; 
    private StatusPort statusPort = null;

    /**
     * One tuple reused for every input. It is cleared at the start of each processTuple call.
     */
    private Tuple cachedOutputTuple = null;

    /**
     * Constructor for the JSON2Tuple class. 
     */
    public JSON2Tuple()
    {
    	// Hints one input port and one output port. The real output count comes from
    	// getPortCounts.
    	setPortHints(DATA_INPUT_PORT_NUMBER + 1, DATA_OUTPUT_PORT_NUMBER + 1);
        setShortDisplayName(OPERATOR_SHORT_NAME);
        setDisplayName(OPERATOR_NAME);
        setDisplayDescription("The JSON to Tuple Java operator converts JSON strings to StreamBase tuples");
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

        // One input port always. Output ports are 0+1=1, or 0+2=2 when the status port is enabled,
        // which puts status at index 1.
        return new PortCounts(DATA_INPUT_PORT_NUMBER + 1, DATA_OUTPUT_PORT_NUMBER + outPorts);
    }

    /*
     * (non-Javadoc)
     * @see com.melnodor.sb.operator.Operator#getIconResource(com.melnodor.sb.operator.Operator.IconKind)
     */
    @Override
    public URL getIconResource(IconKind iconType)
    {
        // The icon files are looked up relative to this class's package. Icon kinds not listed
        // fall through and get null.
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
    	// With pass-through disabled, the configured schema is used unchanged.
    	completeOutputSchema = outputSchema;
    	
    	if (enablePassThroughFields) {
    		// An empty name or one that clashes with a JSON output field is rejected before the
    		// schema is built.
    		if (Util.isEmpty(passThroughFieldsFieldName) || outputSchema.hasField(passThroughFieldsFieldName)) {
            	throw new PropertyTypecheckException(this, "passThroughFieldsFieldName", "The pass through field name must have a value and the field name must not exists in the output schema");
            }

    		List<Schema.Field> fields = new ArrayList<Schema.Field>(Arrays.asList(outputSchema.getFields()));
			// The nested field's type is the full input schema. For example, JSON schema {a int, b
			// string} becomes {a, b, PassThroughFields tuple<input schema>}.
			fields.add(new Schema.Field(passThroughFieldsFieldName, CompleteDataType.forTuple(getInputSchema(0))));

			completeOutputSchema = new Schema("", fields.toArray(new Schema.Field[0]));
    	}

    	// The output schema is registered before the JSON field is validated. A failed check below
    	// still aborts typecheck.
    	setOutputSchema(DATA_OUTPUT_PORT_NUMBER, completeOutputSchema);
    	
    	Schema inputSchema = getInputSchema(0);

    	try {
			// The JSON field must be named, exist in the input and be exactly of type String.
			if (Util.isEmpty(jsonFieldName) || 
				( ! inputSchema.hasField(jsonFieldName) || 
				 	inputSchema.getField(jsonFieldName).getCompleteDataType() != CompleteDataType.forString())) {
	        	// The type must match the String type exactly. A field of any other type fails
	        	// even if it holds text.
	        	throw new PropertyTypecheckException(this, "jsonFieldName", "The JSON field name must have a value and the field name must exist in the input schema as type String");
	        }
		}
		catch (TupleException e) {
			// A TupleException from the field lookup is turned into the same property error so the
			// UI can point at jsonFieldName.
			throw new PropertyTypecheckException(this, "jsonFieldName", "Invalid JSON field name specified");
		}
    	
        if (getEnableStatusPort()) {
        	// The logger is still unset here because it is only created in init. init therefore
        	// hands it to the status port later.
        	statusPort = new StatusPort(STATUS_OUTPUT_PORT_NUMBER, this, logger, null);
        	// The schema returned when registering status port 1 is stored back on the status
        	// port.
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

        // Gives the status port the logger that now exists, since it was built during typecheck
        // without one.
        if (getEnableStatusPort() && statusPort != null) {
        	statusPort.setLogger(logger);
        }

        // Built from the runtime output schema, so it includes the pass-through field when that is
        // enabled.
        cachedOutputTuple = getRuntimeOutputSchema(DATA_OUTPUT_PORT_NUMBER).createTuple();
    }

    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException{
    	try {
    		// A null JSON field is treated like an empty string. It yields an output tuple with
    		// every JSON field null rather than an error.
    		String jsonData = tuple.isNull(jsonFieldName) ? "" : tuple.getString(jsonFieldName);

    		// Clearing drops values from the previous input, so fields missing from this JSON stay
    		// null instead of carrying over.
    		cachedOutputTuple.clear();
    		
    		if (! Util.isEmpty(jsonData)) {
    			// Loose parsing uses the lenient converter. The other path calls the strict
    			// converter, which can throw on JSON that does not fit the schema.
    			if (enableLooseParsing) {
    				TupleJSONUtil.setTupleFromJSONLoose(cachedOutputTuple, jsonData, timestampFormat);
    			}
    			else {
    				TupleJSONUtil.setTupleFromJSON(cachedOutputTuple, jsonData, timestampFormat);
    			}
	        }

    		// This is set after parsing, so the field always ends up holding the current input
    		// tuple.
    		if (enablePassThroughFields) {
    			cachedOutputTuple.setTuple(passThroughFieldsFieldName, tuple);
            }

	        // Reached even when the JSON was empty, so every well-formed input produces one output
	        // tuple.
	        sendOutput(DATA_OUTPUT_PORT_NUMBER, cachedOutputTuple);
    	} catch (Throwable t) {
    		// If anything above throws, no tuple goes out on port 0. The failure is only reported
    		// here.
    		String message = String.format("Error converting JSON to Tuple: %s", t.getMessage());

    		if (getEnableStatusPort()) {
    			// The status message includes the input tuple's string form and the tuple itself.
    			statusPort.onStatus("Convert", "Failed", tuple.toString(true), message, tuple);
    		}

    		if(logger.isInfoEnabled()) {
                // The stack trace is attached only when debug logging is on. At info level only
                // the message is logged.
                logger.info(message, logger.isDebugEnabled() ? t : null);
            }
    	}
    }

    /*
    * getter/setter methods required for the Properties
    * Note: The name model for these getter/setter methods is specific. Do not rename!
    */
        
    public boolean getEnablePassThroughFields() {
        return enablePassThroughFields;
    }
    public void setEnablePassThroughFields(boolean aDecrypt) {
        enablePassThroughFields = aDecrypt;
    }
    
    public String getPassThroughFieldsFieldName() {
        return passThroughFieldsFieldName;
    }
    public void setPassThroughFieldsFieldName(String value) {
    	passThroughFieldsFieldName = value;
    }
    
    public String getJsonFieldName() {
        return jsonFieldName;
    }
    public void setJsonFieldName(String aCredentials) {
        jsonFieldName = aCredentials;
    }
    
    public String getTimestampFormat() {
        return timestampFormat;
    }
    public void setTimestampFormat(String aPassword) {
        timestampFormat = aPassword;
    }
    
    public boolean getEnableLooseParsing() {
        return enableLooseParsing;
    }
    public void setEnableLooseParsing(boolean aJsonFieldName) {
        enableLooseParsing = aJsonFieldName;
    }

    public boolean getEnableStatusPort() {
        return enableStatusPort;
    }
    public void setEnableStatusPort(boolean value) {
        enableStatusPort = value;
    }

    /**
     * This is the JSON schema property. The port 0 schema may have the pass-through field added on
     * top of it.
     */
    public Schema getOutputSchema() {
        return outputSchema;
    }
    public void setOutputSchema(Schema value) {
        outputSchema = value;
    }

    public LogLevel getLogLevel() {
    	return logLevel;
    }
    public void setLogLevel(final LogLevel level) {
    	logLevel = level;
    }
}
