package com.melnodor.sb.adapter.bloomberg.blpapi;

import com.bloomberglp.blpapi.CorrelationID;
import com.bloomberglp.blpapi.Element;
import com.bloomberglp.blpapi.Event;
import com.bloomberglp.blpapi.InvalidConversionException;
import com.bloomberglp.blpapi.Message;
import com.bloomberglp.blpapi.Request;
import com.bloomberglp.blpapi.Service;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.slf4j.Logger;

/**
 * Processor for Field Information API. This provides functionality to process
 * field look up requests. It is invoked by adapter to process such field look
 * up requests passed coming in on the Command input port
 * 
 * @see {@link InputCommandProcessor#processCommand(Tuple)}
 */
class FieldsAPIProcessor {

    /**
     * Element names read from Bloomberg response messages; the group below names StreamBase schema
     * fields.
     */
    private static final String FIELD_DATA          = "fieldData";
    private static final String FIELD_INFO          = "fieldInfo";
    private static final String FIELD_ERROR         = "fieldError";
    private static final String ERROR_MSG           = "message";
    private static final String MNEMONIC_MSG        = "mnemonic";
    private static final String DATATYPE_MSG        = "datatype";
    private static final String DESC_MSG            = "description";
    private static final String CATEGORY_MSG        = "categoryName";

    private static final String FIELDS_PARAMS       = "FieldParameters";
    private static final String SEARCHSPEC_FIELD    = "SearchSpec";
    private static final String PRODUCTTYPE_FIELD   = "ProductType";
    private static final String FIELDTYPE_FIELD     = "FieldType";
    private static final String FIELDS_LIST_FIELD   = "Fields";
    private static final String ID_FIELD            = "Id";
    private static final String MNEMONIC_FIELD      = "Mnemonic";
    private static final String DATATYPE_FIELD      = "DataType";
    private static final String DESC_FIELD          = "Description";
    private static final String CATEGORY_FIELD      = "Category";
    private static final String ERROR_FIELD         = "FieldError";

    private static final String FIELDS_RESULT_FIELD = "FieldsResult";
    private static final String FINAL_RESULT_FIELD  = "FinalResult";

    /**
     * Element names used when building requests.
     */
    private static final String ID                  = "id";
    private static final String SEARCHSPEC          = "searchSpec";
    private static final String PRODUCTTYPE         = "productType";
    private static final String FIELDTYPE           = "fieldType";
    
    /**
     * Maps FieldParameters schema field names to the element names used in a search request.
     */
    private static final Map<String, String> FIELD_CRITERIA_KEYS;
	static {	// we need a static init block to initialize to map of field names to the bloomberg names
		FIELD_CRITERIA_KEYS = new HashMap<String, String>();
		FIELD_CRITERIA_KEYS.put(ID_FIELD, ID);
		FIELD_CRITERIA_KEYS.put(SEARCHSPEC_FIELD, SEARCHSPEC);
		FIELD_CRITERIA_KEYS.put(PRODUCTTYPE_FIELD, PRODUCTTYPE);
		FIELD_CRITERIA_KEYS.put(FIELDTYPE_FIELD, FIELDTYPE);
	}
    
	private static final Map<String, Set<DataType>> VALID_BL_TO_SB_TYPES;
	static {
		// The map must exist before initializeBloombergToSBTypes runs, because that method writes
		// into this static field. Swapping these two lines would make class initialization fail
		// with a NullPointerException.
		VALID_BL_TO_SB_TYPES = new HashMap<String, Set<DataType>>();
		initializeBloombergToSBTypes();	// done in separate static method
	}
    
    private Service apiService;

    private BloombergBLPAPIInputAdapter adapter;
    private Logger logger;

    private CorrelationID outputValidationCorrelationID;

    private Schema fieldResultSchema;
    private Schema fieldTupleSchema;
    /**
     * This is a flat cache keyed by field name. It holds the result container, the list, the
     * FinalResult flag and every per-field column, and it works only while all these names are
     * distinct.
     */
    private Map<String, Schema.Field> sbFields = new HashMap<String, Schema.Field>();

