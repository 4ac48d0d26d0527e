/*
 * Builds the four list aggregates firstn, lastn, minn and maxn. Each takes a length and a value,
 * and each returns a list of at most that many values. Each static AggListNOp instance scores a
 * call and creates one implementation class, and all four classes extend BaseNImpl. BaseNImpl
 * keeps a per-window array and count, allocates the array on the first increment, checks the
 * length on every increment, and passes valid rows to the subclass's addCurrentValue. When a
 * result is needed, the subclass's copyListToResult copies the kept values into a new list exactly
 * as long as the current count.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CBoolLiteralValue;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.SorterGen;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.google.common.base.Objects;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * The anonymous subclasses below differ only in their function name and the implementation they
 * create, while score and getType are shared by all four.
 */
public abstract class AggListNOp extends COp {

    /**
     * Holds the per-window state and generated code shared by the four aggregates. Child 0 is the
     * length and child 1 is the value. The generated increment code allocates listData with that
     * length the first time it runs, and the generated result code yields null until then.
     */
    private static abstract class BaseNImpl extends AggregateFunctionBase {

        /**
         * The backing list, sized to the length argument. It stays null until the first increment
         * allocates it, which is how calculateImpl tells a window with no rows apart from one with
         * rows.
         */
        protected final CState listData;

        /**
         * The number of valid entries in listData, never above the length. FirstN and the min/max
         * variants also use it as the next free slot.
         */
        protected final CState curLength;

        /**
         * The type of the result, also used to allocate, index and copy listData.
         */
        protected final CListType listType;

        public BaseNImpl(final String functionName, final Location loc, final CListType type,
                final AggregateExpr[] args) {
            super(functionName, loc, type, true, args);
            curLength = addCState(CType.INT, functionName + " - curLength");
            listData = addCState(type, functionName + "- listData");
            listType = type;
        }

        @Override
        protected void initImpl(final GenerationContext genCtxt) {
            // Resets the count to zero and the list to null, so the next increment allocates a
            // fresh array.
            curLength.assign(genCtxt, genCtxt.getWindowObj(), CValue.literal(0));
            final CLValue list = listData.ref(genCtxt.getWindowObj());
            list.setNull(genCtxt);
        }

        @Override
        protected void incrImpl(final GenerationContext genCtxt) {
            assert (getChildCount() == 2);
            // The length is evaluated again on every row and coerced to INT. Both the CValue, for
            // its null check, and its external expression are needed below.
            final CValue maxLen = Coercer.coerce(getChildren().get(0), CType.INT).calculate(genCtxt);
            final CG.Expr maxLenExpr = maxLen.toExternalExpression(genCtxt);
            final CValue curValue = getChildren().get(1).calculate(genCtxt);
            final CLValue list = listData.ref(genCtxt.getWindowObj());

            final CG.If nullCheck = new CG.If();
            genCtxt.add(nullCheck);
            // Allocation happens only while the list is still null, so the first row's length
            // argument fixes the array size for the rest of the window.
            final CG.Block nullBlock = nullCheck.addCondition(list.nullExpr());

            listType.generateNewArrays(list, maxLenExpr, nullBlock);
            final CG.If listLenCheck = new CG.If();
            genCtxt.add(listLenCheck);

            // These conditions form a single chain, so at most one branch runs. A null or negative
            // length throws. A length that differs from the allocated array throws, for example a
            // first row with n=3 and a later row with n=4. A zero length does nothing. Only
            // otherwise does the else block store the value.
            final CG.Block errBlock = listLenCheck.addCondition(CG.Op.OR(maxLen.nullExpr(),
                    CG.Op.LT(maxLenExpr, CG.literal(0))));
            errBlock.add(new CG.Throw(EvalException.class, "The parameter length must be positive for list"));
            final CG.Block errConsistencyBlock = listLenCheck.addCondition(new CG.Op.NotEqual(listType.getLength(list),
                    maxLenExpr));
            errConsistencyBlock
                    .add(new CG.Throw(EvalException.class,
                            "The parameter length must remain stable over the lifetime of the aggregate"));

            // A length of zero keeps no values
            listLenCheck.addCondition(CG.Op.EQ_0(maxLenExpr));

            // The subclass's code is generated inside the else block, so it may assume maxLen is
            // positive and equal to the array length.
            addCurrentValue(genCtxt.push(listLenCheck.elseBlock), list, maxLenExpr, curValue);
        }

