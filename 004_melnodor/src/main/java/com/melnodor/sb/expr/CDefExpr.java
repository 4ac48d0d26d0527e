package com.melnodor.sb.expr;

import com.melnodor.sb.util.Location;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * This is the CExpr that is used to preserve local definitions over statements.
 * For example "@define(a = 2) a = a + a;" will have a CDefExpr with two children,
 * the original, and the forced assignment of a = a + a that we can then turn into
 * @define(a=4).
 */
public class CDefExpr extends CExpr
{

    public CDefExpr(Location loc, List<AggregateExpr> kids, Set<String> varNames)
    {
        // The type is that of the last child, so kids must not be empty or get throws.
        super(loc, kids.get(kids.size() - 1).getType(), kids.toArray(new AggregateExpr[kids.size()]));
        this.localVarNames = varNames;
    }

    public boolean isLocallyDefined()
    {
        return true;
    }
    
    @Override
    protected CValue calculateImpl(GenerationContext genCtxt)
    {
        CValue ret = null;
        // Every child is generated in order so earlier definitions exist for later ones; the last
        // value wins.
        for (AggregateExpr kid : getChildrenArray())
            ret = kid.calculate(genCtxt);
        return ret; // the value of the last child is the value of the whole expression
    }

    @Override
    protected String getStringRepImpl()
    {
        StringBuilder b = new StringBuilder();
        b.append("@define(");
        for (AggregateExpr kid : getChildrenArray())
            b.append(kid).append(',');
        // Drops the trailing comma: children x and y give "@define(x,y)".
        b.deleteCharAt(b.length() - 1);
        b.append(')');
        return b.toString();
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
            throws ExprException
    {
        return new CDefExpr(getLocation(), children, localVarNames);
    }
    
    @Override
    public <T extends AggregateExpr> List<T> subExprsOfType(Class<T> typ)
    {
        // Column lookups never look inside a local definition block.
        return Collections.emptyList(); // if you use a column you clearly didn't mean to refer to me.
    }

    public Set<String> getLocalVars()
    {
        return localVarNames;
    }

    @Override
    public boolean isPurelyFunctional()
    {
        // The block is purely functional only if every child is; one impure child makes the whole
        // block impure.
        for (AggregateExpr kid : getChildrenArray())
            if (!kid.isPurelyFunctional())
                return false;
        return true;
    }

    private final Set<String> localVarNames;

}
