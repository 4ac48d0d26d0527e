/*
 * Checks that a schema becomes a protobuf message descriptor and back, and that the TUPLE field
 * converter encodes a tuple into a message and decodes message bytes or a message back into a
 * tuple. descriptorFor wraps the DescriptorProto built from a schema into a one-message file, and
 * tupleConverter fetches the TUPLE entry of ProtobufConverter.converters, which walks every field
 * of the message. How each value travels depends on the descriptor's field type: a timestamp goes
 * as a double of milliseconds or as text in FORMAT, and a long can fill an int32 field. Failures
 * are checked by their exact StreamBaseException message through expectError.
 */
package com.melnodor.sb.adapter.protobuf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;

import java.util.Arrays;

import org.junit.Test;

/**
 * The schema/descriptor helpers and the field converters the two operators run on.
 */
public class ProtobufConverterTest {
    /**
     * SimpleDateFormat pattern with milliseconds and a numeric zone offset, so formatting and
     * parsing a timestamp keeps the exact millisecond; every converter call gets it.
     */
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";

    /**
     * A named schema: its name becomes the message type name of the field leg, as the first test
     * asserts.
     */
    static final Schema LEG = new Schema("Leg", new Schema.Field("venue", CompleteDataType.forString()));
    // a second schema: each tuple field adds its schema's message type, by schema name, to the message
    static final Schema FILL = new Schema("", new Schema.Field("venue", CompleteDataType.forString()));
    /**
     * One field of each kind the converters handle, numbered 1 to 10 in this order in the
     * descriptor (sym is 1, legs is 10).
     */
    static final Schema ORDER = new Schema("Order",
            new Schema.Field("sym", CompleteDataType.forString()),
            new Schema.Field("qty", CompleteDataType.forInt()),
            new Schema.Field("id", CompleteDataType.forLong()),
            new Schema.Field("px", CompleteDataType.forDouble()),
            new Schema.Field("live", CompleteDataType.forBoolean()),
            new Schema.Field("at", CompleteDataType.forTimestamp()),
            new Schema.Field("raw", CompleteDataType.forBlob()),
            new Schema.Field("tags", CompleteDataType.forList(CompleteDataType.forString())),
            new Schema.Field("leg", CompleteDataType.forTuple(LEG)),
            new Schema.Field("legs", CompleteDataType.forList(CompleteDataType.forTuple(FILL))));

    /**
     * buildFrom gets no dependencies, so the types of leg and legs can only resolve because they
     * come within the one DescriptorProto that buildDesc returns.
     */
    static Descriptor descriptorFor(Schema schema) throws Exception {
        DescriptorProto d = GenerateDescFromSchema.buildDesc(schema);
        return FileDescriptor.buildFrom(FileDescriptorProto.newBuilder().addMessageType(d).build(),
                new FileDescriptor[0]).getMessageTypes().get(0);
    }

    /**
     * The converter for a whole message: it is the entry point for encoding and decoding a tuple
     * in these tests.
     */
    static ProtobufConverter.ProtobufFieldConverter tupleConverter() {
        return ProtobufConverter.converters.get(DataType.TUPLE);
    }

    @Test
    public void schemaBecomesADescriptorAndBack() throws Exception {
        Descriptor desc = descriptorFor(ORDER);
        assertEquals("Order", desc.getName());
        assertEquals(10, desc.getFields().size());
        assertEquals(1, desc.findFieldByName("sym").getNumber());
        assertEquals(10, desc.findFieldByName("legs").getNumber());
        // A long becomes int64, so values beyond the int range survive.
        assertEquals(FieldDescriptorProto.Type.TYPE_INT64, desc.findFieldByName("id").toProto().getType());
        // No timestamp type is used in the descriptor: a timestamp is stored as a double.
        assertEquals(FieldDescriptorProto.Type.TYPE_DOUBLE, desc.findFieldByName("at").toProto().getType());
        assertEquals(FieldDescriptorProto.Type.TYPE_BYTES, desc.findFieldByName("raw").toProto().getType());
        assertTrue(desc.findFieldByName("tags").isRepeated());
        assertTrue(desc.findFieldByName("legs").isRepeated());
        assertEquals("Leg", desc.findFieldByName("leg").getMessageType().getName());

        // The reverse direction maps descriptor types back to schema types, so the timestamp field
        // at returns as a double, not a timestamp.
        Schema back = GenerateSchemaFromDesc.buildSchema(desc);
        assertEquals("Order", back.getName());
        assertEquals(CompleteDataType.forLong(), back.getField("id").getCompleteDataType());
        // timestamps travel as doubles
        assertEquals(CompleteDataType.forDouble(), back.getField("at").getCompleteDataType());
        assertEquals(CompleteDataType.forBlob(), back.getField("raw").getCompleteDataType());
        assertEquals(CompleteDataType.forList(CompleteDataType.forString()), back.getField("tags").getCompleteDataType());
        assertEquals(DataType.TUPLE, back.getField("leg").getDataType());
        assertEquals(CompleteDataType.forString(), back.getField("leg").getSchema().getField("venue").getCompleteDataType());
        assertEquals(DataType.TUPLE, back.getField("legs").getElementType().getDataType());

        // an unnamed schema gets a generated message name
        assertTrue(desc.findFieldByName("legs").getMessageType().getName().startsWith("protoName"));
    }

