package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.HashSet;
import java.util.Set;

/**
 * Used for execution of OR keyword conditionals with multiple indexes
 * Similar to {@link UnionRuntimeCursor} except we need uniqueness across
 * the chain.
 */
public class OrRuntimeCursor extends UnionRuntimeCursor {

	/**
	 * This cursor has transient results if any of its child cursors does.
	 */
	public OrRuntimeCursor(RuntimeCursor[] cursors) {
		this.cursors = cursors;
		for (RuntimeCursor c : cursors) 
			if (c.hasTransientResults()) { 
					hasTransientResults = true; }
	}

	/** Rows already seen */
	public Set<DataClassBase> seen = new HashSet<DataClassBase>();

	@Override
	public boolean isDuplicate(DataClassBase candidate) {
		// HashSet.add returns false for a row equal to one already seen. The first occurrence is
		// kept and later equal rows are skipped.
		return !seen.add(candidate);
	}

	@Override
	public void reset() throws EvalException {
		super.reset();
		// Seen rows are forgotten so a reset cursor can return them again.
		seen.clear();
	}

	@Override
	public void clearCursor() throws EvalException {
		super.clearCursor();
		seen.clear();
	}
}
