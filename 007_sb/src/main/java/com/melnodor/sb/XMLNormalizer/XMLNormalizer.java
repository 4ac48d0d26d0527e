package com.melnodor.sb.XMLNormalizer;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * The XMLNormalizer parses an XML document with a SAX parser and builds output tuples
 * from the configured elements and attributes.
 */
public class XMLNormalizer extends DefaultHandler implements ContentHandler, ErrorHandler {

    // ------------------------------------------------------------
    // user modifiable options

    static final String DEF_PARSER = "javax.xml.parsers.SAXParser";
    /**
     * SAX2 feature identifiers. The two apache.org ones work only on parsers that recognize them,
     * and setParserFeature skips them without error when they are being switched off.
     */
    static final String NS_FID = "http://xml.org/sax/features/namespaces";
    static final String VAL_FID = "http://xml.org/sax/features/validation";
    static final String SCMA_VAL_FID = "http://apache.org/xml/features/validation/schema";
    static final String SCMA_CHECK_FID = "http://apache.org/xml/features/validation/schema-full-checking";

    // default value of parser options.
    static boolean validation = false;

    /**
     * These options are static, so they are shared by every normalizer in the JVM and are
     * reapplied on each init.
     */
    static boolean namespaces = false;

    static boolean schemaValidation = false;

    static boolean schemaFullChecking = false;

    // ------------------------------------------------------------

    XMLReader parser = null;

    private Schema outSchema;

    private List<Tuple> tupleArray = new ArrayList<Tuple>();

    private Tuple workingTuple;

    private Tuple inputTuple;

    private List<Field> passInputArray;

    private List<Field> passOutputArray;

    private String parseErrorString;

    private Field errorMessageField = null;

    /**
     * True once any mapped value has been written for the current parent element. With no values
     * and no error, the parent produces no tuple.
     */
    private boolean fieldsFound;

    /**
     * True between the parent's start and end tags. Child elements are tracked only while it is
     * set.
     */
    private boolean inParentNode;

    /**
     * Tells characters() to write the next text chunk. It is set by a start tag that matches a
     * mapping, or by an end tag that returns to a mapped element.
     */
    private boolean addFieldToTuple;

    // Elements being parsed. can be element or attribute, 
    // e.g., ProductCatalog/Product/RetailPrice, or
    //       ProductCatalog/Product/Categories/CategoryPath/Category.1@value
    private final Set<String> elementsWithAttributes = new HashSet<String>();

    protected final Map<String, Field> elementToFieldMap = new HashMap<String, Field>();

    protected String curEleName;

    protected String parentNode; // node containing tuple

    /**
     * Slash-joined qnames below the parent node. The parent's own name is never part of this path.
     */
    private StringBuffer XPath;

    // additional work variables
    private final List<String> ourAttributes = new ArrayList<String>();

    // text of the current element, collected across characters() calls
    private final StringBuilder elementText = new StringBuilder();

    // ------------------------------------------------------------

