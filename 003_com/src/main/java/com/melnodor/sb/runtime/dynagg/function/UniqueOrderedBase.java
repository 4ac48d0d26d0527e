/*
 * Builds the StreamBase expressions for aggregates that track distinct input values, each with a
 * count and a list of ordering ids. The state is a tuple of three parallel lists, values, counts
 * and seqNums, where index i in each describes the same distinct value. Increments add or count
 * values and record ids, and decrements undo them or raise underflow. Merges zip both states into
 * rows, sort them by first ordering id and fold equal values together. The number of unique values
 * comes from the second argument, which must be an int literal, and sets the cache size;
 * subclasses supply only the result expression.
 */
package com.melnodor.sb.runtime.dynagg.function;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.op.CStandardAggregates;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

/**
 * A base class for order-dependent aggregate functions over the first unique values.
 */
abstract class UniqueOrderedBase
    extends CStandardAggregates.BasicAgg
{
    /**
     * Flags passed to getIncrDecrCountsExpr to choose + or - for the count update.
     */
    private static final boolean _INCR  = true;
    private static final boolean _DECR = false;

    /**
     * Literal braces handed to Msg.format as arguments in getMergeExpr, so the braces of the
     * inline function body are not read as placeholders.
     */
    private static final String _OPEN_BRACKET  = "{";
    private static final String _CLOSE_BRACKET = "}";

    private static final String _TOO_FEW_VALUES  = "\"less than numuniq ({0}) elements for {1}\"";
    private static final String _NO_STATE  = "\"no state for {0}\"";
    private static final String _ILLEGAL_ARG =
        "aggregate function \"{0}\" requires an int literal as its second argument";

    protected static final String STATE_VALUES_FIELD = "values";
    protected static final String STATE_COUNTS_FIELD = "counts";
    /** this is a list of long ids to maintain the ordering in mergelist() */
    protected static final String STATE_ORDERING_FIELD = "seqNums";

    /**
     * N from the second argument; totalCacheSize is N plus DEFAULT_CACHE_SIZE and bounds how long
     * the state lists may grow.
     */
    private final int numberUniqueValues;
    private final int totalCacheSize;
    /**
     * External text of the input type, spliced into the merge function's parameter types and its
     * emptylist call.
     */
    private final String argType;

    private final String illegalArgMsg;

    private final String underflowNoStateMsg;
    private final String underflowBelowNMsg;
    
    /**
     * Creates a new <code>UniqueOrderedBase</code> object.
     *
     * @param functionName a <code>String</code> value giving the name for the function expression
     * @param loc a <code>Location</code> value giving the source code location of the expression
     *            used to aggregate on
     * @param elementType an <code>AggregateExpr</code> value representing the input expression for
     *                    the function
     * @param values an <code>AggregateExpr</code> value representing the number of unique values to
     *               track
     * @param orderingId an <code>AggregateExpr</code> value giving an ordering for the inputs from
     *                   which to choose
     * @param returnType a <code>CType</code> value giving the type to return
     */
    protected UniqueOrderedBase(String functionName, Location loc, AggregateExpr elementType,
                                AggregateExpr values, AggregateExpr orderingId, CType returnType)
    {
        // Argument order fixes the expression names: the input value is _arg, N is _arg1 and the
        // ordering id is _arg2.
        super(functionName, loc, new AggregateExpr[] { elementType, values, orderingId }, returnType, true);

        this.illegalArgMsg =
            Msg.format("aggregate function \"{0}\" requires an int literal as its second argument",
                       getFunctionName());

        try {
            // N must be known when the aggregate is built; a non-Integer static value, or one that
            // cannot be evaluated statically, becomes an IllegalArgumentException naming the
            // function. Example: N of 3 gives totalCacheSize of DEFAULT_CACHE_SIZE + 3.
            Object val = args[1].getStaticValue();
            if (val instanceof Integer == false)
                throw new IllegalArgumentException(illegalArgMsg);

            numberUniqueValues = (Integer) val;
            this.totalCacheSize = numberUniqueValues + DEFAULT_CACHE_SIZE;
        } catch (ExprException | EvalException e) {
            throw new IllegalArgumentException(illegalArgMsg);
        }

        // Both underflow messages are formatted once here and later pasted as quoted string
        // literals into the decrement expression.
        this.underflowBelowNMsg = Msg.format("\"less than numuniq ({0}) elements for {1}\"",
                                             numberUniqueValues, getFunctionName());

        this.underflowNoStateMsg = Msg.format("\"no state for {0}\"", getFunctionName());

        this.argType = elementType.getType().toStringExternal();
    }

    /**
     * List type of the given expression's type, used for the values field and its null initial
     * value.
     */
    protected static CType makeListType(AggregateExpr toType) {
        return CListType.forType(toType.getType());
    }

    /**
     * Values is a list of the input type, counts a list of int, and seqNums a list of long lists,
     * holding one id list per value.
     */
    protected static CTupleType makeStateType(AggregateExpr type) {
        CompleteDataType listType = makeListType(type).createCompleteDataType();
        Schema.Field values = new Schema.Field(STATE_VALUES_FIELD, listType);
        Schema.Field counts = new Schema.Field(STATE_COUNTS_FIELD, CompleteDataType.forIntList());
        Schema.Field ordering = new Schema.Field(STATE_ORDERING_FIELD, CompleteDataType.forList(CompleteDataType.forLongList()));

        return CTupleType.forSchema(new Schema(null, values, counts, ordering));
    }

    int getNumUniqueValues() {
        return numberUniqueValues;
    }

    @Override
    public CValue getInitialState() {
        // All three fields start null, which sends the first non-null increment into the branch
        // that builds a fresh one-element state.
        return new CTupleValue(getLocation(), makeStateType(args[0]),
                               new CValue[] { makeListType(args[0]).createNullValue(),
                                              CType.LIST.createNullValue(),
                                              CListType.forType(CListType.LONG_LIST).createNullValue() });
    }

    @Override
    public boolean canOverflow() {
        return true;
    }

    /**
     * The increment's full-state check uses this same N plus DEFAULT_CACHE_SIZE.
     */
    @Override
    public int getCacheSize() {
        return totalCacheSize;
    }

    /**
     * None of this class's overrides of getInitialState or the get...Expr methods calls these
     * hooks, so they return null.
     */
    @Override
    protected CValue 	getInitialStateImpl() { return null; }
    @Override
    protected String 	getIncrExprImpl() { return null; }
    @Override
    protected String 	getDecrExprImpl() { return null; }
    @Override
    protected String 	getResultExprImpl() { return null; }
    @Override
    protected String 	getAggStateExprImpl() { return null; }
    @Override
    protected String 	getMergeExprImpl() { return null; }

    /**
     * Returns a pattern fragment, not a finished expression: {0} (the value) and {2} (the state)
     * are filled by the caller's Msg.format. Example: values [a, b], counts [2, 1] and value b
     * with isIncr true give counts [2, 2].
     */
    private static String getIncrDecrCountsExpr(boolean isIncr) {
        String op = isIncr ? "+" : "-";
        return "replaceelement({2}." + STATE_COUNTS_FIELD + ", indexof({2}." + STATE_VALUES_FIELD + ", {0}), " +
               getCountsValAtIndex() + op + " 1) AS " + STATE_COUNTS_FIELD;
    }

    private static String getCountsValAtIndex() {
        return "{2}." + STATE_COUNTS_FIELD + "[indexof({2}." + STATE_VALUES_FIELD + ", {0})]";
    }

    /**
     * One row of the zipped state, holding a single value, its int count and its id list; the
     * merge comparator is typed on this schema.
     */
    private Schema getZippedSchema() {
        return new Schema(null,
                          new Schema.Field(STATE_VALUES_FIELD, args[0].getType().createCompleteDataType()),
                          new Schema.Field(STATE_COUNTS_FIELD, CompleteDataType.forInt()),
                          new Schema.Field(STATE_ORDERING_FIELD, CompleteDataType.forLongList()));
    }

    /**
     * Fragment removing the element at the value's index from the named field; it is applied to
     * all three fields together so the lists stay parallel.
     */
    private static String getRemoveStateEltExpr(String fieldName) {
        return "removeelement({2}." + fieldName + ", indexof({2}." + STATE_VALUES_FIELD + ",{0})) AS " + fieldName;
    }

    @Override
    public String getIncrExpr() {
        // Placeholders: {0} value, {1} N, {2} state, {3} ordering id, {4} DEFAULT_CACHE_SIZE. For
        // a known value the count rises, and a non-null id is merged into its id list while that
        // list is shorter than DEFAULT_CACHE_SIZE; at that length the list is cut instead and the
        // id is not added. An unknown value is appended with count 1. If values already holds
        // getCacheSize() entries, the three lists are cut to totalCacheSize and the value is
        // dropped. Example: values [x], counts [1], seqNums [[5]] with x and id 7 give counts [2]
        // and [5] merged with [7].
        return Msg.format(
               // States:
               //     a: The incoming value is null
               //     b: State values string list is null
               //     c: The state is full, and a new value arrived
               //     d: The hashmap contains the incoming value
               //     e: The hashmap is under volume, and was uninitialized
               //     f: The hashmap is under volume, but already initialized
               //
               // Actions:
               //     1: Do nothing
               //     2: Create a new tuple and return it
               //     r: Cap the length as necessary, increment the count for the value; get the count in either case
               //
               "if isnull({0}) then {2} " +
               "else if isnull({2}." + STATE_VALUES_FIELD + ") then " +
               "tuple([{0}] AS " + STATE_VALUES_FIELD + ", [1] AS " + STATE_COUNTS_FIELD + ", [if isnull({3}) then emptylist(long()) else [{3}]] AS " + STATE_ORDERING_FIELD + ") " +
               "else if contains({2}." + STATE_VALUES_FIELD + ", {0}) " +
               "then  if isnull({3}) " +
                     "then tuple({2}." + STATE_VALUES_FIELD + " AS " + STATE_VALUES_FIELD + ", " + getIncrDecrCountsExpr(_INCR) +
                               ", {2}." + STATE_ORDERING_FIELD + " as " + STATE_ORDERING_FIELD + ")  " +
                     "else if length({2}." + STATE_ORDERING_FIELD + "[indexof({2}." + STATE_VALUES_FIELD + ", {0})]) < {4} " +
                          "then tuple({2}." + STATE_VALUES_FIELD + " AS " + STATE_VALUES_FIELD + ", " +
                                     getIncrDecrCountsExpr(_INCR) + ", " +
                                     "replaceelement({2}." + STATE_ORDERING_FIELD + ", indexof({2}." + STATE_VALUES_FIELD + ", {0}), " +
                                                    "mergelist(list({2}." + STATE_ORDERING_FIELD + "[indexof({2}." + STATE_VALUES_FIELD + ", {0})], " +
                                                                   "[{3}]), true)) AS " +
                                     STATE_ORDERING_FIELD + ") " +
                          "else tuple({2}." + STATE_VALUES_FIELD + " AS " + STATE_VALUES_FIELD + ", " +
                                     getIncrDecrCountsExpr(_INCR) + ", " +
                                     "replaceelement({2}." + STATE_ORDERING_FIELD + ", indexof({2}." + STATE_VALUES_FIELD + ", {0}), " +
                                                    "sublist({2}." + STATE_ORDERING_FIELD + "[indexof({2}." + STATE_VALUES_FIELD + ", {0})], 0, {4}))" +
                                     "  AS " + STATE_ORDERING_FIELD + ") " +
               "else if length({2}." + STATE_VALUES_FIELD + ") >= " + getCacheSize() + " " +
               "then tuple(sublist({2}." + STATE_VALUES_FIELD + ", 0, " + getCacheSize() + ") AS " + STATE_VALUES_FIELD + ", " +
                          "sublist({2}." + STATE_COUNTS_FIELD + ", 0, " + totalCacheSize + ") AS " + STATE_COUNTS_FIELD + ", " +
                          "sublist({2}." + STATE_ORDERING_FIELD + ", 0, " + totalCacheSize + ") AS " + STATE_ORDERING_FIELD + ") " +
               "else if isnull({3}) then " +
               "tuple(append({2}." + STATE_VALUES_FIELD + ", {0}) AS " +
               STATE_VALUES_FIELD + ", " +
               "append({2}." + STATE_COUNTS_FIELD + ", 1) AS " +
               STATE_COUNTS_FIELD + ", " +
               "append({2}." + STATE_ORDERING_FIELD + ", emptylist(long())) AS " + STATE_ORDERING_FIELD + ") " +
               "else tuple(append({2}." + STATE_VALUES_FIELD + ", {0}) AS " +
               STATE_VALUES_FIELD + ", " +
               "append({2}." + STATE_COUNTS_FIELD + ", 1) AS " +
               STATE_COUNTS_FIELD + ", " +
               "append({2}." + STATE_ORDERING_FIELD + ", [{3}]) AS " +
               STATE_ORDERING_FIELD + ")",
               "_arg", "_arg1", "_state", "_arg2", DEFAULT_CACHE_SIZE);
    }

    /**
     * Placeholders: {0} value, {2} state, {3} ordering id, {4} the underflow function, {5} the
     * cache-overflow check, {6} to {8} the three field names. A count of 1 removes the value from
     * all three lists, unless the cache has overflowed and the state holds exactly N values or
     * only this value, which raises underflow. A larger count drops by one, and the id is removed
     * from the value's list if found there. Example: values [a, b], counts [1, 3], seqNums [[1],
     * [2, 4, 6]] with b and id 4 give counts [1, 2] and seqNums [[1], [2, 6]].
     */
    @Override
    public String getDecrExpr() {
        // States:
        //     a: The incoming value is null, OR One of the fields is null (not possible in practice: exception to this is ok)
        //     b: The hashmap contains the incoming value
        //     c: The hashmap does not contain the incoming value
        //
        // Actions:
        //     1: Throw an underflow
        //     2: Do nothing
        //     3: Decrement the count, remove the ordering term from the list; get the count in either case
        //
        return Msg.format(
                 " if isnull({0}) then {2} " +
                 "else if isnull({2}.{6}) or isnull({2}.{7}) then {4}(" + underflowNoStateMsg + ", {2}) " +                     // 1
                 "else if contains({2}.{6}, {0}) then " +
                     "     if " + getCountsValAtIndex() + " == 1 then " +
                         "         if length({2}.{6}) == " + numberUniqueValues + "&& {5}() then {4}(" +  // 1
                             underflowBelowNMsg + ", {2}) " +
                         "        else if length({2}.{6}) == 1 && {5}() then {4}(" + underflowNoStateMsg + ", {2}) " +                        // 1
                         "        else tuple(" + getRemoveStateEltExpr(STATE_VALUES_FIELD) + ", " +
                                     getRemoveStateEltExpr(STATE_COUNTS_FIELD) + ", " +
                                     getRemoveStateEltExpr(STATE_ORDERING_FIELD) + ") " +
                     "     else if notnull(indexof({2}.{8}[indexof({2}.{6}, {0})], {3})) then " +
                         "tuple({2}.{6} AS {6}, " + getIncrDecrCountsExpr(_DECR) + // 3
                               ", replaceelement({2}.{8}, indexof({2}.{6}, {0}), " +
                                                "removeelement({2}.{8}[indexof({2}.{6}, {0})], " +
                                                              "indexof({2}.{8}[indexof({2}.{6}, {0})], {3}))) AS {8}) " + // 3
                     "    else tuple({2}.{6} AS {6}, " +
                                getIncrDecrCountsExpr(_DECR) + ", {2}.{8} AS {8}) " +
                 "else {4}(" + underflowNoStateMsg + ", {2})", "_arg", "_arg1", "_state", "_arg2", // 1
                 "_throwunderflow", "_hasCacheOverflowed", STATE_VALUES_FIELD, STATE_COUNTS_FIELD,
                 STATE_ORDERING_FIELD);
    }

    /**
     * Subclasses define the result through getResExpr; this override only delegates.
     */
    @Override
    public String getResultExpr() {
        return getResExpr();
    }

    protected abstract String getResExpr();

    @Override
    public String getAggStateExpr() {
        // Names UniqueWithCountOrdered.NAME whatever the subclass, with N spliced in as a literal
        // between the value and ordering-id parameters.
        return Msg.format(UniqueWithCountOrdered.NAME + "({0}," + getNumUniqueValues() + ", {1})", "_arg", "_arg2");
    }

    @Override
    public String getMergeExpr() {
        // A null or empty values or counts list on either side returns the other state. Otherwise
        // both states' lists are concatenated and zipped into (value, count, ids) rows, then
        // sorted by the seqNums comparator. The rows are folded from an empty state: a known value
        // gets counts summed and id lists merged, a new one is appended. Example: [a] [2] [[1, 3]]
        // with [a, b] [1, 1] [[2], [4]] sorts rows a/[1, 3], a/[2], b/[4] and yields values [a,
        // b], counts [3, 1].
        return Msg.format(
               // the arg type is carefully spliced in here, to trigger type matching for function aggVals
               "if isnull({0}." + STATE_VALUES_FIELD + ") or isnull({0}." + STATE_COUNTS_FIELD + ") " +
                   "then {1} " +
                   "else if isnull({1}." + STATE_VALUES_FIELD + ") or isnull({1}." + STATE_COUNTS_FIELD + ") " +
                       "then {0} " +
                       "else if length({0}." + STATE_VALUES_FIELD + ")==0 or length({0}." + STATE_COUNTS_FIELD + ")==0 " +
                           "then {1} " +
                           "else if length({1}." + STATE_VALUES_FIELD + ")==0 or length({1}." + STATE_COUNTS_FIELD + ")==0 " +
                               "then {0} " +
                               "else  foldleft(function aggVals(t0 (values list(" + argType + "), " +
                                                               "counts list(int), " +
                                                               "seqNums list(list(long))), " +
                                                               "t1 (values " + argType + ", " +
                                                                   "counts int, " +
                                                                   "seqNums list(long))) " +
                                   "{2}if (t1.values in t0.values) then " +
                                           "tuple(t0.values as values, " +
                                                 "replaceelement(t0.counts, indexof(t0.values, t1.values), " +
                                                                "t0.counts[indexof(t0.values, t1.values)]+t1.counts) as counts, " +
                                                 "replaceelement(t0.seqNums, indexof(t0.values, t1.values), " +
                                                                "mergelist(list(t0.seqNums[indexof(t0.values, t1.values)], t1.seqNums), true)) as " +
                                                 STATE_ORDERING_FIELD + ") " +
                                   "else " +
                                           "tuple(append(t0.values, t1.values) AS " + STATE_VALUES_FIELD + ", " +
                                                 "append(t0.counts, t1.counts) AS " + STATE_COUNTS_FIELD + ", " +
                                                 "append(t0.seqNums, t1.seqNums) AS " + STATE_ORDERING_FIELD + ")" +
                               "{3}, " +
                               "tuple(emptylist(" + argType + "()) AS " + STATE_VALUES_FIELD + ", " +
                                     "emptylist(int()) AS " + STATE_COUNTS_FIELD + ", " +
                                     "emptylist(emptylist(long())) AS " + STATE_ORDERING_FIELD + "), " +
                               "sort(zip(tuple(concat({0}." + STATE_VALUES_FIELD + ", {1}." + STATE_VALUES_FIELD +
                                               ") AS " + STATE_VALUES_FIELD + ", " +
                                              "concat({0}." + STATE_COUNTS_FIELD + ", {1}." + STATE_COUNTS_FIELD +
                                              ") AS " + STATE_COUNTS_FIELD + ", " +
                                              "concat({0}." + STATE_ORDERING_FIELD + ", {1}." + STATE_ORDERING_FIELD +
                                              ") AS " + STATE_ORDERING_FIELD + ")), true, {4}))",
               "_state1", "_state2", _OPEN_BRACKET, _CLOSE_BRACKET, buildCompareFunction());
    }

    /**
     * Orders rows by the first id in seqNums; rows with an empty id list sort after rows with ids,
     * and two empty lists compare equal. Example: left [] and right [5] give 1, and left [3] and
     * right [5] give -1. Only the first id is compared, so later ids never decide the order.
     */
    private String buildCompareFunction() {
        // unique results will always be ordered with respect to their seqNum fields
        String id = STATE_ORDERING_FIELD;
        String tupleSchema = getZippedSchema().toHumanString();
        String func = "function (left " + tupleSchema + ", right " + tupleSchema + ") { " +
                      "if length(left." + id + ") == 0 then (if length(right." + id + ") == 0 then 0 else 1) else " +
                      "if length(right." + id + ") == 0 then -1 else " +
                      "if left." + id + "[0] < right." + id + "[0] then - 1 else " +
                      "if left." + id + "[0] > right." + id + "[0] then 1 else 0" +
                      " }";

        return func;
    }

    @Override
    public AggregateExpr getExpr() {
        // The aggregate serves as its own expression.
        return this;
    }

}
