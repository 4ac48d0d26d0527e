/*
 * Pairs one tuple item with the targeted expressions bound to it and an optional bind context.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

public class NamedSimpleExprBinding
{
    /**
     * Constructors taking several arrays flatten them into this single array.
     */
    private final TargetedSimpleExpr[] exprs;
    private final TupleItem item;
    private final TargetList.BindContext bindContext;

    @Override
    public String toString() { return Util.join(", ", exprs); }

    /**
     * Keeps the given array as is and has no bind context.
     */
    public NamedSimpleExprBinding(TupleItem item, TargetedSimpleExpr... exprs)
    {
        this.exprs = exprs;
        this.item = item;
        this.bindContext = null;
    }

    public NamedSimpleExprBinding(TupleItem item, TargetedSimpleExpr[]... exprs)
    {
        // Delegates with a null bind context.
        this(item, null, exprs);
    }

    public NamedSimpleExprBinding(TupleItem item, TargetList.BindContext bindContext, TargetedSimpleExpr[]... exprs)
    {
        this.item = item;
        List<TargetedSimpleExpr> list = new ArrayList<TargetedSimpleExpr>();
        // Arrays are flattened in order, so {a, b} and {c} give [a, b, c].
        for (TargetedSimpleExpr[] es : exprs)
            Util.addAll(list, es);
        this.exprs = list.toArray(new TargetedSimpleExpr[list.size()]);
        this.bindContext = bindContext;
    }

    public NamedSimpleExprBinding(TupleItem item, List<TargetedSimpleExpr> exprs)
    {
        this(item, exprs.toArray(new TargetedSimpleExpr[exprs.size()]));
    }

    public NamedSimpleExprBinding(TupleItem item, List<TargetedSimpleExpr> exprs, TargetList.BindContext bindContext)
    {
        // The list becomes the one array handed to the flattening constructor.
        this(item, bindContext, new TargetedSimpleExpr[][]{exprs.toArray(new TargetedSimpleExpr[exprs.size()])});
    }


    public TargetedSimpleExpr[] getExprs()
    { return exprs; }

    public TupleItem getTupleItem()
    { return item; }

    public int exprCount()
    { return exprs.length; }

    public TargetList.BindContext getBindContext() {
        return bindContext;
    }
}