    /**
     * Initialize the normalizer part of the operator. Uses the SAX handler to parse the XML
     * 
     * @param outputSchema
     *            - output schema for the operator
     * @param elementsToExtract
     *        list of elements to be extracted. 
     * @param fieldNames
     *        list of fields to return extracted values. One-to-one match between elements and fields.
     * @param parentNode
     *            - element whose closing tag completes an output tuple
     * @param errorFieldName
     *            - xml parsing error message field name in the output schema. can be empty if none.
     * @param passInputArray
     *            - input fields passed to output
     * @param passOutputArray
     *            - output fields receiving the passed input fields
     * @throws TypecheckException
     */
    public void init(Schema outputSchema, String[] elementsToExtract, String[] fieldNames, String parentNode, 
                        String errorFieldName, List<Field> passInputArray, List<Field> passOutputArray)
            throws TypecheckException
    {
        // Holds the last creation failure and is checked only after the fallback attempt has run.
        Exception initParserException = null;
        XPath = new StringBuffer();
        tupleArray = new ArrayList<Tuple>();
        
        // create one instance of parser for use as persisted state
        if (parser == null) {
            // The reader is created once and kept across init calls. Later calls only reapply
            // features and handlers.
            try {
                // initialize the SAX parser
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // With namespace awareness off, parentNode and the mapped paths are matched
                // against the raw qname, prefix included.
                factory.setNamespaceAware(false);

                SAXParser jaxpParser = factory.newSAXParser();
                parser = jaxpParser.getXMLReader();
            } 
            catch (ParserConfigurationException ex) {
                initParserException = ex;
            } 
            catch (FactoryConfigurationError ex1) {
                initParserException = ex1.getException();
            } 
            catch (NoSuchMethodError e1) {
                initParserException = new Exception(e1);
            } 
            catch (AbstractMethodError e2) {
                initParserException = new Exception(e2);
            } 
            catch (Exception e) {
                initParserException = e;
            }

            // fall back to the default SAX2 reader
            if (parser == null) {
                try {
                    // Reached only when the JAXP path left no reader.
                    parser = XMLReaderFactory.createXMLReader();
                    initParserException = null;
                } 
                catch (Exception e) {
                    initParserException = e;
                }
            }
        }

        if (initParserException != null)
            throw new TypecheckException("Error creating XML parser", initParserException);

        // set parser features. namespaces and validation are off by default.
        setParserFeature(NS_FID, namespaces);
        setParserFeature(VAL_FID, validation);
        setParserFeature(SCMA_VAL_FID, schemaValidation);
        setParserFeature(SCMA_CHECK_FID, schemaFullChecking);

        // never resolve external entities or DTDs referenced by the parsed document
        setParserFeature("http://xml.org/sax/features/external-general-entities", false);
        setParserFeature("http://xml.org/sax/features/external-parameter-entities", false);
        setParserFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        // force default XML Handler error handling operation
        parser.setErrorHandler(this);

        // set the content handler so we can process sax events below
        parser.setContentHandler(this);
        
        // set the output schema and save fields determined by newly-set schema
        outSchema = outputSchema;
        // workingTuple is reused for every parent element, and endElement emits clones of it.
        workingTuple = outSchema.createTuple();
        this.passInputArray = passInputArray;
        this.passOutputArray = passOutputArray;
        try {
            // Stays null when the lookup fails, for example for an empty name. A null field turns
            // off error output in endElement.
            errorMessageField = outSchema.getField(errorFieldName);
        }
        catch (TupleException e) {
            // above could throw exception if it can't find field - which isn't error          
        }
        // Must come after outSchema is assigned, because the mapping looks fields up in it.
        elementToFieldMap.clear();
        elementsWithAttributes.clear();
        this.setExtractElementsAndFieldNames(elementsToExtract, fieldNames);
        this.parentNode = parentNode;
    }

    /**
     * Sets parser feature.
     * 
     * @param featureURI
     *            the URI for the feature
     * @param isOn
     *            On if true
     * @throws TypecheckException
     */
    private void setParserFeature(String featureURI, boolean isOn) throws TypecheckException {
        try {
            parser.setFeature(featureURI, isOn);
        } 
        catch (SAXNotRecognizedException e) {
            // Failures matter only when enabling a feature. Disabling an unknown or unsupported
            // one is skipped without error.
            if (isOn) {
                throw new TypecheckException("Feature not recognized: " + featureURI, e);
            }
        } 
        catch (SAXNotSupportedException e) {
            if (isOn) {
                throw new TypecheckException("Feature not supported: " + featureURI, e);
            }
        }
    }

