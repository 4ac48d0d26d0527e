/*
 * Expression context for aggregates that tracks which expressions and field references are
 * constant across an aggregate window, plus the named window dimensions. A child context copies
 * dynamic variables and constants from its parent, marks every dynamic variable constant, and
 * inherits the constant set and dimensions when the parent is also an AggregateContext. Constants
 * are added by addConstant, by group-by entries and by explicit marking calls. isAggregateExpr
 * uses them to accept expressions that mix aggregate functions with constant parts, parseAggregate
 * rejects anything else, and function lookup uses the standard aggregates.
 */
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
 * Binding environment necessary for aggregates.
 */
public class AggregateContext extends ExprContext {

    /**
     * Entries wrap either field references or whole expressions in GenerationContext.HashHolder so
     * they can be looked up in the set.
     */
    private final HashSet<GenerationContext.HashHolder> constantsForAggWindow = new HashSet<GenerationContext.HashHolder>();
    /**
     * Keyed by dimension name; adding a dimension with an existing name replaces the earlier one.
     */
    private final Map<LocatedString, WindowDimension> dimensions = new HashMap<LocatedString, WindowDimension>();


    public AggregateContext(TypecheckEnv env) {
        super(env);
    }

    public AggregateContext(ExprContext parent) {
        super(parent);

        // Order matters: markDynamicVariablesConstant walks dynVars, so the variables must be
        // copied from the parent first.
        copyDynamicVariables(parent);
        copyConstants(parent);
        markDynamicVariablesConstant();
        
        // The parent's entries are copied into this context's own collections, so marks or
        // dimensions added to the child do not reach the parent.
        if (parent instanceof AggregateContext) {
            AggregateContext aggParent = (AggregateContext) parent;
            constantsForAggWindow.addAll(aggParent.constantsForAggWindow);
            dimensions.putAll(aggParent.dimensions);
        }
    }

    public AggregateContext(ExprContext parent, boolean isPreCtxt) {
        super(parent, isPreCtxt);

        copyDynamicVariables(parent);
        copyConstants(parent);
        markDynamicVariablesConstant();
        
        if (parent instanceof AggregateContext) {
            AggregateContext aggParent = (AggregateContext) parent;
            constantsForAggWindow.addAll(aggParent.constantsForAggWindow);
            dimensions.putAll(aggParent.dimensions);
        }
    }

    @Override
    public ExprContext createChidContext(boolean isPreCtxt, boolean inheritWarningCollector, boolean copyVars) {
        // Children are always AggregateContexts, so constant marks and dimensions carry down the
        // context tree.
        ExprContext ret = new AggregateContext(this, isPreCtxt);
        setupChildContext(inheritWarningCollector, copyVars, ret);
        return ret;
    }

    @Override
    protected void addConstant(Var v) {
        super.addConstant(v);
        // A constant whose expression unwraps to a field reference also marks that field, so
        // aggregate checks see the field as constant.
        if (ExprUtil.unwrap(v.expr) instanceof TupleFieldRef) {
            TupleFieldRef tfr = (TupleFieldRef) ExprUtil.unwrap(v.expr);
            markVariableConstant(tfr);
        }
    }

    /** Indicate that this variable is constant. */
    public void markVariableConstant(CExpr ref) {
        constantsForAggWindow.add(new GenerationContext.HashHolder(ref));
    }

    /** Mark all the current dynamic variables as constant. */
    public void markDynamicVariablesConstant() {
        // The inner field reference of each dynamic variable is marked, not the variable's whole
        // expression.
        for (Var dyn : dynVars.values()) {
            markVariableConstant(
                    dyn.expr.getInnerFieldReference());
        }
    }

    /** Mark all the variables in the given handle as constant. */
    public void markFieldReferencesConstant(TupleItem item) {
        TupleHandle th = item.getTupleHandle();
        // Scans every top-level tuple and each of its fields, marking those whose field reference
        // belongs to the item's tuple handle. Names come from this context, so a failed lookup is
        // treated as an internal error.
        for (String tuple : getTopLevelNames()) {
            String[] fields = getTupleVariables(tuple);
            for (int f = 0; f < fields.length; f++) {
                try {
                    TupleFieldRef tfr = 
                        getVariable(LocatedString.wrap(tuple), LocatedString.wrap(fields[f])).getInnerFieldReference();
                    if (tfr != null && tfr.getTupleHandle().equals(th)) {
                        markVariableConstant(tfr);
                    }
                } catch (ExprException e) {
                    throw new RuntimeException("Expected field did not exist", e);
                }
            }
        }
    }
    
    /** Mark a named variable as constant. */
    public void markVariableConstant(String qualifier, String name) {
        try {
            CExpr e = getVariable(LocatedString.wrap(qualifier), LocatedString.wrap(name));
            TupleFieldRef tfr = e.getInnerFieldReference();
            // A variable backed by a field reference is marked through that reference; any other
            // variable has its whole expression marked.
            if (tfr != null) {
                markVariableConstant(tfr);
            } else {
                constantsForAggWindow.add(new GenerationContext.HashHolder(e));
            }
        } catch (ExprException e) {
            throw new RuntimeException(Msg.format("Internal error marking {0} as constant", name), e);
        }
    }

