/*
 * Converts each tuple arriving on the single input port into an XML string and emits it on output
 * port 0, optionally rewriting it with a compiled XSLT stylesheet. typecheck validates the
 * properties and the input schema, builds the output schema and sets up the optional status port.
 * The output schema is either one XML string field, or, in pass-through mode, all input fields
 * plus an XML string field. init must run after typecheck: it builds the XMLTupleConverter from
 * the current properties, resolves the input tuple field and the output string field, and compiles
 * the stylesheet. processTuple uses that shared state to fill a per-thread reusable output tuple,
 * and on failure it reports to the status port and logs instead of throwing.
 */
package com.melnodor.sb.operator.xmltuple;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.adapter.common.XMLTupleConverter;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;

/**
 * The Tuple To XML Java operator transforms a StreamBase
 * tuple to an XML message.
 */
public class Tuple2XML extends Operator implements Parameterizable
{
    /**
     * The long name below embeds this short name and is also used in init's error messages.
     */
    private static final String OPERATOR_SHORT_NAME = "Tuple to XML Converter";
    private static final String OPERATOR_NAME = "TIBCO StreamBase " + OPERATOR_SHORT_NAME + " Operator";

    /**
     * The status port is output 1, so it is only present when getPortCounts adds a second output
     * port.
     */
    private static final int TUPLE_INPUT_PORT_NUMBER = 0;
    private static final int XML_OUTPUT_PORT_NUMBER = 0;
    private static final int STATUS_OUTPUT_PORT_NUMBER = 1;

    // The name of the single output field holding the XML.
    // This is used when passThroughFields == false
    private static final String XML_OUTPUT_FIELD_NAME = "XML";

    /** Default to including null list values */
    private static final boolean DEFAULT_INCLUDE_NULL_LIST_VALUES = true;

    /** Default to using "null" as a string representation of null list values */
    private static final String DEFAULT_NULL_LIST_VALUE_REPRESENTATION = "null";

    /**
     * Default date-time format string based on
     * java.text.SimpleDateFormat format strings.
     */
    private static final String DEFAULT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";

    /**
     * Default field name under which an <i>element's value</i> is held.
     */
    private static final String DEFAULT_ELEMENT_VALUE_FIELD_NAME = "_VALUE";

    /** Default field name under which XML attribute values are produced  */
    private static final String DEFAULT_ATTRIBUTE_VALUES_FIELD_NAME = "_ATTRIBUTES";

    /** Defaults for port/field names to use when the operation is "Pass Through Fields" */
    private static final String DEFAULT_XML_INPUT_FIELD_NAME = "XMLField";
    private static final String DEFAULT_XML_OUTPUT_FIELD_NAME = "XML";

    /** Type of status values sent to the status port */
    public static final String STATUS_TYPE_CONVERT = "Convert";

    /** Action verb on status representing an error. */
    public static final String STATUS_ACTION_FAILED = "Failed";

    
    /* Properties */

    private String elementValueFieldName;
    /**
     * When false, typecheck skips attribute-field parsing, and validateSchema treats a field named
     * like the attribute values field as an ordinary field.
     */
    private boolean attributeValuesSupported;
    private String attributeValuesFieldName; 
    /**
     * Comma-separated field names; typecheck trims each entry, drops empty ones, rejects
     * duplicates and stores the result in attributeFieldNames.
     */
    private String attributeFields;
    private String dateTimeFormat;
    private boolean assumeLocalTimeZone;
    private boolean includeNullListValues;
    private String nullListValueRepresentation;
    private boolean enableStatusPort;
    /**
     * In pass-through mode the XML is built from the tuple field named xmlInputFieldName, and the
     * output tuple carries every input field plus a string field named xmlOutputFieldName.
     */
    private boolean passThroughFields = false;
    private String  xmlInputFieldName = DEFAULT_XML_INPUT_FIELD_NAME;
    private String  xmlOutputFieldName = DEFAULT_XML_OUTPUT_FIELD_NAME;
    /**
     * Both namespace values are passed unchanged to the converter in init; they are empty unless
     * set.
     */
    private String namespaceVariable = "";
    private String namespaceURI = "";
    private LogLevel logLevel = LogLevel.INFO;
    
    // Others
    //
    private Logger logger = null;
    /**
     * Created by typecheck only when the status port is enabled; processTuple only uses it under
     * the same flag.
     */
    private StatusPort statusPort = null;
    
    
    // The field of the input tuple from which the XML should be generated.
    // This will usually be the entire input tuple (Field 0), unless the
    // operator has been used to pass-through the input tuple too, in which
    // case it will be a field in the input tuple.
    private Schema.Field inputTupleField = null;
    
