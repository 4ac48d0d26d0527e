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
 * Checkpointable version of firstval()
 */
@NeedsSubTupleTransform(true)
public class FirstValOrdered extends FirstLastValOrderedBase {

    /** Name of this aggregate function */
    public static String NAME = "_firstval_ordered";
    public static final COp FIRSTVAL_ORDERED_OP = new COp() {
        @Override
		protected String getFunctionName() {
            return FirstValOrdered.NAME;
        }

        @Override
		public AggregateExpr instantiate(Location location, ExprContext ctx, AggregateExpr[] args) throws ExprException {
            // args[0] is the value and args[1] the order id. The score below accepts only calls of
            // that shape.
            return new FirstValOrdered(location, args[0], args[1]);
        }

        @Override
		public long score(TypedExpr[] args, boolean allowCoercions) {
            // Exactly two arguments with a long order id score 0. Any other shape gets the largest
            // possible score.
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
    public FirstValOrdered(Location loc, AggregateExpr arg, AggregateExpr id) {
        super(loc, NAME, arg, id);
    }

    @Override
    protected String getAccessFunction() {
        return "firstelement";
    }

    /**
     * {@inheritDoc}
     *
     * This method will instantiate a version of FirstValOrdered with the children swapped.
     */
    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        assert (children.size() == 2) : "expected 2 children for firstval_2_args(arg, _id) but got " + children.size();
        // Needs exactly two children. With assertions off, a shorter list fails in get(). The
        // second child becomes the value and the first becomes the order id.
        return new FirstValOrdered(getLocation(), children.get(1), children.get(0));
    }

    @Override
    public int getStart() {
        // The range runs from 0 to DEFAULT_CACHE_SIZE. LastValOrdered uses the same width shifted
        // up by one.
        return 0;
    }

    @Override
    public int getEnd() {
        return DEFAULT_CACHE_SIZE;
    }

}
