/*
 * Extends a tree listener with a map from each watched object to its parent. Subclasses can then
 * turn an event from deep in the tree into a path back to the top. The map is filled whenever the
 * listener attaches to a child or sub-object, and emptied as it detaches. The lookups below
 * therefore reflect only objects this listener currently watches.
 */
package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.util.LocatedItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class IrTreeListener extends BaseIrTreeListener {
	/**
	 * Keys are children and values their parents. An object with no entry is treated as a top.
	 */
	private final Map<IrObj, IrObj> offspringToParents = new HashMap<IrObj, IrObj>();

	/**
	 * A child element changed */
	@Override
	public abstract void irChanged(IrObj child, LocatedItem newValue, LocatedItem oldValue);
	
	/**
	 * The result starts with child and ends with the topmost mapped ancestor. An unmapped child
	 * gives a single-element list. For example, with A under M under L, getPath(A) is [A, M, L].
	 */
	public final List<IrObj> getPath(IrObj child) {
		List<IrObj> ret = new ArrayList<IrObj>();
		do {
			ret.add(child);
			child = getParent(child);
		} while (child != null);
		return ret;
	}

	/**
	 * Returns child itself when it has no recorded parent.
	 */
	public final IrObj getRoot(IrObj child) {
		IrObj parent = getParent(child);
		while (parent != null) {
			child = parent;
			parent = getParent(child);
		}
		return child;
	}
	
	/**
	 * The search starts at the parent, never at child itself, and climbs until an ancestor of the
	 * class is found. It returns null when none is found, since casting null succeeds.
	 */
	public final <T extends IrObj> T getParent(IrObj child, Class<T> parentClass) {
		do {
			child = getParent(child);
		} while (child != null && !parentClass.isInstance(child));
		return parentClass.cast(child);
	}
	
	public final IrObj getParent(IrObj child) {
		return offspringToParents.get(child);
	}

    @Override
	public final void irChildAdded(IrObj parent, IrObj added) {
		// The mapping is recorded before super registers the listener on the added object and its
		// descendants.
		offspringToParents.put(added, parent);
		super.irChildAdded(parent, added);
	}

    @Override
	public final void irChildRemoved(IrObj parent, IrObj removed) {
		offspringToParents.remove(removed);
		super.irChildRemoved(parent, removed);
	}

	/**
	 * The parent from the visitor is the nearest visited ancestor. Every object beneath the added
	 * child is thereby mapped as it is registered.
	 */
	@Override
	protected final void addSubListener(IrObj irObj, IrObj parent) {
		super.addSubListener(irObj, parent);
		mapChildToParent(irObj, parent);
	}

	protected final void mapChildToParent(IrObj child, IrObj parent) {
		offspringToParents.put(child, parent);
	}

	
	@Override
	protected final void removeSubListener(IrObj irObj) {
		super.removeSubListener(irObj);
		unmapChild(irObj);
	}

	/**
	 * Drops only this object's entry. Its descendants are unmapped by their own removeSubListener
	 * calls during the removal visit.
	 */
	protected final void unmapChild(IrObj irObj) {
		offspringToParents.remove(irObj);
	}

}
