/*
 * Builds and holds process-wide lookup tables for Activ fields, turning each field's Activ type
 * code into a tuple data type plus a switch tag. buildMapOfActivFields works in three steps: it
 * collects special-field names from the configuration document, adds every field the Activ API
 * metadata reports, then adds fields from an optional user-defined XML list. addField keeps only
 * FID_-prefixed code identifiers, recording name to id in activFieldMap and name to a new mapping
 * instance in activFieldMapInfo. The tables and debug flags are static, so every adapter instance
 * in the process shares them, and no build clears them. Lookups such as verifyActivFieldName and
 * overrideToStringType give useful answers only after a build.
 */
package com.melnodor.sb.adapter.activfeed;

import com.activfinancial.contentplatform.contentgatewayapi.ContentGatewayClient;
import com.activfinancial.contentplatform.contentgatewayapi.common.UniversalFieldHelper;
import com.activfinancial.middleware.application.Application;
import com.activfinancial.middleware.application.Settings;
import com.activfinancial.middleware.fieldtypes.FieldTypeEnum;
import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.ResourceOrFile;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class defines StreamBase field type and original field name/code
 * 
 * <p>Static data initialized once, used repeatedly to lookup incoming 
 *  ActiveFeed fields, via a non-obvious enum "switchDataType".
 *   
 */
public class ActivSBdatatypeMapping { 

    /*
     * Visible static data once initialized, used for lookup
     */
    static Map<String, Integer> activFieldMap = new TreeMap<>();
    /**
     * Keyed by the full FID_ code identifier; a TreeMap keeps keys sorted, which sets the order
     * dumpTables prints. A later field with the same identifier, for example one from the user
     * file, replaces the earlier entry.
     */
    public static Map<String, ActivSBdatatypeMapping> activFieldMapInfo = new TreeMap<>();

    /** Test field name has actual id in acive field data for CSP connection */
    public static boolean verifyActivFieldName(String fname) {
        // Returns false before buildMapOfActivFields has run, and for any name addField did not
        // store, such as one without the FID_ prefix.
        return activFieldMap.containsKey(fname);
    }
    
    /**
     * Filled from SpecialActivField entries in the configuration document. addField uses it only
     * to suppress the not-mapping notice for non-FID_ names, and entries remain from earlier
     * builds.
     */
    public static final Set<String> specialFields = new HashSet<>();

    /*
     * Instance constructed once per field, used multiple times
     */
    public String activFieldFriendlyName;

    public String activFieldDataName; // code identifier of the field
    
    public FieldTypeEnum activeFieldType; // Activ type enum
    
    @Override
    public String toString() {
        // For a type code outside 0–12, sbDataType stays null and is shown as null.
        return String.format("id: %d, name: '%s', code: '%s', type: '%s', SB type: '%s', max length: %d",  
                this.fieldID, this.activFieldFriendlyName, this.activFieldDataName, 
                FieldTypeEnum.fieldTypeToString(type), String.valueOf(this.sbDataType), this.maxLength);
    }
    
    /**
     * static method: output all info to screen, for debug
     */
    
    public static void dumpTables() {
        for (String key : activFieldMap.keySet()) {
            System.out.println( String.format("%s -> %d", key, activFieldMap.get(key)) );
        }
        for (String key : activFieldMapInfo.keySet()) {
            System.out.println( String.format("%s -> {%s}", key, activFieldMapInfo.get(key).toString()) );
        }
    }

    // Controls output of debug messages
    private static boolean isDebugEnabled = false;
    /**
     * Both flags are overwritten by every buildMapOfActivFields call and then read by the
     * constructor and addField, so they reflect the most recent build.
     */
    private static boolean isDebug2Enabled = false;

    /**
     * Raw Activ type code: mapToSBdataType switches on it, and toString prints its name through
     * FieldTypeEnum.
     */
    short type;

    public int maxLength; // maximum allowable length from Activ

    public DataType sbDataType; // base StreamBase data type
    /**
     * Assigned together with sbDataType in mapToSBdataType and in overrideToStringType;
     * setSbDataType changes only sbDataType, leaving this tag as it was.
     */
    public MySwitchDataType switchDataType; // internal type used to switch on
    

    Integer fieldID; // To allow quick lookup of Id in ActiveFeed once given its field name