    // The XML output schema
    private Schema xmlOutputSchema = null;
    /**
     * The string field that receives the XML: "XML" normally, or xmlOutputFieldName in
     * pass-through mode; resolved in init.
     */
    private Schema.Field xmlOutputPortField = null;


    // Marshalling utility
    private XMLTupleConverter xmlMessageBuilder = null;

    // One reusable output tuple per thread.
    private final ThreadLocal<Tuple> threadLocalTuple = new ThreadLocal<Tuple>() {
        // initialValue reads xmlOutputSchema, which init assigns, so the first get on each thread
        // must come after init; each thread then reuses one tuple for every tuple it sends,
        // overwriting its fields each time.
        @Override
        protected Tuple initialValue() {
            return xmlOutputSchema.createTuple();
        }
    };

    // Names of the fields that should be rendered as attributes
    // instead of elements.
    private Set<String> attributeFieldNames = null; 

    /**
     * The name of XSLT filename if the output XML should be transformed.
     */
    private String xsltFilename;

    /**
     * The compiled Templates representation of the XSLT file
     * if the output XML should be transformed.
     */
    private Templates template;

    
    /**
     * The port hints give the maximum of two outputs; getPortCounts drops to one output when the
     * status port is disabled.
     */
    public Tuple2XML() {
        // One input port and up to two output ports
        //
        setPortHints(1, 2);

        // Set a short and long display names for the operator
        //
        setShortDisplayName(OPERATOR_SHORT_NAME);
        setDisplayName(OPERATOR_NAME);

        // Set the operator description to be displayed in the default
        // properties view in Studio.
        //
        setDisplayDescription(
            "The Tuple to XML Java operator converts StreamBase tuples to " +
            "XML-encoded messages. " +
            "Each field in the operator's input port schema populates an " +
            "element or attribute " +
            "in the resulting XML message. Each tuple enqueued to the " +
            "operator results in a single XML message emitted on its output port."
        );

        // Initialize all property values similarly to when deserialized.
        //
        setIncludeNullListValues(DEFAULT_INCLUDE_NULL_LIST_VALUES);
        setNullListValueRepresentation(DEFAULT_NULL_LIST_VALUE_REPRESENTATION);
        setDateTimeFormat(DEFAULT_DATE_TIME_FORMAT);
        setElementValueFieldName(DEFAULT_ELEMENT_VALUE_FIELD_NAME);
        setAttributeValuesSupported(true);
        setEnableStatusPort(true);
        setAttributeValuesFieldName(DEFAULT_ATTRIBUTE_VALUES_FIELD_NAME);
        setPassThroughFields(false);
        setXMLInputFieldName(DEFAULT_XML_INPUT_FIELD_NAME);
        // Attribute fields, namespace and XSLT settings get no setter call here, so they keep
        // their field initializers: null for attributeFields and xsltFilename, and empty strings
        // for the namespace pair.
        setXMLOutputFieldName(DEFAULT_XML_OUTPUT_FIELD_NAME);
    }

    
    /**
     * Returns the operator's port counts. This operator has a status port that is
     * enabled and disabled based on the {@link #getEnableStatusPort()} property value.
     * 
     * @see com.melnodor.sb.operator.Operator#getPortCounts()
     */
    @Override
    public PortCounts getPortCounts() throws TypecheckException {
        // Example: with the status port enabled the result is PortCounts(1, 2); with it disabled
        // it is PortCounts(1, 1).
        int outPorts = 1;
        if (getEnableStatusPort()) {
            outPorts += 1;
        }
        return new PortCounts(1, outPorts);
    }

    /**
     * Any icon kind other than the three listed falls through to null.
     */
    @Override
    public URL getIconResource(IconKind iconType) {
        switch (iconType) {
        case CANVAS_OVERLAY_ICON:
            return getClass().getResource("xmlnormalizer_48.png");
        case PALETTE_ICON_LARGE:
            return getClass().getResource("xmlnormalizer_32.png");
        case PALETTE_ICON_SMALL:
            return getClass().getResource("xmlnormalizer_16.png");
        }
        return null;
    }

