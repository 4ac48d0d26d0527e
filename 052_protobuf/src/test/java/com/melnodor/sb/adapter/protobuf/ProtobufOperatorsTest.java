/*
 * Runs Protobuf.sbapp in an embedded server and checks the protobuf encode and decode operators on
 * it, parsing or building bytes with a Descriptor made from the same FileDescriptorProto that the
 * operators read from the descriptor file. start writes that file as a FileDescriptorSet into a
 * new temporary directory and passes its relative name into the application, and stop shuts the
 * server down and deletes the file and directory. All tests share the one server, so each test
 * uses its own pair of streams. The last two tests load small inline applications through TestApp
 * to check msgIndex and the typecheck failures of bad parameters.
 */
package com.melnodor.sb.adapter.protobuf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Label;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Type;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.JSONSingleQuotesTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Protobuf Input (decode) and Output (encode) operators in an application, with a descriptor file
 * the test writes (person.desc, a FileDescriptorSet as protoc --descriptor_set_out makes, in a
 * temporary folder: the server looks for operator resources in the temporary folder) and with
 * descriptors made from the schemas.
 */
public class ProtobufOperatorsTest {
    /**
     * Shared by every test; stays null if starting failed, which stop checks.
     */
    private static SBServerManager server;
    /**
     * Built from the same proto that is written to the file, so the tests parse and build bytes
     * independently of the operators.
     */
    private static Descriptor person;
    /**
     * The temporary directory that holds person.desc; stop deletes it.
     */
    private static File descDir;
    /** The descriptor file, as the operators name it: relative to the temporary folder, a resource folder of the server. */
    private static String descFile;

    /** message Person { name, age, repeated tags, Address address { city, zip }, id, active, at } */
    static FileDescriptorProto personProto() {
        // Address is a top-level message and the second one in the file, so message index 1 picks
        // it; Person's address field refers to it by the type name "Address".
        DescriptorProto address = DescriptorProto.newBuilder().setName("Address")
                .addField(field("city", 1, Type.TYPE_STRING)).addField(field("zip", 2, Type.TYPE_INT32)).build();
        return FileDescriptorProto.newBuilder().setName("person.proto")
                .addMessageType(DescriptorProto.newBuilder().setName("Person")
                        .addField(field("name", 1, Type.TYPE_STRING))
                        .addField(field("age", 2, Type.TYPE_INT32))
                        .addField(field("tags", 3, Type.TYPE_STRING).setLabel(Label.LABEL_REPEATED))
                        .addField(field("address", 4, Type.TYPE_MESSAGE).setTypeName("Address"))
                        .addField(field("id", 5, Type.TYPE_INT64))
                        .addField(field("active", 6, Type.TYPE_BOOL))
                        .addField(field("at", 7, Type.TYPE_DOUBLE)))
                .addMessageType(address).build();
    }

    /**
     * Every field starts optional; tags then changes its label to repeated.
     */
    static FieldDescriptorProto.Builder field(String name, int number, Type type) {
        return FieldDescriptorProto.newBuilder().setName(name).setNumber(number).setType(type)
                .setLabel(Label.LABEL_OPTIONAL);
    }

    @BeforeClass
    public static void start() throws Exception {
        FileDescriptorProto proto = personProto();
        // Address resolves without dependencies because it is in the same file.
        person = FileDescriptor.buildFrom(proto, new FileDescriptor[0]).findMessageTypeByName("Person");
        descDir = Files.createTempDirectory("protobuf").toFile();
        // A FileDescriptorSet holding one file, in the format protoc writes with
        // --descriptor_set_out.
        Files.write(new File(descDir, "person.desc").toPath(), FileDescriptorSet.newBuilder().addFile(proto).build().toByteArray());
        descFile = descDir.getName() + "/person.desc";
        // descFile replaces @PARAM0@ in the application text.
        server = TestApp.start(ProtobufOperatorsTest.class, "Protobuf.sbapp", descFile);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        // The file goes first because File.delete removes only an empty directory.
        new File(descDir, "person.desc").delete();
        descDir.delete();
    }

