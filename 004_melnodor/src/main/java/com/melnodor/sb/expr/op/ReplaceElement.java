/*
 * Implements the replaceelement list operator in two forms, each building a new list of the same
 * type as the input. With three arguments, a one-argument boolean predicate picks which elements
 * become the given replacement value. With two arguments, an update function receives each element
 * and its index, and its result becomes the new element. score accepts a call only when the
 * argument types exactly match one of these shapes, and instantiate picks the form by argument
 * count. Each form's calculateImpl emits a loop that fills the result, and yields null when the
 * input list is null.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CFunctionCallExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.Location;

import java.util.List;

public class ReplaceElement extends COp {
    public static final COp INSTANCE = new ReplaceElement();

    private static final String NAME = "replaceelement";
    /**
     * Argument positions shared by score and both expression classes: the list first, then the
     * function, then the replacement (three-argument form only).
     */
    private static final int INPUT_LIST = 0;
    private static final int FUNCTION = 1;
    private static final int REPLACEMENT = 2;

    @Override
    protected String getFunctionName() {
        return NAME;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        // Exactly three arguments select the predicate-and-replacement form; any other count
        // selects the update form, and score rates only two or three arguments as a match.
        return args.length == 3
                ? new CReplaceElementThreeArgExpr(loc, args)
                : new CReplaceElementThwoArgExpr(loc, args);
    }

    /**
     * True only when the function returns BOOL and takes exactly one argument whose type equals
     * the list's element type; a non-function type returns false before the cast is reached.
     */
    private static boolean checkConditionPred(CListType argType, CType functionType) {
        if (functionType.isFunction()) {
            CFunctionType ft = (CFunctionType) functionType;
            return CType.BOOL.equals(ft.getReturnType())
                    && ft.getArgumentSchema().getFieldCount() == 1
                    && argType.getElementType().equals(
                            CUtil.toCType(ft.getArgumentSchema().getField(0).getCompleteDataType()));
        } else {
            return false;
        }
    }

    /**
     * True only when the function returns the element type and takes exactly two arguments, the
     * first of the element type and the second INT, so it can be called with an element and its
     * index.
     */
    private static boolean checkConditionUpdate(CListType argType, CType functionType) {
        if (functionType.isFunction()) {
            CFunctionType ft = (CFunctionType) functionType;
            return argType.getElementType().equals(ft.getReturnType())
                    && ft.getArgumentSchema().getFieldCount() == 2
                    && argType.getElementType().equals(
                            CUtil.toCType(ft.getArgumentSchema().getField(0).getCompleteDataType()))
                            && CType.INT.equals(CUtil.toCType(ft.getArgumentSchema().getField(1)));
        } else {
            return false;
        }
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        CType listType, updateListType;
        if (args.length == 3
                && (listType = args[INPUT_LIST].getType()).isList()
                && checkConditionPred((CListType) listType, args[FUNCTION].getType())
                && args[REPLACEMENT].getType().equals(((CListType) listType).getElementType())) {
            return 0;
        } else if (args.length == 2 
                && (updateListType = args[INPUT_LIST].getType()).isList()
                && checkConditionUpdate((CListType) updateListType, args[FUNCTION].getType())) {
            return 0;
        } else {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Three-argument form; the result type is the input list's type. For example, [1, 2, 3] with a
     * predicate x == 2 and replacement 9 yields [1, 9, 3].
     */
    public static class CReplaceElementThreeArgExpr extends AbstractAggregateExprs.CFunction {

        public CReplaceElementThreeArgExpr(Location loc, AggregateExpr[] args) {
            super(loc, args[INPUT_LIST].getType(), args);
        }

        public CReplaceElementThreeArgExpr(Location loc, AggregateExpr inputList, AggregateExpr funcExpr, AggregateExpr replacement) {
            super(loc, inputList.getType(), inputList, funcExpr, replacement);
        }

        @Override
        public String getFunctionName() {
            return NAME;
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            CValue inputList = getChild(INPUT_LIST).calculate(genCtxt);
            // Declared before the null guard so that both the list branch and the null branch
            // assign the one variable that is returned.
            CVarDecl ret = new CVarDecl(getLocation(), getType(), genCtxt);

            // The code up to addElse runs only for a non-null list, so the function and the
            // replacement are not evaluated at all when the list is null.
            genCtxt = genCtxt.startIf(CG.Op.NOT(inputList.nullExpr()));

            CG.Expr listLength = new CG.VarDecl(CG.Type.INT, CG.unique("length"),
                    ((CListType) inputList.getType()).getLength(inputList));
            genCtxt.add(listLength);

            // The function and the replacement are each evaluated once into locals before the
            // loop, not once per element.
            CVarDecl function = new CVarDecl(getChild(FUNCTION).getType(), CG.unique("func"), 
                    genCtxt, getChild(FUNCTION).calculate(genCtxt));

            AggregateExpr replacementExpr = getChild(REPLACEMENT);
            CVarDecl replacement = new CVarDecl(getLocation(), replacementExpr.getType(),
                    CG.unique("replacement"), genCtxt, replacementExpr.calculate(genCtxt));

            CListType retType = (CListType) inputList.getType();
            CType elementType = retType.getElementType();
            // Allocates result storage for listLength elements before the loop writes each slot by
            // index.
            retType.generateNewArrays(ret, listLength, genCtxt);
            GenerationContext forCtxt = genCtxt.startForCounter(CG.literal(0), listLength);

            CVarDecl argVar = new CVarDecl(elementType, null, forCtxt,
                    retType.getElementValue(inputList, forCtxt.getForCounter()));

            CG.Expr pred = new CFunctionCallExpr(Location.NOWHERE, function,
                    new AggregateExpr[] { argVar })
                    .calculate(forCtxt).asBool(false);

            // When the predicate is true the slot gets the replacement, otherwise the original
            // element; every index is written, so the result has the input's length.
            CG.If ifPassed = new CG.If();
            forCtxt.add(ifPassed);
            retType.getElementLValue(ret, forCtxt.getForCounter())
                    .assignFrom(ifPassed.addCondition(pred), replacement);
            retType.getElementLValue(ret, forCtxt.getForCounter())
                    .assignFrom(ifPassed.elseBlock, argVar);

            forCtxt.endFor();
            // A null input list gives a null result list.
            genCtxt = genCtxt.addElse();
            ret.assignFrom(genCtxt, getType().createNullValue());
            genCtxt = genCtxt.endIf();

            return ret;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new CReplaceElementThreeArgExpr(getLocation(),
                    children.get(INPUT_LIST), children.get(FUNCTION), children.get(REPLACEMENT));
        }

    }

    /**
     * Two-argument form: each element becomes the update function's result for that element and
     * its zero-based index; e.g. with f(x, i) = x + i, [10, 20] yields [10, 21].
     */
    public static class CReplaceElementThwoArgExpr extends AbstractAggregateExprs.CFunction {

        public CReplaceElementThwoArgExpr(Location loc, AggregateExpr[] args) {
            super(loc, args[INPUT_LIST].getType(), args);
        }

        public CReplaceElementThwoArgExpr(Location loc, AggregateExpr inputList, AggregateExpr funcExpr) {
            super(loc, inputList.getType(), inputList, funcExpr);
        }

        @Override
        public String getFunctionName() {
            return NAME;
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            CValue inputList = getChild(INPUT_LIST).calculate(genCtxt);
            CVarDecl ret = new CVarDecl(getLocation(), getType(), genCtxt);

            genCtxt = genCtxt.startIf(CG.Op.NOT(inputList.nullExpr()));

            CG.Expr listLength = new CG.VarDecl(CG.Type.INT, CG.unique("length"),
                    ((CListType) inputList.getType()).getLength(inputList));
            genCtxt.add(listLength);

            CVarDecl function = new CVarDecl(getChild(FUNCTION).getType(), CG.unique("func"), 
                    genCtxt, getChild(FUNCTION).calculate(genCtxt));

            CListType retType = (CListType) inputList.getType();
            CType elementType = retType.getElementType();
            retType.generateNewArrays(ret, listLength, genCtxt);
            GenerationContext forCtxt = genCtxt.startForCounter(CG.literal(0), listLength);

            CVarDecl argVar = new CVarDecl(elementType, null, forCtxt,
                    retType.getElementValue(inputList, forCtxt.getForCounter()));

            // The loop counter is wrapped as an INT value so it can be passed as the function's
            // second argument.
            CValue newValue = new CFunctionCallExpr(Location.NOWHERE, function,
                    new AggregateExpr[] {
                        argVar,
                        CType.INT.fromExternalExpression(forCtxt, forCtxt.getForCounter())
                    }).calculate(forCtxt);

            retType.getElementLValue(ret, forCtxt.getForCounter())
                    .assignFrom(forCtxt, newValue);

            forCtxt.endFor();
            genCtxt = genCtxt.addElse();
            ret.assignFrom(genCtxt, getType().createNullValue());
            genCtxt = genCtxt.endIf();

            return ret;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new CReplaceElementThwoArgExpr(getLocation(),
                    children.get(INPUT_LIST), children.get(FUNCTION));
        }

    }
}