        /**
         * Generates the code that records curValue; this code runs only when maxLen is positive
         * and matches the list length.
         */
        protected abstract void addCurrentValue(GenerationContext genCtxt, CLValue list, CG.Expr maxLen,
                CValue curValue);

        @Override
        public CValue calculateImpl(final GenerationContext genCtxt) {
            // The result variable. It stays null when no row has been added; otherwise it gets a
            // new list exactly curLength long.
            final CVarDecl res = new CVarDecl(getLocation(), listType, genCtxt);
            final CLValue list = listData.ref(genCtxt.getWindowObj());
            final CG.If nullCheck = new CG.If();
            genCtxt.add(nullCheck);
            final CG.Block nullBlock = nullCheck.addCondition(list.nullExpr());

            final CG.Expr currentLen = curLength.ref(genCtxt.getWindowObj()).toExternalExpression(genCtxt);
            listType.setNull(nullBlock, res);
            final GenerationContext nullCtxt = genCtxt.push(nullCheck.elseBlock);

            // Allocating by curLength rather than by the array length drops unused slots, so
            // firstn(5, x) after two rows returns a two-element list.
            listType.generateNewArrays(res, currentLen, nullCtxt);
            copyListToResult(res, list, currentLen, nullCtxt);
            return res;
        }

        /**
         * Generates the copy of the kept values from list into res, which already holds currentLen
         * slots.
         */
        protected abstract void copyListToResult(CVarDecl res, CLValue list, CG.Expr currentLen,
                GenerationContext nullCtxt);

        @Override
        public boolean exprEquals(final TypedExpr o) {
            // Two instances match only when the base comparison holds and their list types are
            // equal; an instance of any other class never matches.
            if (o instanceof BaseNImpl) {
                final BaseNImpl that = (BaseNImpl) o;
                return super.exprEquals(o) && Objects.equal(listType, that.listType);
            } else {
                return false;
            }
        }
    }

    /**
     * Keeps the first maxLen values in arrival order; once the list is full, later values are
     * ignored.
     */
    private static class FirstNImpl extends BaseNImpl {
        public FirstNImpl(final String functionName, final Location loc, final CListType type,
                final AggregateExpr[] args) {
            super(functionName, loc, type, args);
        }

        @Override
        protected void addCurrentValue(final GenerationContext genCtxt, final CLValue list, final CG.Expr maxLen,
                final CValue curValue) {
            final CG.If ifStmt = new CG.If();
            genCtxt.add(ifStmt);

            final CG.Expr currentLen = curLength.ref(genCtxt.getWindowObj()).toExternalExpression(genCtxt);
            // Once curLength reaches maxLen this branch is skipped, so later values, nulls
            // included, are dropped. For example, maxLen 2 with values a, b, c leaves [a, b].
            final CG.Block curLenBlock = ifStmt.addCondition(CG.Op.LT(currentLen, maxLen));

            final CLValue endOfListValue = listType.getElementLValue(list, currentLen);
            endOfListValue.assignFrom(curLenBlock, curValue);
            curLenBlock.add(CG.Op.PREINCR(currentLen));
        }

        @Override
        protected void copyListToResult(final CVarDecl res, final CLValue list, final CG.Expr currentLen,
                final GenerationContext genCtxt) {
            // Slots 0 to curLength-1 already hold the values in arrival order, so a single
            // straight copy is enough.
            listType.generateArrayCopy(genCtxt, list, CG.literal(0), res, CG.literal(0), currentLen);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(final List<AggregateExpr> children) throws ExprException {
            return new FirstNImpl(getFunctionName(), getLocation(), (CListType) getType(), children
                    .toArray(new AggregateExpr[children.size()]));
        }
    }

