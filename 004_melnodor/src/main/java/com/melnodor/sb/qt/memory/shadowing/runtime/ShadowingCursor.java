/*
 * Base for cursors over a shadowing index: a registered read transaction pins the snapshot they
 * iterate, and without one they fall back to the table's current write transaction.
 */
package com.melnodor.sb.qt.memory.shadowing.runtime;

import com.melnodor.sb.qt.memory.runtime.MemoryCursorBase;
import com.melnodor.sb.qt.runtime.ReadTransaction;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;

abstract class ShadowingCursor extends MemoryCursorBase<ShadowingIndex> {
	private ImmutableQueryTable shadow;
	
	public ShadowingCursor(RuntimeTableImpl table, ShadowingIndex index) {
		super(table, index);
	}

	public void register(ReadTransaction rtxn) {
		// The transaction must be an ImmutableQueryTable, or the cast fails.
		this.shadow = (ImmutableQueryTable) rtxn;
	}

	public void clearCursor() {
		shadow = null;
	}

	protected ImmutableQueryTable getShadow() {
		return shadow != null ? shadow : ((ShadowingRuntimeTable)table).currentWriteTransaction();
	}
}
