/*
 * Shared base for alias ops. It holds the callee class, the signature as data types and optionally
 * as compiler types, a display name and a vararg flag. instantiate coerces fixed-arity arguments
 * to the compiler-type signature before handing them to the subclass instantiateExact. score
 * either delegates to coercion-based scoring or requires exact data types, then asks the subclass
 * to confirm that a method resolves. matches compares only the data-type signatures.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.Location;

/**
 * Low level support for declared calljava function declarations in ESL
 */
public abstract class CallJavaAliasedOpBase extends COp implements TypedOp {
    protected final Class callee;
    private final DataType[] dTypeSig;      // used always
    /**
     * Null when built from a DataType array, which sends score down the exact-match path.
     */
    private final CType[] cTypeSig;         // used only for non-vararg
    private final String functionName;      // used for display
    private final boolean isVararg;

    protected CallJavaAliasedOpBase(String functionName, Class callee, CompleteDataType[] sig,
            boolean isVararg) throws ExprException {
        this.functionName = functionName;
        this.callee = callee;
        this.cTypeSig = CUtil.toCTypes(sig);
        this.dTypeSig = DataType.forCompleteTypes(sig);
        this.isVararg = isVararg;
    }

    public CallJavaAliasedOpBase(
            String functionName, Class callee, DataType[] sig, boolean isVararg) {
        this.functionName = functionName;
        this.callee = callee;
        this.cTypeSig = null;
        this.dTypeSig = sig;
        this.isVararg = isVararg;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
        throws ExprException {
        // Vararg arguments are passed unchanged, since their count need not equal the signature
        // length.
        return instantiateExact(loc, ctxt, isVararg ? args : CTypedOp.coerce(args, cTypeSig));
    }

    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // The one-element array is a throwaway out-parameter for the resolution error message.
        return score(args, new String[] {null}, canCoerceAll);
    }

    public long score(TypedExpr[] args, String[] betterMessage, boolean canCoerceAll) {
        // Only fixed-arity ops built from complete data types use coercion scoring.
        if (cTypeSig != null && !isVararg) {
            return CTypedOp.score(args, cTypeSig, canCoerceAll);
        }

        CompleteDataType argTypes[] = CUtil.toCompleteDataTypes(args);

        // check the signature is exact
        if (!isVararg) {
            // Without coercion, arity and each data type must be equal; for a two-parameter
            // signature, a three-argument call or any differing position returns Long.MAX_VALUE.
            if (dTypeSig.length != args.length) return Long.MAX_VALUE;
            for (int i = 0; i < dTypeSig.length; ++i) {
                if (argTypes[i] == null) return Long.MAX_VALUE;
                if (!(dTypeSig[i].equals(argTypes[i].getDataType()))) return Long.MAX_VALUE;
            }
        }

        // Vararg ops skip the exact check and rely only on method resolution.
        try {
            // check that a method resolves for these argument types
            checkMethodResolution(Location.NOWHERE, argTypes);
            return 0;
        } catch (ExprException e) {
            // Passes the resolution error text back so the caller can report why this candidate
            // was rejected.
            betterMessage[0] = e.getMessage();
            return Long.MAX_VALUE;
        }
    }

    protected abstract void checkMethodResolution(Location loc, CompleteDataType[] argTypes) throws ExprException;

    protected abstract AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args)
            throws ExprException;

    public boolean isVararg() {
        return isVararg;
    }

    public boolean matches(TypedOp otherArg) {
        // only match the case where the signature is exactly equal
        if (!(otherArg instanceof CallJavaAliasedOpBase)) return false;
        CallJavaAliasedOpBase other = (CallJavaAliasedOpBase) otherArg;
        // Callee, name and vararg flag are not compared; two ops match whenever their data-type
        // signatures are element-wise equal.
        if (dTypeSig.length != other.dTypeSig.length) return false;
        for (int i = 0; i < dTypeSig.length; ++i) {
            if (!(dTypeSig[i].equals(other.dTypeSig[i]))) return false;
        }
        return true;
    }

    @Override
    protected String getFunctionName() {
        return functionName;
    }
}
