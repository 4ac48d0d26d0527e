package com.melnodor.sb.adapter.common.xml;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.RollBuffer;
import com.melnodor.sb.util.Xml;

import java.io.IOException;

/**
 * Miscellaneous utilities for building XML.
 * 
 */
public class XMLUtil {
    /**
     * Each line ends with the platform separator, so the output differs between systems.
     */
    private static String newline = System.getProperty("line.separator");
    /** The 'tuple' tag name. */
    public static final String TUPLE_TAG = "tuple";
    /** The '<tuple>' tag.*/
    public static final String TUPLE_TAG_OPEN = "<" + TUPLE_TAG + ">";
    /** The '</tuple>' tag.*/
    public static final String TUPLE_TAG_CLOSE = "</" + TUPLE_TAG + ">";
    /**
     * Flattens a given tuple into XML.  Format of the XML is generically:
     * 
     * <B><tuple></b>
     * <B><field_name>value</field_name></B>
     * ...
     * <B></tuple></b>  
     * @param fields - list of fields provided in original order.
     * @param tp - the tuple to be flattened.
     * @param escapeXMLChars - whether or not special xml characters should be escaped for output.
     * @param sb - buffer : if passed in, the XML is written to it and this routine will return null.  Otherwise, the XML string is returned.
     * @return - XML string representation of the tuple.
     */
    static public String buildXml(Schema.Field[] fields, Tuple tp, boolean escapeXMLChars, RollBuffer sb)
            throws StreamBaseException, IOException {
        // process name and tuple
        StringBuffer xml = new StringBuffer(1024);
        xml.append(TUPLE_TAG_OPEN);
        xml.append(newline);
        // A null fields array counts as empty and yields only the tuple open and close tags.
        for (int i = 0; fields != null && i < fields.length; i++) {
            Schema.Field f = fields[i];
            String fieldName = f.getName();
            String fieldAsString = tp.getFieldAsString(f, Tuple.getTupleFormatter());
            xml.append("<").append(fieldName).append(">");
            // A null field value still gets an open and close tag with nothing between, so it
            // reads the same as an empty string.
            if (fieldAsString != null) {
                if (escapeXMLChars) {
                    xml.append(Xml.xmlEscape(fieldAsString));
                } else {
                    xml.append(fieldAsString);
                }
            }
            xml.append("</").append(fieldName).append(">");
            xml.append(newline);
        }
        xml.append(TUPLE_TAG_CLOSE);
        xml.append(newline);
        // write or return string
        if (sb != null) {
            // The whole tuple is built before this single write; callers passing a buffer get null
            // back.
            sb.write(xml.toString());
            return null;
        } else {
            return xml.toString();
        }
    }
}
