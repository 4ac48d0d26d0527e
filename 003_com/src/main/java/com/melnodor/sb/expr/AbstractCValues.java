/*
 * Holds five abstract CValue bases, each supplying getStringRepImpl: a wrapped CFunction, a typed
 * null, a coercion from one CType to another, a wrapped CG.Expr, and an internal value with no
 * string form. Concrete subclasses supply the remaining behavior; the outer class only groups them
 * and cannot be instantiated.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.op.AbstractAggregateExprs;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

public class AbstractCValues {

    /**
     * A value which is simply a CFunction object.
     */
    public static abstract class CFunctionValue extends CValue {

        /**
         * Package-private, so code in this package can reach the wrapped function; the string form
         * is taken directly from it.
         */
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
     * A CValue whose value is Null but which has a type.
     */
    public static abstract class CTypedNullValue extends CValue {
        protected CTypedNullValue(Location loc, CType type) {
            super(loc, type);
        }

        @Override
        protected String getStringRepImpl() {
            // The string form is the type followed by empty parentheses, e.g. "int()" for a type
            // whose toString is "int".
            return getType().toString() + "()";
        }
        
        @Override
        public boolean isLiteral() {
            // Counts as a literal, and its runtime value is always null whatever its type.
            return true;
        }
        
        @Override
        public Object calculateCurrentValue(RuntimeEnv env) {
            return null;
        }
    }
    
    /**
     * A CValue coercion operation, from one CType to another.
     */
    public static abstract class CCoercedValue extends CValue {
        private final CValue from;
        
        protected CCoercedValue(Location loc, CType type, CValue from) {
            super(loc, type);
            
            this.from = from;
        }
        
        @Override
        protected String getStringRepImpl() {
            // Nests both types around the source, e.g. target "double", source "int" and source
            // rep "3" give "double(int(3))".
            return getType().toString() + "(" + from.getType().toString() + "(" + from.getStringRep() + "))";
        }
        
        @Override
        public boolean isPurelyFunctional() {
            // A coercion adds no side effects of its own, so purity is exactly that of the source
            // value.
            return from.isPurelyFunctional();
        }
    }
    
    /**
     * A CValue which wraps a CG.Expr
     */
    public static abstract class CExpressionValue extends CValue {
        private final CG.Expr expr;
        
        protected CExpressionValue(Location loc, CType type, CG.Expr expr) {
            super(loc, type);
            
            this.expr = expr;
        }
        
        /**
         * Gives subclasses access to the wrapped expression; the field itself stays private.
         */
        protected CG.Expr getExpr() { return expr; }
        
        @Override
        protected String getStringRepImpl() {
            return getType().toString() + "(" + expr.toString() + ")";
        }
    }
    
    /**
     * A CValue that is for internal use only and has no string representation.
     */
    public static abstract class CInternalValue extends CValue {
        protected CInternalValue(Location loc, CType type) {
            super(loc, type);
        }

        @Override
        protected String getStringRepImpl() {
            // Any request for a string form throws RuntimeException naming the concrete class, so
            // these values must not reach code that prints expressions.
            throw new RuntimeException(Msg.format("This is an internal value which has no public expression language string representation of type: {0}", getClass().getName()));
        }
    }
    
    /**
     * Prevents instantiation; only the nested classes are meant to be used.
     */
    private AbstractCValues() { }
}
