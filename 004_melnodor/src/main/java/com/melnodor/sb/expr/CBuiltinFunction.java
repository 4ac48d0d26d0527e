/*
 * Represents a reference to a builtin function by key. It has no children, and its type is a
 * CBuiltinType built from the op table and the unwrapped key string. The expression can be
 * evaluated statically. Calculating it does not produce component references; it yields a
 * CBuiltinValue that carries the generation context's runtime-environment expression for callers
 * to read through getRuntimeEnv.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.op.COpTable;
import com.melnodor.sb.expr.type.CBuiltinType;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

public class CBuiltinFunction extends CExpr 
{
    public class CBuiltinValue extends CValue
    {
        private final CG.Expr runtimeEnv;

        protected CBuiltinValue(CG.Expr runtimeEnv)
        {
            super(CBuiltinFunction.this.getLocation(), CBuiltinFunction.this.getType());
            this.runtimeEnv = runtimeEnv;
        }

        @Override
        public CG.Expr componentRef(int i)
        {
            // A builtin has no value components, so consumers must use getRuntimeEnv; any
            // componentRef call fails.
            throw new IllegalArgumentException("builtin value has no refs");
        }

        @Override
        protected String getStringRepImpl()
        {
            return CBuiltinFunction.this.getStringRep();
        }

        public CG.Expr getRuntimeEnv()
        {
            return runtimeEnv;
        }      
    }

    protected CBuiltinFunction(LocatedString key, COpTable<String> functions)
    {
        // The key must really be a Loc, or this cast throws ClassCastException.
        super(key.getLocation(), new CBuiltinType(functions, (String) Loc.unwrap((Loc) key)));
        this.key = key;
    }

    public LocatedString getKey()
    {
        return key;
    }

    @Override
    protected String getStringRepImpl()
    {
        return key.toString();
    }

    @Override
    public boolean isStaticallyEvaluatable()
    {
        return true;
    }

    @Override
    public boolean isPurelyFunctional()
    {
        return true;
    }

    @Override
    public CBuiltinFunction copyWithDifferentChildren(List<AggregateExpr> children)
    {
        // There are no children to replace, so the same instance serves as its own copy.
        return this;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt)
    {
        return new CBuiltinValue(genCtxt.getRuntimeEnv());
    }


    private LocatedString key;
}
