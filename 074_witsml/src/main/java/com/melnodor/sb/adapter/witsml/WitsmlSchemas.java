/*
 * Builds nested StreamBase Schema objects for well, wellbore, log, log curve info, trajectory and
 * trajectory station records, plus a server capabilities schema, by concatenating XML schema text
 * and passing it to the Schema(String) constructor. Fragment builders return plain XML strings:
 * per-record element schemas, and the shared documentInfo and commonData field fragments. Wrapper
 * builders splice either a minimal element schema or a caller's Schema, turned back into text by
 * xmlDocToString, into the element-type of a list field inside a named outer tuple. Most builders
 * take a prefix that becomes part of each schema's name attribute and leaves the name empty when
 * the prefix is empty. Each Schema-returning method catches StreamBaseException from the
 * constructor and returns null instead.
 */
package com.melnodor.sb.adapter.witsml;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.TypecheckException;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Holds no fields, so one instance can serve any number of callers and its methods can be called
 * in any order. All the schema text it produces follows one layout: a schema element holding field
 * elements whose type is a scalar (string, double, int, bool, timestamp), a tuple with a nested
 * schema, or a list whose element-type is a scalar or a tuple with a nested schema. Measured
 * quantities are a tuple of a double value and a uom string, sometimes with a datum string.
 * References such as parentWellbore and wellboreReference are a value string plus a uidRef string.
 */
public class WitsmlSchemas {
	
    /**
     * Serializes the schema to a single-line XML string without declaration; returns an empty string on failure.
     */
   public String xmlDocToString(Schema schemaIn) {
       // Holds the empty string that is returned from the TransformerException branch. The success
       // path returns its own string directly. When a wrapper builder splices this fallback in
       // place of a custom schema, its element-type tag is followed straight away by its closing
       // tag, with no schema element between them.
       String ret = "";
       
       // These three are declared before the try and set to null, but each is assigned and used
       // only inside the try, so they could just as well be locals there.
       Document doc = null;
       TransformerFactory tf = null;
       Transformer transformer = null;
       // The try covers getting the DOM, setting up the transformer and serializing. Only
       // TransformerException is caught, so any other exception raised by as_xml or by the factory
       // goes on to the caller unchanged.
       try {

	    	// Asks the Schema for its DOM form, passing false to as_xml. The Document it returns
	    	// is the source of the identity transform below, so whatever as_xml emits is exactly
	    	// what ends up in the returned string, minus line breaks.
	    	doc = schemaIn.as_xml(false); 
	    	
	    	// Gets a new factory on every call. TransformerFactory.newInstance picks the JAXP
	    	// implementation configured for the runtime. If that configuration fails, it throws
	    	// TransformerFactoryConfigurationError, which is an Error, so the catch below does not
	    	// cover it.
	    	tf = TransformerFactory.newInstance();
	        // Calling newTransformer with no stylesheet gives an identity transformer, which
	        // copies the DOM to the output unchanged. The TransformerConfigurationException it can
	        // throw is a subclass of TransformerException, so a setup failure also ends in the
	        // catch branch and yields the empty string.
	        transformer = tf.newTransformer();
	        // The XML declaration is left out because the wrapper builders splice this string into
	        // the middle of a larger schema document. In XML a declaration may appear only at the
	        // very start of a document, so keeping it would put a declaration inside element
	        // content.
	        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	        // The target is in memory. A StringWriter needs no closing and holds the whole
	        // serialized schema until getBuffer reads it back below.
	        StringWriter writer = new StringWriter();
	        // Pushes the whole Document through the identity transform into the writer. Any
	        // failure during this serialization raises TransformerException and control jumps to
	        // the catch branch.
	        transformer.transform(new DOMSource(doc), new StreamResult(writer));
	        // The regex alternative \n|\r matches one line feed or one carriage return, and
	        // replaceAll removes each one. So <a>\r\n<b/>\r\n</a> becomes <a><b/></a>. Line breaks
	        // inside attribute or text values are removed too, not only those between tags. The
	        // single-line result is what the trajectory wrapper splices between its own
	        // \n-separated lines.
	        return writer.getBuffer().toString().replaceAll("\n|\r", "");
        } 
        catch (TransformerException e) {
            // The exception is neither logged nor rethrown. ret still holds the empty string
            // assigned at the top, and that is what the caller receives.
            return ret;
        }       
       
   }   
    
	/**
	 * Builds a three-level schema. The outer schema is named from inPrefix and inMainType and
	 * holds one tuple field called inMainType. That tuple's schema holds a list field called
	 * inChildType and a version string. Each list element is a tuple whose schema is the uid-only
	 * text from createGeneralSchemaString(inPrefix), or the serialized customSchema when one is
	 * given. Unlike the wells, wellbores, logs and trajectorys wrappers, it adds no documentInfo
	 * field. Returns null if the Schema constructor throws StreamBaseException.
	 */
	public Schema createGeneralSchema(String inMainType, String inChildType, String inPrefix, Schema customSchema) {
		// Stays null when parsing throws, and that null is what the caller gets back.
		Schema ret = null;
		try {
			// Worked example: inMainType "rigs", inChildType "rig", inPrefix "Test" and a null
			// customSchema give an outer schema named "TestrigsSchema", a tuple field rigs, a list
			// field rig, and an element schema named "TestSchema" holding only uid. With inPrefix
			// "" both name attributes are empty. A null inPrefix throws NullPointerException at
			// length(), which the catch below does not handle. A null inMainType or inChildType is
			// concatenated as the text "null".
			String schemaString = "<schema name=\""+((inPrefix.length() > 0)?(inPrefix + inMainType + "Schema"):"")+"\">"+
                "                <field name=\""+inMainType+"\" type=\"tuple\">"+
                "                    <schema>"+
                "                        <field name=\""+inChildType+"\" type=\"list\">"+
                "                            <element-type type=\"tuple\">"+((customSchema == null)?createGeneralSchemaString(inPrefix):xmlDocToString(customSchema))+
                "                            </element-type>"+
                "                        </field>"+
                "                        <field name=\"version\" type=\"string\"/>"+
                "                    </schema>"+
                "                </field>"+
                "            </schema>";
			// The Schema constructor parses the assembled text. Only StreamBaseException is
			// caught, and the catch body is empty, so on that error ret keeps its null value.
			ret = new Schema(schemaString);	
		} catch (StreamBaseException sbEx) {
			
		}
		// Returns either the parsed three-level schema or null. Callers must check for null before
		// reading fields from it.
		return ret;
		
	}
	/**
	 * Parses only the element schema that createGeneralSchema uses by default: a single uid string
	 * field under a name built from inPrefix. Returns null when the constructor throws
	 * StreamBaseException.
	 */
	public Schema createGeneralSchema(String inPrefix) {
		Schema ret = null;
		try {
			// Goes through the same text builder that the wrapper uses, so this stand-alone schema
			// and the default list element of createGeneralSchema with the same prefix have
			// identical text.
			ret = new Schema(createGeneralSchemaString(inPrefix));	
		} catch (StreamBaseException sbEx) {
			
		}
		return ret;
	}	
	/**
	 * Returns text, not a Schema, so it can be spliced directly into the element-type of a list
	 * field. The name attribute is inPrefix followed by "Schema" when the prefix is non-empty, so
	 * "Test" gives "TestSchema". An empty prefix gives an empty name. The leading runs of spaces
	 * are only whitespace before the tag.
	 */
	public String createGeneralSchemaString(String inPrefix) {
		String tmp = "                                <schema name=\""+((inPrefix.length() > 0)?(inPrefix + "Schema"):"")+"\">"+
				"                                    <field name=\"uid\" type=\"string\"/>";
		
		// The closing tag is appended in a separate step after the opening tag and the uid field.
		// Any further field for this schema has to be concatenated between the two appends, so uid
		// stays the first field.
		tmp += "                                </schema>";
			
		// The result is one XML schema element with exactly one field, uid of type string.
		return tmp;
	}	
	
