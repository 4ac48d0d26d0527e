/*
 * Loads Avro.sbapp once, with BLOB_SCHEMA in place of @SCHEMA@, and feeds its Orders and Blobs
 * streams. The blobs that come out are decoded with schemas written in the test, and decoded
 * tuples are compared with the values that went in. order builds one fully filled Orders tuple,
 * read decodes a blob field with a given writer schema through the Avro generic reader, and
 * scoreBlob writes an Avro record for the decoding side. One Orders tuple reaches several outputs,
 * so dropEarlierOutputs empties the output streams before each test. The typecheck tests load
 * small applications into a container named "bad" on the same server and collect the messages of
 * the whole cause chain.
 */
package com.melnodor.sb.adapter.avro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.Encoder;
import org.apache.avro.io.EncoderFactory;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tuple To Avro and Avro To Tuple in Avro.sbapp: a whole tuple (lists, a nested tuple, a map as a list of key/value
 * tuples) to Avro binary with the schema made from the tuple schema and back; one sub-tuple field with a user Avro
 * schema; an Avro blob written by the test (float, fixed, map, a field the tuple lacks) to a tuple; null fields, a
 * malformed blob and typecheck errors (the user Avro schema is parsed only when the operator starts).
 */
public class AvroOperatorsTest {
    /** The writer schema of the blobs the test makes for DecodeBlob */
    private static final String BLOB_SCHEMA = "{\"type\":\"record\",\"name\":\"Score\",\"fields\":["
            + "{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"score\",\"type\":\"float\"},"
            + "{\"name\":\"code\",\"type\":{\"type\":\"fixed\",\"name\":\"Code\",\"size\":3}},"
            + "{\"name\":\"skipped\",\"type\":\"int\"},{\"name\":\"counts\",\"type\":{\"type\":\"map\",\"values\":\"int\"}}]}";

    /** The Avro schema Tuple To Avro makes from the Orders schema: every field a union with null */
    private static final String ORDER_SCHEMA = "{\"type\":\"record\",\"name\":\"record\",\"namespace\":\"com.example\","
            + "\"fields\":[" + field("sym", "\"string\"") + "," + field("qty", "\"int\"") + "," + field("px", "\"double\"")
            + "," + field("id", "\"long\"") + "," + field("ok", "\"boolean\"") + "," + field("at", "\"long\"") + ","
            + field("raw", "\"bytes\"") + "," + field("tags", "{\"type\":\"array\",\"items\":[\"null\",\"string\"]}") + ","
            + field("leg", "{\"type\":\"record\",\"name\":\"leg\",\"fields\":[" + field("venue", "\"string\"") + ","
                    + field("size", "\"int\"") + "]}")
            + "," + field("props", "{\"type\":\"map\",\"values\":[\"null\",\"long\"]}") + "]}";

    /**
     * One embedded server serves every test; it is started in startServer and shut down in
     * stopServer.
     */
    private static SBServerManager server;

    /**
     * Makes a field whose type is a union with null first; for example, field("qty", "\"int\"")
     * gives {"name":"qty","type":["null","int"]}.
     */
    private static String field(String name, String type) {
        return "{\"name\":\"" + name + "\",\"type\":[\"null\"," + type + "]}";
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        server.loadAppString(app(), "default");
        server.startContainers();
    }

    /** Every Orders tuple goes to three outputs: each test reads only its own tuples */
    @Before
    public void dropEarlierOutputs() throws Exception {
        server.drain();
        // Four streams are emptied: the three that Orders tuples reach and BlobDecoded, so no test
        // reads a tuple left by another.
        for (String stream : new String[] { "Encoded", "Decoded", "LegEncoded", "BlobDecoded" }) {
            server.getDequeuer(stream).dequeue(-1, 0, TimeUnit.MILLISECONDS);
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdownServer();
    }

    private static String app() throws Exception {
        try (InputStream in = AvroOperatorsTest.class.getResourceAsStream("Avro.sbapp")) {
            // The schema goes inside the XML of the application, so its double quotes are written
            // as &quot;.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("@SCHEMA@",
                    BLOB_SCHEMA.replace("\"", "&quot;"));
        }
    }

