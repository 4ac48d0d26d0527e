/*
 * Spreads this listener over a whole IR subtree. A child added to a watched object gets the
 * listener, and so does each object beneath it; a removed child loses it likewise. addSubListener
 * and removeSubListener are the hooks each visited object passes through, and the parent argument
 * carries the nearest enclosing visited object.
 */
package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.visitor.BaseVisitorIr;

public abstract class BaseIrTreeListener extends BaseIrHierarchicalListener {

	@Override
	public void irChildAdded(IrObj parent, IrObj added) {
		// The added object is registered directly, because addSubListeners skips its root; the
		// visit then covers everything below it.
		added.doAddListener(this);
		addSubListeners(added);
	}

	@Override
	public void irChildRemoved(IrObj parent, IrObj removed) {
		removed.doRemoveListener(this);
		removeSubListeners(removed);
	}

	 @Override
	public void addSubListeners(final IrObj item) {
		item.visit(new BaseVisitorIr<RuntimeException>() {
			private IrObj parent;

			@Override
			public void acceptBase(BaseIr irObj) {
				// The root itself is skipped; only its descendants are registered, each with the
				// object being visited around it.
				if (irObj != item) {
					BaseIrTreeListener.this.addSubListener(irObj, parent);
				}
				// parent is set for the duration of super.acceptBase and restored afterwards.
				// Objects reached while visiting irObj see irObj as parent, and later siblings see
				// the original parent again. For root R with child C and grandchild G, C is paired
				// with R and G with C.
				IrObj oldParent = parent;
				parent = irObj;
				super.acceptBase(irObj);
				parent = oldParent;
			};
		});
	}
	
	@Override
	public void removeSubListeners(final IrObj root) {
		// A null root is ignored, which lets irPreSet pass an object being set that may not yet
		// exist.
		if (root != null) {
			root.visit(new BaseVisitorIr<RuntimeException>() {
				@Override
				public void acceptBase(BaseIr irObj) {
					if (irObj != root) {
						BaseIrTreeListener.this.removeSubListener(irObj);
					}
					super.acceptBase(irObj);
				}
			});
		}
	}
	
	/**
	 * The parent is unused here; IrTreeListener overrides this to record it.
	 */
	protected void addSubListener(IrObj irObj, IrObj parent) {
		irObj.doAddListener(this);
	}
	
	
	protected void removeSubListener(IrObj irObj) {
		irObj.doRemoveListener(this);
	}

}