    /**
     * Names expected in the user field list file: a root ActivUniversalFieldList holding Field
     * elements, whose id, name, codeIdentifier, type, size and description attributes describe one
     * field each.
     */
    private static final String ROOT_ELEMENT_NAME = "ActivUniversalFieldList";
    private static final String FIELD_ELEMENT_NAME = "Field";
    private static final String FIELD_ID_ATTRIBUTE_NAME = "id";
    private static final String FIELD_NAME_ATTRIBUTE_NAME = "name";
    private static final String FIELD_CODE_ATTRIBUTE_NAME = "codeIdentifier";
    private static final String FIELD_TYPE_ATTRIBUTE_NAME = "type";
    private static final String FIELD_SIZE_ATTRIBUTE_NAME = "size";
    private static final String FIELD_DESCRIPTION_ATTRIBUTE_NAME = "description";
    
    /*
     *  Map Activ field/data to switchable type
     */
    public enum MySwitchDataType { 
        TYPE_STRING,
        TYPE_TIMESTAMP,
        TYPE_DATETIMESTAMP,
        TYPE_BINARY_ARRAY,
        TYPE_RATIONAL,
        TYPE_T_RATIONAL,
        TYPE_DATESTAMP,
        TYPE_SINT,
        TYPE_BINARY_STRING,
        TYPE_UINT,
        DUMMY
    } 
    
    /**
     * Constructor includes conversion of type to MySwitchDataType
     * 
     * @param adapter
     * @param type
     * @param dataname
     * @param friendlyname
     * @param maxLength
     * @param fieldID
     */
    
    public ActivSBdatatypeMapping(ActivFeed adapter, short type, String dataname, String friendlyname, int maxLength, Integer fieldID) {
        // Stores the raw values first, because mapToSBdataType reads this.type; the debug2 line
        // comes after derivation, so it shows the mapped types.
        this.type = type;
        this.maxLength = maxLength;
        this.fieldID = fieldID;
        this.activFieldDataName = dataname;
        this.activFieldFriendlyName = friendlyname;
        mapToSBdataType(); 
        if (isDebug2Enabled) {
            adapter.debug2(toString()); 
        }
    }
    
    /**
     * Translate Activ Field Data Types to matching StreamBase type
     */
    
    public void mapToSBdataType() {
        // Codes 7, 8, 11 and 12 all become plain strings. Codes 0, 1 and 2 become timestamps that
        // differ only in switch tag and Activ type. Codes 3 and 4 become longs, and 5 and 6 become
        // doubles; for example, code 4 gives LONG with TYPE_UINT. Any other code matches no case
        // and leaves all three derived fields null.
        switch (this.type) {

        case 0:
            this.sbDataType = DataType.TIMESTAMP;
            this.switchDataType = MySwitchDataType.TYPE_DATESTAMP;
            this.activeFieldType = FieldTypeEnum.FIELD_TYPE_TIME;
            break;

        case 1:
            this.sbDataType = DataType.TIMESTAMP;
            this.switchDataType = MySwitchDataType.TYPE_TIMESTAMP;
            this.activeFieldType = FieldTypeEnum.FIELD_TYPE_TIME;
            break;

        case 2:
            this.sbDataType = DataType.TIMESTAMP;
            this.switchDataType = MySwitchDataType.TYPE_DATETIMESTAMP;
            this.activeFieldType = FieldTypeEnum.FIELD_TYPE_DATE_TIME;
            break;

        case 3: // signed int
            this.sbDataType = DataType.LONG;
            this.switchDataType = MySwitchDataType.TYPE_SINT;
            this.activeFieldType = FieldTypeEnum.FIELD_TYPE_SINT;
            break;
            
        case 4: // unsigned int
            this.sbDataType = DataType.LONG;
            this.switchDataType = MySwitchDataType.TYPE_UINT;
            this.activeFieldType = FieldTypeEnum.FIELD_TYPE_UINT;
            break;

        case 5: // Rational 
            this.sbDataType = DataType.DOUBLE;
            this.switchDataType = MySwitchDataType.TYPE_RATIONAL;
            this.activeFieldType = FieldTypeEnum.FIELD_TYPE_RATIONAL;
            break;

        case 6: // T-Rational 
            this.sbDataType = DataType.DOUBLE;
            this.switchDataType = MySwitchDataType.TYPE_T_RATIONAL;
            this.activeFieldType = FieldTypeEnum.FIELD_TYPE_TRATIONAL;
            break;

        case 7:
            this.sbDataType = DataType.STRING;
            this.switchDataType = MySwitchDataType.TYPE_STRING;
            this.activeFieldType = FieldTypeEnum.FIELD_TYPE_TEXT_STRING;
            break;
            
        case 8:
            this.sbDataType = DataType.STRING;
            this.switchDataType = MySwitchDataType.TYPE_STRING;
            this.activeFieldType = FieldTypeEnum.FIELD_TYPE_TEXT_STRING;
            break;
            
        // Code 9 is the only one mapped to an INT tuple type, with its own binary-string switch
        // tag.
        case 9:
            this.sbDataType = DataType.INT;
            this.switchDataType = MySwitchDataType.TYPE_BINARY_STRING;
            this.activeFieldType = FieldTypeEnum.FIELD_TYPE_BINARY_STRING;
            break;
        
        // Code 10 maps to STRING but takes the binary-array tag rather than TYPE_STRING, while its
        // Activ type is recorded as a text string.
        case 10:
            this.sbDataType = DataType.STRING;
            this.switchDataType = MySwitchDataType.TYPE_BINARY_ARRAY;
            this.activeFieldType = FieldTypeEnum.FIELD_TYPE_TEXT_STRING;
            break;

        case 11:
            this.sbDataType = DataType.STRING;
            this.switchDataType = MySwitchDataType.TYPE_STRING;
            this.activeFieldType = FieldTypeEnum.FIELD_TYPE_TEXT_STRING;
            break;
            
        case 12:
            this.sbDataType = DataType.STRING;
            this.switchDataType = MySwitchDataType.TYPE_STRING;
            this.activeFieldType = FieldTypeEnum.FIELD_TYPE_TEXT_STRING;
            break;

        default:
            break;
        }
        
    }
    
