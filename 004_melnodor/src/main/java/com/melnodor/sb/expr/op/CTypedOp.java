/*
 * Base for operators whose parameters have fixed types, where a null entry accepts any type
 * unchanged. score rates a call by adding up per-argument coercion costs. instantiate coerces the
 * arguments to the parameter types and hands them to the subclass's instantiateExact. matches
 * compares two operators by their type lists.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.Arrays;

public abstract class CTypedOp extends COp implements TypedOp {

    public final CType[] types;
    private final String functionName;

    public CTypedOp(String functionName, CType[] types) {
        this.types = types;
        this.functionName = functionName;
    }

    @Override
    protected String getFunctionName() {
        return functionName;
    }

    @Override
    public boolean matches(TypedOp otherArg) {
        if (!(otherArg instanceof CTypedOp)) {
            return false;
        }
        CTypedOp other = (CTypedOp) otherArg;
        // Arrays.equals compares element by element with equals. Two operators therefore match
        // when their parameter type lists are equal in length and content, whatever their names.
        return Arrays.equals(types, other.types);
    }

    @Override
    public final AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
            throws ExprException {
        return instantiateExact(loc, ctxt, coerce(args, types));
    }

    /** Assumes args match types */
    public abstract AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args)
            throws ExprException;

    /**
     * Returns the input array itself when types is null. Otherwise it returns a new array in which
     * each typed position is coerced and each null position is kept as is. types must have at
     * least args.length entries.
     */
    public static AggregateExpr[] coerce(AggregateExpr[] args, CType[] types) {
        if (types == null) {
            return args;
        }
        AggregateExpr[] cargs = new AggregateExpr[args.length];
        for (int i = 0; i < args.length; i++) {
            CType type = types[i];
            cargs[i] = (type == null) ? args[i] : Coercer.coerce(args[i], type);
        }
        return cargs;
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        return score(args, types, canCoerceAll);
    }

    /**
     * A length mismatch or any impossible coercion gives Long.MAX_VALUE. Otherwise each null type
     * adds 1 and each typed position adds its coercion rating. For types [null, INT] and a second
     * argument rated 2, the score is 3.
     */
    static long score(TypedExpr[] args, CType[] types, boolean canCoerceAll) {
        int argCount = args.length;

        if (types.length != argCount) {
            return Long.MAX_VALUE;
        }

        long score = 0;
        for (int i = 0; i < argCount; i++) {
            if (types[i] == null) {
                ++score;
            } else {
                CType argType = args[i].getType();
                long partScore = Coercer.rateCoercion(argType, types[i]);
                if (partScore == Long.MAX_VALUE) {
                    return Long.MAX_VALUE;
                }
                score += partScore;
            }
        }

        return score;
    }

}
