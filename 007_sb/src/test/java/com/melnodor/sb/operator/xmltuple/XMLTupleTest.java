/*
 * Starts one embedded server with XMLTuple.sbapp and checks the XML converters through its
 * streams. One test builds a nested order tuple and compares the XML, the XPath results, the XSLT
 * output with pass-through, and the round trip back to a tuple. Another sends XML text with an id
 * and checks both the parsed tuple and the failure on the status port. The typecheck test loads
 * XMLTupleOne.sbapp with bad fields and parameters and matches the error text.
 */
package com.melnodor.sb.operator.xmltuple;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.TestApps;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The XML converters in XMLTuple.sbapp: tuples to XML (attributes, lists, element values) and back (whole, or the
 * nodes of XPath expressions), an XSLT on the XML with the input fields passed, XML parsed with its input fields
 * and a failure on the status port; typecheck errors.
 */
public class XMLTupleTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static SBServerManager server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        TestApps.load(server, "XMLTuple.sbapp", dir.getRoot(), "default");
        server.startContainers();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdownServer();
    }

    @Test
    public void tuplesBecomeXMLAndBack() throws Exception {
        Enqueuer orders = server.getEnqueuer("Orders");
        Schema orderSchema = orders.getSchema().getField("order").getSchema();
        Schema itemSchema = orderSchema.getField("item").getSchema();
        // _ATTRIBUTES is a list; each element is a Name/Value tuple that becomes one XML
        // attribute.
        Schema attrSchema = itemSchema.getField("_ATTRIBUTES").getElementType().getSchema();
        Tuple attr = attrSchema.createTuple();
        attr.setString("Name", "color");
        attr.setString("Value", "red");
        Tuple item = itemSchema.createTuple();
        // _VALUE becomes the element's text; the & comes out as &amp;.
        item.setString("_VALUE", "widget & co");
        item.setList("_ATTRIBUTES", Collections.singletonList(attr));
        Tuple order = orderSchema.createTuple();
        order.setInt("id", 12);
        order.setDouble("price", 1.5);
        order.setList("tags", Arrays.asList("a", "b"));
        order.setTuple("item", item);
        Tuple t = orders.getSchema().createTuple();
        t.setTuple("order", order);
        orders.enqueue(t);

        // id is written as an attribute of order, each list entry as its own tags element, and the
        // item's attribute list as color="red".
        assertEquals("<order id=\"12\"><price>1.5</price><tags>a</tags><tags>b</tags>"
                + "<item color=\"red\">widget &amp; co</item></order>",
                server.getDequeuer("Xml").dequeue(1).get(0).getString("XML"));
        // The XPath outputs read id and the two tags values out of that XML.
        Tuple byPath = server.getDequeuer("ByPath").dequeue(1).get(0);
        assertEquals(12, byPath.getInt("id"));
        assertEquals(Arrays.asList("a", "b"), byPath.getList("tags"));
        // The XSLT output is the text id=12, and the input order tuple is passed through
        // unchanged.
        Tuple withId = server.getDequeuer("WithId").dequeue(1).get(0);
        assertEquals("id=12", withId.getString("xml"));
        assertEquals(order, withId.getTuple("order"));
        // XML to tuple reads attributes into the _ATTRIBUTES lists only: the id attribute is not read back
        Tuple back = server.getDequeuer("RoundTrip").dequeue(1).get(0).getTuple("order");
        assertTrue(back.isNull("id"));
        // Clearing id on the expected tuple lets the rest of the round trip be compared as a
        // whole.
        order.setNull("id");
        assertEquals(order, back);

    }

    @Test
    public void xmlIsParsedWithTheInputFields() throws Exception {
        // The second text has a non-numeric id, so converting it fails.
        server.getEnqueuer("Texts").enqueue(ObjectArrayTupleMaker.MAKER,
                new Object[] { "<order><id>5</id><price>2.5</price></order>", 1 },
                new Object[] { "<order><id>five</id></order>", 2 });
        // The input field n is passed through beside the parsed order.
        Tuple parsed = server.getDequeuer("Parsed").dequeue(1).get(0);
        assertEquals("1 5 2.5", parsed.getInt("n") + " " + parsed.getTuple("order").getInt("id") + " "
                + parsed.getTuple("order").getDouble("price"));
        Tuple failed = server.getDequeuer("ParseStatus").dequeue(1).get(0);
        assertThat(failed.getString("message"), containsString("Error converting XML to tuple"));
        // The failure carries its input tuple, so n=2 shows which row failed.
        assertEquals(2, failed.getTuple("inputTuple").getInt("n"));
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        // A tuple field t holding one int field a.
        String tupleField = "<field name=\"t\" type=\"tuple\"><schema><field name=\"a\" type=\"int\"/>"
                + "</schema></field>";
        // A second input field n, beside the tuple field.
        assertThat(TestApps.loadFails(server, "XMLTupleOne.sbapp", dir.getRoot(), "single", "CLASS", "Tuple2XML",
                "FIELDS", tupleField + "<field name=\"n\" type=\"int\"/>", "PARAMS", ""),
                containsString("The input port schema must have a single field of type 'tuple'"));
        // AttributeValuesFieldName is set to _VALUE, which the error reports as the same value as
        // another name setting.
        assertThat(TestApps.loadFails(server, "XMLTupleOne.sbapp", dir.getRoot(), "names", "CLASS", "Tuple2XML",
                "FIELDS", tupleField, "PARAMS", "<param name=\"AttributeValuesFieldName\" value=\"_VALUE\"/>"),
                containsString("may not be set to the same value"));
        // The format yyyy-qq is rejected at typecheck and quoted in the message.
        assertThat(TestApps.loadFails(server, "XMLTupleOne.sbapp", dir.getRoot(), "format", "CLASS", "Tuple2XML",
                "FIELDS", tupleField, "PARAMS", "<param name=\"DateTimeFormat\" value=\"yyyy-qq\"/>"),
                containsString("Invalid Date/Time Format: 'yyyy-qq'"));
        // The output schema is escaped XML inside an attribute value: one int field n.
        String schema = "<param name=\"OutputSchema\" value=\"&lt;schema&gt;&lt;field name=&quot;n&quot; "
                + "type=&quot;int&quot;/&gt;&lt;/schema&gt;\"/>";
        // The only input field, x, is an int.
        assertThat(TestApps.loadFails(server, "XMLTupleOne.sbapp", dir.getRoot(), "field", "CLASS", "XML2Tuple",
                "FIELDS", "<field name=\"x\" type=\"int\"/>", "PARAMS", schema),
                containsString("The XML Field must name a field of type string"));
        // With pass-through on, the input field n would collide with the output field n.
        assertThat(TestApps.loadFails(server, "XMLTupleOne.sbapp", dir.getRoot(), "clash", "CLASS", "XML2Tuple",
                "FIELDS", "<field name=\"x\" type=\"string\"/><field name=\"n\" type=\"int\"/>", "PARAMS",
                schema + "<param name=\"passThroughFields\" value=\"true\"/><param name=\"XMLField\" value=\"x\"/>"),
                containsString("Output field 'n' is also an input field"));
    }
}
