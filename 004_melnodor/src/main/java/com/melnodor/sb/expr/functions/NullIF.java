/*
 * Provides nullif(a, b). Both arguments are coerced to their common supertype, and the generated
 * code yields null when they are equal and the coerced first value otherwise.
 */
package com.melnodor.sb.expr.functions;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CFunctionOp;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

public class NullIF extends CFunctionOp {
    public NullIF () {
        super ("nullif");
    }

    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
        throws ExprException
    {
        final CType type = Coercer.findSuperType(args);
        return new COp.CopBasedCExpr(loc, ctxt, type, args) {
            public boolean isPurelyFunctional() {
                return true;
            }

            public CValue calculateImpl(GenerationContext genCtxt) {
                CValue leftValue = Coercer.coerce(getLeftChild(), type).calculate(genCtxt);
                CValue rightValue = Coercer.coerce(getRightChild(), type).calculate (genCtxt);

                // The result variable is declared before the branch so that both arms write the
                // same variable, which is then returned.
                CVarDecl res = new CVarDecl (getType());
                res.addTo(genCtxt);
                
                CG.Expr eq = leftValue.equalsExpr(rightValue, genCtxt);
                // startIf returns the context of the then-arm and addElse returns that of the
                // else-arm. Each write goes to whichever context is current at that point.
                genCtxt = genCtxt.startIf(eq);
                res.setNull(genCtxt);
                genCtxt = genCtxt.addElse();
                res.assignFrom(genCtxt, leftValue);
                genCtxt.endIf();

                return res;
            }
        };
    }

    /**
     * Accepts (score 0) only two arguments that share a common supertype. Any other call scores
     * Long.MAX_VALUE, which rejects it.
     */
    public long score (TypedExpr[] args, boolean canCoerceAll) {
        if (args.length != 2) return Long.MAX_VALUE;
        if (Coercer.findSuperType(args) == null) return Long.MAX_VALUE;
        return 0;
    }
}
