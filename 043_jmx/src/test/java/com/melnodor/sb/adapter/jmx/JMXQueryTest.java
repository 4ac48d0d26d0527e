/*
 * Starts one local JMX connector and Query.sbapp, whose control connects at startup. Tests build
 * tuples from single-quoted JSON, write them to Query or Read, and take the result from the stream
 * that case routes to: Domains, Beans, Attributes or MetaStatus for metadata queries, and Values
 * or ReadStatus for reads. Each read takes the tuples produced by the input just sent, so nothing
 * is left for the next test.
 */
package com.melnodor.sb.adapter.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.JSONSingleQuotesTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JMX Metadata and JMX Attribute Reader through a control that connects at startup.
 */
public class JMXQueryTest {
    private static JmxServer jmx;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        jmx = new JmxServer(null, null);
        server = TestApp.start(JMXQueryTest.class, "Query.sbapp", jmx.port);
        // Waiting for the first status keeps the tests from querying before the control reports
        // its connection.
        assertEquals("Connected", server.getDequeuer("CtlStatus").dequeue(1).get(0).getString("status"));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        jmx.close();
    }

    /**
     * Writes one tuple parsed from single-quoted JSON and returns the next tuple of outStream,
     * which is often not the stream written to.
     */
    static Tuple send(String stream, String json, String outStream) throws Exception {
        server.getEnqueuer(stream).enqueue(JSONSingleQuotesTupleMaker.MAKER, json);
        return server.getDequeuer(outStream).dequeue(1).get(0);
    }

    @Test
    public void metadataListsDomainsBeansAndAttributes() throws Exception {
        Tuple domains = send("Query", "{'query':'listDomains'}", "Domains");
        // containsAll, since the connector can expose other domains besides these two.
        assertTrue(domains.getList("domainName").containsAll(Arrays.asList("test", "java.lang")));

        Tuple beans = send("Query", "{'query':'listMBeans','beanName':['test:*']}", "Beans");
        assertEquals("test:*", beans.getString("queriedBeanName"));
        assertTrue(beans.getList("beanName").containsAll(Arrays.asList("test:type=Sample", "test:type=Holder")));

        // The upper-case query name is accepted, and the echoed input keeps the case as sent.
        Tuple attrs = send("Query", "{'query':'LISTATTRIBUTES','beanName':['test:type=Sample'],'attributeName':['Count']}",
                "Attributes");
        assertEquals("test:type=Sample", attrs.getString("queriedBeanName"));
        List<?> list = attrs.getList("attributes");
        // The attributeName list limits the result to Count alone.
        assertEquals(1, list.size());
        Tuple count = (Tuple) list.get(0);
        assertEquals("Count", count.getString("attributeName"));
        assertEquals("int", count.getString("attributeType"));
        assertTrue(count.getBoolean("isReadable"));
        assertFalse(count.getBoolean("isWritable"));
        assertEquals("listAttributes".toUpperCase(), attrs.getTuple("inputTuple").getString("query"));
    }

    @Test
    public void metadataReportsBadQueries() throws Exception {
        // listMBeans with no beanName is reported as a warning, not as an error.
        Tuple s = send("Query", "{'query':'listMBeans'}", "MetaStatus");
        assertEquals("Warn", s.getString("status"));
        assertEquals("A valid bean name is needed", s.getString("message"));

        s = send("Query", "{'query':'listAttributes','beanName':['test:type=None']}", "MetaStatus");
        assertEquals("Error", s.getString("status"));
        // For a bean that does not exist, the message begins with the JMX exception's class name.
        assertTrue(s.getString("message"), s.getString("message").startsWith("InstanceNotFoundException"));

        s = send("Query", "{'query':'listEverything'}", "MetaStatus");
        assertEquals("Input Error", s.getString("status"));
    }

    @Test
    public void readerReadsPlainListAndCompositeValues() throws Exception {
        server.getEnqueuer("Read").enqueue(JSONSingleQuotesTupleMaker.MAKER,
                "{'beanName':['test:type=Sample'],'attributeName':['Count','Names']}");
        // Two attribute names give two tuples on Values; they are keyed by name because their
        // arrival order is not asserted.
        Map<String, Tuple> byName = byAttribute(server.getDequeuer("Values").dequeue(2));
        Tuple count = byName.get("Count");
        assertEquals("test:type=Sample", count.getString("beanName"));
        assertEquals("Integer", count.getString("dataType"));
        assertEquals("7", count.getString("value"));
        // A single value fills value and leaves valueList null; the list attribute below does the
        // reverse.
        assertTrue(count.isNull("valueList"));
        Tuple names = byName.get("Names");
        assertEquals("ArrayList", names.getString("dataType"));
        assertTrue(names.isNull("value"));
        assertEquals(Arrays.asList("a", "b"), names.getList("valueList"));

        Tuple heap = send("Read", "{'beanName':['java.lang:type=Memory'],'attributeName':['HeapMemoryUsage']}", "Values");
        assertEquals("CompositeDataSupport", heap.getString("dataType"));
        // A composite value is reported as its text in value.
        assertTrue(heap.getString("value").contains("used"));

        // no attribute names: every attribute of the bean
        server.getEnqueuer("Read").enqueue(JSONSingleQuotesTupleMaker.MAKER, "{'beanName':['test:type=Sample']}");
        // Only two tuples are read, so equal key sets mean the first two tuples of the
        // all-attributes read are Count and Names.
        assertEquals(byName.keySet(), byAttribute(server.getDequeuer("Values").dequeue(2)).keySet());
    }

    /**
     * A later tuple with the same attribute name replaces the earlier one, so duplicate names
     * shrink the map.
     */
    static Map<String, Tuple> byAttribute(List<Tuple> tuples) throws Exception {
        Map<String, Tuple> map = new HashMap<>();
        for (Tuple t : tuples) {
            map.put(t.getString("attributeName"), t);
        }
        return map;
    }

    @Test
    public void readerReportsBadNamesAndMissingValues() throws Exception {
        Tuple s = send("Read", "{'attributeName':['Count']}", "ReadStatus");
        assertEquals("Warn", s.getString("status"));
        assertEquals("A valid bean name is needed", s.getString("message"));

        // An unknown attribute is an error that names both the bean and the attribute.
        s = send("Read", "{'beanName':['test:type=Sample'],'attributeName':['Nope']}", "ReadStatus");
        assertEquals("Error", s.getString("status"));
        assertEquals("test:type=Sample", s.getString("beanName"));
        assertEquals("Nope", s.getString("attributeName"));

        // A JMX object name needs a domain followed by a colon, so this one fails; the error tuple
        // echoes the name as sent.
        s = send("Read", "{'beanName':['no colon'],'attributeName':['Count']}", "ReadStatus");
        assertEquals("Error", s.getString("status"));
        assertEquals("no colon", s.getString("beanName"));

        // An attribute that yields no value gives a warning rather than a Values tuple.
        s = send("Read", "{'beanName':['test:type=Holder'],'attributeName':['Value']}", "ReadStatus");
        assertEquals("Warn", s.getString("status"));
        assertEquals("No value is available", s.getString("message"));
    }
}
