package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * A generator of expression nodes for a named operation.
 */
public abstract class COp {
	
	protected  abstract String getFunctionName();
	
	/**
	 * This is an inner class, so each node stays bound to the COp that built it and reports that
	 * op's function name.
	 */
	protected abstract class CopBasedCExpr extends AbstractAggregateExprs.InstanceNamedCFunction {
		private final ExprContext ctxt;
		protected CopBasedCExpr(Location loc, ExprContext ctxt, CType type, AggregateExpr... children) {
			super(COp.this.getFunctionName(),loc, type, children);
			this.ctxt = ctxt;
		}
		/**
		 * Rebuilding with new children runs the owning op's instantiate again, so any argument
		 * checks or coercions done there apply to the new children too. It is final so a node
		 * cannot skip that path.
		 */
		@Override public final AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)throws ExprException {
			return COp.this.instantiate(getLocation(), ctxt, children.toArray(new AggregateExpr[children.size()]));
 		}
		/**
		 * This is redeclared abstract so that every node built from an op must state its purity
		 * explicitly.
		 */
		@Override
		public abstract boolean isPurelyFunctional();
	}

	/**
	 * Create an expression for this operation; by default the name as
	 * written is ignored.
	 * 
	 * @param typeName
	 *            the name of this op, as it appears in your program
	 * @param loc
	 *            the location of the name
	 * @param ctxt
	 *            the expression context for the node we're instantiating
	 * @param args
	 *            expressions that represent the given arguments
	 */
	public AggregateExpr instantiate(String typeName, Location loc, ExprContext ctxt,
			AggregateExpr[] args) throws ExprException {
		// Ops that care how their name was spelled must override this method.
		return instantiate(loc, ctxt, args);
	}

	/**
	 * Create an expression for this operation and the given arguments
	 * within the given context.
	 * @param ctxt the context within which the resulting expression will be evaluated
     * @param loc source-referenceable {@link Location} for error and warning reporting
	 * @param args expressions that represent the given arguments
	 * @return an expression that implements this op with the given
	 *         arguments
	 */
	public abstract AggregateExpr instantiate(Location loc, ExprContext ctxt,
			AggregateExpr[] args) throws ExprException;

	/**
	 * How well this operation fits the given arguments.
	 * 
	 * @param args
	 *            node representing arguments for an instance of this operation
	 * @param canCoerceAll
	 *            whether all arguments may be coerced as needed
	 *            
	 * @return a non-negative value if this operation is applicable to the types,
	 *         higher values calling this a poor choice, Long.MAX_VALUE
	 *         indicating incompatibility
	 */
	public abstract long score(TypedExpr[] args, boolean canCoerceAll);

	/**
	 * How well this operation fits the given arguments. By default this
	 * calls {@link #score(TypedExpr[], boolean)}.
	 * 
	 * @param args
	 *            node representing arguments for an instance of this operation
	 * @param failMessage
	 *            one-element array; if the argument types don't match and there's
	 *            a better message than the generic one (e.g., "incompatible types"),
	 *            it is stored here
	 * @param canCoerceAll
	 *            whether all arguments may be coerced as needed
	 * @return a non-negative value if this operation is applicable to the types,
	 *         higher values calling this a poor choice, Long.MAX_VALUE
	 *         indicating incompatibility
	 */
	public long score(TypedExpr[] args, String[] failMessage, boolean canCoerceAll) {
		// By default failMessage is left untouched, so only overriding ops can supply a specific
		// mismatch message.
		return score(args, canCoerceAll);
	}
}