	/**
	 * Wraps well records in a list. The outer schema, named from inMainType, holds a wells tuple
	 * whose schema contains the documentInfo fragment, a well list and a version string. With no
	 * customSchema, the list elements use createWellSchemaString(inMainType,false), which has only
	 * uid. With a customSchema, its serialized text is used instead, so passing
	 * createWellSchema(inMainType) would give the full well layout. Returns null on
	 * StreamBaseException.
	 */
	public Schema createWellsSchema(String inMainType, Schema customSchema) {
		Schema ret = null;
		try {
			// Example: inMainType "Test" names the outer schema "TestWellsSchema" and the default
			// element schema "TestSchema". inMainType "" leaves both names empty. documentInfo is
			// inserted as the first field of the wells tuple, ahead of the well list. A null
			// inMainType throws NullPointerException at length().
			String schemaString = "<schema name=\""+((inMainType.length() > 0)?(inMainType + "WellsSchema"):"")+"\">"+
                "                <field name=\"wells\" type=\"tuple\">"+
                "                    <schema>"+createDocumentInfoField()+
                "                        <field name=\"well\" type=\"list\">"+
                "                            <element-type type=\"tuple\">"+((customSchema == null)?createWellSchemaString(inMainType,false):xmlDocToString(customSchema))+
                "                            </element-type>"+
                "                        </field>"+
                "                        <field name=\"version\" type=\"string\"/>"+
                "                    </schema>"+
                "                </field>"+
                "            </schema>";
			// Parses the assembled text. Only StreamBaseException is caught, so ret is left null
			// when the constructor rejects the text, including text built around a custom schema.
			ret = new Schema(schemaString);	
		} catch (StreamBaseException sbEx) {
			
		}
		// Returns either the wrapped wells schema or null. There is no other signal that
		// construction failed.
		return ret;
		
	}
	/**
	 * Parses the full well layout (fullSchema true) into a Schema. Its result can be passed as the
	 * customSchema argument of createWellsSchema. Returns null on StreamBaseException.
	 */
	public Schema createWellSchema(String inMainType) {
		Schema ret = null;
		try {
			ret = new Schema(createWellSchemaString(inMainType));	
		} catch (StreamBaseException sbEx) {
			
		}
		return ret;
	}
	/**
	 * The one-argument form defaults to the full well layout. The two-argument form with false is
	 * the one createWellsSchema uses for its default element schema.
	 */
	public String createWellSchemaString(String inMainType) {
		return createWellSchemaString(inMainType,true);
	}
	/**
	 * Emits the well element schema as text. uid is always the first field. When fullSchema is
	 * true, the identification, location, datum, reference point, coordinate system and commonData
	 * fields follow it. The closing tag is added in both modes. The name is inMainType followed by
	 * "Schema", or empty when inMainType is empty.
	 */
	public String createWellSchemaString(String inMainType, boolean fullSchema) {
		// Opening tag plus uid. With fullSchema false nothing else is added before the closing
		// tag, so the minimal well layout has exactly this one field.
		String tmp = "                                <schema name=\""+((inMainType.length() > 0)?(inMainType + "Schema"):"")+"\">"+
 "                                    <field name=\"uid\" type=\"string\"/>";
		// Everything inside this branch is added only for the full layout. Because it is appended
		// after uid and before the closing tag, uid is always first and commonData is always last
		// in the full well schema.
		if (fullSchema) {
				// Full well fields. Plain strings and timestamps such as nameLegal, numLicense and
				// dTimLicense come first. pcInterest is a value/uom tuple, and wellheadElevation
				// adds a datum string. wellDatum is a list of tuples. Each holds name, code, a
				// datumName tuple (value, namingSystem, code), a kind list of strings, wellbore
				// and rig tuples built from value/uidRef pairs, elevation and measuredDepth
				// measures, comment, and three bool default flags.
				tmp +=
               		 "                                    <field name=\"nameLegal\" type=\"string\"/>"+
              		 "                                    <field name=\"numLicense\" type=\"string\"/>"+
               		 "                                    <field name=\"numGovt\" type=\"string\"/>"+
               		 "                                    <field name=\"dTimLicense\" type=\"timestamp\"/>"+
               		 "                                    <field name=\"field\" type=\"string\"/>"+
               		 "                                    <field name=\"country\" type=\"string\"/>"+
              	  	 "                                    <field name=\"state\" type=\"string\"/>"+
               		 "                                    <field name=\"county\" type=\"string\"/>"+
               		 "                                    <field name=\"region\" type=\"string\"/>"+
               		 "                                    <field name=\"district\" type=\"string\"/>"+
               		 "                                    <field name=\"block\" type=\"string\"/>"+
               		 "                                    <field name=\"timeZone\" type=\"string\"/>"+
               		 "                                    <field name=\"operator\" type=\"string\"/>"+
               		 "                                    <field name=\"operatorDiv\" type=\"string\"/>"+
               		 "                                    <field name=\"pcInterest\" type=\"tuple\">"+
                     "                                        <schema>"+
                     "                                            <field name=\"value\" type=\"double\"/>"+
                     "                                            <field name=\"uom\" type=\"string\"/>"+
               		 "                                        </schema>"+
                     "                                    </field>"+
               		 "                                    <field name=\"numAPI\" type=\"string\"/>"+
               		 "                                    <field name=\"statusWell\" type=\"string\"/>"+
               		 "                                    <field name=\"purposeWell\" type=\"string\"/>"+
               		 "                                    <field name=\"fluidWell\" type=\"string\"/>"+
               		 "                                    <field name=\"directionWell\" type=\"string\"/>"+
               		 "                                    <field name=\"dTimSpud\" type=\"timestamp\"/>"+
               		 "                                    <field name=\"dTimPa\" type=\"timestamp\"/>"+
               		 "                                    <field name=\"wellheadElevation\" type=\"tuple\">"+
                     "                                        <schema>"+
                     "                                            <field name=\"value\" type=\"double\"/>"+
                     "                                            <field name=\"uom\" type=\"string\"/>"+
                     "                                            <field name=\"datum\" type=\"string\"/>"+
               		 "                                        </schema>"+
                     "                                    </field>"+
               		 "                                    <field name=\"wellDatum\" type=\"list\">"+
                     "                                        <element-type type=\"tuple\">"+
                     "                                            <schema>"+
                     "                                                <field name=\"name\" type=\"string\"/>"+
                     "                                                <field name=\"code\" type=\"string\"/>"+
                     "                                                <field name=\"datumName\" type=\"tuple\">"+
               		 "                                                    <schema>"+
               		 "                                                        <field name=\"value\" type=\"string\"/>"+
               		 "                                                        <field name=\"namingSystem\" type=\"string\"/>"+
               		 "                                                        <field name=\"code\" type=\"string\"/>"+
               		 "                                                    </schema>"+
                     "                                                </field>"+
               		 "                                                <field name=\"kind\" type=\"list\">"+
               		 "                                                    <element-type type=\"string\"/>"+
               		 "                                                </field>"+
               		 "                                                <field name=\"wellbore\" type=\"tuple\">"+
               		 "                                                    <schema>"+
               		 "                                                        <field name=\"wellboreReference\" type=\"tuple\">"+
               		 "                                                            <schema>"+
               		 "                                                                <field name=\"value\" type=\"string\"/>"+
               		 "                                                                <field name=\"uidRef\" type=\"string\"/>"+
               		 "                                                            </schema>"+
               		 "                                                        </field>"+
               		 "                                                        <field name=\"wellParent\" type=\"tuple\">"+
               		 "                                                            <schema>"+
               		 "                                                                <field name=\"value\" type=\"string\"/>"+
               		 "                                                                <field name=\"uidRef\" type=\"string\"/>"+
               		 "                                                            </schema>"+
               		 "                                                        </field>"+
               		 "                                                    </schema>"+
                     "                                                </field>"+
               		 "                                                <field name=\"rig\" type=\"tuple\">"+
               		 "                                                    <schema>"+
               		 "                                                        <field name=\"rigReference\" type=\"tuple\">"+
               		 "                                                            <schema>"+
               		 "                                                                <field name=\"value\" type=\"string\"/>"+
               		 "                                                                <field name=\"uidRef\" type=\"string\"/>"+
               		 "                                                            </schema>"+
               		 "                                                        </field>"+
               		 "                                                        <field name=\"wellboreParent\" type=\"tuple\">"+
               		 "                                                            <schema>"+
               		 "                                                                <field name=\"value\" type=\"string\"/>"+
                     "                                                                <field name=\"uidRef\" type=\"string\"/>"+
               		 "                                                            </schema>"+
               		 "                                                        </field>"+
               		 "                                                        <field name=\"wellParent\" type=\"tuple\">"+
               		 "                                                            <schema>"+
               		 "                                                                <field name=\"value\" type=\"string\"/>"+
               		 "                                                                <field name=\"uidRef\" type=\"string\"/>"+
               		 "                                                            </schema>"+
               		 "                                                        </field>"+
               		 "                                                    </schema>"+
               		 "                                                </field>"+
               		 "                                                <field name=\"elevation\" type=\"tuple\">"+
               		 "                                                    <schema>"+
               		 "                                                        <field name=\"value\" type=\"double\"/>"+
               		 "                                                        <field name=\"uom\" type=\"string\"/>"+
               		 "                                                        <field name=\"datum\" type=\"string\"/>"+
               		 "                                                    </schema>"+
               		 "                                                </field>"+
               		 "                                                <field name=\"measuredDepth\" type=\"tuple\">"+
               		 "                                                    <schema>"+
               		 "                                                        <field name=\"value\" type=\"double\"/>"+
               		 "                                                        <field name=\"uom\" type=\"string\"/>"+
               		 "                                                        <field name=\"datum\" type=\"string\"/>"+
               		 "                                                    </schema>"+
               		 "                                                </field>"+
               		 "                                                <field name=\"comment\" type=\"string\"/>"+
               		 "                                                <field name=\"defaultMeasuredDepth\" type=\"bool\"/>"+
               		 "                                                <field name=\"defaultVerticalDepth\" type=\"bool\"/>"+
               		 "                                                <field name=\"defaultElevation\" type=\"bool\"/>"+
               		 "                                            </schema>"+
               		 "                                        </element-type>"+
               		 "                                    </field>"+
               		 "                                    <field name=\"groundElevation\" type=\"tuple\">"+
             		 "                                        <schema>"+
             		 "                                            <field name=\"value\" type=\"double\"/>"+
              		 "                                            <field name=\"uom\" type=\"string\"/>"+
              		 "                                            <field name=\"datum\" type=\"string\"/>"+
   		 			 "                                        </schema>"+
               		 "                                    </field>"+
               		 "                                    <field name=\"waterDepth\" type=\"tuple\">"+
               		 "                                        <schema>"+
               		 "                                            <field name=\"value\" type=\"double\"/>"+
               		 "                                            <field name=\"uom\" type=\"string\"/>"+
               		 "                                            <field name=\"datum\" type=\"string\"/>"+
               		 "                                        </schema>"+
               		 "                                    </field>"+
               		 "                                    <field name=\"wellLocation\" type=\"list\">"+
               		 "                                        <element-type type=\"tuple\">"+
               		 "                                            <schema>"+
               		 "                                                <field name=\"wellCRS\" type=\"tuple\">"+
               		 "                                                    <schema>"+
               		 "                                                        <field name=\"value\" type=\"string\"/>"+
               		 "                                                        <field name=\"uidRef\" type=\"string\"/>"+
               		 "                                                    </schema>"+
               		 "                                                </field>"+
               		 "                                                <field name=\"latitude\" type=\"tuple\">"+
               		 "                                                    <schema>"+
               		 "                                                        <field name=\"value\" type=\"double\"/>"+
               		 "                                                        <field name=\"uom\" type=\"string\"/>"+
               		 "                                                    </schema>"+
               		 "                                                </field>"+
               		 "                                                <field name=\"longitude\" type=\"tuple\">"+
               		 "                                                    <schema>"+
               		 "                                                        <field name=\"value\" type=\"double\"/>"+
               		 "                                                        <field name=\"uom\" type=\"string\"/>"+
               		 "                                                    </schema>"+
               		 "                                                </field>"+
               		 "                                                <field name=\"easting\" type=\"tuple\">"+
               		 "                                                    <schema>"+
               		 "                                                        <field name=\"value\" type=\"double\"/>"+
               		 "                                                        <field name=\"uom\" type=\"string\"/>"+
               		 "                                                    </schema>"+
               		 "                                                </field>"+
               		 "                                                <field name=\"northing\" type=\"tuple\">"+
               		 "                                                    <schema>"+
               		 "                                                        <field name=\"value\" type=\"double\"/>"+
               		 "                                                        <field name=\"uom\" type=\"string\"/>"+
               		 "                                                    </schema>"+
               		 "                                                </field>"+
               		 "                                                <field name=\"westing\" type=\"tuple\">"+
               		 "                                                    <schema>"+
               		 "                                                        <field name=\"value\" type=\"double\"/>"+
               		 "                                                        <field name=\"uom\" type=\"string\"/>"+
               		 "                                                    </schema>"+
               		 "                                                </field>"+
               		 "                                                <field name=\"southing\" type=\"tuple\">"+
               		 "                                                    <schema>"+
               		 "                                                        <field name=\"value\" type=\"double\"/>"+
               		 "                                                        <field name=\"uom\" type=\"string\"/>"+
               		 "                                                    </schema>"+
               		 "                                                </field>"+
               		 "                                                <field name=\"projectedX\" type=\"tuple\">"+
               		 "                                                    <schema>"+
               		 "                                                        <field name=\"value\" type=\"double\"/>"+
               		 "                                                        <field name=\"uom\" type=\"string\"/>"+
               		 "                                                    </schema>"+
               		 "                                                </field>"+
               		 "                                                <field name=\"projectedY\" type=\"tuple\">"+
               		 "                                                    <schema>"+
               		 "                                                        <field name=\"value\" type=\"double\"/>"+
               		 "                                                        <field name=\"uom\" type=\"string\"/>"+
               		 "                                                    </schema>"+
               		 "                                                </field>"+
               		 "                                                <field name=\"localX\" type=\"tuple\">"+
               		 "                                                    <schema>"+
               		 "                                                        <field name=\"value\" type=\"double\"/>"+
               		 "                                                        <field name=\"uom\" type=\"string\"/>"+
               		 "                                                    </schema>"+
               		 "                                                </field>"+
               		 "                                                <field name=\"localY\" type=\"tuple\">"+
               		 "                                                    <schema>"+
               		 "                                                        <field name=\"value\" type=\"double\"/>"+
               		 "                                                        <field name=\"uom\" type=\"string\"/>"+
               		 "                                                    </schema>"+
               		 "                                                </field>"+
               		 "                                                <field name=\"original\" type=\"bool\"/>"+
               		 "                                                <field name=\"description\" type=\"string\"/>"+
               		 "                                            </schema>"+
               		 "                                        </element-type>"+
               		 "                                    </field>"+
               		 "                                    <field name=\"referencePoint\" type=\"list\">"+
              		 "                                        <element-type type=\"tuple\">"+
              		 "                                            <schema>"+
              		 "                                                <field name=\"name\" type=\"string\"/>"+
              		 "                                                <field name=\"type\" type=\"string\"/>"+
              		 "                                                <field name=\"elevation\" type=\"tuple\">"+
              		 "                                                    <schema>"+
              		 "                                                        <field name=\"value\" type=\"double\"/>"+
              		 "                                                        <field name=\"uom\" type=\"string\"/>"+
              		 "                                                        <field name=\"datum\" type=\"string\"/>"+
              		 "                                                    </schema>"+
              		 "                                                </field>"+
              		 "                                                <field name=\"measuredDepth\" type=\"tuple\">"+
              		 "                                                    <schema>"+
              		 "                                                        <field name=\"value\" type=\"double\"/>"+
              		 "                                                        <field name=\"uom\" type=\"string\"/>"+
              		 "                                                        <field name=\"datum\" type=\"string\"/>"+
              		 "                                                    </schema>"+
              		 "                                                </field>"+
              		 "                                                <field name=\"location\" type=\"list\">"+
              		 "                                                    <element-type type=\"tuple\">"+
              		 "                                                        <schema>"+
              		 "                                                            <field name=\"wellCRS\" type=\"tuple\">"+
              		 "                                                                <schema>"+
              		 "                                                                    <field name=\"value\" type=\"string\"/>"+
              		 "                                                                    <field name=\"uidRef\" type=\"string\"/>"+
              		 "                                                                </schema>"+
              		 "                                                            </field>"+
              		 "                                                            <field name=\"latitude\" type=\"tuple\">"+
              		 "                                                                <schema>"+
              		 "                                                                    <field name=\"value\" type=\"double\"/>"+
              		 "                                                                    <field name=\"uom\" type=\"string\"/>"+
              		 "                                                                </schema>"+
              		 "                                                            </field>"+
              		 "                                                            <field name=\"longitude\" type=\"tuple\">"+
              		 "                                                                <schema>"+
              		 "                                                                    <field name=\"value\" type=\"double\"/>"+
              		 "                                                                    <field name=\"uom\" type=\"string\"/>"+
              		 "                                                                </schema>"+
              		 "                                                            </field>"+
              		 "                                                            <field name=\"easting\" type=\"tuple\">"+
              		 "                                                                <schema>"+
              		 "                                                                    <field name=\"value\" type=\"double\"/>"+
              		 "                                                                    <field name=\"uom\" type=\"string\"/>"+
              		 "                                                                </schema>"+
              		 "                                                            </field>"+
              		 "                                                            <field name=\"northing\" type=\"tuple\">"+
              		 "                                                                <schema>"+
              		 "                                                                    <field name=\"value\" type=\"double\"/>"+
              		 "                                                                    <field name=\"uom\" type=\"string\"/>"+
              		 "                                                                </schema>"+
              		 "                                                            </field>"+
              		 "                                                            <field name=\"westing\" type=\"tuple\">"+
              		 "                                                                <schema>"+
              		 "                                                                    <field name=\"value\" type=\"double\"/>"+
              		 "                                                                    <field name=\"uom\" type=\"string\"/>"+
              		 "                                                                </schema>"+
              		 "                                                            </field>"+
              		 "                                                            <field name=\"southing\" type=\"tuple\">"+
              		 "                                                                <schema>"+
              		 "                                                                    <field name=\"value\" type=\"double\"/>"+
              		 "                                                                    <field name=\"uom\" type=\"string\"/>"+
              		 "                                                                </schema>"+
              		 "                                                            </field>"+
              		 "                                                            <field name=\"projectedX\" type=\"tuple\">"+
              		 "                                                                <schema>"+
              		 "                                                                    <field name=\"value\" type=\"double\"/>"+
              		 "                                                                    <field name=\"uom\" type=\"string\"/>"+
              		 "                                                                </schema>"+
              		 "                                                            </field>"+
              		 "                                                            <field name=\"projectedY\" type=\"tuple\">"+
              		 "                                                                <schema>"+
              		 "                                                                    <field name=\"value\" type=\"double\"/>"+
              		 "                                                                    <field name=\"uom\" type=\"string\"/>"+
              		 "                                                                </schema>"+
              		 "                                                            </field>"+
              		 "                                                            <field name=\"localX\" type=\"tuple\">"+
              		 "                                                                <schema>"+
              		 "                                                                    <field name=\"value\" type=\"double\"/>"+
              		 "                                                                    <field name=\"uom\" type=\"string\"/>"+
              		 "                                                                </schema>"+
              		 "                                                            </field>"+
              		 "                                                            <field name=\"localY\" type=\"tuple\">"+
              		 "                                                                <schema>"+
              		 "                                                                    <field name=\"value\" type=\"double\"/>"+
              		 "                                                                    <field name=\"uom\" type=\"string\"/>"+
              		 "                                                                </schema>"+
              		 "                                                            </field>"+
              		 "                                                            <field name=\"original\" type=\"bool\"/>"+
              		 "                                                            <field name=\"description\" type=\"string\"/>"+
              		 "                                                        </schema>"+
              		 "                                                    </element-type>"+
              		 "                                                </field>"+
              		 "                                                <field name=\"description\" type=\"string\"/>"+
              		 "                                            </schema>"+
              		 "                                        </element-type>"+
              		 "                                    </field>"+
              		 "                                    <field name=\"wellCRS\" type=\"list\">"+
              		 "                                        <element-type type=\"tuple\">"+
              		 "                                            <schema>"+
              		 "                                                <field name=\"name\" type=\"string\"/>"+
              		 "                                                <field name=\"mapProjection\" type=\"tuple\">"+
              		 "                                                    <schema>"+
              		 "                                                        <field name=\"nameCRS\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"string\"/>"+
              		 "                                                                <field name=\"namingSystem\" type=\"string\"/>"+
              		 "                                                                <field name=\"code\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"projectionCode\" type=\"string\"/>"+
              		 "                                                        <field name=\"projectedFrom\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"string\"/>"+
              		 "                                                                <field name=\"uidRef\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"stdParallel1\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"double\"/>"+
              		 "                                                                <field name=\"uom\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"stdParallel2\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"double\"/>"+
              		 "                                                                <field name=\"uom\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"centralMeridian\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"double\"/>"+
              		 "                                                                <field name=\"uom\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"originLatitude\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"double\"/>"+
              		 "                                                                <field name=\"uom\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"originLongitude\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"double\"/>"+
              		 "                                                                <field name=\"uom\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"latitude1\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"double\"/>"+
              		 "                                                                <field name=\"uom\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"longitude1\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"double\"/>"+
              		 "                                                                <field name=\"uom\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"latitude2\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"double\"/>"+
              		 "                                                                <field name=\"uom\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"longitude2\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"double\"/>"+
              		 "                                                                <field name=\"uom\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"latitudeForScale\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"double\"/>"+
              		 "                                                                <field name=\"uom\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"longitudeForScale\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"double\"/>"+
              		 "                                                                <field name=\"uom\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"trueScaleLatitude\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"double\"/>"+
              		 "                                                                <field name=\"uom\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"spheroidRadius\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"double\"/>"+
              		 "                                                                <field name=\"uom\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"scaleFactor\" type=\"double\"/>"+
              		 "                                                        <field name=\"methodVariant\" type=\"string\"/>"+
              		 "                                                        <field name=\"perspectiveHeight\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"double\"/>"+
              		 "                                                                <field name=\"uom\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"zone\" type=\"string\"/>"+
              		 "                                                        <field name=\"NADType\" type=\"string\"/>"+
              		 "                                                        <field name=\"falseEasting\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"double\"/>"+
              		 "                                                                <field name=\"uom\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"falseNorthing\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"double\"/>"+
              		 "                                                                <field name=\"uom\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"bearing\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"double\"/>"+
              		 "                                                                <field name=\"uom\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"hemisphere\" type=\"string\"/>"+
              		 "                                                        <field name=\"description\" type=\"string\"/>"+
              		 "                                                        <field name=\"parameter\" type=\"list\">"+
              		 "                                                            <element-type type=\"tuple\">"+
              		 "                                                                <schema>"+
              		 "                                                                    <field name=\"value\" type=\"string\"/>"+
              		 "                                                                    <field name=\"index\" type=\"int\"/>"+
              		 "                                                                    <field name=\"name\" type=\"string\"/>"+
              		 "                                                                    <field name=\"uom\" type=\"string\"/>"+
              		 "                                                                    <field name=\"description\" type=\"string\"/>"+
              		 "                                                                </schema>"+
              		 "                                                            </element-type>"+
              		 "                                                        </field>"+
              		 "                                                    </schema>"+
              		 "                                                </field>"+
              		 "                                                <field name=\"geographic\" type=\"tuple\">"+
              		 "                                                    <schema>"+
              		 "                                                        <field name=\"nameCRS\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"string\"/>"+
              		 "                                                                <field name=\"namingSystem\" type=\"string\"/>"+
              		 "                                                                <field name=\"code\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"geodeticDatumCode\" type=\"string\"/>"+
              		 "                                                        <field name=\"xTranslation\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"double\"/>"+
              		 "                                                                <field name=\"uom\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"yTranslation\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"double\"/>"+
              		 "                                                                <field name=\"uom\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"zTranslation\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"double\"/>"+
              		 "                                                                <field name=\"uom\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"xRotation\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"double\"/>"+
              		 "                                                                <field name=\"uom\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"yRotation\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"double\"/>"+
              		 "                                                                <field name=\"uom\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"zRotation\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"double\"/>"+
              		 "                                                                <field name=\"uom\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"scaleFactor\" type=\"double\"/>"+
              		 "                                                        <field name=\"ellipsoidCode\" type=\"string\"/>"+
              		 "                                                        <field name=\"ellipsoidSemiMajorAxis\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"double\"/>"+
              		 "                                                                <field name=\"uom\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"ellipsoidInverseFlattening\" type=\"double\"/>"+
              		 "                                                    </schema>"+
              		 "                                                </field>"+
              		 "                                                <field name=\"localCRS\" type=\"tuple\">"+
              		 "                                                    <schema>"+
              		 "                                                        <field name=\"usesWellAsOrigin\" type=\"bool\"/>"+
              		 "                                                        <field name=\"origin\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"string\"/>"+
              		 "                                                                <field name=\"uidRef\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"originDescription\" type=\"string\"/>"+
              		 "                                                        <field name=\"yAxisAzimuth\" type=\"tuple\">"+
              		 "                                                            <schema>"+
              		 "                                                                <field name=\"value\" type=\"double\"/>"+
              		 "                                                                <field name=\"uom\" type=\"string\"/>"+
              		 "                                                                <field name=\"northDirection\" type=\"string\"/>"+
              		 "                                                            </schema>"+
              		 "                                                        </field>"+
              		 "                                                        <field name=\"yAxisDescription\" type=\"string\"/>"+
              		 "                                                        <field name=\"xRotationCounterClockwise\" type=\"bool\"/>"+
              		 "                                                    </schema>"+
              		 "                                                </field>"+
              		 "                                                <field name=\"description\" type=\"string\"/>"+
              		 "                                            </schema>"+
              		 "                                        </element-type>"+
              		 "                                    </field>"+
              		 "                                    <field name=\"name\" type=\"string\"/>"+
                    createCommonDataField();
		}	
		// Closes the well schema in both modes. In the full branch above, groundElevation and
		// waterDepth are value/uom/datum measures. wellLocation and each referencePoint's nested
		// location list share one coordinate layout: wellCRS as a value/uidRef tuple, twelve
		// value/uom coordinates, original and description. The wellCRS list holds mapProjection,
		// geographic and localCRS tuples. name and commonData are the last full-only fields.
		tmp += "                                </schema>";
			
		// Returns one schema element as text, ready to be spliced into an element-type or passed
		// to the Schema constructor.
		return tmp;
	}		
		
	
	   
