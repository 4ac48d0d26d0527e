/*
 * Loads applications the typecheckers must refuse and checks that the StreamBaseException message
 * contains the text the user sees. The EventFlow and StreamSQL helpers wrap one box or statement
 * in a minimal application with an int input stream In and an output stream Out, so each case
 * differs only in its faulty part. The last test also checks the source location carried by the
 * TypecheckException cause.
 */
package com.melnodor.sb.operators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.TypecheckException;

import org.junit.Test;

/**
 * Applications the typecheckers refuse, with the message the user sees: an expression of the
 * wrong type, a field that does not exist (also as a SET column of an UPDATE or an ON DUPLICATE
 * KEY UPDATE), an ungrouped field of an aggregate, a schema field without a name, and the
 * parameters and ports of the composite operators (decision table, AMS).
 */
public class TypecheckErrorsTest extends AppTester {

    /**
     * The box text is placed between the In stream and the Out output stream, so it can name both
     * as its ports.
     */
    private static String eventFlow(String box) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<application version=\"1\">\n"
            + "<stream name=\"In\"><schema><field name=\"a\" type=\"int\"/></schema></stream>\n" + box
            + "<output-stream name=\"Out\"/>\n</application>\n";
    }

    private static String streamSql(String statement) {
        return "CREATE INPUT STREAM In (a int);\nCREATE OUTPUT STREAM Out;\n" + statement + "\n";
    }

    /**
     * If load succeeds, fail raises an AssertionError, which is not a StreamBaseException and so
     * is not caught here. A refused load passes only when its message contains the expected
     * substring.
     */
    private void refused(String app, String message) throws Exception {
        try {
            load(app);
            fail("loaded: " + app);
        } catch (StreamBaseException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(message));
        }
    }

    @Test
    public void aPredicateMustBeBoolean() throws Exception {
        // The filter predicate a + 1 is an int, so output 1 is refused; the WHERE clause case
        // below is the StreamSQL equivalent.
        refused(eventFlow("<box name=\"F\" type=\"filter\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"Out\"/>"
            + "<param name=\"expression.0\" value=\"a + 1\"/></box>\n"), "The predicate of output 1 must be of type bool, not int");
        refused(streamSql("SELECT a FROM In WHERE a + 1 INTO Out;"), "WHERE clause must be boolean, not int");
    }

    @Test
    public void fieldsMustExist() throws Exception {
        // The map emits field x from an expression naming nosuch, which is not a field of In.
        refused(eventFlow("<box name=\"M\" type=\"map\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"Out\"/>"
            + "<target-list><expressions><include field=\"x\">nosuch * 2</include></expressions></target-list></box>\n"),
            "Unable to find variable \"nosuch\"");
        refused(streamSql("SELECT nosuch FROM In INTO Out;"), "Unable to find variable \"nosuch\"");
    }

    @Test
    public void anUpdateSetsOnlyColumnsOfItsTable() throws Exception {
        // Table t has only columns k and v, so SET vv is refused.
        refused("CREATE INPUT STREAM In (a int);\nCREATE MEMORY TABLE t (k int PRIMARY KEY USING hash, v int);\n"
            + "UPDATE t USING In SET vv = In.a WHERE t.k = In.a;\n", "Field vv does not exist in table t");
    }

    @Test
    public void anInsertOnDuplicateKeyUpdateSetsOnlyColumnsOfItsTable() throws Exception {
        refused("CREATE INPUT STREAM In (k int, v int);\nCREATE MEMORY TABLE t (k int PRIMARY KEY USING hash, v int);\n"
            + "INSERT INTO t SELECT * FROM In ON DUPLICATE KEY UPDATE vv = In.v;\n", "Field vv does not exist in table t");
    }

    @Test
    public void aggregateOutputsMustBeAggregatesOrGroupedBy() throws Exception {
        // The window aggregates in batches of 2 tuples, and a is neither inside an aggregate nor
        // in a GROUP BY.
        refused(streamSql("SELECT a, count() AS c FROM In [SIZE 2 ADVANCE 2 TUPLES] INTO Out;"),
            "Output field a (a) is not an aggregate expression: fields outside aggregate functions must be grouped by");
    }

    @Test
    public void aJoinWithoutJoinByIsRefusedWithTheRequiredMessage() throws Exception {
        // Both window sizes and a predicate are given, so the only thing missing is the join-by
        // parameter.
        refused(eventFlow("<box name=\"J\" type=\"join\"><input port=\"1\" stream=\"In\"/><input port=\"2\" stream=\"In\"/>"
            + "<output port=\"1\" stream=\"Out\"/><param name=\"left-window-size\" value=\"10\"/>"
            + "<param name=\"right-window-size\" value=\"10\"/><param name=\"predicate\" value=\"true\"/></box>\n"),
            "The attribute join-by is required");
    }

    @Test
    public void aSchemaFieldWithoutANameIsRefusedWithTheRequiredMessage() throws Exception {
        // The name attribute of field a is removed. The second check moves the nameless field into
        // a tuple-typed field that refers to named schema P, which is inserted before the stream.
        String noName = eventFlow("").replace("<field name=\"a\" type=\"int\"/>", "<field type=\"int\"/>");
        refused(noName, "A name is required: the attribute name is missing");
        // a tuple field of a named schema
        refused(noName.replace("<field type=\"int\"/>", "<field type=\"tuple\" value=\"P\"/>").replace("<stream ",
            "<named-schemas><schema name=\"P\"><field name=\"a\" type=\"int\"/></schema></named-schemas>\n<stream "),
            "A name is required: the attribute name is missing");
    }

    @Test
    public void aQueryBoxRefusesAnUnknownBoundOperationAndANonBooleanWhereExpression() throws Exception {
        // Shared start of a query box reading table T, which has a btree primary index on n. It is
        // left open so each case can append its own where parameters and then close the box.
        String read = "<data name=\"T\" type=\"querytable\"><table-schema><schema><field name=\"n\" type=\"int\"/></schema>"
            + "<primary-index type=\"btree\"><field name=\"n\"/></primary-index></table-schema></data>\n"
            + "<box name=\"R\" type=\"query\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"Out\"/>"
            + "<dataref id=\"querytable\" name=\"T\"/><param name=\"operation\" value=\"read\"/>";
        // A key lower bound with the comparison operation bogus.
        refused(eventFlow(read + "<param name=\"where\" value=\"primary-key\"/><param name=\"key-field.0\" value=\"n\"/>"
            + "<param name=\"key-lowerbound-value.0\" value=\"input.a\"/><param name=\"key-lowerbound-operation.0\" value=\"bogus\"/>"
            + "</box>\n"), "Unknown comparison operation \"bogus\"");
        // current.n + input.a is an int, not a bool.
        refused(eventFlow(read + "<param name=\"where\" value=\"expression\"/>"
            + "<param name=\"where-expression\" value=\"current.n + input.a\"/></box>\n"),
            "The expression current.n + input.a must be of type bool");
    }

    @Test
    public void compositeOperatorsCheckTheirParametersAndPorts() throws Exception {
        // A decision table with no action schema, an AMS box with only one output port, and an
        // unknown box type.
        refused(eventFlow("<box name=\"DT\" type=\"decision-table\"><input port=\"1\" stream=\"In\"/>"
            + "<output port=\"1\" stream=\"Out\"/></box>\n"), "Action Schema cannot be empty.");
        refused(eventFlow("<box name=\"AMS\" type=\"tibco-ams\"><input port=\"1\" stream=\"In\"/>"
            + "<output port=\"1\" stream=\"Out\"/></box>\n"), "AMS: wrong number of output ports, was 1 now 2");
        refused(eventFlow("<box name=\"X\" type=\"nosuchtype\"><input port=\"1\" stream=\"In\"/>"
            + "<output port=\"1\" stream=\"Out\"/></box>\n"), "Unrecognized operator type \"nosuchtype\"");
    }

    @Test
    public void aLockWithMoreKeysThanItsLockSetIsRefused() throws Exception {
        // Lockset ls has one key field, but the lock gives two: k and v.
        refused("CREATE INPUT STREAM In (k int, v string);\nCREATE OUTPUT STREAM L;\nCREATE LOCKSET ls (k int);\n"
            + "LOCK ls ON k, v FROM In INTO L;\n", "Key expressions contain 2 fields instead of the expected 1");
    }

    @Test
    public void anUndefinedParameterIsReportedAtItsLineAndColumn() throws Exception {
        try {
            load(streamSql("${nosuch}"));
            fail();
        } catch (StreamBaseException expected) {
            // the reference starts line 3 at column 1
            assertEquals("default.ssql:3:1:3:10", ((TypecheckException) expected.getCause()).getLocation().toString());
        }
    }
}