    /**
     * Keeps the most recent maxLen values, using the list as a ring buffer.
     */
    private static class LastNImpl extends BaseNImpl {
        /**
         * The next slot to overwrite. Once the buffer is full, this slot also holds the oldest
         * kept value.
         */
        protected final CState currentPos = addCState(CType.INT, "LastN - currentPos");

        public LastNImpl(final String functionName, final Location loc, final CListType type,
                final AggregateExpr[] args) {
            super(functionName, loc, type, args);
        }

        @Override
        protected void initImpl(final GenerationContext genCtxt) {
            super.initImpl(genCtxt);
            // The superclass resets the count and the list; the write position must also restart
            // at slot 0.
            currentPos.assign(genCtxt, genCtxt.getWindowObj(), CValue.literal(0));
        }

        @Override
        protected void addCurrentValue(final GenerationContext genCtxt, final CLValue list, final CG.Expr maxLen,
                final CValue curValue) {

            final CG.Expr currentLength = curLength.ref(genCtxt.getWindowObj()).toExternalExpression(genCtxt);
            final CG.Expr currentPosition = currentPos.ref(genCtxt.getWindowObj()).toExternalExpression(genCtxt);

            final CG.If ifStmt = new CG.If(); // if (currentLength < maxLength) { currentLength++;}
            genCtxt.add(ifStmt);
            // curLength grows until it reaches maxLen and then stays there, while writes continue
            // and overwrite older slots.
            final CG.Block curLenBlock = ifStmt.addCondition(CG.Op.LT(currentLength, maxLen));
            curLenBlock.add(CG.Op.PREINCR(currentLength));

            // list[currentPosition] = curValue
            final CLValue endOfListValue = listType.getElementLValue(list, currentPosition);
            // This write is unconditional, so it replaces the oldest entry once the buffer is
            // full.
            endOfListValue.assignFrom(genCtxt, curValue);

            // currentPos = (currentPos + 1) % maxLen
            genCtxt.add(new CG.Op.Assign(currentPosition, CG.Op.MOD(CG.Op.PREINCR(currentPosition), maxLen)));
        }

        @Override
        protected void copyListToResult(final CVarDecl res, final CLValue list, final CG.Expr currentLen,
                final GenerationContext ctxt) {
            final CG.Expr currentPosition = currentPos.ref(ctxt.getWindowObj()).toExternalExpression(ctxt);
            final CG.If ifStmt = new CG.If(); // if(currentLength != 0) {
            // When the count is zero, for instance after rows whose length argument was 0, both
            // copies are skipped and res keeps its zero length.
            final CG.Block ifBlock = ifStmt.addCondition(new CG.Op.NotEqual(currentLen, CG.literal(0)));
            ctxt.add(ifStmt);

            // While the buffer is not yet full, currentPos equals curLength, so the first copy has
            // length zero and the second copies slots 0 to curLength-1. For example, maxLen 3
            // after two values gives currentPos 2 and curLength 2. When the position has wrapped
            // to exactly 0, the first copy takes the whole list and the second copies nothing.
            final CG.Expr firstCopyLength = CG.Op.SUBSTRACT(currentLen, currentPosition);
            final CG.Expr lastCopyLength = currentPosition;

            // The values are kept in a circular buffer whose oldest entry sits at currentPos.
            // The first copy takes the entries from currentPos onwards into the start of the result,
            // the second copy takes the entries before currentPos and appends them after those.
            // Example: maxLen = 3, values 0..4 inserted gives list = [3,4,2] and currentPos = 2;
            // the result is [2] followed by [3,4].
        	listType.generateArrayCopy(ifBlock, list, currentPosition, res, CG.literal(0), firstCopyLength);
            listType.generateArrayCopy(ifBlock, list, CG.literal(0), res, firstCopyLength, lastCopyLength);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(final List<AggregateExpr> children) throws ExprException {
            return new LastNImpl(getFunctionName(), getLocation(), (CListType) getType(), children
                    .toArray(new AggregateExpr[children.size()]));
        }
    }

