/*
 * Base for non-aggregate compiled expressions: every lifecycle step (init, incr, decr, merge,
 * release and inner data class setup) is forwarded to each child in index order, with no work of
 * its own. It also wraps a simple expression with a target or name into a TargetedSimpleExpr and
 * turns a statically evaluatable expression into a literal CValue.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.qt.gen.StateRetriever;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

public abstract class CExpr extends AggregateExpr
{
    protected CExpr(LocatedItem loc, CType type, AggregateExpr... children)
    {
        super(loc, type, children);
    }

    /**
     * Initialize this expression by initializing each of its children.
     */    
    public final void init(GenerationContext genCtxt)
    {
        for (int i = 0; i < getChildCount(); ++i) {
            getChild(i).init(genCtxt);
        }
    }

    /**
     * Activate this expression by activating each of its children.
     */
    public final void incr(GenerationContext genCtxt)
    {
        for (int i = 0; i < getChildCount(); ++i) {
            getChild(i).incr(genCtxt);
        }
    }

    /**
     * When this is called, the effects of incr() should be undone.
     */
    public final void decr(GenerationContext genCtxt)
    {
        for (int i = 0; i < getChildCount(); ++i) {
            getChild(i).decr(genCtxt);
        }
    }

    public final void merge(GenerationContext genCtxt, StateRetriever retriever)
    {
        for (int i = 0; i < getChildCount(); ++i) {
            getChild(i).merge(genCtxt, retriever);
        }
    }

    /**
     * Release this expression by releasing each of its children.
     */
    public final void release(GenerationContext genCtxt)
    {
        for (int i = 0; i < getChildCount(); ++i) {
            getChild(i).release(genCtxt);
        }
    }
    
    public final void setupInnerDataClass(DataClassWrapperGen dataClass, String identifier)
    {
        for (int i = 0; i < getChildCount(); ++i) {
            getChild(i).setupInnerDataClass(dataClass, identifier);
        }
    }

    public final void setInnerDataClass(DataClassWrapperGen dcwb, String identifier)
    {        
        for (int i = 0; i < getChildCount(); ++i) {
            getChild(i).setInnerDataClass(dcwb, identifier);
        }
    }

    /**
     * The count of declarations equals the number of classes of the type; CExprList uses it to
     * size its flat component arrays.
     */
    public int getDeclCount() 
    {
        return getType().getClassCount();
    }
    
    public final boolean isAggregateFunction()
    {
        return false;
    }
    
    /**
     * The precondition that this is a simple expression is checked only by assert; the result's
     * location spans both this expression and the target.
     */
    public TargetedSimpleExpr createTargetedSimpleExpr(AsTarget target) throws ExprException
    {
        assert this.isSimpleExpr();
        Location loc = Location.superSet(this, target);
        return new TargetedSimpleExpr(loc, this, target);
    }

    /**
     * The checked ExprException is rethrown unchecked so callers naming a simple expression need
     * no throws clause.
     */
    public final TargetedSimpleExpr createNamedSimpleExpr(LocatedString name) 
    {
        try {
            return createTargetedSimpleExpr(new NamedAsTarget(name));
        } catch (ExprException e) {
            throw new RuntimeException(e);
        }
    }
    
    public final TargetedSimpleExpr createNamedSimpleExpr(String name) 
    {
        // The plain name is given this expression's location.
        return createNamedSimpleExpr(LocatedString.wrap(name, this));
    }
    
    public CValue getStaticCValue() throws ExprException
    {
        assert isStaticallyEvaluatable();

        // An expression that is already a CValue is returned as is; otherwise the static value
        // becomes a literal of this type, and an EvalException turns into an ExprException
        // carrying this location.
        if (this instanceof CValue) {
            return (CValue)this;
        }

        try {
            Object value = getStaticValue();
            return CValue.literal(getLocation(), value, getType());
        } catch (EvalException e) {
            throw new ExprException(getLocation(), "Exception while evaluating static value", e);
        }
    }
}
