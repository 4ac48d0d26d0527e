/*
 * Loads FieldSerializer.sbapp once into a shared embedded server, in which one operator packs
 * fields into a blob field and a second one expands them again. A tuple sent to In shows up packed
 * on Packed and restored on Out, null fields included; a blob whose schema differs from the
 * operator's is reported on Errors. Typecheck cases load a one-operator application whose
 * SerializedSchema param, built by schema(), names a missing field, a wrong type or a missing blob
 * field.
 */
package com.melnodor.sb.operator.fieldserializer;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.TestApps;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Field Serializer in FieldSerializer.sbapp: fields packed into a blob and expanded again, a blob of another
 * schema refused; typecheck errors.
 */
public class FieldSerializerTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static SBServerManager server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        TestApps.load(server, "FieldSerializer.sbapp", dir.getRoot(), "default");
        server.startContainers();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdownServer();
    }

    @Test
    public void fieldsArePackedAndExpanded() throws Exception {
        // The second tuple has a null in field a, to check that null survives packing and
        // expanding.
        server.getEnqueuer("In").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { 1, 42, "forty-two" },
                new Object[] { 2, null, "x" });
        Tuple packed = server.getDequeuer("Packed").dequeue(1).get(0);
        // Fields a and s are replaced by the single blob field packed, while id is kept.
        assertEquals("[id, packed]", Arrays.toString(packed.getSchema().getFieldNames()));
        List<Tuple> out = server.getDequeuer("Out").dequeue(2);
        // Both tuples come back in order with their original values.
        assertEquals("1 42 forty-two", out.get(0).getInt("id") + " " + out.get(0).getInt("a") + " "
                + out.get(0).getString("s"));
        Tuple second = out.get(1);
        assertEquals(true, second.isNull("a"));
        assertEquals("x", second.getString("s"));
    }

    @Test
    public void aBlobOfAnotherSchemaIsRefused() throws Exception {
        // A blob of 64 bytes not made by the serializer cannot match the operator's schema.
        server.getEnqueuer("Blobs").enqueue(ObjectArrayTupleMaker.MAKER,
                new Object[] { 3, ByteArrayView.makeView(new byte[64]) });
        assertThat(server.getDequeuer("Errors").dequeue(1).get(0).toString(),
                containsString("serialized field schema does not match schema defined in this operator"));
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        // Shared by the first two cases, which change only the serialized schema.
        String ser = "<param name=\"OutputType\" value=\"SERIALIZE\"/>"
                + "<param name=\"SerializedFieldName\" value=\"p\"/>";
        // Field b does not exist in the input.
        assertThat(TestApps.loadFails(server, "FieldSerializerOne.sbapp", dir.getRoot(), "missing", "PARAMS",
                ser + schema("<field name=\"b\" type=\"int\"/>")),
                containsString("field b is not contained in the input schema"));
        // Field a exists but is declared long, a type other than its input type.
        assertThat(TestApps.loadFails(server, "FieldSerializerOne.sbapp", dir.getRoot(), "type", "PARAMS",
                ser + schema("<field name=\"a\" type=\"long\"/>")), containsString("field a, expected type"));
        // DESERIALIZE needs an input field named p holding the blob, and the input has none.
        assertThat(TestApps.loadFails(server, "FieldSerializerOne.sbapp", dir.getRoot(), "nofield", "PARAMS",
                "<param name=\"OutputType\" value=\"DESERIALIZE\"/><param name=\"SerializedFieldName\" value=\"p\"/>"
                        + schema("<field name=\"a\" type=\"int\"/>")),
                containsString("Input schema does not have serialized field: p"));
    }

    private static String schema(String fields) {
        // Escapes the field XML and wraps it in an escaped schema element inside a
        // SerializedSchema param element; for example <field name="a" type="int"/> becomes
        // &lt;field name=&quot;a&quot; type=&quot;int&quot;/&gt;.
        return "<param name=\"SerializedSchema\" value=\"&lt;schema&gt;" + fields.replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;") + "&lt;/schema&gt;\"/>";
    }
}