    @Test
    public void tupleIsEncodedForTheDescriptorFile() throws Exception {
        // The JSON gives at as text, which becomes a timestamp field of the tuple.
        Enqueuer people = server.getEnqueuer("People");
        Dequeuer encoded = server.getDequeuer("Encoded");
        people.enqueue(JSONSingleQuotesTupleMaker.MAKER, "{'name':'Ann','age':41,'tags':['a','b'],"
                + "'address':{'city':'Oslo','zip':150},'id':12345678901,'active':true,'at':'2020-09-13 12:26:40.123'}");

        // The output keeps the input fields, such as name, next to the encoded bytes in
        // rawMsgBytes.
        Tuple out = encoded.dequeue(1).get(0);
        assertEquals("Ann", out.getString("name"));
        DynamicMessage msg = DynamicMessage.parseFrom(person, out.getBlobBuffer("rawMsgBytes").copyBytes());
        assertEquals("Ann", msg.getField(person.findFieldByName("name")));
        assertEquals(41, msg.getField(person.findFieldByName("age")));
        assertEquals(Arrays.asList("a", "b"), msg.getField(person.findFieldByName("tags")));
        DynamicMessage address = (DynamicMessage) msg.getField(person.findFieldByName("address"));
        assertEquals("Oslo", address.getField(address.getDescriptorForType().findFieldByName("city")));
        assertEquals(12345678901L, msg.getField(person.findFieldByName("id")));
        assertEquals(true, msg.getField(person.findFieldByName("active")));
        // The message's at is the timestamp's milliseconds as a double.
        assertEquals((double) out.getTimestamp("at").toMsecs(), (Double) msg.getField(person.findFieldByName("at")), 0.0);
    }

    /**
     * An operator that encodes only the address tuple field: its bytes parse as an Address
     * message, while key passes through as a plain field.
     */
    @Test
    public void onlyTheTupleFieldIsEncoded() throws Exception {
        Enqueuer nested = server.getEnqueuer("Nested");
        Dequeuer encoded = server.getDequeuer("EncodedNested");
        nested.enqueue(JSONSingleQuotesTupleMaker.MAKER, "{'key':'k2','address':{'city':'Oslo','zip':150}}");

        Tuple out = encoded.dequeue(1).get(0);
        assertEquals("k2", out.getString("key"));
        Descriptor address = person.findFieldByName("address").getMessageType();
        DynamicMessage msg = DynamicMessage.parseFrom(address, out.getBlobBuffer("rawMsgBytes").copyBytes());
        assertEquals("Oslo", msg.getField(address.findFieldByName("city")));
        assertEquals(150, msg.getField(address.findFieldByName("zip")));
    }

    @Test
    public void bytesAreDecodedWithThePassThroughFields() throws Exception {
        Enqueuer bytes = server.getEnqueuer("Bytes");
        Dequeuer decoded = server.getDequeuer("Decoded");
        Descriptor addressType = person.findFieldByName("address").getMessageType();
        // age and city are left unset, so the decoded tuple must show them as null.
        DynamicMessage msg = DynamicMessage.newBuilder(person)
                .setField(person.findFieldByName("name"), "Bob")
                .addRepeatedField(person.findFieldByName("tags"), "x")
                .setField(person.findFieldByName("address"), DynamicMessage.newBuilder(addressType)
                        .setField(addressType.findFieldByName("zip"), 7).build())
                .setField(person.findFieldByName("at"), 1_600_000_000_123.0)
                .build();
        // key is not part of the message: the decoder gathers such input fields into the
        // PassThroughFields tuple.
        Tuple in = bytes.getSchema().createTuple();
        in.setBlobBuffer("rawMsgBytes", ByteArrayView.makeView(msg.toByteArray()));
        in.setString("key", "k1");
        bytes.enqueue(in);

        Tuple out = decoded.dequeue(1).get(0);
        assertEquals("Bob", out.getString("name"));
        assertTrue(out.isNull("age"));
        assertEquals(Arrays.asList("x"), out.getList("tags"));
        assertEquals(7, out.getTuple("address").getInt("zip"));
        assertTrue(out.getTuple("address").isNull("city"));
        // a descriptor's double stays a double: the schema comes from the descriptor
        assertEquals(1_600_000_000_123.0, out.getDouble("at"), 0.0);
        assertEquals("k1", out.getTuple("PassThroughFields").getString("key"));
    }

    /**
     * The Orders schema is turned into a descriptor for encoding and back for decoding, so values,
     * including the timestamp, return to the same types; the source tuple carries input fields
     * along with the non-null bytes field.
     */
    @Test
    public void schemaDescriptorsRoundTrip() throws Exception {
        Enqueuer orders = server.getEnqueuer("Orders");
        Dequeuer back = server.getDequeuer("Back");
        Tuple in = orders.getSchema().createTuple();
        in.setString("sym", "IBM");
        in.setInt("qty", 100);
        in.setDouble("px", 99.5);
        in.setTimestamp("at", Timestamp.msecs(0, 1_600_000_000_123L));
        in.setList("tags", Arrays.asList("t1"));
        orders.enqueue(in);

        Tuple out = back.dequeue(1).get(0);
        assertEquals("IBM", out.getString("sym"));
        assertEquals(100, out.getInt("qty"));
        assertEquals(99.5, out.getDouble("px"), 0.0);
        assertEquals(1_600_000_000_123L, out.getTimestamp("at").toMsecs());
        assertEquals(Arrays.asList("t1"), out.getList("tags"));
        Tuple source = out.getTuple("source");
        assertEquals("IBM", source.getString("sym"));
        assertFalse(source.isNull("bytes"));
    }

