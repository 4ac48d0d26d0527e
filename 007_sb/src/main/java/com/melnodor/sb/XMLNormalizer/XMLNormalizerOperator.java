package com.melnodor.sb.XMLNormalizer;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.InputSource;

/**
 * The XML Normalizer parses XML in an input field and returns elements from that XML structure in the output.  The XML field in the input
 * tuple is converted to a specific output format.  
 * 
 * The XML Normalizer assumes that input fields are pointers to XML elements that you want parsed into actual separate fields for the application to use.  It requires a
 * parent node XML node before child nodes are considered for parsing.
 */

@Deprecated
public class XMLNormalizerOperator extends Operator implements Parameterizable {
	private static final long serialVersionUID = 1L;	
	// -------------------------------------------------------------------------------
	// user set properties
	// -------------------------------------------------------------------------------
	private String xmlInputField; // name of field from which xml originates. must be string.

	/**
	 * Resolved in typecheck; processTuple reads the XML through it.
	 */
	private Field xmlInField;

	private static final String DISPLAY_NAME = "TIBCO StreamBase XML Normalizer Operator"; //$NON-NLS-1$

	private static final String SHORT_DISPLAY_NAME = "XML Normalizer"; //$NON-NLS-1$

	private String parentNode = null; // containing tuple
	
	private String[] elements;     // list of elements and/or their attributes to be parsed 
	
	private String[] fieldNames;     // output field names 

	/**
	 * Empty means there is no error field. Errors are then thrown from processTuple instead of
	 * being sent in a tuple.
	 */
	private String errorMessageField = "";

	private boolean passInputFields = true;
	
	private ArrayList<Field> passInputArray;
	
	private ArrayList<Field> passOutputArray;

	private XMLNormalizer normalizer;

	private Field[] inputFields; // used for incremental indexing through each of the input fields
	
	private Schema outputSchema;

    /**
     * 
     * Sets up the normalizer operator.
     */
    public XMLNormalizerOperator() {
		setPortHints(1, 1);
		setReuseTuple( true);   // faster - but remember tuple stops existing for you after processTuple returns
		setDisplayName( DISPLAY_NAME );
		setShortDisplayName( SHORT_DISPLAY_NAME );
		
		// create normalizer instance for state variables. It is initialized during typecheck
		normalizer = new XMLNormalizer();
    }

    public URL getIconResource(Operator.IconKind iconType) {
        switch (iconType) {
        case CANVAS_OVERLAY_ICON:
            return getClass().getResource("xmlnormalizer_48.png");
        case PALETTE_ICON_LARGE:
            return getClass().getResource("xmlnormalizer_32.png");
        case PALETTE_ICON_SMALL:
            return getClass().getResource("xmlnormalizer_16.png");
        default:
        }
        // Other icon kinds have no icon.
        return null;
    }
    
	/**
	 * Validations of parameters specified for parsing.
	 * 
	 * @throws TypecheckException
	 */
	public void typecheck() throws TypecheckException
	{
		// Check input port to make sure that it has been set up properly in InputSchemaRequest
		
		requireInputPortCount(1);
		inputFields = getInputSchema(0).getFields();
		 
		// Check input field type, must exist and be string
		try {
			 xmlInField = getInputSchema(0).getField(xmlInputField);
			 
			if( (xmlInField.getDataType().equals(DataType.STRING)) == false) {
				throw new TypecheckException("Input field " + xmlInputField + " is type " + xmlInField.getDataType() + ", must be a string");
			}
		} 
		catch (TupleException e) {
			throw new TypecheckException("No field named " + xmlInputField+ " in the input schema");
		}

		// one output field for every selected element. 
		if (elements.length != fieldNames.length)
			throw new TypecheckException("There must be one unique field name for every element expression");
		
		// -------------------------------------------------------------------------------
		// define output schema, based on tuple fields
		// -------------------------------------------------------------------------------
		
		ArrayList<Field> fields = new ArrayList<Field>();
		
		// schema for selected elements.  everything is string.
		for( int i = 0; i < fieldNames.length; i++) {
			// Every extracted value is a string. Output order is element fields, then the error
			// field, then passed input fields.
			fields.add(Schema.createField(DataType.STRING, fieldNames[i]));
		}
		
		// check whether named error field is blank, signaling that errors not desired
		if (errorMessageField.length() > 0) {
			fields.add(Schema.createField(DataType.STRING, errorMessageField));
		}

		// Copies all other input fields to the output stream.
		
		if( passInputFields) {
			for( Field field : inputFields) {
				// The XML field itself is never copied to the output.
				if( (field.getName().compareTo(xmlInputField)) != 0) {
					// Copying keeps the input field's name and type in the output.
					Field newField = new Field(field);
					fields.add(newField);
				}
			}

		}
		
		// Create and set the schema
		
		outputSchema = null;
		try {
			// The schema returned by setOutputSchema is kept, so later field lookups use the
			// schema as set on the port.
			outputSchema = setOutputSchema(0, new Schema("schema", fields));
		} 
		catch (Exception e) {
			throw new TypecheckException("Exception creating output schema: " + e.getMessage());
		}

		// -------------------------------------------------------------------------------
		// setup normalizer
		// -------------------------------------------------------------------------------

		// Identify output fields for non-XML input fields.
		passInputArray = new ArrayList<Field>();
		passOutputArray = new ArrayList<Field>();
		
		if( passInputFields) {
		    // Output fields are looked up by name, which keeps them aligned by index with
		    // passInputArray for passInputToOutput.
		    for( int index = 0; index < inputFields.length; index++) {
		    	if( (inputFields[index].getName().compareTo(xmlInputField)) != 0) {
		    		passInputArray.add(inputFields[index]);
					try {
						passOutputArray.add(outputSchema.getField(inputFields[index].getName()));
					} 
					catch (TupleException e) {
						throw new TypecheckException("Unable to access output schema: " + e.getMessage());
					}
				}
			}
		}

		// prepare the normalizer for parsing by giving it the exact parameters.
		normalizer.init(outputSchema, elements, fieldNames, parentNode, errorMessageField, passInputArray, passOutputArray);
		
		// check for parse errors
		String parseErrorString = normalizer.getErrorString();
		if(parseErrorString != null && parseErrorString.length() > 0) {
			throw new TypecheckException(parseErrorString);
		}
	}
	
