/*
 * String attribute that keeps module parameters inline. It counts as a module parameter whenever
 * its string has that form, and setModuleParam simply stores the string. Parsed text is trimmed
 * and, for identifier descriptors, normalized.
 */
package com.melnodor.sb.ir.metadata;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

public class AttrString extends Attr<String>
{
	public AttrString(Desc<String> desc, LocatedItem location)
	{
		super(desc, location);
	}

	/**
	* @exclude
	*/
	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
	{
		visitor.acceptAttrString(this);
	}

	@Override
	public boolean isEmpty()
	{
		return Util.isEmpty(getLocated());
	}

	@Override
	public void set(String value)
	{
		// Uses the current location, which after an explicit value is that value's location,
		// instead of the object's own location.
		super.set((Loc)LocatedString.wrap(value, getLocation()));
	}

	public void setWithEmptyCheck(String value)
	{
		// Empty input unsets the attribute, so reads fall back to the default instead of returning
		// an empty string.
		if (Util.isEmpty(value))
		{
			clear();
		}
		else
		{
			set(value);
		}
	}

	@Override
	public LocatedString getLocated()
	{
		return (LocatedString)(Object)super.getLocated();
	}

	@Override
	public void setFromString(LocatedString strValue)
	{
		// Null input reaches set as null and clears the value. Otherwise "  abc  " becomes "abc"
		// and keeps the original location.
		if (strValue != null)
		{
			strValue = LocatedString.wrap(strValue.getString().trim(), strValue);
			if (getDesc().isIdentifier())
			{
				strValue = Util.normalizeIdentifier(strValue);
			}
		}
		set((Loc)strValue);
	}

	@Override
    public int compareTo(IrObj rhs)
	{
		return compareTo((AttrString)rhs);
	}

	public int compareTo(AttrString rhs)
	{
		return Util.compare(get(), rhs.get());
	}

	/**
	 * Returns true if this value of this string is a module parameter.
	 */
	@Override
	public boolean isModuleParam()
	{
		// The isEmpty test comes first, so the module-parameter check is skipped for an empty
		// value.
		return !isEmpty() && Util.isModuleParameter(get());
	}

	@Override
	public String getModuleParam()
	{
		return isModuleParam() ? get() : null;
	}

	@Override
	public void setModuleParam(String moduleParam)
	{
		set(moduleParam);
	}
}
