/*
 * Checks TupleJSONUtil in three areas. The first is JSON path lookups. The second is round trips
 * through JSON text of a tuple with nested tuples, lists, a blob, a timestamp and a function,
 * under each output option. The third is the difference between strict reading, which rejects
 * mistyped values, and loose reading, which converts them.
 */
package com.melnodor.sb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.EnumSet;

import org.junit.Test;

/**
 * Tuples written as JSON read back as equal tuples; strict and loose reading.
 */
public class TupleJSONUtilTest {

    private static final Schema INNER = new Schema("inner", new Schema.Field("n", CompleteDataType.forLong()));
    /**
     * The field missing is never set, so each round trip also carries a null string field.
     */
    private static final Schema SCHEMA = new Schema("s",
            new Schema.Field("i", CompleteDataType.forInt()),
            new Schema.Field("ts", CompleteDataType.forTimestamp()),
            new Schema.Field("blob", CompleteDataType.forBlob()),
            new Schema.Field("inner", CompleteDataType.forTuple(INNER)),
            new Schema.Field("list", CompleteDataType.forList(CompleteDataType.forTuple(INNER))),
            new Schema.Field("f", CompleteDataType.forFunction(INNER, CompleteDataType.forLong())),
            new Schema.Field("missing", CompleteDataType.forString()));

    @Test
    public void jsonPathGivesStringsAsTheyAreAndOtherValuesAsJson() throws Exception {
        String json = "{\"a\":{\"b\":7,\"s\":\"x\",\"n\":null,\"l\":[1,2]}}";
        // A path to a string returns its bare text and a JSON null gives Java null. Numbers and
        // arrays come back as JSON text, and a path to an absent key throws.
        assertEquals("7", TupleJSONUtil.jsonPath(json, "$.a.b"));
        assertEquals("x", TupleJSONUtil.jsonPath(json, "$.a.s"));
        assertEquals(null, TupleJSONUtil.jsonPath(json, "$.a.n"));
        assertEquals("[1,2]", TupleJSONUtil.jsonPath(json, "$.a.l"));
        try {
            TupleJSONUtil.jsonPath(json, "$.a.none");
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void tuplesRoundTripAsObjectsAndArrays() throws StreamBaseException {
        Tuple t = SCHEMA.createTuple();
        t.setInt("i", 3);
        t.setTimestamp("ts", Timestamp.msecs(Timestamp.TIMESTAMP, 86400000L));
        t.setBlobBuffer("blob", ByteArrayView.makeView(new byte[] { 0, -1, 7 }));
        // Setting inner.n creates the nested inner tuple. The list then holds that tuple followed
        // by a null element.
        t.setLong("inner.n", 12L);
        t.setList("list", Arrays.asList(t.getTuple("inner"), null));
        Tuple env = INNER.createTuple();
        env.setLong("n", 5L);
        // The function carries an environment tuple (n=5), its full text, its body and the name
        // add. The tuple equals check after reading covers all of these.
        t.setFunction("f", new BasicFunction((CompleteDataType.FunctionType) SCHEMA.getField("f").getCompleteDataType(),
                env, "function add (n long) -> long { n + 5 }", "n + 5", "add"));
        // Each option is tried alone: map form, list form, and timestamps written as longs. Every
        // output is read back with the same strict reader.
        for (EnumSet<TupleJSONUtil.Options> options : Arrays.asList(EnumSet.of(TupleJSONUtil.Options.PREFER_MAP),
                EnumSet.of(TupleJSONUtil.Options.PREFER_LIST), EnumSet.of(TupleJSONUtil.Options.TIMESTAMP_AS_LONG))) {
            Tuple back = SCHEMA.createTuple();
            TupleJSONUtil.setTupleFromJSON(back, TupleJSONUtil.toJSONString(t, options));
            assertEquals(options.toString(), t, back);
        }
    }

    @Test
    public void strictReadingRejectsWhatLooseReadingConverts() throws StreamBaseException {
        // Here i is a string, list is a single object rather than an array, and other is not a
        // field of the schema. The strict reader rejects this input.
        String json = "{\"i\": \"42\", \"list\": {\"n\": 1}, \"other\": true}";
        try {
            TupleJSONUtil.setTupleFromJSON(SCHEMA.createTuple(), json);
            fail("strict read accepted a string for an int");
        } catch (TupleException expected) {
        }
        Tuple t = SCHEMA.createTuple();
        // The loose reader turns "42" into 42 and wraps the lone object as a one-element list.
        TupleJSONUtil.setTupleFromJSONLoose(t, json);
        assertEquals(42, t.getInt("i"));
        assertEquals(1L, t.<Tuple>getList("list").get(0).getLong("n"));
        // Each element may be an object keyed by name or an array by field position: [2] sets n to
        // 2.
        assertEquals(2L, TupleJSONUtil.getTuplesFromJSON(INNER, "[{\"n\": 1}, [2]]").get(1).getLong("n"));
    }

    @Test
    public void looseReadingTakesBareFunctionText() throws StreamBaseException {
        Tuple t = SCHEMA.createTuple();
        // Loose reading takes a function as its plain text, kept as the string form. It also takes
        // a JSON object string with a body key, which sets the body.
        TupleJSONUtil.setTupleFromJSONLoose(t, "{\"f\": \"function (n long) -> long { n + 1 }\"}");
        assertEquals("function (n long) -> long { n + 1 }", t.getFunction("f").getStringRep());
        TupleJSONUtil.setTupleFromJSONLoose(t, "{\"f\": \"{\\\"body\\\": \\\"n + 2\\\"}\"}");
        assertEquals("n + 2", t.getFunction("f").getBody());
    }
}
