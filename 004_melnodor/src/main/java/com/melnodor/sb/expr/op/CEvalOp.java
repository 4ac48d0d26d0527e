/*
 * Implements eval, whose first argument is a string and whose last required argument gives the
 * return type. Two arguments mean (string, return type); three add an environment tuple or null in
 * the middle; four also add an int or null at the end. instantiate maps these forms onto
 * CEvalExpr's four slots and fills the absent ones with CNullValue.NULL.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.DataType;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CEvalExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CNullValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CBuiltinType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

public class CEvalOp extends COp
{
    @Override
    protected String getFunctionName() 
    {
        return "eval";
    }
    
    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException 
    {
        // Example: eval(s, r) gives CEvalExpr(s, NULL, r, NULL), eval(s, t, r) gives (s, t, r,
        // NULL), and the four-argument form is passed straight through.
        if(args.length == 2)
            return new CEvalExpr(loc, (CExpr)args[0], CNullValue.NULL, (CExpr)args[1], CNullValue.NULL);
        else if (args.length == 3)
            return new CEvalExpr(loc, (CExpr)args[0], (CExpr)args[1], (CExpr)args[2], CNullValue.NULL);
        else
            return new CEvalExpr(loc, (CExpr)args[0], (CExpr)args[1], (CExpr)args[2], (CExpr)args[3]);
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        if(args.length < 2)
            return Long.MAX_VALUE;
        
        // In the two-argument form the second argument is the return type, so it goes straight to
        // checkReturnType.
        if(args.length == 2) {
            if(CType.STRING.equals(args[0].getType()))
                return checkReturnType(args[1]);
            else
                return Long.MAX_VALUE;
        }
        
        if(!CType.STRING.equals(args[0].getType()))
            return Long.MAX_VALUE;
        
        // The second argument may be a literal null or any tuple.
        if(!(CType.NULL.equals(args[1].getType()) || args[1].getType().getDataType() == DataType.TUPLE))
            return Long.MAX_VALUE;
        
        if(args.length == 4 && !(CType.NULL.equals(args[3].getType()) || args[3].getType().getDataType() == DataType.INT))
            return Long.MAX_VALUE;
        
        // More than four arguments are rejected only after the per-position checks, which read
        // just indexes 0 to 3.
        if(args.length > 4)
            return Long.MAX_VALUE;
        
        // For the three- and four-argument forms the return-type argument sits at index 2.
        return checkReturnType(args[2]);
    }

    private long checkReturnType(TypedExpr arg)
    {
        //Don't allow builtin functions -- we need fully specified types
        return arg.getType() instanceof CBuiltinType ? 
                Long.MAX_VALUE : 0;
    }
}
