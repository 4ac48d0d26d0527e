/*
 * Resolves QueryPlanFunction.findEqualityIndexes for the argument types string, tuple, the index
 * type and int, and checks that the resolved method reports QueryPlanFunction.RESULT_TYPE as its
 * return type.
 */
package com.melnodor.sb.expr.op;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.functions.QueryPlanFunction;
import com.melnodor.sb.util.Location;

import org.junit.Test;

public class CallJavaUtilTest {
    @Test
    public void findEqualityIndexesWithALimitTakesItsTypeFromTheResolver() throws Exception {
        Schema schema = new Schema(null, new Schema.Field[] {new Schema.Field("a", CompleteDataType.forInt())});
        // The trailing int is the limit argument named in the test.
        CompleteDataType[] types = {CompleteDataType.forString(), CompleteDataType.forTuple(schema),
                QueryPlanFunction.INDEX_TYPE, CompleteDataType.forInt()};
        // No return type is supplied, so the annotated method's resolver computes it.
        assertEquals(QueryPlanFunction.RESULT_TYPE, CallJavaUtil.resolveMethod(Location.NOWHERE,
                QueryPlanFunction.class, "findEqualityIndexes", types, null).getReturnType());
    }
}