    @Test
    public void tupleRoundTripsThroughMessageBytes() throws Exception {
        Descriptor desc = descriptorFor(ORDER);
        Tuple in = ORDER.createTuple();
        in.setString("sym", "IBM");
        in.setInt("qty", 100);
        // 1L << 40 is 1099511627776, above the int range, so the round trip shows all 64 bits are
        // kept.
        in.setLong("id", 1L << 40);
        in.setDouble("px", 12.5);
        in.setBoolean("live", true);
        // 1600000000123 ms since the epoch, exactly representable as a double, so the equality at
        // the double check holds with zero tolerance.
        in.setTimestamp("at", Timestamp.msecs(0, 1_600_000_000_123L));
        in.setBlobBuffer("raw", ByteArrayView.makeView(new byte[] { 1, 2, 3 }));
        in.setList("tags", Arrays.asList("a", "b"));
        Tuple leg = LEG.createTuple();
        leg.setString("venue", "X");
        in.setTuple("leg", leg);
        Tuple fill1 = FILL.createTuple();
        fill1.setString("venue", "Y");
        Tuple fill2 = FILL.createTuple();
        fill2.setString("venue", "Z");
        in.setList("legs", Arrays.asList(fill1, fill2));

        // Encoding returns a Message for the tuple; its at field holds the timestamp as a double
        // of milliseconds.
        Message msg = (Message) tupleConverter().toProtobufField(in, CompleteDataType.forTuple(ORDER), desc, null, FORMAT);
        assertEquals(1_600_000_000_123.0, (Double) msg.getField(desc.findFieldByName("at")), 0.0);

        // Decoding accepts the serialized bytes here and a message object in the timestamp test.
        Tuple out = (Tuple) tupleConverter().fromProtobufField(msg.toByteArray(), CompleteDataType.forTuple(ORDER), desc,
                null, FORMAT);
        assertEquals("IBM", out.getString("sym"));
        assertEquals(100, out.getInt("qty"));
        assertEquals(1L << 40, out.getLong("id"));
        assertEquals(12.5, out.getDouble("px"), 0.0);
        assertTrue(out.getBoolean("live"));
        // The double field read into a timestamp field gives the same milliseconds back.
        assertEquals(1_600_000_000_123L, out.getTimestamp("at").toMsecs());
        assertTrue(Arrays.equals(new byte[] { 1, 2, 3 }, out.getBlobBuffer("raw").copyBytes()));
        assertEquals(Arrays.asList("a", "b"), out.getList("tags"));
        assertEquals("X", out.getTuple("leg").getString("venue"));
        // Checking the second element shows the order of repeated tuple values is kept.
        assertEquals("Z", ((Tuple) out.getList("legs").get(1)).getString("venue"));

        // bytes that are no message of the type fail the decode
        expectError("Failed to parse protobuf message for Order", () -> tupleConverter().fromProtobufField(
                new byte[] { (byte) 0xff, 1 }, CompleteDataType.forTuple(ORDER), desc, null, FORMAT));
    }