	/**
	 * Wraps wellbore records the same way createWellsSchema wraps wells. The outer schema is named
	 * inType followed by "WellboresSchema" and holds a wellbores tuple containing documentInfo, a
	 * wellbore list and a version string. The default element schema is
	 * createWellboreSchemaString(inType,false), which has uidWell and uid. A non-null customSchema
	 * replaces it with its serialized text. Returns null on StreamBaseException.
	 */
	public Schema createWellboresSchema(String inType, Schema customSchema) {
			Schema ret = null;
			try {
				// Example: inType "Test" gives "TestWellboresSchema" outside and "TestSchema" for
				// the default element. That is the same element name createWellsSchema gives with
				// the same prefix, although the two element schemas have different fields. An
				// empty inType leaves both names empty.
				String schemaString = "<schema name=\""+((inType.length() > 0)?(inType + "WellboresSchema"):"")+"\">"+
	                "                <field name=\"wellbores\" type=\"tuple\">"+
	                "                    <schema>"+createDocumentInfoField()+
	                "                        <field name=\"wellbore\" type=\"list\">"+
	                "                            <element-type type=\"tuple\">"+((customSchema == null)?createWellboreSchemaString(inType,false):xmlDocToString(customSchema))+
	                "                            </element-type>"+
	                "                        </field>"+
	                "                        <field name=\"version\" type=\"string\"/>"+
	                "                    </schema>"+
	                "                </field>"+
	                "            </schema>";
				// Parses the assembled text. A StreamBaseException is swallowed by the empty catch
				// below and leaves ret null.
				ret = new Schema(schemaString);	
			} catch (StreamBaseException sbEx) {
				
			}
			return ret;
	}
    
