/*
 * Converts the XML string held in one input field into a tuple of a configured output schema.
 * typecheck must run before init: it finds the string XML field, checks the properties, compiles
 * the XPath table and builds the output schema (input fields first with pass-through, then the XML
 * schema fields). init then builds the shared converter, loads the optional XSLT template and
 * recompiles the XPaths against the runtime schema. For each tuple, processTuple applies the
 * transform and copies pass-through fields. It then fills the rest either by whole-document
 * conversion or, when any XPath is compiled, by DOM parsing and fillField. A failure sends no
 * tuple; it is reported on the status port and logged.
 */
package com.melnodor.sb.operator.xmltuple;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The XML To Tuple Java operator, the inverse of {@link Tuple2XML}: parses the XML string of each input tuple
 * (optionally after an XSLT transform) into a tuple of the XML Output Schema. Without XPath expressions the root
 * element fills the top-level field of the same name, its child elements and attributes the sub-fields; with them,
 * the nodes each expression selects fill the field it is mapped to. With pass-through, the input fields come first
 * in the output tuple.
 */
public class XML2Tuple extends Operator implements Parameterizable {

    private static final String OPERATOR_SHORT_NAME = "XML to Tuple Converter";
    private static final String OPERATOR_NAME = "TIBCO StreamBase " + OPERATOR_SHORT_NAME + " Operator";

    private static final int XML_INPUT_PORT_NUMBER = 0;
    private static final int TUPLE_OUTPUT_PORT_NUMBER = 0;
    /**
     * The status port exists only when enableStatusPort is set, so index 1 is valid only then.
     */
    private static final int STATUS_OUTPUT_PORT_NUMBER = 1;

    public static final String STATUS_TYPE_CONVERT = "Convert";
    public static final String STATUS_ACTION_FAILED = "Failed";

    /**
     * An empty name means no transform; the name is trimmed before it is resolved as a resource.
     */
    private String xsltFilename = "";
    private String elementValueFieldName = "_VALUE";
    private boolean attributeValuesSupported = true;
    private String attributeValuesFieldName = "_ATTRIBUTES";
    /**
     * A SimpleDateFormat pattern; typecheck tests it only when the output schema has timestamp
     * fields.
     */
    private String dateTimeFormat = "yyyy-MM-dd HH:mm:ss.SSSZ";
    private boolean assumeLocalTimeZone = false;
    private boolean includeNullListValues = true;
    private String nullListValueRepresentation = "null";
    private boolean useNamespaces = false;
    private String namespaceFieldSeparator = "_";
    private boolean passThroughFields = false;
    private boolean enableStatusPort = true;
    /**
     * When empty, a single-field input schema without pass-through supplies the XML instead.
     */
    private String xmlField = "";
    private String[][] fieldNameReplacements = new String[0][];
    private LogLevel logLevel = LogLevel.INFO;
    /**
     * Rows of expression and top-level output field name; a row with an empty expression is
     * skipped.
     */
    private String[][] xpathExpressions = new String[0][];
    /**
     * Rows of prefix and namespace URI used to resolve prefixes inside the XPath expressions.
     */
    private String[][] xpathNamespaces = new String[0][];
    /**
     * The XML schema property; typecheck fails while it is null.
     */
    private Schema outputSchema;

    private Logger logger;
    private StatusPort statusPort;
    private XMLTupleConverter converter;
    private Templates template;
    /**
     * Resolved in typecheck, then looked up again by name in the runtime input schema in init.
     */
    private Schema.Field xmlInputField;
    private Schema tupleOutputSchema;
    /** The compiled XPath expressions and the output field each fills, in table order */
    private final List<XPathExpression> xpaths = new ArrayList<XPathExpression>();
    /**
     * Index-aligned with xpaths: a row's field is checked before its expression compiles and is
     * added right after, so entry i of both lists comes from the same row.
     */
    private final List<Schema.Field> xpathFields = new ArrayList<Schema.Field>();

    /**
     * Each thread that parses gets its own factory, built on its first get() and reused
     * afterwards.
     */
    private final ThreadLocal<DocumentBuilderFactory> documentBuilderFactory = new ThreadLocal<DocumentBuilderFactory>() {
        @Override
        protected DocumentBuilderFactory initialValue() {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Namespace awareness lets prefixed XPath steps match elements by the URIs from
            // xpathNamespaces.
            f.setNamespaceAware(true);
            try {
                // Sets secure processing and turns off external general and parameter entities and
                // external DTD loading. A parser that rejects any feature makes get() throw
                // IllegalStateException, which processTuple catches and reports like any failed
                // tuple.
                f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                f.setFeature("http://xml.org/sax/features/external-general-entities", false);
                f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException e) {
                throw new IllegalStateException(e);
            }
            f.setXIncludeAware(false);
            return f;
        }
    };

