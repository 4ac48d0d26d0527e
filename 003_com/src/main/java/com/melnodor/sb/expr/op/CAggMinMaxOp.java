/*
 * Defines the min, max, withmin and withmax aggregates as four singleton operators that differ
 * only through small hooks: comparison, argument count, list contents, sort direction, state list
 * type and result lookup. Each one instantiates a WithAgg whose state is a sorted list capped at
 * DEFAULT_CACHE_SIZE entries. WithAgg builds its increment, decrement, result, merge and
 * aggregate-state logic as expression-language strings from those hooks. withmin and withmax store
 * tuples of the compared key and the value to return, and their result reads the value field from
 * the best entry.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NeedsSubTupleTransform;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.List;

/**
 * Container for operators to find the minimum or maximum of all elements
 * over the window.  Implemented using a cache for speed.
 * 
 *
 */
public abstract class CAggMinMaxOp extends COp
{

    /**
     * Any argument types are accepted; only the arity matters, giving score 0 on a match and
     * Long.MAX_VALUE otherwise.
     */
    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll)
    {
        if (args.length != getArgCount())
            return Long.MAX_VALUE;
        return 0L;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException
    {
        assert(args.length == getArgCount());
        // WithAgg is an inner class, so each instance reaches this operator's hooks through
        // CAggMinMaxOp.this.
        return new WithAgg(getFunctionName(), loc, args);
    }
    
    /**
     * Create a comparison check to see if the input is a viable
     * replacement candidate
     * @param arg The input
     * @return The comparison test
     * ex: MAX = Op.GT_0(arg) becomes "arg > 0"
     */
    protected abstract CG.Expr makeCompareOp(CG.Expr arg);

    /**
     * @return The number of argument that this aggregate takes
     */
    protected abstract int getArgCount();

    /**
     * @return The expression of the value that is to be saved in the cache list
     * ex: WITH_MIN = "tuple(_arg as _maxseen, _arg1 as _maxvalue)" 
     * while MIN just saves "_arg"
     */
    protected abstract String getListContentsExpr();

    /**
     * Get the field that is to be looked up in the cache list in order to finish the
     * function.
     * WITH_MIN, WITH_MAX = the "._maxvalue" field
     * MIN, MAX = nothing
     * @return The expression for the field.
     */
    protected String getResultLookupExpr()
    {
        return "";
    }

    /**
     * Determine if smallest->largest or largest->smallest is the true order of the list
     * To determine how inserts and namings work properly
     * Min = large to small, Max small to large
     * @return True for min, false for max
     */
    protected abstract boolean isReverseSortOrder();

    /**
     * Determine the type of a list (state of the aggregates) given this function
     * and the arguments that it takes.
     * The exact structure of the list will change depending on how many arguments.
     * ex: make type for list of doubles for min(double) -> list(double)
     * and tuple(_maxseen int, _maxvalue double) for withmax(int, double) -> list(tuple(...));
     * @param me The agg expression.
     * @return The list type
     */
    protected abstract CListType getListType(WithAgg me);

    /**
     * Reverse sort order keeps the cached list descending, so state[0] is the largest value kept
     * and the last entry is the minimum.
     */
    public static final CAggMinMaxOp MIN = new CAggMinMaxOp()
            {
                @Override
                protected String getFunctionName()
                {
                    return "min";
                }
                
                @Override
                protected CG.Expr makeCompareOp(CG.Expr arg)
                {
                    return CG.Op.LT_0(arg);
                }
                @Override
                protected int getArgCount()
                {
                    return 1;
                }
                @Override
                protected String getListContentsExpr()
                {
                    return "_arg";
                }
                @Override
                protected boolean isReverseSortOrder()
                {
                    return true;
                }
                @Override
                protected CListType getListType(WithAgg expr)
                {
                    // The state is a list of the single argument's type.
                    return CListType.forType(expr.getChild(0).getType());
                }
            };
    /**
     * Ascending order keeps the smallest kept value at state[0] and the maximum as the last entry.
     */
    public static final CAggMinMaxOp MAX = new CAggMinMaxOp()
            {
                @Override
                protected String getFunctionName()
                {
                    return "max";
                }
                
                @Override
                protected CG.Expr makeCompareOp(CG.Expr arg)
                {
                    return CG.Op.GT_0(arg);
                }
                @Override
                protected int getArgCount()
                {
                    return 1;
                }
                @Override
                protected String getListContentsExpr()
                {
                    return "_arg";
                }
                @Override
                protected boolean isReverseSortOrder()
                {
                    return false;
                }
                @Override
                protected CListType getListType(WithAgg expr)
                {
                    return CListType.forType(expr.getChild(0).getType());
                }
            };

    /**
     * _arg is the compared key and _arg1 the value that is returned; getAggStateExpr builds the
     * same tuple shape through Msg.format.
     */
    private static final String WITH_M_STATE_TUPLE = "tuple(_arg as _maxseen, _arg1 as _maxvalue)";
    private static final String WITH_M_MAX_SEEN_FIELD = "_maxseen";
    private static final String WITH_M_MAX_VALUE_FIELD = "_maxvalue";
    /**
     * Appended to the chosen list entry in getResultExpr, so the with-variants return the value
     * field rather than the whole tuple.
     */
    private static final String WITH_M_RESULT_LOOKUP_EXPR = "._maxvalue";
    public static final CAggMinMaxOp WITH_MIN = new CAggMinMaxOp()
    {
        @Override
        protected String getFunctionName()
        {
            return "withmin";
        }
        
        @Override
        protected CG.Expr makeCompareOp(CG.Expr arg)
        {
            return CG.Op.LT_0(arg);
        }
        
        @Override
        protected int getArgCount()
        {
            return 2;
        }

        @Override
        protected String getListContentsExpr()
        {
            return WITH_M_STATE_TUPLE;
        }

        @Override
        protected String getResultLookupExpr()
        {
            return WITH_M_RESULT_LOOKUP_EXPR;
        }

        @Override
        protected boolean isReverseSortOrder()
        {
            return true;
        }
        
        @Override
        protected CListType getListType(WithAgg expr)
        {
            // Field types come from the children: child 0 gives the key field and child 1 the
            // value field.
            Schema stateSchema = new Schema(null, 
                    new Schema.Field(WITH_M_MAX_SEEN_FIELD, expr.getChild(0).getType().createCompleteDataType()),
                    new Schema.Field(WITH_M_MAX_VALUE_FIELD, expr.getChild(1).getType().createCompleteDataType()));
            return CListType.forType(CTupleType.forSchema(stateSchema));
        }
    
    };
    public static final CAggMinMaxOp WITH_MAX = new CAggMinMaxOp()
    {
        @Override
        protected String getFunctionName()
        {
            return "withmax";
        }
        
        @Override
        protected CG.Expr makeCompareOp(CG.Expr arg)
        {
            return CG.Op.GT_0(arg);
        }
        
        @Override
        protected int getArgCount()
        {
            return 2;
        }

        @Override
        protected String getListContentsExpr()
        {
            return WITH_M_STATE_TUPLE;
        }

        @Override
        protected String getResultLookupExpr()
        {
            return WITH_M_RESULT_LOOKUP_EXPR;
        }

        @Override
        protected boolean isReverseSortOrder()
        {
            return false;
        }
        
        @Override
        protected CListType getListType(WithAgg expr)
        {
            Schema stateSchema = new Schema(null, 
                    new Schema.Field(WITH_M_MAX_SEEN_FIELD, expr.getChild(0).getType().createCompleteDataType()),
                    new Schema.Field(WITH_M_MAX_VALUE_FIELD, expr.getChild(1).getType().createCompleteDataType()));
            return CListType.forType(CTupleType.forSchema(stateSchema));
        }
    };
    
    /**
     * Carries the per-aggregate expression strings; the state variable in them is _state, and the
     * arguments are _arg and _arg1.
     */
    @NeedsSubTupleTransform(true)
    private class WithAgg extends CStandardAggregates.BasicAgg {

        public WithAgg(String functionName, Location loc, AggregateExpr[] args)
        {
            // WITH or WITH* args are either (V) or (K,V) respectively.
            super(functionName, loc, args, (args.length == 2 ? args[1].getType()  : args[0].getType()), (CValue)null, null, null, null, true);
            assert(args.length == 1 || args.length == 2);
        }
        
            
            @Override
            public boolean isPurelyFunctional()
            {
                return true;
            }

            @Override
            public boolean canOverflow()
            {
                return true;
            }
            
            @Override
            public int getCacheSize()
            {
                return DEFAULT_CACHE_SIZE;
            }
            
            /**
             * Only the value argument is narrowed to the sub-field, so the key that drives the
             * ordering stays as it was. Cloning keeps this expression's own children array
             * unchanged.
             */
            @Override
            public AggregateExpr createSubTupleExpr(Schema.Field field)
            {
                AggregateExpr args[] = getChildrenArray().clone();
                if (args.length == 2)
                    args[1] = args[1].createSubTupleExpr(field);
                return new WithAgg(getFunctionName(), getLocation(), args);
            }
            
            @Override
            public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException
            {
                return new WithAgg(getFunctionName(), getLocation(), children.toArray(new AggregateExpr[children.size()]));
            }

            
            @Override
            public String getIncrExpr()
            {
                String op = CAggMinMaxOp.this.isReverseSortOrder() ? "<" : ">";
                String rev = CAggMinMaxOp.this.isReverseSortOrder() ? "reverse" : "";
                        
                String state = "_state";
                String arg = "_arg";
                // Upper bound for the sublist that trims a list grown to one entry past capacity.
                int end = DEFAULT_CACHE_SIZE + 1;
                
                // A null argument keeps the state, and a null state starts a one-entry list. Below
                // capacity, the new entry is appended and the list re-sorted. At capacity, the
                // list changes only if the new entry beats state[0], the worst entry kept, and
                // then the sublist from 1 drops that worst entry. For example, with max and a
                // capacity of 3, [2,5,7] with 6 becomes [2,5,6,7] and then [5,6,7].
                String expression = "if isnull(" + arg + ") then " + state + 
                                    " else if isnull(" + state + ") then [" + CAggMinMaxOp.this.getListContentsExpr() + "]" +
                                    " else if length(" + state +") < " + DEFAULT_CACHE_SIZE +
                                        " then " + rev + "(sort(append(" + state + ", " + CAggMinMaxOp.this.getListContentsExpr() + ")))" +
                                    " else if " + CAggMinMaxOp.this.getListContentsExpr() + " " + op + " " + state + "[0]" +
                                        " then sublist(" + rev + "(sort(append(" + state + ", " + CAggMinMaxOp.this.getListContentsExpr() + "))), 1," + end + ")" + 
                                    " else " + state;
                return expression;
            }

            @Override
            protected CValue getInitialStateImpl()
            {
                // The public getInitialState, getIncrExpr, getDecrExpr and getAggStateExpr are
                // overridden directly, so these template hooks throw if they are ever reached.
                throw new UnsupportedOperationException("SHOULD NOT BE CALLED FOR " + getFunctionName());
            }

            @Override
            protected String getIncrExprImpl()
            {
                throw new UnsupportedOperationException("SHOULD NOT BE CALLED FOR " + getFunctionName());
            }

        @Override
        public String getDecrExpr() 
        {
            String state = "_state";
            String arg = "_arg";
            // A null argument keeps the state, and a null or empty state raises underflow. A value
            // no longer in the cache, because it was evicted, leaves the state as is. Removing the
            // only remaining entry raises underflow instead of leaving an empty list; otherwise
            // the entry found by indexof is removed.
            return "if isnull(" + arg + ") then " + state +
                   " else if isnull(" + state + ") || length(" + state +") == 0" + 
                   		" then _throwunderflow (\"no state for " + getFunctionName() + "\")" +
                   " else if !(" + CAggMinMaxOp.this.getListContentsExpr() + " in " + state + ") then " + state + 
                   " else if length(" + state + ") == 1 then _throwunderflow (\"no state remained for " + getFunctionName() + "\")" +
                   " else removeelement(" + state + ", indexof(" + state + ", " + CAggMinMaxOp.this.getListContentsExpr() + "))";
        }

        @Override
        protected String getDecrExprImpl()
        {
            throw new UnsupportedOperationException("SHOULD NOT BE CALLED FOR " + getFunctionName());
        }

            @Override
            protected String getResultExprImpl()
            {
                return null;
            }

        @Override
        public String getResultExpr()
        {
            String state = "_state";
            
            // The last entry is the best one for both sort directions; null or empty state gives
            // null. The with-variants append ._maxvalue to pick the value out of the tuple.
            return "if isnull(" + state + ") || length(" + state + ") < 1 then null" +
            		" else " + state + "[length(" + state + ") - 1]" + CAggMinMaxOp.this.getResultLookupExpr();
        }

        @Override
        public String getAggStateExpr()
        {
            // Builds a call such as maxn(N, _arg), or for withmax withmaxn(N, _arg, tuple(_arg as
            // _maxseen, _arg1 as _maxvalue)), and reverses its result.
            StringBuffer resultList = new StringBuffer(getFunctionName() + "n(" +
                                            DEFAULT_CACHE_SIZE + ", " + "_arg");
            if (CAggMinMaxOp.this.getArgCount() == 2)
            {
                resultList.append(Msg.format(", tuple({0} as {1}, {0}1 as {2})", "_arg", WITH_M_MAX_SEEN_FIELD, WITH_M_MAX_VALUE_FIELD));
            }

            resultList.append(")");
            return "reverse(" + resultList + ")";
        }

        @Override
        protected String getAggStateExprImpl()
        {
            throw new UnsupportedOperationException("SHOULD NOT BE CALLED FOR " + getFunctionName());
        }

            @Override
            protected String getMergeExprImpl()
            {
                return null;
            }


        @Override
        public String getMergeExpr()
        {
            // If either side is null or empty, the other side is returned. Otherwise the best
            // entries, the last of each list, are compared and only the winner is kept as a
            // one-entry list. For example, max merging [3,8] and [1,9] gives [9]; ties go to
            // _state2.
            String op = CAggMinMaxOp.this.isReverseSortOrder() ? "<" : ">";
            return Msg.format("if (isnull({1}) || length({1})==0) then {2} " +
                                  "else if (isnull({2}) || length({2})==0) then {1} " +
                                  "else if {1}[length({1})-1] {0} {2}[length({2})-1] " +
                                     "then [{1}[length({1})-1]] else [{2}[length({2})-1]]",
                    op, "_state1", "_state2");
        }

        @Override
        public CValue getInitialState()
        {
            // A typed null list; the increment treats a null state as empty and starts a new list.
            return CAggMinMaxOp.this.getListType(this).createNullValue();
        }

        @Override
        public AggregateExpr getExpr()
        {
            return this;
        }
    }

}
