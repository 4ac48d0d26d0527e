/*
 * Implements list construction: the element type is the common supertype of all arguments, and
 * score rejects calls that have no arguments, no common supertype or only nulls.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CListExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

class CListOp extends COp
{
    /**
     * A single shared instance; the class keeps no state.
     */
    public static final COp INSTANCE = new CListOp();

    @Override
    protected String getFunctionName() {
        return "list";
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) 
    {
        if(args.length == 0)
            return Long.MAX_VALUE;
        
        CType superType = Coercer.findSuperType(args);
        // If every argument is null the supertype is NULL and no element type can be chosen, so
        // the call is rejected.
        if(superType == null || superType.equals(CType.NULL))
            return Long.MAX_VALUE;

        return 0;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException 
    {
        CType elementCType = Coercer.findSuperType(args);
        // This relies on score having already rejected a null supertype.
        assert (elementCType != null);
        
        return new CListExpr(loc, CListType.forType(elementCType), args);
    }

}
