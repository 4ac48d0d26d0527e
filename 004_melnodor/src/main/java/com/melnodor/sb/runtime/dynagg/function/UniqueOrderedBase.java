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
 * Base class for the CF (checkpoint-friendly) ordered unique aggregate functions.
 *
 */
abstract class UniqueOrderedBase extends CStandardAggregates.BasicAgg {
    /**
     * _INCR and _DECR choose + or - in the counts expression. _INCR is also passed to the
     * superclass constructor.
     */
    private static final boolean _INCR = true;
	private static final boolean _DECR = false;
    /**
     * The braces of the fold function body are passed in as format arguments {2} and {3} rather
     * than written into the merge pattern, so they are not read as placeholders.
     */
    private static final String _OPEN_BRACKET = "{";
    private static final String _CLOSE_BRACKET = "}";
    /**
     * Both underflow messages carry their own double quotes because they are pasted into the
     * generated expression as string literals. {0} and {1} are filled in by the constructor.
     */
    private static final String _TOO_FEW_VALUES = "\"less than numuniq ({0}) elements for {1}\"";
    private static final String _NO_STATE = "\"no state for {0}\"";
    /**
     * Unquoted, because this one is used as a Java exception message.
     */
    private static final String _ILLEGAL_ARG = "aggregate function \"{0}\" requires an int literal as its second argument";
    protected static final String STATE_VALUES_FIELD = "values";
    protected static final String STATE_COUNTS_FIELD = "counts";
    protected static final String STATE_ORDERING_FIELD = "seqNums";
    private final int numberUniqueValues;
    private final int totalCacheSize;
    private final String argType;
    private final String illegalArgMsg = Msg.format(_ILLEGAL_ARG, getFunctionName());
    private final String underflowNoStateMsg;
    private final String underflowBelowNMsg;

    protected UniqueOrderedBase(String functionName,  Location loc, AggregateExpr elementType, AggregateExpr values, AggregateExpr orderId, CType returnType) {
        // args: [element, number of unique elements requested, order id]
        super(functionName, loc, new AggregateExpr[]{elementType, values, orderId}, returnType, _INCR);

        try {
            // The second argument must evaluate statically to an Integer. Anything else, including
            // a failed evaluation, gives IllegalArgumentException.
            Object numuniq = args[1].getStaticValue();
            if (! (numuniq instanceof Integer)) {
                throw new IllegalArgumentException(illegalArgMsg);
            }
            numberUniqueValues = (Integer) numuniq;
            // Leaves room for numuniq values plus DEFAULT_CACHE_SIZE spare. With numuniq 5 and a
            // cache size of 100, this is 105.
            totalCacheSize = numberUniqueValues + DEFAULT_CACHE_SIZE;
        }
        catch (ExprException | EvalException e) {
            throw new IllegalArgumentException(illegalArgMsg);
        }

        // Built after numberUniqueValues is set, since the below-N message embeds it.
        underflowBelowNMsg = Msg.format(_TOO_FEW_VALUES, numberUniqueValues, getFunctionName());
        underflowNoStateMsg = Msg.format(_NO_STATE, getFunctionName());
        argType = elementType.getType().toStringExternal();
    }

    protected static CType makeListType(AggregateExpr toType) {
        return CListType.forType(toType.getType());
    }

    /**
     * Index i of values, counts and seqNums describes one distinct value. Every expression below
     * that changes the state inserts, removes or truncates all three at the same index to keep
     * them aligned.
     */
    protected static CTupleType makeStateType(AggregateExpr type) {
        // state is tuple(values list(T), counts list(int), seqNums list(list(long)))
        CompleteDataType listType = makeListType(type).createCompleteDataType();
        Schema.Field values = new Schema.Field(STATE_VALUES_FIELD, listType);
        // counts should have synchronized positional correspondence with the values field
        Schema.Field counts = new Schema.Field(STATE_COUNTS_FIELD, CompleteDataType.forIntList());
        // seqNums should have synchronized positional correspondence with the values field
        Schema.Field ordering = new Schema.Field(STATE_ORDERING_FIELD,
                CompleteDataType.forList(CompleteDataType.forLongList()));
        return CTupleType.forSchema(new Schema(null, new Schema.Field[] { values, counts, ordering }));
    }

