/*
 * Turns a DOM node picked by an XPath expression into a value for one tuple field, choosing the
 * conversion by the field's data type. A static registry maps each data type to an anonymous
 * subclass. Most subclasses read the node's text, or its serialized XML when the field name
 * carries the marker, parse it into the field's Java type, and then either set it on the tuple or
 * append it to a list of values being built. The list converter hands off to its element type's
 * converter with list mode forced on, and tuple fields are built by serializing the node and
 * passing the XML to an XMLTupleConverter. All registration happens in the static initializer and
 * ends with finishedRegistering, so the registry is filled before any static member of the class
 * can be used.
 */
package com.melnodor.sb.operator.xmltuple;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.DataType.Registry;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.XMLTupleConverter;
import com.melnodor.sb.operator.Operator;

import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Each anonymous subclass below handles one data type and writes its result either into the tuple
 * field or into the shared values list, depending on the addToValues flag passed by the caller.
 */
public abstract class XPathFieldConverter implements DataType.Registry.Functor
{

    // If the field name contains this (case-insensitive), the node is
    // returned as a full XML string rather than just the node contents.
    private static final String XPATH_CONVERT_TO_XML_FIELD_NAME_EXTENSION =
            "__XML";
    
    /**
     * Shared, static and public, keyed by data type; every entry is added in the static block
     * below, so lookups made after class initialization find all registered converters.
     */
    public static final Registry<XPathFieldConverter> xPathFieldConverters =
            new Registry<XPathFieldConverter>();

    /**
     * 
     * @param operator - the operator that calls this
     * @param xmlTuplePopulator - the XMLTupleConverter used to populate
     * tuple values.
     * @param node
     * @param expressionField
     * @param expressionFieldName
     * @param values
     * @param addToValues
     *            - true if adding the value to the values list instead of
     *            setting the field on the tuple */
    public abstract void toField(final Operator operator,
                                XMLTupleConverter xmlTuplePopulator,
                                Node node,
                                Field expressionField,
                                String expressionFieldName,
                                ArrayList<Object> values,
                                boolean addToValues,
                                Tuple tuple,
                                String timeFormat,
                                boolean includeNullListValues) throws
            StreamBaseException;