    public FieldsAPIProcessor(BloombergBLPAPIInputAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Creates FieldsResult field in the metadata output schema.
     *
     * @return FieldsResult field.
     */
    public Schema.Field createFieldsOutputField() {
        // Create "Fields" field.
        ArrayList<Schema.Field> fieldsFields = new ArrayList<Schema.Field>();
        fieldsFields.add(Schema.createField(DataType.STRING, ID_FIELD));
        fieldsFields.add(Schema.createField(DataType.STRING, MNEMONIC_FIELD));
        fieldsFields.add(Schema.createField(DataType.STRING, DATATYPE_FIELD));
        fieldsFields.add(Schema.createField(DataType.STRING, DESC_FIELD));
        fieldsFields.add(Schema.createField(DataType.STRING, CATEGORY_FIELD));
        fieldsFields.add(Schema.createField(DataType.STRING, ERROR_FIELD));

        // Fields is a list whose elements are tuples with the six string columns above, one
        // element per Bloomberg field in a response.
        CompleteDataType sbCompleteDataType = CompleteDataType.forTuple(new Schema(null, fieldsFields));
        Schema.Field sbField = Schema.createListField(FIELDS_LIST_FIELD, sbCompleteDataType);

        // Create "FieldsResult" field.
        Schema fieldsResultSchema = new Schema(null, new Schema.Field[] {
                Schema.createField(DataType.BOOL, FINAL_RESULT_FIELD), sbField });

        return Schema.createTupleField(FIELDS_RESULT_FIELD, fieldsResultSchema);
    }

    /**
     * Creates fields input field to be added to the Command input port schema.
     * Creates a valid field definition for input field used to trigger look up
     * of Bloomberg field information.
     *
     * @return valid field definition for Fields input field
     */
    public Schema.Field createFieldsParametersField() {
        // Create "FieldParameters" field.
        ArrayList<Schema.Field> fieldsFields = new ArrayList<Schema.Field>();
        fieldsFields.add(Schema.createField(DataType.STRING, ID_FIELD));
        fieldsFields.add(Schema.createField(DataType.STRING, SEARCHSPEC_FIELD));
        fieldsFields.add(Schema.createField(DataType.STRING, PRODUCTTYPE_FIELD));
        fieldsFields.add(Schema.createField(DataType.STRING, FIELDTYPE_FIELD));

        return Schema.createTupleField(FIELDS_PARAMS, new Schema(null, fieldsFields));
    }

    /**
     * Called from adapter during validation. Cache the output schema fields for
     * use later.
     * 
     * @param schema
     * @throws TupleException
     */
    public void init(Schema schema) throws TupleException {
        // The metadata schema must contain FieldsResult with a Fields list of tuples and a
        // FinalResult flag; a missing field throws TupleException here. This must run before
        // sendFieldData, which reads only these cached fields and schemas.
        Schema.Field fieldsResultField = schema.getField(FIELDS_RESULT_FIELD);
        sbFields.put(FIELDS_RESULT_FIELD, fieldsResultField);
        fieldResultSchema = fieldsResultField.getSchema();

        Schema.Field fieldsListField = fieldResultSchema.getField(FIELDS_LIST_FIELD);
        sbFields.put(FIELDS_LIST_FIELD, fieldsListField);
        fieldTupleSchema = fieldsListField.getElementType().getSchema();

        sbFields.put(FINAL_RESULT_FIELD, fieldResultSchema.getField(FINAL_RESULT_FIELD));

        Schema.Field[] sbF = fieldTupleSchema.getFields();
        for (int i = 0; i < sbF.length; i++) {
            sbFields.put(sbF[i].getName(), sbF[i]);
        }
    }

    /*
     * ================================================================================
     * REQUEST
     * ================================================================================
     */

    /**
     * Sends a field request to Bloomberg Service. There are two possible
     * request - one to get the field information for a field given its mnemonic
     * and the other to search for fields matching criteria. This information is
     * retrieved from the input provided as part of the Command input. This is to
     * be initiated by the client by triggering the "FieldInfo" command.
     * 
     * @param commandTuple Tuple received by the adapter on Command input
     * @throws IOException
     * @throws TupleException 
     * @see {@link InputCommandProcessor#processCommand(Tuple)}
     */
    public void processCommand(Tuple commandTuple) throws IOException, TupleException {
        // The service is set through setAPIService once the connection is up; checking it first
        // rejects the command before any parameter is read.
        if (apiService == null) {
            throw new IllegalStateException("API service is not available yet. Possibly the adapter is still initializing its connection to the Bloomberg's API service");
        }
        
        Tuple fieldsTuple = commandTuple.getTuple(FIELDS_PARAMS);
        String id = null;
        try {
        	// A null Id leaves id null; a blank Id trims to an empty string.
        	id = fieldsTuple.getString(ID_FIELD).trim();
        } catch (NullValueException e) {
        	// fall through
        }
        
        String searchSpec = null;
        try {
        	searchSpec = fieldsTuple.getString(SEARCHSPEC_FIELD).trim();
        } catch (NullValueException e) {
        	// fall through
        }

        // These flags are true when the value is empty, so the XOR below holds only when exactly
        // one value is given. Id "PX_LAST" with no SearchSpec gives false ^ true = true; giving
        // both gives false ^ false and is rejected.
        boolean idIsSet = Util.isEmpty(id);
        boolean ssIsSet = Util.isEmpty(searchSpec);

        // exactly one of id and search spec must be given
        boolean validFieldRequest = idIsSet ^ ssIsSet;

        if (!validFieldRequest) {
            throw new IllegalArgumentException(String.format("One and only one of %s and %s must be specified", ID, SEARCHSPEC));
        }

        // Id is non-empty here. ProductType and FieldType apply only to a search and are never
        // sent with an info request.
        if (!idIsSet) {
            if ((fieldsTuple.getField(FIELDTYPE_FIELD) != null || fieldsTuple.getField(PRODUCTTYPE_FIELD) != null)) { 
            	if (logger.isInfoEnabled()) {
            		logger.info("Additional criteria cannot be specified with field look up based on " + ID + " value. Any additional criteria specified will be ignored");
            	}
            }
            sendFieldInfoRequest(id);
        } else {
            sendFieldSearchRequest(fieldsTuple);
        }
    }

    /**
     * Called at validation time (i.e., when the output schema is presented to
     * the adapter) to determine the compatibility of the output to Bloomberg
     * fields for advanced adapter output schema validation.
     * 
     * @param schema  Bloomberg field names are the names of the schema fields.
     * @throws IOException 
     */
    public void startOutputFieldsValidation(Schema schema) throws IOException {
        // the request to get field info is the same
        Request request = createFieldInfoRequest();
        Schema.Field[] sbF = schema.getFields();
        for (int i = 0; i < sbF.length; i++) {
            // Every output schema field name is sent as a field id, so one request covers the
            // whole output schema.
            addIDValue(request, sbF[i].getName());
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Sending request: " + BloombergBLPAPIInputAdapter.getMessageString(request));
        }
        // Keeping this correlation ID is what lets handleFieldData route the reply to validation
        // instead of the metadata output port.
        outputValidationCorrelationID = adapter.sendRequest(request);
    }
    
    private void sendFieldSearchRequest(Tuple fieldsTuple) throws IOException, TupleException {
    	Request request = apiService.createRequest("FieldSearchRequest");
        Element include = request.getElement("include");

        String fieldValue = null;
        try {
            Schema.Field[] fieldsFields = fieldsTuple.getSchema().getFields();
            
            for (int i = 0; i < fieldsFields.length; i++) {
                String fieldName = fieldsFields[i].getName();
                // Id is empty on this path, so only SearchSpec and the criteria in
                // FIELD_CRITERIA_KEYS contribute; empty or null values are skipped rather than
                // sent as blanks.
                fieldValue = getStringValue(fieldsTuple, fieldsFields[i]);
                if (!Util.isEmpty(fieldValue)) {
                    // SearchSpec is a top-level request element; the other criteria go under
                    // include, renamed to their lower-case request names through
                    // FIELD_CRITERIA_KEYS.
                    if (fieldName.equals(SEARCHSPEC_FIELD)) {
                        request.set(SEARCHSPEC, fieldValue);
                    } else {
                        include.setElement(FIELD_CRITERIA_KEYS.get(fieldName), fieldValue);
                    }
                }
            }
        } catch (InvalidConversionException e) {
        	throw new IllegalArgumentException("Bloomberg API cannot convert [" + fieldValue + 
        			"] to an Enumeration value. Please check the value and make sure it is in the correct case");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Sending request: " + BloombergBLPAPIInputAdapter.getMessageString(request));
        }
        adapter.sendRequest(request);
    }

    private void sendFieldInfoRequest(String commaSeparatedIDs) throws IOException {
    	Request request = createFieldInfoRequest();
        // Consecutive commas yield no token. Each id is trimmed and sent once, so "PX_LAST,
        // VOLUME,PX_LAST" sends two ids.
        StringTokenizer tokenizer = new StringTokenizer(commaSeparatedIDs, ",");
        HashSet<String> ids = new HashSet<String>();
        while (tokenizer.hasMoreTokens()) {
        	String id = tokenizer.nextToken().trim();
        	// each id is added to the request only once
        	if (!ids.contains(id)) {
        		addIDValue(request, id);
        		ids.add(id);
        	}
        }

 		adapter.sendRequest(request);
    }
    
    private Request createFieldInfoRequest() {
        return apiService.createRequest("FieldInfoRequest");
    }

    private void addIDValue(Request request, String idValue) {
        request.append(ID, idValue);
    }
    
    private String getStringValue(Tuple t, Schema.Field f) throws TupleException {
    	try {
    		return t.getString(f).trim();
    	} catch (NullValueException e) {
    		return null;
    	}
    }

    /*
     * ================================================================================
     * RECEIVED MESSAGE HANDLING
     * ================================================================================
     */

    /**
     * Called by the adapter upon receipt of a field information or field
     * search response message.
     * 
     * Depending on whether the response was for the request sent out to
     * validate output schema, it sends either pass the request on for
     * validation or processes the received data and sends the result to
     * metadata output port.
     * 
     * @param message Received response message to process
     * @param eventType Type of response that arrived - partial or final
     * @throws TupleException 
     * @throws StreamBaseException 
     */
    public void handleFieldData(Message message, Event.EventType eventType) throws TupleException, StreamBaseException {
        // A reply carrying the correlation ID of the output validation request goes to validation;
        // every other field reply becomes metadata output.
        if (message.correlationID().equals(outputValidationCorrelationID)) {
            handleOutputValidationMessage(message);
        } else {
            sendFieldData(message, eventType);
        }
    }

    private void handleOutputValidationMessage(Message message) {
        Element fields = message.getElement(FIELD_DATA);
        int numOfFields = fields.numValues();
        for (int i = 0; i < numOfFields; i++) {
            Element field = fields.getValueAsElement(i);
            // The warning is written only when warn level is enabled; an entry without fieldInfo
            // then falls through both branches and is skipped.
            if (field.hasElement(FIELD_ERROR) && logger.isWarnEnabled()) {
                Element component = field.getElement(FIELD_ERROR);
                logger.warn("Field " + field.getElementAsString(ID) + " specified in output schema is not a valid Bloomberg field. Error: " + getStringValue(component, ERROR_MSG));
            } else if (field.hasElement(FIELD_INFO)) {
            	try {
            		Element component = field.getElement(FIELD_INFO);
            		// Lower-cased to match the map keys, which are all built from lower-cased
            		// names.
            		String blType = getStringValue(component, DATATYPE_MSG).toLowerCase();
            		String blMnemonic = getStringValue(component, MNEMONIC_MSG);
            		// The output field is looked up by the returned mnemonic; if the output schema
            		// has no such field, the TupleException is logged below and the loop moves on.
            		DataType sbType = adapter.getOutputSchema().getField(blMnemonic).getDataType();
            		// An unknown Bloomberg type, or a StreamBase type outside its allowed set,
            		// only produces a warning; this method never fails validation.
            		if (VALID_BL_TO_SB_TYPES.get(blType) == null || !VALID_BL_TO_SB_TYPES.get(blType).contains(sbType)) {
            			logger.warn("It may not be possible to accurately convert Bloomberg field " + blMnemonic + " of type " + blType + 
            					" specified in output schema to the StreamBase type " + sbType);
            		}
            	} catch (TupleException e) {
            		logger.error("Unexpected error trying to validate output schema: " + e.getMessage(), logger.isDebugEnabled() ? e : null);
            	}
            }
        }
    }

    /**
     * Process the message sent as response to the metadata request and sends
     * the result on the metadata output port
     * 
     * @param message Result of "FieldInfoRequest" or "FieldSearchRequest"
     * @param eventType Indicates whether message is partial response or final response
     * @throws TupleException 
     * @throws StreamBaseException 
     */
    public void sendFieldData(Message message, Event.EventType eventType) throws TupleException, StreamBaseException {
        Element fields = message.getElement(FIELD_DATA);
        int numOfFields = fields.numValues();

        // One output tuple is emitted per response message, so a reply split into partial
        // responses produces several tuples, each carrying only its own fields.
        ArrayList<Tuple> listTuple = new ArrayList<Tuple>();
        for (int i = 0; i < numOfFields; i++) {
            try {
                Element field = fields.getValueAsElement(i);
                Tuple values = fieldTupleSchema.createTuple();
                values.setField(sbFields.get(ID_FIELD), field.getElementAsString(ID));
                if (field.hasElement(FIELD_INFO)) {
                    Element component = field.getElement(FIELD_INFO);
                    values.setField(sbFields.get(MNEMONIC_FIELD), getStringValue(component, MNEMONIC_MSG));
                    values.setField(sbFields.get(DATATYPE_FIELD), getStringValue(component, DATATYPE_MSG));
                    values.setField(sbFields.get(DESC_FIELD), getStringValue(component, DESC_MSG));
                    values.setField(sbFields.get(CATEGORY_FIELD), getStringValue(component, CATEGORY_MSG));
                } else {
                    Element component = field.getElement(FIELD_ERROR);
                    values.setField(sbFields.get(ERROR_FIELD), getStringValue(component, ERROR_MSG));
                }
                // An entry that raises TupleException is logged and left out; the rest of the
                // message is still sent.
                listTuple.add(values);
            } catch (TupleException e) {
            	if (logger.isWarnEnabled()) {
            		logger.warn("Unexpected error occured while processing fields data: " + e.getMessage(), logger.isDebugEnabled() ? e : null);
            	}
            }
        }

        Tuple tuple = adapter.getMetadataOutputSchema().createTuple();
        Tuple fieldsOutputTuple = fieldResultSchema.createTuple();
        fieldsOutputTuple.setField(sbFields.get(FIELDS_LIST_FIELD), listTuple);
        // FinalResult is false only for a partial response and true for any other event type, so
        // consumers can wait for the true tuple to know the reply is complete.
        fieldsOutputTuple.setField(sbFields.get(FINAL_RESULT_FIELD), (eventType.intValue() != Event.EventType.PARTIAL_RESPONSE.intValue()));
        tuple.setField(sbFields.get(FIELDS_RESULT_FIELD), fieldsOutputTuple);
        // Port 1 is the metadata output port.
        adapter.sendOutput(1, tuple);
    }

    /**
     * Returns null when the tag is absent, null, or has no values; otherwise returns its value as
     * a string.
     */
    private String getStringValue(Element element, String tag) {
        if (!element.hasElement(tag)) {
            return null;
        }
        Element e = element.getElement(tag);
        if (e.isNull() || e.numValues() <= 0) {
            return null;
        }
        return e.getValueAsString();
    }

    /*
     * ================================================================================
     * HELPER METHODS
     * ================================================================================
     */
    public Service getAPIService() {
		return apiService;
	}

	public void setAPIService(Service service) {
		this.apiService = service;
	}
	
	public void setLogger(Logger logger) {
		this.logger = logger;
	}

    /*
     * Valid Bloomberg types:
     * Bloomberg			SB equivalent	Description of Bloomberg type
     * ==================================================================================================================
     * BOOL					bool			Boolean.
     * 							int
     * 							long
     * 							double
     * 							string
     * CHAR					int				Single character.
     * 							long
     * 							double
     * 							string
     * DATE					timestamp		Date only.
     * 							string
     * DATETIME				timestamp		A combined date and time value.
     * 							string
     * TIME					timestamp		Time only.
     * 							string
     * FLOAT32				double			32-bit (single precision) floating point.
     * 							string
     * FLOAT64				double			64-bit (double precision) floating point.
     * 							string
     * INT32				int				32-bit signed integer
     * 							long
     * 							double
     * 							string
     * INT64				long			64-bit signed integer
     * 							string
     * STRING				string			String
     */ 
	/**
	 * Maps each lower-case Bloomberg type name to the StreamBase types it can be converted to.
	 */
    private static void initializeBloombergToSBTypes() {
		Set<DataType> boolSet = new HashSet<DataType>();
		boolSet.add(DataType.BOOL);
		boolSet.add(DataType.INT);
		boolSet.add(DataType.LONG);
		boolSet.add(DataType.DOUBLE);
		boolSet.add(DataType.STRING);
		// Keys are lower-cased Bloomberg datatype names, matching the lower-casing in
		// handleOutputValidationMessage. "boolean" and "double" are extra keys so those spellings
		// also match.
		VALID_BL_TO_SB_TYPES.put(com.bloomberglp.blpapi.Schema.Datatype.BOOL.toString().toLowerCase(), boolSet);
		VALID_BL_TO_SB_TYPES.put("boolean", boolSet);
		
		Set<DataType> charSet = new HashSet<DataType>();
		charSet.add(DataType.INT);
		charSet.add(DataType.LONG);
		charSet.add(DataType.DOUBLE);
		charSet.add(DataType.STRING);
		VALID_BL_TO_SB_TYPES.put(com.bloomberglp.blpapi.Schema.Datatype.CHAR.toString().toLowerCase(), charSet);
		
		// Date, datetime and time share one set, so each of them accepts timestamp or string.
		Set<DataType> timeSet = new HashSet<DataType>();
		timeSet.add(DataType.TIMESTAMP);
		timeSet.add(DataType.STRING);
		VALID_BL_TO_SB_TYPES.put(com.bloomberglp.blpapi.Schema.Datatype.DATE.toString().toLowerCase(), timeSet);
		VALID_BL_TO_SB_TYPES.put(com.bloomberglp.blpapi.Schema.Datatype.DATETIME.toString().toLowerCase(), timeSet);
		VALID_BL_TO_SB_TYPES.put(com.bloomberglp.blpapi.Schema.Datatype.TIME.toString().toLowerCase(), timeSet);

		Set<DataType> floatSet = new HashSet<DataType>();
		floatSet.add(DataType.DOUBLE);
		floatSet.add(DataType.STRING);
		VALID_BL_TO_SB_TYPES.put(com.bloomberglp.blpapi.Schema.Datatype.FLOAT32.toString().toLowerCase(), floatSet);
		VALID_BL_TO_SB_TYPES.put(com.bloomberglp.blpapi.Schema.Datatype.FLOAT64.toString().toLowerCase(), floatSet);
		VALID_BL_TO_SB_TYPES.put("double", floatSet);

		Set<DataType> int32Set = new HashSet<DataType>();
		int32Set.add(DataType.INT);
		int32Set.add(DataType.LONG);
		int32Set.add(DataType.DOUBLE);
		int32Set.add(DataType.STRING);
		VALID_BL_TO_SB_TYPES.put(com.bloomberglp.blpapi.Schema.Datatype.INT32.toString().toLowerCase(), int32Set);
		
		Set<DataType> int64Set = new HashSet<DataType>();
		int64Set.add(DataType.LONG);
		int64Set.add(DataType.STRING);
		VALID_BL_TO_SB_TYPES.put(com.bloomberglp.blpapi.Schema.Datatype.INT64.toString().toLowerCase(), int64Set);
		
		Set<DataType> strSet = new HashSet<DataType>();
		strSet.add(DataType.STRING);
		VALID_BL_TO_SB_TYPES.put(com.bloomberglp.blpapi.Schema.Datatype.STRING.toString().toLowerCase(), strSet);
	}
}
