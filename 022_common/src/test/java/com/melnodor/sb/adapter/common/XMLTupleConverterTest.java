/*
 * Checks XMLTupleConverter in both directions: buildXML writes a tuple field as an XML element,
 * and populateTuple reads that XML back into a tuple equal to the first. Malformed XML, a root
 * element other than the field's name, and a value that fails to parse must each raise
 * StreamBaseException. validateSchema must accept this nested schema and refuse a list of lists
 * with a TypecheckException naming the field. TOP holds ORDER, and ORDER holds ITEM.
 */
package com.melnodor.sb.adapter.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class XMLTupleConverterTest {

    private static final Schema ATTRIBUTE = new Schema(null, new Schema.Field[] {
            new Schema.Field("Name", CompleteDataType.forString()),
            new Schema.Field("Value", CompleteDataType.forString()) });
    /**
     * These field names match the value and attribute names passed to the converter, so the
     * asserted output puts _VALUE in the element text and each Name/Value tuple in an attribute.
     */
    private static final Schema ITEM = new Schema(null, new Schema.Field[] {
            new Schema.Field("_VALUE", CompleteDataType.forString()),
            new Schema.Field("_ATTRIBUTES", CompleteDataType.forList(CompleteDataType.forTuple(ATTRIBUTE))) });
    private static final Schema ORDER = new Schema(null, new Schema.Field[] {
            new Schema.Field("id", CompleteDataType.forInt()),
            new Schema.Field("price", CompleteDataType.forDouble()),
            new Schema.Field("when", CompleteDataType.forTimestamp()),
            new Schema.Field("tags", CompleteDataType.forList(CompleteDataType.forString())),
            new Schema.Field("item", CompleteDataType.forTuple(ITEM)),
            new Schema.Field("note", CompleteDataType.forString()) });
    private static final Schema TOP = new Schema(null, new Schema.Field[] {
            new Schema.Field("order", CompleteDataType.forTuple(ORDER)) });

    /**
     * Among the arguments are the timestamp pattern, "null" as the null text, the value and
     * attribute field names, and the set holding "id", which the asserted output shows written as
     * an attribute of order.
     */
    private static XMLTupleConverter converter() {
        return new XMLTupleConverter(null, "yyyy-MM-dd HH:mm:ss.SSSZ", false, true, "null", false, "", null,
                "_VALUE", true, "_ATTRIBUTES", new HashSet<String>(Arrays.asList("id")), "", "");
    }

    /**
     * A stub whose methods do nothing; populateTuple is given it together with port 0.
     */
    private static final Operator OPERATOR = new Operator() {
        @Override
        public void typecheck() {
        }

        @Override
        public void processTuple(int inputPort, Tuple inputTuple) {
        }
    };

    @Test
    public void tupleToXMLAndBack() throws Exception {
        Tuple item = ITEM.createTuple();
        item.setString("_VALUE", "widget & co");
        Tuple attr = ATTRIBUTE.createTuple();
        attr.setString(0, "color");
        attr.setString(1, "red");
        item.setList("_ATTRIBUTES", Collections.singletonList(attr));
        Tuple order = ORDER.createTuple();
        order.setInt("id", 12);
        order.setDouble("price", 1.5);
        order.setTimestamp("when", Timestamp.msecs(Timestamp.TIMESTAMP, 1600000000123L));
        // The asserted XML writes the null element as the text "null", and the round trip must
        // read it back as null for the tuples to compare equal.
        order.setList("tags", Arrays.asList("a", null, "b"));
        order.setTuple("item", item);
        Tuple top = TOP.createTuple();
        top.setTuple("order", order);

        String xml = converter().buildXML(top, TOP.getField("order"));
        // id is in the attribute set, so it appears on the order tag, while price becomes a child
        // element.
        assertTrue(xml, xml.startsWith("<order id=\"12\"><price>1.5</price>"));
        assertTrue(xml, xml.contains("<tags>a</tags><tags>null</tags><tags>b</tags>"));
        // The & in the value is escaped as &amp;.
        assertTrue(xml, xml.contains("<item color=\"red\">widget &amp; co</item>"));

        Tuple back = TOP.createTuple();
        converter().populateTuple(xml, back, OPERATOR, 0);
        // The round trip must match field for field, including the millisecond timestamp, the null
        // tag and the unset note.
        assertEquals(top, back);
    }

    @Test
    public void rejectsBadXMLUnknownRootAndBadValues() throws Exception {
        // The cases are an unclosed element, a root not named "order", and a price that is not a
        // double.
        String[] bad = { "<order><id>1</id>", "<other/>", "<order><price>cheap</price></order>" };
        for (String xml : bad) {
            try {
                converter().populateTuple(xml, TOP.createTuple(), OPERATOR, 0);
                fail("expected StreamBaseException for " + xml);
            } catch (StreamBaseException e) {
                // expected
            }
        }
    }

    @Test
    public void schemaWithListsOfListsCannotBeConverted() throws Exception {
        // A schema of nested tuples and a list of strings passes without an exception.
        XMLTupleConverter.validateSchema(TOP);
        try {
            XMLTupleConverter.validateSchema(new Schema(null, new Schema.Field[] { new Schema.Field("l",
                    CompleteDataType.forList(CompleteDataType.forList(CompleteDataType.forInt()))) }));
            fail("expected TypecheckException");
        } catch (TypecheckException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("'l'"));
        }
    }
}
