package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.List;

/**
 * Classes for unique aggregates that maintain a state holding a list of unique values and
 * their counts.
 * 
 * There are two functions: unique and unique_with_count. Use unique to report the
 * unique values in the order in which they first appeared. Use unique_with_count to
 * report the unique values together with their counts.
 */
public class CUniqueAggregates {
    private static final boolean INCR = true;
    private static final boolean DECR = false;
    /**
     * Braces are passed in as format arguments. Written literally in the pattern, they would be
     * read as placeholders.
     */
    private static final String OPEN_BRACKET = "{";
    private static final String CLOSE_BRACKET = "}";
    /**
     * These messages are wrapped in double quotes because they are spliced into expression text as
     * string literals.
     */
    private static final String _TOO_FEW_VALUES = "\"less than numuniq ({0}) elements for {1}\"";
    private static final String _NO_STATE = "\"no state for {0}\"";
    private static final String _ILLEGAL_ARG = "aggregate function \"{0}\" requires an int literal as its second argument";
    private static final String _STATE_VALUES_FIELD = "values";
    private static final String _STATE_COUNTS_FIELD = "counts";
    
    /**
     * Base class of UNIQUE and UNIQUE_WITH_COUNT implementations. 
     */
    private static abstract class UniqueBaseAgg extends CStandardAggregates.BasicAgg {
        /**
         * numberUniqueValues is the count reported. totalNumberValues is the cap on stored values:
         * that count plus DEFAULT_CACHE_SIZE, so with 5 and a cache size of 10 at most 15 values
         * are kept.
         */
        private final int numberUniqueValues;
        private final int totalNumberValues;
        private final String argType;
        private final String illegalArgMsg = Msg.format(_ILLEGAL_ARG, getFunctionName());
        private final String underflowNoStateMsg;
        private final String underflowBelowNMsg;

        /**
         * The second argument must be an int literal giving the number of unique values to
         * report; the state keeps that many values plus the default cache size.
         */
        UniqueBaseAgg(String functionName, Location loc, AggregateExpr arg1, AggregateExpr arg2, CType returnType) {
            super(functionName, loc, new AggregateExpr[] { arg1, arg2 }, returnType, true);

            try {
                // The second argument must evaluate statically to an Integer. Any other value, or
                // a failure to evaluate, gives the same IllegalArgumentException.
                Object val = args[1].getStaticValue();
                if (!(val instanceof Integer))
                    throw new IllegalArgumentException(illegalArgMsg);

                numberUniqueValues = (Integer) val;
                totalNumberValues = numberUniqueValues + DEFAULT_CACHE_SIZE;
            } catch (ExprException e) {
                throw new IllegalArgumentException(illegalArgMsg);
            } catch (EvalException e) {
                throw new IllegalArgumentException(illegalArgMsg);
            }
            // These messages need numberUniqueValues, so they can only be built after it is set.
            underflowBelowNMsg = Msg.format(_TOO_FEW_VALUES, numberUniqueValues, getFunctionName());
            underflowNoStateMsg = Msg.format(_NO_STATE, getFunctionName());
            // The external type name is written into the merge expression's function signature.
            argType = arg1.getType().toStringExternal();
        }

        protected static CType makeListType(AggregateExpr toType) {
            return CListType.forType(toType.getType());
        }

        /**
         * The state holds two parallel lists. counts[i] is the number of times values[i] has been
         * seen, and values are kept in order of first appearance.
         */
        protected static CTupleType makeStateType(AggregateExpr arg) {
            CompleteDataType listType = makeListType(arg).createCompleteDataType();
            Schema.Field values = new Schema.Field(_STATE_VALUES_FIELD, listType);
            Schema.Field counts = new Schema.Field(_STATE_COUNTS_FIELD, CompleteDataType.forIntList());
            return CTupleType.forSchema(new Schema(null, values, counts));
        }

        /**
         * Accessor for unique aggregations only. Returns the parameter indicated in the query,
         * the number of unique values we report.
         */
        int getNumberUniqueValues() {
            return numberUniqueValues;
        }
        
        @Override
        public CValue getInitialState() {
            // Both lists start null. The incr, decr and merge expressions test for this with
            // isnull.
            return new CTupleValue(getLocation(), makeStateType(args[0]), 
                    new CValue[]{ makeListType(args[0]).createNullValue(), 
                                  CType.LIST.createNullValue() });

        }
        
        @Override
        public boolean canOverflow() {
            return true;
        }
        
        @Override
        public int getCacheSize() {
            return totalNumberValues;
        }
        
        /**
         * The returned fragment is spliced into the pattern before formatting, so {0} and {2} are
         * filled in by the caller's Msg.format. For incr it reads "replaceelement(_state.counts,
         * indexof(_state.values, _arg), _state.counts[indexof(_state.values, _arg)] + 1) AS
         * counts".
         */
        private static String getIncrDecrCountsExpr(boolean isIncr) {
            String op = isIncr? "+" : "-";
            return "replaceelement({2}.counts, indexof({2}.values, {0}), " + getCountsValAtIndex() + op + " 1) AS counts";
        }
        
