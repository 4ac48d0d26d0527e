/*
 * Represents a literal boolean constant. Code generation comes from CBoolValue with a Java
 * literal, and the string form is "true" or "false". Static evaluation returns the boxed value.
 * Equality requires the same class and the same value.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.google.common.primitives.Booleans;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;

/**
 * We get our initial codegen from CBoolValue. 
 */
public class CBoolLiteralValue extends CBoolValue 
{
 	public CBoolLiteralValue(Location loc, boolean value) 
 	{
	    super(loc, CG.literal(value));
	    this.value = value;
    }

    @Override
    public String getStringRepImpl() 
    {
        return Boolean.toString(value);
    }

    public boolean getValue()
    {
        return value;
    }
    
    @Override
    protected Object calculateCurrentValue(RuntimeEnv env)
    {
        return getValue();
    }

	@Override
	public boolean isLiteral()
	{
		return true;
	}
	
	@Override
    public boolean exprEquals(TypedExpr o)
    {
		if (o instanceof CBoolLiteralValue) {
	        CBoolLiteralValue that = (CBoolLiteralValue)o;
	        return super.exprEquals(o) && this.value == that.value;		
		}
		else
			return false;
    }

	@Override
    public int exprHashCode()
	{
        // The hash is computed once and cached. The separate flag is needed because a computed
        // hash of 0 cannot be told apart from the initial hashVal.
        if (computed)
            return hashVal;
        computed = true;
        return hashVal = super.exprHashCode() ^ Booleans.hashCode(value);
    }
    private int hashVal = 0;
    private boolean computed = false;

    private final boolean value;
}
