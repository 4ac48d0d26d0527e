/*
 * Represents a literal blob. Generated code embeds it as a literal made from the bytes' asString
 * form, while static evaluation returns the ByteArrayView itself. Equality and hashing combine the
 * superclass result with the byte view, so two literals match only if both agree.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

public class CBlobLiteralValue extends CSimpleValue
{
    CBlobLiteralValue(Location loc, CType type, ByteArrayView expr)
	{
		super(loc, type, CG.literal(expr.asString()));
		this.expr = expr;
	}

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env)
    {
        return expr;
    }

	@Override
	public boolean isLiteral()
	{
		return true;
	}
	
	@Override
    public boolean exprEquals(TypedExpr o)
    {
		if (o instanceof CBlobLiteralValue) {
			CBlobLiteralValue that = (CBlobLiteralValue)o;
			return super.exprEquals(o) && Util.equals(this.expr, that.expr);
		} else
			return false;
    }

	@Override
    public int exprHashCode()
    {
        return super.exprHashCode() ^ expr.hashCode();
    }

	private final ByteArrayView expr;
}