    /**
     * The checks run in order, and the first failure throws, so attributeFieldNames, the output
     * schema and the status port are only set when every earlier check passes.
     */
    @Override
    public void typecheck() throws TypecheckException {

        // When debugging is set, as main does, the schema from createInputSchema is used instead
        // of the port's schema.
        Schema inputSchema = debugging? createInputSchema() : getInputSchema(TUPLE_INPUT_PORT_NUMBER); 
        // This is the schema whose nested fields are checked below; in pass-through mode it is
        // replaced by a one-field schema holding only the XML input field.
        Schema validateInputSchema = inputSchema;
        
        // See whether we should "pass through" the fields of the incoming schema.
        // If so, the incoming schema must have the specified TUPLE field, and the
        // output port gets the original fields of the incoming schema plus the
        // XML output field.
        
        if( passThroughFields ) {
            // The input tuple must contain a suitable XMLInputFieldName.
            // Also, it should not already contain a field with the name of the XMLOutputFieldName property
            if( Util.isEmpty(xmlOutputFieldName) || inputSchema.hasField(xmlOutputFieldName) )
            	throw new PropertyTypecheckException( this, "XMLOutputFieldName", 
            			String.format("The XML Output field name must must have a value and must not already exist in the incoming tuple.")
            	);
            
            // Built once so that the same message is thrown for an empty name, an absent field, a
            // non-tuple type, or a TupleException from the lookup.
            final PropertyTypecheckException xmlInputException = 
            		    new PropertyTypecheckException(
            		        this,
                            "XMLInputFieldName",
                            String.format("The XML Input field name must must exists in the incoming tuple and must be of type '%s'",
                            		DataType.TUPLE.getName())
                        );
            
        	try {
	            // Short-circuit order matters: getField is only reached after hasField confirms
	            // the name, so an unknown name fails the check instead of throwing from the
	            // lookup.
	            if (Util.isEmpty(xmlInputFieldName) || !inputSchema.hasField(xmlInputFieldName) ||
	            		(inputSchema.getField(xmlInputFieldName).getDataType() != DataType.TUPLE))
	            	throw xmlInputException;
	            
	            // When passing through fields, only the input XML tuple field
	            // is used for the validation of the input port schema
	            // (i.e., nested fields). 
	            //
            	validateInputSchema = new Schema(null, inputSchema.getField (xmlInputFieldName));

            } catch (TupleException e) {
            	// A TupleException from getField or from building the one-field schema becomes the
            	// same property error.
            	throw xmlInputException;
			}
        }
        // Otherwise, just check that we only have a TUPLE field.
        else if( inputSchema.getFieldCount() != 1 || (inputSchema.getField(0).getDataType() != DataType.TUPLE) )
            throw new TypecheckException(String.format("The input port schema must have a single field of type '%s'",
            		DataType.TUPLE.getName()));

        // Validate the input schema against the converter's rules.
        //
    	XMLTupleConverter.validateSchema( validateInputSchema );

        // Check the element value and attribute values fields of the schema.
        //
        List<String> outputSchemaValidationErrors = new LinkedList<String>();
        // The empty prefix marks top-level fields, which is how an attribute values field at the
        // top is detected. Errors from the whole tree are collected first and thrown together,
        // joined with "; ".
        validateSchema("", validateInputSchema, outputSchemaValidationErrors);
        if (!outputSchemaValidationErrors.isEmpty()) {
            throw new PropertyTypecheckException(this, "OutputSchema",
            		String.format("Error(s) in XML Output Schema schema: %s", Util.join("; ", outputSchemaValidationErrors)));
        }
        
        // Collect the set of names of the attribute fields.
        //
        if (isAttributeValuesSupported()) {
            // Example: "id, name,,id" trims to id, name, an empty entry (skipped) and id again;
            // the second id raises the duplicate error, while "a, b" yields {a, b}. When the
            // property is empty, attributeFieldNames keeps its previous value.
            if (!Util.isEmpty(attributeFields)) {
                attributeFieldNames = new HashSet<String>();
                for (String fieldName : this.attributeFields.split(",")) {
                    fieldName = fieldName.trim();
                    if (fieldName.length() != 0) {
                        if (attributeFieldNames.contains(fieldName)) {
                            throw new PropertyTypecheckException(this, "AttributeFields", String.format(
                                    "Field '%s' is present twice in %s property", fieldName, "Attribute Fields"));
                        }
                        attributeFieldNames.add(fieldName);
                    }
                }
            }

            // If the element value name equaled the attribute values name, one field would play
            // both roles, so the pair is rejected; this is only checked when attribute values are
            // supported.
            if (!Util.isEmpty(elementValueFieldName) && elementValueFieldName.equals(attributeValuesFieldName)) {
                throw new PropertyTypecheckException(this, "AttributeValuesFieldName", String.format(
                        "The Element Value Field Name and Attribute Values Field Name properties may not be set to the same value"));
            }
        }

        // An empty format is accepted only when AdapterUtil.hasFieldsOfType reports no timestamp
        // fields in the validated schema.
        if (Util.isEmpty(dateTimeFormat)) {
            if (AdapterUtil.hasFieldsOfType(validateInputSchema, true, DataType.TIMESTAMP)) {
                throw new PropertyTypecheckException(this, "DateTimeFormat",
                         "A Date/Time Format must be provided because the input schema contains one or more timestamp fields");
            }
        }
        else
        {
            // Building a SimpleDateFormat is only a syntax probe: a pattern with an illegal
            // letter, such as "yyyy-MM-dd q", throws IllegalArgumentException and leaves the flag
            // false, which raises the property error below.
            boolean validDateTimeFormat = false;
            if (dateTimeFormat != null && dateTimeFormat.trim().length() > 0) {
                try {
                    @SuppressWarnings("unused")
                    SimpleDateFormat dummy = new SimpleDateFormat(dateTimeFormat);
                    validDateTimeFormat = true;
                } catch (IllegalArgumentException e) {
                }
            }
            if (!validDateTimeFormat) {
                throw new PropertyTypecheckException(this, "DateTimeFormat",
                		String.format("Invalid Date/Time Format: '%s'", dateTimeFormat));
            }
        }

        // Set the output schema on the correct port.
        //
        setOutputSchema(XML_OUTPUT_PORT_NUMBER, createOutputSchema());
        
        // Check if we have an XSLT filename and it contain real non-whitespace.
        //
        if(!Util.isEmpty(xsltFilename) && (xsltFilename.trim().length() > 0) ) {
            // The stylesheet is only located here, so a bad name fails at typecheck with the
            // lookup's own message; it is read and compiled in init.
            try {
				getResourceFile(xsltFilename.trim());
				
			} catch (Exception e) {
            	throw new PropertyTypecheckException(this, "xsltFilename", e.getMessage());
			}
        }
        
        // Set up the status port and its schema.
        if (getEnableStatusPort()) {
            // The status port is built with the full input port schema, even in pass-through mode,
            // and the schema returned by setOutputSchema is stored back on it.
            statusPort = new StatusPort(STATUS_OUTPUT_PORT_NUMBER, this, logger, inputSchema);
            statusPort.setSchema( setOutputSchema(STATUS_OUTPUT_PORT_NUMBER, statusPort.getSchema()) );
        }
    }
   