    /**
     * Forces the given field to be handled as a String.
     */
    public static void overrideToStringType(String afName) {
        // Precondition: afName must already be a key in activFieldMapInfo; get returns null for an
        // unknown name, and the next line then throws NullPointerException. Only the tuple type
        // and switch tag change, while activeFieldType and the raw code keep their values.
        ActivSBdatatypeMapping afm = activFieldMapInfo.get(afName);
        afm.sbDataType = DataType.STRING;
        afm.switchDataType = MySwitchDataType.TYPE_STRING; 
    }
    
    /**
     * Build the lookup tables of all Activ fields, from the API metadata and
     * the optional user-defined universal field list file.
     *
     * @throws StreamBaseException
     */

    public static void buildMapOfActivFields(Document configDocument, ActivFeed adapter, boolean isDebugEnabled, boolean isDebug2Enabled) throws StreamBaseException {
        
        // Set before any mapping is constructed, because the constructor reads isDebug2Enabled.
        // The parameters shadow the static fields, hence the class-qualified assignment.
        ActivSBdatatypeMapping.isDebugEnabled  = isDebugEnabled;
        ActivSBdatatypeMapping.isDebug2Enabled = isDebug2Enabled;
        
        Settings settings = new Settings();
        Application application = null;

        try {
            // A temporary application used only to construct the ContentGatewayClient for
            // metadata. The finally block at the end of the method shuts its threads down, even
            // when a later step throws.
            application = new Application(settings);

            // Scan loaded Document for special fields to ignore
            XPathFactory xpf = XPathFactory.newInstance();
            XPath xp = xpf.newXPath();
            try {
                // Special names are collected first so that addField, which runs below, already
                // knows which non-FID_ names to leave unreported.
                NodeList nodes = (NodeList) xp.evaluate("./configuration/SpecialActivFields/SpecialActivField", configDocument,
                        XPathConstants.NODESET);
                for (int i = 0; i < nodes.getLength(); i++) {

                    if (isDebugEnabled) adapter.debug("Process a Subscribe description node from config file");

                    Node anode = nodes.item(i);

                    String fieldName = (String) xp.evaluate("./@name", anode, XPathConstants.STRING);
                    specialFields.add(fieldName);
                    if (isDebugEnabled) adapter.debug(" Activ field to ignore: " + fieldName);
                }
            }
            catch (Exception e) {
                // Any failure in the scan becomes a property error against the field list key,
                // with the original exception attached.
                throw adapter.new PropertyTypecheckException(ActivFeedBeanInfo.UNIVERSAL_FIELD_LIST_FILE_PROPERTY_NAME, "Error processing configuration error: " + e.getMessage(), e);
            }
            
            // Get standard Activ fields, from API jar
            ContentGatewayClient cgc = new ContentGatewayClient(application);
            // The standard field metadata comes from the API itself, so the tables are filled even
            // when no user file is configured.
            UniversalFieldHelper[] ufieldHelpers = ContentGatewayClient.getMetaData().getUniversalFieldHelperArray(cgc);
            
            for (UniversalFieldHelper helper : ufieldHelpers) {
                int id = helper.fieldId;
                // Three ids are skipped: Integer.MAX_VALUE, 5000 and 16383. Every other metadata
                // entry goes through addField.
                if ((id != Integer.MAX_VALUE) && (id != 5000) && 
                    (id != 16383)) {
                    addField(adapter, helper);                   
                }
           }

            // Go get user-specific list of Fields, if any
            String filename = adapter.getUniversalFieldListFile();
            
            // A null, empty or whitespace-only setting means there is no user file. User fields
            // are added after the standard ones, so a user field with the same code identifier
            // replaces the standard mapping.
            if (filename != null && filename.trim().length() > 0) {
                Document root;
                InputStream inputStream;
                
                // populate a DOM with supplied field list file identified by property
                try {
                    inputStream = ResourceOrFile.open(filename, adapter).getInputStream();
                } catch (Exception e) {
                    // Reports only the message text; the original exception is not chained as a
                    // cause.
                    throw adapter.new PropertyTypecheckException(ActivFeedBeanInfo.UNIVERSAL_FIELD_LIST_FILE_PROPERTY_NAME, String.format("Error opening universal field list file: %s", e.getMessage()));
                }
                root = null;

                try {
                    root = Xml.parse(inputStream);
                } catch (Exception e) {
                    throw adapter.new PropertyTypecheckException(ActivFeedBeanInfo.UNIVERSAL_FIELD_LIST_FILE_PROPERTY_NAME, String.format("Unable to parse universal field list file '%s': %s ", filename, e.getMessage()));
                } finally {
                    // Closes the stream whether or not parsing succeeds, before the document is
                    // inspected.
                    Util.close(inputStream);
                }

                // Verify the root element in the doc
                Element rootElement = root.getDocumentElement();
                String rootElementName = rootElement.getNodeName();
                // A well-formed file with any other root element is rejected as a whole, not
                // skipped field by field.
                if (!rootElementName.equals(ROOT_ELEMENT_NAME)) {
                    throw adapter.new PropertyTypecheckException(ActivFeedBeanInfo.UNIVERSAL_FIELD_LIST_FILE_PROPERTY_NAME, String.format("Found root element in universal field list file of '%s' when expecting '%s'", rootElementName, ROOT_ELEMENT_NAME));
                }

                // For each Field ele, extract parsable params and convert to String field map
                NodeList fieldElements = rootElement.getElementsByTagName(FIELD_ELEMENT_NAME);
                // getElementsByTagName finds Field elements at any depth below the root. Each
                // field is parsed in its own try, so one bad entry, such as a non-numeric id or
                // size, is logged as a warning with its index and the remaining fields still load.
                for (int i = 0; i < fieldElements.getLength(); i++) {
                    try {
                        Element fieldElement = (Element) fieldElements.item(i);

                        int id = Integer.parseInt(fieldElement.getAttribute(FIELD_ID_ATTRIBUTE_NAME));
                        String name = fieldElement.getAttribute(FIELD_NAME_ATTRIBUTE_NAME);
                        String code = fieldElement.getAttribute(FIELD_CODE_ATTRIBUTE_NAME);
                        // The type attribute holds a type name, which FieldTypeEnum.fromString
                        // turns back into the numeric code that the constructor switches on.
                        short type = FieldTypeEnum.fromString(fieldElement.getAttribute(FIELD_TYPE_ATTRIBUTE_NAME)).getId();
                        int size = Integer.parseInt(fieldElement.getAttribute(FIELD_SIZE_ATTRIBUTE_NAME));
                        String description = fieldElement.getAttribute(FIELD_DESCRIPTION_ATTRIBUTE_NAME);

                        addField(adapter, new UniversalFieldHelper(id, name, code, description, type, size));
                    } catch (Exception e) {
                        adapter.warn(String.format("Error processing '%s' %d in %s: %s", FIELD_ELEMENT_NAME, i, filename, e.getMessage()));
                    }
                }
            } // user-specific field list file arrived

        } 
        finally {
            // postDiesToThreads runs on success and on every exception path, but only if the
            // Application constructor completed.
            if (application != null) application.postDiesToThreads();
        }
    }  // buildMapOfActivFields
   
           
      /**
       * Adds an Activ field to the field id and field info lookup tables.
       * @param adapter
       * @param universalFieldHelper
       */
      
