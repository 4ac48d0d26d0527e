/*
 * Provides empty handlers for child-added, child-removed and the two set notifications. Subclasses
 * implement only irChanged, which is left abstract.
 */
package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.IrObj;

public abstract class BaseIrListener implements IrListener {
    @Override
    public void irChildAdded(IrObj parent, IrObj added) { }

    @Override
    public void irChildRemoved(IrObj parent, IrObj removed) { }
    
	@Override
	public void irPreSet(IrObj objectBeingSet, IrObj objectBeingSetTo) {
	}

	@Override
	public void irPostSet(IrObj objectBeingSet, IrObj objectBeingSetTo) {
	}
}
