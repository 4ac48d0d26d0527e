/*
 * Generates code for join, which concatenates every element of a list into one string with a
 * separator between adjacent elements. score accepts join(list) at no cost, or join(sep, list)
 * rated by how sep coerces to string. prepareArgs turns the one-argument form into the
 * two-argument form with an empty-string separator, so the generated expression always has the
 * separator as child 0 and the list as child 1. The emitted code hands the case where either input
 * is null to ExprUtil.genHandleNullCase and builds the string with a StringBuilder only in the
 * context that call returns.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.util.Location;

/**
 * Implementation of {@code join}.
 */
class JoinOp extends COp {

    @Override
    protected String getFunctionName() {
        return "join";
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // Any other shape gets Long.MAX_VALUE; for example join(list, ",") is rejected because its
        // second argument is not a list.
        switch (args.length) {
            case 2:
                if (args[1].getType().isList()) {
                    return Coercer.rateCoercion(args[0].getType(), CType.STRING);
                }
                break;
            case 1:
                if (args[0].getType().isList()) {
                    return 0; //no cost for join(list)
                }
                break;
        }

        return Long.MAX_VALUE;
    }

    /**
     * Shared empty-string literal used as the separator when join is called with a single list
     * argument.
     */
    private static final AggregateExpr DELI = CValue.literal("");
    private static AggregateExpr[] prepareArgs(AggregateExpr[] args) {
        // Only the length is checked, so a two-argument array is passed through unchanged.
        return args.length == 2 ? args : new AggregateExpr[] { DELI, args[0] };
    }

    @Override
    public AggregateExpr instantiate(final Location loc,
                                     ExprContext ctxt,
                                     AggregateExpr[] args)
            throws ExprException { 
        return new CopBasedCExpr(loc, ctxt, CType.STRING, prepareArgs(args)) {
            @Override
            public CValue calculateImpl(GenerationContext genCtxt) {
                // The separator is evaluated before the list, so the generated code evaluates them
                // in that order.
                CValue sep = Coercer.coerce(getChild(0), CType.STRING).calculate(genCtxt);
                CValue vals = getChild(1).calculate(genCtxt);
                // The cast relies on score having accepted only a list-typed argument in this
                // position.
                CListType valType = (CListType) vals.getType();

                CVarDecl res = new CVarDecl(CType.STRING);
                // res is declared in the outer context before the null split, so it is visible
                // after both branches.
                res.add(genCtxt);

                genCtxt = ExprUtil.genHandleNullCase(genCtxt, CG.Op.OR(sep.nullExpr(), vals.nullExpr()), res);
                CG.VarDecl sb = new CG.VarDecl(StringBuilder.class, null, new CG.New(StringBuilder.class));
                genCtxt.add(sb);

                CG.VarDecl elementIndex = new CG.VarDecl(CG.Type.INT);
                genCtxt.add(elementIndex);

                // The length is read once into a variable before the loop.
                CG.VarDecl listLen = valType.createLengthInElementsDecl(vals, genCtxt);

                CG.For loop = CListType.createElementLoop(elementIndex, listLen, genCtxt);
                GenerationContext loopCtxt = genCtxt.push(loop);

                // The separator is appended before every element except index 0; for example,
                // ["a","b","c"] with "-" gives "a-b-c", and an empty list gives "".
                loopCtxt = loopCtxt.startIf(CG.Op.NOT(CG.Op.EQ_0(elementIndex)));
                loopCtxt.add(sb.call("append", StrGen.toCG(sep)));
                loopCtxt = loopCtxt.endIf();

                CValue elementValue = valType.getElementValue(vals, elementIndex);
                CG.Expr stringExpr = elementValue.stringExpr(loopCtxt);
                loopCtxt.add(sb.call("append", stringExpr));

                // Everything from here goes into genCtxt outside the loop, so toString runs once
                // after all elements are appended.
                loopCtxt = null;
                res.assignFrom(genCtxt, StrGen.toCV(sb.call("toString")));
                return res;
            }

            @Override
            public boolean isPurelyFunctional() {
                return true;
            }
        };
    }

}
