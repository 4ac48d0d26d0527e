/*
 * Reports changes anywhere inside a list's members as list-member changes. Its element listener is
 * a tree listener that records each member's list and each descendant's parent. A change event
 * from any depth can then be walked back to the list and the member that contains it.
 */
package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Util;

import java.util.List;

public abstract class IrListListener extends BaseIrListListener<IrTreeListener> {

	@Override
	protected IrTreeListener createIrListener() {
		return new IrTreeListener() {
			
	        @Override
			public void irChanged(IrObj child, LocatedItem childNewValue, LocatedItem childOldValue) {
		       	// The path runs from the changed object up to the list. For list L, member M and
		       	// attribute A of M, it is [A, M, L], giving list L, member M and offspring A. If M
		       	// itself changes, the path is [M, L] and member and offspring are both M. The path
		       	// needs at least two entries, so the changed object must map up to the list.
		       	List<IrObj> path = getPath(child);
		       	IrListListener.this.listMemberChanged((ListIrObjs<?>) Util.last(path),
		       			path.get(path.size() - 2), path.get(0), childNewValue, childOldValue);
			}
		};
	}

	@Override
	protected void addChildListener(ListIrObjs<?> root, IrObj child) {
		// The member is mapped to the list before the listener is attached. Paths from the member
		// and its offspring then end at the list.
		getListElementListener().mapChildToParent(child, root);
		super.addChildListener(root, child);
	}

	@Override
	protected void removeChildListener(IrObj child) {
		getListElementListener().unmapChild(child);
		super.removeChildListener(child);
	}
}