    // Schema of a single attribute name/value pair, and the type
    // expected for attribute values fields.
    private static Schema ATTRIBUTE_NAME_VALUE_SCHEMA =
        new Schema(
            null,
            new Schema.Field[]{
                new Schema.Field("Name",  CompleteDataType.forString()),
                new Schema.Field("Value", CompleteDataType.forString())
            }
        );
    /**
     * The required type of an attribute values field: a list of tuples with two string fields,
     * Name and Value. validateSchema compares a candidate's element schema to this one with
     * sameFieldTypes.
     */
    private static CompleteDataType ATTRIBUTES_FIELD_COMPLETE_DATA_TYPE =
        CompleteDataType.forList(CompleteDataType.forTuple(ATTRIBUTE_NAME_VALUE_SCHEMA));
    

    /**
     * Walks nested tuples depth-first and appends messages instead of throwing, so every problem
     * is reported at once. It descends only into tuple fields, not into lists, and runs the
     * converter's own validation on each schema it visits.
     */
    private void validateSchema(String prefix, Schema schema, List<String> errors) throws TypecheckException {
    	
    	XMLTupleConverter.validateSchema(schema);

        for (Schema.Field field : schema.getFields()) {
            String fieldName = field.getName();
            DataType fieldType = field.getDataType();
            // Example: MyInt inside Top is named "Top.MyInt", because the recursive call passes
            // "Top." as the prefix.
            String fullyQualifiedFieldName = prefix + fieldName;

            // A field matches by its simple name at any depth, so a "_VALUE" field anywhere in the
            // tree is treated as the element value field under the default name.
            boolean isElementValueField =
                !Util.isEmpty(elementValueFieldName) && fieldName.equals(elementValueFieldName);

            boolean isAttributeValuesField =
                (isAttributeValuesSupported() && !Util.isEmpty(attributeValuesFieldName) && fieldName.equals(attributeValuesFieldName));

            // The branches are exclusive: a field matching the element value name is never also
            // checked as an attribute values field or recursed into, even if it is a tuple.
            if (isElementValueField) {
                // Validate the type of the element value field.
                if (fieldType == DataType.TUPLE || fieldType == DataType.LIST) {
                    errors.add(String.format("Element value field '%s' may not be of type %s ", fullyQualifiedFieldName, fieldType.getName()));
                }
            } else if (isAttributeValuesField) {
                // Validate the type of the attribute values field.
                //
                // It must be a list of name/value tuples. Attribute values
                // fields are not supported as top-level fields.
            	
                if (Util.isEmpty(prefix)) {
                    // Top level means an empty prefix; in pass-through mode that is the single XML
                    // input field of the validated schema.
                    errors.add(String.format("Attribute values field '%s' may not be used as a top-level schema field", attributeValuesFieldName));
                }

                // The three conditions short-circuit in order, so getElementType is only read for
                // a list, and getSchema only for a tuple element.
                if (field.getDataType() != DataType.LIST ||
                    field.getElementType().getDataType() != DataType.TUPLE ||
                    !field.getElementType().getSchema().sameFieldTypes(ATTRIBUTES_FIELD_COMPLETE_DATA_TYPE.getElementType().getSchema())
                ) {
                    errors.add(String.format("Attributes field '%s' is expected to be of type '%s', actual type is '%s'",
                    		fullyQualifiedFieldName, ATTRIBUTES_FIELD_COMPLETE_DATA_TYPE.toHumanString(), field.getCompleteDataType().toHumanString()));
                }
            } else if (fieldType == DataType.TUPLE) {
                // Only nested tuples are recursed into, with the dotted path extended for error
                // messages.
                validateSchema(fullyQualifiedFieldName + ".", field.getSchema(), errors);
            }
        }
    }

