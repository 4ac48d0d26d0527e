/*
 * Collects bindings in the order added and returns their expressions flattened, filtered by tuple
 * handle, or as names. The flattened list is built lazily into allExprs and cleared on each add,
 * so later reads see every binding. Iteration and getBindings expose the bindings in insertion
 * order.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A collection of exprs that have been bound to names, grouped by the
 * TupleItem they are bound to.
 */
public class NamedSimpleExprBindings implements Iterable<NamedSimpleExprBinding>
{
    private final List<NamedSimpleExprBinding> bindings =
            new ArrayList<NamedSimpleExprBinding>();

    /**
     * Cache for getExprs; null until first requested and reset by add.
     */
    private List<TargetedSimpleExpr> allExprs = null;

    @Override
    public String toString()
    {
        StringBuilder ret = new StringBuilder();
        ret.append("BINDINGS:\n\t");
        ret.append(Util.join("\n\t", bindings));
        ret.append("\n\tEXPRS:\n\t");
        // Shows the cache as it stands, without building it first.
        ret.append(Util.join("\n\t", allExprs));
        return ret.toString();
    }
    
    public NamedSimpleExprBindings(TupleItem item, List<TargetedSimpleExpr> exprs)
    {
        add(item, exprs);
    }

    public NamedSimpleExprBindings()
    {}

    public NamedSimpleExprBindings(NamedSimpleExprBinding binding)
    { add(binding); }

    public NamedSimpleExprBindings(TupleItem item, TargetedSimpleExpr... exprs)
    { add(item, exprs); }

    /**
     * Builds the flattened cache if needed and counts it.
     */
    public int exprCount() { return getExprs().size(); }

    public List<TargetedSimpleExpr> getExprs()
    {
        // Rebuilt only after an add has cleared it, in binding order.
        if (allExprs == null)
        {
            allExprs = new ArrayList<TargetedSimpleExpr>();
            for (NamedSimpleExprBinding b : bindings)
                Util.addAll(allExprs, b.getExprs());
        }
        return allExprs;
    }

    /**
     * Builds a fresh list on each call, keeping bindings whose tuple item's handle equals th.
     */
    public List<TargetedSimpleExpr> getExprs(TupleHandle th)
    {
        List<TargetedSimpleExpr> ret = new ArrayList<TargetedSimpleExpr>();
        for (NamedSimpleExprBinding b : bindings)
            if (b.getTupleItem().getTupleHandle().equals(th))
                Util.addAll(ret, b.getExprs());
        return ret;
    }
    
    public String[] getExprNames()
    {
        List<String> names = new ArrayList<String>();
        // Names follow the same order as getExprs.
        for (TargetedSimpleExpr expr : getExprs())
            names.add(expr.getName().toString());
        return names.toArray(new String[names.size()]);
    }

    public List<NamedSimpleExprBinding> getBindings()
    { return Collections.unmodifiableList(bindings); }

    public Iterator<NamedSimpleExprBinding> iterator()
    { return bindings.iterator(); }

    public void add(NamedSimpleExprBinding binding)
    {
        bindings.add(binding);
        // Clears the cache so the next getExprs includes this binding.
        allExprs = null;
    }

    public void addAll(NamedSimpleExprBindings other)
    {
        // Each binding goes through add, so the cache is cleared as well.
        for (NamedSimpleExprBinding b : other)
            add(b);
    }

    public void add(TupleItem item, TargetedSimpleExpr[] exprs)
    { add(new NamedSimpleExprBinding(item, exprs)); }

    public void add(TupleItem item, List<TargetedSimpleExpr> exprs)
    { add(new NamedSimpleExprBinding(item, exprs)); }
}