	/**
	 * Parses the full wellbore layout into a Schema, which can be passed to createWellboresSchema
	 * as its custom element schema. Returns null on StreamBaseException.
	 */
	public Schema createWellboreSchema(String inMainType) {
			Schema ret = null;
			try {
				ret = new Schema(createWellboreSchemaString(inMainType));	
			} catch (StreamBaseException sbEx) {
				
			}
			return ret;
	}
	/**
	 * The one-argument form always asks for the full wellbore layout.
	 */
	public String createWellboreSchemaString(String inMainType) {
			return createWellboreSchemaString(inMainType,true);
	}
	/**
	 * Wellbore element schema text. Unlike the well schema, the identifying fields uidWell and uid
	 * are appended after the optional block. In the full layout they are therefore the last two
	 * fields, after commonData. In the minimal layout they are the only two fields.
	 */
	public String createWellboreSchemaString(String inMainType, boolean fullSchema) {
			// Holds only the opening tag, with no fields yet. The name is inMainType followed by
			// "Schema", or empty when inMainType is empty.
			String tmp = "                                <schema name=\""+((inMainType.length() > 0)?(inMainType + "Schema"):"")+"\">";
			if (fullSchema) {
				// Full-only wellbore fields. parentWellbore is a value/uidRef reference.
				// mdCurrent, tvdCurrent, mdKickoff, tvdKickoff, mdPlanned, tvdPlanned,
				// mdSubSeaPlanned and tvdSubSeaPlanned are value/uom/datum measures, while
				// dayTarget has only value and uom. achievedTD is a bool and dTimKickoff a
				// timestamp. nameWell and name come just before the commonData fragment.
				tmp += "                                    <field name=\"parentWellbore\" type=\"tuple\">"+                                       
						 "                                        <schema>"+
						 "                                            <field name=\"value\" type=\"string\"/>"+
						 "                                            <field name=\"uidRef\" type=\"string\"/>"+
						 "                                        </schema>"+
						 "                                    </field>"+
						 "                                    <field name=\"number\" type=\"string\"/>"+
						 "                                    <field name=\"suffixAPI\" type=\"string\"/>"+
						 "                                    <field name=\"numGovt\" type=\"string\"/>"+
						 "                                    <field name=\"statusWellbore\" type=\"string\"/>"+
						 "                                    <field name=\"purposeWellbore\" type=\"string\"/>"+
						 "                                    <field name=\"typeWellbore\" type=\"string\"/>"+
						 "                                    <field name=\"shape\" type=\"string\"/>"+
						 "                                    <field name=\"dTimKickoff\" type=\"timestamp\"/>"+
						 "                                    <field name=\"achievedTD\" type=\"bool\"/>"+
						 "                                    <field name=\"mdCurrent\" type=\"tuple\">"+
						 "                                        <schema>"+
						 "                                            <field name=\"value\" type=\"double\"/>"+
						 "                                            <field name=\"uom\" type=\"string\"/>"+
						 "                                            <field name=\"datum\" type=\"string\"/>"+
						 "                                        </schema>"+
						 "                                    </field>"+
						 "                                    <field name=\"tvdCurrent\" type=\"tuple\">"+
						 "                                        <schema>"+
						 "                                            <field name=\"value\" type=\"double\"/>"+
						 "                                            <field name=\"uom\" type=\"string\"/>"+
						 "                                            <field name=\"datum\" type=\"string\"/>"+
						 "                                        </schema>"+
						 "                                    </field>"+
						 "                                    <field name=\"mdKickoff\" type=\"tuple\">"+
						 "                                        <schema>"+
						 "                                            <field name=\"value\" type=\"double\"/>"+
						 "                                            <field name=\"uom\" type=\"string\"/>"+
						 "                                            <field name=\"datum\" type=\"string\"/>"+
						 "                                        </schema>"+
						 "                                    </field>"+
						 "                                    <field name=\"tvdKickoff\" type=\"tuple\">"+
						 "                                        <schema>"+
						 "                                            <field name=\"value\" type=\"double\"/>"+
						 "                                            <field name=\"uom\" type=\"string\"/>"+
						 "                                            <field name=\"datum\" type=\"string\"/>"+
						 "                                        </schema>"+
						 "                                    </field>"+
						 "                                    <field name=\"mdPlanned\" type=\"tuple\">"+
						 "                                        <schema>"+
						 "                                            <field name=\"value\" type=\"double\"/>"+
						 "                                            <field name=\"uom\" type=\"string\"/>"+
						 "                                            <field name=\"datum\" type=\"string\"/>"+
						 "                                        </schema>"+
						 "                                    </field>"+
						 "                                    <field name=\"tvdPlanned\" type=\"tuple\">"+
						 "                                        <schema>"+
						 "                                            <field name=\"value\" type=\"double\"/>"+
						 "                                            <field name=\"uom\" type=\"string\"/>"+
						 "                                            <field name=\"datum\" type=\"string\"/>"+
						 "                                        </schema>"+
						 "                                    </field>"+
						 "                                    <field name=\"mdSubSeaPlanned\" type=\"tuple\">"+
						 "                                        <schema>"+
						 "                                            <field name=\"value\" type=\"double\"/>"+
						 "                                            <field name=\"uom\" type=\"string\"/>"+
						 "                                            <field name=\"datum\" type=\"string\"/>"+
						 "                                        </schema>"+
						 "                                    </field>"+
						 "                                    <field name=\"tvdSubSeaPlanned\" type=\"tuple\">"+
						 "                                        <schema>"+
						 "                                            <field name=\"value\" type=\"double\"/>"+
						 "                                            <field name=\"uom\" type=\"string\"/>"+
						 "                                            <field name=\"datum\" type=\"string\"/>"+
						 "                                        </schema>"+
						 "                                    </field>"+
						 "                                    <field name=\"dayTarget\" type=\"tuple\">"+
						 "                                        <schema>"+
						 "                                            <field name=\"value\" type=\"double\"/>"+
						 "                                            <field name=\"uom\" type=\"string\"/>"+
						 "                                        </schema>"+
						 "                                    </field>"+
						 "                                    <field name=\"nameWell\" type=\"string\"/>"+
						 "                                    <field name=\"name\" type=\"string\"/>"+
							createCommonDataField();
				
			}	
			// Appended in both modes, after the optional block, together with the closing tag.
			// Moving these two fields above the if would change the field order of the full
			// layout, but not the minimal one.
			tmp += "                                    <field name=\"uidWell\" type=\"string\"/>"+
				   "                                    <field name=\"uid\" type=\"string\"/>"+
				   "                                </schema>";			
		
				
			// Returns a single schema element as text. It always ends with uidWell, uid and the
			// closing tag.
			return tmp;
   }
    /**
     * Creates the schema for the logs.
     */
	public Schema createLogsSchema(String inMainType, Schema customSchema) {
			// Wraps log records. The outer schema is named inMainType followed by "LogsSchema" and
			// holds a logs tuple with documentInfo, a log list and a version string. With no
			// customSchema, elements use createLogSchemaString(inMainType,false). Unlike the
			// minimal well and wellbore layouts, that one already carries index range fields. A
			// customSchema's serialized text replaces it. Returns null on StreamBaseException.
			Schema ret = null;
			try {
				// Example: inMainType "Test" gives an outer name "TestLogsSchema" and a default
				// element name "TestSchema". An empty inMainType leaves both empty, and a null one
				// throws NullPointerException at length().
				String schemaString = "<schema name=\""+((inMainType.length() > 0)?(inMainType + "LogsSchema"):"")+"\">"+
	                "                <field name=\"logs\" type=\"tuple\">"+
	                "                    <schema>"+createDocumentInfoField()+
	                "                        <field name=\"log\" type=\"list\">"+
	                "                            <element-type type=\"tuple\">"+((customSchema == null)?createLogSchemaString(inMainType,false):xmlDocToString(customSchema))+
	                "                            </element-type>"+
	                "                        </field>"+
	                "                        <field name=\"version\" type=\"string\"/>"+
	                "                    </schema>"+
	                "                </field>"+
	                "            </schema>";
				// Parses the assembled text. Only StreamBaseException is caught, and on it ret
				// stays null.
				ret = new Schema(schemaString);	
			} catch (StreamBaseException sbEx) {
				
			}
			// Returns either the wrapped logs schema or null.
			return ret;
	}
    
