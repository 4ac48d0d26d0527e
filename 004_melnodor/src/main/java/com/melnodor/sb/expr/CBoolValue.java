package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.type.CBoolType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 * For implementing a definite boolean value
 * 
 */
public class CBoolValue extends AbstractCValues.CExpressionValue
{
    public CBoolValue(Location loc, CG.Expr expr)
    {
	    super(loc, CType.BOOL, expr);
    }

    /**
     * There is only 1 component of a bool, coerce into a 1 or 0
     */
    @Override
    public CG.Expr componentRef(int i)
    {
        // The index is ignored; the only component maps true to TRUE_EXPR and false to FALSE_EXPR.
        return new CG.Op.Ternary(getExpr(), CBoolType.TRUE_EXPR, CBoolType.FALSE_EXPR);
    }
}
