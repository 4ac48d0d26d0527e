/*
 * Holds an application layout as a named list of component layouts and dispatches to the visitor's
 * application-layout method. Adding a component replaces any entry with the same name, and a
 * component whose box layout has no bounds is not stored.
 */
package com.melnodor.sb.ir.layout;

import com.melnodor.sb.ir.NamedListIr;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

@ElementDescriptor(name="application-layout")
public class AppLayoutIr extends NamedListIr<ComponentLayoutIr>
{
	private final static ListDesc<ComponentLayoutIr> COMPONENTS = ListDesc.create(ComponentLayoutIr.class);

	public AppLayoutIr(LocatedItem location)
	{
		super(COMPONENTS, location);
	}

	@Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptAppLayout(this);
    }

	/**
	 * Returns this object itself, so additions made through it still follow the rules in doAdd.
	 */
	public NamedListIr<ComponentLayoutIr> components()
	{
		return this;
	}

	@Override
    protected void doAdd(int index, ComponentLayoutIr item)
	{
		// An existing entry with the same name is removed first. Removing an entry in front of the
		// target position shifts that position down by one: with the old entry at 1 and an insert
		// at 3, the insert lands at 2.
		if (contains(item.getName()))
		{
			int removedIndex = indexOf(getByName(item.getName()));
			remove(item.getName());
			// Make sure the argument index is correct after calling remove: only an entry before
			// it moves it
			if (removedIndex < index) index--;
		}
		// Without bounds the item is not added at all, but a same-named entry was still removed
		// above.
		if (item.hasBounds())
		{
			super.doAdd(index, item);
		}
	}

}
