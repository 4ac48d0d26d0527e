/*
 * Exercises the expression language by building one SELECT from a list of expressions, running it
 * over a single fixed input tuple and comparing the comma-separated output. evaluate loads a fresh
 * application on every call, and outputTypes then reads the declared types of that application's
 * Out stream, so outputTypes must follow an evaluate call. Run-time failures are checked by
 * routing the failing tuple to an Err stream, while typecheck failures surface as a
 * StreamBaseException thrown from load.
 */
package com.melnodor.sb.operators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The built-in function library in a running Map: string, math, list, tuple, time, JSON and BSON
 * functions, the rules for nulls and numeric type promotion, and its errors (a conversion failing
 * at run time, wrong argument types and unknown functions at typecheck).
 */
public class FunctionLibraryTest extends AppTester {

    /** Field r0, r1, ... of the output for one input (i 3, s "hello", n null, d 2.5). */
    private String evaluate(String... exprs) throws Exception {
        // Each expression becomes a field rK, so evaluate("a", "b") selects "a AS r0, b AS r1" and
        // the output fields keep the argument order.
        StringBuilder select = new StringBuilder();
        for (int k = 0; k < exprs.length; k++) {
            select.append(k == 0 ? "" : ", ").append(exprs[k]).append(" AS r").append(k);
        }
        load("CREATE INPUT STREAM In (i int, s string, n int, d double);\nCREATE OUTPUT STREAM Out;\n"
            + "CREATE OUTPUT STREAM Err;\nSELECT " + select + " FROM In INTO Out ERROR INTO Err;\n");
        List<String> out = tap("Out");
        app.start();
        // n is enqueued as null so the null-handling tests have a null int field to work with.
        enqueue("In", row(3, "hello", null, 2.5));
        // Gives null when the tuple went to Err instead of Out; a typecheck failure never gets
        // here because load throws first.
        return out.isEmpty() ? null : out.get(0);
    }

    private List<String> outputTypes() throws Exception {
        // The schema is taken from the metadata of the last loaded module, flattened, and each
        // field's complete type name is listed in field order.
        Schema s = app.getModule().getMetaData().getStream("Out", CaptureTransformStrategy.FLATTEN).getProps().getSchema();
        List<String> ret = new ArrayList<>();
        for (Schema.Field f : s.getFields()) {
            ret.add(f.getCompleteDataType().toString());
        }
        return ret;
    }

    @Test
    public void functionsGiveTheirValues() throws Exception {
        // Traced against i 3 and s "hello": strlen gives 5, substr(s, 1, 2) gives "el" (zero-based
        // start, length two), indexof and lastindexof of 'l' give 2 and 3, and round(2.567, 2)
        // gives 2.57. Lists and JSON appear quoted because they contain commas, with their inner
        // quotes doubled.
        assertEquals("5,el,HELLO,hello:3,2,3,true,x,42,4.0,2.57,5,\"[1,2,3]\",6,\"[1,2,3]\",9,hello,"
                + "\"{\"\"a\"\":3}\",5,2.5,1000,2020,3-hello",
            evaluate("strlen(s)", "substr(s, 1, 2)", "upper(s)", "s + ':' + i", "indexof(s, 'l')",
                "lastindexof(s, 'l')", "regexmatch('h.*o', s)", "trim('  x ')", "int('42')", "sqrt(16.0)",
                "round(2.567, 2)", "max(1, 5, 3)", "append(list(1, 2), i)", "sum(list(1, 2, 3))", "sort(list(3, 1, 2))",
                "maxelement(list(3, 9, 2))", "tuple(i AS a, s AS b).b", "tojson(tuple(i AS a))",
                "parsejson(tuple(0 AS a), '{\"a\":5}').a", "to_seconds(seconds(2) + milliseconds(500))",
                "to_milliseconds(timestamp('1970-01-01 00:00:01.000+0000'))",
                "format_time(timestamp('2020-01-02 03:04:05.000+0000'), 'yyyy')", "format('{0}-{1}', i, s)"));
    }

    @Test
    public void spearmansRankPairsTheRanksOfEachElement() throws Exception {
        // The second pair ranks as 1,2,3,4 against 1,3,2,4, so the squared rank differences sum to
        // 2 and 1 - 6*2/(4*(16-1)) = 0.8; fully reversed ranks give -1.0.
        assertEquals("-1.0,0.8", evaluate("spearmans_rank(list(1.0, 2.0, 3.0), list(3.0, 2.0, 1.0))",
            "round(spearmans_rank(list(1.0, 2.0, 3.0, 4.0), list(10.0, 30.0, 20.0, 40.0)), 1)"));
    }