    public XML2Tuple() {
        // These hints set a default of one input and two outputs; getPortCounts decides the actual
        // output count.
        setPortHints(1, 2);
        setShortDisplayName(OPERATOR_SHORT_NAME);
        setDisplayName(OPERATOR_NAME);
        setDisplayDescription("The XML to Tuple Java operator converts XML-encoded messages to tuples. "
                + "Each element or attribute of the message populates the field of the same name in the output schema.");
    }

    @Override
    public PortCounts getPortCounts() throws TypecheckException {
        // With the status port disabled, only the tuple output port 0 remains.
        return new PortCounts(1, enableStatusPort ? 2 : 1);
    }

    @Override
    public void typecheck() throws TypecheckException {
        requireInputPortCount(1);
        Schema inputSchema = getInputSchema(XML_INPUT_PORT_NUMBER);
        // Runs first, so a missing or non-string XML field is reported before any output schema
        // problem.
        xmlInputField = findXMLInputField(inputSchema);
        if (outputSchema == null) {
            throw new PropertyTypecheckException(XML2TupleBeanInfo.OUTPUT_SCHEMA_PROPERTY_NAME, "An XML output schema is needed");
        }
        XMLTupleConverter.validateSchema(outputSchema, XML2TupleBeanInfo.OUTPUT_SCHEMA_PROPERTY_NAME, this);
        if (AdapterUtil.hasFieldsOfType(outputSchema, true, DataType.TIMESTAMP)) {
            try {
                // The format is built only to test the pattern; an invalid pattern throws
                // IllegalArgumentException, a RuntimeException.
                new SimpleDateFormat(dateTimeFormat);
            } catch (RuntimeException e) {
                throw new PropertyTypecheckException(XML2TupleBeanInfo.DATE_TIME_FORMAT_PROPERTY_NAME,
                        String.format("Invalid Date/Time Format: '%s'", dateTimeFormat));
            }
        }
        // Compiling here reports bad expressions and mappings at typecheck; init recompiles
        // against the runtime schema.
        compileXPaths(outputSchema);
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        if (passThroughFields) {
            fields.addAll(Arrays.asList(inputSchema.getFields()));
        }
        for (Schema.Field f : outputSchema.getFields()) {
            // With pass-through, the output tuple would hold a name twice. For example, input
            // {doc, id} and output {id} is rejected.
            if (passThroughFields && inputSchema.hasField(f.getName())) {
                throw new PropertyTypecheckException(XML2TupleBeanInfo.OUTPUT_SCHEMA_PROPERTY_NAME, String.format(
                        "Output field '%s' is also an input field, which pass-through copies", f.getName()));
            }
            fields.add(f);
        }
        // For example, input {doc, batch} with pass-through and output {product} gives {doc,
        // batch, product}; without pass-through it gives just {product}.
        setOutputSchema(TUPLE_OUTPUT_PORT_NUMBER, new Schema(null, fields));
        if (!Util.isEmpty(xsltFilename)) {
            try {
                // Only checks that the resource resolves; init compiles the stylesheet.
                getResourceFile(xsltFilename.trim());
            } catch (Exception e) {
                throw new PropertyTypecheckException(XML2TupleBeanInfo.XSLT_FILENAME_PROPERTY_NAME, e.getMessage());
            }
        }
        if (enableStatusPort) {
            // The logger is still unset here; init creates it and hands it to the port through
            // setLogger.
            statusPort = new StatusPort(STATUS_OUTPUT_PORT_NUMBER, this, logger, inputSchema);
            setOutputSchema(STATUS_OUTPUT_PORT_NUMBER, statusPort.getSchema());
        }
    }

    /**
     * The XML Field with pass-through, else the XML Field or the only field of the input schema; a string field.
     */
    private Schema.Field findXMLInputField(Schema inputSchema) throws TypecheckException {
        // With xmlField "" and input {doc}, doc is chosen. The same schema with pass-through, or a
        // two-field schema, leaves field null and fails. A named field is always used when
        // present, with or without pass-through.
        Schema.Field field = null;
        if (!Util.isEmpty(xmlField) && inputSchema.hasField(xmlField)) {
            field = inputSchema.getField(inputSchema.getFieldIndex(xmlField));
        } else if (!passThroughFields && Util.isEmpty(xmlField) && inputSchema.getFieldCount() == 1) {
            field = inputSchema.getField(0);
        }
        if (field == null || field.getDataType() != DataType.STRING) {
            throw new PropertyTypecheckException(XML2TupleBeanInfo.XML_FIELD_PROPERTY_NAME, String.format(
                    "The XML Field must name a field of type %s in the input schema", DataType.STRING.getName()));
        }
        return field;
    }

