/*
 * Describes one component's layout: the name from NamedIrObj plus a box layout object that this
 * instance creates in its constructor and keeps. The box layout is reported as a child, so
 * traversals reach it.
 */
package com.melnodor.sb.ir.layout;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.parameters.BoxLayoutIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

@ElementDescriptor(name = "component")
public class ComponentLayoutIr extends NamedIrObj
{
	private final BoxLayoutIr boxLayout;

	public ComponentLayoutIr(LocatedItem location)
	{
		super(location);
		boxLayout = new BoxLayoutIr(location);

	}

	public ComponentLayoutIr(LocatedString name, BoxLayoutIr boxLayout)
	{
		// The argument serves as the location of the newly created box layout. The field then
		// stays that new object, and the argument is only handed to its set method.
		this(boxLayout);
		name().set((Loc) name);
		this.boxLayout.set(boxLayout);
	}

	@Override
	public List<? extends IrObj> getChildren()
	{
		// Appends the box layout to the inherited children.
		return childrenWithSuper(super.getChildren(), boxLayout);
	}

	@Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
	{
		visitor.acceptComponentLayout(this);
	}

	public BoxLayoutIr boxLayout()
	{
		return boxLayout;
	}

	/**
	* Returns true if the BoxLayoutIr has bounds
	*/
	public boolean hasBounds()
	{
		return boxLayout().hasBounds();
	}

}