    /**
     * Sets every field, including a null element inside tags and props as a list holding one
     * key/value tuple (k1 → 42); with withLeg false, leg stays null.
     */
    private static Tuple order(Enqueuer orders, boolean withLeg) throws Exception {
        Tuple t = orders.getSchema().createTuple();
        t.setString("sym", "IBM");
        t.setInt("qty", 100);
        t.setDouble("px", 99.5);
        t.setLong("id", 12345678901L);
        t.setBoolean("ok", true);
        // The Avro record carries this timestamp as the same millisecond count in a long field.
        t.setTimestamp("at", Timestamp.msecs(0, 1_600_000_000_123L));
        t.setBlobBuffer("raw", ByteArrayView.makeView(new byte[] { 1, 2, 3 }));
        t.setList("tags", Arrays.asList("a", null, "b"));
        if (withLeg) {
            Tuple leg = t.getSchema().getField("leg").getSchema().createTuple();
            leg.setString("venue", "XNYS");
            leg.setInt("size", 7);
            t.setTuple("leg", leg);
        }
        // The key/value schema is taken from the element type of props, so it always matches the
        // application's declaration.
        com.melnodor.sb.Schema kv = t.getSchema().getField("props").getElementType().getSchema();
        Tuple prop = kv.createTuple();
        prop.setString("key", "k1");
        prop.setLong("value", 42L);
        t.setList("props", Arrays.asList(prop));
        return t;
    }

    /**
     * Binary Avro carries no schema, so the blob can only be read with the writer's schema; a
     * different schema gives wrong values or a failure.
     */
    private static GenericRecord read(String schema, Tuple t, String field) throws Exception {
        byte[] bytes = t.getBlobBuffer(field).copyBytes();
        Schema s = new Schema.Parser().parse(schema);
        return new GenericDatumReader<GenericRecord>(s).read(null, DecoderFactory.get().binaryDecoder(bytes, null));
    }

    @Test
    public void tupleIsEncodedAsAvroAndDecodedBack() throws Exception {
        Enqueuer orders = server.getEnqueuer("Orders");
        Dequeuer encoded = server.getDequeuer("Encoded");
        Dequeuer decoded = server.getDequeuer("Decoded");
        Tuple in = order(orders, true);
        orders.enqueue(in);

        // The input fields go out unchanged under passThrough, beside the blob.
        Tuple enc = encoded.dequeue(1).get(0);
        assertEquals("IBM", enc.getTuple("passThrough").getString("sym"));
        GenericRecord r = read(ORDER_SCHEMA, enc, "avroData");
        assertEquals("IBM", r.get("sym").toString());
        // The generic reader returns Integer, Double, Long and Boolean, so these compare as boxed
        // values; strings come back as Utf8, hence toString.
        assertEquals(100, r.get("qty"));
        assertEquals(99.5, r.get("px"));
        assertEquals(12345678901L, r.get("id"));
        assertEquals(true, r.get("ok"));
        assertEquals(1_600_000_000_123L, r.get("at"));
        // Avro bytes are read as a ByteBuffer, which equals another ByteBuffer with the same
        // remaining content.
        assertEquals(ByteBuffer.wrap(new byte[] { 1, 2, 3 }), r.get("raw"));
        // a null list element stays in its place
        assertEquals("[a, null, b]", r.get("tags").toString());
        assertEquals("XNYS", ((GenericRecord) r.get("leg")).get("venue").toString());
        // The list of key/value tuples was written as an Avro map, so it prints as {k1=42}.
        assertEquals("{k1=42}", r.get("props").toString());

        // Decoded holds the Avro blob read back into a tuple under avroData.
        Tuple back = decoded.dequeue(1).get(0).getTuple("avroData");
        assertEquals("IBM", back.getString("sym"));
        assertEquals(100, back.getInt("qty"));
        assertEquals(99.5, back.getDouble("px"), 0.0);
        assertEquals(12345678901L, back.getLong("id"));
        assertTrue(back.getBoolean("ok"));
        assertEquals(1_600_000_000_123L, back.getTimestamp("at").toMsecs());
        assertArrayEquals(new byte[] { 1, 2, 3 }, back.getBlobBuffer("raw").copyBytes());
        assertEquals(Arrays.asList("a", null, "b"), back.getList("tags"));
        assertEquals(7, back.getTuple("leg").getInt("size"));
        // On the way back, the map is again a list of key/value tuples.
        Tuple prop = (Tuple) back.getList("props").get(0);
        assertEquals("k1", prop.getString("key"));
        assertEquals(42L, prop.getLong("value"));
    }