	/**
	 * Public entry to the full log layout. It goes through the private one-argument text builder
	 * and returns null on StreamBaseException. Because logCurveInfo is nested inside, the
	 * resulting Schema contains a second, inner named schema for the curve entries.
	 */
	public Schema createLogSchema(String inMainType) {
			Schema ret = null;
			try {
				ret = new Schema(createLogSchemaString(inMainType));	
			} catch (StreamBaseException sbEx) {
				
			}
			return ret;
	}
    
	/**
	 * Private shorthand that always selects the full log layout. Only createLogSchema calls it.
	 */
	private String createLogSchemaString(String inMainType) {
		return createLogSchemaString(inMainType,true);
	}	
    /**
     * Creates the schema for the log entries.
     */
	private String createLogSchemaString(String inMainType, boolean fullSchema) {
		// Opening tag plus nine fields present in both modes: dataRowCount, uidWell, uidWellbore,
		// uid, startIndex and endIndex as value/uom tuples, startDateTimeIndex and
		// endDateTimeIndex timestamps, and indexCurve, which holds a value string and a
		// columnIndex int. Example name: "Test" gives "TestSchema".
		String schemaString = "         <schema name=\""+((inMainType.length() > 0)?(inMainType + "Schema"):"")+"\">"+
            "                                    <field name=\"dataRowCount\" type=\"int\"/>"+
            "                                    <field name=\"uidWell\" type=\"string\"/>"+
            "                                    <field name=\"uidWellbore\" type=\"string\"/>"+
            "                                    <field name=\"uid\" type=\"string\"/>"+
            "                                    <field name=\"startIndex\" type=\"tuple\">"+
            "                                        <schema>"+
            "                                            <field name=\"value\" type=\"double\"/>"+
            "                                            <field name=\"uom\" type=\"string\"/>"+
            "                                        </schema>"+
            "                                    </field>"+
            "                                    <field name=\"endIndex\" type=\"tuple\">"+
            "                                        <schema>"+
            "                                            <field name=\"value\" type=\"double\"/>"+
            "                                            <field name=\"uom\" type=\"string\"/>"+
            "                                        </schema>"+
            "                                    </field>"+
            "                                    <field name=\"startDateTimeIndex\" type=\"timestamp\"/>"+
            "                                    <field name=\"endDateTimeIndex\" type=\"timestamp\"/>"+
            "                                    <field name=\"indexCurve\" type=\"tuple\">"+
            "                                        <schema>"+
            "                                            <field name=\"value\" type=\"string\"/>"+
            "                                            <field name=\"columnIndex\" type=\"int\"/>"+
            "                                        </schema>"+
            "                                    </field>";
		// Full-only log fields. They are appended after the nine shared fields and before the
		// closing tag, so the shared fields keep the same positions in both layouts.
		if (fullSchema) {
			// stepIncrement adds numerator and denominator doubles to its value and uom. logParam
			// is a list of value/index/name/uom/description tuples. logCurveInfo elements use
			// createLogCurveInfoSchemaString(inMainType), so "Test" nests "TestLogCurveInfoSchema"
			// inside "TestSchema". logData is a tuple holding a data list of strings. nameWell,
			// nameWellbore, name and commonData close the block.
			schemaString +=
            
	         "                                    <field name=\"objectGrowing\" type=\"bool\"/>"+
	         "                                    <field name=\"serviceCompany\" type=\"string\"/>"+
	         "                                    <field name=\"runNumber\" type=\"string\"/>"+
	         "                                    <field name=\"bhaRunNumber\" type=\"int\"/>"+
	         "                                    <field name=\"pass\" type=\"string\"/>"+
	         "                                    <field name=\"creationDate\" type=\"timestamp\"/>"+
	         "                                    <field name=\"description\" type=\"string\"/>"+
	         "                                    <field name=\"indexType\" type=\"string\"/>"+
	         "                                    <field name=\"stepIncrement\" type=\"tuple\">"+
	         "                                        <schema>"+
	         "                                            <field name=\"value\" type=\"double\"/>"+
	         "                                            <field name=\"uom\" type=\"string\"/>"+
	         "                                            <field name=\"numerator\" type=\"double\"/>"+
	         "                                            <field name=\"denominator\" type=\"double\"/>"+
	         "                                        </schema>"+
	         "                                    </field>"+
	         "                                    <field name=\"direction\" type=\"string\"/>"+
	         "                                    <field name=\"nullValue\" type=\"string\"/>"+
	         "                                    <field name=\"logParam\" type=\"list\">"+
	         "                                        <element-type type=\"tuple\">"+
	         "                                            <schema>"+
	         "                                                <field name=\"value\" type=\"string\"/>"+
	         "                                                <field name=\"index\" type=\"int\"/>"+
	         "                                                <field name=\"name\" type=\"string\"/>"+
	         "                                                <field name=\"uom\" type=\"string\"/>"+
	         "                                                <field name=\"description\" type=\"string\"/>"+
	         "                                            </schema>"+
	         "                                        </element-type>"+
	         "                                    </field>"+
	         "                                    <field name=\"logCurveInfo\" type=\"list\">"+
	         "                                        <element-type type=\"tuple\">"+createLogCurveInfoSchemaString(inMainType)+
	         "                                        </element-type>"+
	         "                                    </field>"+
	         "                                    <field name=\"logData\" type=\"tuple\">"+
	         "                                        <schema>"+
	         "                                            <field name=\"data\" type=\"list\">"+
	         "                                                <element-type type=\"string\"/>"+
	         "                                            </field>"+
	         "                                        </schema>"+
	         "                                    </field>"+
			 "                                    <field name=\"nameWell\" type=\"string\"/>"+
			 "                                    <field name=\"nameWellbore\" type=\"string\"/>"+
			 "                                    <field name=\"name\" type=\"string\"/>"+
            createCommonDataField();
            
		}	
		// Closing tag, added in both modes after any full-only fields.
		schemaString +=
	     "                                </schema>";
		    
		// Returns a single log schema element as text.
		return schemaString;
							
	}	

	/**
	 * Parses the log curve info schema on its own, outside any log. This is the same text the full
	 * log schema nests in its logCurveInfo list. Returns null on StreamBaseException.
	 */
	public Schema createLogCurveInfoSchema(String inMainType) {
		Schema ret = null;
		try {
			ret = new Schema(createLogCurveInfoSchemaString(inMainType));	
		} catch (StreamBaseException sbEx) {
			
		}
		return ret;
		
	}
	
	/**
	 * Log curve info element schema text, used both on its own and inside the full log layout. The
	 * name is inMainType followed by "LogCurveInfoSchema", or empty. Unlike the other per-record
	 * builders, it has no fullSchema switch, so both callers get the same fields.
	 */
	public String createLogCurveInfoSchemaString(String inMainType) {
		// Fields: uid, mnemonic, classWitsml, unit, mnemAlias, nullValue, alternateIndex, a
		// wellDatum value/uidRef reference, minIndex and maxIndex value/uom measures,
		// minDateTimeIndex, maxDateTimeIndex, columnIndex, curveDescription, sensorOffset and
		// densData measures, dataSource, traceState, traceOrigin and typeLogData. axisDefinition
		// is a list of tuples with order, count, name, propertyType, uom, and doubleValues and
		// stringValues lists, both typed as string.
		String schemaString = 
			          "                                            <schema name=\""+((inMainType.length() > 0)?(inMainType + "LogCurveInfoSchema"):"")+"\">"+
		                "                                                <field name=\"uid\" type=\"string\"/>"+
		                "                                                <field name=\"mnemonic\" type=\"string\"/>"+
		                "                                                <field name=\"classWitsml\" type=\"string\"/>"+
		                "                                                <field name=\"unit\" type=\"string\"/>"+
		                "                                                <field name=\"mnemAlias\" type=\"string\"/>"+
		                "                                                <field name=\"nullValue\" type=\"string\"/>"+
		                "                                                <field name=\"alternateIndex\" type=\"bool\"/>"+
		                "                                                <field name=\"wellDatum\" type=\"tuple\">"+
		                "                                                    <schema>"+
		                "                                                        <field name=\"value\" type=\"string\"/>"+
		                "                                                        <field name=\"uidRef\" type=\"string\"/>"+
		                "                                                    </schema>"+
		                "                                                </field>"+
		                "                                                <field name=\"minIndex\" type=\"tuple\">"+
		                "                                                    <schema>"+
		                "                                                        <field name=\"value\" type=\"double\"/>"+
		                "                                                        <field name=\"uom\" type=\"string\"/>"+
		                "                                                    </schema>"+
		                "                                                </field>"+
		                "                                                <field name=\"maxIndex\" type=\"tuple\">"+
		                "                                                    <schema>"+
		                "                                                        <field name=\"value\" type=\"double\"/>"+
		                "                                                        <field name=\"uom\" type=\"string\"/>"+
		                "                                                    </schema>"+
		                "                                                </field>"+
		                "                                                <field name=\"minDateTimeIndex\" type=\"timestamp\"/>"+
		                "                                                <field name=\"maxDateTimeIndex\" type=\"timestamp\"/>"+
		                "                                                <field name=\"columnIndex\" type=\"int\"/>"+
		                "                                                <field name=\"curveDescription\" type=\"string\"/>"+
		                "                                                <field name=\"sensorOffset\" type=\"tuple\">"+
		                "                                                    <schema>"+
		                "                                                        <field name=\"value\" type=\"double\"/>"+
		                "                                                        <field name=\"uom\" type=\"string\"/>"+
		                "                                                    </schema>"+
		                "                                                </field>"+
		                "                                                <field name=\"dataSource\" type=\"string\"/>"+
		                "                                                <field name=\"densData\" type=\"tuple\">"+
		                "                                                    <schema>"+
		                "                                                        <field name=\"value\" type=\"double\"/>"+
		                "                                                        <field name=\"uom\" type=\"string\"/>"+
		                "                                                    </schema>"+
		                "                                                </field>"+
		                "                                                <field name=\"traceState\" type=\"string\"/>"+
		                "                                                <field name=\"traceOrigin\" type=\"string\"/>"+
		                "                                                <field name=\"typeLogData\" type=\"string\"/>"+
		                "                                                <field name=\"axisDefinition\" type=\"list\">"+
		                "                                                    <element-type type=\"tuple\">"+
		                "                                                        <schema>"+
		                "                                                            <field name=\"order\" type=\"int\"/>"+
		                "                                                            <field name=\"count\" type=\"int\"/>"+
		                "                                                            <field name=\"name\" type=\"string\"/>"+
		                "                                                            <field name=\"propertyType\" type=\"string\"/>"+
		                "                                                            <field name=\"uom\" type=\"string\"/>"+
		                "                                                            <field name=\"doubleValues\" type=\"list\">"+
		                "                                                                <element-type type=\"string\"/>"+
		                "                                                            </field>"+
		                "                                                            <field name=\"stringValues\" type=\"list\">"+
		                "                                                                <element-type type=\"string\"/>"+
		                "                                                            </field>"+
		                "                                                        </schema>"+
		                "                                                    </element-type>"+
		                "                                                </field>"+
		                "                                            </schema>";
		    
		// Returns the schema element as text, ready to go inside an element-type tag.
		return schemaString;
		
    }

