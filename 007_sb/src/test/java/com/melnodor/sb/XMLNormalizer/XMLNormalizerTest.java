/*
 * Tests the XML Normalizer application on an embedded server that is started once for the class
 * and loaded into container "default". Documents are enqueued on Docs with a batch number, and the
 * Products, StrictProducts and Errors streams are checked. A final test expects three bad property
 * sets to make loading fail.
 */
package com.melnodor.sb.XMLNormalizer;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.TestApps;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The XML Normalizer in XMLNormalizer.sbapp: one tuple per parent element with elements and attributes as fields,
 * a malformed document reported in the error field or as an error; typecheck errors.
 */
public class XMLNormalizerTest {
    /**
     * Holds the written application files and is removed after the class finishes.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static SBServerManager server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        TestApps.load(server, "XMLNormalizer.sbapp", dir.getRoot(), "default");
        server.startContainers();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdownServer();
    }

    /**
     * Formats one output tuple as name, price, currency and batch; for example "Pen 1.5 USD 7".
     */
    private static String product(Tuple t) throws Exception {
        return t.getString("name") + " " + t.getString("price") + " " + t.getString("currency") + " "
                + t.getInt("batch");
    }

    @Test
    public void parentElementsBecomeTuples() throws Exception {
        // Two product elements in one document give two tuples, each carrying batch 7 and the
        // price's code attribute as currency.
        server.getEnqueuer("Docs").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "<catalog>"
                + "<product><name>Pen</name><price code=\"USD\">1.5</price></product>"
                + "<product><name>Ink</name><price code=\"EUR\">3</price></product></catalog>", 7 });
        List<Tuple> products = server.getDequeuer("Products").dequeue(2);
        assertEquals("Pen 1.5 USD 7", product(products.get(0)));
        assertEquals("Ink 3 EUR 7", product(products.get(1)));
        // StrictProducts also gets both tuples; the second must be Ink.
        assertEquals("Ink", server.getDequeuer("StrictProducts").dequeue(2).get(1).getString("name"));
    }

    @Test
    public void textWithEntitiesIsKeptWhole() throws Exception {
        // The entity must decode to "&" and the name text must stay one value.
        server.getEnqueuer("Docs").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] {
                "<catalog><product><name>Pen &amp; Ink</name><price code=\"USD\">2</price></product></catalog>", 9 });
        assertEquals("Pen & Ink 2 USD 9", product(server.getDequeuer("Products").dequeue(1).get(0)));
        assertEquals("Pen & Ink", server.getDequeuer("StrictProducts").dequeue(1).get(0).getString("name"));
    }

    @Test
    public void malformedDocumentsAreReported() throws Exception {
        // An unterminated document still yields a Products tuple with a non-empty error and the
        // batch 8, plus one tuple on Errors.
        server.getEnqueuer("Docs").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "<catalog><product>", 8 });
        Tuple error = server.getDequeuer("Products").dequeue(1).get(0);
        assertTrue(error.getString("error").length() > 0);
        assertEquals(8, error.getInt("batch"));
        assertEquals(1, server.getDequeuer("Errors").dequeue(1).size());
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        // Each case loads into its own container with PARAMS replaced: two element expressions
        // with one field name, an int XML field, then a missing field.
        assertThat(TestApps.loadFails(server, "XMLNormalizerOne.sbapp", dir.getRoot(), "count", "PARAMS",
                "<param name=\"XmlInputField\" value=\"doc\"/><param name=\"Elements.0\" value=\"a\"/>"
                        + "<param name=\"Elements.1\" value=\"b\"/><param name=\"FieldNames.0\" value=\"a\"/>"),
                containsString("There must be one unique field name for every element expression"));
        assertThat(TestApps.loadFails(server, "XMLNormalizerOne.sbapp", dir.getRoot(), "type", "PARAMS",
                "<param name=\"XmlInputField\" value=\"n\"/><param name=\"Elements.0\" value=\"a\"/>"
                        + "<param name=\"FieldNames.0\" value=\"a\"/>"),
                containsString("Input field n is type int, must be a string"));
        assertThat(TestApps.loadFails(server, "XMLNormalizerOne.sbapp", dir.getRoot(), "missing", "PARAMS",
                "<param name=\"XmlInputField\" value=\"x\"/><param name=\"Elements.0\" value=\"a\"/>"
                        + "<param name=\"FieldNames.0\" value=\"a\"/>"),
                containsString("No field named x in the input schema"));
    }
}
