/*
 * Builds WITSML XML query strings from StreamBase tuples. getQuery wraps all output in a root
 * element named by getMainObjectName. That root carries the version's namespace and, optionally, a
 * version attribute. Each input tuple is rendered through convertTupleToXML under the
 * getChildObjectName tag; when there are no tuples, a stock template is rendered from a schema
 * instead. convertTupleToXML walks a schema field by field, recursing into nested tuples and
 * lists. In read mode (write false) empty fields stay as empty tags or attributes so the query
 * still names them, while in write mode empty fields are left out.
 */
package com.melnodor.sb.adapter.witsml.data;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.witsml.WitsmlBase;
import com.melnodor.sb.adapter.witsml.WitsmlSchemas;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Subclasses supply the object names and schemas, and this base class owns the XML rendering
 * shared by every object type.
 */
public abstract class WitsmlQueryBase {

    /**
     * Date Time, for example: 2010-05-21T12:30:00.000+12:00
     */
    public final static String WITSML_DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    /**
     * Name of the field whose text becomes element content instead of an attribute, once a schema
     * has it and a tag name is given.
     */
    private static final String FIELD_VALUE = "value";;

    /**
     * For a main name "wells", a child name "well" and one tuple with uid "W1", the result is
     * <wells xmlns="NS" version="V"><well uid="W1"></well></wells>, where NS and V come from
     * witsmlVersion. A non-null fieldToQuerySchema overrides each tuple's own schema, so every
     * tuple is read by that schema's fields.
     */
    public String getQuery(boolean write, WitsmlBase.WITSMLVersion witsmlVersion, List<Tuple> fieldValuesTuples,
            Schema fieldToQuerySchema, SimpleDateFormat witsmlDateFormat) throws StreamBaseException {


        // check if the user wants to send an attribute version tag
        String sendAttributeVersionTag = "";
        // The version attribute is added only when the version object asks for it; otherwise the
        // root carries just the namespace.
        if (witsmlVersion.getSendVersionTag()) {
            sendAttributeVersionTag = " version=\"" + witsmlVersion.getVersion() + "\"";
        }

        // Insert the template this depends on the implemented class so a method call
        String query =
                "<" + getMainObjectName() + " xmlns=\"" + witsmlVersion.getNamespace() + "\""
                        + sendAttributeVersionTag + ">";


        // Specific parameters to the query
        if (fieldValuesTuples.size() > 0) {
            // An empty tuple list skips this loop and produces the stock template in the else
            // branch.
            for (Tuple fieldValuesTuple : fieldValuesTuples) {
                // A null entry switches to the stock template. Its output is appended after any
                // tuples already rendered, and the break skips all later entries.
                if (fieldValuesTuple == null) {
                    query +=
                            stockQuery(fieldToQuerySchema == null ? getStockSchema() : fieldToQuerySchema,
                                    witsmlDateFormat);
                    break;
                } else {
                    // This will contain a zerolength string in the tags if empty
                    // <tag></tag>
                    query +=
                            convertTupleToXML(write, fieldValuesTuple,
                                    fieldToQuerySchema == null ? fieldValuesTuple.getSchema() : fieldToQuerySchema,
                                    witsmlDateFormat, getChildObjectName());
                }
            }
        } else {

            // No specific parameters
            query +=
                    stockQuery(fieldToQuerySchema == null ? getStockSchema() : fieldToQuerySchema, witsmlDateFormat);
        }

        // Close the query
        query += "</" + getMainObjectName() + ">";

        return query;

    }

    /**
     * Stock query which returns all the fields.
     */
    private String stockQuery(Schema fieldToQuerySchema, SimpleDateFormat witsmlDateFormat) throws StreamBaseException {
        // A null tuple makes every scalar render as an empty string, so in read mode the schema
        // becomes an empty template such as <well uid=""><name></name></well>.
        return convertTupleToXML(false, null, fieldToQuerySchema, witsmlDateFormat, getChildObjectName());
    }

    /**
     * This should return the default query sent to the server with the full list of field to query
     */
    protected abstract Schema getStockSchema();

    /**
     * Main Object Name such as well
     */
    abstract public String getMainObjectName();

    /**
     * Name of child object
     */
    abstract public String getChildObjectName();

    /**
     * This must be very precise because of cardinality reasons This schema will be used to insert
     * the tag name in the XML. For example: List(field) -> <"name of schema">
     * data</"name of schema">
     */
    abstract public Schema createWITSMLSchema(WitsmlSchemas witsmlSchemas, String queryT);

    /**
     * Create any extra port schemas.
     */
    abstract public List<Schema> createExtraInputSchemas(WitsmlSchemas witsmlSchemas, String queryT);

    /**
     * Each child class implements its output Schema.
     * 
     * @throws TypecheckException
     */
    abstract public Schema getDataOutputSchema(WitsmlSchemas witsmlSchemas, Schema fieldToQuerySchema)
            throws TypecheckException;