	/**
	 * Returns a field fragment rather than a schema: one tuple field named documentInfo, to be
	 * placed among other fields. The wells, wellbores, logs and trajectorys wrappers insert it as
	 * the first field of their outer tuple. DocumentAlias and documentClass are lists of
	 * value/namingSystem tuples. FileCreationInformation and SecurityInformation hold creation and
	 * security details. AuditTrail holds an Event list of dated entries.
	 */
	public String createDocumentInfoField() {
		return "                        <field name=\"documentInfo\" type=\"tuple\">"+
               "                            <schema>"+
		       "                                <field name=\"DocumentName\" type=\"tuple\">"+
		       "                                    <schema>"+
		       "                                        <field name=\"value\" type=\"string\"/>"+
		       "                                        <field name=\"namingSystem\" type=\"string\"/>"+
		       "                                    </schema>"+
		       "                                </field>"+
		       "                                <field name=\"DocumentAlias\" type=\"list\">"+
	           "                                    <element-type type=\"tuple\">"+
		       "                                        <schema>"+
		       "                                            <field name=\"value\" type=\"string\"/>"+
		       "                                            <field name=\"namingSystem\" type=\"string\"/>"+
		       "                                        </schema>"+
		       "                                    </element-type>"+
		       "                                </field>"+
	           "                                <field name=\"DocumentDate\" type=\"timestamp\"/>"+	
	           "                                <field name=\"documentClass\" type=\"list\">"+
	           "                                    <element-type type=\"tuple\">"+
		       "                                        <schema>"+
		       "                                            <field name=\"value\" type=\"string\"/>"+
		       "                                            <field name=\"namingSystem\" type=\"string\"/>"+
		       "                                        </schema>"+
		       "                                    </element-type>"+
		       "                                </field>"+ 
        	   "                                <field name=\"FileCreationInformation\" type=\"tuple\">"+
        	   "                                    <schema>"+
        	   "                                        <field name=\"FileCreationDate\" type=\"timestamp\"/>"+
        	   "                                        <field name=\"SoftwareName\" type=\"string\"/>"+
        	   "                                        <field name=\"FileCreator\" type=\"string\"/>"+
        	   "                                        <field name=\"Comment\" type=\"string\"/>"+
        	   "                                    </schema>"+
        	   "                                </field>"+
        	   "                                <field name=\"SecurityInformation\" type=\"list\">"+
        	   "                                    <element-type type=\"tuple\">"+
        	   "                                        <schema>"+
        	   "                                            <field name=\"Class\" type=\"string\"/>"+
        	   "                                            <field name=\"System\" type=\"string\"/>"+
        	   "                                            <field name=\"EndDate\" type=\"timestamp\"/>"+
        	   "                                            <field name=\"Comment\" type=\"string\"/>"+
        	   "                                        </schema>"+
        	   "                                    </element-type>"+
        	   "                                </field>"+
        	   "                                <field name=\"Disclaimer\" type=\"string\"/>"+
        	   "                                <field name=\"AuditTrail\" type=\"tuple\">"+
        	   "                                    <schema>"+
        	   "                                        <field name=\"Event\" type=\"list\">"+
        	   "                                            <element-type type=\"tuple\">"+
        	   "                                                <schema>"+
        	   "                                                    <field name=\"EventDate\" type=\"timestamp\"/>"+
        	   "                                                    <field name=\"ResponsibleParty\" type=\"string\"/>"+
        	   "                                                    <field name=\"Comment\" type=\"string\"/>"+
        	   "                                                </schema>"+
        	   "                                            </element-type>"+
        	   "                                        </field>"+
        	   "                                    </schema>"+
        	   "                                </field>"+
        	   "                                <field name=\"Owner\" type=\"string\"/>"+
        	   "                                <field name=\"Comment\" type=\"string\"/>"+
               "                            </schema>"+
               "                        </field>";
	}

	/**
	 * Fragment for the commonData tuple: sourceName, dTimCreation, dTimLastChange, itemState and
	 * comments. It is the last field of the full well, log and trajectory layouts. In the full
	 * wellbore layout it comes just before uidWell and uid. Every trajectory station schema ends
	 * with it, whatever the mode.
	 */
	public String createCommonDataField() {
		return "                                    <field name=\"commonData\" type=\"tuple\">"+
		"                                        <schema>"+
		"                                            <field name=\"sourceName\" type=\"string\"/>"+
		"                                            <field name=\"dTimCreation\" type=\"timestamp\"/>"+
		"                                            <field name=\"dTimLastChange\" type=\"timestamp\"/>"+
		"                                            <field name=\"itemState\" type=\"string\"/>"+
		"                                            <field name=\"comments\" type=\"string\"/>"+
        "                                        </schema>"+
        "                                    </field>";
		
	}
	/**
	 * Builds a fixed capabilities schema: a capServers tuple holding a capServer tuple and a
	 * version string. capServer has contact (name, email, phone), description, name, vendor,
	 * version, schemaVersion, a function list whose tuples hold a dataObject list of strings and a
	 * name, and apiVers. Only the name attribute depends on input. A StreamBaseException is caught
	 * and yields null.
	 */
	public Schema getServerCapabilitiesSchema(String customPrefix,Schema wellboreSchema) throws TypecheckException{
		Schema capabilitiesSchema = null;
		try {
			// Example: customPrefix "Test" names the schema "TestServerCapabilitiesSchema". An
			// empty prefix leaves the name empty, and a null one throws NullPointerException at
			// length(), which the catch does not handle. This text is written without the leading
			// padding used elsewhere.
			capabilitiesSchema = new Schema("<schema name=\""+((customPrefix.length() > 0)?(customPrefix + "ServerCapabilitiesSchema"):"")+"\">"+
		                "<field name=\"capServers\" type=\"tuple\">"+
		                "<schema>"+
		                "    <field name=\"capServer\" type=\"tuple\">"+
		                "        <schema>"+
		                "            <field name=\"contact\" type=\"tuple\">"+
		                "                <schema>"+
		                "                    <field name=\"name\" type=\"string\"/>"+
		                "                    <field name=\"email\" type=\"string\"/>"+
		                "                    <field name=\"phone\" type=\"string\"/>"+
		                "                </schema>"+
		                "            </field>"+
		                "            <field name=\"description\" type=\"string\"/>"+
		                "            <field name=\"name\" type=\"string\"/>"+
		                "            <field name=\"vendor\" type=\"string\"/>"+
		                "            <field name=\"version\" type=\"string\"/>"+
		                "            <field name=\"schemaVersion\" type=\"string\"/>"+
		                "            <field name=\"function\" type=\"list\">"+
		                "                <element-type type=\"tuple\">"+
		                "                    <schema>"+
		                "                        <field name=\"dataObject\" type=\"list\">"+
		                "                            <element-type type=\"string\"/>"+
		                "                        </field>"+
		                "                        <field name=\"name\" type=\"string\"/>"+
		                "                    </schema>"+
		                "                </element-type>"+
		                "            </field>"+
		                "            <field name=\"apiVers\" type=\"string\"/>"+
		                "        </schema>"+
		                "    </field>"+
		                "    <field name=\"version\" type=\"string\"/>"+
		                "</schema>"+
		                "</field>"+
		                "</schema>");
		} catch (StreamBaseException sbEx){
			
		}
		// Null when the constructor threw StreamBaseException, otherwise the parsed capabilities
		// schema.
		return capabilitiesSchema;
	}
	
	/**
	 * Wraps trajectory records. The outer schema is named inType followed by "TrajectorysSchema"
	 * and holds a trajectorys tuple with documentInfo, a trajectory list and a version string. The
	 * default elements come from createTrajectorySchemaString(inType,false), which has uid,
	 * uidWell and uidWellbore. A customSchema's serialized text replaces them. Returns null on
	 * StreamBaseException after printing the stack trace.
	 */
	public Schema createTrajectorysSchema(String inType, Schema customSchema) {
			Schema ret = null;
			try {
				// Unlike the other wrappers, this text carries \n line breaks between tags. They
				// are whitespace between elements, like the space padding elsewhere. A custom
				// schema's text arrives as one line, since xmlDocToString strips its line breaks.
				// Example: "Test" gives "TestTrajectorysSchema" outside and "TestSchema" for the
				// default element.
				String schemaString = "<schema name=\""+((inType.length() > 0)?(inType + "TrajectorysSchema"):"")+"\">\n" +
	                "                <field name=\"trajectorys\" type=\"tuple\">\n"+
	                "                    <schema>\n"+createDocumentInfoField()+
	                "                        <field name=\"trajectory\" type=\"list\">\n"+
	                "                            <element-type type=\"tuple\">\n"+((customSchema == null)?createTrajectorySchemaString(inType,false):xmlDocToString(customSchema))+
	                "                            </element-type>\n"+
	                "                        </field>\n"+
	                "                        <field name=\"version\" type=\"string\"/>\n"+
	                "                    </schema>\n"+
	                "                </field>\n"+
	                "            </schema>";
				// Parses the multi-line text. ret is set only if the constructor returns without
				// throwing.
				ret = new Schema(schemaString);	
			} catch (StreamBaseException sbEx) {
				// In every other builder in the class the catch is empty. Here the stack trace is
				// printed to standard error before ret, still null, is returned.
				sbEx.printStackTrace();
				
			}
			return ret;
			    	
	}
    
	/**
	 * The one-argument form always selects the full trajectory layout, including the station list.
	 */
	public String createTrajectorySchemaString(String inType) {
		return createTrajectorySchemaString(inType,true);
	}	
    
	/**
	 * Parses the full trajectory layout, calling the two-argument form with true directly. Returns
	 * null on StreamBaseException.
	 */
	public Schema createTrajectorySchema(String inType) {
		Schema ret = null;
		try {
			ret = new Schema(createTrajectorySchemaString(inType,true));	
		} catch (StreamBaseException sbEx) {
			
		}    	
		return ret;
	}  
	


