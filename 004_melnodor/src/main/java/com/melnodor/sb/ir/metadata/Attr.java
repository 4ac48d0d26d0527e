/*
 * Base class for typed attribute values, each described by a Desc that supplies the name, default
 * and flags. An attribute holds an explicit located value, a module parameter string, or neither;
 * in the last case reads fall back to the descriptor default. Assigning through set(Loc) clears
 * any module parameter and fires a change event only when the value differs. setModuleParam nulls
 * the value without firing. Subclasses supply string parsing, visitor dispatch and comparison.
 */
package com.melnodor.sb.ir.metadata;

import antlr.collections.AST;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.Collections;
import java.util.List;

/**
 * Base class for all param types
 */
public abstract class Attr<T> extends BaseIr implements GuidSegmentProvider
{
	private Desc<T> desc;
	/**
	 * Null means the value was not explicitly set, and getLocated then substitutes the descriptor
	 * default wrapped with this object's location.
	 */
	private Loc<T> value;
	/**
	 * Non-null binds the attribute to a module parameter. set(Loc) resets it, and setModuleParam
	 * nulls value, so assigning one of the two discards the other.
	 */
	private String moduleParam;

	protected Attr(Desc<T> desc, LocatedItem location)
	{
		// Starts from the descriptor default, assigned through set like any other value.
		this(desc, Loc.wrap(desc.getDefaultValue(), location), location);
	}

	protected Attr(Desc<T> desc, Loc<T> initialValue, LocatedItem location)
	{
		super(location);
		setDesc(desc);
		set(initialValue);
	}

	@SuppressWarnings("unchecked")
    @Override
	public Attr<T> clone(LocatedItem location) throws CloneNotSupportedException
	{
		try
		{
			// Builds the copy reflectively from the runtime class, passing the descriptor and the
			// new location as constructor arguments. setImpl then copies the state.
			final Attr<T> ret = (Attr<T>)Util.newInstanceForClass(getClass(), new Object[]{getDesc(), location});
			ret.setImpl(this, location, DeepOrShallowCopy.DEEP);
			return ret;
		}
		catch (StreamBaseException e)
		{
			// we should never get here
			throw new CloneNotSupportedException(e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void setImpl(IrObj other, LocatedItem location, DeepOrShallowCopy deepOrShallow) throws CloneNotSupportedException
	{
		set((Attr<T>)other);
	}

	@Override
	protected void postSet(IrObj other)
	{
		firePostSet(other);
	}

	abstract public void setFromString(LocatedString strValue);

	/**
	 * Used to store the param in an XML file.
	 */
	public final String getSerializedString()
	{
		// A module parameter takes precedence, so the serialized text is the parameter reference
		// and not the value.
		if (isModuleParam()) return getModuleParam();
		return getValueAsSerializedString();
	}

	protected String getValueAsSerializedString()
	{
		// get() includes the default, so an unset attribute with a non-null default serializes
		// that default.
		if (get() != null)
		{
			return get().toString().trim();
		}
		else
		{
			return null;
		}
	}

	////////////////////////////////////////////////////////////////////////////////

	// GuidSegmentProvider methods

	/**
	 * Uses the ParamName as guid segment
	 */
	@Override
	public String getGuidSegment()
	{
		return getParamName();
	}

	////////////////////////////////////////////////////////////////////////////////

	@Override
	public Location getLocation()
	{
		// Prefers the location of the explicit value, such as where it was parsed, over the
		// object's own location.
		if (value == null)
		{
			return super.getLocation();
		}
		else
		{
			return value.getLocation();
		}
	}

	@Override
	public final List<? extends IrObj> getChildren()
	{
		return Collections.<IrObj>emptyList();
	}

	public boolean isEmpty()
	{
		// Empty only if getLocated returns null. Because getLocated substitutes the default for an
		// unset value, an unset attribute need not be empty.
		return (getLocated() == null);
	}

	@Override
	public String getParamName()
	{
		return getDesc().getName();
	}

	public String[] getAltNames()
	{
		return getDesc().getAltNames();
	}

	public Loc<T> getLocated()
	{
		return valueExplicitlySet() ? value : Loc.wrap(getDefaultValue(), this);
	}

	public T get()
	{
		return Loc.unwrap(getLocated());
	}

	/**
	 * Returns true iff the value of this parameter has been explicitly set.
	 */
	public boolean valueExplicitlySet()
	{
		// A module-parameter binding leaves value null, so this is false for such an attribute.
		return value != null;
	}

	public T getDefaultValue()
	{
		return getDesc().getDefaultValue();
	}

	public void set(Attr<T> other)
	{
		set(other.get());
		// The plain value is copied first, because set clears moduleParam. The other attribute's
		// parameter is then reapplied, which in turn nulls the copied value.
		if (other.isModuleParam())
		{
			setModuleParam(other.getModuleParam());
		}
	}

	// careful, this serves as the base class for set's below
	public final void set(Loc<T> value)
	{
		final LocatedItem old = this.value;
		this.value = value;
		moduleParam = null;
		// The fields are updated before the event fires. An equal value, or null over null, fires
		// nothing, yet moduleParam is still cleared.
		if (!Util.equals(old, value)) fireChanged(value, old);
	}

	public void set(AST ast)
	{
		// Routes the AST node through the subclass string parser, keeping the node's location.
		setFromString(LocUtil.wrap(ast));
	}

	public void set(T value)
	{
		set(Loc.wrap(value, this));
	}

	/**
	 * Unsets the value, so reads fall back to the default, and a change event fires if a value was
	 * present.
	 */
	public void clear()
	{
		set((Loc<T>)null);
	}

	////////////////////////////////////////////////////////////////////////////////

	public boolean isRequired()
	{
		return getDesc().isRequired();
	}

	public String toVerboseString()
	{
		final StringBuilder buf = new StringBuilder();
		buf.append(getParamName());
		buf.append("=");
		buf.append(getLocated());
		if (isRequired()) buf.append(" REQ");
		if (getDefaultValue() != null) buf.append(" DEFAULT=").append(getDefaultValue());
		return buf.toString();
	}

	@Override
	public String toString()
	{
		if (isEmpty())
		{
			return "<empty>";
		}
		else
		{
			return get().toString();
		}
	}

	////////////////////////////////////////////////////////////////////////////////

	public Desc<T> getDesc()
	{
		return desc;
	}

	public void setDesc(Desc<T> desc)
	{
		this.desc = desc;
	}

	public void setModuleParam(String moduleParam)
	{
		// Assigns the field directly, so unlike set no change event fires.
		value = null;
		this.moduleParam = moduleParam;
	}

	public String getModuleParam()
	{
		return moduleParam;
	}

	public boolean isModuleParam()
	{
		return (moduleParam != null);
	}

	@Override
	public final boolean equals(Object o)
	{
		if (this == o) return true;
		// Equality requires the same runtime class, the same parameter name and the same module
		// parameter. Two empty attributes are then equal; otherwise the effective values, defaults
		// included, are compared.
		if ((o == null) || (getClass() != o.getClass()))
		{
			return false;
		}
		final Attr<?> attrParam = (Attr<?>)o;
		if (!Util.equals(getParamName(), attrParam.getParamName()))
		{
			return false;
		}

		if (!Util.equals(getModuleParam(), attrParam.getModuleParam()))
		{
			return false;
		}

		if (isEmpty() && attrParam.isEmpty())
		{
			// if both empty we consider equal
			return true;
		}

		return Util.equals(get(), attrParam.get());
	}

}
