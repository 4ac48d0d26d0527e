/*
 * Named constant whose value comes from a compiled expression; it may be overwritten only when
 * that expression has a function type or one of six scalar types. getReference hands expressions
 * an anonymous field reference that evaluates the constant's expression and forwards caching and
 * static-evaluation queries to it. Each use through that reference marks the constant used and
 * records a constant use.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedString;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Runtime representation of a "Constant" item in a StreamBase application.
 */
public class ConstantItem extends ConstantNamedSchemaItem {
    /** Set of types whose constants are overwriteable */
    public static final Set<CType> OVERWRITABLE_TYPES =
        new HashSet<>(Arrays.asList(CType.INT, CType.DOUBLE, CType.BOOL, CType.STRING, CType.LONG, CType.TIMESTAMP));

    /**
     * An INT expression, for example, is overwritable, while a type that is outside the set and
     * not a function is not.
     */
    public ConstantItem(App ownerApp,
                 LocatedString name,
                 CExpr expr,
                 TupleHandle handle)
      throws TypecheckException {
        super(ownerApp, name, expr, handle,
              (expr.getType().isFunction() || OVERWRITABLE_TYPES.contains(expr.getType())));
    }

    public ConstantItem(App ownerApp,
                 LocatedString name,
                 CExpr expr)
      throws TypecheckException {
        // The handle label is "Constant_" followed by the name's string form.
        this(ownerApp, name, expr, new TupleHandle("Constant_" + name));
    }

    @Override
    public String describe() {
        // Returns the expression's text, which the base constructor asserts is not null.
        return this.expr.getStringRep();
    }


    @Override
    public <E extends Exception, O> void visit(final AppItemVisitor<E,O> visitor, final O visitContext) throws E {
        visitor.visitConstant(this, visitContext);
    }
    
    @Override
    public String describeType() {
        return "constant";
    }

    /**
     * A null collector is ignored, so markUsed then only sets the item's own used mark.
     */
    @Override
    protected void recordUse(final ExprUsageCollector collector) {
        if (collector != null) {
            collector.recordUse(ExprUsageCollector.Type.CONSTANT, this);
        }
    }

    @Override
    public TupleFieldRef getReference() {
        return new TupleFieldRef(this.expr.getType(),
                                 this.handle,
                                 this.getName()) {
            // Literal folding is refused for this reference, whatever the expression.
            @Override
            public boolean allowLiteralsFolding() {
                return false;
            }

            @Override
            public boolean isCacheable() {
                return ConstantItem.this.expr.isCacheable();
            }

            @Override
            public boolean isStaticallyEvaluatable() {
                return  ConstantItem.this.expr.isStaticallyEvaluatable();
            }

            @Override
            protected Object calculateCurrentValue(final RuntimeEnv env) throws EvalException, ExprException {
                return ConstantItem.this.expr.getCurrentValue(env);
            }

            @Override
            public void markUsed(final ExprUsageCollector collector) {
                // Marks the constant itself as used before recording the use with the collector.
                ConstantItem.this.markUsed();
                ConstantItem.this.recordUse(collector);
            }
        };
    }

}