    static {

        /************************************************************/
        /************************* INT VERSION **********************/
        /************************************************************/

        xPathFieldConverters.register(DataType.INT,
                            new XPathFieldConverter()
                            {
                                // Reads the node as text and parses it with Integer.parseInt. A
                                // null text becomes a null field, or in list mode a null entry
                                // only when includeNullListValues is true.
                                @Override
                                public void toField(final Operator operator,
                                            XMLTupleConverter xmlTuplePopulator,
                                            Node node,
                                            Field expressionField,
                                            String expressionFieldName,
                                            ArrayList<Object> values,
                                            boolean addToValues,
                                            Tuple tuple,
                                            String timeFormat,
                                            boolean includeNullListValues) throws
                                        StreamBaseException
                                    {
                                    // The try covers both reading the node, which may serialize
                                    // it, and parsing, so transformer failures and bad numbers
                                    // both reach the caller as StreamBaseException.
                                    try {
                                        // Integer.parseInt does not trim, so element text with
                                        // surrounding whitespace, such as a number on its own
                                        // indented line, fails. An empty string, which
                                        // getNodeStringValue returns for node kinds it does not
                                        // handle, also fails rather than becoming null.
                                        String value = getNodeStringValue(expressionFieldName,node);
                                        if(addToValues)
                                        {
                                            // Worked cases: text "42" appends Integer 42. A null
                                            // text with includeNullListValues false leaves the
                                            // list unchanged. A null text with the flag true
                                            // appends null, which keeps list positions aligned
                                            // with the matched nodes.
                                            if( (value!=null) ||
                                                    includeNullListValues )
                                                values.add(value==null?null:Integer.parseInt(value));
                                        }
                                        else {
                                        // In field mode the null check is not gated by
                                        // includeNullListValues, so a missing value always clears
                                        // the field to null.
                                        tuple.setField(expressionField,value==null?null:Integer.parseInt(value));
                                        }
                                    }
                                    catch (TransformerFactoryConfigurationError e) {
                                        // The error is kept as the cause so the original stack
                                        // trace survives the wrapping.
                                        throw new StreamBaseException("Error converting node to integer: " + e.getMessage(), e);
                                    }
                                    catch (TransformerException e) {
                                        throw new StreamBaseException("Error converting node to integer: " + e.getMessage(), e);
                                    }
                                    catch (NumberFormatException e) {
                                        throw new StreamBaseException("Error converting node to integer: " + e.getMessage(), e);
                                    }

                                }
                            });

        /************************************************************/
        /************************* DOUBLE VERSION **********************/
        /************************************************************/
        xPathFieldConverters.register(DataType.DOUBLE,
                            new XPathFieldConverter()
                            {
                                // Same flow as the integer converter, but parses with
                                // Double.parseDouble. Unlike Integer.parseInt, that method trims
                                // surrounding whitespace and accepts exponent and special forms,
                                // so "1e3" gives 1000.0 and "NaN" gives Double.NaN.
                                @Override
                                public void toField(final Operator operator,
                                            XMLTupleConverter xmlTuplePopulator,
                                            Node node,
                                            Field expressionField,
                                            String expressionFieldName,
                                            ArrayList<Object> values,
                                            boolean addToValues,
                                            Tuple tuple,
                                            String timeFormat,
                                            boolean includeNullListValues) throws
                                        StreamBaseException
                                    {
                                try {
                                        // An empty string still throws NumberFormatException here,
                                        // because trimming leaves nothing to parse.
                                        String value = getNodeStringValue(expressionFieldName,node);
                                        if(addToValues)
                                        {
                                            // List mode appends the boxed Double, or null only
                                            // when includeNullListValues allows it.
                                            if( (value!=null) ||
                                                    includeNullListValues)
                                                values.add(value==null?null:Double.parseDouble(value));
                                        }
                                        else {
                                        // Field mode sets the parsed value, or null when the node
                                        // has no text value.
                                        tuple.setField(expressionField,value==null?null:Double.parseDouble(value));
                                        }
                                    }
                                    catch (TransformerFactoryConfigurationError e) {
                                        throw new StreamBaseException("Error converting node to double: " + e.getMessage(), e);
                                    }
                                    catch (TransformerException e) {
                                        throw new StreamBaseException("Error converting node to double: " + e.getMessage(), e);
                                    }
                                    catch (NumberFormatException e) {
                                        throw new StreamBaseException("Error converting node to double: " + e.getMessage(), e);
                                    }

                                }
                            });
        xPathFieldConverters.register(DataType.LONG,
                            new XPathFieldConverter()
                            {
                                // Same flow as the integer converter using Long.parseLong. Text
                                // outside the signed 64-bit range, such as 9223372036854775808,
                                // throws NumberFormatException and is wrapped like any other parse
                                // error.
                                @Override
                                public void toField(final Operator operator,
                                            XMLTupleConverter xmlTuplePopulator,
                                            Node node,
                                            Field expressionField,
                                            String expressionFieldName,
                                            ArrayList<Object> values,
                                            boolean addToValues,
                                            Tuple tuple,
                                            String timeFormat,
                                            boolean includeNullListValues) throws
                                        StreamBaseException
                                    {
                                try {
                                        // As with integers, no trimming is done, so whitespace
                                        // around the digits makes the parse fail.
                                        String value = getNodeStringValue(expressionFieldName,node);
                                        if(addToValues)
                                        {
                                            // A null value is appended only when
                                            // includeNullListValues is set, otherwise the list is
                                            // left as is.
                                            if( (value!=null) ||
                                                    includeNullListValues)
                                                values.add(value==null?null:Long.parseLong(value));
                                        }
                                        else {
                                        // Field mode writes a boxed Long or null straight into the
                                        // tuple.
                                        tuple.setField(expressionField,value==null?null:Long.parseLong(value));
                                        }
                                    }
                                    catch (TransformerFactoryConfigurationError e) {
                                        throw new StreamBaseException("Error converting node to long: " + e.getMessage(), e);
                                    }
                                    catch (TransformerException e) {
                                        throw new StreamBaseException("Error converting node to long: " + e.getMessage(), e);
                                    }
                                    catch (NumberFormatException e) {
                                        throw new StreamBaseException("Error converting node to long: " + e.getMessage(), e);
                                    }

                                }
                            });

        /************************************************************/
        /************************* BOOL VERSION **********************/
        /************************************************************/
        xPathFieldConverters.register(DataType.BOOL,
                            new XPathFieldConverter()
                            {
                                // Boolean.parseBoolean never throws. It yields true only for
                                // "true" in any letter case, and false for everything else,
                                // including "1", "yes" and the empty string.
                                @Override
                                public void toField(final Operator operator,
                                            XMLTupleConverter xmlTuplePopulator,
                                            Node node,
                                            Field expressionField,
                                            String expressionFieldName,
                                            ArrayList<Object> values,
                                            boolean addToValues,
                                            Tuple tuple,
                                            String timeFormat,
                                            boolean includeNullListValues) throws
                                        StreamBaseException
                                    {
                                try {
                                        // Any non-null text therefore always produces a boolean
                                        // value, never an error, so list entries are null only
                                        // when the node text itself is null.
                                        String value = getNodeStringValue(expressionFieldName,node);
                                        if(addToValues)
                                        {
                                            // Example: text "TRUE" appends Boolean.TRUE, and text
                                            // "on" appends Boolean.FALSE.
                                            if( (value!=null) ||
                                                    includeNullListValues)
                                            values.add(value==null?null:Boolean.parseBoolean(value));
                                        }
                                        else {
                                        // Field mode sets the parsed boolean, or null when the
                                        // node text is null.
                                        tuple.setField(expressionField,value==null?null:Boolean.parseBoolean(value));
                                        }
                                    }
                                    catch (TransformerFactoryConfigurationError e) {
                                        throw new StreamBaseException("Error converting node to boolean: " + e.getMessage(), e);
                                    }
                                    catch (TransformerException e) {
                                        throw new StreamBaseException("Error converting node to boolean: " + e.getMessage(), e);
                                    }
                                    catch (NumberFormatException e) {
                                        throw new StreamBaseException("Error converting node to boolean: " + e.getMessage(), e);
                                    }

                                }
                            });

/************************************************************/
/************************* TIMESTAMP VERSION **********************/
/************************************************************/
xPathFieldConverters.register(DataType.TIMESTAMP,
                    new XPathFieldConverter()
                    {
                        // Parses the node text with a SimpleDateFormat built from timeFormat.
                        // Unlike the numeric converters, both null and empty text count as no
                        // value, so an empty element gives a null timestamp instead of an error.
                        @Override
                        public void toField(final Operator operator,
                                    XMLTupleConverter xmlTuplePopulator,
                                    Node node,
                                    Field expressionField,
                                    String expressionFieldName,
                                    ArrayList<Object> values,
                                    boolean addToValues,
                                    Tuple tuple,
                                    String timeFormat,
                                    boolean includeNullListValues) throws
                                StreamBaseException
        {
            try
            {
                // The text goes through the same marker check as the other types, so a field name
                // containing the XML marker would try to parse serialized XML as a date.
                String timeValue = getNodeStringValue(expressionFieldName, node);
                // Stays null unless the text is non-empty and parses, which is what the list and
                // field branches below test for.
                Timestamp ts = null;
                
                // Both the null and the zero-length case skip parsing, so timeFormat is only used
                // when there is text to parse.
                if (timeValue != null && timeValue.length() > 0)
                {
                    // A new SimpleDateFormat is built on every call, so no formatter instance is
                    // shared between calls. The constructor rejects a null or malformed pattern at
                    // this point. DateFormat.parse(String) parses from the start of the text and
                    // need not consume all of it, and formats are lenient by default, so
                    // out-of-range fields roll over instead of failing.
                    Date date = new SimpleDateFormat(timeFormat).parse(timeValue);
                    // The parsed Date is wrapped in the engine's Timestamp type before being
                    // stored.
                    ts = new Timestamp(date);
                }

                // The same list and field rules as the other converters apply, with ts standing in
                // for the parsed value.
                if (addToValues)
                {
                    // A null ts is appended only when includeNullListValues is true.
                    if ((ts != null) || includeNullListValues)
                    {
                        values.add(ts);
                    }
                }
                else
                {
                    // Field mode stores ts directly, which clears the field when the text was null
                    // or empty.
                    tuple.setField(expressionField, ts);
                }

            }
            catch (TransformerFactoryConfigurationError e)
            {
                // ParseException is wrapped below in the same way as the transformer errors, so
                // callers see a single exception type.
                throw new StreamBaseException("Error converting node to timestamp: " + e.getMessage(), e);
            }
            catch (TransformerException e)
            {
                throw new StreamBaseException("Error converting node to timestamp: " + e.getMessage(), e);
            }
            catch (ParseException e)
            {
                throw new StreamBaseException("Error converting node to timestamp: " + e.getMessage(), e);
            }
            
        }
        });
        
        /************************************************************/
        /************************* STRING VERSION **********************/
        /************************************************************/
        xPathFieldConverters.register(DataType.STRING,
                            new XPathFieldConverter()
                            {
                                // Stores the node text unchanged. No parsing takes place, so the
                                // only failures are from serializing the node when the field name
                                // holds the XML marker.
                                @Override
                                public void toField(final Operator operator,
                                            XMLTupleConverter xmlTuplePopulator,
                                            Node node,
                                            Field expressionField,
                                            String expressionFieldName,
                                            ArrayList<Object> values,
                                            boolean addToValues,
                                            Tuple tuple,
                                            String timeFormat,
                                            boolean includeNullListValues) throws
                                        StreamBaseException
                                    {
                                    try {
                                        // The value may be the empty string for node kinds that
                                        // getNodeStringValue does not handle. That is kept as an
                                        // empty string, not turned into null.
                                        String value = getNodeStringValue(expressionFieldName,node);
                                        if(addToValues)
                                        {
                                            // Only a null text is filtered out of the list, and it
                                            // is kept as a null entry when includeNullListValues
                                            // is set.
                                            if( (value!=null) ||
                                                    includeNullListValues)
                                            values.add(value);
                                        }
                                        else {
                                        // Field mode reads the node again through
                                        // getNodeStringValue and stores that result, which may be
                                        // null.
                                        tuple.setField(expressionField,getNodeStringValue(expressionFieldName,node));
                                        }
                                    }
                                    catch (TransformerFactoryConfigurationError e) {
                                        throw new StreamBaseException("Error converting node to string: " + e.getMessage(), e);
                                    }
                                    catch (TransformerException e) {
                                        throw new StreamBaseException("Error converting node to string: " + e.getMessage(), e);
                                    }

                                }
                            });

        /************************************************************/
        /************************* TUPLE VERSION **********************/
        /************************************************************/
        xPathFieldConverters.register(DataType.TUPLE,
                new XPathFieldConverter()
                {
                    // Builds a nested tuple from the node's XML instead of its text. The schema
                    // used depends on the mode, because a list field's own schema is not the
                    // schema of its tuple elements.
                    @Override
                    public void toField(final Operator operator,
                                XMLTupleConverter xmlTuplePopulator,
                                Node node,
                                Field expressionField,
                                String expressionFieldName,
                                ArrayList<Object> values,
                                boolean addToValues,
                                Tuple tuple,
                                String timeFormat,
                                boolean includeNullListValues) throws
                            StreamBaseException
                    {
                        try
                        {
                            // In list mode expressionField is the list field itself, which the
                            // list converter passes through unchanged for tuple elements. So the
                            // element type, not the field, supplies the schema.
                            if (addToValues)
                            {
                                // Each call builds one tuple from this node, and the list
                                // converter leads here once for each element appended.
                                Tuple tupleVal = getNodeTupleValue(operator, xmlTuplePopulator, node,
                                        expressionField.getElementType().getSchema());
                                // A null tuple is appended only when includeNullListValues is
                                // true.
                                if ((tupleVal != null) || includeNullListValues)
                                {
                                    values.add(tupleVal);
                                }
                            }
                            else
                            {
                                // In field mode the field itself is tuple-typed, so its own schema
                                // describes the nested tuple.
                                tuple.setField(expressionField,
                                        getNodeTupleValue(operator, xmlTuplePopulator, node,
                                        expressionField.getSchema()));
                            }
                        }
                        catch (TransformerFactoryConfigurationError e)
                        {
                            // Failures while serializing the node are wrapped here.
                            // StreamBaseException thrown by populateTuple passes through
                            // untouched, because it is already the declared type.
                            throw new StreamBaseException("Error converting node to tuple: "
                                   + e.getMessage(), e);
                        }
                        catch (TransformerException e)
                        {
                            throw new StreamBaseException("Error converting node to tuple: "
                                   + e.getMessage(), e);
                        }
                    }
                });

        /************************************************************/
        /************************* LIST VERSION **********************/
        /************************************************************/
        xPathFieldConverters.register(DataType.LIST,
                            new XPathFieldConverter()
                            {
                                // Appends a single element to the caller's values list instead of
                                // building a list itself. Every nesting level shares that one
                                // values list, so nested lists end up flat. Example, for a list of
                                // lists of int: this converter finds the list converter for the
                                // inner list type and passes a new Field typed as that inner list.
                                // That call finds the integer converter and passes its field
                                // unchanged, and the integer converter appends one Integer to
                                // values. The tuple argument is passed along but not written,
                                // since addToValues is forced to true.
                                @Override
                                public void toField(final Operator operator,
                                            XMLTupleConverter xmlTuplePopulator,
                                            Node node,
                                            Field expressionField,
                                            String expressionFieldName,
                                            ArrayList<Object> values,
                                            boolean addToValues,
                                            Tuple tuple,
                                            String timeFormat,
                                            boolean includeNullListValues) throws
                                            StreamBaseException
                                    {
                                    // We want to add the value, not a list.
                                     XPathFieldConverter xpathFieldConverter =
                                        xPathFieldConverters.
                                            get(expressionField.getElementType());
                                    // Need to ask for list addition b/c that's what we're doing.
                                    xpathFieldConverter.
                                        toField(operator, xmlTuplePopulator,
                                                node,
                                                expressionField.getElementType().getDataType() == DataType.LIST
                                                    ? new Field(expressionField.getName(), expressionField.getElementType())
                                                    : expressionField,
                                                expressionFieldName, values,
                                                true, tuple, timeFormat,
                                                includeNullListValues);

                                }
                            });
        /************************************************************/
        /************************* CAPTURE VERSION **********************/
        /************************************************************/
        xPathFieldConverters.register(DataType.CAPTURE,
                            new XPathFieldConverter()
                            {
                                // Registered so lookups for capture fields find an entry. The body
                                // leaves both the tuple and the values list unchanged.
                                @Override
                                public void toField(final Operator operator,
                                            XMLTupleConverter xmlTuplePopulator,
                                            Node node,
                                            Field expressionField,
                                            String expressionFieldName,
                                            ArrayList<Object> values,
                                            boolean addToValues,
                                            Tuple tuple,
                                            String timeFormat,
                                            boolean includeNullListValues) throws
                                StreamBaseException {
                                }
                            });
        /************************************************************/
        /************************* FUNCTION VERSION **********************/
        /************************************************************/
        xPathFieldConverters.register(DataType.FUNCTION,
                            new XPathFieldConverter()
                            {
                                // Likewise for function fields: the body writes nothing to the
                                // tuple or the values list.
                                @Override
                                public void toField(final Operator operator,
                                            XMLTupleConverter xmlTuplePopulator,
                                            Node node,
                                            Field expressionField,
                                            String expressionFieldName,
                                            ArrayList<Object> values,
                                            boolean addToValues,
                                            Tuple tuple,
                                            String timeFormat,
                                            boolean includeNullListValues) throws
                                StreamBaseException {
                                }
                            });
        /************************************************************/
        /************************* BLOB VERSION **********************/
        /************************************************************/
        xPathFieldConverters.register(DataType.BLOB,
                            new XPathFieldConverter()
                            {
                                // Stores the node text as bytes. String.getBytes() uses the
                                // platform default charset, so non-ASCII text can produce
                                // different bytes on machines with different defaults.
                                @Override
                                public void toField(final Operator operator,
                                                    XMLTupleConverter xmlTuplePopulator,
                                                    Node node,
                                                    Field expressionField,
                                                    String expressionFieldName,
                                                    ArrayList<Object> values,
                                                    boolean addToValues,
                                                    Tuple tuple,
                                                    String timeFormat,
                                                    boolean includeNullListValues) throws
                                                StreamBaseException
                                    {
                                    try {
                                        // As for strings, the marker in the field name switches
                                        // this to the serialized XML of the node, so the blob can
                                        // hold either element text or full markup.
                                        String value = getNodeStringValue(expressionFieldName,node);
                                        if(addToValues)
                                        {
                                            // The list branch converts the value read above into a
                                            // ByteArrayView before appending it.
                                            if( (value!=null) ||
                                                    includeNullListValues)
                                            values.add(ByteArrayView.makeCopiedView(value.getBytes()));
                                        }
                                        else {
                                        // The field branch reads the node again and converts that
                                        // text into a ByteArrayView for the field.
                                        tuple.setField(expressionField,ByteArrayView.makeCopiedView(getNodeStringValue(expressionFieldName,node).getBytes()));
                                        }
                                    }
                                    catch (TransformerFactoryConfigurationError e) {
                                        throw new StreamBaseException("Error converting node to blob: " + e.getMessage(), e);
                                    }
                                    catch (TransformerException e) {
                                        throw new StreamBaseException("Error converting node to blob: " + e.getMessage(), e);
                                    }

                                }

                            });

        // Called after the eleven register calls above and still inside the static block, so the
        // registry is closed before any code outside this class can reach it.
        xPathFieldConverters.finishedRegistering();
    }

