/*
 * IR node for a named-value map whose key prefix is the name plus "-name" and whose value prefix
 * is the name itself, dispatching visitors to acceptNamedValueExprArray.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

/** Named-value-array where the name can be any expression. */
public class NamedValueExprArrayIr extends NamedValueMapIr
{
    public NamedValueExprArrayIr(String name, LocatedItem loc)
    {
        super(name, name + "-name", name, loc);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptNamedValueExprArray(this);
    }
}
