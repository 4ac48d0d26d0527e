package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * {@code withminn} and {@code withmaxn} aggregate functions.
 */
public abstract class WithMinMaxNOp extends COp {

    /**
     * Function instance for {@link WithMinNImpl}.
     */
    public static WithMinMaxNOp WITHMIN_N_LIST = new WithMinMaxNOp() {

        @Override
        protected String getFunctionName() {
            return "withminn";
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
            throws ExprException {
            // The return list takes the type of the third argument; the compare list takes the
            // type of the second.
            return new WithMinNImpl(getFunctionName(), loc, getType(args), getCompareListType(args), args);
        }
    };

    /**
     * Function instance for {@link WithMaxNImpl}.
     */
    public static WithMinMaxNOp WITHMAX_N_LIST = new WithMinMaxNOp() {

        @Override
        protected String getFunctionName() {
            return "withmaxn";
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
            throws ExprException {
            return new WithMaxNImpl(getFunctionName(), loc, getType(args), getCompareListType(args), args);
        }
    };

    /**
     * Only a call with exactly three arguments, the first coercible to INT, scores 0; every other
     * call scores Long.MAX_VALUE.
     */
    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        if ((args.length == 3)
            && Coercer.canCoerce(args[0].getType(), CType.INT)) {
            return 0;
        }
        return Long.MAX_VALUE;
    }

    /**
     * Gets the return type of this function.
     * 
     * @param args Child expression arguments.
     * @return This function's return type.
     */
    protected CListType getType(TypedExpr[] args) {
        return CListType.forType(args[2].getType());
    }

    /**
     * Gets the type of the second (compare list) folded value.
     * 
     * @param args Child expression arguments.
     * @return This function's list of values which this aggregate maintains in parallel with 
     *   {@link #getType} return value.
     */
    protected CListType getCompareListType(TypedExpr[] args) {
        return CListType.forType(args[1].getType());
    }

    /**
     * Shared base for {@link WithMinNImpl} and {@link WithMaxNImpl}.
     */
    private abstract static class WithMinMaxNBase extends AggregateFunctionBase {

        /**
         * The current fill of the {@link #minList} and {@link #withList}.
         */
        private CState curLength;

        /**
         * The list containing the "compare values" being monitored for the min/max.
         */
        private CState minList;

        /**
         * The list containing the values associated with the results in {@link #minList}.
         */
        private CState withList;

        /**
         * Kept alongside withListType so generated code can allocate, index and measure each state
         * list with its own list type.
         */
        private final CListType minListType;

        private final CListType withListType;

        /**
         * Creates a new {@code WithMinMaxNBase} instance.
         * 
         * @param functionName Name used for the function in the query.
         * @param loc Location in the query corresponding to this function call.
         * @param type Return type of the function.
         * @param compareType The list type of the compare values.
         * @param args Child expression arguments.
         */
        public WithMinMaxNBase(String functionName, Location loc, CListType type, 
            CListType compareType, AggregateExpr[] args) {
            super(functionName, loc, type, true, args);
            // Pin down the data types
            curLength = addCState(CType.INT, functionName + " - curLength");
            minList = addCState(compareType, functionName + " - minList");
            withList = addCState(type, functionName + " - withList");
            withListType = type;
            minListType = compareType;
        }

        /**
         * Gets the return type of this function.
         * 
         * @return {@link #withListType}.
         */
        public CListType getWithListType() {
            return withListType;
        }

        /**
         * Registers this aggregate with the data class under a hash of the key.
         */
        @Override
        public void setupInnerDataClass(DataClassWrapperGen dataClass, String key) {
            super.setupInnerDataClass(dataClass, key);
            // The same key and string representation give the same hash here and in
            // setInnerDataClass, which is how that method finds the instance registered here.
            int hash = prepareHash(key, getStringRepImpl());
            dataClass.putRef(hash, this);
        }

        /**
         * Takes the state of the aggregate registered in the data class under a hash of the key.
         */
        @Override
        public void setInnerDataClass(DataClassWrapperGen dataClass, String key) {
            super.setInnerDataClass(dataClass, key);
            int hash = prepareHash(key, getStringRepImpl());
            WithMinMaxNBase agg = dataClass.getIns(hash, this);
            // From here on this instance reads and writes the registered aggregate's state instead
            // of its own.
            this.curLength = agg.curLength;
            this.minList = agg.minList;
            this.withList = agg.withList;
        }

        @Override
        protected void initImpl(GenerationContext genCtxt) {
            // Set curLength=0;
            curLength.assign(genCtxt, genCtxt.getWindowObj(), CValue.literal(0));
            // Set minList and withList to null;
            CLValue mlist = minList.ref(genCtxt.getWindowObj());
            // The arrays stay null until the first row, because their size comes from the count
            // argument, which is only evaluated per row. Null also tells calculateImpl that no row
            // has arrived since init.
            mlist.setNull(genCtxt);
            CLValue wlist = withList.ref(genCtxt.getWindowObj());
            wlist.setNull(genCtxt);
        }

        @Override
        protected void incrImpl(GenerationContext genCtxt) {
            assert getChildCount() == 3; // Max length, values to compare to, values to return
            // Evaluate max-length expression
            CValue maxLen = Coercer.coerce(getChildren().get(0), CType.INT).calculate(genCtxt);
            CG.Expr maxLenExpr = maxLen.toExternalExpression(genCtxt);
            // throw exception if maxLen is null or not positive.
            genCtxt = genCtxt.startIf(CG.Op.OR(maxLen.nullExpr(), CG.Op.LTE(maxLenExpr, CG.literal(0))));
            // The count is evaluated on every row, and a null or non-positive count aborts that
            // row with an EvalException.
            genCtxt.add(new CG.Throw(EvalException.class, "count must be a positive value"));
            genCtxt = genCtxt.endIf();
            CLValue mList = minList.ref(genCtxt.getWindowObj());
            CLValue wList = withList.ref(genCtxt.getWindowObj());
            // If the arrays haven't been allocated yet, do that now
            genCtxt = genCtxt.startIf(mList.nullExpr());
            // Both lists are allocated together at the count size, so checking mList alone for
            // null covers wList too.
            minListType.generateNewArrays(mList, maxLenExpr, genCtxt);
            withListType.generateNewArrays(wList, maxLenExpr, genCtxt);
            genCtxt = genCtxt.endIf();
            // Ensure arrays are still the same size
            genCtxt = genCtxt.startIf(new CG.Op.NotEqual(
                minListType.getLength(mList), maxLenExpr));
            // After the first row the arrays already exist, so a row whose count differs from
            // their length fails instead of resizing them.
            genCtxt.add(new CG.Throw(EvalException.class, "count must remain stable over the lifetime of the aggregate"));
            genCtxt = genCtxt.endIf();
            // OK, now we can add the value:
            addCurrentValue(genCtxt);
        }

        /**
         * Generates code for adding the current value to the List.
         * 
         * @param genCtxt The {@link GenerationContext}.
         */
        private void addCurrentValue(GenerationContext genCtxt) {
            // Evaluate the new list value
            CValue inMinValue = getChildren().get(1).calculate(genCtxt);
            // A null compare value leaves the lists and curLength untouched. The arrays were
            // already allocated above, so a group of only null compare values yields an empty
            // list, not null.
            genCtxt = genCtxt.startIf(inMinValue.nullExpr());
            // null compare values are ignored
            genCtxt.add(new CG.Return());
            genCtxt = genCtxt.endIf();
            CLValue mList = minList.ref(genCtxt.getWindowObj());
            CValue inWithValue = getChildren().get(2).calculate(genCtxt);
            CLValue wList = withList.ref(genCtxt.getWindowObj());

            CG.Expr curLen =
                curLength.ref(genCtxt.getWindowObj()).toExternalExpression(genCtxt);
            // IF first value, simply set it
            genCtxt = genCtxt.startIf(CG.Op.EQ_0(curLen));
            // The first value goes to slot 0 with no comparison needed.
            minListType.getElementLValue(mList, CG.literal(0)).assignFrom(genCtxt,
                inMinValue);
            withListType.getElementLValue(wList, CG.literal(0)).assignFrom(genCtxt,
                inWithValue);
            // curLen is the external expression of the stored length, so this increments the state
            // itself.
            genCtxt.add(CG.Op.PREINCR(curLen));
            genCtxt.add(new CG.Return());
            genCtxt = genCtxt.endIf();

            // ELSE IF maxLen hit
            CG.Expr maxLen = minListType.getLength(mList);
            // When the list is full, the new value must beat the last (worst) kept value.
            // shouldInsertCondition is strict, so a tie with it drops the new value.
            genCtxt = genCtxt.startIf(CG.Op.EQ(curLen, maxLen));
            // Check last value in list against new one
            CLValue lastValue =
                minListType.getElementLValue(mList, CG.Op.SUBSTRACT(maxLen, CG.literal(1)));
            // on should insert, continue
            // else return.
            genCtxt = genCtxt.startIf(CG.Op.NOT(shouldInsertCondition(
                lastValue.toExternalExpression(genCtxt),
                inMinValue.toExternalExpression(genCtxt))));
            genCtxt.add(new CG.Return());
            genCtxt = genCtxt.endIf();
            // ENDIF
            genCtxt = genCtxt.endIf();
            // Find index to insert into and insert it
            findAndInsert(genCtxt, mList, inMinValue, wList, inWithValue);
            // Increment curLength (stop incrementing when it reaches maxLen)
            genCtxt = genCtxt.startIf(CG.Op.LT(curLen, maxLen));
            // Once full, curLength stays at maxLen. The insert overwrote the last slot, dropping
            // the previous worst value.
            curLength.assign(genCtxt, genCtxt.getWindowObj(), CValue
                .simple(CType.INT, CG.Op.ADD(curLen, CG.literal(1))));
            genCtxt = genCtxt.endIf();
        }

        /**
         * Gets the Expr for a comparison of insertion versus list index.
         * 
         * @param listValue Existing value.
         * @param newValue New value.
         * @return An Expr for the comparison of listValue and newValue.
         */
        protected abstract CG.Expr shouldInsertCondition(CG.Expr listValue, CG.Expr newValue);

        /**
         * Generates code that walks the list from its end, shifting entries down until the
         * insertion point is found, and stores the new values there.
         */
        private void findAndInsert(GenerationContext genCtxt, CLValue mList,
            CValue inMinValue, CLValue wList, CValue inWithValue) {
            // Stays 0 when every kept value ranks after the new one, which puts the new value at
            // the front.
            CG.VarDecl insertAt = new CG.VarDecl(CG.Type.INT, CG.unique("insertAt"), CG.literal(0))
                .addTo(genCtxt);
            // Determine where to start walking the list
            // curLength < maxLength ? curLength : curLength-1
            CG.VarDecl index = new CG.VarDecl(CG.Type.INT, CG.unique("index")).addTo(genCtxt);
            CG.Expr curLen =
                curLength.ref(genCtxt.getWindowObj()).toExternalExpression(genCtxt);
            CG.Expr maxLen = minListType.getLength(mList);
            // When not full, the walk starts at the first free slot. When full, it starts at the
            // last slot, which is overwritten; the check in addCurrentValue already proved the new
            // value beats it.
            genCtxt = genCtxt.startIf(CG.Op.LT(curLen, maxLen));
            genCtxt.add(index.assign(curLen));
            genCtxt = genCtxt.addElse();
            genCtxt.add(index.assign(CG.Op.SUBSTRACT(curLen, CG.literal(1))));
            genCtxt = genCtxt.endIf();
            CG.VarDecl loopIndex = new CG.VarDecl(CG.Type.INT, CG.unique("loopIndex")).addTo(genCtxt);
            CG.Stmt forInit = loopIndex.assign(index);
            CG.VarDecl found =
                new CG.VarDecl(CG.Type.BOOLEAN, CG.unique("found"), CG.BOOL_FALSE).addTo(genCtxt);
            // The loop stops at 1 because each step reads slot loopIndex-1.
            CG.Expr forCondition = CG.Op.AND(CG.Op.NOT(found), CG.Op.GTE(loopIndex, CG.literal(1)));
            CG.Expr forIncr = CG.Op.PREDECR(loopIndex);
            CG.For forStmt = new CG.For(forInit, forCondition, forIncr);
            genCtxt = genCtxt.startFor(forStmt);
            CG.Expr indexMinus1 = CG.Op.SUBSTRACT(loopIndex, CG.literal(1));
            CValue currValue = minListType.getElementValue(mList, indexMinus1);
            // Kept values that rank after the new one shift up one slot. For withminn with [2,5,7]
            // full and a new 4: 5 moves to slot 2, 2 stops the walk, insertAt is 1, and the result
            // is [2,4,5].
            genCtxt = genCtxt.startIf(shouldInsertCondition(
                currValue.toExternalExpression(genCtxt),
                inMinValue.toExternalExpression(genCtxt)));
            minListType.getElementLValue(mList, loopIndex).assignFrom(genCtxt,
                currValue);
            CValue wcurrValue = withListType.getElementValue(wList, indexMinus1);
            withListType.getElementLValue(wList, loopIndex).assignFrom(genCtxt,
                wcurrValue);
            // A kept value equal to the new one does not satisfy the strict condition, so equal
            // values from earlier rows stay ahead of the new one.
            genCtxt = genCtxt.addElse();
            genCtxt.add(insertAt.assign(loopIndex));
            genCtxt.add(found.assign(CG.BOOL_TRUE));
            genCtxt = genCtxt.endIf();
            genCtxt = genCtxt.endFor();
            // The with value is written at the same index as its compare value, keeping the two
            // lists aligned slot for slot.
            minListType.getElementLValue(mList, insertAt).assignFrom(genCtxt,
                inMinValue);
            withListType.getElementLValue(wList, insertAt).assignFrom(genCtxt,
                inWithValue);
        }

        @Override
        public CValue calculateImpl(GenerationContext genCtxt) {
            CVarDecl res = new CVarDecl(getLocation(), withListType, genCtxt);
            CLValue wlist = withList.ref(genCtxt.getWindowObj());
            // Null only when no row has reached incrImpl since init.
            genCtxt = genCtxt.startIf(wlist.nullExpr());
            withListType.setNull(genCtxt, res);
            genCtxt = genCtxt.addElse();
            CG.Expr currentLen =
                curLength.ref(genCtxt.getWindowObj()).toExternalExpression(genCtxt);
            // Only the first curLength slots hold values, so the result is a new array of that
            // length rather than the full allocated size.
            withListType.generateNewArrays(res, currentLen, genCtxt);
            withListType.generateArrayCopy(genCtxt, wlist, CG.literal(0), res, CG.literal(0),
                currentLen, CG.literal(1));
            genCtxt = genCtxt.endIf();
            return res;
        }
    }

    /**
     * A withminn aggregate implementation.
     */
    private static class WithMinNImpl extends WithMinMaxNBase {

        /**
         * Instantiates a new aggregator instance.
         * 
         * @param functionName Name to use for this function.
         * @param loc Location in the query as it was seen.
         * @param type Return type of the function.
         * @param compareType The list type of the compare values.
         * @param args Row input arguments.
         */
        public WithMinNImpl(String functionName, Location loc, CListType type, 
            CListType compareType, AggregateExpr[] args) {
            super(functionName, loc, type, compareType, args);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
            throws ExprException {
            return new WithMinNImpl(getFunctionName(), getLocation(),
                (CListType) getType(), ((WithMinMaxNBase) this).minListType, 
                children.toArray(new AggregateExpr[children.size()]));
        }

        /**
         * GT keeps the list ascending: smallest compare value first.
         */
        @Override
        protected CG.Expr shouldInsertCondition(CG.Expr listValue, CG.Expr newValue) {
            // if list value is higher than new value, insert at that position
            return CG.Op.GT(listValue, newValue);
        }
    }

    /**
     * A withmaxn aggregate implementation.
     */
    private static class WithMaxNImpl extends WithMinMaxNBase {

        /**
         * Instantiates a new aggregator instance.
         * 
         * @param functionName Name to use for this function.
         * @param loc Location in the query as it was seen.
         * @param type Return type of the function.
         * @param compareType The list type of the compare values.
         * @param args Row input arguments.
         */
        public WithMaxNImpl(String functionName, Location loc, CListType type, 
            CListType compareType, AggregateExpr[] args) {
            super(functionName, loc, type, compareType, args);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
            throws ExprException {
            return new WithMaxNImpl(getFunctionName(), getLocation(),
                (CListType) getType(), ((WithMinMaxNBase) this).minListType, 
                children.toArray(new AggregateExpr[children.size()]));
        }

        /**
         * LT keeps the list descending: largest compare value first.
         */
        @Override
        protected CG.Expr shouldInsertCondition(CG.Expr listValue, CG.Expr newValue) {
            // if list value is lower than new value, insert at that position
            return CG.Op.LT(listValue, newValue);
        }
    }
}
