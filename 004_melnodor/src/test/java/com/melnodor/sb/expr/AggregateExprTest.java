/*
 * Binds a DeclareExpr to the price field of a three-field table and rewrites it with two pivot
 * conditions. Each rewrite wraps price in an if-then-else that yields null when its condition is
 * false. The last check shows that the rewrites return new expressions and leave the original
 * printing as price.
 */
package com.melnodor.sb.expr;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.util.LocatedString;

import org.junit.Test;

/**
 * Rewrites of bound expressions.
 */
public class AggregateExprTest {

    @Test
    public void aPivotRewriteLeavesTheExpressionAsItWas() throws Exception {
        Schema table = new Schema(null, new Schema.Field("price", CompleteDataType.forDouble()),
                new Schema.Field("x", CompleteDataType.forBool()), new Schema.Field("y", CompleteDataType.forBool()));
        TupleHandle handle = new TupleHandle("t");
        TupleFieldRef price = new TupleFieldRef(handle, table.getField("price"));
        AggregateExpr expr = new DeclareExpr(LocatedString.wrap("p"), price);

        assertEquals("( if(x) then price else null)",
                expr.rewriteWithPivotCondition(new TupleFieldRef(handle, table.getField("x")), table).toString());
        // Rewriting the same expression again with y shows no trace of the earlier x condition.
        assertEquals("( if(y) then price else null)",
                expr.rewriteWithPivotCondition(new TupleFieldRef(handle, table.getField("y")), table).toString());
        assertEquals("price", expr.toString());
    }
}