        private static String getCountsValAtIndex() {
            return "{2}.counts[indexof({2}.values, {0})]";
        }

        /**
         * Rules: null state gives [v] and [1]. A known value gets its count raised by one, and a
         * new value is appended with count 1. Once totalNumberValues values are stored, a new value
         * is not recorded and both lists are cut to that length.
         */
        @Override
        public String getIncrExpr() {
            // a null input leaves the state unchanged
            return Msg.format(
                    " if isnull({0}) then {2} else if isnull({2}.{3}) then tuple([{0}] AS {3}, [1] AS {4}) else " +
                    "if contains({2}.{3}, {0}) then " +
                    "tuple({2}.{3} AS {3}, " + getIncrDecrCountsExpr(INCR) + ") " +
                    "else if length({2}.{3}) >= " + totalNumberValues + " then " +
                    "     tuple(sublist({2}.{3}, 0, " + totalNumberValues + ") AS {3}, sublist({2}.{4}, 0, " + totalNumberValues + ") AS {4}) else " +
                    "tuple(append({2}.{3}, {0}) AS {3}, append({2}.{4}, 1) AS {4})",
                    "_arg", "_arg1", "_state", _STATE_VALUES_FIELD, _STATE_COUNTS_FIELD);
        }
        
        /**
         * Rules: null input or an unknown value leaves the state unchanged. A null list throws
         * underflow. A count above 1 is decremented. At count 1 the value is removed from both
         * lists, unless _hasCacheOverflowed() is true and the length equals numuniq or is 1, in
         * which case underflow is thrown.
         */
        @Override
        public String getDecrExpr() {
            return Msg.format(
                    " if isnull({0}) " +
                    "then {2} " +
                    "else if isnull({2}.{3}) or isnull({2}.{4}) then " +
                    "_throwunderflow(" + underflowNoStateMsg + ", {2}) " +
                    "else if contains({2}.{3}, {0}) then " +
                    "     if " + getCountsValAtIndex() + " == 1 " +
                    "then          if length({2}.{3}) == " + numberUniqueValues + "&& _hasCacheOverflowed() " +
                    "then _throwunderflow(" + underflowBelowNMsg + ", {2}) " +
                    "        else if length({2}.{3}) == 1 && _hasCacheOverflowed() " +
                    "then _throwunderflow(" + underflowNoStateMsg + ", {2}) " +
                    "        else tuple(removeelement({2}.{3}, indexof({2}.{3}, {0})) AS {3}, " +
                    "removeelement({2}.{4}, indexof({2}.{3}, {0})) AS {4}) " +
                    "    else tuple({2}.{3} AS {3}, " + getIncrDecrCountsExpr(DECR) + ") " +
                    "else {2}",
                    "_arg", "_arg1", "_state", _STATE_VALUES_FIELD, _STATE_COUNTS_FIELD);
        }
        
        @Override
        public String getResultExpr() {
            return getResExpr();
        }
        
        protected abstract String getResExpr();
        
        @Override
        public String getAggStateExpr() {
            // The state is described as unique_with_count with the same N, so both aggregates
            // share one state shape.
            return Msg.format("unique_with_count({0}," + numberUniqueValues + ")", "_arg", "_arg1");
        }
        