    int getNumUniqueValues() {
        return numberUniqueValues;
    }

    @Override
    public CValue getInitialState() {
        // All three lists start null, not empty. getIncrExpr tests values for null to build the
        // first entry, and getMergeExpr treats a null side as absent.
        return new CTupleValue(getLocation(),
                               makeStateType(args[0]),
                               new CValue[] {
                               makeListType(args[0]).createNullValue(), // values field
                               CType.LIST.createNullValue(), // counts Field
                               CListType.forType(CListType.LONG_LIST).createNullValue() // seqNumbers
                               });
    }

    @Override
    public boolean canOverflow() {
        return true;
    }

    @Override
    public int getCacheSize() {
        return totalCacheSize;
    }

    /**
     * Pattern fragment in which {0} is the value and {2} the state, both filled by the caller's
     * Msg.format. Assumes the value is present in values.
     */
    private static String getIncrDecrCountsExpr(boolean isIncr) {
        String op = isIncr ? "+" : "-";
        return "replaceelement({2}."+STATE_COUNTS_FIELD+", indexof({2}."+STATE_VALUES_FIELD+", {0}), " +
                getCountsValAtIndex() +
                op + " 1) AS "+STATE_COUNTS_FIELD;
    }

    private static String getCountsValAtIndex() {
        return "{2}."+STATE_COUNTS_FIELD+"[indexof({2}."+STATE_VALUES_FIELD+", {0})]";
    }

    /**
     * One element of the zipped state. The field names must match the state fields because
     * buildCompareFunction reads seqNums from it.
     */
    private Schema getZippedSchema() {
       return new Schema(null,
                (new Schema.Field[] {
                        new Schema.Field("values", args[0].getType().createCompleteDataType()),
                        new Schema.Field("counts", CompleteDataType.forInt()),
                        new Schema.Field("seqNums", CompleteDataType.forLongList()) } ) );
    }

    /**
     * Removes the entry at the value's index. It is applied to all three fields together.
     */
    private static String getRemoveStateEltExpr(String fieldName) {
        return "removeelement({2}." +fieldName + ", indexof({2}."+STATE_VALUES_FIELD+",{0})) AS "+
                    fieldName;
    }

