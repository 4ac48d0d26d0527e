package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.qt.gen.StateRetriever;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedItem;

/**
 * This wraps a C expression, so that it looks basically like a different
 * expression but otherwise behaves exactly like the original wrapped
 * expression. Designed for use with AggregateExpr.getUnwrappedVersion().
 */
@NeedsSubTupleTransform(true)
public abstract class WrappedCExpr extends CExpr {

	/**
	 * Create us. Must specify children in the constructor so that it can do
	 * typechecking.
	 * 
	 * @param loc
	 *            Location.
	 * @param child
	 *            What to wrap.
	 */
	public WrappedCExpr(LocatedItem loc, AggregateExpr child) {
		// The wrapper takes its type from the child and keeps it as its only child, so every
		// delegating method below can rely on getOnlyChild().
		super(loc, child.getType(), child);
	}

	// the following implements all CExpr abstract methods, and most other
	// useful CExpr methods (those that return boolean and don't require access
	// to the specified generation/runtime context), using the same method on
	// the wrapped expr

	// implementation of methods declared in CExpr
	@Override
	public int getStateIndex() {
		// The wrapper owns no state slot of its own; it shares the wrapped expression's index.
		return this.getOnlyChild().getStateIndex();
	}

	@Override
	protected CValue calculateImpl(GenerationContext genCtxt) {
		return this.getOnlyChild().calculate(genCtxt, false);
	}

	@Override
	public TupleFieldRef getInnerFieldReference() {
		return this.getOnlyChild().getInnerFieldReference();
	}

	@Override
	public AggregateExpr createSubTupleExpr(Schema.Field field) {
		return this.getOnlyChild().createSubTupleExpr(field);
	}

	@Override
	public double getPrecedence() {
		return this.getOnlyChild().getPrecedence();
	}

	// implementation of AggregateExpr methods not declared in CExpr
	@Override
	public AggregateExpr getUnwrappedVersion() {
		// Delegating to the child's own unwrapped version means nested wrappers collapse all the
		// way to the innermost expression.
		return this.getOnlyChild().getUnwrappedVersion();
	}

	@Override
	public boolean isPurelyFunctional() {
		return this.getOnlyChild().isPurelyFunctional();
	}

	@Override
	public AggregateExpr simplifyImpl() throws ExprException {
		// Simplifying drops the wrapper and returns only the simplified child.
		return this.getOnlyChild().simplify();
	}

	// implementation of RExpr methods
	@Override
	protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException,
			EvalException {
		return this.getOnlyChild().getCurrentValue(env);
	}

	@Override
	public boolean allowLiteralsFolding() {
		return this.getOnlyChild().allowLiteralsFolding();
	}

	@Override
	public boolean usesUnmanagedState() {
		return this.getOnlyChild().usesUnmanagedState();
	}

	@Override
	public void copyState(GenerationContext genCtxt, CG.Expr obj,
			StateRetriever retriever) {
		// State copy, uncopy and merge all act on the child's state, matching the shared state
		// index above.
		this.getOnlyChild().copyState(genCtxt, obj, retriever);
	}

	@Override
	public void unCopyState(GenerationContext genCtxt, CG.Expr obj,
			StateRetriever retriever) {
		this.getOnlyChild().unCopyState(genCtxt, obj, retriever);
	}

	@Override
	public void mergeUnmagedState(GenerationContext genCtxt, CG.Expr state2) {
		this.getOnlyChild().mergeUnmagedState(genCtxt, state2);
	}

}
