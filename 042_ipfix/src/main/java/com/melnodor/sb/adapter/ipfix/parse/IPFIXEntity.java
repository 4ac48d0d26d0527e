/*
 * Describes one information element by an integer id plus name, data type, semantics and units,
 * which come either from an XML element or from the constructor. parse fills the fields from the
 * first matching descendant tags and rejects the element only when its elementId text is not an
 * int. The values can be exported as a JSON object with lowercase keys or as a tuple built on
 * getEntitySchema. Neither export carries enterpriseId, which appears only in toString.
 */
package com.melnodor.sb.adapter.ipfix.parse;

import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IPFIXEntity {
    
    /**
     * Stays 0 unless the six-argument constructor sets it, because parse never assigns it.
     */
    private long enterpriseId = 0;
    private int id;
    private String name;
    private String dataType;
    private String dataTypeSemantics;
    private String units;
    
    //Input Field Names
    public static final String FIELD_ID = "Id";
    public static final String FIELD_NAME = "Name";
    public static final String FIELD_DATA_TYPE = "DataType";
    public static final String FIELD_DATA_TYPE_SEMANTICS = "DataTypeSemantics";
    public static final String FIELD_UNITS = "Units";

    /**
     * Leaves id at 0 and every string null until parse assigns them.
     */
    public IPFIXEntity() {
        
    }
    
    public IPFIXEntity(long enterpriseId, int id, String name, String dataType, String dataTypeSemantics, String units) {
        this.enterpriseId = enterpriseId;
        this.id = id;
        this.name = name;
        this.dataType = dataType;
        this.dataTypeSemantics = dataTypeSemantics;
        this.units = units;
    }

    public JSONObject getJSONObject(){
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("id", id);
        jsonObj.put("name", name);
        jsonObj.put("dataType", dataType);
        jsonObj.put("dataTypeSemantics", dataTypeSemantics);
        jsonObj.put("units", units);
        
        return jsonObj;
    }
    
    /**
     * The id is checked first, so a rejected element leaves name, data type, semantics and units
     * untouched. Example: an element with no elementId yields "", which fails to parse, so false
     * is returned. An element with elementId 8 and no units tag succeeds, with units set to "".
     */
    public boolean parse(Element element) {
        if (!setId(getTagValueOrDefault(element,"elementId",""))) {
            return false;
        }
        name = getTagValueOrDefault(element,"name","");
        dataType = getTagValueOrDefault(element,"dataType","");
        dataTypeSemantics = getTagValueOrDefault(element,"dataTypeSemantics","");
        units = getTagValueOrDefault(element,"units","");
        
        return true;
    }
    
    private boolean setId(String elementIdValue) {
        try {
            // Any exception from parseInt, such as on empty text, non-numeric text or digits
            // beyond the int range, becomes false; the field is assigned only when parsing
            // succeeds.
            id = Integer.parseInt(elementIdValue);
        }
        catch (Exception e) {
            return false;
        }
        
        return true;
    }
    
    private String getTagValueOrDefault(Element element, String tag, String defaultValue) {
        // getElementsByTagName matches descendants at any depth, so a nested element with the same
        // tag name supplies the value if it comes first in document order.
        NodeList nodeList = element.getElementsByTagName(tag);
        
        // Only the first match is used and its text content is trimmed, so " 8 " becomes "8"; an
        // absent tag yields defaultValue.
        return  (nodeList != null && nodeList.getLength() > 0 && nodeList.item(0) != null)
                ? nodeList.item(0).getTextContent().trim()
                : defaultValue;
    }
    
    public long getEnterpriseId() {
        return enterpriseId;
    }
    
    public int getId() {
        return id;
    }
    
    public String getName() {
        return name;
    }
    
    public String getDataType() {
        return dataType;
    }
    
    public String getDataTypeSemantics() {
        return dataTypeSemantics;
    }
    
    public String getUnits() {
        return units;
    }
    
    public static Schema getEntitySchema() {
        Schema entitySchema = new Schema("", new Schema.Field[] { 
                new Schema.Field(FIELD_ID,                          CompleteDataType.forInt()),
                new Schema.Field(FIELD_NAME,                        CompleteDataType.forString()),
                new Schema.Field(FIELD_DATA_TYPE,                   CompleteDataType.forString()),
                new Schema.Field(FIELD_DATA_TYPE_SEMANTICS,         CompleteDataType.forString()),
                new Schema.Field(FIELD_UNITS,                       CompleteDataType.forString())
        });
        
        return entitySchema;
    }
    
    public Tuple createTuple() throws NullValueException, TupleException {
        Tuple tuple = getEntitySchema().createTuple();
        
        tuple.setInt(FIELD_ID,                                      id);
        tuple.setString(FIELD_NAME,                                 name);
        tuple.setString(FIELD_DATA_TYPE,                            dataType);
        tuple.setString(FIELD_DATA_TYPE_SEMANTICS,                  dataTypeSemantics);
        tuple.setString(FIELD_UNITS,                                units);
        
        return tuple;
    }
    
    @Override
    public String toString() {
         return String.format("Enterprise: %s\tEntity: %s\tName: %s\tData Type: %s\t Data Type Semantics: %s\tUnits: %s\t", enterpriseId, id, name, dataType, dataTypeSemantics, units);     
    }
}