    // aggregate function expression used to maintain state in response to a new tuple being added to
    // the stream this function is applied over
    @Override
    public String getIncrExpr() {
        // {0} is the value, {2} the state, {3} the order id and {4} DEFAULT_CACHE_SIZE. A null
        // value leaves the state unchanged. Once values reaches getCacheSize, the lists are cut to
        // that size and a value not yet in them is not counted. Each value keeps at most {4} order ids; at
        // that limit the id is dropped but the count still rises. A new value starts with count 1:
        // state ([a],[2],[[5,7]]) plus b with id 9 gives ([a,b],[2,1],[[5,7],[9]]). With a null
        // order id, its id list is empty.
        return Msg.format("if isnull({0}) then {2} " +
                "else if isnull({2}.values) then tuple([{0}] AS values, [1] AS counts, " +
                "[if isnull({3}) then emptylist(long()) else [{3}]] AS seqNums) " +
                // if the value is contained, increment the running count
                "else if contains({2}.values, {0}) then " +
                  // if no order id given, simply increment counts
                  " if isnull({3}) " +
                     "then tuple({2}.values AS values, " + getIncrDecrCountsExpr(_INCR) + ", " +
                              "{2}.seqNums as seqNums) " +
                  // if the order id list is shorter than the cache size, add the order id
                  " else if length({2}.seqNums[indexof({2}.values, {0})]) < {4} then " +
                     "tuple({2}.values AS values, " +
                            getIncrDecrCountsExpr(_INCR) + ", " +
                            "replaceelement({2}.seqNums, indexof({2}.values, {0}), mergelist(list({2}.seqNums[indexof({2}.values, {0})], [{3}]), true)) AS seqNums) " +
                  // otherwise increment the count and truncate the order id list to the cache size
                  "else tuple({2}.values AS values, " +
                               getIncrDecrCountsExpr(_INCR) + ", " +
                               "replaceelement({2}.seqNums, indexof({2}.values, {0}), sublist({2}.seqNums[indexof({2}.values, {0})], 0, {4}))  AS seqNums) " +
                // if the state has reached the cache size, truncate it to the cache size
                "else if length({2}.values) >= " + getCacheSize() + " then " +
                    "tuple(sublist({2}.values, 0, " + getCacheSize() + ") AS values, " +
                           "sublist({2}.counts, 0, " + totalCacheSize + ") AS counts, " +
                           "sublist({2}.seqNums, 0, " + totalCacheSize+ ") AS seqNums) " +
                "else " +
                // if no order id is given, use 1 running count if new "values"
                "if isnull({3})" +
                " then tuple(append({2}.values, {0}) AS values, append({2}.counts, 1) AS counts, append({2}.seqNums, emptylist(long())) AS seqNums) " +
                   // otherwise, if order id list, start fresh with the new order id
                   "else tuple(append({2}.values, {0}) AS values, append({2}.counts, 1) AS counts, append({2}.seqNums, [{3}]) AS seqNums)", 
                   "_arg", "_arg1", "_state", "_arg2", DEFAULT_CACHE_SIZE);
    }

    // Aggregate function expression used to maintain state in response to a tuple being removed
    // from the stream.
    @Override
    public String getDecrExpr() {
        // {4} throws underflow, {5} tests cache overflow, and {6} to {8} are the field names. A
        // null value leaves the state unchanged, while null lists or a value not in the state
        // throw underflow. Removing a value's last occurrence drops its entry from all three
        // lists. The exception is when the cache has overflowed and the removal would leave fewer
        // than numuniq values or none, since values cut off by truncation are gone from the state.
        // Otherwise the count falls by one, and the order id, if listed, is removed.
        return Msg.format(
        		 " if isnull({0}) then {2} " +
        		 "else if isnull({2}.{6}) or isnull({2}.{7}) then {4}(" + underflowNoStateMsg + ", {2}) " +
        		 "else if contains({2}.{6}, {0}) then " +
				     "     if " + getCountsValAtIndex() + " == 1 then " + // last occurrence of the value: remove it
				         "         if length({2}.{6}) == " + numberUniqueValues + "&& {5}() then {4}("
				               + underflowBelowNMsg + ", {2}) " +
				         "        else if length({2}.{6}) == 1 && {5}() then {4}(" + underflowNoStateMsg + ", {2}) " +
				         "        else tuple(" + getRemoveStateEltExpr(STATE_VALUES_FIELD) + ", " + 
				                      getRemoveStateEltExpr(STATE_COUNTS_FIELD) + ", " +
				                      getRemoveStateEltExpr(STATE_ORDERING_FIELD) + ")" +
				     "      else if notnull(indexof({2}.{8}[indexof({2}.{6}, {0})], {3})) " +
				     // remove the given order id
				     "then tuple({2}.{6} AS {6}, " +
							    getIncrDecrCountsExpr(_DECR) + ", " +
				                "replaceelement({2}.{8}, indexof({2}.{6}, {0}), removeelement({2}.{8}[indexof({2}.{6}, {0})], indexof({2}.{8}[indexof({2}.{6}, {0})], {3}))) AS {8}) " +
				     "    else tuple({2}.{6} AS {6}, " +
				               	getIncrDecrCountsExpr(_DECR) + ", " +
				          		"{2}.{8} AS {8}) " +
				  "else {4}(" + underflowNoStateMsg + ", {2})",
				  "_arg",
				  "_arg1",
				  "_state",
				  "_arg2",
				  ThrowUnderflow.NAME,
				  HasCacheOverflowed.NAME,
				  STATE_VALUES_FIELD,
				  STATE_COUNTS_FIELD,
				  STATE_ORDERING_FIELD );
    }