    @Test
    public void theMessageIndexPicksAMessageOfTheDescriptorFile() throws Exception {
        // Address is the second message of person.proto, the one file of the set
        String index = "<param name=\"descFileName\" value=\"" + descFile + "\"/><param name=\"msgIndex\" value=\"1\"/>";
        // In feeds Enc, whose bytes stream feeds Dec, which writes Out; both boxes use the same
        // descriptor file and msgIndex, and Dec has an empty output schema, so its fields come
        // from the Address message.
        SBServerManager app = TestApp.start("<modify version=\"1\"><add>"
                + "<stream name=\"In\"><schema><field name=\"city\" type=\"string\"/><field name=\"zip\" type=\"int\"/></schema></stream>"
                + "<output-stream name=\"Out\"/>"
                + "<box name=\"Enc\" type=\"java\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"Bytes\"/>"
                + ENCODE + "<param name=\"ProtoFieldName\" value=\"raw\"/>" + index + "</box>"
                + "<box name=\"Dec\" type=\"java\"><input port=\"1\" stream=\"Bytes\"/><output port=\"1\" stream=\"Out\"/>"
                + DECODE + NO_SCHEMA + "<param name=\"ProtoFieldName\" value=\"raw\"/>" + index + "</box></add></modify>");
        try {
            Dequeuer decoded = app.getDequeuer("Out");
            app.getEnqueuer("In").enqueue(JSONSingleQuotesTupleMaker.MAKER, "{'city':'Oslo','zip':150}");
            Tuple out = decoded.dequeue(1).get(0);
            assertEquals("Oslo", out.getString("city"));
            assertEquals(150, out.getInt("zip"));
        } finally {
            // In finally so a failed assertion does not leave this second server running.
            app.shutdownServer();
        }
    }

    /**
     * Wraps the given box parameters in a one-box application whose input has a blob raw, a string
     * key and an int extra.
     */
    static String app(String params) {
        return "<modify version=\"1\"><add>"
                + "<stream name=\"In\"><schema><field name=\"raw\" type=\"blob\"/><field name=\"key\" type=\"string\"/>"
                + "<field name=\"extra\" type=\"int\"/></schema></stream><output-stream name=\"Out\"/>"
                + "<box name=\"Op\" type=\"java\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"Out\"/>"
                + params + "</box></add></modify>";
    }

    /**
     * Class name of the decode operator.
     */
    static final String DECODE = "<param name=\"javaclass\" value=\"com.melnodor.sb.adapter.protobuf.Protobuf2Tuple\"/>";
    /**
     * An empty output schema, XML-escaped because it sits inside an attribute value.
     */
    static final String NO_SCHEMA = "<param name=\"outputSchema\" value=\"&lt;schema/&gt;\"/>";
    static final String ENCODE = "<param name=\"javaclass\" value=\"com.melnodor.sb.adapter.protobuf.Tuple2Protobuf\"/>";
    /**
     * An escaped output schema with one int field n, so the operator has a schema and needs no
     * descriptor file.
     */
    static final String INT_SCHEMA = "<param name=\"outputSchema\" value=\"&lt;schema&gt;&lt;field name=&quot;n&quot; "
            + "type=&quot;int&quot;/&gt;&lt;/schema&gt;\"/>";

    /**
     * In order: decoding with neither schema nor descriptor file; a descriptor file that does not
     * exist; key as the source field though it is a string, not a blob; encoding into key, which
     * already exists; and input fields raw, key and extra that are not in Person.
     */
    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        assertContains("A schema or descriptor file is required",
                TestApp.typecheckError(app(DECODE + NO_SCHEMA + "<param name=\"ProtoFieldName\" value=\"raw\"/>")));
        assertContains("Failed to load descriptor file missing.desc", TestApp.typecheckError(app(DECODE + NO_SCHEMA
                + "<param name=\"ProtoFieldName\" value=\"raw\"/><param name=\"descFileName\" value=\"missing.desc\"/>")));
        assertContains("must exist in the input schema as type", TestApp.typecheckError(app(DECODE
                + "<param name=\"ProtoFieldName\" value=\"key\"/>" + INT_SCHEMA)));
        assertContains("The output field name already exists in the input schema",
                TestApp.typecheckError(app(ENCODE + "<param name=\"ProtoFieldName\" value=\"key\"/>")));
        // the input's fields must all be in the descriptor file's message
        assertContains("Mismatch found in input schema and uploaded descriptor file", TestApp.typecheckError(app(ENCODE
                + "<param name=\"ProtoFieldName\" value=\"bytes\"/><param name=\"descFileName\" value=\"" + descFile + "\"/>")));
    }

    /**
     * The full message becomes the assertion text, so a failure shows what the typecheck actually
     * said.
     */
    static void assertContains(String part, String message) {
        assertTrue(message, message.contains(part));
    }
}
