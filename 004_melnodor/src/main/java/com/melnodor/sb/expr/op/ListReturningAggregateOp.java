/*
 * Builds three aggregate operators that collect a column over a window into a list. One appends
 * every value, one appends only non-null values, and one concatenates list-typed values. Each
 * operator supplies its result type, an expression for the length after one more input, and code
 * that writes that input at the current end. The shared Impl uses these to generate the init,
 * per-row increment and result code. Impl keeps two states per window object: a backing array
 * whose capacity can exceed the contents, and the logical element count.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

public abstract class ListReturningAggregateOp extends COp {
    
    public static ListReturningAggregateOp AGGREGATE_LIST_NON_NULL = new ListReturningAggregateOp() {

        @Override
        protected String getFunctionName() {
            return "aggregatelistnonnull";
        }

        @Override
        protected CListType getType(TypedExpr[] args) {
            if (args.length != 1) {
                return null;
            }
            // A null complete data type makes getType return null, which score turns into
            // Long.MAX_VALUE so this operator is not chosen.
            CompleteDataType cdt = args[0].getType().createCompleteDataType();
            if (cdt == null) {
                return null;
            }
            return CListType.forType(args[0].getType());
        }

        @Override
        protected CG.VarDecl genNewLength(CValue arg, CG.Expr curLen) {
            // A null argument leaves the length unchanged, and a non-null one adds one: curLen 3
            // gives 3 for null and 4 otherwise.
            return new CG.VarDecl(CG.Type.INT, null, 
                    CG.Op.TERNARY(arg.nullExpr(), curLen, CG.Op.ADD(curLen, CG.literal(1))));
        }

        @Override
        protected void genAddNewData(GenerationContext genCtxt, CLValue list,
                CG.Expr curLen, CValue arg) {
            // The write is guarded by the same null test as genNewLength, so a null argument
            // neither fills slot curLen nor is counted.
            genCtxt = genCtxt.startIf(CG.Op.NOT(arg.nullExpr()));
            CListType listType = (CListType)list.getType();
            listType.getElementLValue(list, curLen).assignFrom(genCtxt, arg);
            genCtxt = genCtxt.endIf();
        }
    };

    public static ListReturningAggregateOp AGGREGATE_LIST = new ListReturningAggregateOp() {

        @Override
        protected String getFunctionName() {
            return "aggregatelist";
        }

        @Override
        protected CListType getType(TypedExpr[] args) {
            if (args.length != 1) {
                return null;
            }
            CompleteDataType cdt = args[0].getType().createCompleteDataType();
            if (cdt == null) {
                return null;
            }
            return CListType.forType(args[0].getType());
        }

        @Override
        protected CG.VarDecl genNewLength(CValue arg, CG.Expr curLen) {
            // Every row, null or not, grows the length by exactly one.
            return new CG.VarDecl(CG.Type.INT, null, 
                    CG.Op.ADD(curLen, CG.literal(1)));
        }

        @Override
        protected void genAddNewData(GenerationContext genCtxt, CLValue list,
                CG.Expr curLen, CValue arg) {
            CListType listType = (CListType)list.getType();
            // The element at index curLen is assigned unconditionally, matching the unconditional
            // increment above.
            listType.getElementLValue(list, curLen).assignFrom(genCtxt, arg);
        }
    };
    
    public static ListReturningAggregateOp CONCATENATE_LISTS = new ListReturningAggregateOp() {

        @Override
        protected String getFunctionName() {
            return "concat";
        }

        @Override
        protected CListType getType(TypedExpr[] args) {
            if (args.length != 1) {
                return null;
            }
            // The result type is the argument's own list type, so this operator only matches a
            // single list-typed argument.
            if (args[0].getType().isList())
                return (CListType)args[0].getType();
            return null;
        }

        @Override
        protected CG.VarDecl genNewLength(CValue arg, CG.Expr curLen) {
            CListType listType = (CListType)arg.getType();
            // Adds the argument's length, or 0 when it is null: curLen 5 plus a 3-element list
            // gives 8.
            return new CG.VarDecl(CG.Type.INT, null,
                    CG.Op.ADD(curLen, 
                            CG.Op.TERNARY(arg.nullExpr(), CG.literal(0), listType.getLength(arg))));
        }

        @Override
        protected void genAddNewData(GenerationContext genCtxt, CLValue list,
                CG.Expr curLen, CValue arg) {
            CListType listType = (CListType)list.getType();
            CG.If nullCheck = new CG.If();
            genCtxt.add(nullCheck);
            CG.Block nonNullBlock = nullCheck.addCondition(CG.Op.NOT(arg.nullExpr()));
            // Copies all of the argument's elements into the accumulated list starting at offset
            // curLen. The copy is skipped for null, matching the 0 added in genNewLength.
            listType.generateArrayCopy(nonNullBlock, arg, CG.literal(0), list, curLen, 
                    listType.getLength(arg));
        }
    };

    protected abstract CListType getType(TypedExpr[] children);
    
    protected abstract CG.VarDecl genNewLength(CValue arg, CG.Expr curLen);
    
    protected abstract void genAddNewData(GenerationContext genCtxt, CLValue list, CG.Expr curLen, CValue arg);

    @Override
    public long score(TypedExpr[] children, boolean areAttrFuncs) {
        CListType type = getType(children);
        // Long.MAX_VALUE marks the arguments as unusable and 0 marks a match; no other score is
        // returned.
        if (type == null) 
            return Long.MAX_VALUE;
        return 0;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
            throws ExprException {
        CListType type = getType(args);
        return new Impl(getFunctionName(), loc, type, args);
    }

    /**
     * Aggregate function that takes values and returns them collected in a list.
     */
    private class Impl extends AggregateFunctionBase {

        private final CListType listType;
        protected final AggregateFunctionBase.CState listData;
        private final AggregateFunctionBase.CState listLength;

        public Impl(String functionName, Location loc, CListType type, AggregateExpr[] args) {
            super(functionName, loc, type, true, args);
            // listLength is the logical count, while the array length of listData is only capacity
            // and may be larger.
            listLength = addCState(CType.INT, functionName + " - listlength");
            listData = addCState(type, functionName + " - listData");
            listType = type;
        }

        @Override
        protected void initImpl(GenerationContext ctxt) {
            // The length is reset to 0, but an array of 8 is allocated only when none exists, so
            // an array left from earlier use keeps its capacity.
            listLength.assign(ctxt, ctxt.getWindowObj(), CValue.literal(0));
            CLValue l = listData.ref(ctxt.getWindowObj());
            ctxt = ctxt.startIf(l.nullExpr());
            listType.generateNewArrays(l, CG.literal(8), ctxt);
            ctxt = ctxt.endIf();
        }

        @Override
        protected void incrImpl(GenerationContext ctxt) {
            CValue childVal = getOnlyChild().calculate(ctxt);
            CLValue list = listData.ref(ctxt.getWindowObj());
            CG.Expr curLen = listLength.ref(ctxt.getWindowObj()).toExternalExpression(ctxt);

            // The current capacity is read before the growth check compares it with the new
            // length.
            CG.VarDecl listLen = new CG.VarDecl(CG.Type.INT, null, listType.getLength(list));
            CG.VarDecl newLen = genNewLength(childVal, curLen);
            listLen.addTo(ctxt);
            newLen.addTo(ctxt);
            // Growth happens only when the new length exceeds capacity.
            ctxt = ctxt.startIf(CG.Op.GT(newLen, listLen));
            CVarDecl newData = new CVarDecl(getLocation(), listType, ctxt);
            // The new capacity is max(newLen, 2 × capacity). With capacity 8 and length 8,
            // appending one value gives max(9, 16) = 16. Concatenating 20 elements onto length 8
            // gives max(28, 16) = 28. Only the first curLen elements are copied over.
            listType.generateNewArrays(newData, CG.Op.MATHMAX(newLen, CG.Op.MULTIPLY(listLen, CG.literal(2))), ctxt);
            listType.generateArrayCopy(ctxt, list, CG.literal(0), newData, CG.literal(0), curLen);
            list.assignFrom(ctxt, newData);
            ctxt = ctxt.endIf();
            // The append runs after any growth and uses the old curLen as its offset, so room is
            // guaranteed.
            genAddNewData(ctxt, list, curLen, childVal);
            // The length is stored last, because genAddNewData needs the pre-append length as its
            // index.
            listLength.assign(ctxt, ctxt.getWindowObj(), 
                    CValue.simple(CType.INT, newLen));
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            // The result is a separate array sized to the logical length, so spare capacity never
            // appears in the returned list.
            CVarDecl res = new CVarDecl(getLocation(), listType, genCtxt);
            CValue list = listData.ref(genCtxt.getWindowObj());
            CG.VarDecl internalListLen = new CG.VarDecl(CG.Type.INT, null, 
                    listType.getLength(list));
            CG.VarDecl resultListLen = new CG.VarDecl(CG.Type.INT, null, 
                    listLength.ref(genCtxt.getWindowObj()).toExternalExpression(genCtxt));
            genCtxt.add(resultListLen);
            genCtxt.add(internalListLen);
            listType.generateNewArrays(res, resultListLen, genCtxt);
            listType.generateArrayCopy(genCtxt, list, CG.literal(0), res, CG.literal(0), resultListLen);
            return res;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
                throws ExprException {
            // The copy keeps the function name, location and list type, and swaps only the
            // children.
            return new Impl(getFunctionName(), getLocation(), (CListType)getType(), children.toArray(new AggregateExpr[children.size()]));
        }
        
    }
}
