package com.melnodor.sb.runtime.dynagg.function;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.List;

/**
 * Checkpoint-friendly ordered unique aggregate function returning the list of unique values.
 */
public class UniqueOrdered extends UniqueOrderedBase {

    /** Name of this aggregate function */
    public static String NAME = "_unique_ordered";

    /**
     * Create an instance of this function.
     *
     * @param loc  location where this object is being created
     * @param elementType  the type of list element to which the function
     *        is to be applied
     * @param values  number of unique values to include in the results
     * @param orderId  order id column identifier
     */
    public UniqueOrdered(Location loc, AggregateExpr elementType, AggregateExpr values, AggregateExpr orderId) {
        // The result is a list of the element type.
        super(NAME, loc, elementType, values, orderId, makeListType(elementType));
    }

    /**
     * The state may hold up to numuniq + DEFAULT_CACHE_SIZE values, so only the first numuniq are
     * returned. With numuniq 3 and five stored values, sublist gives indexes 0 to 2.
     */
    @Override
    protected String getResExpr() {
        // if the length of values is <= numuniq, then values, otherwise return numuniq values
        return Msg.format("if length({0}.{1}) <= " + getNumUniqueValues() + " then {0}.{1} else sublist({0}.{1}, 0, " + getNumUniqueValues() + ")",
                "_state", STATE_VALUES_FIELD);
    }

    /**
     * {@inheritDoc}
     *
     * This method will instantiate a version of UniqueOrdered with the given children.
     */
    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Children are element, count and order id, in the constructor's order.
        return new UniqueOrdered(getLocation(), children.get(0), children.get(1), children.get(2));
    }
}
