/*
 * Integer-valued attribute. Text is parsed as an int that carries the text's location, and text
 * that fails to parse is stored as a module parameter instead. Empty text leaves the attribute
 * unchanged.
 */
package com.melnodor.sb.ir.metadata;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

public class AttrInt extends Attr<Integer>
{
	public AttrInt(Desc<Integer> desc, LocatedItem location)
	{
		super(desc, location);
	}

	public AttrInt(Desc<Integer> desc, Loc<Integer> initialValue, LocatedItem location)
	{
		super(desc, initialValue, location);
	}

	/**
	* @exclude
	*/
	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
	{
		visitor.acceptAttrInt(this);
	}

	@Override
    public int compareTo(IrObj rhs)
	{
		return compareTo((AttrInt)rhs);
	}

	public int compareTo(AttrInt rhs)
	{
		// Both effective values must be non-null, or unboxing raises NullPointerException.
		return get().compareTo(rhs.get());
	}

	@Override
	public void setFromString(LocatedString strValue)
	{
		final String unwrap = LocatedString.unwrap(strValue);
		if (!Util.isEmpty(unwrap))
		{
			// Any unparsable text, such as "12.5" or "abc", becomes a module parameter. AttrDouble
			// instead checks for the parameter form before parsing.
			try
			{
				set(Loc.wrap(Integer.parseInt(unwrap), strValue));
			}
			catch (NumberFormatException e)
			{
				// Might be a module parameter
				setModuleParam(unwrap);
			}
		}
	}

}
