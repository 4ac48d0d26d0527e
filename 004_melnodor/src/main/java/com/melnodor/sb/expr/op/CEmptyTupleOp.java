/*
 * Matches only a call with no arguments and builds a tuple expression with the empty schema.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CTupleExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.util.Location;

import java.util.Arrays;

public class CEmptyTupleOp extends CTupleOp
{
    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // Any argument at all rules this op out.
        if(args.length == 0)
            return 0;
        return Long.MAX_VALUE;
    }
    
    @Override
    public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        // score lets only the empty argument list through, so the tuple is built with no field
        // values.
        return new CTupleExpr(loc, SchemaUtil.EMPTY_SCHEMA, Arrays.asList(args));
    }
}
