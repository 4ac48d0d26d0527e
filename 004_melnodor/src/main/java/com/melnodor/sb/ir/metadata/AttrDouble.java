/*
 * Double-valued attribute. Non-empty text of module-parameter form is stored as a module
 * parameter; any other text is parsed as a double that carries the text's location. Empty text
 * leaves the attribute unchanged.
 */
package com.melnodor.sb.ir.metadata;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

public class AttrDouble extends Attr<Double>
{
	public AttrDouble(Desc<Double> desc, LocatedItem location)
	{
		super(desc, location);
	}

	public AttrDouble(Desc<Double> desc, Loc<Double> initialValue, LocatedItem location)
	{
		super(desc, initialValue, location);
	}

	/**
	* @exclude
	*/
	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
	{
		visitor.acceptAttrDouble(this);
	}

	@Override
    public int compareTo(IrObj rhs)
	{
		return compareTo((AttrDouble)rhs);
	}

	public int compareTo(AttrDouble rhs)
	{
		// Compares effective values, defaults included. A null from get on either side raises
		// NullPointerException.
		return get().compareTo(rhs.get());
	}

	@Override
	public void setFromString(LocatedString strValue)
	{
		final String unwrap = LocatedString.unwrap(strValue);
		if (!Util.isEmpty(unwrap))
		{
			// The module-parameter check comes before parsing. Text that is neither a parameter
			// nor a number makes Double.parseDouble throw NumberFormatException, which is not
			// caught here.
			if (Util.isModuleParameter(unwrap))
			{
				setModuleParam(unwrap);
			}
			else
			{
				set(Loc.wrap(Double.parseDouble(unwrap), strValue));
			}
		}
	}

}
