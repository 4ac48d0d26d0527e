package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.op.AbstractAggregateExprs;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

/**
 * Holder for abstract CValue bases only; the private constructor below keeps it from being
 * instantiated.
 */
public class AbstractCValues {

    public abstract static class CFunctionValue extends CValue {
        final AbstractAggregateExprs.CFunction fcn;

        protected CFunctionValue(AbstractAggregateExprs.CFunction fcn, Location loc, CType type) {
            super(loc, type);
            this.fcn = fcn;
        }

        @Override
        protected String getStringRepImpl() {
            return fcn.getStringRep();
        }
    }

    /**
     * A CTypedNullValue is just like a typed NULL constant.
     */
    public abstract static class CTypedNullValue extends CValue {

        protected CTypedNullValue(Location loc, CType type) {
            super(loc, type);
        }

        @Override
        protected String getStringRepImpl() {
            // Renders as the type's name followed by "()", the form of a typed null constant.
            return getType().toString() + "()"; //$NON-NLS-1$
        }

        @Override
        public boolean isLiteral() {
            return true;
        }

        @Override
        public Object calculateCurrentValue(RuntimeEnv env) {
            // Always evaluates to null at run time, whatever the environment.
            return null;
        }
    }

    public abstract static class CCoercedValue extends CValue {
        private final CValue from;

        protected CCoercedValue(Location loc, CType type, CValue from) {
            super(loc, type);
            this.from = from;
        }

        @Override
        protected String getStringRepImpl() {
            // Shows both target and source types around the source text, for example T(S(x)).
            return getType().toString() + "(" + from.getType().toString() + "(" + from.getStringRep() + "))";
        }
        
        @Override
        public boolean isPurelyFunctional() {
            // The coercion adds nothing impure of its own, so purity follows the source value.
            return from.isPurelyFunctional();
        }
    }


    public abstract static class CExpressionValue extends CValue {
        private final CG.Expr expr;

        protected CExpressionValue(Location loc, CType type, CG.Expr expr) {
            super(loc, type);
            this.expr = expr;
        }

        protected CG.Expr getExpr() {
            return expr;
        }

        @Override
        protected String getStringRepImpl() {
            return getType().toString() + "(" + expr.toString() + ")";
        }

    }


    /**
     * Note internal values cannot be created via the public expression language; as a result they can
     * not be generated as 'strings' which can be interpreted by the expression language with exact
     * semantics.  Hence the attempt to get the string rep of these objects throws a runtime exception.
     */
    public abstract static class CInternalValue extends CValue {
        protected CInternalValue(Location loc, CType type) {
            super(loc, type);
        }

        @Override
        protected String getStringRepImpl() {
            // Thrown for every subclass. Any path that needs a string rep must never be given an
            // internal value.
            throw new RuntimeException(Msg.format("This is an internal value which has no " +
                "public expression language string representation of type: {0}", this.getClass().getName()));
        }
    }


    // can not be instantiated
    private AbstractCValues () {
    }
}