    /**
     * If an expression has an inner field reference, only that reference decides. Otherwise the
     * expression or its unwrapped form must be in the set, or every child must be constant. A node
     * with no children and no match therefore counts as constant because the loop is empty.
     */
    private boolean isConstant(AggregateExpr expr) {
        if (expr.getInnerFieldReference() != null) {
            return constantsForAggWindow.contains(new GenerationContext.HashHolder(expr.getInnerFieldReference()));
        } else if (constantsForAggWindow.contains(new GenerationContext.HashHolder(expr))
                || constantsForAggWindow.contains(new GenerationContext.HashHolder(expr.getUnwrappedVersion()))) {
            return true;
        } else {
            for (AggregateExpr child : expr.getChildren()) {
                if (!isConstant(child))
                    return false;
            }
            return true;
        }
    }

    /**
     * Parse an expression as a constant, simple expression, but with direct
     * access to the aggregate contained in this context
     */
    public AggregateExpr parseSimpleOrAggregate(LocatedString exprString)
            throws ExprException {
        // Parses without bindings, then binds against this context so aggregate functions and
        // window constants resolve here.
        return ExprUtil.parseUnbound(exprString).bindSingle(this);
    }

    /**
     * Parse an expression string as a valid aggregate expression.
     * 
     * @throws ExprException
     *             on aggregate parsing
     */
    public AggregateExpr parseAggregate(LocatedString exprString)
            throws ExprException {
        AggregateExpr ret = parseSimpleOrAggregate(exprString);
        if (!isAggregateExpr(ret)) {
            throw new ExprException(ret,
                    "Not a valid aggregate expression");
        }
        // The result is wrapped so it keeps the original source text as its string representation.
        return new CExprWithStringRep(ret, exprString);
    }

    public void addDimension(WindowDimension d) {
        dimensions.put(d.getName(), d);
    }

    public WindowDimension[] getDimensions() {
        // Order follows the HashMap and is unspecified.
        return dimensions.values().toArray(
                new WindowDimension[dimensions.size()]);
    }

    public WindowDimension getDimension(CharSequence name, Location loc)
            throws ExprException {
        WindowDimension ret = dimensions.get(LocatedString.wrap(name
                .toString()));
        if (ret != null) {
            return ret;
        }
        // An unknown dimension name raises ExprException at the caller's location instead of
        // returning null.
        throw new ExprException(loc, Msg.format(Messages
                .getString("AggregateContext.UndefinedDimensionException"), //$NON-NLS-1$
                name));
    }

    public void addGroupByEntries(List<CExpr> groupEntries) {
        // Collects the inner field references of the group-by entries so fields can be matched
        // against them.
        HashSet<TupleFieldRef> group = new HashSet<TupleFieldRef>(
                groupEntries.size());
        for (CExpr g : groupEntries) {
            group.add(g.getInnerFieldReference());
        }

        // Each field whose reference appears among the group-by keys is marked constant, so
        // group-by fields may appear outside aggregate functions.
        for (String tuple : getTopLevelNames()) {
            String[] fields = getTupleVariables(tuple);
            for (int f = 0; f < fields.length; f++) {
                {
                    try {
                        LocatedString qualifier = LocatedString.wrap(tuple);
                        LocatedString variable = LocatedString.wrap(fields[f]);
                        TupleFieldRef e = getVariableReference(qualifier, variable);
                        //hrm, maybe we should just search the group Entries.
                        if (group.contains(e)) {
                            markVariableConstant(qualifier.getString(), variable.getString());
                        }
                    } catch (ExprException e) {
                        throw new RuntimeException("Expected field didn't really exist", e);
                    }
                }
            }
        }
    }

    private TupleFieldRef getVariableReference(LocatedString qualifier,
            LocatedString name) throws ExprException {
        // Returns the variable's inner field reference, which may be null when the variable is not
        // a plain field.
        CExpr e = getVariable(qualifier, name);
        TupleFieldRef tfr = e.getInnerFieldReference();
        return tfr;
    }

    /**
     * Return the op-table with standard aggregate functions.
     */
    @Override
    public COpTable<String> getFunctions() {
        // Replaces the parent's function table with the standard aggregates, so aggregate names
        // resolve in expressions parsed here.
        return getTypecheckEnv().getStandardAggregates();
    }

    /**
     * An aggregate expression is any expression involving aggregate functions
     * and constant expressions.
     */
    public boolean isAggregateExpr(AggregateExpr expr) {
        // An aggregate function passes only if every argument is a valid aggregate argument. A
        // constant passes. A non-constant leaf fails. Any other node needs every child to pass.
        // For sum(x) + c with c constant, both children of + pass, so the whole expression is an
        // aggregate expression.
        if (expr.isAggregateFunction()) {
            for (AggregateExpr child : expr.getChildrenArray()) {
                if (!child.isValidAggregateArgument()) {
                    return false; // the argument is not a simple expression
                }
            }
            return true;
        } else if (isConstant(expr)) {
            return true;
        } else {
            if (expr.getChildCount() == 0) {
                return false;
            }
            for (int i = 0; i < expr.getChildCount(); i++) {
                if (!isAggregateExpr(expr.getChild(i)))
                    return false;
            }
            return true;
        }
    }

    /** Does this expression have any aggregates anywhere in it at all? */
    public static boolean hasAnyAggregateExpr(AggregateExpr expr) {
        // Unlike isAggregateExpr, constants are ignored. An aggregate function node with any
        // invalid argument yields false without searching deeper. Otherwise the result is true if
        // any descendant qualifies.
        if (expr.isAggregateFunction()) {
            for (AggregateExpr child : expr.getChildrenArray()) {
                if (!child.isValidAggregateArgument()) {
                    return false; // the argument is not a simple expression
                }
            }
            return true;
        } else {
            for (int i = 0; i < expr.getChildCount(); i++) {
                if (hasAnyAggregateExpr(expr.getChild(i)))
                    return true;
            }
            return false;
        }
    }


}
