/*
 * Checks that AdapterConfigurationMgr builds a tree of named sections and settings from a parsed
 * XML document, and that a section's getters trim, convert and default values as the assertions
 * expect. Both tests parse the same XML with the JDK DOM parser and pass init the node list of
 * adapter-configuration elements. A list with no such element must raise StreamBaseException whose
 * message names that element.
 */
package com.melnodor.sb.adapter.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class AdapterConfigurationMgrTest {

    /**
     * The cases here are a padded value, a non-numeric port timeout, an upper-case boolean, a
     * setting name holding an apostrophe (so its attribute uses double quotes), a repeated
     * setting, a nested section, and a second section whose name differs only in case and has no
     * settings.
     */
    private static final String XML = "<adapter-configuration name='cfg'>"
            + "<section name='Connection'>"
            + "  <setting name='host' val=' example '/>"
            + "  <setting name='port' val='99'/>"
            + "  <setting name='timeout' val='soon'/>"
            + "  <setting name='secure' val='TRUE'/>"
            + "  <setting name=\"it's\" val='quoted'/>"
            + "  <setting name='topic' val='a'/><setting name='topic' val=' b '/>"
            + "  <section name='nested'><setting name='x' val='1'/></section>"
            + "</section>"
            + "<section name='connection'/>"
            + "</adapter-configuration>";

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsSectionsAndSettings() throws Exception {
        AdapterConfigurationMgr mgr = new AdapterConfigurationMgr();
        AdapterConfigurationMgr.Section root = mgr.init(parse(XML).getElementsByTagName("adapter-configuration"));
        assertEquals("cfg", root.name);
        // "CONNECTION" finds both "Connection" and "connection", so section lookup is expected to
        // ignore case.
        assertEquals(2, root.getSections("CONNECTION").size());
        AdapterConfigurationMgr.Section conn = root.getSections("connection").get(0);
        // The value is trimmed by default; passing false on the next line keeps the spaces.
        assertEquals("example", conn.getValAsString("host"));
        assertEquals(" example ", conn.getValAsString("host", false));
        assertEquals(99, conn.getValAsInt("port", 1));
        // "soon" is not an int, so the given default 1 comes back instead of an exception.
        assertEquals(1, conn.getValAsInt("timeout", 1));
        assertTrue(conn.getValAsBool("secure"));
        assertFalse(conn.getValAsBool("absent"));
        assertEquals("dflt", conn.getValAsString("absent", "dflt"));
        assertEquals("quoted", conn.getValAsString("it's"));
        // Both topic settings come back in document order, each one trimmed (" b " becomes "b").
        assertEquals(Arrays.asList("a", "b"), conn.getSectionsValuesAsStringList("topic"));
        assertEquals("99", conn.getKeyValueMap().get("port"));
        assertEquals("1", conn.getSections("nested").get(0).getValAsString("x"));
        // A section with no settings gives a null map, not an empty one.
        assertNull(root.getSections("connection").get(1).getKeyValueMap());
    }

    @Test
    public void needsAConfigurationNode() throws Exception {
        try {
            // No element has this name, so init gets an empty node list.
            new AdapterConfigurationMgr().init(parse(XML).getElementsByTagName("nosuch"));
            fail("expected StreamBaseException");
        } catch (StreamBaseException e) {
            assertTrue(e.getMessage().contains("adapter-configuration"));
        }
    }
}