	/**
	 * Trajectory element schema text. uid, uidWell and uidWellbore always come first. When
	 * fullSchema is true, names, flags, measures, a trajectoryStation list and commonData follow
	 * them. The name is inType followed by "Schema", or empty when inType is empty. Example:
	 * "Test" gives "TestSchema".
	 */
	public String createTrajectorySchemaString(String inType, boolean fullSchema) {
			// Opening tag and the three identifying fields shared by both modes. With fullSchema
			// false these are the only fields before the closing tag.
			String tmp = "<schema name=\""+((inType.length() > 0)?(inType + "Schema"):"")+"\">\n"+
                     "<field name=\"uid\" type=\"string\"/>\n"+
                     "<field name=\"uidWell\" type=\"string\"/>\n" + 
                     "<field name=\"uidWellbore\" type=\"string\"/>\n";
		// The full-only section is assembled in four appends: scalar and measure fields, the list
		// opening, the station schema with the list closing, and commonData. They must stay in
		// this order.
		if (fullSchema) {		
			// parentTrajectory is a tuple holding only a trajectoryReference string, unlike the
			// value/uidRef references elsewhere. mdMn, mdMx, magDeclUsed, gridCorUsed,
			// aziVertSect, dispNsVertSectOrig and dispEwVertSectOrig are value/uom tuples. The
			// double space before their type attribute is valid XML. definitive, memory and
			// finalTraj are bools, and aziRef is a string.
			tmp += "<field name=\"nameWell\" type=\"string\"/>\n" +
                   "<field name=\"nameWellbore\" type=\"string\"/>\n"+ 
                   "<field name=\"name\" type=\"string\"/>\n" +
                   "<field name=\"objectGrowing\" type=\"bool\"/>\n" +
                   "<field name=\"parentTrajectory\" type=\"tuple\">\n"+
                   "  <schema>\n"+
                   "     <field name=\"trajectoryReference\" type=\"string\"/>\n"+
                   "   </schema>\n"+
                   "</field>"+
                   "<field name=\"dTimTrajStart\" type=\"timestamp\"/>\n" +
                   "<field name=\"dTimTrajEnd\" type=\"timestamp\"/>\n" +
                    "<field name=\"mdMn\"  type=\"tuple\">"+
                    "                                        <schema>"+
                    "                                            <field name=\"value\" type=\"double\"/>"+
                    "                                            <field name=\"uom\" type=\"string\"/>"+
                    "                                        </schema>"+
                    "                                    </field>"+                    
                    "<field name=\"mdMx\"  type=\"tuple\">"+
                    "                                        <schema>"+
                    "                                            <field name=\"value\" type=\"double\"/>"+
                    "                                            <field name=\"uom\" type=\"string\"/>"+
                    "                                        </schema>"+
                    "                                    </field>"+                 
                   "<field name=\"serviceCompany\" type=\"string\"/>\n" +
                    "<field name=\"magDeclUsed\"  type=\"tuple\">"+
                    "                                        <schema>"+
                    "                                            <field name=\"value\" type=\"double\"/>"+
                    "                                            <field name=\"uom\" type=\"string\"/>"+
                    "                                        </schema>"+
                    "                                    </field>"+                 
                    "<field name=\"gridCorUsed\"  type=\"tuple\">"+
                    "                                        <schema>"+
                    "                                            <field name=\"value\" type=\"double\"/>"+
                    "                                            <field name=\"uom\" type=\"string\"/>"+
                    "                                        </schema>"+
                    "                                    </field>"+                         
                    "<field name=\"aziVertSect\"  type=\"tuple\">"+
                    "                                        <schema>"+
                    "                                            <field name=\"value\" type=\"double\"/>"+
                    "                                            <field name=\"uom\" type=\"string\"/>"+
                    "                                        </schema>"+
                    "                                    </field>"+                  
                    "<field name=\"dispNsVertSectOrig\"  type=\"tuple\">"+
                    "                                        <schema>"+
                    "                                            <field name=\"value\" type=\"double\"/>"+
                    "                                            <field name=\"uom\" type=\"string\"/>"+
                    "                                        </schema>"+
                    "                                    </field>"+                 
                    "<field name=\"dispEwVertSectOrig\"  type=\"tuple\">"+
                    "                                        <schema>"+
                    "                                            <field name=\"value\" type=\"double\"/>"+
                    "                                            <field name=\"uom\" type=\"string\"/>"+
                    "                                        </schema>"+
                    "                                    </field>"+                  
                   "<field name=\"definitive\" type=\"bool\"/>\n"+
                   "<field name=\"memory\" type=\"bool\"/>\n"+
                   "<field name=\"finalTraj\" type=\"bool\"/>\n"+
                   "<field name=\"aziRef\" type=\"string\"/>\n";	
			    // Opens the trajectoryStation list and its tuple element-type. The station schema
			    // appended next becomes the element schema, and the closing tags follow it, so
			    // these three appends must stay together and in this order.
			    tmp += "<field name=\"trajectoryStation\" type=\"list\">\n" +
                     " <element-type type=\"tuple\">\n";
			
			   // The station schema has no name attribute, because
			   // createTrajectoryStationSchemaString takes no prefix. It already ends with its own
			   // commonData field.
			   tmp += createTrajectoryStationSchemaString();
			   			
				// Closes the element-type and the trajectoryStation field opened above.
				tmp += " </element-type>\n" + 
				       "</field>\n" ;
		
		        // commonData for the trajectory itself, placed after the station list. It is
		        // separate from the commonData inside each station element.
		        tmp += createCommonDataField();
		}	
		// Closing tag, added in both modes.
		tmp += "</schema>";
			
		// Returns one trajectory schema element as text, with \n separators between most tags.
		return tmp;
	}      
    
