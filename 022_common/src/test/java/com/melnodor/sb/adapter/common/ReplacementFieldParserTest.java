/*
 * Checks ReplacementFieldParser.replaceFields, which puts a value read from a tuple in place of
 * each ${...} in a template. The cases are a printf-style format in braces, a list index, a path
 * into a tuple held in a list, and an unset field or null list element, each of which is replaced
 * by nothing. An unknown field name must raise StreamBaseException, and getCurrentField must then
 * return that name.
 */
package com.melnodor.sb.adapter.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.util.Arrays;

import org.junit.Test;

public class ReplacementFieldParserTest {

    private static final Schema ADDRESS = new Schema(null, new Schema.Field[] {
            new Schema.Field("zip", CompleteDataType.forString()) });
    private static final Schema SCHEMA = new Schema(null, new Schema.Field[] {
            new Schema.Field("city", CompleteDataType.forString()),
            new Schema.Field("n", CompleteDataType.forInt()),
            new Schema.Field("nums", CompleteDataType.forList(CompleteDataType.forInt())),
            new Schema.Field("addresses", CompleteDataType.forList(CompleteDataType.forTuple(ADDRESS))),
            new Schema.Field("missing", CompleteDataType.forString()) });

    private Tuple tuple() throws Exception {
        Tuple t = SCHEMA.createTuple();
        t.setString("city", "NY");
        t.setInt("n", 7);
        t.setList("nums", Arrays.asList(10, 20, 30));
        Tuple a = ADDRESS.createTuple();
        a.setString("zip", "10001");
        // The first address is null, so ${addresses[0].zip} meets a null tuple.
        t.setList("addresses", Arrays.asList(null, a));
        return t;
    }

    @Test
    public void replacesFieldsWithFormatsIndexesAndPaths() throws Exception {
        String out = new ReplacementFieldParser().replaceFields(
                "[${city{%-4s}}] n=${n{%03d}} second=${nums[1]} zip=${addresses[1].zip} none=${missing}${addresses[0].zip}.",
                tuple());
        // Traced: "NY" padded by %-4s gives "NY  "; 7 with %03d gives "007"; nums[1] is 20 because
        // indexes start at zero; missing and addresses[0].zip both add nothing, which leaves
        // "none=.".
        assertEquals("[NY  ] n=007 second=20 zip=10001 none=.", out);
    }

    @Test
    public void unknownFieldIsReportedWithItsName() throws Exception {
        ReplacementFieldParser parser = new ReplacementFieldParser();
        try {
            parser.replaceFields("x ${nosuch} y", tuple());
            fail("expected StreamBaseException");
        } catch (StreamBaseException e) {
            // The parser still holds the field it failed on after the exception.
            assertEquals("nosuch", parser.getCurrentField());
        }
    }
}
