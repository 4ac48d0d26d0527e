/*
 * Checks tuple storage for every field type. Set values must read back unchanged in memory, and
 * again after serializing to the packed byte form in both byte orders. They must also survive as a
 * read-only view over those bytes and as a writable copy of that view. Further tests cover null
 * fields and dotted nested paths, list element type checks and copying, CSV text round trips, and
 * interval parsing. The filled and assertFilled helpers share one set of values, so every form is
 * checked against the same expectations.
 */
package com.melnodor.sb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.util.CSV;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Setting and getting tuple fields of every type, in memory and through the packed byte form.
 */
public class TupleTest {

    private static final Schema POINT = new Schema("point",
            new Schema.Field("x", CompleteDataType.forInt()),
            new Schema.Field("label", CompleteDataType.forString()));

    /**
     * Covers each scalar type and a nested tuple. It also has lists of longs, of tuples and of
     * string lists, plus a function over POINT's fields.
     */
    private static final Schema ALL = new Schema("all",
            new Schema.Field("b", CompleteDataType.forBool()),
            new Schema.Field("i", CompleteDataType.forInt()),
            new Schema.Field("l", CompleteDataType.forLong()),
            new Schema.Field("d", CompleteDataType.forDouble()),
            new Schema.Field("s", CompleteDataType.forString()),
            new Schema.Field("ts", CompleteDataType.forTimestamp()),
            new Schema.Field("blob", CompleteDataType.forBlob()),
            new Schema.Field("p", CompleteDataType.forTuple(POINT)),
            new Schema.Field("longs", CompleteDataType.forLongList()),
            new Schema.Field("points", CompleteDataType.forList(CompleteDataType.forTuple(POINT))),
            new Schema.Field("matrix", CompleteDataType.forList(CompleteDataType.forStringList())),
            new Schema.Field("f", CompleteDataType.forFunction(POINT, CompleteDataType.forInt())));

    private static Tuple point(int x, String label) throws TupleException {
        Tuple p = POINT.createTuple();
        p.setInt("x", x);
        p.setString("label", label);
        return p;
    }

    /**
     * Each value tests an edge: a negative int, a long beyond 32 bits, and a string with a
     * non-ASCII letter, a comma and quotes. The lists hold null elements, an empty inner list and
     * a label containing a comma. Only p.x is set, so p.label stays null.
     */
    private static Tuple filled(ByteOrder order) throws StreamBaseException {
        Tuple t = ALL.createTuple(order);
        t.setBoolean("b", true);
        t.setInt("i", -7);
        t.setLong("l", 1L << 40);
        t.setDouble("d", 2.5);
        t.setString("s", "h\u00e9llo, \"world\"");
        t.setTimestamp("ts", Timestamp.msecs(Timestamp.TIMESTAMP, 1234567L));
        t.setBlobBuffer("blob", ByteArrayView.makeView(new byte[] { 1, 2, 3 }));
        t.setInt("p.x", 3);
        // Int values are accepted for list(long) and read back as longs: assertFilled expects 1L
        // and 3L.
        t.setList("longs", Arrays.asList(1, null, 3));
        t.setList("points", Arrays.asList(point(1, "a"), null, point(2, "b,c")));
        t.setList("matrix", Arrays.asList(Arrays.asList("x", null), Arrays.<String>asList()));
        // The function has no environment and no name. It is built with the field's own function
        // type.
        t.setFunction("f", new BasicFunction((CompleteDataType.FunctionType) ALL.getField("f").getCompleteDataType(),
                null, "function (x int, label string) -> int { x + 1 }", "x + 1", null));
        return t;
    }

    private static void assertFilled(Tuple t) throws StreamBaseException {
        assertTrue(t.getBoolean("b"));
        assertEquals(-7, t.getInt("i"));
        assertEquals(1L << 40, t.getLong("l"));
        assertEquals(2.5, t.getDouble("d"), 0);
        assertEquals("h\u00e9llo, \"world\"", t.getString("s"));
        assertEquals(1234567L, t.getTimestamp("ts").toMsecs());
        assertEquals(ByteArrayView.makeView(new byte[] { 1, 2, 3 }), t.getBlobBuffer("blob"));
        assertEquals(3, t.getInt("p.x"));
        assertTrue(t.isNull("p.label"));
        assertEquals(Arrays.asList(1L, null, 3L), t.getList("longs"));
        List<Tuple> points = t.getList("points");
        assertEquals(3, points.size());
        assertEquals("b,c", points.get(2).getString("label"));
        assertNull(points.get(1));
        assertEquals(Arrays.asList(Arrays.asList("x", null), Arrays.asList()), t.getList("matrix"));
        assertEquals("x + 1", t.getFunction("f").getBody());
    }

