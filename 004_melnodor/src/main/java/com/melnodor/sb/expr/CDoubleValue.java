/*
 * Represents a literal double constant. The generated code is the Java literal, and the string
 * form is Double.toString of the value. Static evaluation returns the value boxed as a Double.
 * Equality compares the raw value with ==, and the hash is cached after its first computation.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.google.common.primitives.Doubles;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;

/**
 * A literal double value.
 */
public class CDoubleValue extends CSimpleValue
{
    public CDoubleValue(Location loc, double value)
    {
        super(loc, CType.DOUBLE, CG.literal(value));
        this.value = value;
        // The string form is set eagerly from the value. For example, 1.5 gives "1.5" and 1e10
        // gives "1.0E10".
        this.setStringRep(getStringRepImpl());
    }

    @Override
    protected String getStringRepImpl()
    {
        return Double.toString(value);
    }

    public double getValue()
    {
        return value;
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env)
    {
        return new Double(getValue());
    }

    @Override
    public boolean isLiteral()
    {
        return true;
    }

    @Override
    public boolean exprEquals(TypedExpr o)
    {
        if (o instanceof CDoubleValue)
        {
            CDoubleValue that = (CDoubleValue) o;
            return super.exprEquals(o) && this.value == that.value;
        }
        else
            return false;
    }

    @Override
    public int exprHashCode()
    {
        // The flag marks the cache as filled, so a hash that truly equals 0 is not recomputed on
        // every call.
        if (computed)
            return hashVal;
        computed = true;
        return hashVal = super.exprHashCode() ^ Doubles.hashCode(value);
    }

    private int hashVal = 0;
    private boolean computed = false;

    private final double value;
}
