/*
 * Exposes a table index as a named top-level app item. Its description is the index's own string
 * form, and visitors receive it through visitNamedIndex.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.LocatedString;

public final class NamedIndexItem extends ItemImpl
{
    /**
     * The index this name refers to, set once at construction.
     */
    final TableIndex index;

    public NamedIndexItem(App ownerApp, TableIndex ind, LocatedString name) throws StreamBaseException
    {
        super(ownerApp, name);
        index = ind;
    }

    @Override
    public String describe()
    {
        return index.toString();
    }

    public TableIndex getIndex()
    {
        return index;
    }

    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext)
        throws E
    {
        visitor.visitNamedIndex(this, visitContext);
    }

    @Override
    public String describeType()
    {
        return "index";
    }
}