    @Test
    public void fieldsOfEveryTypeSurviveThePackedForm() throws StreamBaseException {
        for (ByteOrder order : new ByteOrder[] { ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN }) {
            Tuple t = filled(order);
            assertFilled(t);
            // getSizeUpperBound sizes the buffer. serialize returns the byte count written, which
            // must equal getTupleLength both before and after reading back.
            byte[] buf = new byte[t.getSizeUpperBound()];
            int len = t.serialize(buf, 0);
            assertEquals(len, t.getTupleLength());
            // The read-only tuple is built over buf at offset 0 with the byte order used to write
            // it.
            Tuple read = ALL.createReadOnlyTuple(buf, 0, order);
            assertEquals(len, read.getTupleLength());
            assertFilled(read);
            assertFilled(read.createWritableTuple());
        }
    }

    @Test
    public void nullsAndNestedPaths() throws StreamBaseException {
        Tuple t = ALL.createTuple();
        // A new tuple has every field null. Reading a nested field through a null tuple throws
        // NullValueException rather than giving a default.
        for (Schema.Field f : ALL) {
            assertTrue(f.getName(), t.isNull(f));
            assertNull(t.getField(f));
        }
        try {
            t.getInt("p.x");
            fail("null nested tuple read");
        } catch (NullValueException expected) {
        }
        // setting a nested field creates the enclosing tuple
        t.setString("p.label", "here");
        assertFalse(t.isNull("p"));
        t.getAllocatedTuple("p").setInt("x", 9);
        assertEquals(9, t.getInt("p.x"));
        // Setting a list to null makes the field null, and the map view shows null for it. The p
        // entry equals a POINT tuple with x 9 and label here.
        t.setList("longs", null);
        assertTrue(t.isNull("longs"));
        assertNull(t.toMapView().get("longs"));
        assertEquals(point(9, "here"), t.toMapView().get("p"));
    }

    @Test
    public void listElementsMustFitTheElementType() throws StreamBaseException {
        Tuple t = ALL.createTuple();
        try {
            // A string in list(long) and a list in a string field both throw TupleException.
            t.setList("longs", Arrays.asList("1"));
            fail("string in list(long)");
        } catch (TupleException expected) {
        }
        try {
            t.setList("s", Arrays.asList("1"));
            fail("list in string field");
        } catch (TupleException expected) {
        }
        // the stored list is a copy
        List<Tuple> src = Arrays.asList(point(1, "a"));
        t.setList("points", src);
        // Changing the source tuple after setList leaves the stored element at x 1.
        src.get(0).setInt("x", 5);
        assertEquals(1, t.<Tuple>getList("points").get(0).getInt("x"));
    }

    @Test
    public void csvTextRoundTrip() throws StreamBaseException {
        // Builds an unnamed schema from five of ALL's field objects. toString gives the CSV text,
        // readCSVLine splits it with '"' quotes and ',' separators, and createTuple parses the
        // pieces. Quotes and commas in strings and nested labels must survive.
        Schema s = new Schema(null, ALL.getField("i"), ALL.getField("s"), ALL.getField("longs"),
                ALL.getField("points"), ALL.getField("matrix"));
        Tuple t = s.createTuple();
        t.setInt("i", 4);
        t.setString("s", "a \"q\", b");
        t.setList("longs", Arrays.asList(5L, null));
        t.setList("points", Arrays.asList(point(1, "x,y")));
        t.setList("matrix", Arrays.asList(Arrays.asList("p", "q")));
        Tuple back = s.createTuple(CSV.readCSVLine(t.toString(), '"', ','));
        assertEquals(t, back);
    }

    @Test
    public void intervalTextWithOnlyAFraction() throws StreamBaseException {
        // A leading dot is read as a fraction of a second: .25 gives 250 ms and -.5 gives -500 ms.
        assertEquals(250L, Timestamp.fromString(".25").toMsecs());
        assertEquals(-500L, Timestamp.fromString("-.5").toMsecs());
    }
}
