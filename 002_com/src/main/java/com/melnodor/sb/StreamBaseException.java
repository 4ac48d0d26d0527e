/*
 * A checked exception that carries, besides message and cause, an optional code, type, source
 * location and an ordered map of string parameters; setCode and setParam return this for chaining.
 * toXml writes these values and the cause chain as an XML element. fromXml reads such an element
 * back into a plain StreamBaseException, restoring message, code, type, parameters and cause but
 * not the location or the concrete class.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class of the checked exceptions of the client and operator API. Besides a message and cause it
 * carries an optional error code (see {@link ExceptionCodes}), an error type, a source location
 * and named parameters (for example the URI of the server that failed).
 */
public class StreamBaseException extends Exception implements LocatedItem {

    private static final long serialVersionUID = 1L;

    private String code;
    private String type;
    private Location location;
    /**
     * A LinkedHashMap, so toXml writes parameters in the order they were first set, and setting a
     * name again replaces its value in place.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public StreamBaseException(String message) {
        super(message);
    }

    public StreamBaseException(Throwable cause) {
        super(cause);
    }

    public StreamBaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public StreamBaseException(LocatedItem item, String message) {
        super(message);
        setLocation(item);
    }

    public StreamBaseException(LocatedItem item, String message, Throwable cause) {
        super(message, cause);
        setLocation(item);
    }

    public StreamBaseException(LocatedItem item, Throwable cause) {
        super(cause);
        setLocation(item);
    }

    public String getCode() {
        return code;
    }

    public StreamBaseException setCode(String code) {
        this.code = code;
        return this;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(LocatedItem item) {
        // Stores only the item's Location, not the item itself; a null item clears any location.
        this.location = item == null ? null : item.getLocation();
    }

    /**
     * Sets the location only if this exception does not have one yet.
     */
    public void maybeSetLocation(LocatedItem item) {
        if (location == null) {
            setLocation(item);
        }
    }

    public String getParam(String name) {
        return params.get(name);
    }

    public StreamBaseException setParam(String name, String value) {
        params.put(name, value);
        return this;
    }

    /**
     * The live map: changes made through it show up in getParam and toXml.
     */
    public Map<String, String> getParams() {
        return params;
    }

    /**
     * Returns the XML form read by {@link #fromXml(Element)}:
     * {@code <exception class=".." code=".." type=".."><message>..</message><param name=".." value=".."/>..</exception>}.
     */
    public String toXml() {
        StringBuilder sb = new StringBuilder("<exception class=\"").append(escape(getClass().getName())).append('"');
        if (code != null) {
            sb.append(" code=\"").append(escape(code)).append('"');
        }
        if (type != null) {
            sb.append(" type=\"").append(escape(type)).append('"');
        }
        sb.append('>');
        // super.getMessage() takes the stored message directly, bypassing any getMessage override
        // in a subclass.
        if (super.getMessage() != null) {
            sb.append("<message>").append(escape(super.getMessage())).append("</message>");
        }
        for (Map.Entry<String, String> e : params.entrySet()) {
            // A null value is written as an empty string, so after fromXml the parameter reads
            // back as "" rather than null.
            sb.append("<param name=\"").append(escape(e.getKey())).append("\" value=\"")
                .append(escape(e.getValue() == null ? "" : e.getValue())).append("\"/>");
        }
        // A StreamBaseException cause is nested recursively with its own code, type and
        // parameters. Any other cause keeps only its toString() text as the message, and fromXml
        // rebuilds it as a StreamBaseException.
        if (getCause() instanceof StreamBaseException) {
            sb.append("<cause>").append(((StreamBaseException) getCause()).toXml()).append("</cause>");
        } else if (getCause() != null) {
            sb.append("<cause><exception><message>").append(escape(getCause().toString()))
                .append("</message></exception></cause>");
        }
        return sb.append("</exception>").toString();
    }

    private static String escape(String s) {
        // & is replaced first so that the entities added after it are not escaped again: a<b&c
        // becomes a&lt;b&amp;c.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Rebuilds an exception sent by the server in the form written by {@link #toXml()}.
     */
    public static StreamBaseException fromXml(Element element) {
        String message = null;
        StreamBaseException cause = null;
        Map<String, String> params = new LinkedHashMap<String, String>();
        NodeList children = element.getChildNodes();
        // Walks only the direct children: text and whitespace nodes between elements are skipped,
        // and a repeated message element overwrites the earlier one.
        for (int i = 0; i < children.getLength(); ++i) {
            Node n = children.item(i);
            if (!(n instanceof Element)) {
                continue;
            }
            Element child = (Element) n;
            if ("message".equals(child.getTagName())) {
                message = child.getTextContent();
            } else if ("param".equals(child.getTagName())) {
                params.put(child.getAttribute("name"), child.getAttribute("value"));
            } else if ("cause".equals(child.getTagName())) {
                // getElementsByTagName searches all descendants in document order, so item 0 is
                // the cause's outermost exception element, and the recursive call reads that
                // element's own cause.
                NodeList inner = child.getElementsByTagName("exception");
                if (inner.getLength() > 0) {
                    cause = fromXml((Element) inner.item(0));
                }
            }
        }
        StreamBaseException ex = new StreamBaseException(message, cause);
        // Checked with hasAttribute because getAttribute gives an empty string for a missing
        // attribute, which would set code to "" instead of leaving it null.
        if (element.hasAttribute("code")) {
            ex.setCode(element.getAttribute("code"));
        }
        if (element.hasAttribute("type")) {
            ex.setType(element.getAttribute("type"));
        }
        ex.params.putAll(params);
        return ex;
    }
}