    /**
     * Keeps the maxLen smallest (minn) or largest (maxn) non-null values. Once the list fills, it
     * is kept sorted, so the last slot holds the weakest value still kept.
     */
    private static abstract class MinMaxBase extends BaseNImpl {

        public MinMaxBase(final String functionName, final Location loc, final CListType type,
                final AggregateExpr[] args) {
            super(functionName, loc, type, args);
        }

        @Override
        protected void addCurrentValue(GenerationContext genCtxt, final CLValue list, final CG.Expr maxLen,
                final CValue curValue) {
            // A null value makes the generated code return before anything is stored, so nulls are
            // never kept or counted.
            genCtxt = genCtxt.startIf(curValue.nullExpr());
            genCtxt.add(new CG.Return());
            genCtxt = genCtxt.endIf();

            final CG.Expr curLen = curLength.ref(genCtxt.getWindowObj()).toExternalExpression(genCtxt);
            final CG.If ifStmt = new CG.If();
            genCtxt.add(ifStmt);
            // Until the list is full, values are appended unsorted; the else-if branch added below
            // applies only when it is full.
            final CG.Block curLenBlock = ifStmt.addCondition(CG.Op.LT(curLen, maxLen));

            final CLValue endOfListValue = listType.getElementLValue(list, curLen);
            endOfListValue.assignFrom(curLenBlock, curValue);
            curLenBlock.add(CG.Op.PREINCR(curLen));

            final CG.Expr curValueExpr = curValue.toExternalExpression(genCtxt);
            final CG.Expr lastElementExpr = CG.Op.SUBSTRACT(maxLen, CG.literal(1));
            final CLValue lastValue = listType.getElementLValue(list, lastElementExpr);
            // When the list is full, a value that beats the last slot (smaller for minn, larger
            // for maxn) overwrites it. For example, minn with maxLen 3 and list [1,4,5] receives
            // 2, which replaces 5.
            final CG.Block replaceBlock = ifStmt.addCondition(boolOp(curValueExpr, lastValue.toExternalExpression(genCtxt)));
            final GenerationContext replaceCtxt = genCtxt.push(replaceBlock); 
            lastValue.assignFrom(replaceCtxt, curValue);

            final CG.If ifSort = new CG.If();
            genCtxt.add(ifSort);

            final GenerationContext ifSortCtxt = genCtxt.push(ifSort.addCondition(CG.Op.EQ(curLen, maxLen)));
            // The sort runs whenever the list is full, including on the row that fills it, and
            // this restores order after a replacement: [1,4,2] becomes [1,2,4]. maxn sorts
            // descending, so its smallest kept value also ends up last.
            list.assignFrom(ifSortCtxt, SorterGen.inplaceSort(ifSortCtxt, list, CBoolLiteralValue.literal(ascending())));
        }

        @Override
        protected void copyListToResult(final CVarDecl res, final CLValue list, final CG.Expr currentLen,
                final GenerationContext ctxt) {
            final CG.If ifStmt = new CG.If();
            ctxt.add(ifStmt);
            // A partly filled list was never sorted, so only its first currentLen values are
            // copied into res and sorted there. A full list is already in order and is assigned
            // directly in the else block.
            final CG.Block curLenBlock = ifStmt.addCondition(CG.Op.LT(currentLen, listType.getLength(list)));
            final GenerationContext curLenCtxt = ctxt.push(curLenBlock);
            listType.generateArrayCopy(curLenCtxt, list, CG.literal(0), res, CG.literal(0), currentLen);
            res.assignFrom(curLenCtxt, SorterGen.inplaceSort(curLenCtxt, res, CBoolLiteralValue.literal(ascending())));
            res.assignFrom(ifStmt.elseBlock, list);
        }

        /**
         * Decides whether a new value beats the last kept value.
         */
        protected abstract CG.Expr boolOp(CG.Expr lhs, CG.Expr rhs);

        /**
         * The sort direction; it must put the weakest kept value in the last slot, which is the
         * slot boolOp compares against.
         */
        protected abstract boolean ascending();
    }

