package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.util.LocatedItem;

/**
 * A shallow list listener is one that is only interested in modifications to
 * entries in a list and not in operations on the list itself (e.g., additions,
 * removes, moves, etc).
 */
public abstract class ShallowListListener extends BaseIrListListener<IrListener>
{
    /**
     * @exclude
     */
    @Override
    protected IrListener createIrListener()
    {
        return new BaseIrListener()
        {
            @Override
            public void irChanged(IrObj changed, LocatedItem newValue, LocatedItem oldValue)
            {
                // Only entry changes reach this listener; the list and both index-like arguments
                // are passed as null, so listMemberChanged must accept them.
                ShallowListListener.this.listMemberChanged(null, changed, null, newValue, oldValue);
            }
        };
    }
}
