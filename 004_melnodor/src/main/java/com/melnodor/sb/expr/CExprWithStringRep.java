/*
 * Wraps one child expression and fixes its string representation to the given text, while name and
 * target are taken from the child. copyWithDifferentChildren uses the new child's own
 * representation as the text.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;

import java.util.List;

public class CExprWithStringRep extends WrappedCExpr
{
    protected CExprWithStringRep(AggregateExpr child, LocatedString stringRep)
    {
        super(stringRep, child);
        setStringRep(stringRep.getString());
    }
    
    protected String getStringRepImpl()
    {
        // With exotic identifier handling on, the child's representation is returned; otherwise
        // calling this throws.
        if (ExprUtil.isHandleExoticIdentifiers())
            return getChildrenArray()[0].getStringRep();
        else
          throw new RuntimeException("this method should never be reached because the stringRep is set in the constructor");
    }

    public LocatedString getName()
    {
        return getOnlyChild().getName();
    }
    
    public AsTarget getTarget()
    {
        return getOnlyChild().getTarget();
    }
    
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
        throws ExprException
    {
        AggregateExpr child = children.get(0);
    
        // The copy is placed at this wrapper's location rather than at the child's.
        return new CExprWithStringRep(child, 
            LocatedString.wrap(child.getStringRep(), getLocation()));
    }
}