    private void compileXPaths(Schema schema) throws TypecheckException {
        // Cleared first because both typecheck and init call this, so the lists never hold stale
        // or doubled entries.
        xpaths.clear();
        xpathFields.clear();
        if (xpathExpressions == null) {
            return;
        }
        XPath xpath = XPathFactory.newInstance().newXPath();
        // One namespace context, built from xpathNamespaces at this moment, serves every
        // expression in the table.
        xpath.setNamespaceContext(namespaceContext());
        for (String[] row : xpathExpressions) {
            if (row == null || row.length < 2 || Util.isEmpty(row[0])) {
                continue;
            }
            // The mapped name must be a top-level field, so the lookup two steps later cannot
            // miss.
            if (Util.isEmpty(row[1]) || !schema.hasField(row[1])) {
                throw new PropertyTypecheckException(XML2TupleBeanInfo.XPATH_EXPRESSIONS_PROPERTY_NAME,
                        String.format("XPath '%s' is mapped to '%s', which is no top-level field of the output schema", row[0], row[1]));
            }
            try {
                xpaths.add(xpath.compile(row[0]));
            } catch (XPathExpressionException e) {
                throw new PropertyTypecheckException(XML2TupleBeanInfo.XPATH_EXPRESSIONS_PROPERTY_NAME,
                        String.format("Invalid XPath '%s': %s", row[0], e.getMessage()));
            }
            xpathFields.add(schema.getField(schema.getFieldIndex(row[1])));
        }
    }

    private NamespaceContext namespaceContext() {
        // Rows missing a prefix or URI are skipped; for a prefix given twice, the later row wins.
        final Map<String, String> uris = new HashMap<String, String>();
        if (xpathNamespaces != null) {
            for (String[] row : xpathNamespaces) {
                if (row != null && row.length >= 2 && row[0] != null && row[1] != null) {
                    uris.put(row[0], row[1]);
                }
            }
        }
        return new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                String uri = uris.get(prefix);
                // An unknown prefix maps to the empty URI, meaning no namespace.
                return uri == null ? "" : uri;
            }

            public String getPrefix(String namespaceURI) {
                for (Map.Entry<String, String> e : uris.entrySet()) {
                    // Returns the first prefix in hash-map order, so with two prefixes for one URI
                    // the choice is not fixed.
                    if (e.getValue().equals(namespaceURI)) {
                        return e.getKey();
                    }
                }
                return null;
            }

