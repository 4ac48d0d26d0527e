/*
 * Reads EventFlow XML into an AppIr with XmlVisitorIr.In and writes it out again with
 * XmlVisitorIr.Out. APP is also used by the event flow application test. The tests cover stream
 * schemas, filter and map parameters, the order in which boxes are visited, a round trip through a
 * written document, the storage-method parameter, and the error for an unknown box type.
 */
package com.melnodor.sb.ir.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.InputStreamIr;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.parameters.FilterParamsIr;
import com.melnodor.sb.ir.parameters.MapParamsIr;
import com.melnodor.sb.ir.targetlist.TargetFieldChangeIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams;
import com.melnodor.sb.util.Xml;

import java.util.Arrays;

import org.junit.Test;
import org.w3c.dom.Document;

public class XmlVisitorIrTest {
    /** input stream -> Filter -> Map -> output stream; the output stream comes first in the file. */
    public static final String APP = "<modify version=\"1\"><add>"
            + "<stream name=\"In\"><schema><field name=\"symbol\" type=\"string\"/>"
            + "<field name=\"price\" type=\"double\"/><field name=\"qty\" type=\"int\"/></schema></stream>"
            + "<output-stream name=\"Out\"/>"
            + "<box name=\"Map\" type=\"map\"><input port=\"1\" stream=\"filtered\"/><output port=\"1\" stream=\"Out\"/>"
            + "<target-list><item name=\"input\" selection=\"none\"><include field=\"symbol\">symbol</include></item>"
            + "<expressions><include field=\"total\">price * qty</include></expressions></target-list></box>"
            + "<box name=\"Filter\" type=\"filter\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"filtered\"/>"
            + "<param name=\"expression.0\" value=\"price &gt; 10\"/><param name=\"my-param\" value=\"x\"/></box>"
            + "</add></modify>";

    /**
     * Parses the text and reads its document element as an AppIr, so each test can start from a
     * string.
     */
    static AppIr read(String xml) throws StreamBaseException {
        return XmlVisitorIr.In.readFromElement(Xml.parseString(xml).getDocumentElement(), AppIr.class);
    }

    @Test
    public void readsStreamsOperatorsAndTheirParameters() throws Exception {
        AppIr app = read(APP);

        InputStreamIr in = app.inputStreams().getByName("In");
        // The In stream declares its schema inline, inside the stream element.
        SchemaIr schema = in.schemaRef().getPrivate();
        assertEquals(Arrays.asList("symbol", "price", "qty"), schema.fields().getNames());
        // Index 1 is price, which is declared as double.
        assertEquals(DataType.DOUBLE, schema.fields().get(1).getDataType());

        OperatorIr filter = app.operators().getByName("Filter");
        FilterParamsIr filterParams = (FilterParamsIr) filter.getOpParams();
        // The &gt; entity in the attribute is decoded, so the first predicate, expression.0, reads
        // price > 10.
        assertEquals("price > 10", filterParams.getPredicateList().get(0).getString());
        // a param no attribute reads is kept as a legacy param
        assertEquals("x", filterParams.getLegacyParams().get("my-param").getString());
        // Output port 1 in the XML is index 0 here.
        assertEquals("filtered", filter.outputPorts().get(0).stream().get());

        TargetListIr tl = ((MapParamsIr) app.operators().getByName("Map").getOpParams()).getTargetList();
        // Matches selection="none" on the item named input.
        assertEquals(TargetListParams.Selection.NONE, tl.getFieldSections().getByName("input").selection().get());
        TargetFieldChangeIr total = tl.getAdditionalExpressions().get(0);
        assertEquals(TargetListParams.Action.INCLUDE, total.action().get());
        assertEquals("total", total.fieldName().get());
        assertEquals("price * qty", total.expression().get());

        // boxes are visited in file order, except that a box follows the boxes writing the streams it reads
        assertEquals(Arrays.asList("In", "Filter", "Map", "Out"), NamedIrObj.transformToNamesList(app.getBoxLoadOrder()));
        assertEquals(Arrays.asList("In", "Filter", "Map", "Out"), NamedIrObj.transformToNamesList(app.getOrderedBoxes()));
    }

    @Test
    public void writtenApplicationReadsBackEqual() throws Exception {
        AppIr app = read(APP);
        // The root element is the requested modify, and its first child is the add element that
        // holds the boxes.
        Document doc = XmlVisitorIr.Out.createApplicationDoc(app, "modify");
        assertEquals("add", doc.getDocumentElement().getFirstChild().getNodeName());
        AppIr again = XmlVisitorIr.In.readFromElement(doc.getDocumentElement(), AppIr.class);
        // Equality of the two AppIr trees is what the round trip has to keep.
        assertEquals(app, again);
        // The written text still carries the target list's include element with its field
        // attribute.
        assertTrue(Xml.serialize(doc).contains("<include field=\"total\">"));
    }

    @Test
    public void filterReadsAndWritesItsStorageMethod() throws Exception {
        // Inserts a storage-method param into the Filter box, just before my-param.
        AppIr app = read(APP.replace("<param name=\"my-param\"", "<param name=\"storage-method\" value=\"heap\"/><param name=\"my-param\""));
        FilterParamsIr filterParams = (FilterParamsIr) app.operators().getByName("Filter").getOpParams();
        assertEquals(StorageMethod.HEAP, filterParams.getAttrStorageMethod().get());
        // A param that is read into an attribute does not also land among the legacy params.
        assertEquals(null, filterParams.getLegacyParams().get("storage-method"));
        // Writes the application out and reads it back, so the attribute must also be written.
        AppIr again = XmlVisitorIr.In.readFromElement(XmlVisitorIr.Out.createApplicationDoc(app, "modify").getDocumentElement(), AppIr.class);
        assertEquals(StorageMethod.HEAP, ((FilterParamsIr) again.operators().getByName("Filter").getOpParams()).getAttrStorageMethod().get());
    }

    @Test
    public void unknownOperatorTypeIsRejected() throws Exception {
        try {
            read("<modify><add><box name=\"B\" type=\"nosuchtype\"/></add></modify>");
            fail();
        } catch (StreamBaseException e) {
            // The message names the unknown type, and the message serves as the failure text.
            assertTrue(e.getMessage(), e.getMessage().contains("nosuchtype"));
        }
    }
}
