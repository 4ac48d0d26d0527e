/*
 * Base for audit records that pair an enum kind with a source location and a message, plus static
 * helpers that read which audit kinds an application has suppressed. The helpers take raw text or
 * a stream and parse it into a document. They step from a modify root down to its add element,
 * then collect the name attribute of each suppress-warning element under annotations into an
 * EnumSet of the given enum class. Records compare equal by kind, location and message.
 */
package com.melnodor.sb.util;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.XmlParsingException;
import com.melnodor.sb.runtime.App;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.EnumSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

abstract class Audit<T extends Enum<T>> implements LocatedItem {
    private final Location m_location;
    private final String m_message;
    private final T m_kind;
    
    
    /**
     * Unknown names are skipped rather than failing, since a null result from extractEnum is
     * ignored; repeated names collapse into one entry of the EnumSet.
     */
    public static <T extends Enum<T>> EnumSet<T> suppressedAuditsFromXML(Class<T> klass, Element parent) {
        final EnumSet<T> found = EnumSet.noneOf(klass);
        for (Element el : Xml.findAllElements(parent, "suppress-warning")) {
            try {
                T wk = Util.<T>extractEnum(klass, Xml.attribute(el, "name"));
                if (wk != null) {
                    found.add(wk);
                }
            } catch (XmlParsingException e) {
                // should not have been thrown since attribute was not required
                throw new RuntimeException("Xml.attribute should not have thrown for NOT_REQUIRED request", e);
            }
        }
        return found;
    }
    
    /**
     * The stream is closed in the finally block whether parsing succeeds or throws, so the caller
     * hands over ownership of it.
     */
    public static <T extends Enum<T>> EnumSet<T> suppressedAuditsFromApplicationContents (Class<T> klass, InputStream is) throws IOException, StreamBaseException {
        try
        {
            Document doc = Xml.parse(is);
            return extractSuppressedAuditsFromDoc(klass, doc);
        } finally {
            Util.close(is);
        }
    }
    
    /**
     * Text that App.isXML rejects yields an empty set instead of an error.
     */
    public static <T extends Enum<T>> EnumSet<T> suppressedAuditsFromAppText(Class<T> klass, CharSequence appText) throws StreamBaseException {
        if (App.isXML(appText)) {
            Document doc = Xml.parseString(appText);
            return extractSuppressedAuditsFromDoc(klass, doc);
        } else {
            return EnumSet.noneOf(klass);
        }
    }
    
     private static <T extends Enum<T>> EnumSet<T> extractSuppressedAuditsFromDoc(Class<T> klass, Document doc) throws StreamBaseException {
         Element root = doc.getDocumentElement();
         Xml.expectTag(root, new String[]{"modify", "application"});
         if ("modify".equals(root.getTagName())) {
             // In a modify document the search continues under its add element instead of the
             // root.
             root = Xml.onlyTag(root, "add");
         }
         // Missing annotations means nothing is suppressed, so an empty set is returned.
         Element annotations = Xml.onlyTag(root, "annotations", Xml.NOT_REQUIRED);
         if (annotations != null) {
             return suppressedAuditsFromXML(klass, annotations);
         } else {
             return EnumSet.noneOf(klass);
         }
     }

    
    Audit(T kind, LocatedItem loc, CharSequence message) {
        assert message != null;
        this.m_kind = kind;
        // The location is read once here, so later changes to loc are not seen by this audit.
        m_location = loc.getLocation();
        m_message = message.toString();
    }
    
    public T getKind() {
        return m_kind;
    }
    
    public String getMessage() {
        return m_message;
    }
    
    @Override
    public Location getLocation() {
        return m_location;
    }

    public String formatWithLocation() {
        return MessageFormat.format("At {0}: {1}", m_location, m_message); // NEW_L118N
    }
    
    @Override
    public String toString() { 
        return m_message;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Audit) {
            @SuppressWarnings("unchecked")
            Audit<T> that = (Audit<T>) o;
            return that.m_kind == m_kind
                && that.m_location.equals(m_location)
                && that.m_message.equals(m_message);
        } else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        // Combines the same three values that equals compares, so equal audits hash alike.
        return (m_kind.hashCode() * 31 + this.m_location.hashCode()) * 31 + this.m_message.hashCode();
    }
}