    /**
     * Uses less-than and ascending order, so the list holds the smallest values with the largest
     * of them last.
     */
    private static class MinNImpl extends MinMaxBase {
        public MinNImpl(final String functionName, final Location loc, final CListType type, final AggregateExpr[] args) {
            super(functionName, loc, type, args);
        }

        @Override
        protected CG.Expr boolOp(final CG.Expr lhs, final CG.Expr rhs) {
            return CG.Op.LT(lhs, rhs);
        }

        @Override
        protected boolean ascending() {
            return true;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(final List<AggregateExpr> children) throws ExprException {
            return new MinNImpl(getFunctionName(), getLocation(), (CListType) getType(), children
                    .toArray(new AggregateExpr[children.size()]));
        }
    }

    /**
     * Uses greater-than and descending order, so the list holds the largest values with the
     * smallest of them last.
     */
    private static class MaxNImpl extends MinMaxBase {
        public MaxNImpl(final String functionName, final Location loc, final CListType type, final AggregateExpr[] args) {
            super(functionName, loc, type, args);
        }

        @Override
        protected CG.Expr boolOp(final CG.Expr lhs, final CG.Expr rhs) {
            return CG.Op.GT(lhs, rhs);
        }

        @Override
        protected boolean ascending() {
            return false;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(final List<AggregateExpr> children) throws ExprException {
            return new MaxNImpl(getFunctionName(), getLocation(), (CListType) getType(), children
                    .toArray(new AggregateExpr[children.size()]));
        }
    }

    /**
     * Operator for firstn; its list type comes from the second argument.
     */
    public static AggListNOp FIRST_N_LIST = new AggListNOp() {
        @Override
        protected String getFunctionName() {
            return "firstn";
        }

        @Override
        public AggregateExpr instantiate(final Location loc, final ExprContext ctxt, final AggregateExpr[] args)
                throws ExprException {
            return new FirstNImpl(getFunctionName(), loc, getType(args), args);
        }

    };

    /**
     * Operator for lastn, creating the ring-buffer implementation.
     */
    public static AggListNOp LAST_N_LIST = new AggListNOp() {
        @Override
        protected String getFunctionName() {
            return "lastn";
        }

        @Override
        public AggregateExpr instantiate(final Location loc, final ExprContext ctxt, final AggregateExpr[] args)
                throws ExprException {
            return new LastNImpl(getFunctionName(), loc, getType(args), args);
        }
    };

    /**
     * Operator for minn, creating the ascending variant.
     */
    public static AggListNOp MIN_N_LIST = new AggListNOp() {
        @Override
        protected String getFunctionName() {
            return "minn";
        }

        @Override
        public AggregateExpr instantiate(final Location loc, final ExprContext ctxt, final AggregateExpr[] args)
                throws ExprException {
            return new MinNImpl(getFunctionName(), loc, getType(args), args);
        }

    };

    /**
     * Operator for maxn, creating the descending variant.
     */
    public static AggListNOp MAX_N_LIST = new AggListNOp() {
        @Override
        protected String getFunctionName() {
            return "maxn";
        }

        @Override
        public AggregateExpr instantiate(final Location loc, final ExprContext ctxt, final AggregateExpr[] args)
                throws ExprException {
            return new MaxNImpl(getFunctionName(), loc, getType(args), args);
        }

    };

    @Override
    public long score(final TypedExpr[] args, final boolean canCoerceAll) {
        // Returns 0 when the first argument can be coerced to INT and a list type exists for the
        // second argument. Otherwise it returns Long.MAX_VALUE, which includes calls with fewer
        // than two arguments.
        if (!Coercer.canCoerce(args[0].getType(), CType.INT)) {
            return Long.MAX_VALUE;
        } else {
            return (getType(args) == null) ? Long.MAX_VALUE : 0;
        }
    }

    protected CListType getType(final TypedExpr[] args) {
        // With fewer than two arguments there is no value to build a list of, so null is returned,
        // and score then reports Long.MAX_VALUE.
        if (args.length < 2) {
            return null;
        } else {
            return CListType.forType(args[1].getType());
        }
    }
}