      private static void addField(ActivFeed adapter, UniversalFieldHelper universalFieldHelper) {
          // Maps are keyed by the full, unchanged identifier, so FID_X_TICK stays FID_X_TICK. The
          // suffix-trimmed name below appears only in log messages.
          int id = universalFieldHelper.fieldId;
          String name = universalFieldHelper.codeIdentifier;
          if (name.startsWith("FID_")) {
              try {
                  String fullFieldName = name;

                  // For FID_BID_TICK, the five characters of _TICK are removed, leaving FID_BID.
                  if (name.endsWith("_TICK")) {
                      name = name.substring(0, name.length() - "_TICK".length());
                  }

                  String trendpostfix;

                  if (name.endsWith("_TRENDDAY")) {
                      trendpostfix = "_TREND";
                      name = name.substring(0, name.length() - trendpostfix.length());
                      
                  }

                  if (name.endsWith("_TRENDONPREVIOUS")) {
                      trendpostfix = "_TREND";
                      name = name.substring(0, name.length() - trendpostfix.length());
                  }
                  
                  // The id is stored before the type mapping is built. A field whose mapping
                  // throws is therefore still found by verifyActivFieldName, but has no entry in
                  // activFieldMapInfo.
                  activFieldMap.put(fullFieldName, id);
                  try {
                      short s    = universalFieldHelper.type;
                      String nam = universalFieldHelper.name;
                      int maxL   = universalFieldHelper.maxLength;
                      String ss = FieldTypeEnum.fieldTypeToString(s);
                      if (isDebug2Enabled) adapter.debug2(" >>> field type for " + fullFieldName + " is " + ss + ", nam=" + nam + ", type=" + s + ", maxlen="+maxL);
                      // A type code outside the switch cases does not throw here. It yields a
                      // stored mapping whose sbDataType and switchDataType are null.
                      ActivSBdatatypeMapping dataTypeMap =  new ActivSBdatatypeMapping(adapter, s, fullFieldName, nam, maxL, id);
                      activFieldMapInfo.put(fullFieldName, dataTypeMap);
                  } catch (Exception e) {
                      if (isDebugEnabled) adapter.debug("Ignoring Exception from Activ field info, no type for field " + name);
                  }

              } catch (Exception e) {
                  // An exception for a field whose trimmed name is FID_UNDEFINED passes without a
                  // message. Any other is logged as an error with a stack trace. Either way, the
                  // caller's loop moves on to the next field.
                  if (! ("FID_UNDEFINED".equals(name))) {
                      adapter.error("Exception at name=" + name + ", message=" + e.getMessage());
                      e.printStackTrace();
                  }
              }
              
          } 
          else if ( ! specialFields.contains(name) ) { 
              // Notice to user that fields without the FID_ prefix are not mapped
              adapter.notice("Not mapping Activ name: " + name + " ID= " + id);
          }
      }

    /**
     * @return the maxLength
     */
    public int getMaxLength() {
        return maxLength;
    }

    /**
     * @param maxLength the maxLength to set
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * @return the sbDataType
     */
    public DataType getSbDataType() {
        return sbDataType;
    }

    /**
     * @param sbDataType the sbDataType to set
     */
    public void setSbDataType(DataType sbDataType) {
        // Changes only sbDataType; switchDataType and activeFieldType keep their earlier values.
        this.sbDataType = sbDataType;
    }

    /**
     * @return the fieldID
     */
    public Integer getFieldID() {
        return fieldID;
    }

    /**
     * @param fieldID the fieldID to set
     */
    public void setFieldID(Integer fieldID) {
        this.fieldID = fieldID;
    }

    /**
     * @return the type
     */
    public short getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(short type) {
        // Only stores the code; the derived types stay as they were until mapToSBdataType is
        // called again.
        this.type = type;
    }
 
}