    // Converts the node to a tuple of the given schema by wrapping it in a
    // single-field schema and populating that from the node's XML.
    public static Tuple getNodeTupleValue(final Operator operator,
                                    XMLTupleConverter xmlTuplePopulator,
                                    Node node,
                                    Schema schema) throws
                                TransformerConfigurationException,
                                StreamBaseException,
                                TransformerFactoryConfigurationError,
                                TransformerException {
        // The single field is named by the node's local name, which DOM gives without a namespace
        // prefix (ns:order gives order) and returns as null for nodes made by DOM Level 1 methods.
        // The same name is used to read the result back below.
        Schema.Field[] fields =
                { new Field(node.getLocalName(),
                                            CompleteDataType.forTuple(schema)) };
        // The wrapper schema has an empty name. It only gives populateTuple a field to fill.
        Schema convertSchema = new Schema("", fields);
        // A fresh tuple is built on every call, so no state is shared between nodes.
        Tuple subTuple = convertSchema.createTuple();
        // The whole node, including its own element tags, is serialized, so the populator sees an
        // element whose name matches the wrapper's only field.
        xmlTuplePopulator.populateTuple(getNodeXMLString(node),
                                        subTuple, operator, 0);
        // Return the tuple for the top-level node. (We just created it, so
        // this is the only field.)
        return subTuple.getTuple(node.getLocalName());
    }



