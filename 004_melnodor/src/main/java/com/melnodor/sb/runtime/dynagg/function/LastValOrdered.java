package com.melnodor.sb.runtime.dynagg.function;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NeedsSubTupleTransform;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * Checkpointable version of lastval()
 */
@NeedsSubTupleTransform(true)
public class LastValOrdered extends FirstLastValOrderedBase {
    /** Name of this aggregate function */
    public static String NAME = "_lastval_ordered";
    public static final COp LASTVAL_ORDERED_OP = new COp() {
        @Override
        protected String getFunctionName() {
            return LastValOrdered.NAME;
        }

        @Override
        public AggregateExpr instantiate(Location location, ExprContext ctx, AggregateExpr[] args) throws ExprException {
            // args[0] is the value and args[1] the order id, which is the shape the score below
            // requires.
            return new LastValOrdered(location, args[0], args[1]);
        }

        @Override
        public long score(TypedExpr[] args, boolean allowCoercions) {
            // Same matching rule as FirstValOrdered: two arguments with a long order id score 0,
            // and anything else gets the largest score.
            if (args.length != 2 || args[1].getType() != CType.LONG) {
                return Long.MAX_VALUE;
            }
            return 0L;
        }
    };

    /**
     * Function constructor used to create the current object.
     *
     * @param loc  location where this object is being created
     * @param arg  the argument to which the function is to be applied
     * @param id   Order Id
     */
    public LastValOrdered(Location loc, AggregateExpr arg, AggregateExpr id) {
        super(loc, NAME, arg, id);
    }

    @Override
    protected String getAccessFunction() {
        return "lastelement";
    }

    /**
     * {@inheritDoc}
     *
     * This method will instantiate a version of LastValOrdered with the children swapped.
     */
    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        assert (children.size() == 2) : "expected 2 children for lastval_2_args(arg, _id) but got " + children.size();
        // Requires two children. The second becomes the value and the first the order id, as in
        // FirstValOrdered.
        return new LastValOrdered(getLocation(), children.get(1), children.get(0));
    }

    @Override
    public int getStart() {
        // One above FirstValOrdered's range. With a DEFAULT_CACHE_SIZE of 10, this gives 1 to 11
        // instead of 0 to 10.
        return 1;
    }

    @Override
    public int getEnd() {
        return DEFAULT_CACHE_SIZE + 1;
    }

}