    /**
     * Example in pass-through mode with input fields (Top, Id) and xmlOutputFieldName "XML": the
     * output is (Top, Id, XML), with the string field added last. Otherwise the output has one
     * string field named "XML". typecheck has already ensured the pass-through output name is not
     * an input field name.
     */
    private Schema createOutputSchema() {

    	if( passThroughFields ) {
    		Schema inputSchema  = debugging? createInputSchema() : getInputSchema(TUPLE_INPUT_PORT_NUMBER);
            ArrayList<Schema.Field> fields = 
            		new ArrayList<Schema.Field>(Arrays.asList(inputSchema.getFields()));
            fields.add(new Schema.Field(xmlOutputFieldName, CompleteDataType.forString()));
            return new Schema(null, fields.toArray(new Schema.Field[0]));
    	}
    	else
    		return new Schema (null, new Schema.Field(XML_OUTPUT_FIELD_NAME, CompleteDataType.forString()));
    }
        
        
    /**
     * Any Throwable, including failures from the converter constructor, the field lookups or
     * stylesheet compilation, is rethrown as a StreamBaseException whose message names the
     * operator.
     */
    @Override
    public void init() throws StreamBaseException {
        try {
            // The logger is created first because the converter and the debug messages below use
            // it.
            logger = AdapterUtil.getLogger(this, getLogLevel());
            if (logger.isDebugEnabled())
                logger.debug("Initializing");
            // After super.init, the converter is built from the property values as they stand now,
            // including the attributeFieldNames set that typecheck built, so typecheck must come
            // before init.
            super.init();

            // Initialize the message builder
            xmlMessageBuilder =
                new XMLTupleConverter(
                    logger,
                    dateTimeFormat,
                    assumeLocalTimeZone,
                    includeNullListValues,
                    nullListValueRepresentation,
                    false,
                    "",
                    null,
                    elementValueFieldName,
                    attributeValuesSupported,
                    attributeValuesFieldName,
                    attributeFieldNames,
                    namespaceVariable,
                    namespaceURI);

            if (logger.isDebugEnabled())
                logger.debug("Done initializing");
            
            // Resolve the input field to convert and the output field to fill.
            Schema inputSchema = debugging? createInputSchema() : getRuntimeInputSchema(TUPLE_INPUT_PORT_NUMBER);
            // In pass-through mode the named tuple field is converted; otherwise it is field 0,
            // the single tuple field that typecheck required.
            if( passThroughFields )
            	inputTupleField = inputSchema.getField(xmlInputFieldName);
            else
            	inputTupleField = inputSchema.getField(0);

        	// This runtime schema is also what threadLocalTuple's initializer uses to create each
        	// thread's output tuple.
        	xmlOutputSchema = getRuntimeOutputSchema(XML_OUTPUT_PORT_NUMBER);
            try {
            	if (passThroughFields)  
					xmlOutputPortField = xmlOutputSchema.getField(xmlOutputFieldName);
            	else
                	xmlOutputPortField = xmlOutputSchema.getField(XML_OUTPUT_FIELD_NAME);
				
			} catch (TupleException e) {
                // A missing output field is reported as a TypecheckException, which the outer
                // catch wraps again.
                throw new TypecheckException(String.format("Error setting XML output port schema: %s", e.getMessage()), e);
			}

            if(!Util.isEmpty(xsltFilename) && (xsltFilename.trim().length() > 0) ) {
            	try {
            		// The stream is closed in finally whether or not compilation succeeds; the
            		// compiled Templates is kept and reused by every processTuple call.
            		InputStream stream = getResourceContents(xsltFilename);
            		try {
            			template = TransformerFactory.newInstance().newTemplates(new StreamSource(stream)); 
            		} finally {
            			stream.close();
            		}
				} catch (Exception e) {
					throw new StreamBaseException(e);
				}
            }
        }
        catch(Throwable t) {
        	throw new StreamBaseException( String.format("Error initializing %s: %s", OPERATOR_NAME, t.getMessage()), t );
        }
    }
    
    
    /**
     * Failures never propagate: any Throwable from conversion, transformation or sending is
     * caught, so a failing tuple produces nothing on port 0 and the next tuple is processed
     * normally.
     */
    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
    	try {
            Tuple outputTuple = threadLocalTuple.get();
            // Only inputTupleField of the incoming tuple is rendered, not the whole tuple.
            String  xmlOutput = xmlMessageBuilder.buildXML(tuple, inputTupleField);

            if (logger.isDebugEnabled()) {
                logger.debug(xmlOutput);
            }

            // template is set only when init compiled a stylesheet. A new Transformer is made per
            // tuple, because a Templates object may be shared across threads while a Transformer
            // may not.
            if( template != null ) {
            	StringWriter xsltWriter = new StringWriter();
            	template.newTransformer().transform(new StreamSource(new StringReader(xmlOutput)), new StreamResult(xsltWriter));
            	xmlOutput = xsltWriter.toString();
            }

            outputTuple.setString(xmlOutputPortField, xmlOutput);
            
            // Pass the original input fields if needed.
            if( passThroughFields ) {
            	// Fields are copied by name, including the XML input tuple field itself. Every
            	// input field is written each time, so values left in the reused tuple from the
            	// previous input are overwritten.
            	for(Schema.Field field : tuple.getSchema().getFields())
            		outputTuple.setField(field.getName(), tuple.getField(field));
            }

            sendOutput(XML_OUTPUT_PORT_NUMBER, outputTuple);
    	}
    	// If there was an error, handle it.
    	//
    	catch(Throwable t) {
    		// The error is logged at info level, with the stack trace attached only when debug
    		// logging is on.
    		final String message = String.format("Error converting tuple to XML: %s", t.getMessage());
    		
    		// We might need to send the error to the status port.
    		if( getEnableStatusPort() ) {
    			// The status report carries the type "Convert", the action "Failed", the full
    			// tuple text, the error message and the tuple itself.
    			statusPort.onStatus(STATUS_TYPE_CONVERT, STATUS_ACTION_FAILED, tuple.toString(true), message, tuple);
    		}
    		// Log the error.
            if (logger.isInfoEnabled()) 
                logger.info(message, logger.isDebugEnabled()? t : null);
    	}
    }
    

   /**
    * Logs each outgoing tuple at trace level, or at info when debugging without trace. The port in
    * the message is one-based, so port 0 prints as 1.
    */
   @Override
   public void sendOutput(int port, Tuple tuple) throws StreamBaseException
    {
    	// When debugging with multi-line messages, the tuple text is split at every comma and
    	// rejoined with a newline and indent.
    	if( logger.isTraceEnabled() || debugging ) {
        	final String message = 
        			String.format("Sending tuple on port %d downstream: %s", 
        					port+1, 
        					debugging && multiLineSentOutputTupleMessges? Util.join("\n    ", tuple.toString(true).split(",")) : tuple.toString(true)
        			);
        	
    		if( logger.isTraceEnabled() )
    			logger.trace(message);
    		else
    			logger.info(message);
    	}
        // The parent does the actual send; the logging above has no effect on delivery.
        super.sendOutput(port, tuple);
    }
   
   
    // //////////////////////////////////////////////////////////////
    // Property Accessors and checks for conditional enables
    // //////////////////////////////////////////////////////////////

    public String getElementValueFieldName() {
        return elementValueFieldName;
    }
    public void setElementValueFieldName(String elementValueFieldName) {
        this.elementValueFieldName = elementValueFieldName;
    }

    public boolean isAttributeValuesSupported() {
        return attributeValuesSupported;
    }
    public void setAttributeValuesSupported(boolean attributeValuesSupported) {
        this.attributeValuesSupported = attributeValuesSupported;
    }

    public String getAttributeValuesFieldName() {
        return attributeValuesFieldName;
    }
    public void setAttributeValuesFieldName(String attributeValuesFieldName) {
        this.attributeValuesFieldName = attributeValuesFieldName;
    }

    /**
     * Mirrors isAttributeValuesSupported: the attribute values field name only matters when
     * attribute values are supported.
     */
    public boolean shouldEnableAttributeValuesFieldName() {
        return attributeValuesSupported;
    }

    public String getAttributeFields() {
        return attributeFields;
    }
    public void setAttributeFields(String attributeFields) {
        this.attributeFields = attributeFields;
    }

    /**
     * Also mirrors isAttributeValuesSupported, because typecheck only parses attributeFields when
     * that flag is on.
     */
    public boolean shouldEnableAttributeFields() {
        return attributeValuesSupported;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }
    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    public boolean isAssumeLocalTimeZone() {
        return assumeLocalTimeZone;
    }
    public void setAssumeLocalTimeZone(boolean assumeLocalTimeZone) {
        this.assumeLocalTimeZone = assumeLocalTimeZone;
    }

    public boolean shouldEnableAssumeLocalTimeZone() {
        // Example: the default "yyyy-MM-dd HH:mm:ss.SSSZ" contains Z, so this returns false;
        // "yyyy-MM-dd HH:mm" contains none, so it returns true. Lowercasing catches both z and Z,
        // and a null format yields false.
        return dateTimeFormat != null && !dateTimeFormat.toLowerCase().contains("z");
    }

    public boolean isIncludeNullListValues() {
        return includeNullListValues;
    }
    public void setIncludeNullListValues(boolean includeNullListValues) {
        this.includeNullListValues = includeNullListValues;
    }

    public String getNullListValueRepresentation() {
        return nullListValueRepresentation;
    }
    public void setNullListValueRepresentation(String nullListValueRepresentation) {
        this.nullListValueRepresentation = nullListValueRepresentation;
    }

    /**
     * The representation only applies when null list entries are included.
     */
    public boolean shouldEnableNullListValueRepresentation() {
        return includeNullListValues;
    }

    /**
     * Whether the status output port is enabled.
     */
    public boolean getEnableStatusPort() {
        return enableStatusPort;
    }
    /**
     * Enables or disables the status output port.
     */
    public void setEnableStatusPort(boolean enableStatusPort) {
        this.enableStatusPort = enableStatusPort;
    }

    public boolean getPassThroughFields() {
        return passThroughFields;
    }
    public void setPassThroughFields(boolean passThroughFields) {
    	this.passThroughFields = passThroughFields;
    }

    public String getXMLInputFieldName() {
        return xmlInputFieldName;
    }
    public void setXMLInputFieldName(String xmlInputFieldName) {
    	this.xmlInputFieldName = xmlInputFieldName;
    }

    /**
     * The input field name only matters in pass-through mode, where typecheck requires it to name
     * a tuple field.
     */
    public boolean shouldEnableXMLInputFieldName() {
        return passThroughFields;
    }
    
    public String getXMLOutputFieldName() {
        return xmlOutputFieldName;
    }
    public void setXMLOutputFieldName(String xmlOutputFieldName) {
    	this.xmlOutputFieldName = xmlOutputFieldName;
    }

    /**
     * The output field name only matters in pass-through mode, where typecheck requires it to be
     * non-empty and absent from the input.
     */
    public boolean shouldEnableXMLOutputFieldName() {
        return passThroughFields;
    }
    
    public String getNamespaceVariable() {
    	return namespaceVariable;
    }
    public void setNamespaceVariable(String namespaceVariable) {
    	this.namespaceVariable = namespaceVariable;
    }

    public String getNamespaceURI() {
    	return namespaceURI;
    }
    public void setNamespaceURI(String namespaceURI) {
    	this.namespaceURI = namespaceURI;
    }
    
    public String getXsltFilename() {
        return xsltFilename;
    }
    public void setXsltFilename(String xsltFilename) {
    	this.xsltFilename = xsltFilename;
    }
  
    public LogLevel getLogLevel() {
        return logLevel;
    }
    public void setLogLevel(LogLevel level) {
        this.logLevel = level;
    }
    
    // //////////////////////////////////////////////////////////////
    // Other
    // //////////////////////////////////////////////////////////////

    // Settings for local debugging through main()
    private boolean debugging = false;
    private boolean suppressMessagesWhenDebugging = false;
    /**
     * Read only by sendOutput, and only when debugging is set.
     */
    private boolean multiLineSentOutputTupleMessges = true;

    /**
     * Builds a tuple field holding an element value of the given type plus an attribute values
     * list, using the current property names. Example under the defaults: name "Price" gives
     * Price(_VALUE of that type, _ATTRIBUTES list of Name/Value tuples).
     */
    public Schema.Field createLeafFieldWithAttributes (String name, CompleteDataType type) {
        return new Schema.Field(
            name,
            CompleteDataType.forTuple(new Schema(null, new Schema.Field[]{
                new Schema.Field(getElementValueFieldName(), type),
                new Schema.Field(getAttributeValuesFieldName(), ATTRIBUTES_FIELD_COMPLETE_DATA_TYPE)
            })));
    }

    /**
     * Fills by position, 0 for Name and 1 for Value, matching the field order of
     * ATTRIBUTE_NAME_VALUE_SCHEMA.
     */
    private static Tuple createAttributeTuple (String name, String value) throws TupleException
    {
        Tuple tuple = ATTRIBUTE_NAME_VALUE_SCHEMA.createTuple();
        tuple.setString(0, name);
        tuple.setString(1, value);
        return tuple;
    }

    /**
     * One tuple field "Top" whose first two fields use the default element value and attribute
     * values names, so validateSchema treats them that way under the default properties.
     */
    private static Schema createInputSchema()
    {
        return new Schema(
                null,
                new Schema.Field[] {
                    new Schema.Field (
                        "Top",
                        CompleteDataType.forTuple (
                                new Schema(
                                        null,
                                        new Schema.Field[] {
                                            new Schema.Field(DEFAULT_ELEMENT_VALUE_FIELD_NAME, CompleteDataType.forString()),
                                            new Schema.Field(DEFAULT_ATTRIBUTE_VALUES_FIELD_NAME,  ATTRIBUTES_FIELD_COMPLETE_DATA_TYPE),
                                            new Schema.Field("MyBlob", CompleteDataType.forBlob()),
                                            new Schema.Field("MyInt", CompleteDataType.forInt()),
                                            new Schema.Field("MyString", CompleteDataType.forString()),
                                            new Schema.Field("MyTimestamp", CompleteDataType.forTimestamp()),
                                            new Schema.Field("MyIntList", CompleteDataType.forList(CompleteDataType.forInt())),
                                            new Schema.Field("MyStringList", CompleteDataType.forList(CompleteDataType.forString())),
                                        })
                                )
                    )
                }
        );
    }

    /**
     * Drives typecheck, init and processTuple in that order on an instance with debugging set,
     * printing any exception.
     */
    public static void main(String[] args) {
        
    	boolean testPassThrough = true;

        try {
            final Tuple2XML adapter = new Tuple2XML();
            adapter.debugging = true;
            // Passes the whole default pattern, since the substring length is the full string
            // length.
            adapter.setDateTimeFormat(DEFAULT_DATE_TIME_FORMAT.substring(0, DEFAULT_DATE_TIME_FORMAT.length() - 0));
            adapter.setAssumeLocalTimeZone(false);
            adapter.setLogLevel(LogLevel.DEBUG);
            adapter.setAttributeValuesSupported(true);
            
            // With pass-through on, "Top" is converted, and the output gets an "XML" string field
            // after "Top".
            if( testPassThrough ) {
	            adapter.setPassThroughFields(true);
	            adapter.setXMLInputFieldName("Top");
	            adapter.setXMLOutputFieldName("XML");
            }

            // typecheck must precede init, because init relies on the output schema and the
            // attributeFieldNames set that typecheck produces.
            adapter.typecheck();
            adapter.init();
            
            final Schema inputSchema = createInputSchema();
            final Schema nestedSchema = inputSchema.getField("Top").getSchema();
            final Tuple tuple = createInputSchema().createTuple();
            Tuple nestedTuple = nestedSchema.createTuple();
            // index advances through the nested fields in declaration order, so each setter below
            // must match the type and position of its field in createInputSchema.
            int index = 0;
            nestedTuple.setString(index++, "<Top element value>");
            final List<Tuple> topAttributes = new LinkedList<Tuple>();
            topAttributes.add(createAttributeTuple("top-attr1", "<top-attr-value1>"));
            nestedTuple.setList(index++, topAttributes);
            nestedTuple.setBlobBuffer(index++, ByteArrayView.makeView("<This is a big big blob>"));
            nestedTuple.setInt(index++, 123);
            nestedTuple.setString(index++, "<abc>");
            nestedTuple.setTimestamp( index++, Timestamp.now() );
            nestedTuple.setList(index++, Arrays.asList(1, 2, 3));
            nestedTuple.setList(index++, Arrays.asList("<s1>", "<s2>", "<s3>"));
            tuple.setTuple("Top", nestedTuple);
            adapter.logger.info(String.format("Processing tuple: %s", tuple.toString(true)));
            // The result is sent through sendOutput, which logs it because debugging is set.
            adapter.processTuple(0, tuple);
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
    }
}