    // Aggregate function expression used to retrieve an aggregate value
    // upon which the function is computed.
    @Override
    public String getResultExpr() {
        return getResExpr();
    }

    /*
     * Expression computing the function result from the aggregate state;
     * implemented by the subclasses.
     */
    protected abstract String getResExpr();

	// Aggregate function expression used to get access to the whole state
    @Override
    public String getAggStateExpr() {
        // Uses the with-count variant with the same numuniq and order id. Its result type is this
        // class's state tuple.
        return Msg.format(UniqueWithCountOrdered.NAME + "({0},"+getNumUniqueValues()+", {1})", "_arg", "_arg2" );
    }

    // Aggregate function expression used to combine two states
    @Override
    public String getMergeExpr() {
        // {0} and {1} are the two states, and a null or empty side yields the other. Otherwise the
        // states are concatenated, zipped into one tuple per entry and sorted by first order id.
        // They are then folded so that a repeated value sums its counts and merges its id lists.
        // Each value takes the position of its earliest sorted occurrence. The result is not cut
        // to the cache size here.
        return Msg.format("if isnull({0}.values) or isnull({0}.counts) " +
                "then {1} " +
                "else if isnull({1}.values) or isnull({1}.counts) " +
                "then {0} " +
                "else if length({0}.values)==0 or length({0}.counts)==0 then {1} " +
                "else if length({1}.values)==0 or length({1}.counts)==0 then {0} " +
                "else " +
                " foldleft(function aggVals(t0 (values " +
                "list("+argType+"), counts list(int), seqNums list(list(long))), t1 (values "+argType+", counts int, seqNums list(long))) " +
                  // if the value is already in the state, add its count and merge its seqNums, otherwise append it
                  "{2}if (t1.values in t0.values) " +
                  "then tuple(t0.values as values, replaceelement(t0.counts, " +
                                                      "indexof(t0.values, t1.values), " +
                                                      "t0.counts[indexof(t0.values, t1.values)]+t1.counts) as counts, " +
                                "replaceelement(t0.seqNums, indexof(t0.values, t1.values), mergelist(list(t0.seqNums[indexof(t0.values, t1.values)], t1.seqNums), true)) as seqNums) " +
                  "else tuple(append(t0.values, t1.values) AS values, append(t0.counts, t1.counts) AS counts, append(t0.seqNums, t1.seqNums) AS seqNums){3}, " +
                     "tuple(emptylist("+argType+"()) AS values, emptylist(int()) AS counts, emptylist(emptylist(long())) AS seqNums), " +
                     "sort(zip(tuple(concat({0}.values, {1}.values) AS values, concat({0}.counts, {1}.counts) AS counts, concat({0}.seqNums, {1}.seqNums) AS seqNums)), true, {4}))",
                     "_state1", "_state2", _OPEN_BRACKET, _CLOSE_BRACKET, buildCompareFunction() );
    }

    /**
     * Orders zipped entries by their first order id only. An empty id list sorts after any
     * non-empty one, and two empty ones compare equal. For example, ids
     * [3,8] against [5] give -1.
     */
    private String buildCompareFunction() {
    	String tupleSchema = getZippedSchema().toHumanString();
    	String id = STATE_ORDERING_FIELD;
    	return "function ("+
    			"left " + tupleSchema+", right " + tupleSchema + ") {" +
    			" if length(left."+id+") == 0 then (if length(right."+id+") == 0 then 0 else 1)" +
                " else if length(right."+id+") == 0 then -1" +
                " else if left."+id+"[0] < right."+id+"[0] then - 1" +
                " else if left."+id+"[0] > right."+id+"[0] then 1" +
                " else 0 }";
    }

    @Override
    public AggregateExpr getExpr() {
    	return this;
    }

    /**
     * None of these are called by the overrides above, which build their expressions directly.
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
