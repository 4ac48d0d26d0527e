/*
 * Checks wrapper tuples. ReadWriteTupleWrapper copies a read-only base before its first write, and
 * its clones stay apart from later changes. ReadOnlyTupleByIndexWrapper shows a base tuple's
 * values under another schema's names by field position and refuses writes. The tests also cover
 * TupleUtil.appendString quoting and verbose output, type checks in copyField, and Schema's
 * capture-name-insensitive equality and subset test.
 */
package com.melnodor.sb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.util.CSV;

import org.junit.Test;

/**
 * Tuples that stand for other tuples, and the server's tuple and schema helpers.
 */
public class TupleWrapperTest {

    private static final Schema SCHEMA = new Schema(null, new Schema.Field("a", CompleteDataType.forInt()),
            new Schema.Field("b", CompleteDataType.forString()));

    private static Tuple tuple(int a, String b) throws TupleException {
        Tuple t = SCHEMA.createTuple();
        t.setInt("a", a);
        t.setString("b", b);
        return t;
    }

    @Test
    public void readWriteWrapperCopiesAReadOnlyBaseOnFirstWrite() throws Exception {
        // The read-only wrapper shows the base under the same schema. The read-write wrapper reads
        // through it until the first set.
        Tuple readOnly = new ReadOnlyTupleByIndexWrapper(SCHEMA, tuple(1, "x"));
        ReadWriteTupleWrapper w = new ReadWriteTupleWrapper(readOnly);
        assertEquals(1, w.getInt("a"));
        // The write swaps the base for a writable copy. The original keeps a=1 while the new base
        // has a=2.
        w.setInt("a", 2);
        assertNotSame(readOnly, w.getBaseTuple());
        assertEquals(2, w.getBaseTuple().getInt("a"));
        assertEquals(1, readOnly.getInt("a"));
    }

    @Test
    public void aCloneOfAWrapperKeepsItsValuesWhenTheWrapperMovesOn() throws Exception {
        ReadWriteTupleWrapper w = new ReadWriteTupleWrapper(tuple(1, "x"));
        // The clone holds its own values: swapping the wrapper's base or writing to it leaves the
        // clone unchanged. Writing to the clone leaves the wrapper at a=2.
        Tuple copy = w.clone();
        w.setBaseTuple(tuple(2, "y"));
        w.setString("b", "z");
        assertEquals(1, copy.getInt("a"));
        assertEquals("x", copy.getString("b"));
        copy.setInt("a", 3);
        assertEquals(2, w.getInt("a"));
    }

    @Test
    public void readOnlyWrapperShowsTheBaseUnderItsOwnNames() throws Exception {
        Schema visible = new Schema(null, new Schema.Field("count", CompleteDataType.forInt()),
                new Schema.Field("label", CompleteDataType.forString()));
        // Fields match by index, so count reads a and label reads b. A writable copy keeps the
        // visible names, while setNull throws UnsupportedOperationException.
        Tuple view = new ReadOnlyTupleByIndexWrapper(visible, tuple(7, "seven"));
        assertEquals(7, view.getInt("count"));
        assertEquals("seven", view.getString("label"));
        assertEquals(7, view.createWritableTuple().getInt("count"));
        try {
            view.setNull("label");
            fail();
        } catch (UnsupportedOperationException e) {
            // read-only
        }
    }

    @Test
    public void appendStringQuotesStringsThatLookLikeNull() throws Exception {
        Tuple t = tuple(3, "null");
        StringBuilder csv = new StringBuilder();
        // The string value null equals the null text given, so it is quoted to keep it apart from
        // a null field. In the verbose form, a field that really is null is written bare as
        // b=null.
        TupleUtil.appendString(t, csv, CSV.DEFAULT_FORMAT, false, false, "null", true);
        assertEquals("3,\"null\"", csv.toString());
        t.setNull("b");
        StringBuilder verbose = new StringBuilder();
        TupleUtil.appendString(t, verbose, CSV.DEFAULT_FORMAT, true, false, "null", false);
        assertEquals("(a=3,b=null)", verbose.toString());
    }

    @Test
    public void copyFieldChecksTypes() throws Exception {
        Tuple from = tuple(5, "five");
        Tuple to = SCHEMA.createTuple();
        from.copyField(SCHEMA.getField("b"), to, SCHEMA.getField("b"));
        assertEquals("five", to.getString("b"));
        try {
            // Copying the int a into the string b throws a TupleException whose message contains
            // Cannot copy. The b to b copy above succeeds.
            from.copyField(SCHEMA.getField("a"), to, SCHEMA.getField("b"));
            fail();
        } catch (TupleException e) {
            assertTrue(e.getMessage().contains("Cannot copy"));
        }
    }

    @Test
    public void equalsNoCaptureIgnoresCaptureNamesOnly() {
        Schema c1 = new Schema(null, new Schema.Field("a", CompleteDataType.forInt()),
                new Schema.Field("c", CompleteDataType.forCapture("x")));
        Schema c2 = new Schema(null, new Schema.Field("a", CompleteDataType.forInt()),
                new Schema.Field("c", CompleteDataType.forCapture("y")));
        Schema other = new Schema(null, new Schema.Field("a", CompleteDataType.forLong()),
                new Schema.Field("c", CompleteDataType.forCapture("x")));
        // c1 and c2 differ only in capture names and compare equal. other differs in a's type and
        // does not. A schema with just a int counts as a subset of c1.
        assertTrue(c1.equalsNoCapture(c2));
        assertTrue(!c1.equalsNoCapture(other));
        assertTrue(new Schema(null, new Schema.Field("a", CompleteDataType.forInt())).isSubsetOf(c1));
    }
}
