/*
 * Exposes each accumulate signature of a Java aggregate class as its own alias op, so overload
 * matching can pick among them. Scoring, coercion and signature comparison come from
 * CallJavaAliasedOpBase, which calls back into checkMethodResolution and instantiateExact here.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Op for matching Java accumulate methods with StreamBase-compatible type signatures
 */
public class CallJavaAliasedAggregateOp extends CallJavaAliasedOpBase {

    public CallJavaAliasedAggregateOp(String functionName, Location loc, Class callee,
        CompleteDataType[] sig, CompleteDataType suppliedRetType, boolean isVararg)
        throws ExprException {
        super(functionName, callee, sig, isVararg);
    }

    private CallJavaAliasedAggregateOp(String functionName, Location loc, Class callee,
        DataType[] sig, boolean isVararg) {
        super(functionName, callee, sig, isVararg);
    }

    /**
     * Creates one op per accumulate signature, using that signature's argument types and vararg
     * flag; an empty signature list is an error, so callers always get at least one op.
     */
    public static List<COp> makeAllMatches(String functionName, Location loc,
        Class callee) throws ExprException {
        List<COp> ret = new ArrayList<COp>();

        List<CallJavaAggregateCallExpr.AccumulateSignature> accumSigs =
            CallJavaAggregateCallExpr.findAllAccumulateSignatures(callee);
        int found = 0;
        for (CallJavaAggregateCallExpr.AccumulateSignature accumSig : accumSigs) {
            ret.add(new CallJavaAliasedAggregateOp(functionName, loc, callee,
                                                   accumSig.argTypes, accumSig.isVararg));
            found += 1;
        }
        if (found == 0) {
            throw new ExprException(loc, "Could not find any accumulate signatures of StreamBase-compatible types");
        }
        return ret;
    }

    @Override
    protected AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args)
        throws ExprException {
        // The accumulate method is looked up from the argument types after the base class has
        // coerced fixed-arity arguments.
        return new CallJavaAggregateCallExpr(getFunctionName(), loc, args,
                                             CallJavaAggregateCallExpr.findForTypes(loc, callee, CUtil.toCTypes(args)));
    }

    /**
     * The lookup result is discarded; only its ExprException matters, which the base score turns
     * into Long.MAX_VALUE and a message.
     */
    @Override
    protected void checkMethodResolution(Location loc, CompleteDataType[] argTypes)
        throws ExprException {
        // check to see if there is a match in accumulate signatures
        CallJavaAggregateCallExpr.findForTypes(loc, callee, CUtil.toCTypes(argTypes));
    }
}