	/**
	 * Returns an unnamed schema element for one trajectory station. Takes no parameters, so every
	 * call yields the same text. The fields are built in five appends in a fixed order: the scalar
	 * and measure block, then corUsed, valid, matrixCov and location tuples or lists, then
	 * commonData. The result goes inside the trajectoryStation element-type of the full trajectory
	 * layout.
	 */
	public String createTrajectoryStationSchemaString() {
		// First block: uid, target, dTimStn and typeTrajStation, then md, tvd, incl, azi, mtf,
		// gtf, dispNs, dispEw, vertSect, dls, rateTurn, rateBuild, mdDelta and tvdDelta as
		// value/uom tuples. Next come modelToolError, three uncertainty measures, four CorUsed
		// bools, and three reference measures. magModelUsed, magModelValid, geoModelUsed and
		// statusTrajStation close it.
		String tmp = "  <schema>\n"+
		"     <field name=\"uid\" type=\"string\"/>\n"+
		"     <field name=\"target\" type=\"string\"/>\n"+
		"     <field name=\"dTimStn\" type=\"timestamp\"/>\n"+
		"     <field name=\"typeTrajStation\" type=\"string\"/>\n" +
		"     <field name=\"md\"  type=\"tuple\">"+
        "                                        <schema>"+
        "                                            <field name=\"value\" type=\"double\"/>"+
        "                                            <field name=\"uom\" type=\"string\"/>"+
        "                                        </schema>"+
        "                                    </field>" +   
		"     <field name=\"tvd\" type=\"tuple\">"+
        "                                        <schema>"+
        "                                            <field name=\"value\" type=\"double\"/>"+
        "                                            <field name=\"uom\" type=\"string\"/>"+
        "                                        </schema>"+
        "                                    </field>" +   
		"     <field name=\"incl\" type=\"tuple\">"+
        "                                        <schema>"+
        "                                            <field name=\"value\" type=\"double\"/>"+
        "                                            <field name=\"uom\" type=\"string\"/>"+
        "                                        </schema>"+
        "                                    </field>" +   
		"     <field name=\"azi\" type=\"tuple\">"+
        "                                        <schema>"+
        "                                            <field name=\"value\" type=\"double\"/>"+
        "                                            <field name=\"uom\" type=\"string\"/>"+
        "                                        </schema>"+
        "                                    </field>" +   
		"     <field name=\"mtf\" type=\"tuple\">"+
        "                                        <schema>"+
        "                                            <field name=\"value\" type=\"double\"/>"+
        "                                            <field name=\"uom\" type=\"string\"/>"+
        "                                        </schema>"+
        "                                    </field>" +   
		"     <field name=\"gtf\" type=\"tuple\">"+
        "                                        <schema>"+
        "                                            <field name=\"value\" type=\"double\"/>"+
        "                                            <field name=\"uom\" type=\"string\"/>"+
        "                                        </schema>"+
        "                                    </field>" +   
		"     <field name=\"dispNs\" type=\"tuple\">"+
        "                                        <schema>"+
        "                                            <field name=\"value\" type=\"double\"/>"+
        "                                            <field name=\"uom\" type=\"string\"/>"+
        "                                        </schema>"+
        "                                    </field>" +   
		"     <field name=\"dispEw\" type=\"tuple\">"+
        "                                        <schema>"+
        "                                            <field name=\"value\" type=\"double\"/>"+
        "                                            <field name=\"uom\" type=\"string\"/>"+
        "                                        </schema>"+
        "                                    </field>" +   
		"     <field name=\"vertSect\" type=\"tuple\">"+
        "                                        <schema>"+
        "                                            <field name=\"value\" type=\"double\"/>"+
        "                                            <field name=\"uom\" type=\"string\"/>"+
        "                                        </schema>"+
        "                                    </field>" +   
		"     <field name=\"dls\" type=\"tuple\">"+
        "                                        <schema>"+
        "                                            <field name=\"value\" type=\"double\"/>"+
        "                                            <field name=\"uom\" type=\"string\"/>"+
        "                                        </schema>"+
        "                                    </field>" +   
		"     <field name=\"rateTurn\" type=\"tuple\">"+
        "                                        <schema>"+
        "                                            <field name=\"value\" type=\"double\"/>"+
        "                                            <field name=\"uom\" type=\"string\"/>"+
        "                                        </schema>"+
        "                                    </field>" +   
		"     <field name=\"rateBuild\" type=\"tuple\">"+
        "                                        <schema>"+
        "                                            <field name=\"value\" type=\"double\"/>"+
        "                                            <field name=\"uom\" type=\"string\"/>"+
        "                                        </schema>"+
        "                                    </field>" +   
		"     <field name=\"mdDelta\" type=\"tuple\">"+
        "                                        <schema>"+
        "                                            <field name=\"value\" type=\"double\"/>"+
        "                                            <field name=\"uom\" type=\"string\"/>"+
        "                                        </schema>"+
        "                                    </field>" +   
		"     <field name=\"tvdDelta\" type=\"tuple\">"+
        "                                        <schema>"+
        "                                            <field name=\"value\" type=\"double\"/>"+
        "                                            <field name=\"uom\" type=\"string\"/>"+
        "                                        </schema>"+
        "                                    </field>" +   
		"     <field name=\"modelToolError\" type=\"string\"/>\n" +
		"     <field name=\"gravTotalUncert\" type=\"tuple\">"+
        "                                        <schema>"+
        "                                            <field name=\"value\" type=\"double\"/>"+
        "                                            <field name=\"uom\" type=\"string\"/>"+
        "                                        </schema>"+
        "                                    </field>" +   
		"     <field name=\"dipAngleUncert\" type=\"tuple\">"+
        "                                        <schema>"+
        "                                            <field name=\"value\" type=\"double\"/>"+
        "                                            <field name=\"uom\" type=\"string\"/>"+
        "                                        </schema>"+
        "                                    </field>" +   
		"     <field name=\"magTotalUncert\" type=\"tuple\">"+
        "                                        <schema>"+
        "                                            <field name=\"value\" type=\"double\"/>"+
        "                                            <field name=\"uom\" type=\"string\"/>"+
        "                                        </schema>"+
        "                                    </field>" +   
		"     <field name=\"gravAccelCorUsed\" type=\"bool\"/>\n"+
		"     <field name=\"magXAxialCorUsed\" type=\"bool\"/>" + 
		"     <field name=\"sagCorUsed\" type=\"bool\"/>\n" +
		"     <field name=\"magDrlstrCorUsed\" type=\"bool\"/>\n" +
		"     <field name=\"gravTotalFieldReference\" type=\"tuple\">"+
        "                                        <schema>"+
        "                                            <field name=\"value\" type=\"double\"/>"+
        "                                            <field name=\"uom\" type=\"string\"/>"+
        "                                        </schema>"+
        "                                    </field>" +   
		"     <field name=\"magTotalFieldReference\" type=\"tuple\">"+
        "                                        <schema>"+
        "                                            <field name=\"value\" type=\"double\"/>"+
        "                                            <field name=\"uom\" type=\"string\"/>"+
        "                                        </schema>"+
        "                                    </field>" +   
		"     <field name=\"magDipAngleReference\" type=\"tuple\">"+
        "                                        <schema>"+
        "                                            <field name=\"value\" type=\"double\"/>"+
        "                                            <field name=\"uom\" type=\"string\"/>"+
        "                                        </schema>"+
        "                                    </field>" +   
		"     <field name=\"magModelUsed\" type=\"string\"/>\n" +
		"     <field name=\"magModelValid\" type=\"string\"/>\n" +
		"     <field name=\"geoModelUsed\" type=\"string\"/>\n" +
		"     <field name=\"statusTrajStation\" type=\"string\"/>\n" ;
		// corUsed is a tuple of ten value/uom measures: gravAxialAccelCor, gravTran1AccelCor,
		// gravTran2AccelCor, magAxialDrlstrCor, magTran1DrlstrCor, magTran2DrlstrCor, sagIncCor,
		// sagAziCor, stnMagDeclUsed and stnGridCorUsed, plus dirSensorOffset. It is appended after
		// statusTrajStation, so the fields of the first block keep their positions.
		tmp += "     <field name=\"corUsed\" type=\"tuple\">\n"+
               "       <schema>\n" +
               "         <field name=\"gravAxialAccelCor\" type=\"tuple\">"+
        	   "                                        <schema>"+
        	   "                                            <field name=\"value\" type=\"double\"/>"+
        	   "                                            <field name=\"uom\" type=\"string\"/>"+
        	   "                                        </schema>"+
        	   "                                    </field>" +   
               "         <field name=\"gravTran1AccelCor\" type=\"tuple\">"+
        	   "                                        <schema>"+
        	   "                                            <field name=\"value\" type=\"double\"/>"+
        	   "                                            <field name=\"uom\" type=\"string\"/>"+
        	   "                                        </schema>"+
        	   "                                    </field>" +  
               "         <field name=\"gravTran2AccelCor\" type=\"tuple\">"+
        	   "                                        <schema>"+
        	   "                                            <field name=\"value\" type=\"double\"/>"+
        	   "                                            <field name=\"uom\" type=\"string\"/>"+
        	   "                                        </schema>"+
        	   "                                    </field>" + 
               "         <field name=\"magAxialDrlstrCor\" type=\"tuple\">"+
        	   "                                        <schema>"+
        	   "                                            <field name=\"value\" type=\"double\"/>"+
        	   "                                            <field name=\"uom\" type=\"string\"/>"+
        	   "                                        </schema>"+
        	   "                                    </field>" +   
               "         <field name=\"magTran1DrlstrCor\" type=\"tuple\">"+
        	   "                                        <schema>"+
        	   "                                            <field name=\"value\" type=\"double\"/>"+
        	   "                                            <field name=\"uom\" type=\"string\"/>"+
        	   "                                        </schema>"+
        	   "                                    </field>" + 
               "         <field name=\"magTran2DrlstrCor\" type=\"tuple\">"+
        	   "                                        <schema>"+
        	   "                                            <field name=\"value\" type=\"double\"/>"+
        	   "                                            <field name=\"uom\" type=\"string\"/>"+
        	   "                                        </schema>"+
        	   "                                    </field>" +  
               "         <field name=\"sagIncCor\" type=\"tuple\">"+
        	   "                                        <schema>"+
        	   "                                            <field name=\"value\" type=\"double\"/>"+
        	   "                                            <field name=\"uom\" type=\"string\"/>"+
        	   "                                        </schema>"+
        	   "                                    </field>" +   
               "         <field name=\"sagAziCor\" type=\"tuple\">"+
        	   "                                        <schema>"+
        	   "                                            <field name=\"value\" type=\"double\"/>"+
        	   "                                            <field name=\"uom\" type=\"string\"/>"+
        	   "                                        </schema>"+
        	   "                                    </field>" +   
               "         <field name=\"stnMagDeclUsed\" type=\"tuple\">"+
        	   "                                        <schema>"+
        	   "                                            <field name=\"value\" type=\"double\"/>"+
        	   "                                            <field name=\"uom\" type=\"string\"/>"+
        	   "                                        </schema>"+
        	   "                                    </field>" +   
               "         <field name=\"stnGridCorUsed\" type=\"tuple\">"+
        	   "                                        <schema>"+
        	   "                                            <field name=\"value\" type=\"double\"/>"+
        	   "                                            <field name=\"uom\" type=\"string\"/>"+
        	   "                                        </schema>"+
        	   "                                    </field>" +   
        	   "         <field name=\"dirSensorOffset\" type=\"tuple\">"+
        	   "                                        <schema>"+
        	   "                                            <field name=\"value\" type=\"double\"/>"+
        	   "                                            <field name=\"uom\" type=\"string\"/>"+
        	   "                                        </schema>"+
        	   "                                    </field>" +   
               "       </schema>\n"+
               "     </field>\n";		
		// valid is a tuple of three value/uom measures: magTotalFieldCalc, magDipAngleCalc and
		// gravTotalFieldCalc. It follows corUsed.
		tmp += "     <field name=\"valid\" type=\"tuple\">\n"+
        	   "       <schema>\n"+
        	   "         <field name=\"magTotalFieldCalc\" type=\"tuple\">"+
        	   "                                        <schema>"+
        	   "                                            <field name=\"value\" type=\"double\"/>"+
        	   "                                            <field name=\"uom\" type=\"string\"/>"+
        	   "                                        </schema>"+
        	   "                                    </field>" +   
        	   "         <field name=\"magDipAngleCalc\" type=\"tuple\">"+
        	   "                                        <schema>"+
        	   "                                            <field name=\"value\" type=\"double\"/>"+
        	   "                                            <field name=\"uom\" type=\"string\"/>"+
        	   "                                        </schema>"+
        	   "                                    </field>" +   
        	   "         <field name=\"gravTotalFieldCalc\" type=\"tuple\">"+
        	   "                                        <schema>"+
        	   "                                            <field name=\"value\" type=\"double\"/>"+
        	   "                                            <field name=\"uom\" type=\"string\"/>"+
        	   "                                        </schema>"+
        	   "                                    </field>" +
        	   "       </schema>\n"+
        	   "     </field>\n";
		// matrixCov is a tuple of nine value/uom measures: six variance fields (varianceNN,
		// varianceNE, varianceNVert, varianceEE, varianceEVert, varianceVertVert) and three bias
		// fields (biasN, biasE, biasVert). It follows valid.
		tmp += "     <field name=\"matrixCov\" type=\"tuple\">\n"+
	  	   	   "       <schema>\n"+
	  	   	   "         <field name=\"varianceNN\" type=\"tuple\">"+
		   	   "                                        <schema>"+
		   	   "                                            <field name=\"value\" type=\"double\"/>"+
		   	   "                                            <field name=\"uom\" type=\"string\"/>"+
		   	   "                                        </schema>"+
		   	   "                                    </field>" +   
	  	   	   "         <field name=\"varianceNE\" type=\"tuple\">"+
		   	   "                                        <schema>"+
		   	   "                                            <field name=\"value\" type=\"double\"/>"+
		   	   "                                            <field name=\"uom\" type=\"string\"/>"+
		   	   "                                        </schema>"+
		   	   "                                    </field>" + 
	  	   	   "         <field name=\"varianceNVert\" type=\"tuple\">"+
		   	   "                                        <schema>"+
		   	   "                                            <field name=\"value\" type=\"double\"/>"+
		   	   "                                            <field name=\"uom\" type=\"string\"/>"+
		   	   "                                        </schema>"+
		   	   "                                    </field>" + 
	  	   	   "         <field name=\"varianceEE\" type=\"tuple\">"+
		   	   "                                        <schema>"+
		   	   "                                            <field name=\"value\" type=\"double\"/>"+
		   	   "                                            <field name=\"uom\" type=\"string\"/>"+
		   	   "                                        </schema>"+
		   	   "                                    </field>" + 
	  	   	   "         <field name=\"varianceEVert\" type=\"tuple\">"+
		   	   "                                        <schema>"+
		   	   "                                            <field name=\"value\" type=\"double\"/>"+
		   	   "                                            <field name=\"uom\" type=\"string\"/>"+
		   	   "                                        </schema>"+
		   	   "                                    </field>" +
	  	   	   "         <field name=\"varianceVertVert\" type=\"tuple\">"+
		   	   "                                        <schema>"+
		   	   "                                            <field name=\"value\" type=\"double\"/>"+
		   	   "                                            <field name=\"uom\" type=\"string\"/>"+
		   	   "                                        </schema>"+
		   	   "                                    </field>" +
	  	   	   "         <field name=\"biasN\" type=\"tuple\">"+
		   	   "                                        <schema>"+
		   	   "                                            <field name=\"value\" type=\"double\"/>"+
		   	   "                                            <field name=\"uom\" type=\"string\"/>"+
		   	   "                                        </schema>"+
		   	   "                                    </field>" +
	  	   	   "         <field name=\"biasE\" type=\"tuple\">"+
		   	   "                                        <schema>"+
		   	   "                                            <field name=\"value\" type=\"double\"/>"+
		   	   "                                            <field name=\"uom\" type=\"string\"/>"+
		   	   "                                        </schema>"+
		   	   "                                    </field>" + 
	  	   	   "         <field name=\"biasVert\" type=\"tuple\">"+
		   	   "                                        <schema>"+
		   	   "                                            <field name=\"value\" type=\"double\"/>"+
		   	   "                                            <field name=\"uom\" type=\"string\"/>"+
		   	   "                                        </schema>"+
		   	   "                                    </field>" +
	  	   	   "       </schema>\n"+
	  	   	   "     </field>\n";
		// Station location list. Here wellCRS is a plain string, while in the well schema's
		// wellLocation it is a value/uidRef tuple, so code reading either shape must use the
		// matching type. Only latitude and longitude measures are present, unlike the twelve
		// coordinates of the well location.
		tmp += "     <field name=\"location\" type=\"list\">\n"+
               "       <element-type type=\"tuple\">\n"+
               "         <schema>\n"+
	  	   	   "           <field name=\"wellCRS\" type=\"string\"/>\n"+
	  	   	   "           <field name=\"latitude\" type=\"tuple\">"+
               "                                        <schema>"+
               "                                            <field name=\"value\" type=\"double\"/>"+
               "                                            <field name=\"uom\" type=\"string\"/>"+
               "                                        </schema>"+
               "                                    </field>" +
	  	   	   "           <field name=\"longitude\" type=\"tuple\">"+
               "                                        <schema>"+
               "                                            <field name=\"value\" type=\"double\"/>"+
               "                                            <field name=\"uom\" type=\"string\"/>"+
               "                                        </schema>"+
               "                                    </field>" +
               "         </schema>\n"+
               "       </element-type>\n"+
	  	   	   "     </field>\n";		
		// The station-level commonData comes last, after location, and appears in every station
		// schema.
		tmp += createCommonDataField();
		// Closes the station schema. Its outer element-type tags are added by
		// createTrajectorySchemaString.
		tmp += "   </schema>\n";      
		// Returns the station schema text, ready to be spliced into the trajectoryStation list's
		// element-type.
		return tmp;
	}      
   


    
}
