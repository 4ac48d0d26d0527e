package com.melnodor.sb.adapter.common;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Converts between tuples and XML text. {@link #buildXML(Tuple, Schema.Field)} writes one field of a tuple as
 * an XML element named like the field: each sub-field becomes a child element (a list field one element per
 * item), the element value field becomes the element's text, and the attribute values field (a list of
 * Name/Value tuples) and the named attribute fields become attributes. {@link #populateTuple(String, Tuple,
 * Operator, int)} is the inverse: the root element fills the top-level field of the same name.
 * Instances may be shared between threads.
 */
public class XMLTupleConverter
{
	private final Logger logger;
	private final String dateTimeFormat;
	private final boolean assumeLocalTimeZone;
	private final boolean includeNullListValues;
	private final String nullListValueRepresentation;
	private final boolean useNamespaces;
	private final String namespaceFieldSeparator;
	/** Pairs of (text, replacement) applied to XML element names before they are matched to field names */
	private final String[][] fieldNameReplacements;
	private final String elementValueFieldName;
	private final boolean attributeValuesSupported;
	private final String attributeValuesFieldName;
	private final Set<String> attributeFieldNames;
	private final String namespaceVariable;
	private final String namespaceURI;

	private final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			SimpleDateFormat f = new SimpleDateFormat(dateTimeFormat);
			f.setTimeZone(assumeLocalTimeZone ? TimeZone.getDefault() : TimeZone.getTimeZone("GMT"));
			return f;
		}
	};

	private final ThreadLocal<DocumentBuilder> documentBuilder = new ThreadLocal<DocumentBuilder>() {
		@Override
		protected DocumentBuilder initialValue() {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				// parse errors are thrown, not also printed
				builder.setErrorHandler(new DefaultHandler());
				return builder;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	};

	private final ThreadLocal<Transformer> transformer = new ThreadLocal<Transformer>() {
		@Override
		protected Transformer initialValue() {
			try {
				Transformer t = TransformerFactory.newInstance().newTransformer();
				t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				return t;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	};

	/**
	 * A converter with no element value or attribute fields, null list values written as "null".
	 */
	public XMLTupleConverter(Logger logger, String dateTimeFormat)
	{
		this(logger, dateTimeFormat, false, true, "null", false, "", null, null, false, null);
	}

	public XMLTupleConverter(Logger logger, String dateTimeFormat, boolean assumeLocalTimeZone,
			boolean includeNullListValues, String nullListValueRepresentation,
			boolean useNamespaces, String namespaceFieldSeparator, String[][] fieldNameReplacements,
			String elementValueFieldName, boolean attributeValuesSupported, String attributeValuesFieldName)
	{
		this(logger, dateTimeFormat, assumeLocalTimeZone, includeNullListValues, nullListValueRepresentation,
				useNamespaces, namespaceFieldSeparator, fieldNameReplacements, elementValueFieldName,
				attributeValuesSupported, attributeValuesFieldName, null, "", "");
	}

	/**
	 * @param attributeFieldNames names of scalar fields written as attributes of their parent element instead of
	 *            child elements; may be null: then, when attribute values are supported and the attribute values
	 *            field name is empty, an attribute read is set on the scalar field of its name that no child
	 *            element fills
	 * @param namespaceVariable prefix of the written element names, may be empty
	 * @param namespaceURI namespace of the written elements; empty for none
	 */
	public XMLTupleConverter(Logger logger, String dateTimeFormat, boolean assumeLocalTimeZone,
			boolean includeNullListValues, String nullListValueRepresentation,
			boolean useNamespaces, String namespaceFieldSeparator, String[][] fieldNameReplacements,
			String elementValueFieldName, boolean attributeValuesSupported, String attributeValuesFieldName,
			Set<String> attributeFieldNames, String namespaceVariable, String namespaceURI)
	{
		this.logger = logger;
		this.dateTimeFormat = dateTimeFormat;
		this.assumeLocalTimeZone = assumeLocalTimeZone;
		this.includeNullListValues = includeNullListValues;
		this.nullListValueRepresentation = nullListValueRepresentation;
		this.useNamespaces = useNamespaces;
		this.namespaceFieldSeparator = namespaceFieldSeparator == null ? "" : namespaceFieldSeparator;
		this.fieldNameReplacements = fieldNameReplacements;
		this.elementValueFieldName = elementValueFieldName;
		this.attributeValuesSupported = attributeValuesSupported;
		this.attributeValuesFieldName = attributeValuesFieldName;
		this.attributeFieldNames = attributeFieldNames;
		this.namespaceVariable = namespaceVariable == null ? "" : namespaceVariable;
		this.namespaceURI = namespaceURI == null ? "" : namespaceURI;
	}

	/**
	 * Checks that every field of the schema, nested ones included, can be written to and read from XML:
	 * function and capture fields cannot, nor lists of lists (their items would not be told apart).
	 *
	 * @throws TypecheckException naming the first field that cannot be converted
	 */
	public static void validateSchema(Schema schema) throws TypecheckException
	{
		validateSchema(schema, "");
	}

	/**
	 * As {@link #validateSchema(Schema)}, reporting the error against the given property of the operator.
	 */
	public static void validateSchema(Schema schema, String propertyName, Operator operator) throws TypecheckException
	{
		try {
			validateSchema(schema);
		} catch (TypecheckException e) {
			throw operator.new PropertyTypecheckException(propertyName, e.getMessage());
		}
	}

	private static void validateSchema(Schema schema, String prefix) throws TypecheckException
	{
		for (Schema.Field field : schema.getFields()) {
			CompleteDataType type = field.getCompleteDataType();
			if (type.getDataType() == DataType.LIST) {
				type = type.getElementType();
				if (type.getDataType() == DataType.LIST) {
					throw new TypecheckException(String.format("Field '%s%s': lists of lists cannot be converted to XML",
							prefix, field.getName()));
				}
			}
			if (type.getDataType() == DataType.FUNCTION || type.getDataType() == DataType.CAPTURE) {
				throw new TypecheckException(String.format("Field '%s%s' of type %s cannot be converted to XML",
						prefix, field.getName(), type.getDataType().getName()));
			}
			if (type.getDataType() == DataType.TUPLE) {
				validateSchema(type.getSchema(), prefix + field.getName() + ".");
			}
		}
	}

	/**
	 * Writes the value of one field of the tuple as an XML document whose root element is named like the field.
	 *
	 * @return the XML text, without an XML declaration
	 */
	public String buildXML(Tuple tuple, Schema.Field field) throws StreamBaseException
	{
		try {
			Document doc = documentBuilder.get().newDocument();
			Element root = createElement(doc, field.getName());
			if (namespaceURI.length() > 0) {
				root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
						namespaceVariable.length() > 0 ? "xmlns:" + namespaceVariable : "xmlns", namespaceURI);
			}
			doc.appendChild(root);
			Object value = tuple.getField(field);
			if (value instanceof Tuple) {
				writeTuple(doc, root, (Tuple) value);
			} else if (value instanceof List<?>) {
				for (Object item : (List<?>) value) {
					writeElement(doc, root, field.getElementType(), field.getName(), item);
				}
			} else if (value != null) {
				root.setTextContent(toText(field.getDataType(), value));
			}
			StringWriter out = new StringWriter();
			transformer.get().transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (StreamBaseException e) {
			throw e;
		} catch (Exception e) {
			throw new StreamBaseException(String.format("Error building XML from field '%s': %s", field.getName(), e.getMessage()), e);
		}
	}

	private void writeTuple(Document doc, Element element, Tuple tuple) throws StreamBaseException
	{
		for (Schema.Field field : tuple.getSchema().getFields()) {
			if (tuple.isNull(field)) {
				continue;
			}
			String name = field.getName();
			DataType type = field.getDataType();
			Object value = tuple.getField(field);
			boolean scalar = type != DataType.TUPLE && type != DataType.LIST;
			if (scalar && name.equals(elementValueFieldName)) {
				element.appendChild(doc.createTextNode(toText(type, value)));
			} else if (attributeValuesSupported && type == DataType.LIST && name.equals(attributeValuesFieldName)) {
				for (Object item : (List<?>) value) {
					Tuple attribute = (Tuple) item;
					if (attribute != null && !attribute.isNull(0)) {
						element.setAttribute(attribute.getString(0), attribute.isNull(1) ? "" : attribute.getString(1));
					}
				}
			} else if (scalar && attributeValuesSupported && attributeFieldNames != null && attributeFieldNames.contains(name)) {
				element.setAttribute(name, toText(type, value));
			} else {
				writeElement(doc, element, field.getCompleteDataType(), name, value);
			}
		}
	}

	private void writeElement(Document doc, Element parent, CompleteDataType type, String name, Object value)
			throws StreamBaseException
	{
		if (type.getDataType() == DataType.LIST) {
			for (Object item : (List<?>) value) {
				writeElement(doc, parent, type.getElementType(), name, item);
			}
			return;
		}
		if (value == null && !includeNullListValues) {
			return;
		}
		Element element = createElement(doc, name);
		parent.appendChild(element);
		if (value == null) {
			element.setTextContent(nullListValueRepresentation);
		} else if (type.getDataType() == DataType.TUPLE) {
			writeTuple(doc, element, (Tuple) value);
		} else {
			element.setTextContent(toText(type.getDataType(), value));
		}
	}

	private Element createElement(Document doc, String name)
	{
		if (namespaceURI.length() == 0) {
			return doc.createElement(name);
		}
		return doc.createElementNS(namespaceURI, namespaceVariable.length() > 0 ? namespaceVariable + ":" + name : name);
	}

	private String toText(DataType type, Object value)
	{
		if (type == DataType.TIMESTAMP) {
			return Util.isEmpty(dateTimeFormat) ? value.toString() : dateFormat.get().format(((Timestamp) value).toDate());
		}
		if (type == DataType.BLOB) {
			return new String(((ByteArrayView) value).copyBytes());
		}
		return String.valueOf(value);
	}

	/**
	 * Parses the XML text and sets the top-level field of the tuple named like the root element (after the
	 * namespace and field name replacement rules) from it. Elements and attributes that match no field are
	 * skipped; fields that match nothing stay as they were.
	 *
	 * @param operator the operator the tuple is for, named in errors
	 * @param port the output port the tuple is for, named in errors
	 * @throws StreamBaseException when the XML does not parse, no field matches the root element, or a value
	 *             does not convert to its field's type
	 */
	public void populateTuple(String xml, Tuple tuple, Operator operator, int port) throws StreamBaseException
	{
		Element root;
		try {
			root = documentBuilder.get().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			throw new StreamBaseException(String.format("%s: invalid XML for output port %d: %s",
					operator.getName(), port, e.getMessage()), e);
		}
		String name = fieldName(root);
		if (!tuple.getSchema().hasField(name)) {
			throw new StreamBaseException(String.format("%s: the schema of output port %d has no field '%s' for the XML root element",
					operator.getName(), port, name));
		}
		List<Element> elements = new ArrayList<Element>();
		elements.add(root);
		setField(tuple, tuple.getSchema().getField(name), elements);
	}

	private void setField(Tuple tuple, Schema.Field field, List<Element> elements) throws StreamBaseException
	{
		if (field.getDataType() == DataType.LIST) {
			List<Object> values = new ArrayList<Object>();
			for (Element element : elements) {
				Object value = readValue(element, field.getElementType(), true);
				if (value != null || includeNullListValues) {
					values.add(value);
				}
			}
			tuple.setField(field, values);
		} else {
			tuple.setField(field, readValue(elements.get(0), field.getCompleteDataType(), false));
		}
	}

	private Object readValue(Element element, CompleteDataType type, boolean listItem) throws StreamBaseException
	{
		if (type.getDataType() == DataType.TUPLE) {
			return readTuple(element, type.getSchema());
		}
		String text = element.getTextContent();
		if (listItem && text.equals(nullListValueRepresentation)) {
			return null;
		}
		return parse(text, type.getDataType(), fieldName(element));
	}

	private Tuple readTuple(Element element, Schema schema) throws StreamBaseException
	{
		Map<String, List<Element>> children = new LinkedHashMap<String, List<Element>>();
		StringBuilder text = new StringBuilder();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				String name = fieldName((Element) n);
				if (!children.containsKey(name)) {
					children.put(name, new ArrayList<Element>());
				}
				children.get(name).add((Element) n);
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(n.getNodeValue());
			}
		}
		Tuple tuple = schema.createTuple();
		for (Schema.Field field : schema.getFields()) {
			String name = field.getName();
			if (name.equals(elementValueFieldName)) {
				String value = text.toString();
				// whitespace between child elements is no element value
				if (value.trim().length() > 0 || children.isEmpty()) {
					tuple.setField(field, parse(value, field.getDataType(), name));
				}
			} else if (attributeValuesSupported && name.equals(attributeValuesFieldName) && field.getDataType() == DataType.LIST) {
				List<Tuple> attributes = new ArrayList<Tuple>();
				NamedNodeMap map = element.getAttributes();
				for (int i = 0; i < map.getLength(); i++) {
					Attr attr = (Attr) map.item(i);
					if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI())) {
						continue;
					}
					Tuple attribute = field.getElementType().getSchema().createTuple();
					attribute.setString(0, attr.getName());
					attribute.setString(1, attr.getValue());
					attributes.add(attribute);
				}
				tuple.setField(field, attributes);
			} else if (attributeValuesSupported && (attributeFieldNames != null ? attributeFieldNames.contains(name)
					: Util.isEmpty(attributeValuesFieldName) && field.getDataType() != DataType.TUPLE
							&& field.getDataType() != DataType.LIST && !children.containsKey(name))
					&& element.hasAttribute(name)) {
				// with neither attribute field names nor an attribute values field, an attribute fills the
				// scalar field of its name
				tuple.setField(field, parse(element.getAttribute(name), field.getDataType(), name));
			} else if (children.containsKey(name)) {
				setField(tuple, field, children.remove(name));
			}
		}
		if (logger != null && logger.isDebugEnabled()) {
			for (String name : children.keySet()) {
				logger.debug("XML element '{}' matches no field of schema {}; skipped", name, schema);
			}
		}
		return tuple;
	}

	private Object parse(String text, DataType type, String name) throws StreamBaseException
	{
		if (type == DataType.STRING) {
			return text;
		}
		if (type == DataType.BLOB) {
			return ByteArrayView.makeCopiedView(text.getBytes());
		}
		String value = text.trim();
		if (value.length() == 0) {
			return null;
		}
		try {
			if (type == DataType.BOOL) {
				return Boolean.parseBoolean(value);
			} else if (type == DataType.INT) {
				return Integer.parseInt(value);
			} else if (type == DataType.LONG) {
				return Long.parseLong(value);
			} else if (type == DataType.DOUBLE) {
				return Double.parseDouble(value);
			} else if (type == DataType.TIMESTAMP) {
				return Util.isEmpty(dateTimeFormat) ? Timestamp.fromString(value) : new Timestamp(dateFormat.get().parse(value));
			}
		} catch (Exception e) {
			throw new StreamBaseException(String.format("Cannot convert '%s' of element '%s' to %s: %s",
					value, name, type.getName(), e.getMessage()), e);
		}
		throw new StreamBaseException(String.format("Element '%s': type %s cannot be read from XML", name, type.getName()));
	}

	/**
	 * The field name an element matches: its local name, joined to its prefix when namespaces are used, with
	 * the field name replacements applied.
	 */
	private String fieldName(Element element)
	{
		String name = element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
		if (useNamespaces && element.getPrefix() != null) {
			name = element.getPrefix() + namespaceFieldSeparator + name;
		}
		if (fieldNameReplacements != null) {
			for (String[] replacement : fieldNameReplacements) {
				if (replacement != null && replacement.length >= 2 && !Util.isEmpty(replacement[0])) {
					name = name.replace(replacement[0], replacement[1] == null ? "" : replacement[1]);
				}
			}
		}
		return name;
	}
}