    @Test
    public void subTupleFieldIsEncodedWithTheUserSchema() throws Exception {
        Enqueuer orders = server.getEnqueuer("Orders");
        Dequeuer legs = server.getDequeuer("LegEncoded");
        orders.enqueue(order(orders, true));
        Tuple out = legs.dequeue(1).get(0);
        // With a user schema, the output has only the avroData field and no pass-through.
        assertEquals(1, out.getSchema().getFieldCount());
        // The user schema uses plain types, not unions with null as in ORDER_SCHEMA, so this
        // reader schema has no unions either.
        GenericRecord leg = read("{\"type\":\"record\",\"name\":\"Leg\",\"fields\":[{\"name\":\"venue\",\"type\":\"string\"},"
                + "{\"name\":\"size\",\"type\":\"int\"}]}", out, "avroData");
        assertEquals("XNYS", leg.get("venue").toString());
        assertEquals(7, leg.get("size"));

        // a null field gives a null blob
        orders.enqueue(order(orders, false));
        Tuple nullLeg = legs.dequeue(1).get(0);
        assertTrue(nullLeg.toString(), nullLeg.isNull("avroData"));
    }

    /**
     * Writes a record in BLOB_SCHEMA with float 2.5, three fixed bytes, an int skipped and the map
     * x → 3.
     */
    private static byte[] scoreBlob(String name) throws Exception {
        Schema s = new Schema.Parser().parse(BLOB_SCHEMA);
        GenericRecord r = new GenericData.Record(s);
        r.put("name", name);
        r.put("score", 2.5f);
        r.put("code", new GenericData.Fixed(s.getField("code").schema(), new byte[] { 7, 8, 9 }));
        r.put("skipped", 1);
        Map<String, Integer> counts = new TreeMap<>();
        counts.put("x", 3);
        r.put("counts", counts);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Encoder encoder = EncoderFactory.get().binaryEncoder(out, null);
        new GenericDatumWriter<GenericRecord>(s).write(r, encoder);
        // The binary encoder buffers its output, and without flush the stream can still be empty.
        encoder.flush();
        return out.toByteArray();
    }

    /**
     * With null bytes, payload stays null; key travels as a pass-through field.
     */
    private static void enqueueBlob(byte[] bytes, String key) throws Exception {
        Enqueuer blobs = server.getEnqueuer("Blobs");
        Tuple t = blobs.getSchema().createTuple();
        if (bytes != null) {
            t.setBlobBuffer("payload", ByteArrayView.makeView(bytes));
        }
        t.setString("key", key);
        blobs.enqueue(t);
    }

