/*
 * A listener that can spread itself onto the objects below a root and withdraw from them again.
 */
package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.IrObj;

public interface IrHierarchicalListener extends IrListener {

	public abstract void addSubListeners(final IrObj item);

	public abstract void removeSubListeners(final IrObj root);

}