    /**
     * Maps each element expression to the output field at the same position.
     * @param eleAndAttrib
     * @param fieldNames
     * @throws TypecheckException
     */
    public void setExtractElementsAndFieldNames(String[] eleAndAttrib, String[] fieldNames) throws TypecheckException 
    {
        // The two arrays are paired by index. If either is null, no mapping is added.
        if(eleAndAttrib != null && fieldNames != null) {
            for( int i = 0; i < eleAndAttrib.length; i++) {
                try {
                    // A field name missing from the output schema fails typecheck.
                    elementToFieldMap.put(eleAndAttrib[i], outSchema.getField(fieldNames[i]));
                }
                catch( TupleException e) {
                    throw new TypecheckException( "Error in output schema: " + e.getMessage());
                }
                
                // if we have an attribute ('[' or '@')
                int atPosition = eleAndAttrib[i].indexOf(91);
                // indexOf takes a char code here: 91 is '[' and 64 is '@'. '[' is searched first,
                // so CategoryPath[@name="code"] is cut at '[' and not at the '@' inside the
                // brackets.
                if(atPosition == -1) {
                    atPosition = eleAndAttrib[i].indexOf(64);
                }
                if(atPosition != -1) {
                    // Stores the element prefix, e.g. Catalog/Product/RetailPrice for
                    // Catalog/Product/RetailPrice@code, so startElement knows which elements need
                    // their attributes read.
                    elementsWithAttributes.add(eleAndAttrib[i].substring(0, atPosition)); 
                }
            }
        }
    }
    
    /**
     * Gets any parsing errors that occurred during processing.
     */
    public String getErrorString(){
        // Null or empty means no error has been recorded since the last reset.
        return parseErrorString;
    }
    public void resetErrorString(){
        parseErrorString = null;
    }
    
    /**
     * Returns the generated tuple
     */
    public Tuple getTuple() {
        // Returns the shared working tuple, not a copy. Its contents change on every parent
        // element.
        return workingTuple;
    }

    /**
     * Parse the SAX stream, generate tuples and return them.
     * @param in input source
     * @param inputTuple incoming tuple we're processing
     * @return the output tuples
     */
    public List<Tuple> parse(InputSource in, Tuple inputTuple) {
        this.inputTuple = inputTuple; 
        // The same list instance is cleared and returned on every call, so callers must use its
        // tuples before parsing again.
        tupleArray.clear();
        
        try {  
            parser.parse(in);
        } 
        catch (SAXParseException spe) {
            parseErrorString = "Sax ParsingError: " + spe.getMessage();
        } 
        catch (SAXException se) {
            parseErrorString = "SAX exception: " + se.getMessage();
        } 
        catch (Exception e) {
            parseErrorString = "Parse error: " + e.getMessage();
        }
        // Tuples completed before a failure are still returned.
        return tupleArray;
    }

    // =========================================================================
    // implement required sax callbacks from parser
    // =========================================================================
    
    @Override
    public void startDocument() throws SAXException {
    }
    
    /**
     * 
     * Tracks the element path and reads the attributes being parsed.
     * 
     * @param uri
     * @param localName
     * @param qname
     * @param attributes
     * @throws SAXException
     */
    @Override
    public void startElement(String uri, String localName, String qname, Attributes attributes)throws SAXException 
    {
        elementText.setLength(0);
        // An exact match on the raw qname.
        if (qname.compareTo(parentNode) == 0) { //entering into fields, clear tuple
            try {
                // Removes values from the previous parent, so fields with no match in this parent
                // come out null.
                workingTuple.clear();
                if(!passInputArray.isEmpty()) {
                    // This returns null on success, so the assignment also clears any error
                    // recorded earlier in the document.
                    parseErrorString = this.passInputToOutput(passInputArray, passOutputArray, inputTuple, workingTuple);
                }
            }
            finally { 
                // Done in finally so the parent state is entered even if clearing the tuple
                // throws.
                fieldsFound = false;
                inParentNode = true; // we are inside the parent node whose children we are parsing
                XPath.setLength(0); // reset XPath
            }
        } 
        // section for adding child element
        else if (inParentNode) {
            // keep track of current element name
            if(XPath.length() > 0)
                XPath.append('/');
            // Paths are relative to the parent. Example: <Price> directly under parent Product
            // gives "Price".
            XPath.append(qname);
            curEleName = XPath.toString();
            
            // if we have the element, add it to the tuple
            if( elementToFieldMap.containsKey(curEleName)) {
                // Tells characters() to capture this element's text.
                addFieldToTuple = true;
            }

            // clears values representing attributes specific to this element
            ourAttributes.clear();
            
            // if this element has attributes we are supposed to parse 
            // An attribute is either element@attribute or element[@attribute="value"]
            if(attributes != null && elementsWithAttributes.contains(curEleName)) {
                // Each attribute is checked in both forms. element@name takes the attribute value
                // immediately, while element[@name="value"] waits for the element's text.
                for( int index = 0; index < attributes.getLength(); index++) {
                    try {
                        // if we are returning short attribute (attribute only, no match)
                        // Example: Catalog/Product/RetailPrice@code
                        if(elementToFieldMap.containsKey(curEleName + "@" + attributes.getQName(index))) {
                            workingTuple.setString(elementToFieldMap.get(curEleName + '@' + attributes.getQName(index)), attributes.getValue(index));
                            fieldsFound = true;
                        }
                                                
                        // if we are returning long attribute (attribute with match) 
                        // Example: Catalog/Categories/CategoryPath[@name="code"]
                        String attributeMatchPath = curEleName + "[@" + attributes.getQName(index) + "=\"" + attributes.getValue(index) + "\"]";
                        // Example: <CategoryPath name="code"> gives CategoryPath[@name="code"].
                        // The value is inserted unchanged, so the configured key must match the
                        // raw attribute value exactly.
                        ourAttributes.add(attributeMatchPath); // add this path so when we get characters, we can recognize it
                        // if we have found a match
                        if(!addFieldToTuple && elementToFieldMap.containsKey(attributeMatchPath)) {
                            // Tells characters() to send the element text to the bracketed field.
                            addFieldToTuple = true;
                        }
                    }
                    catch( TupleException e) {
                        parseErrorString = e.getMessage();
                    }
                }
            }
        }
    }

