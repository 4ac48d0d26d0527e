package com.melnodor.sb.expr;

import com.melnodor.sb.expr.op.COpTable;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * An aggregate context is a context that keeps track of variables which are constant
 * in the enclosing aggregate window.
 */
public class AggregateContext extends ExprContext {

	// a constant variable for the lifetime of the context
	private final HashSet<GenerationContext.HashHolder> constantsForAggWindow = new HashSet<GenerationContext.HashHolder>();

	// a map of dimension names to dimensions for this context
	private final Map<LocatedString, WindowDimension> dimensions = new HashMap<LocatedString, WindowDimension>();

	/**
	 * Create a new aggregate context.
	 */
	public AggregateContext(TypecheckEnv env) {
		super(env);
	}

	/**
	 * Create a child aggregate context. At this point, all constants within the enclosing context
	 * are also constant within this context
	 */
	public AggregateContext(ExprContext parent) {
		// Order matters: dynamic variables are copied before being marked constant. An aggregate
		// parent also hands down its window constants and dimensions, so anything constant outside
		// stays constant inside.
		super(parent);

		copyDynamicVariables(parent);
		copyConstants(parent);
		markDynamicVariablesConstant();
		if (parent instanceof AggregateContext) {
			AggregateContext aggParent = (AggregateContext) parent;
			this.constantsForAggWindow.addAll(aggParent.constantsForAggWindow);
			this.dimensions.putAll(aggParent.dimensions);
		}
	}


	/**
	 * Create a child aggregate context. At this point, all constants within the enclosing context
	 * are also constant within this context
	 */
	public AggregateContext(ExprContext parent, boolean isPreCtxt) {
		// Same steps and order as the constructor above, with the pre-context flag passed to the
		// parent constructor.
		super(parent, isPreCtxt);
		copyDynamicVariables(parent);
		copyConstants(parent);
		markDynamicVariablesConstant();
		if (parent instanceof AggregateContext) {
			AggregateContext aggParent = (AggregateContext) parent;
			this.constantsForAggWindow.addAll(aggParent.constantsForAggWindow);
			this.dimensions.putAll(aggParent.dimensions);
		}
	}


	@Override
	public ExprContext createChidContext(boolean isPreCtxt, boolean inheritWarningCollector,
										 boolean copyVars) {
		// The child is always an AggregateContext, so window constants carry into nested contexts.
		ExprContext ret = new AggregateContext(this, isPreCtxt);
		setupChildContext(inheritWarningCollector, copyVars, ret);
		return ret;
	}

	/**
	 * Make the given variable a const-agg-window const.
	 */
	@Override
	protected void addConstant(Var v) {
		super.addConstant(v);
		// if this is just a simple reference to a top-level variable, make that
		// a variable as well
		if(ExprUtil.unwrap(v.expr) instanceof TupleFieldRef) {
			TupleFieldRef tfr = (TupleFieldRef) ExprUtil.unwrap(v.expr);
			markVariableConstant(tfr);
		}
	}


	/**
	 * Mark the given CExpr as constant.
	 * @param ref the expression to mark as const
	 */
	public void markVariableConstant(CExpr ref) {
		constantsForAggWindow.add(new GenerationContext.HashHolder(ref));
	}

	/**
	 * Mark all dynamic variables as const for the aggregte window.
	 */
	public void markDynamicVariablesConstant() {
		for (Var dyn : dynVars.values()) {
			markVariableConstant(dyn.expr.getInnerFieldReference());
		}
	}

	/**
	 * Mark all fields found in the given table as const over the agg window
	 * @param item the item whose tuple handle the fields must reference
	 */
	public void markFieldReferencesConstant(TupleItem item) {
		// Only fields whose inner reference uses the item's tuple handle are marked. A listed
		// field that does not resolve is treated as an internal error.
		TupleHandle th = item.getTupleHandle();
		for (String tuple : getTopLevelNames()) {
			String[] fields = getTupleVariables(tuple);
			for (int f = 0; f < fields.length; f++) {
				try {
					TupleFieldRef tfr = this.getVariable(LocatedString.wrap(tuple), LocatedString.wrap(fields[f])).getInnerFieldReference();
					if(tfr != null && tfr.getTupleHandle().equals(th)) {
						markVariableConstant(tfr);
					}
				} catch (ExprException e) {
					throw new RuntimeException("Expected field did not exist", e);
				}
			}
		}
	}


	/**
	 * Mark the given variable, referenced by name,  as constant
	 * @param qualifier the qualifier of the variable
	 * @param name the name of the variable
	 */
	public void markVariableConstant(String qualifier, String name) {
		try {
			CExpr e = this.getVariable(LocatedString.wrap(qualifier), LocatedString.wrap(name));
			TupleFieldRef tfr = e.getInnerFieldReference();
    		// A field reference is stored as the field, so any expression reducing to it matches
    		// later. Any other expression is stored whole.
    		if(tfr != null) {
    			markVariableConstant(tfr);
    		} else {
    			constantsForAggWindow.add(new GenerationContext.HashHolder(e));
    		}
		} catch (ExprException e) {
			throw new RuntimeException(Msg.format("Internal error marking {0} as constant", name), e);
		}
	}

