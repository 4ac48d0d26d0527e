package com.melnodor.sb.runtime.dynagg.function;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.List;

/**
 * Checkpoint-friendly ordered unique aggregate function returning the unique values
 * together with their counts and order ids.
 */
public class UniqueWithCountOrdered extends UniqueOrderedBase {
    public static String NAME = "_unique_with_count_ordered";

    /**
	 * Create an instance of the UniqueWithCountOrdered function.
	 *
	 * @param loc
	 *            location where this object is being created
	 * @param element
             *            the type of list element to which the function is to be applied
	 * @param n
	 *            number of unique values to include in the results
	 * @param orderId
	 *            order id column identifier
	 */
    public UniqueWithCountOrdered(Location loc, AggregateExpr element, AggregateExpr n, AggregateExpr orderId) {
            // The result type is the state tuple itself, which lets getAggStateExpr in
            // UniqueOrderedBase use this function to expose the whole state.
            super(NAME, loc, element, n, orderId, UniqueWithCountOrdered.makeStateType(element));
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
            throws ExprException {
        // Children are element, count and order id, in the constructor's order.
        return new UniqueWithCountOrdered(getLocation(), children.get(0), children.get(1), children
                .get(2));
    }

    /**
     * Returns the state as is when it holds at most numuniq values. Otherwise it cuts all three
     * lists to the first numuniq so they stay aligned; for example, numuniq 2 with four values
     * keeps indexes 0 and 1.
     */
    @Override
    protected String getResExpr() {
        return Msg.format("if length({0}.{1}) <= " + getNumUniqueValues() + " then {0} else " +
                "tuple(sublist({0}." + STATE_VALUES_FIELD + ", 0, " + getNumUniqueValues() + ") AS values, " +
                      "sublist({0}." + STATE_COUNTS_FIELD + ", 0, " + getNumUniqueValues() + ") AS counts, " +
                      "sublist({0}." +STATE_ORDERING_FIELD+ ", 0, " + getNumUniqueValues() + ") AS seqNums)",
                "_state", STATE_VALUES_FIELD);
    }

}