    /**
     * 
     *  characters(char[], int, int) callback
     * 
     * @param ch
     * @param offset
     * @param length
     * @throws SAXException
     */
    @Override
    public void characters(final char[] ch, final int offset, final int length) throws SAXException {
        
        // Text that arrives in several calls is collected, and the whole text so far is written
        // until the next start or end tag.
        if (addFieldToTuple || elementText.length() > 0) {
            elementText.append(ch, offset, length);
            try {
                // Null when only bracketed attribute expressions match this element.
                if( elementToFieldMap.get(curEleName) != null) {
                    workingTuple.setString(elementToFieldMap.get(curEleName), elementText.toString());
                }
                // add the element text to the output field of each matching attribute expression
                // Example: Categories/Category.1[@value="Tablet"]
                
                // if the current element we are parsing has attributes that we are looking for 
                if(!ourAttributes.isEmpty() && elementsWithAttributes.contains(curEleName)) {
                    // Every matching bracketed expression receives the same element text.
                    for( String ourAttribute: ourAttributes) {
                        if(elementToFieldMap.containsKey(ourAttribute)) {
                            workingTuple.setString(elementToFieldMap.get(ourAttribute), elementText.toString());
                        }
                    }
                }
            }
            catch( TupleException e) {
            	parseErrorString = "Error writing field to tuple, field: " + String.valueOf(ch, offset, length) + ", error: " + e.getMessage();
            }
            addFieldToTuple = false;
            // Set even when the write failed, so the parent still produces a tuple.
            fieldsFound = true;
        }
    }