    @Test
    public void avroBlobIsDecodedWithTheWriterSchema() throws Exception {
        Dequeuer out = server.getDequeuer("BlobDecoded");
        enqueueBlob(scoreBlob("Ann"), "k1");
        Tuple t = out.dequeue(1).get(0);
        assertEquals("k1", t.getTuple("passThrough").getString("key"));
        Tuple data = t.getTuple("avroData");
        assertEquals("Ann", data.getString("name"));
        // 2.5 is exact as a float, so widening it to a double compares with a zero tolerance.
        assertEquals(2.5, data.getDouble("score"), 0.0);
        // The fixed of size 3 arrives as a blob, and the map arrives as a list of key/value
        // tuples.
        assertArrayEquals(new byte[] { 7, 8, 9 }, data.getBlobBuffer("code").copyBytes());
        List<?> counts = data.getList("counts");
        assertEquals(1, counts.size());
        assertEquals("x", ((Tuple) counts.get(0)).getString("key"));
        assertEquals(3, ((Tuple) counts.get(0)).getInt("value"));

        // a null blob: no data, the pass-through fields still go out
        enqueueBlob(null, "k2");
        t = out.dequeue(1).get(0);
        assertTrue(t.isNull("avroData"));
        assertEquals("k2", t.getTuple("passThrough").getString("key"));
    }

    @Test
    public void malformedBlobGivesNoTuple() throws Exception {
        Dequeuer out = server.getDequeuer("BlobDecoded");
        try {
            // a string length of -64
            enqueueBlob(new byte[] { 0x7f }, "bad");
        }
        catch (RuntimeException | StreamBaseException e) {
            // the operator's error may come back to the enqueuing client
        }
        // No tuple within a second for the bad blob; the good blob after it shows the operator
        // still processes input.
        assertTrue(out.dequeue(0, 1, TimeUnit.SECONDS).isEmpty());
        enqueueBlob(scoreBlob("Bob"), "good");
        assertEquals("Bob", out.dequeue(1).get(0).getTuple("avroData").getString("name"));
    }

    /**
     * The application has a blob field b and a string field s; params choose the operator class
     * and its properties.
     */
    private static String typecheckError(String params) throws Exception {
        String app = "<modify version=\"1\"><add><stream name=\"In\"><schema><field name=\"b\" type=\"blob\"/>"
                + "<field name=\"s\" type=\"string\"/></schema></stream><output-stream name=\"Out\"/>"
                + "<box name=\"Op\" type=\"java\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"Out\"/>"
                + params + "</box></add></modify>";
        try {
            server.loadAppString(app, "bad");
        }
        catch (StreamBaseException e) {
            StringBuilder messages = new StringBuilder();
            // The message of the exception and of each cause goes on its own line, because the
            // expected text may sit in any of them.
            for (Throwable t = e; t != null; t = t.getCause()) {
                messages.append(t.getMessage()).append('\n');
            }
            return messages.toString();
        }
        throw new AssertionError("loaded: " + params);
    }

    private static void assertContains(String part, String text) {
        // The full text is the assertion message, so a failure shows every message that was
        // collected.
        assertTrue(text, text.contains(part));
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        String toAvro = "<param name=\"javaclass\" value=\"com.melnodor.sb.adapter.avro.TupleToAvro\"/>";
        String toTuple = "<param name=\"javaclass\" value=\"com.melnodor.sb.adapter.avro.AvroToTuple\"/>";
        // An escaped schema with one int field a, valid XML inside the attribute value.
        String schema = "<param name=\"schema\" value=\"&lt;schema&gt;&lt;field name=&quot;a&quot; type=&quot;int&quot;/&gt;&lt;/schema&gt;\"/>";
        // s is a string, not a tuple, so Tuple To Avro refuses it as the field to encode.
        assertContains("The field 's' must exist in the input tuple and be of type tuple.",
                typecheckError(toAvro + "<param name=\"avroFieldName\" value=\"s\"/>"));
        // s is not a blob, so Avro To Tuple refuses it as its input field.
        assertContains("The field Avro Field Name must have a value and be a valid blob field in the input tuple.",
                typecheckError(toTuple + schema + "<param name=\"avroFieldName\" value=\"s\"/>"));
        // An empty schema element defines no fields and is refused.
        assertContains("A schema must be defined.", typecheckError(toTuple + "<param name=\"avroFieldName\" value=\"b\"/>"
                + "<param name=\"schema\" value=\"&lt;schema/&gt;\"/>"));
    }
}