	// check to see if the entire expression is constant
	private boolean isConstant(AggregateExpr expr) {
		// A field reference is judged by the field alone. Otherwise the expression, then its
		// unwrapped form, then every child is checked. A childless expression that is not a field
		// reference falls through the loop and counts as constant.
		if(expr.getInnerFieldReference() != null) {
			return constantsForAggWindow.contains(new GenerationContext.HashHolder(expr.getInnerFieldReference()));
		} else if (constantsForAggWindow.contains(new GenerationContext.HashHolder(expr))) {
			return true;
		} else if (constantsForAggWindow.contains(new GenerationContext.HashHolder(expr.getUnwrappedVersion()))) {
			return true;
		} else {
			for (AggregateExpr child : expr.getChildren()) {
				if (!isConstant(child)) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Parse the given expression against this context
	 * @param exprString the expression to parse
	 * @return the bound expression
	 * @throws ExprException on error parsing or binding the expression
	 */
	public AggregateExpr parseSimpleOrAggregate(LocatedString exprString) throws ExprException {
		return ExprUtil.parseUnbound(exprString).bindSingle(this);
	}

	/**
	 * Parse the given expression against this context, forcing the resulting expression
	 * to be an aggregate expression
	 * @param exprString the expression to check
	 * @return an aggregate expression
	 * @throws ExprException  on error parsing or checking the expression
	 */
	public AggregateExpr parseAggregate(LocatedString exprString) throws ExprException {
		AggregateExpr ret = parseSimpleOrAggregate(exprString);
		// Wrapping with the source string keeps the text as written as the string rep.
		if (!isAggregateExpr(ret)) {
			throw new ExprException(ret, "Not a valid aggregate expression");
		}
		// Associate the expression with the source string
		return new CExprWithStringRep(ret, exprString);
	}

	/**
	 * Add a dimension to this context so it can be resolved
	 * @param d the dimension to add
	 */
	public void addDimension(WindowDimension d) {
		// A dimension with the same name replaces the earlier one.
		dimensions.put(d.getName(), d);
	}


	public WindowDimension [] getDimensions() {
		return dimensions.values().toArray(new WindowDimension[dimensions.size()]);
	}

	public WindowDimension getDimension(CharSequence name,  Location loc) throws ExprException {
		WindowDimension ret = dimensions.get(LocatedString.wrap(name.toString()));
		if(ret != null) {
			return ret;
		} else {
			// An unknown name is reported at the caller's location.
			throw new ExprException(loc, Msg.format(Messages.getString("AggregateContext.UndefinedDimensionException"), name)); //$NON-NLS-1$
		}
	}



	/**
	 * Take the given list of expressions and mark all top level fields referenced
	 * by these expressions as group constants.
	 *
	 * @param groupEntries the group-by expressions
	 */
	public void addGroupByEntries(List<CExpr> groupEntries) {
		// Entries are compared by inner field reference, so every name resolving to a grouped
		// field is marked constant.
		HashSet<TupleFieldRef> group = new HashSet<TupleFieldRef>(groupEntries.size());

		for(CExpr g : groupEntries) {
			group.add(g.getInnerFieldReference());
		}

		for (String tuple : getTopLevelNames()) {
			String[] fields = getTupleVariables(tuple);
			for (int f = 0; f < fields.length; f++) {
				try {
					LocatedString qualifier = LocatedString.wrap(tuple);
					LocatedString variable   = LocatedString.wrap(fields[f]);
					TupleFieldRef e = getVariableReference(qualifier, variable);
					if (group.contains(e)) {
						markVariableConstant(qualifier.getString(), variable.getString());
					}
				} catch (ExprException e) {
					throw new RuntimeException("Expected field didn't really exist", e); //$NON-NLS-1$
				}
			}
		}
	}

	/*
	 * look up the variable and return its inner field reference
	 */
	private TupleFieldRef getVariableReference(LocatedString qualifier, LocatedString name) throws ExprException {
        CExpr e = getVariable(qualifier, name);
		return e.getInnerFieldReference();
	}



	@Override
	public COpTable<String> getFunctions() {
		return getTypecheckEnv().getStandardAggregates();
	}



	/**
	 * Checks to see whether a given AggregateExpr is an aggregate expression.
	 * It is one if it is an aggregate function with valid arguments, if it is
	 * constant within this context, or if it has children and all of them are
	 * aggregate expressions.
	 * @param expr the expr to check
	 * @return true if expr is an aggregate expr.  false otherwise
	 */
	public boolean isAggregateExpr(AggregateExpr expr) {
		// An aggregate call counts only if all of its arguments are valid. A non-constant leaf
		// does not count. Any other expression counts only if all of its children do. For example,
		// sum(x)+1 passes, while sum(x)+y fails unless y is grouped or otherwise constant.
		if(expr.isAggregateFunction()) {
			for (AggregateExpr child: expr.getChildrenArray()) {
				if(!child.isValidAggregateArgument()) {
					return false;
				}
			}
			return true;
		}  else if (isConstant(expr)) {
			return true;
		} else if(expr.getChildCount() == 0) {
			return false;
		}
		for (int i = 0; i < expr.getChildCount(); i++) {
			if(!isAggregateExpr(expr.getChild(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean hasAnyAggregateExpr(AggregateExpr expr) {
		 // Unlike isAggregateExpr, one valid aggregate call anywhere is enough. A call with an
		 // invalid argument yields false for that subtree only.
		 if(expr.isAggregateFunction()) {
			for (AggregateExpr child: expr.getChildrenArray()) {
				if(!child.isValidAggregateArgument()) {
					return false;
				}
			}
			return true;
		} else {
			for (int i = 0; i < expr.getChildCount(); i++) {
				if(hasAnyAggregateExpr(expr.getChild(i))) {
					return true;
				}
			}
			return false;
		}
	}


}