    @Test
    public void regexreplaceTakesALargeLimit() throws Exception {
        // The limit 2000000000 exceeds the number of matches, so both l's in "hello" are replaced,
        // giving heLLLLo.
        assertEquals("heLLLLo", evaluate("regexreplace(s, 'l', 'LL', 2000000000)"));
    }

    @Test
    public void getCompilerPropertyGivesTheValueOfEveryGroup() throws Exception {
        // The two property names belong to different groups, and each must return a value rather
        // than fail.
        assertEquals("5,20", evaluate("getCompilerProperty('streambase.codegen.max_nested_level')",
            "getCompilerProperty('streambase.sbd.selector-cache-size')"));
    }

    @Test
    public void bsonAndJsonFunctionsReadAndWriteDocuments() throws Exception {
        // tobson then frombson round-trips the tuple, so field b comes back as "hello"; putbson
        // adds c = 5 to a document holding a = 3, and lenbson counts three array elements.
        assertEquals("hello,3,\"{\"\"a\"\":3,\"\"c\"\":5}\",3,7",
            evaluate("frombson(tobson(tuple(i AS a, s AS b)), tuple(0 AS a, '' AS b)).b", "int(tobson(tuple(i AS a)).a)",
                "bsontojson(putbson(tobson(tuple(i AS a)), 'c', 5))", "lenbson(jsontobson('[1,2,3]'))",
                "jsonpath('{\"a\":{\"b\":7}}', '$.a.b')"));
    }

    @Test
    public void nullsMakeNullsExceptInTheNullFunctions() throws Exception {
        // With n null, arithmetic, comparison, concatenation, equality and an if on a null
        // condition all give null, but || true and && false still decide the result, max skips the
        // null, coalesce falls back to 7, nullif(3, 3) gives null and filternull leaves an empty
        // list.
        assertEquals("null,null,null,null,null,true,false,3,true,false,7,null,true,0",
            evaluate("n + 1", "n > 1", "s + string(n)", "if n > 1 then 1 else 2", "n = n", "n > 1 || true",
                "n > 1 && false", "max(n, 3)", "isnull(n)", "notnull(n)", "coalesce(n, 7)", "nullif(i, 3)",
                "isnull(nullif(i, 3))", "length(filternull(list(n)))"));
    }

    @Test
    public void aNegativeIndexIntoANullListGivesNull() throws Exception {
        // nullif gives a null list because list(3) equals list(i); indexing that with -1 yields
        // null, while on list(i) the index -1 picks the last element, 3.
        assertEquals("null,3", evaluate("nullif(list(i), list(3))[-1]", "list(i)[-1]"));
    }

    @Test
    public void numbersArePromotedToTheWiderType() throws Exception {
        // int with long gives long and int with double gives double; i / 2 gives 1.5 as a double,
        // 2147483647 + 1 wraps to -2147483648 as an int, and adding a string concatenates to "3x".
        assertEquals("4,4.5,1.5,5.5,2,true,\"[1.0,2.5]\",-2147483648,3x",
            evaluate("i + 1L", "i * 1.5", "i / 2", "i + d", "min(i, 2L)", "i == 3.0", "list(1, 2.5)",
                "2147483647 + 1", "i + 'x'"));
        // The types line up in order with the expressions above, checking the result type and not
        // only the printed value.
        assertEquals(java.util.Arrays.asList("long", "double", "double", "double", "long", "bool", "list(double)",
            "int", "string"), outputTypes());
    }

    @Test
    public void aLongModulusByANullIsNull() throws Exception {
        // A null divisor makes the long modulus null instead of an error; 10 % 3 gives 1.
        assertEquals("null,1", evaluate("3L % n", "10L % i"));
    }

    @Test
    public void blackScholesRejectsAnExerciseDateTheDayBeforeTheDealDate() throws Exception {
        // The black_scholes call fails for this input, so Out stays empty and Err holds exactly
        // one tuple whose first field is the message.
        load("CREATE INPUT STREAM In (v double);\nCREATE OUTPUT STREAM Out;\nCREATE OUTPUT STREAM Err;\n"
            + "SELECT black_scholes('Call', v, 100.0, 0.0, 0.05, 0.2, timestamp('2020-01-01 12:00:00'),"
            + " timestamp('2020-01-02 09:00:00')) AS p FROM In INTO Out ERROR INTO Err;\n");
        List<String> out = tap("Out");
        List<String> err = tap("Err");
        app.start();
        enqueue("In", row(100.0));
        assertEquals(java.util.Collections.emptyList(), out);
        assertEquals(1, err.size());
        assertTrue(err.get(0), err.get(0).startsWith("exercise date earlier than current date,"));
    }

