/*
 * Wraps a simple child, asserted at construction, under an AS target; at runtime its value is just
 * the child's current value.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

/** 
 * This is like a TargetedExpr but it requires simple children, and it
 * simply gets the current value of its single child.
 */
public class TargetedSimpleExpr extends TargetedExpr {

    public TargetedSimpleExpr(Location loc, AggregateExpr child, AsTarget name) throws ExprException {
        super(loc, child, name);
        assert child.isSimpleExpr();
    }    
    
    @Override
    public TargetedSimpleExpr createTargetedSimpleExpr(AsTarget target) throws ExprException {
        // Re-targeting with an equal target returns this same instance instead of building a copy;
        // any other target goes to the superclass.
        if (target.equals(getTarget())) {
            return this;
        }
        return super.createTargetedSimpleExpr(target);
    }

    @Override
    protected TargetedExpr copyWithDifferentChildren(AggregateExpr child) throws ExprException {
        // Overridden so copies stay TargetedSimpleExpr and keep the simple-child assertion instead
        // of becoming a plain TargetedExpr.
        return new TargetedSimpleExpr(getLocation(), child, getTarget());
    }

    @Override
    public TargetedSimpleExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new TargetedSimpleExpr(getLocation(), children.get(0), getTarget());
    }    
    
    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        // Computes nothing itself: it reads the only child's value with the same environment.
        return getOnlyChild().getCurrentValue(env);
    } 
}
