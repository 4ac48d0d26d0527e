/*
 * Builds an internal three-argument conditional. The condition is coerced to bool, both branches
 * are coerced to their common supertype, and the result is a CLogicalOp.If of that type.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

public class CIfOp extends COp
{
    @Override
    protected String getFunctionName() {
        return "<internally generated op> if";
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        final CType arg1Type = args[1].getType();
        final CType arg2Type = args[2].getType();

        final AggregateExpr a0 = Coercer.coerce(args[0], CType.BOOL);
        
        // score has already rejected a null supertype, so both branches can be coerced to it.
        final CType retType = Coercer.findSuperType(arg1Type, arg2Type);
        
        final AggregateExpr a1 = Coercer.coerce(args[1], retType);
        final AggregateExpr a2 = Coercer.coerce(args[2], retType);

        return new CLogicalOp.If(loc, a0, a1, a2);
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        if(args.length != 3)
            return Long.MAX_VALUE;
        
        final CType ifType = args[0].getType();
        
        // The op's score is the cost of coercing the condition to bool; the branch types only
        // decide whether the op matches.
        long boolScore = Coercer.rateCoercion(ifType, CType.BOOL);
        
        if(boolScore == Long.MAX_VALUE)
            return Long.MAX_VALUE;
         
        final CType arg = Coercer.findSuperType(args[1].getType(), args[2].getType());
        
        if(arg == null)
            return Long.MAX_VALUE;
        
        return boolScore;
    }

}
