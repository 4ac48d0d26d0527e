/*
 * Represents a builtin function referenced by its name key. Its type is a CBuiltinType built from
 * a function table and the key, and evaluating it yields a value that carries the generation
 * context's runtime environment.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.op.COpTable;
import com.melnodor.sb.expr.type.CBuiltinType;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * An expression naming a builtin function; its value carries the runtime environment.
 */
public class CBuiltinFunction extends CExpr {
    /**
     * Value of this expression; it has no code components and only holds the runtime environment
     * expression.
     */
    public class CBuiltinValue extends CValue {
        private final CG.Expr runtimeEnv;

        protected CBuiltinValue(CG.Expr runtimeEnv) {
            super(CBuiltinFunction.this.getLocation(), CBuiltinFunction.this.getType());
            this.runtimeEnv = runtimeEnv;
        }

        @Override
        public CG.Expr componentRef(int i) {
            // Every component index is rejected because the value exposes no component
            // expressions.
            throw new IllegalArgumentException("builtin value has no refs");
        }

        @Override
        protected String getStringRepImpl() {
            return CBuiltinFunction.this.getStringRep();
        }

        public CG.Expr getRuntimeEnv() {
            return runtimeEnv;
        }
    }
    private LocatedString key;

    protected CBuiltinFunction(LocatedString key, COpTable<String> functions) {
        // The key's text, with its location stripped, is passed to the type along with the
        // function table.
        super(key.getLocation(), new CBuiltinType(functions, Loc.unwrap(key)));
        this.key = key;
    }

    public LocatedString getKey() {
        return key;
    }

    @Override
    protected String getStringRepImpl() {
        return key.toString();
    }

    @Override
    public boolean isStaticallyEvaluatable() {
        return true;
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    public CBuiltinFunction copyWithDifferentChildren(List<AggregateExpr> children) {
        // Returns itself whatever list is given.
        return this;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        // Takes the runtime environment from the context at each evaluation.
        return new CBuiltinValue(genCtxt.getRuntimeEnv());
    }

}