        /**
         * A null or empty state yields the other one unchanged. Otherwise both pairs of lists are
         * concatenated, zipped into (value, count) pairs and folded from an empty state. Counts
         * for repeated values are summed, and unseen values are appended, so state1's order comes
         * first. The merged lists are not truncated here.
         */
        @Override
        public String getMergeExpr() {
            // {0} and {1} are the existing states, {2} and {3} are the braces, need to escape these in the msg format
            return Msg.format("if isnull({0}." + _STATE_VALUES_FIELD + ") or isnull({0}." + _STATE_COUNTS_FIELD + ") then {1} " +
                    "else if isnull({1}." + _STATE_VALUES_FIELD + ") or isnull({1}." + _STATE_COUNTS_FIELD + ") then {0} " +
                    "else if length({0}." + _STATE_VALUES_FIELD + ")==0 or length({0}." + _STATE_COUNTS_FIELD + ")==0 then {1} " +
                    "else if length({1}." + _STATE_VALUES_FIELD + ")==0 or length({1}." + _STATE_COUNTS_FIELD + ")==0 then {0} " +
                    // zip concats the values and counts for each list, then takes them pairwise, basically getting back the original arrays, but in order of state2 appended to state1
                    "else  foldleft(function aggVals(t0 (" + _STATE_VALUES_FIELD + " list(" + argType + "), " + _STATE_COUNTS_FIELD + " list(int)), t1 (" + _STATE_VALUES_FIELD + " " + argType + ", " + _STATE_COUNTS_FIELD + " int)) {2}" +
                    //if state1 includes the value in the new state then add the count to the old state, similar to the decr operator, else append the value pair
                    "if (t1." + _STATE_VALUES_FIELD + " in t0." + _STATE_VALUES_FIELD + ") then tuple(t0." + _STATE_VALUES_FIELD + " as " + _STATE_VALUES_FIELD + ", replaceelement(t0." + _STATE_COUNTS_FIELD + ", indexof(t0." + _STATE_VALUES_FIELD + ", t1." + _STATE_VALUES_FIELD + "), t0." + _STATE_COUNTS_FIELD + "[indexof(t0." + _STATE_VALUES_FIELD + ", t1." + _STATE_VALUES_FIELD + ")]+t1." + _STATE_COUNTS_FIELD + ") as " + _STATE_COUNTS_FIELD + ") else tuple(append(t0." + _STATE_VALUES_FIELD + ", t1." + _STATE_VALUES_FIELD + ") AS " + _STATE_VALUES_FIELD + ", append(t0." + _STATE_COUNTS_FIELD + ", t1." + _STATE_COUNTS_FIELD + ") AS " + _STATE_COUNTS_FIELD + "){3}, tuple(emptylist(" + argType + "()) AS " + _STATE_VALUES_FIELD + ", emptylist(int()) AS " + _STATE_COUNTS_FIELD + "), zip(tuple(concat({0}." + _STATE_VALUES_FIELD + ", {1}." + _STATE_VALUES_FIELD + ") AS " + _STATE_VALUES_FIELD + ", concat({0}." + _STATE_COUNTS_FIELD + ", {1}." + _STATE_COUNTS_FIELD + ") AS " + _STATE_COUNTS_FIELD + ")))",
                    "_state1", "_state2", OPEN_BRACKET, CLOSE_BRACKET);
        }
        
        @Override
        public AggregateExpr getExpr() {
            return this;
        }

        /**
         * The full expressions come from the public getters overridden above, and these variants
         * return null.
         */
        @Override
        protected CValue getInitialStateImpl() {
            return null;
        }
        
        @Override
        protected String getIncrExprImpl() {
            return null;
        }

        @Override
        protected String getDecrExprImpl() {
            return null;
        }
        
        @Override
        protected String getResultExprImpl() {
            return null;
        }
        
        @Override
        protected String getAggStateExprImpl() {
            return null;
        }

        @Override
        protected String getMergeExprImpl() {
            return null;
        }
    }
    
    /**
     * UNIQUE_WITH_COUNT AggregateExpr, that reports a tuple with two lists: the unique
     * values, and the number of times each value appears.
     */
    public static class UniqueWithCountAgg extends UniqueBaseAgg {
        /** Name of the aggregate. */
        public static String NAME = "unique_with_count";
        
        public UniqueWithCountAgg(Location loc, AggregateExpr arg1, AggregateExpr arg2) {
            super(NAME, loc, arg1, arg2, makeStateType(arg1));
        }

        /**
         * At most N entries are reported, taken by first appearance. With N=2, values [a,b,c] and
         * counts [3,1,2] report [a,b] and [3,1].
         */
        @Override
        protected String getResExpr() {
            return Msg.format("if length({0}." + _STATE_VALUES_FIELD + ") <= " + getNumberUniqueValues() + 
                    " then {0} " + 
                    "else tuple(sublist({0}." + _STATE_VALUES_FIELD + ", 0, " + getNumberUniqueValues() + 
                    ") AS " + _STATE_VALUES_FIELD + ", sublist({0}." + _STATE_COUNTS_FIELD + ", 0, " + getNumberUniqueValues() + ") AS " + _STATE_COUNTS_FIELD +")", "_state");
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            // The second child is read again as a static int, so a non-literal child throws
            // IllegalArgumentException.
            return new UniqueWithCountAgg(getLocation(), children.get(0), children.get(1));
        }
    }
    
    /**
     * UNIQUE AggregateExpr, that reports a list containing the unique values, kept in
     * order of their first appearance.
     */
    public static class UniqueAgg extends UniqueBaseAgg {
        /** Name of the aggregate. */
        public static String NAME = "unique";
        
        public UniqueAgg(Location loc, AggregateExpr arg1, AggregateExpr arg2) {
            super(UniqueAgg.NAME, loc, arg1, arg2, makeListType(arg1));
        }

        /**
         * Same truncation as unique_with_count, but only the values list is returned. With N=2,
         * values [a,b,c] give [a,b].
         */
        @Override
        protected String getResExpr() {
            return Msg.format("if length({0}." + _STATE_VALUES_FIELD + ") <= " + getNumberUniqueValues() + 
                    " then {0}." + _STATE_VALUES_FIELD + 
                    " else sublist({0}." + _STATE_VALUES_FIELD + ", 0, " + getNumberUniqueValues() + ")", "_state");
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new UniqueAgg(getLocation(), children.get(0), children.get(1));
        }
    }
}