    /**
     * This method will create the field and its value for the WITSML query. How the datatypes
     * are converted to XML is defined here.
     * 
     * @param fieldValuesTuple
     *            , if null, only do get schema
     */
    protected String convertTupleToXML(boolean write, Tuple fieldValuesTuple, Schema fieldToQuerySchema,
            SimpleDateFormat witsmlDateFormat, 
            String fieldTagName) throws StreamBaseException {
        // A null schema contributes nothing, which also covers getStockSchema returning null.
        if(fieldToQuerySchema == null)
            return "";
        
        StringBuilder queryToSendToURL = new StringBuilder();
        
        // Attribute mode needs both a tag to hang attributes on and a value field. Example: schema
        // {uom, value} under tag "md", with uom "m" and value 12.5, renders <md uom="m">12.5</md>.
        boolean isHasAttribute = fieldTagName != null && fieldToQuerySchema.hasField(FIELD_VALUE);
        String fieldValue = "";
        
        // uid attributes are collected apart from the rest so they land on the enclosing opening
        // tag in both attribute and element mode.
        StringBuilder UIDAttributes = new StringBuilder();
        

        // Fields are emitted in schema order, which sets the order of child elements and
        // attributes in the XML.
        for (Schema.Field field : fieldToQuerySchema.getFields()) {
            switch (field.getDataType()) {

                case BOOL:
                case DOUBLE:
                case INT:
                case LONG:
                case STRING:
                case TIMESTAMP:
                    // Each scalar is first turned into text. A null tuple or null field gives the
                    // empty string, strings are XML-escaped, and timestamps are formatted with
                    // witsmlDateFormat.
                    String stringValue = "";
                    switch (field.getDataType()) {
                        case BOOL:
                            stringValue =
                                    (fieldValuesTuple != null && !fieldValuesTuple.isNull(field) ? Boolean
                                            .toString(fieldValuesTuple.getBoolean(field)) : "");

                            break;
                        case DOUBLE:
                            stringValue =
                                    (fieldValuesTuple != null && !fieldValuesTuple.isNull(field) ? Double
                                            .toString(fieldValuesTuple.getDouble(field)) : "");
                            break;
                        case INT:
                            stringValue =
                                    (fieldValuesTuple != null && !fieldValuesTuple.isNull(field) ? Integer
                                            .toString(fieldValuesTuple.getInt(field)) : "");
                            break;
                        case LONG:
                            stringValue =
                                    (fieldValuesTuple != null && !fieldValuesTuple.isNull(field) ? Long
                                            .toString(fieldValuesTuple.getLong(field)) : "");
                            break;
                        case STRING:
                            stringValue =
                                    (fieldValuesTuple != null && !fieldValuesTuple.isNull(field) ? escapeXml(fieldValuesTuple
                                            .getString(field)) : "");
                            break;
                        case TIMESTAMP:
                            stringValue =
                                    (fieldValuesTuple != null && !fieldValuesTuple.isNull(field) ? witsmlDateFormat
                                            .format(fieldValuesTuple.getTimestamp(field).toDate()) : "");
                            break;
                    }

                    // Test the UIDs
                    if (field.getName().startsWith("uid") && (!write || (write && !Util.isEmpty(stringValue)))) {
                        // A field whose name starts with "uid" always becomes an attribute in read
                        // mode. In write mode it is kept only when its text is non-empty, so a
                        // write never sends uid="".
                        UIDAttributes.append(" ").append(field.getName()).append("=\"").append(stringValue)
                                .append("\"");
                    } else if (isHasAttribute) {
                        // Element with a value field: the value becomes the element text,
                        // the other fields become attributes

                        if (field.getName().equals(FIELD_VALUE)) {
                            // The value field's text is held back and written between the opening
                            // and closing tags at the end.
                            fieldValue = stringValue;
                        } else if (!write || (write && !Util.isEmpty(stringValue))) {
                            // The same rule applies to attributes: empty ones are dropped on write
                            // and kept as blanks on read.
                            queryToSendToURL.append(" ").append(field.getName()).append("=\"").append(stringValue)
                                    .append("\"");
                        }

                    } else if (!write || (write && !Util.isEmpty(stringValue))) {
                        // Convert simple fields
                        // This will convert to <fieldname>value</fieldname>
                        queryToSendToURL.append("<").append(field.getName()).append(">")
                                .append(stringValue).append("</")
                                .append(field.getName()).append(">");
                    }
                    break;
                // A nested tuple recurses with the field name as its tag. Null is passed when the
                // tuple or the field is null, so the nested schema still yields its template in
                // read mode.
                case TUPLE:
                    queryToSendToURL.append(convertTupleToXML(write,
                            (fieldValuesTuple != null && !fieldValuesTuple.isNull(field) ? fieldValuesTuple.getTuple(field)
                                    : null),
                            field.getSchema(), witsmlDateFormat, field.getName()));

                    break;
                // Lists map to repeated sibling elements, each named after the list field, with no
                // wrapper element around them.
                case LIST:
                    // Non-empty list: one tag per element
                    if (fieldValuesTuple != null &&
                            !fieldValuesTuple.isNull(field) && fieldValuesTuple.getList(field).size() > 0) {

                        // Example: a string list field "name" holding ["a", null] renders
                        // <name>a</name><name></name>. A null element gives empty text in both
                        // read and write mode.
                        for (Object element : fieldValuesTuple.getList(field)) {
                            switch (field.getElementType().getDataType()) {
                                case BOOL:
                                    queryToSendToURL.append("<").append(field.getName()).append(">")
                                            .append(element == null ? "" : Boolean.toString((Boolean) element))
                                            .append("</")
                                            .append(field.getName()).append(">");
                                    break;
                                case DOUBLE:
                                    queryToSendToURL.append("<").append(field.getName()).append(">")
                                            .append(element == null ? "" : Double.toString((Double) element))
                                            .append("</")
                                            .append(field.getName()).append(">");
                                    break;
                                case INT:
                                    queryToSendToURL.append("<").append(field.getName()).append(">")
                                            .append(element == null ? "" : Integer.toString((Integer) element))
                                            .append("</")
                                            .append(field.getName()).append(">");
                                    break;
                                case LONG:
                                    queryToSendToURL.append("<").append(field.getName()).append(">")
                                            .append(element == null ? "" : Long.toString((Long) element))
                                            .append("</").append(field.getName())
                                            .append(">");
                                    break;
                                case STRING:
                                    queryToSendToURL.append("<").append(field.getName()).append(">")
                                            .append(element == null ? "" : escapeXml((String) element)).append("</")
                                            .append(field.getName())
                                            .append(">");
                                    break;
                                case TIMESTAMP:
                                    queryToSendToURL.append("<").append(field.getName()).append(">")
                                            .append(element == null ? "" : witsmlDateFormat
                                                    .format(((Timestamp) element).toDate())).append("</")
                                            .append(field.getName()).append(">");
                                    break;
                                case TUPLE:
                                    // Tuple elements recurse with the list field name as the tag,
                                    // so each element becomes its own <name>...</name> block built
                                    // from the element schema.
                                    queryToSendToURL.append(convertTupleToXML(write, element == null ? null
                                            : (Tuple) element, field.getElementType().getSchema(), witsmlDateFormat,
                                            field.getName()));
                                    break;

                                // List elements of any other type produce no output.
                                default:
                                    break;
                            }
                        }
                    } else {

                        // A null or empty list produces a placeholder so a read query still names
                        // the field.
                        switch (field.getElementType().getDataType()) {
                            case BOOL:
                            case DOUBLE:
                            case INT:
                            case LONG:
                            case STRING:
                            case TIMESTAMP:
                                // Scalar lists give a self-closing <name /> in read mode and
                                // nothing in write mode.
                                if (!write) {
                                    queryToSendToURL.append("<").append(field.getName()).append(" />");
                                }
                                break;
                            case TUPLE:
                                // Tuple lists render the element schema once as an empty template.
                                // In write mode its empty fields are skipped, and the empty-tag
                                // check below then removes the wrapper.
                                queryToSendToURL.append(convertTupleToXML(write, null, field.getElementType().getSchema(),
                                        witsmlDateFormat, field.getName()));
                                break;

                            default:
                                break;
                        }

                    }

                case BLOB:
                    break;

            }
        }

        // With a tag name, the collected content is wrapped. Attribute mode puts the attributes
        // and uids in the opening tag and the value as text. Element mode puts the uids in the
        // opening tag and the child elements inside.
        if (isHasAttribute || fieldTagName != null) {
            String xml =
                    "<" + fieldTagName + (isHasAttribute ? queryToSendToURL : "") + UIDAttributes + ">"

                    + (isHasAttribute ? fieldValue : queryToSendToURL) + "</" + fieldTagName + ">";
            // Read mode keeps the wrapper even when it is empty so the template lists it. Write
            // mode drops a wrapper that has no attributes and no content.
            if(!write)
                return xml;
            else if(!xml.equals("<" + fieldTagName + "></" + fieldTagName + ">")){
                return xml;
            }
        }

        // Reached when there is no tag name, or in write mode when the wrapper was empty; the
        // child elements are then returned unwrapped.
        return queryToSendToURL.toString();
    }

    /**
     * Escapes the XML special characters so the text can be used as element content or attribute value.
     */
    private static String escapeXml(String text) {
        // A null string is returned unchanged.
        if (text == null) {
            return text;
        }
        // Each character is examined once, so the ampersands inside the produced entities are
        // never escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c".
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Quotes and apostrophes are escaped too, so the result can sit inside the
            // double-quoted attribute values built above.
            switch (c) {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\'':
                    escaped.append("&apos;");
                    break;
                default:
                    escaped.append(c);
                    break;
            }
        }
        return escaped.toString();
    }

}
