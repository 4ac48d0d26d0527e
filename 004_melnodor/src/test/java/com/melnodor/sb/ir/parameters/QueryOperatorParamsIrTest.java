/*
 * Adds key fields to a FieldSpec one at a time and then clears it. After each change it checks
 * that getFieldNames gives the names of the fields held at that moment, in the order they were
 * added, and an empty list once cleared.
 */
package com.melnodor.sb.ir.parameters;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.Arrays;

import org.junit.Test;

public class QueryOperatorParamsIrTest {
    @Test
    public void fieldNamesFollowTheCurrentKeyFields() {
        QueryOperatorParamsIr.FieldSpec spec = new QueryOperatorParamsIr.FieldSpec(Location.NOWHERE);
        spec.add(new QueryOperatorParamsIr.Field("a", "1"));
        assertEquals(Arrays.asList(LocatedString.wrap("a")), spec.getFieldNames());
        spec.add(new QueryOperatorParamsIr.Field("b", "2"));
        assertEquals(Arrays.asList(LocatedString.wrap("a"), LocatedString.wrap("b")), spec.getFieldNames());
        spec.clear();
        assertEquals(Arrays.asList(), spec.getFieldNames());
    }
}