    /**
     * The converter follows the descriptor's field type, not the schema's: a timestamp goes into a
     * string field as formatted text and a double goes into a float field.
     */
    @Test
    public void timestampFollowsTheDescriptorType() throws Exception {
        // a hand-made descriptor: the timestamp as formatted text, the double as a float
        Descriptor desc = FileDescriptor.buildFrom(FileDescriptorProto.newBuilder().addMessageType(DescriptorProto
                .newBuilder().setName("Tick")
                .addField(FieldDescriptorProto.newBuilder().setName("at").setNumber(1)
                        .setType(FieldDescriptorProto.Type.TYPE_STRING))
                .addField(FieldDescriptorProto.newBuilder().setName("px").setNumber(2)
                        .setType(FieldDescriptorProto.Type.TYPE_FLOAT)))
                .build(), new FileDescriptor[0]).getMessageTypes().get(0);
        // The schema name does not have to match the hand-made message name "Tick".
        Schema tick = new Schema("", new Schema.Field("at", CompleteDataType.forTimestamp()),
                new Schema.Field("px", CompleteDataType.forDouble()));
        Tuple in = tick.createTuple();
        Timestamp at = Timestamp.msecs(0, 1_600_000_000_123L);
        in.setTimestamp("at", at);
        in.setDouble("px", 1.5);

        DynamicMessage msg = (DynamicMessage) tupleConverter().toProtobufField(in, CompleteDataType.forTuple(tick), desc,
                null, FORMAT);
        // The expected text is the same date formatted with FORMAT, so the string field holds
        // exactly the formatter's output.
        assertEquals(new java.text.SimpleDateFormat(FORMAT).format(at.toDate()), msg.getField(desc.findFieldByName("at")));
        // 1.5 is exact in a float, so narrowing from double loses nothing.
        assertEquals(1.5f, (Float) msg.getField(desc.findFieldByName("px")), 0f);

        Tuple out = (Tuple) tupleConverter().fromProtobufField(msg, CompleteDataType.forTuple(tick), desc, null, FORMAT);
        // Parsing the text back with FORMAT restores the exact milliseconds, because the pattern
        // keeps the milliseconds and the zone offset.
        assertEquals(at.toMsecs(), out.getTimestamp("at").toMsecs());
    }

    /**
     * A long schema field written into an int32 field is stored as an Integer: assertEquals(42,
     * ...) boxes 42 as an Integer, so a Long value would fail the check.
     */
    @Test
    public void aLongFillsAnInt32Field() throws Exception {
        Descriptor desc = FileDescriptor.buildFrom(FileDescriptorProto.newBuilder().addMessageType(DescriptorProto
                .newBuilder().setName("Count").addField(FieldDescriptorProto.newBuilder().setName("n").setNumber(1)
                        .setType(FieldDescriptorProto.Type.TYPE_INT32)))
                .build(), new FileDescriptor[0]).getMessageTypes().get(0);
        Schema count = new Schema("", new Schema.Field("n", CompleteDataType.forLong()));
        Tuple in = count.createTuple();
        in.setLong("n", 42L);
        Message msg = (Message) tupleConverter().toProtobufField(in, CompleteDataType.forTuple(count), desc, null, FORMAT);
        assertEquals(42, msg.getField(desc.findFieldByName("n")));
    }

    @Test
    public void conversionErrors() throws Exception {
        Descriptor desc = descriptorFor(ORDER);
        // Every field of a new tuple is null, and a null for a string field is rejected with this
        // message.
        Tuple nulls = ORDER.createTuple();
        expectError("Protobuf String field cannot be set null",
                () -> tupleConverter().toProtobufField(nulls, CompleteDataType.forTuple(ORDER), desc, null, FORMAT));

        // The field nope has no match in the Order descriptor, so encoding fails.
        Schema extra = new Schema("", new Schema.Field("nope", CompleteDataType.forInt()));
        Tuple t = extra.createTuple();
        t.setInt("nope", 1);
        expectError("No matching field found in the Descriptor",
                () -> tupleConverter().toProtobufField(t, CompleteDataType.forTuple(extra), desc, null, FORMAT));

        // a repeated field with two values cannot fill a scalar field of the tuple
        Schema scalarTags = new Schema("", new Schema.Field("tags", CompleteDataType.forString()));
        // The descriptor's repeated tags field gets two values, but the target schema wants a
        // single string, so decoding fails instead of picking one value.
        DynamicMessage twoTags = DynamicMessage.newBuilder(desc).addRepeatedField(desc.findFieldByName("tags"), "a")
                .addRepeatedField(desc.findFieldByName("tags"), "b").build();
        expectError("Input stream is a list but requiring a String for field : tags",
                () -> tupleConverter().fromProtobufField(twoTags, CompleteDataType.forTuple(scalarTags), desc, null, FORMAT));
    }

    /**
     * Lets the lambdas throw the checked StreamBaseException, which Runnable or Supplier could
     * not.
     */
    interface Conversion {
        Object run() throws StreamBaseException;
    }

    /**
     * fail throws an AssertionError, which is not caught here, so a conversion that succeeds ends
     * the test; a StreamBaseException must carry exactly the given message.
     */
    static void expectError(String message, Conversion c) {
        try {
            c.run();
            fail("expected: " + message);
        } catch (StreamBaseException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
