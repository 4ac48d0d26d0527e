package com.melnodor.sb.util;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.XmlInterpretationException;
import com.melnodor.sb.XmlParsingException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Library of methods to manipulate XML via the default Java DOM API.
 * Suggested import statements when dealing with Xml:
 * <pre>
 * import org.w3c.dom.Document;
 * import org.w3c.dom.Element;
 * ...
 * import com.melnodor.sb.util.Xml;
 * </pre>
 *
 * The attribute flags {@link #REQUIRED}, {@link #NON_EMPTY}, and
 * {@link #NOT_REQUIRED} control how strictly attribute and tag lookups
 * are checked.
 */
public class Xml {

    /**
     * Walks the direct children of an element, yielding only Element nodes and, when a tag is
     * given, only those with exactly that tag name. The cursor always rests on the next match or
     * on null, so hasNext is a plain null check.
     */
    private static class ElementIterator implements Iterator<Element> {

        private Node child;
        private final String tag;

        ElementIterator(Element root) {
            this(root, null);
        }

        ElementIterator(Element root, String tag) {
            child = root == null ? null : root.getFirstChild();
            this.tag = tag;
            // Positions on the first match at once, so hasNext is correct before any call to next.
            skipNonElements();
        }

        /**
         * Skips text, comments and other non-element nodes, and elements with another tag when a
         * filter is set; stops at the first match or the end of the child list.
         */
        private void skipNonElements() {
            while (child != null &&
                (!(child instanceof Element) ||
                 ((tag != null) &&
                  !((Element)child).getTagName().equals(tag)
                ))) {
                child = child.getNextSibling();
            }
        }

        /**
         * The iterator only reads the tree.
         */
        public void remove() {
            throw new UnsupportedOperationException("remove");
        }

        public boolean hasNext() {
            if (child != null) {
                return true;
            }
            return false;
        }

        /**
         * Returns the current match, then moves the cursor to the following one. hasNext must be
         * checked first, as the cursor is dereferenced without a null check.
         */
        public Element next() {
            Element ret = (Element)child;
            child = child.getNextSibling();
            skipNonElements();
            return ret;
        }

    }

    /**
     * One builder per thread, because a DocumentBuilder must not be used by two threads at once;
     * each thread gets its own, built on first use.
     */
    private static ThreadLocal<DocumentBuilder> _builder = new ThreadLocal<DocumentBuilder>() {
        @Override
        protected synchronized DocumentBuilder initialValue() {
            return getDocumentBuilder(); // these can be expensive to create, so cache when possible
        }
    };

    /**
     * Warnings are only logged. Errors and fatal errors are logged with line and column and
     * rethrown, so the parse fails instead of returning a partial document; parse and parseString
     * then wrap the exception.
     */
    private static class MyErrorHandler implements ErrorHandler {

        public void warning(SAXParseException e) throws SAXException {
            Msg.debug(e.toString());
        }

        public void error(SAXParseException e) throws SAXException {
            Msg.debug(Msg.format("{0} at {1}:{2}", e.toString(), e.getLineNumber(), e.getColumnNumber()));
            throw e;
        }

        public void fatalError(SAXParseException e) throws SAXException {
            Msg.debug(Msg.format("{0} at {1}:{2}", e.toString(), e.getLineNumber(), e.getColumnNumber()));
            throw e;
        }
        
    }

    /**
     * Non-validating and not namespace-aware, as the factory defaults are kept apart from the
     * features disabled below.
     */
    private static DocumentBuilder getDocumentBuilder() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // refuse external entities and DTDs so parsing cannot read local files or remote URLs
            disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
            disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
            disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new MyErrorHandler());
            return builder;
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e); // shouldn't happen
        }
    }

    /**
     * A parser that does not know a feature name throws ParserConfigurationException; swallowing
     * it lets the builder still be created, with that feature at the parser's default.
     */
    private static void disableFeature(DocumentBuilderFactory factory, String feature) {
        try {
            factory.setFeature(feature, false);
        } catch (ParserConfigurationException e) {
            // not supported by this parser; keep its default
        }
    }

    /**
     * @return a new Document that is ready to be populated via the
     * {@link org.w3c.dom.Document} interface.
     */
    public static Document newDocument() {
        return _builder.get().newDocument();
    }

    /**
     * Add the named child element to the given parent element, which
     * can be either an Element or a Document.
     * @return the newly created element.
     */
    public static Element addElement(Node parent, String what) {
        // A Document has no owner document of its own, so it must serve as the factory itself.
        Document doc;
        if (parent.getNodeType() == Node.DOCUMENT_NODE) {
            doc = (Document) parent;
        } else {
            doc = parent.getOwnerDocument();
        }
        // The element must be created by the document that will hold it; appending a node created
        // by another document throws a DOMException.
        Element elt = doc.createElement(what);
        parent.appendChild(elt);
        return elt;
    }

    /**
     * Parse a Document from the given stream. This is a
     * non-validating parse. No DTD is used or specified.
     */
    public static Document parse(InputStream stream) throws IOException, StreamBaseException {
        try {
            // SAX errors are wrapped in StreamBaseException; IOException passes through unchanged.
            return _builder.get().parse(stream);
        } catch (SAXException e) {
            throw new StreamBaseException(e);
        }
    }

    /**
     * Parse the XML in the named file. This is a non-validating
     * parse.  No DTD is used or specified.
     */
    public static Document parseFile(String filename) throws IOException, StreamBaseException {
        return parseFile(new File(filename));
    }

    /**
     * Parse the file as XML. This is a non-validating parse.
     * No DTD is used or specified.
     */
    public static Document parseFile(File f) throws IOException, StreamBaseException {
        try (InputStream is = new BufferedInputStream(new FileInputStream(f))) {
            return parse(is);
        }
    }

    /**
     * @return a Doc object containing all Xml in the given string.
     * @throws StreamBaseException wrapping SAXException, if parsing produced an error
     */
    public static Document parseString(CharSequence data) throws StreamBaseException {
        try {
            // Both SAXException and IOException become StreamBaseException, so callers handle one
            // checked type.
            return _builder.get().parse(new InputSource(new StringReader(data.toString())));
        } catch (SAXException e) {
            throw new StreamBaseException(e);
        } catch (IOException e) {
            throw new StreamBaseException(e);
        }
    }

    /**
     * This method work's like {@link #parseString(String)} except that
     * it throws the standard checked {@link SAXException} instead of
     * {@link StreamBaseException}. Useful for interfaces with tight
     * constraints on non-standard exceptions like
     * {@link org.xml.sax.XMLReader#parse(InputSource)}.
     * @param data the XML to parse into a Document
     * @return a Document object containing all Xml in the given string.
     * @throws RuntimeException if parsing produced {@link IOException}
     */
    public static Document parseStringStdException(String data) throws SAXException {
        try {
            // Only IOException is converted; a parse error escapes as SAXException, which is what
            // sets this variant apart.
            return _builder.get().parse(new InputSource(new StringReader(data)));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * If the given element does not have the given tag name, throw an exception.
     */
    public static void expectTag(Element elt, String name) throws XmlInterpretationException {
        // Tag names compare exactly and case-sensitively, including any prefix.
        if (!elt.getTagName().equals(name)) {
            throw new XmlInterpretationException("Expected <"+name+"> but got <"+elt.getTagName()+'>');
        }
    }

    /** If the given element's tag is not one of the given tag names,
     * throw an exception.  */
    public static void expectTag(Element elt, String[] names) throws XmlInterpretationException {
        // Passes on the first matching name; an empty names array always throws.
        for (int i=0; i<names.length; ++i) {
            if (elt.getTagName().equals(names[i])) {
                // OK
                return;
            }
        }
        // Bad
        throw new XmlInterpretationException("Expected <"+Arrays.asList(names)+
                                             "> but got <"+elt.getTagName()+'>');
    }

    /**
     * Find the only tag inside the given element. If there are non-tags,
     * they are ignored. If there are multiple tags or no tags, throw an
     * exception.
     */
    public static Element onlyTag(Element parent) throws XmlInterpretationException {
        // Only Element children count; text, whitespace and comments between them are ignored. A
        // second element throws at once without scanning further.
        Element ret = null;
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                if (ret != null) {
                    throw new XmlInterpretationException("Expect only one tag inside <"+parent.getTagName()+'>');
                }
                ret = (Element)node;
            }
        }
        if (ret == null) {
            throw new XmlInterpretationException("Empty <"+parent.getTagName()+'>');
        }
        return ret;
    }

    /**
     * An opaque marker type; the only instances are the flag constants
     * defined in this class.
     */
    public static class Flag {
        /**
         * The private constructor keeps the three constants the only flags, so callers compare
         * them by identity.
         */
        private Flag() {
        }
    }

    /** A value indicating that a requested value is not required for
     * a particular method that uses the a formation out of XML.  This
     * value is appropriate for attributes whose values do not have to
     * be specifically set in the XML data.  In general, you will want
     * to fill in your own default value for NOT_REQUIRED
     * attributes.  */
    public static final Flag NOT_REQUIRED = new Flag();

    /** A value indicating that a requested value <i> must</i> be
     * obtained.  An exception will be thrown if the value is missing. */
    public static final Flag REQUIRED = new Flag();

    /**
     * A value indicating that the attribute value must be present
     * and must not be a blank string.
     */
    public static final Flag NON_EMPTY = new Flag();

    /**
     * @return the requested attribute of an element, or "" if it is not set.
     * @param req see the {@link #REQUIRED} and {@link #NOT_REQUIRED}
     * documentation for more information
     * @throws XmlParsingException if the attribute is required and
     * is not found.
     */
    public static String attribute(Element parent, String name, Flag req) throws XmlParsingException {
        // getAttributeNode tells a missing attribute (null) apart from one present but empty,
        // which REQUIRED and NON_EMPTY treat differently. Example: for a="" REQUIRED passes and
        // returns "", while NON_EMPTY throws.
        Attr attr = parent.getAttributeNode(name);
        String value = attr != null ? attr.getValue() : null;
        // Any flag other than REQUIRED and NON_EMPTY, including null, behaves as NOT_REQUIRED and
        // never throws.
        if ((req == REQUIRED && value == null) ||
             (req == NON_EMPTY && (value == null || value.length() == 0))) {
            throw new XmlParsingException('<'+parent.getTagName()+"> lacks required attribute \""+name+'"');
        }
        // an attribute of "" is equivalent to a Java null attribute.
        return value == null ? "" : value;
    }

    /**
     * As {@link #attribute(Element, String, Flag)}, with the location of the element.
     */
    public static LocatedString attributeLoc(Element parent, String name, Flag req) throws XmlParsingException {
        return LocatedString.wrap(attribute(parent, name, req), XmlLocation.forNode(parent));
    }

    /**
     * As {@link #attribute(Element, String)}, with the location of the element.
     */
    public static LocatedString attributeLoc(Element parent, String name) throws XmlParsingException {
        return attributeLoc(parent, name, NOT_REQUIRED);
    }

    /**
     * Similar to the three-argument attribute method, but will simply
     * return null if the attribute doesn't exist.
     * @return the requested attribute of an element, or null if it is not set.
     */
    public static String attributeOrNull(Element parent, String name) {
        // hasAttribute is needed because getAttribute returns "" for a missing attribute, which
        // cannot be told apart from an empty value.
        return parent.hasAttribute(name) ? parent.getAttribute(name) : null;
    }

    /**
     * Get the requested attribute of an element. If it is not set, return "".
     * @see #attributeOrNull
     */
    public static String attribute(Element parent, String name)
        throws XmlParsingException
    {
        return attribute(parent, name, NOT_REQUIRED);
    }

    /**
     * Get the integer-valued attribute of an element. If it is not set,
     * throw an exception.
     * @throws XmlParsingException if the attribute is not found.
     * @throws XmlInterpretationException if the integer value is not well-formed.
     */
    public static int intAttribute(Element parent, String name)
        throws XmlParsingException, XmlInterpretationException
    {
        // NON_EMPTY makes an empty attribute fail as missing rather than as a malformed number.
        return asInt(attribute(parent, name, NON_EMPTY));
    }

    /** @param val the String reprentantion of an Integer object.
     * @return the numeric value
     * @throws XmlInterpretationException if the integer value is not well-formed.
    */
    public static int asInt(String val) throws XmlInterpretationException {
        try {
            // Accepts an optional sign and decimal digits only; surrounding whitespace, a value
            // outside int range, or null all throw here.
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            throw new XmlInterpretationException(e);
        }
    }

    /**
     * Get the requested attribute of an element. If it is not set or empty,
     * return defaultValue.
     */
    public static String attribute(Element parent, String name, String defaultValue)
        throws XmlParsingException
    {
        String result = attribute(parent, name, NOT_REQUIRED);
        return Util.isEmpty(result) ? defaultValue : result;
    }

    /**
     * Get a Map containing the named attribute values from the given element.
     * The keys will derive directly from the validAttributes array.
     * The values are the corresponding attribute values. If no attribute
     * value is provided, and the specified attribute is required, an
     * exception is thrown.
     * @param validAttributes the names of the allowed attributes
     * @param flags flags[i] tells whether validAttributes[i] is required
     * @return the mapping from names to values
     * @throws StreamBaseException if the element has an attribute not in
     *         validAttributes, or a required validAttributes[i] is not found
     */
    public static Map<String, String> attributes(Element parent, String[] validAttributes, Flag[]
                                                 flags)
        throws StreamBaseException
    {
        // The two arrays are parallel; a length mismatch is a programming error and throws
        // unchecked rather than StreamBaseException.
        if (validAttributes.length != flags.length) {
            throw new IllegalArgumentException(Msg.format("names arrays ({0}) "
                                                          + "and flags array ({1})"
                                                          + "must be the same size",
                                                          validAttributes.length,
                                                          flags.length));
        }
        // Every valid name is preloaded with null, so the key set doubles as the list of allowed
        // names, and a listed name absent from the element still appears in the result, mapped to
        // null.
        Map<String, String> ret = new HashMap<String, String>(validAttributes.length);
        for (String n: validAttributes) {
            ret.put(n, null);
        }
        NamedNodeMap attributes = parent.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr a = (Attr) attributes.item(i);
            // Any attribute not listed fails the whole call, including xmlns declarations, which
            // the DOM reports as attributes. Names compare by node name, so a prefixed attribute
            // must be listed with its prefix.
            if (!ret.containsKey(a.getNodeName())) {
              throw new StreamBaseException(
                                            Msg.format("Found invalid attribute: {0}, expected attributes: {1}",
                                                       a.getNodeName(), Arrays.asList(validAttributes)));
            }
            ret.put(a.getNodeName(), a.getNodeValue());
        }
        // Checked only after every attribute is read, so an unknown attribute is reported before a
        // missing required one. NOT_REQUIRED entries may stay null in the returned map.
        for (int i = 0; i < flags.length; i++) {
            Flag f = flags[i];
            if (f != NOT_REQUIRED) {
                String value = ret.get(validAttributes[i]);
                if (f == REQUIRED && value == null
                    || f == NON_EMPTY && Util.isEmpty(value)) {
                    throw new StreamBaseException('<'+parent.getTagName()+"> lacks required attribute \""+validAttributes[i]+'"');
                }
            }
        }
        return ret;
    }

    /**
     * @throws java.io.IOException only if an IOException occurs in
     * the {@link Transformer#transform(javax.xml.transform.Source, javax.xml.transform.Result)} call.
     */
    public static void serialize(Node doc, Writer writer) throws IOException {
        serialize(doc, writer, false);
    }

    // IBM JVMs use a different attribute name for the indent amount
    private static final String INDENT_ATTRIBUTE = JVMInfo.IS_IBM_JVM ?
        "http://www.ibm.com/xmlns/prod/xltxe-j/indent-number" : "indent-number";

    /**
     * @param omit_xml_decl true if the XML declaration should be omitted in the output
     * @throws java.io.IOException only if an IOException occurs in
     * the {@link Transformer#transform(javax.xml.transform.Source, javax.xml.transform.Result)} call.
     */
    public static void serialize(Node doc, Writer writer, boolean omit_xml_decl)
        throws IOException
    {
        try {
            DOMSource ds = new DOMSource(doc);
            StreamResult sr = new StreamResult(writer);
            // A fresh factory and transformer per call; unlike the builders they are not cached,
            // so concurrent calls share nothing.
            TransformerFactory factory = TransformerFactory.newInstance();
            // A factory that rejects the attribute throws IllegalArgumentException; indentation
            // then depends on the output properties set below.
            try{
                // proprietary attribute, not supported by every transformer factory
                factory.setAttribute(INDENT_ATTRIBUTE, 4);
            } catch( IllegalArgumentException e ){
                // unsupported here; it doesn't matter
            }
            Transformer t = factory.newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omit_xml_decl ? "yes" : "no");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            // Output goes to the caller's writer, which is neither flushed nor closed here;
            // transformation errors become unchecked.
            t.transform(ds, sr);
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Return a String representation of the given Node.
     */
    public static String serialize(Node doc) {
        return serialize(doc, false);
    }

    /**
     * Return a String representation of the given Node.
     * @param omit_xml_decl true if the XML declaration should be omitted in the output
     */
    public static String serialize(Node doc, boolean omit_xml_decl) {
        // StringWriter never throws IOException, so the catch below only satisfies the compiler.
        StringWriter sw = new StringWriter();
        try {
            serialize(doc, sw, omit_xml_decl);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return sw.toString();
    }

    /*
     * Processes the children of the specified element believed to contain
     * text and returns that text as a string.
     */
    public static String getText(Element valueElt) {
        StringBuilder out = new StringBuilder();
        // Only direct children are read; text inside nested child elements is not included.
        // Adjacent pieces join in document order, so "a" followed by a CDATA "b" gives "ab".
        for (Node n = valueElt.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Ensure when the XML has TEXT NODES (CDATA) they are loaded properly
            if (n instanceof Text) {
                out.append(n.getNodeValue());
            }
        }
        return out.toString();
    }

    /**
     * One string per direct child with the given tag, in document order; a child without text
     * gives "", and an absent tag gives an empty list.
     */
    public static List<String> getAllTextValues(Element parent, String elementName) {
        ArrayList<String> values = new ArrayList<String>();
        List<Element> elements = findAllElements(parent, elementName);
        Iterator<Element> iter = elements.iterator();
        while (iter.hasNext()) {
            values.add(getText(iter.next()));
        }
        return values;
    }

    /**
     * @return all child elements of a parent element whose tag name is elementName
     */
    public static List<Element> findAllElements(Element parent, String elementName) {
        // Only direct children are searched, not deeper descendants; the tag match is exact.
        ArrayList<Element> results = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element elt = (Element)n;
                if (elt.getTagName().equals(elementName)) {
                    results.add(elt);
                }
            }
        }
        return results;
    }

    /**
     * Escape characters so that an XML processor can roundtrip them
     * in a CDATA section.
     * @see <a href="http://www.w3.org/TR/REC-xml/#sec-predefined-ent">XML Built-In Entities</a>
     */
    public static String xmlEscape(String in) {
        // Null in gives null out rather than throwing.
        if (in == null) {
            return null;
        }

        int length = in.length();
        // Capacity equals the input length; escaped characters grow the output, for example "a<b"
        // becomes "a&lt;b", 3 chars to 6.
        StringBuilder out = new StringBuilder(length); //a conservative allocation size...

        for( int i = 0; i < length; i++){
            char ch = in.charAt(i);
            // All five special characters are replaced, quotes included, so the result fits in
            // text and in either kind of quoted attribute. Each '&' becomes "&amp;", so escaping
            // twice turns "<" into "&amp;lt;".
            switch(ch){
              // 0010 0010 double quote 	Use numeric character reference
                case '"': out.append("&quot;");
                break;
              // 0010 0111 apostrophe (apostrophe-quote, APL quote) 	Use numeric character reference
                case '\'': out.append("&apos;");
                break;

              // 0011 1100 less-than sign 	Must, unless it appears in its literal form
                case '<': out.append("&lt;");
                break;
              
              // 0011 1110 greater-than sign 	Necessary when used in the string ]]> which does not represent the end of a CDATA section
                case '>': out.append("&gt;");
                break;

              // 0010 0110 ampersand 	Must
                case '&': out.append("&amp;");
                break;

                default:
                    out.append(ch);
            }
        }

        return out.toString();
    }

    /**
     * <p>Mimic the effect of {@link #xmlEscape(String)}.</p>
     * <p>This method ignores numeric character references as the escape method does. It also relies on
     * {@link String#replaceAll(String, String)}.</p>
     * <p>Note that mangled input won't necessarily roundtrip back to the same value. For example,
     * passing a string with only "..&amp;lt;.." through escape and then unescape
     * would result in "..&lt;.." because we won't know that it was really double-escaped.</p>
     * @param in The string to unescape
     * @return The unescaped string (encoded as &amp;lt;, etc.)
     */
    public static String xmlUnescape(String in) {
        // The patterns are replaced over the whole string one after another in the order shown;
        // they contain no regex metacharacters, so they match literally. Numeric references such
        // as "&#60;" are left as they are.
        return null == in? null :
            in
            .replaceAll("&quot;","\"")
            .replaceAll("&lt;","<")
            .replaceAll("&gt;",">")
            .replaceAll("&apos;","'")
            .replaceAll("&amp;","&");
    }

    /**
     * Convenience method for getting an iterator of child elements.
     * @param root the element whose children we want
     * @return an Iterator (between the java.util and org.w3c.dom) for node children that are elements
     */
    public static Iterator<Element> elements(Element root) {
        return new ElementIterator(root);
    }

    /**
     * Same as elements(root) but yields only children whose tag equals the given one; a null tag
     * means no filter.
     */
    public static Iterator<Element> elements(Element root, String tag) {
        return new ElementIterator(root, tag);
    }

    /**
     * The child elements of root, for a for-each loop.
     */
    public static Iterable<Element> elementsIter(Element root) {
        return Util.iter(elements(root));
    }

    /**
     * The child elements of root with the given tag, for a for-each loop.
     */
    public static Iterable<Element> elementsIter(Element root, String tag) {
        return Util.iter(elements(root, tag));
    }

    /**
     * @return a deep copy of the node, owned by a new document and not yet attached to it
     */
    public static Node copyNode(Node node) {
        return newDocument().importNode(node, true);
    }

    /**
     * Replaces the element with a comment holding its text, as Studio does with settings that do
     * not apply to a deployed fragment.
     */
    public static void commentedOutbyStudio(Element elt) {
        String text = serialize(elt, true).replace("--", "- -").replace("--", "- -");
        Comment comment = elt.getOwnerDocument().createComment(" Commented out by Studio: " + text + " ");
        elt.getParentNode().replaceChild(comment, elt);
    }

    /**
     * @return whether the stream holds well-formed XML; the stream is read to its end or to the
     *         first error
     */
    public static boolean isXml(InputStream stream) {
        try {
            DocumentBuilder builder = getDocumentBuilder();
            // DefaultHandler rethrows fatal errors and reports nothing.
            builder.setErrorHandler(new DefaultHandler());
            builder.parse(stream);
            return true;
        } catch (SAXException | IOException e) {
            return false;
        }
    }

    /**
     * Prints which DocumentBuilder implementation the default factory selects on this runtime.
     */
    public static void main(String[] args) {
        // A fresh builder rather than this thread's cached one; it has the same class.
        DocumentBuilder db = getDocumentBuilder();
        System.out.println("db.getClass() = "+db.getClass());
    }

    /**
     * Find all child elements with the given tag name. If none are found
     * and req is not NOT_REQUIRED, throw an exception.
     */
    public static List<Element> manyTags(Element parent, String name, Flag req)
        throws StreamBaseException
    {
        List<Element> results = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element elt = (Element)n;
                // Every element child is logged, whether or not it matches.
                Msg.debug("found tag {0}", elt.getTagName());
                if (elt.getTagName().equals(name)) {
                    results.add(elt);
                }
            }
        }
        // Any flag other than NOT_REQUIRED makes an empty result an error. Otherwise an empty list
        // is returned, never null.
        if (req != NOT_REQUIRED && results.size() == 0) {
          throw new StreamBaseException("Missing <" + name + "> tag inside <" + parent.getTagName() + ">");
        }
        return results;
    }

    /**
     * Find the only tag with the given name inside the given element.
     * If there are non-tags, they are ignored. If there is more than one
     * such tag, or none and req is not NOT_REQUIRED, we throw an exception
     */
    public static Element onlyTag
        (Element parent, String name, Flag req) throws XmlInterpretationException
    {
        // Children with other tags are ignored; only duplicates of the named tag are an error.
        // With NOT_REQUIRED a missing tag returns null, so callers must handle null.
        Element ret = null;
        for (Node node = parent.getFirstChild(); node != null;
             node = node.getNextSibling())
        {
            if (node instanceof Element) {
                Element elt = (Element)node;
                if (elt.getTagName().equals(name)) {

                    // The second matching element throws at once, even when the tag is not
                    // required.
                    if (ret != null) {
                        throw new XmlInterpretationException
                            ("Expect only one <"+name+"> tag inside <"+
                             parent.getTagName()+'>');
                    }
                    ret = (Element)node;
                }
            }
        }
        // REQUIRED and NON_EMPTY both reject a missing tag here.
        if (ret == null && req != NOT_REQUIRED) {
            throw new XmlInterpretationException
                ("Missing <"+name+"> tag inside <"+
                 parent.getTagName()+'>');
        }
        return ret;
    }

    /**
     * Find the only tag with the given name inside the given element.
     * If there are non-tags, they are ignored. If there is more than one
     * such tag or none, we throw an exception
     */
    public static Element onlyTag
        (Element parent, String name) throws XmlInterpretationException
    {
        return onlyTag(parent, name, REQUIRED);
    }


    /**
     * @return a new XPath evaluator
     */
    public static javax.xml.xpath.XPath getXPath() {
        return javax.xml.xpath.XPathFactory.newInstance().newXPath();
    }
}
