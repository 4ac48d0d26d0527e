/*
 * Describes where something sits in XML input: the document's file, the nearest enclosing element
 * with a name attribute, an optional parameter name, UI id and text span. forNode derives one from
 * a DOM node by walking up its ancestors and records the node's XPath. expandToInclude merges two
 * locations, keeping only the fields they agree on. subLocation and refineLocation narrow the text
 * span. Every field except xmlPath is final, and each of these methods builds a new instance
 * rather than changing this one.
 */
package com.melnodor.sb.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class XmlLocation extends Location {

    private final String file;
    private final String uiId;
    private final String containingName;
    private final String paramName;
    private final TextLocation textLoc;
    /** XPath of the node, set by {@link #forNode(Node)}; null otherwise. */
    private String xmlPath;

    public XmlLocation(String file, String uiId, String containingName, String paramName, TextLocation textLoc) {
        this.file = file;
        this.uiId = uiId;
        this.containingName = containingName;
        this.paramName = paramName;
        this.textLoc = textLoc;
    }
    
    public XmlLocation(String file, String uiId, String containingName, String paramName) {
        this(file, uiId, containingName, paramName, null);
    }

    /**
     * Returns the location of a node of a parsed document: the document's file, the nearest enclosing element
     * that has a name attribute and, for a &lt;param&gt; element, the parameter's name.
     */
    public static XmlLocation forNode(Node node) {
        // A Document node has no owner document, so a location made for it has no file.
        String file = node.getOwnerDocument() != null ? node.getOwnerDocument().getDocumentURI() : null;
        String paramName = null;
        Node named = node;
        // For a param element, the search for a named element starts at its parent, so the param's
        // own name becomes paramName rather than containingName.
        if (node instanceof Element && "param".equals(node.getNodeName())) {
            paramName = Xml.attributeOrNull((Element) node, "name");
            named = node.getParentNode();
        }
        // The walk includes the node itself and stops at the first element carrying a name
        // attribute; running past the root leaves named null, so containingName is null.
        while (named != null && !(named instanceof Element && ((Element) named).hasAttribute("name"))) {
            named = named.getParentNode();
        }
        String containingName = named != null ? ((Element) named).getAttribute("name") : null;
        // forNode never knows a UI id or text span, so both stay null here.
        XmlLocation ret = new XmlLocation(file, null, containingName, paramName);
        ret.xmlPath = pathOf(node);
        return ret;
    }

    /**
     * @return the absolute XPath of an element, each step with its position among like-named siblings, such as
     *         /a[1]/b[2]
     */
    private static String pathOf(Node node) {
        StringBuilder path = new StringBuilder();
        // The loop ends at the first ancestor that is not an Element, normally the Document, so
        // the path starts at the root element; a node that is not itself an element, such as an
        // attribute, yields an empty path.
        for (Node n = node; n instanceof Element; n = n.getParentNode()) {
            int pos = 1;
            for (Node sib = n.getPreviousSibling(); sib != null; sib = sib.getPreviousSibling()) {
                // Only earlier siblings with the same tag count, so under <a> with children
                // <b/><c/><b/> the third child gets /a[1]/b[2].
                if (sib instanceof Element && sib.getNodeName().equals(n.getNodeName())) {
                    ++pos;
                }
            }
            // Steps are prepended because the walk runs from the node up to the root.
            path.insert(0, "/" + n.getNodeName() + "[" + pos + "]");
        }
        return path.toString();
    }

    /**
     * @return the XPath of the node this location was made for by {@link #forNode(Node)}, or null
     */
    public String getXmlPath() {
        return xmlPath;
    }

    @Override
    protected Location expandToInclude(Location other) {
        if (!(other instanceof XmlLocation)) {
            throw new RuntimeException("Can only combine locations of the same type");
        }
        XmlLocation o = (XmlLocation) other;
        // Files clash only when both are known and differ; a null file takes the other's.
        if (file != null && o.getFile() != null && !file.equals(o.getFile())) {
            throw new RuntimeException("Can only combine locations in the same file");
        }
        String newFile = file == null ? o.getFile() : file;

        String newUiId = sameStringOrNull(uiId, o.getUiId());
        String newContainingName = sameStringOrNull(containingName, o.getContainingName());
        String newParamName = sameStringOrNull(paramName, o.getParamName());
        // A parameter name means nothing without its element, so it is dropped when the containing
        // names disagree; merging param x in A with param x in B gives both as null.
        if (newContainingName == null) {
            newParamName = null;
        }
        TextLocation newTextLoc = null;
        // The text span is merged only when the parameter survives; otherwise the result has no
        // text position. A location made without a text position (forNode) takes the other's.
        if (newParamName != null) {
            if (textLoc == null || o.textLoc == null) {
                newTextLoc = textLoc == null ? o.textLoc : textLoc;
            } else {
                newTextLoc = textLoc.expandToInclude(o.textLoc);
            }
        }

        return new XmlLocation(newFile, newUiId, newContainingName, newParamName, newTextLoc);
    }

    /**
     * Only equal non-null strings survive, so merging with an unknown value loses the known one.
     */
    private String sameStringOrNull(String a, String b) {
        if (a != null && b != null && a.equals(b)) {
            return a;
        }
        return null;
    }
    
    public String getFile() {
        return file;
    }
    
    public String getUiId() {
        return uiId;
    }

    public String getParamName() {
        return paramName;
    }

    public String getContainingName() {
        return containingName;
    }

    /**
     * @see com.melnodor.sb.util.Location#toHumanReadableString()
     */
    @Override
    public String toHumanReadableString () {
        StringBuffer buf = new StringBuffer();
        if (file != null) {
            buf.append("file ").append(file);
        }
        if (containingName != null) {
            buf.append(" element ").append(containingName);
        }
        if (paramName != null) {
            buf.append(" parameter ").append(paramName);
        }
        if (uiId != null) {
            buf.append(" from UI element ").append(uiId);
        }
        if (textLoc != null) {
            buf.append(" at location ").append(textLoc);
        }
        // Trimming removes the leading space left when file is null; with every field null the
        // result is "".
        return buf.toString().trim();
    }

    public TextLocation getTextLoc() {
        return textLoc;
    }

    @Override
    public XmlLocation subLocation(int start, int end) {
        TextLocation newTextLoc = null;
        if (getTextLoc() != null) {
            TextLocation textLoc = getTextLoc();
            // Both offsets are added to the starting column and the line numbers are kept; column
            // 10 with start 2 and end 5 gives columns 12 to 15.
            int col = textLoc.getColumn();
            newTextLoc = new TextLocation(getFile(),
                                          textLoc.getLine(), col + start, 
                                          textLoc.getEndLine(), col + end);
        } else {
            newTextLoc = new TextLocation(getFile(), 0, start, 0, end);
        }
        return new XmlLocation(getFile(), getUiId(), getContainingName(), getParamName(), newTextLoc);
    }

    /**
     * The inner location is taken as a place within this location's text.
     */
    @Override
    public XmlLocation refineLocation(TextLocation inner) {
        // With no existing span, inner is used unchanged.
        return new XmlLocation(getFile(), getUiId(), getContainingName(), getParamName(),
                               textLoc == null ? inner : textLoc.refineLocation(inner));
    }

    @Override
    public XmlLocation withLocationReference(Location reference) {
        // The copy leaves this instance untouched, but it does not carry xmlPath, so its
        // getXmlPath returns null.
        XmlLocation ret = new XmlLocation(getFile(), getUiId(), getContainingName(), getParamName(), textLoc);
        ret.refersTo = reference;
        return ret;
    }
}
