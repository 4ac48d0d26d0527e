/*
 * Defines the callbacks an IR object sends its listeners: value changes, children added or
 * removed, and notifications around a set.
 */
package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.util.LocatedItem;

public interface IrListener {

	/**
	 * A child element changed */
	public abstract void irChanged(IrObj changed, LocatedItem newValue, LocatedItem oldValue);

	/**
	 * parent is the object whose child list grew, and added is the new child.
	 */
	public abstract void irChildAdded(IrObj parent, IrObj added);

	public abstract void irChildRemoved(IrObj parent, IrObj removed);

	/**
	 * PreSet comes before the set and PostSet after it. Together they bracket replacing
	 * objectBeingSet's content with objectBeingSetTo.
	 */
	public abstract void irPreSet(IrObj objectBeingSet, IrObj objectBeingSetTo);

	public abstract void irPostSet(IrObj objectBeingSet, IrObj objectBeingSetTo);

}
