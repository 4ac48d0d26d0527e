/*
 * Builds the StreamBase expression strings for an aggregate that keeps (ordering id, value) pairs
 * in a list and returns one value chosen by id order. Increments append pairs until the list holds
 * DEFAULT_CACHE_SIZE entries; after that the list is sorted and trimmed to the subclass's
 * getStart()..getEnd() window. Decrements remove a matching pair or raise underflow. Results and
 * merges order the pairs with a comparator on the id field, and the subclass's access function
 * picks the element whose value is returned. getInitialStateImpl builds the element schema that
 * the comparator text reads, so it must run before the result and merge expressions are requested.
 */
package com.melnodor.sb.runtime.dynagg.function;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.NeedsSubTupleTransform;
import com.melnodor.sb.expr.op.CStandardAggregates;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.Arrays;

/**
 * Gets the first or last non-null value in the current aggregate state based upon our state ordering.
 */
@NeedsSubTupleTransform(true)
abstract class FirstLastValOrderedBase
    extends CStandardAggregates.BasicAgg
{
    // index of the id field (for ordering) in the state list
    private static final int ID_IDX = 0;
    
    // index of the value field in the state list
    private static final int VALUE_IDX = 1;
    
    private static final String ID = "_arg";
    private static final String VALUE =  ID + VALUE_IDX;

    private Schema stateElementSchema = null;
    
    /**
     * The id goes first in args so that it is _arg (ID) and the value is _arg1 (VALUE) in the
     * expressions; the aggregate takes the value's type, and the id must be a long.
     */
    FirstLastValOrderedBase(Location loc, String name, AggregateExpr arg,
                            AggregateExpr id)
    {
        super(name, loc, new AggregateExpr[] { id, arg }, arg.getType(), true);
        assert id.getType() == CType.LONG : "invalid ordering identifier type " + id;
    }
    
    /**
     * getStart and getEnd bound the slice kept once the cache is full; getAccessFunction names the
     * list function applied to the id-sorted state in the result.
     */
    protected abstract int getStart();
    
    protected abstract int getEnd();

    protected abstract String getAccessFunction();
    
    /**
     * Returns true if aggregates can overflow.
     */
    @Override
    public boolean canOverflow()
    {
        return true;
    }

    /**
     * Return the cache size for this aggregate.
     */
    @Override
    public int getCacheSize()
    {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Returns the initial StreamBase list value.
     */
    @Override
    protected CValue getInitialStateImpl()
    {
        // Also stores the element schema in a field for buildCompareFunction; the initial state is
        // a null list of these (id, value) tuples.
        stateElementSchema = new Schema("elementSchema", Arrays.asList(new Schema.Field(ID, args[ID_IDX].getType().createCompleteDataType()),
                                                                       new Schema.Field(VALUE, args[VALUE_IDX].getType().createCompleteDataType())));
        return CListType.forType(CTupleType.forSchema(stateElementSchema)).createNullValue();
    }

    /**
     * Increments the specified aggregate value.
     */
    @Override
    protected String getIncrExprImpl() 
    {
        // Placeholders: {0} state, {1} id, {2} value, {3} DEFAULT_CACHE_SIZE, {4} the resize
        // expression. A pair with a null id or value leaves the state unchanged, and a null state
        // starts a one-element list. Example: with DEFAULT_CACHE_SIZE pairs already held, the new
        // pair is appended, the list sorted and only the getStart()..getEnd() slice kept.
        return Msg.format(
                          "if isnull({1}) || isnull({2})  then {0} else " +
                          "if isnull({0}) then " +
                          "list(tuple ({1} AS {1}, {2} AS {2}) ) else " +
                          "(if length({0}) < {3} then " +
                          	"append ({0}, tuple ({1} AS {1}, {2} AS {2}) ) else " +
                          	"{4} )",
                          "_state", ID, VALUE, DEFAULT_CACHE_SIZE, getResizedListExpr());    
    }

 
    /**
     * Decrements the specified aggregate value.
     */
    @Override
    protected String getDecrExprImpl()
    {
        // Removes the first tuple equal to the incoming (id, value) pair; a null or empty state,
        // or a pair that is not present, raises underflow instead.
        return Msg.format(
                          "if isnull({0}) || length({0}) < 1 || isnull(indexof({0}, tuple({1} AS {1}, {2} AS {2}))) then " +
                          "_throwunderflow(\" underflow \") else " +
          				  "removeelement( {0}, indexof({0}, tuple({1} AS {1}, {2} AS {2}))" +
                          " )",
                          "_state", ID, VALUE);    
    }

    /**
     * Return the aggregate result.
     */
    @Override
    protected String getResultExprImpl()
    {
        // Sorts the state by id with the comparator, applies the access function to pick one
        // element, and reads its value field; a null or empty state yields null.
        return Msg.format(
        	"if isnull({0}) || length({0}) == 0 then null else " +
        	"{2}( sort({0}, {3}) )" + 
            ".{1}",
            "_state", VALUE, getAccessFunction(), buildCompareFunction());
    }

    /**
     * Returns StreamBase expression for initial aggregate state.
     */
    @Override
    protected String getAggStateExprImpl()
    {
        // Rebuilds a call to this aggregate's own function with the id and value parameters in
        // args order.
        return Msg.format("{2}({0}, {1})",
                          ID, VALUE, getFunctionName());
    }

    @Override
    protected String getMergeExprImpl()
    {
        // A null or empty side yields the other unchanged, so mergelist only receives two
        // non-empty lists, combined with the id comparator.
        return Msg.format("if isnull({0}) || length({0}) == 0 then {1} else " +
                          "if isnull({1}) || length({1}) == 0 then {0} else " +
                          "mergelist(list({0}, {1}), true, {2})",
                          "_state1", "_state2",
                          buildCompareFunction());
    }

    // keeps the sorted list elements between getStart() and getEnd()
    private final String getResizedListExpr()
    {
        // The subclass bounds go in as literals {3} and {4}; sort here is called without the id
        // comparator used by the result and merge expressions.
        return Msg.format("sublist(sort(append ({0}, tuple ({1} AS {1}, {2} AS {2}) ) ), {3}, {4})",
            "_state", ID, VALUE, getStart(), getEnd());    
    }
    
    private final String buildCompareFunction()
    {
    	String tupleSchema = stateElementSchema.toHumanString();
    	// Yields -1, 1 or 0 by comparing the id fields of two state tuples; for example, ids 3 and
    	// 7 give -1. The schema text comes from stateElementSchema, which is null until
    	// getInitialStateImpl has run.
    	String func = new StringBuilder().
    		append("function (left ").append(tupleSchema).
    		append(", right ").append(tupleSchema).append(") { ").
    		append("if left.").append(ID).append(" < right.").append(ID).append(" ").
    		append("then - 1 else if left.").append(ID).append(" > right.").append(ID).append(" ").
    		append("then 1 else 0 }").
    		toString();
    	return func;
    }
}
