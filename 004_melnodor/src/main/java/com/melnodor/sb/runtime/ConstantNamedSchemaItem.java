/*
 * Base for named items whose value is a compiled expression bound to a tuple handle, with a flag
 * saying whether the value may be overwritten. The constructors chain down to one that stores the
 * expression, handle and flag, defaulting the flag to false and the handle to one labelled
 * "Constant_" plus the name. SchemaConstructor is a field reference over that expression that can
 * also be inlined as a tuple constructor. Subclasses supply recordUse and getReference.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CTupleExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Inlineable;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedString;

import java.util.Arrays;

/**
 * Common base for named constant items in a StreamBase application.
 */
public abstract class ConstantNamedSchemaItem extends PortableItem {
    /**
     * Reference to this item's value that can be inlined as a tuple constructor of the
     * return schema.
     */
    public final class SchemaConstructor extends TupleFieldRef implements Inlineable {

        /**
         * inline reads a return type's schema from this type's complete data type, so the type
         * passed here must provide one.
         */
        public SchemaConstructor(final CType type, final TupleHandle handle, final String fieldName) {
            super(type, handle, fieldName);
        }

        @Override
        public void markUsed(final ExprUsageCollector collector) {
            // Marks the owning item used, then lets the subclass record the use.
            ConstantNamedSchemaItem.this.markUsed();
            ConstantNamedSchemaItem.this.recordUse(collector);
        }

        @Override
        public CExpr inline(final int argc, final AggregateExpr ... arguments) {
            final Schema returnSchema = this.getType().createCompleteDataType().getReturnType().getSchema();
            // With no arguments the result is a null tuple of the return schema; otherwise a new
            // tuple expression at this reference's location is built from the whole arguments
            // array.
            if (argc == 0) {
                return CTupleType.forSchema(returnSchema).createNullValue();
            }

            return new CTupleExpr(this.getLocation(),
                                  returnSchema,
                                  Arrays.asList(arguments));
        }

        @Override
        public boolean isStaticallyEvaluatable() {
            // A statically evaluatable expression makes the reference so; otherwise the superclass
            // decides.
            if (ConstantNamedSchemaItem.this.expr.isStaticallyEvaluatable())
                return true;
            return super.isStaticallyEvaluatable();
        }

        @Override
        public boolean isPurelyFunctional() {
            return ConstantNamedSchemaItem.this.expr.isPurelyFunctional();
        }

        @Override
        public boolean isCacheable() {
            return ConstantNamedSchemaItem.this.expr.isCacheable();
        }

        @Override
        protected Object calculateCurrentValue(final RuntimeEnv env) throws ExprException, EvalException {
            return ConstantNamedSchemaItem.this.expr.getCurrentValue(env);
        }
    }

    /**
     * Shared with subclasses, which evaluate it and use its text.
     */
    protected final CExpr expr;
    protected final TupleHandle handle;
    /**
     * Fixed at construction; ConstantItem chooses it from the expression's type.
     */
    private final boolean overwriteable;

    public ConstantNamedSchemaItem(App ownerApp,
                 LocatedString name,
                 CExpr expr,
                 TupleHandle handle,
                 boolean overwriteable)
      throws TypecheckException {
        super(ownerApp, name, null);
        // ConstantItem.describe returns this text, so it must exist.
        assert expr.getStringRep() != null;
        this.expr = expr;
        this.handle = handle;
        this.overwriteable = overwriteable;
    }

    public ConstantNamedSchemaItem(App ownerApp,
                 LocatedString name,
                 CExpr expr,
                 TupleHandle handle)
      throws TypecheckException {
        // Not overwriteable by default.
        this(ownerApp, name, expr, handle, false);
    }

    public ConstantNamedSchemaItem(App ownerApp,
                            LocatedString name,
                            CExpr expr,
                            boolean overwriteable)
      throws TypecheckException {
        // The default handle label joins "Constant_" with the name's string form.
        this(ownerApp, name, expr, new TupleHandle("Constant_" + name), overwriteable);
    }

    public ConstantNamedSchemaItem(App ownerApp,
                            LocatedString name,
                            CExpr expr)
      throws TypecheckException {
        this(ownerApp, name, expr, false);
    }

    public CExpr getExpr() {
        return this.expr;
    }

    /**
     * Returns true if the item is allowed to be overwritten.
     *
     * @return true if the item is overwriteable
     */
    public boolean isOverwriteable() {
        return this.overwriteable;
    }

    public TupleHandle getTupleHandle() {
        return handle;
    }

    @Override
    public String toString() {
        return "(" + this.getName() + " : " + this.getExpr() + ")";
    }

    /**
     * Called from markUsed on references; implementations decide how to treat a null collector.
     */
    protected abstract void recordUse(final ExprUsageCollector collector);
    public abstract TupleFieldRef getReference();
}
