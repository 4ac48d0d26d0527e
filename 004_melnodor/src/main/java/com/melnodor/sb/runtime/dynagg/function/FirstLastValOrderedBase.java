package com.melnodor.sb.runtime.dynagg.function;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.NeedsSubTupleTransform;
import com.melnodor.sb.expr.op.CStandardAggregates;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.dynagg.IDynamicAggregation;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.Arrays;

/**
 * Implementation of {@link FirstValOrdered} and {@link LastValOrdered}.
 * <p>
 * State is a list of tuples.
 * </p>
 * 
 */
@NeedsSubTupleTransform(true)
abstract class FirstLastValOrderedBase extends CStandardAggregates.BasicAgg {

    /**
     * These are the positions in args. The constructor passes {id, arg}, so the order id is at 0
     * and the value at 1.
     */
    private static final int ID_IDX = 0;
    private static final int VALUE_IDX = 1;
    
    /**
     * Tuple field names equal the argument variable names. This lets "tuple(_arg AS _arg, _arg1 AS
     * _arg1)" in the expressions match the element schema.
     */
    private static final String ID = IDynamicAggregation.ARG_VAR_NAME;
    private static final String VALUE = IDynamicAggregation.ARG1_VAR_NAME;

    /**
     * Set by getInitialStateImpl. buildCompareFunction reads it, so the result and merge
     * expressions must be built after the initial state.
     */
    private Schema stateElementSchema = null; 

    FirstLastValOrderedBase(Location loc,
            String name,
            AggregateExpr arg,
            AggregateExpr id) {

        super(name, loc, new AggregateExpr[] {id, arg}, arg.getType(), true);
        // The order id must be a LONG for the < and > comparisons in the compare function.
        assert id.getType() == CType.LONG : "invalid ordering identifier type " + id;
    }

    protected abstract int getStart();

    protected abstract int getEnd();

    protected abstract String getAccessFunction();

    @Override
    public boolean canOverflow() {
        return true;
    }

    @Override
    public int getCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    @Override
    protected CValue getInitialStateImpl() {     

        // The state is a list of tuples.
        // Each tuple contains two values; the order id and the corresponding value.

        stateElementSchema = new Schema("elementSchema",
                                               Arrays.asList( new Schema.Field(ID, args[ID_IDX].getType().createCompleteDataType())
                                                            , new Schema.Field(VALUE, args[VALUE_IDX].getType().createCompleteDataType())));
        return CListType.forType(CTupleType.forSchema(stateElementSchema)).createNullValue();
    }

    @Override
    protected String getIncrExprImpl() {
        // Leaves the state unchanged if the order id or the value is null.
        // Otherwise the new tuple is appended while the state is below the cache size;
        // once full, the list is sorted and trimmed to the range given by getStart() and getEnd().
        return Msg.format("if isnull({1}) || isnull({2}) " +
                          " then {0} " +
                          "else if isnull({0}) " +
                          "then list(tuple ({1} AS {1}, {2} AS {2}) ) " +
                          "else (if length({0}) < {3} " +
                          "then append ({0}, tuple ({1} AS {1}, {2} AS {2}) ) " +
                          "else {4} )",
                          new Object[] {IDynamicAggregation.STATE_VAR_NAME, IDynamicAggregation.ARG_VAR_NAME, ARG1_VAR_NAME, DEFAULT_CACHE_SIZE, getResizedListExpr()});
    }

    @Override
    protected String getDecrExprImpl() {

        // Removes the matching (order id, value) tuple from the state list;
        // underflows if the state is empty or the tuple is not found.

        return Msg.format("if isnull({0}) || length({0}) < 1 " +
                          "|| isnull(indexof({0}, tuple({1} AS {1}, {2} AS {2}))) " +
                          "then _throwunderflow(\" underflow \") " +
                          "else removeelement( {0}, indexof({0}, " +
                          "tuple({1} AS {1}, {2} AS {2})) )",
                          new Object[] {IDynamicAggregation.STATE_VAR_NAME, IDynamicAggregation.ARG_VAR_NAME, IDynamicAggregation.ARG1_VAR_NAME});
    }

    @Override
    protected String getResultExprImpl() {
        // Returns null for an empty or null state. Otherwise it sorts by order id, picks an
        // element with the access function, and reads its value field.
        return Msg.format("if isnull({0}) || length({0}) == 0 then null " +
                          "else {2}( sort({0}, {3}) ).{1}",
                          new Object[] {IDynamicAggregation.STATE_VAR_NAME, ARG1_VAR_NAME, getAccessFunction(), buildCompareFunction()});
    }

    @Override
    protected String getAggStateExprImpl() {
        // Calls this aggregate's own function with the order id and value arguments.
        return Msg.format("{2}({0}, {1})",
                          new Object[] {IDynamicAggregation.ARG_VAR_NAME, ARG1_VAR_NAME, getFunctionName()});
    }

    @Override
    protected String getMergeExprImpl() {
        // If either side is null or empty, the other side is returned unchanged. Otherwise both
        // lists go through mergelist with the order-id comparator.
        return Msg.format("if isnull({0}) || length({0}) == 0 then {1} " +
                          "else if isnull({1}) || length({1}) == 0 " +
                          "then {0} else mergelist(list({0}, {1}), true, {2})",
                          new Object[] {IDynamicAggregation.STATE1_VAR_NAME, IDynamicAggregation.STATE2_VAR_NAME, buildCompareFunction()});
    }

    private final String getResizedListExpr() {
        // Used only once the list has DEFAULT_CACHE_SIZE elements. After the append it holds one
        // more, and getStart() and getEnd() choose which sorted range survives.
        return Msg.format("sublist(sort(append ({0}, tuple ({1} AS {1}, {2} AS {2}) ) ), {3}, {4})",
                          new Object[] {IDynamicAggregation.STATE_VAR_NAME, ARG_VAR_NAME, ARG1_VAR_NAME, getStart(), getEnd()});
    }

    private final String buildCompareFunction() {

        // Generate a function that specifies how to sort the tuples
        // in the list by the order id in the tuple.

        String tupleSchema = stateElementSchema.toHumanString();

        // Orders elements by order id only: -1, 1 or 0. Elements with equal ids compare as equal
        // regardless of their values.
        return "function (left " + tupleSchema + ", " +
                          "right " + tupleSchema + ") { " +
                          "if left." + ID + " < right." + ID + " " +
                          "then - 1 else if left." + ID + " > right." + ID + " " +
                          "then 1 else 0 }";
    }
}
