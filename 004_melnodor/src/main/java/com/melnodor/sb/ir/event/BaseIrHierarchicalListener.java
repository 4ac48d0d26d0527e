/*
 * Detaches an object's sub-listeners just before it is set and reattaches them just after.
 * Listeners then follow the object's new contents; subclasses decide what attaching and detaching
 * mean.
 */
package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.IrObj;

public abstract class BaseIrHierarchicalListener implements IrHierarchicalListener {
	@Override
	public void irPreSet(IrObj objectBeingSet, IrObj objectBeingSetTo) {
		removeSubListeners(objectBeingSet);
	}

	@Override
	public void irPostSet(IrObj objectBeingSet, IrObj objectBeingSetTo) {
		addSubListeners(objectBeingSet);
	}
}