    /**
     * 
     * endElement(String, String, String) callback
     * 
     * @param uri
     * @param localName
     * @param qname
     * @throws SAXException
     */
    @Override
    public void endElement(String uri, String localName, String qname) throws SAXException {
        // leaving an element, so whatever processing was happening there is done
        addFieldToTuple = false;
        elementText.setLength(0);
        ourAttributes.clear(); // clear any attributes associated with this element 
        
        // we are leaving the current element, so take it off the XPath
        if(XPath.length() > qname.length()) {
            // Removes the name and its '/' separator. Example: closing Price on "Product/Price"
            // gives length 13-1-5 = 7, leaving "Product".
            XPath.setLength(XPath.length() - 1 - qname.length());
        }
        else {
            // Reached for a top-level child and for the parent itself, whose name is not in the
            // path.
            XPath.setLength(0);
        }
        curEleName = XPath.toString();
        
        // see whether we are now accepting data into this field
        if( elementToFieldMap.containsKey(curEleName)) {
            // Sets the flag again for the enclosing element, so text after a child's end tag is
            // written to the enclosing element's field.
            addFieldToTuple = true;
        }

        // end of parent node, so we need to write the tuple
        if (qname.compareTo(parentNode) == 0) {
            // Elements are ignored from here until the next parent start tag.
            inParentNode = false;

            // Output the tuple if it has SOME xml parsed or if there's an error
            if (fieldsFound
                    || ((errorMessageField != null) && (parseErrorString != null) && (parseErrorString.length() > 0))) {
                try {
                    // if user wants error messages, add error message to tuple, whether blank or actual message
                    if (errorMessageField != null) {
                        try {
                            if ((parseErrorString != null) && (parseErrorString.length() != 0)) {
                                workingTuple.setString(errorMessageField, parseErrorString);
                                // Cleared once written, so the operator does not report the same
                                // message again in a separate error tuple.
                                resetErrorString();                               
                            } else {
                                workingTuple.setNull(errorMessageField);
                            }
                        } catch (TupleException e1) {
                        	parseErrorString = "Error writing error string: " + e1.getMessage();
                        }
                    }                 
                    
                    // A copy is required because workingTuple is cleared and refilled at the next
                    // parent start.
                    Tuple newEntry= workingTuple.clone();                    
                    tupleArray.add(newEntry);
                } 
                catch (CloneNotSupportedException e) {
                	parseErrorString = "Internal error cloning tuple: " + e.getMessage();
                }
            }
        }
    }

    @Override
    public void endDocument() throws SAXException {
    }
    
    // =========================================================================
    // ErrorHandler interface
    // =========================================================================

    @Override
    public void warning(SAXParseException exception)throws SAXException {
        // These handlers only record the message and never throw. Each call replaces the previous
        // one, so only the latest message survives.
        parseErrorString = "Warning: " + exception.getMessage();
    }

    @Override
    public void error(SAXParseException exception) throws SAXException {
    	parseErrorString = "SAX Parse Error: " + exception.getMessage();
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXException {
    	parseErrorString = "Fatal SAX Error: " + exception.getMessage();
    }

    /**
     * Passes input tuple data to designated Output fields
     */
    public String passInputToOutput(List<Field> passInputArray,
            List<Field> passOutputArray, Tuple inputTuple, Tuple outputTuple) {
        
        // A null return means every pair was copied.
        String errorMessage = null;
        
        try {
            // for each input -> output field pair
            for(int index = 0 ; index < passInputArray.size(); index++) {
                // Input and output fields are paired by index, so both lists must have the same
                // length.
                Field inField = passInputArray.get(index);
                DataType inputDataType = inField.getDataType();
                Field outField = passOutputArray.get(index);
                
                // write input tuple data to output 
                if(inputTuple.isNull(inField)) {
                    // Null is checked first, so no typed getter is called on a null value.
                    outputTuple.setNull(outField);
                }
                else if(inputDataType == DataType.INT) {
                        outputTuple.setInt(outField, inputTuple.getInt(inField));
                }
                else if(inputDataType == DataType.LONG) {
                    outputTuple.setLong(outField, inputTuple.getLong(inField));
                }
                else if(inputDataType == DataType.DOUBLE) {
                    outputTuple.setDouble(outField, inputTuple.getDouble(inField));
                }
                else if(inputDataType == DataType.BOOL) {
                    outputTuple.setBoolean(outField, inputTuple.getBoolean(inField));
                }
                else if(inputDataType == DataType.STRING) {
                    outputTuple.setString(outField, inputTuple.getString(inField));
                }
                else if(inputDataType == DataType.TIMESTAMP) {
                    outputTuple.setTimestamp(outField, inputTuple.getTimestamp(inField));
                }
                else if(inputDataType == DataType.BLOB) {
                    // For data types not listed here, the output field is left as it is.
                    outputTuple.setBlobBuffer(outField, inputTuple.getBlobBuffer(inField));
                }
            }
        }
        catch( TupleException e) {
            // The first failing pair stops the copy, and later pairs are not written.
            errorMessage = "Error passing input data: " + e.getMessage();
        }
        
       return errorMessage;
    }
}