            public Iterator<String> getPrefixes(String namespaceURI) {
                List<String> prefixes = new ArrayList<String>();
                for (Map.Entry<String, String> e : uris.entrySet()) {
                    if (e.getValue().equals(namespaceURI)) {
                        prefixes.add(e.getKey());
                    }
                }
                return prefixes.iterator();
            }
        };
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        // The logger exists only from here on; the log level comes from the logLevel property.
        logger = AdapterUtil.getLogger(this, getLogLevel());
        if (statusPort != null) {
            statusPort.setLogger(logger);
        }
        // One converter holds all conversion settings and serves both the whole-document path and
        // fillField.
        converter = new XMLTupleConverter(logger, dateTimeFormat, assumeLocalTimeZone, includeNullListValues,
                nullListValueRepresentation, useNamespaces, namespaceFieldSeparator, fieldNameReplacements,
                elementValueFieldName, attributeValuesSupported, attributeValuesFieldName);
        // New tuples are created from the runtime schema, which may be a different object from the
        // typecheck one.
        tupleOutputSchema = getRuntimeOutputSchema(TUPLE_OUTPUT_PORT_NUMBER);
        xmlInputField = getRuntimeInputSchema(XML_INPUT_PORT_NUMBER).getField(xmlInputField.getName());
        // Recompiling makes xpathFields hold fields of the runtime schema that output tuples are
        // built from.
        compileXPaths(tupleOutputSchema);
        if (!Util.isEmpty(xsltFilename)) {
            try (InputStream stream = getResourceContents(xsltFilename.trim())) {
                // The stylesheet is compiled once into Templates; processTuple makes a new
                // Transformer from it for each tuple.
                template = TransformerFactory.newInstance().newTemplates(new StreamSource(stream));
            } catch (Exception e) {
                throw new StreamBaseException(String.format("Error initializing %s: XSLT file '%s': %s", OPERATOR_NAME,
                        xsltFilename, e.getMessage()), e);
            }
        }
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        try {
            String xml = tuple.getString(xmlInputField);
            if (xml == null) {
                // Thrown so a null XML value takes the same report path as a parse error.
                throw new StreamBaseException("The XML field is null");
            }
            if (template != null) {
                StringWriter out = new StringWriter();
                template.newTransformer().transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
                // The transform result replaces the input text for both the converter path and the
                // XPath path.
                xml = out.toString();
            }
            Tuple output = tupleOutputSchema.createTuple();
            if (passThroughFields) {
                // Copied by name; typecheck placed every input field in the output schema and
                // barred name clashes.
                for (Schema.Field field : tuple.getSchema().getFields()) {
                    output.setField(field.getName(), tuple.getField(field));
                }
            }
            if (xpaths.isEmpty()) {
                // Without XPaths, the converter maps the whole document onto the output fields.
                converter.populateTuple(xml, output, this, TUPLE_OUTPUT_PORT_NUMBER);
            } else {
                // A new builder per tuple from the thread's factory; malformed XML throws here and
                // is reported.
                Document doc = documentBuilderFactory.get().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
                for (int i = 0; i < xpaths.size(); i++) {
                    // Each expression is evaluated as a node set. An expression yielding a number
                    // or string throws, and the whole tuple fails.
                    fillField(output, xpathFields.get(i), (NodeList) xpaths.get(i).evaluate(doc, XPathConstants.NODESET));
                }
            }
            sendOutput(TUPLE_OUTPUT_PORT_NUMBER, output);
        } catch (Throwable t) {
            final String message = String.format("Error converting XML to tuple: %s", t.getMessage());
            if (statusPort != null) {
                statusPort.onStatus(STATUS_TYPE_CONVERT, STATUS_ACTION_FAILED, tuple.toString(true), message, tuple);
            }
            if (logger.isInfoEnabled()) {
                // The stack trace is attached only when debug logging is on.
                logger.info(message, logger.isDebugEnabled() ? t : null);
            }
        }
    }

    /**
     * Sets the field from the nodes an XPath selected: a list field gets one element per node, any other field
     * the first node.
     */
    private void fillField(Tuple output, Schema.Field field, NodeList nodes) throws StreamBaseException {
        // The converter for the field is chosen by its complete data type, so list element types
        // select their own handling.
        XPathFieldConverter fieldConverter = XPathFieldConverter.xPathFieldConverters.get(field.getCompleteDataType());
        // A list field gets one element per node. Three selected nodes give a three-element list;
        // no nodes give an empty list, not null.
        if (field.getDataType() == DataType.LIST) {
            ArrayList<Object> values = new ArrayList<Object>();
            for (int i = 0; i < nodes.getLength(); i++) {
                fieldConverter.toField(this, converter, nodes.item(i), field, field.getName(), values, true, output,
                        dateTimeFormat, includeNullListValues);
            }
            output.setList(field, values);
        } else if (nodes.getLength() > 0) {
            fieldConverter.toField(this, converter, nodes.item(0), field, field.getName(), null, false, output,
                    dateTimeFormat, includeNullListValues);
        }
    }

    public String getXsltFilename() {
        return xsltFilename;
    }

    public void setXsltFilename(String xsltFilename) {
        this.xsltFilename = xsltFilename;
    }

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

    public boolean shouldEnableAttributeValuesFieldName() {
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

    public boolean isUseNamespaces() {
        return useNamespaces;
    }

    public void setUseNamespaces(boolean useNamespaces) {
        this.useNamespaces = useNamespaces;
    }

    public String getNamespaceFieldSeparator() {
        return namespaceFieldSeparator;
    }

    public void setNamespaceFieldSeparator(String namespaceFieldSeparator) {
        this.namespaceFieldSeparator = namespaceFieldSeparator;
    }

    public boolean shouldEnableNamespaceFieldSeparator() {
        return useNamespaces;
    }

    public boolean isPassThroughFields() {
        return passThroughFields;
    }

    public void setPassThroughFields(boolean passThroughFields) {
        this.passThroughFields = passThroughFields;
    }

    /**
     * Changing this changes the output port count reported by getPortCounts.
     */
    public boolean getEnableStatusPort() {
        return enableStatusPort;
    }

    public void setEnableStatusPort(boolean enableStatusPort) {
        this.enableStatusPort = enableStatusPort;
    }

    public String getXMLField() {
        return xmlField;
    }

    public void setXMLField(String xmlField) {
        this.xmlField = xmlField;
    }

    public String[][] getFieldNameReplacements() {
        return fieldNameReplacements;
    }

    public void setFieldNameReplacements(String[][] fieldNameReplacements) {
        this.fieldNameReplacements = fieldNameReplacements;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public String[][] getXpathExpressions() {
        return xpathExpressions;
    }

    public void setXpathExpressions(String[][] xpathExpressions) {
        this.xpathExpressions = xpathExpressions;
    }

    public String[][] getXpathNamespaces() {
        return xpathNamespaces;
    }

    public void setXpathNamespaces(String[][] xpathNamespaces) {
        this.xpathNamespaces = xpathNamespaces;
    }

    public Schema getOutputSchema() {
        return outputSchema;
    }

    public void setOutputSchema(Schema outputSchema) {
        this.outputSchema = outputSchema;
    }
}