	/**
	 * Normalizes the input data to produce one or more output data tuples.
	 */
    public void processTuple(int inputPort, Tuple inputTuple) throws StreamBaseException {
        
        // If input tuple is not empty, process the tuple
		if (! inputTuple.isNull(xmlInField)) {
            // Null XML or an empty string skips the tuple with no output. Otherwise, errors left
            // from the previous tuple are cleared first.
            normalizer.resetErrorString();
			
            // read string from input tuple
			String xmldocStr = inputTuple.getString(xmlInField);
			
			// if there is actual data that has been read from input tuple
			if (xmldocStr.length() > 0) {

	            // create xml source from string
	            StringReader sr = new StringReader(xmldocStr);
	            InputSource normalizerInputSource = new InputSource(sr);
				
	            // parse the xml and return list of tuples
	            List<Tuple> outputTuples = normalizer.parse( normalizerInputSource, inputTuple);

		        // if any records were returned, send them. Usually just one but could be more
	            if (outputTuples.size() > 0) {
	                // Sent before the error check, so tuples parsed ahead of a failure are emitted
	                // even if an exception follows.
	                sendOutput(0, outputTuples);
	            }
	            
	            // Remaining parse errors are thrown when there is no error message field,
	            // otherwise they are sent in a separate error tuple.
	            String parseErrorString = normalizer.getErrorString();
	            // Only errors not already written into an output tuple remain here, e.g. a failure
	            // after the last parent element closed.
	            if (parseErrorString != null && parseErrorString.length() > 0) {
	                if (errorMessageField.length() == 0) {
	                	// emit exception.  user has no error message field
	                    throw new StreamBaseException(parseErrorString);
	                } 
	                else {
	                    // indicate what went wrong in a tuple of its own
	                    Tuple errorTuple = null;                                
	                    
                        // In the error tuple every extracted field is null. Pass-through fields
                        // are copied so the error can be related to its input.
                        errorTuple = outputSchema.createTuple();
	                    errorTuple.setString(errorMessageField, parseErrorString);
                        if(!passInputArray.isEmpty()) {
                            normalizer.passInputToOutput(passInputArray, passOutputArray, inputTuple, errorTuple); 
                        }          	                    	                    
	                    
                        // send out the error tuple
                        sendOutput(0, errorTuple);
	                }
	            }	            	                         		                            			
			} // if tuple not empty	                  	
		} // if tuple not null
	}

	/**
	 * @return the errorMessageField
	 */
	public String getErrorMessageField() {
		return errorMessageField;
	}

	/**
	 * @param errorMessageField
	 *            the errorMessageField to set
	 */
	public void setErrorMessageField(String errorMessageField) {
		this.errorMessageField = errorMessageField;
	}

	/**
	 * @return the fieldNames
	 */
	public String[] getFieldNames() {
		return fieldNames;
	}

	/**
	 * @param fieldNames the fieldNames to set
	 */
	public void setFieldNames(String[] fieldNames) {
		this.fieldNames = fieldNames;
	}

	/**
	 * @return the xmlInputField
	 */
	public String getXmlInputField() {
		return xmlInputField;
	}

	/**
	 * @param xmlInputField
	 *            the xmlInputField to set
	 */
	public void setXmlInputField(String xmlInputField) {
		// a qualified name is reduced to the part after the last '.'
		if (xmlInputField.lastIndexOf('.') == -1) {
			this.xmlInputField = xmlInputField;
		} else {
			// take the right text after the last '.'
			int stringIndex = xmlInputField.lastIndexOf('.');
			// Example: "in.payload" becomes "payload".
			this.xmlInputField = xmlInputField.substring(stringIndex + 1, xmlInputField.length());
		}
	}

	/**
	 * @param tp
	 */
	public void setTupleParent(String tp) {
			parentNode = tp;
	}
	
	/**
     * @return parent XML element
     */
    public String getTupleParent() {
		return parentNode;
	}
	
    public String[] getElements() {
        return elements;
    }

    /**
     * @param elements
     */
    public void setElements(String[] elements) {
        this.elements = elements;
    }

	public boolean getPassInputFields() {
		return passInputFields;
	}

	/**
	 * @param pif
	 */
	public void setPassInputFields(boolean pif) {
			passInputFields = pif;
	}

}
