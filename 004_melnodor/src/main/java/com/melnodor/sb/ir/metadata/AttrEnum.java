/*
 * Enum-valued attribute that looks up text in the descriptor's enum class after upper-casing it,
 * and keeps the raw text last given. Serialization prefers the constant's first alternate name and
 * otherwise uses its lower-case name. Comparison orders null before any value.
 */
package com.melnodor.sb.ir.metadata;

import com.melnodor.sb.internal.AltNamedEnum;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

@SuppressWarnings("unchecked")
public class AttrEnum<T extends Enum> extends Attr<T>
{
	private LocatedString strValue;

	public AttrEnum(EnumDesc<T> desc, LocatedItem location)
	{
		// Only a required descriptor starts with the default as an explicit value. An optional one
		// starts unset, and reads still fall back to the default.
		this(desc,
			 desc.isRequired() ? Loc.wrap(desc.getDefaultValue(), location) : null,
			 location);
	}

	public AttrEnum(EnumDesc<T> desc, Loc<T> initialValue, LocatedItem location)
	{
		super(desc, initialValue, location);
	}

	@Override
	public <Ex extends Exception> void visit(IrVisitor<Ex> visitor) throws Ex
	{
		visitor.acceptAttrEnum(this);
	}

	@Override
	public void setFromString(LocatedString strValue)
	{
		// The raw text is kept even when it is empty or names a module parameter, so getStrValue
		// always returns the last input.
		this.strValue = strValue;
		if (!Util.isEmpty(strValue))
		{
			if (Util.isModuleParameter(strValue.toString()))
			{
				setModuleParam(strValue.toString());
			}
			else
			{
				set(Util.extractEnumLoc(getEnumClass(), strValue.toUpperCase(), null));
			}
		}
		else
		{
			set(Loc.wrap(getDefaultValue(), this));
		}
	}

	/**
	 * Return the string value to store in an XML file
	 */
	@Override
	public String getValueAsSerializedString()
	{
		final T enumValue = get();
		if (enumValue != null)
		{
			if (enumValue instanceof AltNamedEnum)
			{
				final AltNamedEnum altNamedEnum = (AltNamedEnum)enumValue;
				// For example, a constant whose alternate names list is non-empty serializes as
				// the first entry in that list.
				if (altNamedEnum.altNames().size() > 0)
				{
					return altNamedEnum.altNames().get(0);
				}
			}
			return enumValue.toString().toLowerCase(java.util.Locale.ROOT);
		}
		else
		{
			return null;
		}
	}

	@Override
	public EnumDesc<T> getDesc()
	{
	    return (EnumDesc<T>)super.getDesc();
	}

	@Override
    public int compareTo(IrObj rhs)
	{
		return compareTo((AttrEnum<T>)rhs);
	}

	public int compareTo(AttrEnum<T> rhs)
	{
		// The identity test also covers both sides being null, which then count as equal.
		if (get() == rhs.get())
		{
			return 0;
		}
		else if (get() == null)
		{
			return -1;
		}
		else if (rhs.get() == null)
		{
			return 1;
		}
		else
		{
			return get().compareTo(rhs.get());
		}
	}

	public LocatedString getStrValue()
	{
		return strValue;
	}

	public Class<T> getEnumClass()
	{
		return getDesc().getEnumClass();
	}


}
