/*
 * Generates code for range(), an int list of values from start toward end that advances by stride,
 * with start defaulting to 0 and stride to 1. The generated code yields null if any argument is
 * null. Otherwise it computes the element count, allocates the list and fills it in a loop. A zero
 * stride throws EvalException when the generated code runs.
 */
package com.melnodor.sb.expr.functions;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.AbstractAggregateExprs;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.BitOpsGen;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

public class Range extends AbstractAggregateExprs.CFunction {
    /**
     * Child positions. The one-argument constructor supplies a literal 0 at START, so there are
     * always at least two children.
     */
    private final static int START = 0;
    private final static int END = 1;
    private final static int STRIDE = 2;

    private static CListType getResType() {
        return CListType.forType(CType.INT);
    }

    public Range(Location loc, AggregateExpr end) {
        super(loc, getResType(), CValue.literal(0), end);
    }

    public Range(Location loc, AggregateExpr start, AggregateExpr end) {
        super(loc, getResType(), start, end);
    }

    public Range (Location loc, AggregateExpr start, AggregateExpr end, AggregateExpr stride) {
        super(loc, getResType(), start, end, stride);
    }

    public String getFunctionName() {
        return "range";
    }

    public boolean isPurelyFunctional() {
        return true;
    }

    protected CValue calculateImpl(GenerationContext genCtxt) {
        CValue start = getChild(START).calculate(genCtxt);
        CValue end = getChild(END).calculate (genCtxt);
        CValue stride = null;
        if (getChildCount() > 2) {
            stride = getChild(STRIDE).calculate (genCtxt);
        }
        final CListType resType = getResType();
        final CVarDecl res = new CVarDecl (getLocation(), resType, genCtxt);

        // Any null argument makes the whole list null. All remaining code is generated into the
        // else arm only.
        CG.Expr nullExpr = CG.Op.OR(start.nullExpr(), end.nullExpr());
        if (stride != null) nullExpr = CG.Op.OR (nullExpr, stride.nullExpr());
        CG.If nullCheck = new CG.If ().addTo (genCtxt);
        res.setNull(nullCheck.addCondition(nullExpr));
        GenerationContext nonNullCtxt = genCtxt.push(nullCheck.elseBlock);

        // startVar doubles as the running element value and is advanced by the stride after each
        // element.
        CG.VarDecl startVar = new CG.VarDecl (int.class, null, CType.INT.value(start));
        CG.VarDecl endVar = new CG.VarDecl (int.class, null, CType.INT.value(end));
        final CG.VarDecl lenVar = new CG.VarDecl (int.class);
        nonNullCtxt.add (startVar);
        nonNullCtxt.add (endVar);
        nonNullCtxt.add (lenVar);
        CG.Expr strideExpr;
        if (stride != null) {
            strideExpr = CType.INT.value(stride);
            CG.If directionCheck = new CG.If ().addTo (nonNullCtxt);
            CG.Block ascending = directionCheck.addCondition (CG.Op.GT_0 (strideExpr));
            // Ascending case: the distance end - start, floored at zero, is turned into a step
            // count by countStepsInSize.
            ascending.add (lenVar.assign (CG.Op.MATHMAX (CG.literal (0),
                    CG.Op.SUBSTRACT (endVar, startVar))));
            ascending.add (lenVar.assign (BitOpsGen.countStepsInSize (strideExpr, lenVar)));

            CG.Block descending = directionCheck.addCondition (CG.Op.LT_0 (strideExpr));
            // The descending case mirrors this with start - end and the negated stride.
            descending.add (lenVar.assign (CG.Op.MATHMAX (CG.literal (0),
                    CG.Op.SUBSTRACT (startVar, endVar))));
            descending.add (lenVar.assign (BitOpsGen.countStepsInSize (new CG.Op.UMinus (strideExpr), lenVar)));

            CG.Block err = directionCheck.elseBlock;
            err.add (new CG.Throw (EvalException.class, "In function range(), step argument must not be zero"));
        } else {
            // Without a stride, the length is max(0, end - start). For example, range(2, 5) gives
            // the 3 elements 2, 3, 4, and range(5, 2) gives an empty list.
            strideExpr = CG.literal (1);
            nonNullCtxt.add (lenVar.assign (CG.Op.MATHMAX (CG.literal (0),
                    CG.Op.SUBSTRACT (endVar, startVar))));
        }

        // The arrays are sized from lenVar before that variable is reused by the loop below.
        resType.generateNewArrays(res, lenVar, nonNullCtxt);

        // the length variable is reused as the loop index once the arrays are allocated
        final CG.For loop = CListType.createElementLoop(lenVar, resType.getLength(res), nonNullCtxt);
        // Each element receives the current startVar value at the loop position.
        CType.INT.assignValue(loop, resType.getElementLValue(res, lenVar), startVar, CG.literal(false));

        loop.add (new CG.Op.PlusAssign (startVar, strideExpr));

        return res;
    }

    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
        throws ExprException
    {
        // Arity is taken from this node, not from children. A one-argument range has two children
        // and is rebuilt with the two-argument constructor.
        if (getChildCount() == 2) {
            return new Range (getLocation(), children.get (START), children.get (END));
        } else {
            assert (getChildCount() == 3);
            return new Range (getLocation(), 
                              children.get (START),
                              children.get (END),
                              children.get (STRIDE));
        }
    }
}
