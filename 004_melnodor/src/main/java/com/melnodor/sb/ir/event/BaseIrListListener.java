/*
 * Listens on a list IR object and forwards list-level events to overridable hooks. Each list
 * member gets one shared element listener, made once by createIrListener. Members added later gain
 * it and removed members lose it before the hook runs. Any change reported on the list itself is
 * treated as a reorder. Every event method casts its object to ListIrObjs, so this listener must
 * only be attached to lists.
 */
package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.util.LocatedItem;

public abstract class BaseIrListListener<ListElementListenerType extends IrListener> extends
		BaseIrHierarchicalListener {
	private final ListElementListenerType listElementListener;

	/**
	 * createIrListener runs during this constructor, before subclass field initialisers, so an
	 * override must not rely on subclass fields.
	 */
	protected BaseIrListListener() {
		listElementListener = createIrListener();
	}
	
	protected abstract ListElementListenerType createIrListener();

	public ListElementListenerType getListElementListener() {
		return listElementListener;
	}
	
	/**
	 * 
	 * @param list
	 * @param member Member of the list which changed
	 * @param offspringOfMember offspring of member that changed
	 * @param offspringNewValue offspring's new value
	 * @param offspringOldValue offspring's old value
	 */
	public void listMemberChanged(ListIrObjs<?> list, IrObj member, IrObj offspringOfMember,
			LocatedItem offspringNewValue, LocatedItem offspringOldValue) {
	}

	/**
	 * Called after the added member has already received the element listener.
	 */
	public void listMemberAdded(ListIrObjs<?> list, IrObj member) {
		
	}

	public void listMemberRemoved(ListIrObjs<?> list, IrObj member) {
	}

	public void listReordered(ListIrObjs<?> list) {
	}

	/**
	 * The element listener is detached before the hook runs, so the hook never sees further events
	 * from the removed member.
	 */
	@Override
	public final void irChildRemoved(IrObj parent, IrObj removed) {
		removeChildListener(removed);
		listMemberRemoved((ListIrObjs<?>) parent, removed);
	}

	@Override
	public final void irChildAdded(IrObj parent, IrObj added) {
		addChildListener((ListIrObjs<?>) parent, added);
		listMemberAdded((ListIrObjs<?>) parent, added);
	}

	/**
	 * A change event on the list object itself is reported only as a reorder; the values are
	 * discarded.
	 */
	@Override
	public final void irChanged(IrObj changed, LocatedItem newValue, LocatedItem oldValue) {
		listReordered((ListIrObjs<?>) changed);
	}

	/**
	 * Attaches the element listener to every current member, as happens on the first attach to a
	 * list.
	 */
	@Override
	public void addSubListeners(IrObj root) {
		ListIrObjs<?> list = (ListIrObjs<?>) root;
		for (IrObj child : list) {
			addChildListener(list, child);
		}
	}

	protected void addChildListener(ListIrObjs<?> root, IrObj child) {
		child.addListener(listElementListener);
	}


	@Override
	public void removeSubListeners(IrObj root) {
		ListIrObjs<?> list = (ListIrObjs<?>) root;
		for (IrObj child : list) {
			removeChildListener(child);
		}
	}

	protected void removeChildListener(IrObj child) {
		child.removeListener(listElementListener);
	}

	/**
	 * Overriding these as empty switches off the base detach and reattach around a set, so members
	 * keep their element listener through it.
	 */
	@Override
	public void irPreSet(IrObj objectBeingSet, IrObj objectBeingSetTo) {
	}

	@Override
	public void irPostSet(IrObj objectBeingSet, IrObj objectBeingSetTo) {
	}
}
