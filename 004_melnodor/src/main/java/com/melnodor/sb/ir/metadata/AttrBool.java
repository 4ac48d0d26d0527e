package com.melnodor.sb.ir.metadata;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

public class AttrBool extends Attr<Boolean>
{
	public AttrBool(Desc<Boolean> desc, LocatedItem location)
	{
		super(desc, location);
	}

	@Override
	public void setFromString(LocatedString strValue)
	{
		final String unwrap = LocatedString.unwrap(strValue);
		// Null or empty input leaves the current value unchanged.
		if (!Util.isEmpty(unwrap))
		{
			// Module parameter references are kept as such and never parsed.
			if (Util.isModuleParameter(unwrap))
			{
				setModuleParam(unwrap);
			}
			else
			{
				// Boolean.parseBoolean() will return false for "on",
				// "off", etc.  That's actually ok: if the given
				// boolean string is semantically false, then we end
				// up with false.
				set(Loc.wrap(Boolean.parseBoolean(unwrap), strValue));
			}
		}
	}

	/**
	* @exclude
	*/
	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
	{
		visitor.acceptAttrBool(this);
	}

	@Override
    public int compareTo(IrObj rhs)
	{
		return compareTo((AttrBool)rhs);
	}

	public int compareTo(AttrBool rhs)
	{
		// Boolean ordering puts false before true.
		return get().compareTo(rhs.get());
	}

}
