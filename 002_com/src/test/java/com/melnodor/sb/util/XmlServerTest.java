/*
 * Tests Xml helpers on small parsed documents. It covers commentedOutbyStudio, which swaps an
 * element for a comment whose text shows the element with no double hyphen, and escaping followed
 * by unescaping. It also covers copyNode, which yields a deep copy in another document with no
 * parent, and isXml, which tells markup from plain text containing '<'.
 */
package com.melnodor.sb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.junit.Test;

/**
 * The Xml members the server's configuration handling uses.
 */
public class XmlServerTest {

    @Test
    public void commentingOutReplacesTheElementWithItsText() throws Exception {
        // The attribute value holds "--", which may not appear inside an XML comment.
        Document doc = Xml.parseString("<global><module-search directory=\"a--b\"/><other/></global>");
        Element search = (Element) doc.getElementsByTagName("module-search").item(0);
        Xml.commentedOutbyStudio(search);
        Node first = doc.getDocumentElement().getFirstChild();
        assertEquals(Node.COMMENT_NODE, first.getNodeType());
        // The element's text appears in the comment with a space between the two hyphens.
        assertTrue(first.getNodeValue().contains("module-search directory=\"a- -b\""));
        // The element itself is gone from the document.
        assertEquals(0, doc.getElementsByTagName("module-search").getLength());
    }

    @Test
    public void commentingOutLeavesNoDoubleHyphenInTheComment() throws Exception {
        // Three hyphens in a row must also end up with no "--" anywhere in the comment.
        Document doc = Xml.parseString("<global><module-search directory=\"a---b\"/></global>");
        Xml.commentedOutbyStudio((Element) doc.getElementsByTagName("module-search").item(0));
        String comment = doc.getDocumentElement().getFirstChild().getNodeValue();
        assertFalse(comment, comment.contains("--"));
    }

    @Test
    public void unescapeUndoesEscape() {
        // The input already holds "&lt;", so the round trip must keep it as literal text rather
        // than decode it to "<".
        assertEquals("1 &lt; 2 & 3", Xml.xmlUnescape(Xml.xmlEscape("1 &lt; 2 & 3")));
    }

    @Test
    public void copyNodeGivesADetachedDeepCopy() throws Exception {
        Element root = Xml.parseString("<a><b x=\"1\"/></a>").getDocumentElement();
        // The copy has no parent and a different owner document, yet keeps the child element and
        // its attribute.
        Node copy = Xml.copyNode(root);
        assertNull(copy.getParentNode());
        assertEquals("1", ((Element) copy.getFirstChild()).getAttribute("x"));
        assertTrue(copy.getOwnerDocument() != root.getOwnerDocument());
    }

    @Test
    public void isXmlTellsMarkupFromText() {
        assertTrue(Xml.isXml(new ByteArrayInputStream("<p>why <b>this</b></p>".getBytes())));
        // "5 < 6" contains '<' but is not markup, so isXml returns false.
        assertFalse(Xml.isXml(new ByteArrayInputStream("5 < 6".getBytes())));
    }
}
