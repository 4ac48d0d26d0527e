/*
 * Runs Xml.main with no arguments while standard output is captured. The printed line is compared
 * with the class of a DocumentBuilder from a default DocumentBuilderFactory.
 */
package com.melnodor.sb.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

/**
 * Xml.main prints the DocumentBuilder implementation the code parses with.
 */
public class XmlMainTest {
    @Test
    public void theDocumentBuilderClassIsPrinted() throws Exception {
        // The real stream is restored in finally; autoflush makes sure every printed byte is in
        // the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(b, true));
            Xml.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // trim drops the trailing line end before comparing.
        assertEquals("db.getClass() = " + DocumentBuilderFactory.newInstance().newDocumentBuilder().getClass(),
            new String(b.toByteArray(), StandardCharsets.UTF_8).trim());
    }
}
