package com.melnodor.sb;

import java.nio.ByteOrder;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Collection of static methods to allow access to certain methods that are not part of the public API.
 */
public class SBUtils
{
    /**
     * Only static factories; never instantiated.
     */
    private SBUtils()
    {
        // Don't instantiate me
    }
    
    /**
     * Generate a new SB schema object based on a W3C DOM element.
     * @param element the DOM element
     * @param endianness
     * @return the schema
     * @throws StreamBaseException
     */
    public static Schema newSchema(Element element, ByteOrder endianness) throws StreamBaseException
    {
        // Forwards unchanged to the matching Schema constructor.
        return new Schema(element, endianness);
    }
    
    public static Schema newSchema(String xmlString, ByteOrder endianness) throws StreamBaseException
    {
        return new Schema(xmlString, endianness);
    }

    /**
     * Creates a schema programmatically. 
     * @param name the name of the schema, used to identify the schema
     * @param fields a List of Field descriptions
     * @param endianness the endianness for multi-byte ordering
     */
    public static Schema newSchema(String name, List<Schema.Field> fields, ByteOrder endianness)
    {
        return new Schema(name, fields, endianness);
    }
    
    /**
     * Generate a new SB schema object based on a W3C DOM element.
     * @param element the DOM element
     * @param hasHeader ignored
     * @param endianness
     * @return the schema
     * @throws StreamBaseException
     */
    public static Schema newSchema(Element element, boolean hasHeader, ByteOrder endianness) throws StreamBaseException
    {
        // hasHeader is not passed on; the result equals the overload without it.
        return new Schema(element, endianness);
    }
    
    public static Schema newSchema(final String xmlString, final boolean hasHeader, ByteOrder endianness) throws StreamBaseException
    {
        // hasHeader is dropped here as well; only the XML text and endianness reach Schema.
        return new Schema(xmlString, endianness);
    }

    /**
     * Creates a schema programmatically. 
     * @param name the name of the schema, used to identify the schema
     * @param fields a List of Field descriptions
     * @param hasHeader ignored
     * @param endianness the endianness for multi-byte ordering
     */
    public static Schema newSchema(String name, List<Schema.Field> fields, boolean hasHeader, ByteOrder endianness)
    {
        // Same as the overload without hasHeader; the flag has no effect.
        return new Schema(name, fields, endianness);
    }

    /**
     * Generate a new SB stream properties object based on a W3C DOM element.
     * @param element the DOM element
     * @param endianness
     * @return the stream properties
     * @throws StreamBaseException
     */
    public static StreamProperties newStreamProperties(Element element, ByteOrder endianness) throws StreamBaseException
    {
        // Forwards the element and endianness unchanged to StreamProperties; the string overload
        // below does the same for XML text.
        return new StreamProperties(element, endianness);
    }
    
    /**
     * Generate a new SB stream properties object based on a W3C DOM element
     * in XML string representation.
     * @param xmlstring XML string containing DOM element
     * @param endianness
     * @return the stream properties
     * @throws StreamBaseException
     */
    public static StreamProperties newStreamProperties(String xmlstring, ByteOrder endianness) throws StreamBaseException
    {
        return new StreamProperties(xmlstring, endianness);
    }

}