    @Test
    public void aFailedConversionGoesToTheErrorStream() throws Exception {
        // "12" and "7" convert; "abc" fails at run time and its message appears CSV-quoted, with
        // doubled quotes, as the first field on Err.
        load("CREATE INPUT STREAM In (s string);\nCREATE OUTPUT STREAM Out;\nCREATE OUTPUT STREAM Err;\n"
            + "SELECT int(s) AS v FROM In INTO Out ERROR INTO Err;\n");
        List<String> out = tap("Out");
        List<String> err = tap("Err");
        app.start();
        enqueue("In", row("12"), row("abc"), row("7"));
        assertEquals(java.util.Arrays.asList("12", "7"), out);
        assertEquals(1, err.size());
        assertTrue(err.get(0), err.get(0).startsWith("\"Cannot convert \"\"abc\"\" to an int\","));
    }

    @Test
    public void inetAtonOfAnAddressWithoutFourPartsGoesToTheErrorStream() throws Exception {
        load("CREATE INPUT STREAM In (s string);\nCREATE OUTPUT STREAM Out;\nCREATE OUTPUT STREAM Err;\n"
            + "SELECT inet_aton(s) AS v FROM In INTO Out ERROR INTO Err;\n");
        List<String> out = tap("Out");
        List<String> err = tap("Err");
        app.start();
        enqueue("In", row("1.2.3.4"), row("1.2.3"), row("1.2.3.4.5"));
        assertEquals(java.util.Arrays.asList("16909060"), out);
        assertEquals(2, err.size());
    }

    @Test
    public void strptimeWithAnUnknownZoneGoesToTheErrorStream() throws Exception {
        load("CREATE INPUT STREAM In (s string);\nCREATE OUTPUT STREAM Out;\nCREATE OUTPUT STREAM Err;\n"
            + "SELECT to_milliseconds(strptime(s, '%Y-%m-%d %H:%M %Z')) AS v FROM In INTO Out ERROR INTO Err;\n");
        List<String> out = tap("Out");
        List<String> err = tap("Err");
        app.start();
        // UTC and Z both parse as offset zero, so 01:00 gives 3600000 ms; the unknown zone name is
        // the only error.
        enqueue("In", row("1970-01-01 01:00 UTC"), row("1970-01-01 01:00 Z"), row("1970-01-01 01:00 Nowhere/Zone"));
        assertEquals(java.util.Arrays.asList("3600000", "3600000"), out);
        assertEquals(1, err.size());
        assertTrue(err.get(0), err.get(0).contains("unknown time zone Nowhere/Zone"));
    }

    @Test
    public void lowerOfAListLeavesTheListUnchanged() throws Exception {
        // The list passes through Mid so that lower receives a stored list field; it lowercases
        // each element into the low result while orig in the same output keeps "AB" and "CD".
        load("CREATE INPUT STREAM In (s string);\nCREATE STREAM Mid;\nCREATE OUTPUT STREAM Out;\n"
            + "SELECT list(s, 'CD') AS l FROM In INTO Mid;\nSELECT lower(l) AS low, l AS orig FROM Mid INTO Out;\n");
        List<String> out = tap("Out");
        app.start();
        enqueue("In", row("AB"));
        assertEquals(java.util.Arrays.asList("\"[ab,cd]\",\"[AB,CD]\""), out);
    }

    @Test
    public void sublistEndingBeforeItsStartGoesToTheErrorStream() throws Exception {
        load("CREATE INPUT STREAM In (i int);\nCREATE OUTPUT STREAM Out;\nCREATE OUTPUT STREAM Err;\n"
            + "SELECT sublist(list(1, 2, 3), i, 1) AS v FROM In INTO Out ERROR INTO Err;\n");
        List<String> out = tap("Out");
        List<String> err = tap("Err");
        app.start();
        // With start 0 and end 1 sublist gives [1], unquoted because it has no comma; with start 2
        // the end 1 is less than the start and the tuple goes to Err.
        enqueue("In", row(2), row(0));
        assertEquals(java.util.Arrays.asList("[1]"), out);
        assertEquals(1, err.size());
        assertTrue(err.get(0), err.get(0).startsWith("In function sublist: end cannot be less than start,"));
    }

    @Test
    public void wrongArgumentsAndUnknownFunctionsAreTypecheckErrors() throws Exception {
        // Each case loads its own application; the failure must come from load, so reaching fail
        // means the expression typechecked.
        for (String[] e : new String[][] { { "strlen(i)", "The simple function strlen cannot take argument types (int)" },
            { "nosuchfn(1)", "Unable to find builtin function or field \"nosuchfn\"" },
            { "i && true", "The operator && cannot take operand types (int, bool)" } }) {
            try {
                evaluate(e[0]);
                fail(e[0]);
            } catch (StreamBaseException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains(e[1]));
            }
        }
    }
}