    /**
     * Returns the text a converter should parse for the node. The marker check comes first, so a
     * marked field always gets serialized XML whatever the node kind.
     */
    public static String getNodeStringValue(String fieldName, Node node) throws
                        TransformerFactoryConfigurationError,
                        TransformerException
        {
        // The match is case-insensitive and can be anywhere in the name, so "body__xml" and
        // "Raw__XmlText" both match.
        if( fieldName.toUpperCase().contains(XPATH_CONVERT_TO_XML_FIELD_NAME_EXTENSION ))
            return getNodeXMLString(node);
        else
        {
        // Only element, attribute, text and comment nodes yield their content. Every other kind,
        // such as CDATA sections, processing instructions and documents, yields the empty string.
        switch (node.getNodeType())
        {
        // For an element, getTextContent joins the text of all descendants with the markup
        // removed, so <a>1<b>2</b></a> gives "12", and an element with no children gives "".
        case Node.ELEMENT_NODE:
            return node.getTextContent();
        // For these three kinds getNodeValue returns the attribute value, the text itself, or the
        // comment body, with no surrounding markup.
        case Node.ATTRIBUTE_NODE:
        case Node.TEXT_NODE:
        case Node.COMMENT_NODE:
            return node.getNodeValue();
        // The empty string then follows each type's own rule: integers and longs throw
        // NumberFormatException, a double fails the same way, booleans give false, timestamps give
        // null, and strings keep "".
        default:
            return "";
        }
        }
        }

    /**
     * Serializes the node and its subtree to a string using an identity transform. With default
     * output properties the text starts with an XML declaration before the node's markup.
     */
    public static String getNodeXMLString(Node node) throws
        TransformerConfigurationException,
                TransformerFactoryConfigurationError, TransformerException {
        // The whole serialized text is held in memory, so very large subtrees produce equally
        // large strings.
        StringWriter writer = new StringWriter();
        // A new factory and transformer are made on every call, so no Transformer instance is
        // shared between callers. The price is a factory lookup each time.
        Transformer transformer =
                TransformerFactory.
                newInstance().
                        newTransformer();

        // newTransformer() with no stylesheet copies the source unchanged, so the output is the
        // node's own markup with its attributes and children.
        transformer.transform(new DOMSource(node) , new StreamResult(writer));

        String string = writer.toString();

        // The returned string is what populateTuple parses for tuple fields, and what marked
        // string and blob fields store.
        return string;
    }
}
