package com.melnodor.sb.runtime.dynagg.function;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.AbstractAggregateExprs;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * An expression that checks to see if the cache has overflowed. This is useful in aggregate
 * expressions when implementing CF versions of aggregate functions that have overflow and underflow
 * errors.
 */
public class HasCacheOverflowed extends AbstractAggregateExprs.CFunction {

    public static final String NAME = "_" + "hasCacheOverflowed";

    public HasCacheOverflowed(Location loc) {
        super(loc, CType.BOOL);
    }

    @Override
	public boolean isPurelyFunctional() {
        // Not purely functional, because the result reads the cache state of the generated object
        // at run time rather than the arguments.
        return false;
    }

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        // Emits this.isOverflowing(), so the class the code is generated into must provide that
        // method.
        return CType.BOOL.fromExternalExpression(block, new CG.MethodCall(new CG.This(), "isOverflowing"));
    }

    @Override
    public HasCacheOverflowed copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // There are no children, so the same instance serves.
        return this;
    }

}
