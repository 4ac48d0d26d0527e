package com.melnodor.sb.qt.memory.shadowing.runtime;

import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;
import com.melnodor.sb.qt.runtime.SynchronizedMaterializationManager;
import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;

/**
 * A threadsafe implementation of MaterializationManager that treats the case
 * where the same OS thread has both an index cursor and full-copy read cursor
 * that are evaluated simultaneously, in particular nested loop joins of a
 * table with itself. We require synchronous semantics in this case.
 * This is done by materializting the modify (index) cursor, then handing off
 * the read cursor for a full materialization.
 */
public class ShadowMaterializationManager extends SynchronizedMaterializationManager {
	public ShadowMaterializationManager(RuntimeTableImpl table) {
		super(table);
	}

	@Override
	public void registerReadCursor(RuntimeCursor rc) throws EvalException {
		Msg.debug2("Notified of read {0}", rc);
		RuntimeCursor cursor = getWriteCursor();

		// If there's no write cursor, or it's on a different deadlock node then
		// we don't need to do anything. When the write cursor goes to modify,
		// it'll see the read cursor that was just started, which will have
		// created a table copy.
		if (cursor == null || cursor.getDeadlockNode() != DeadlockNode.getCurrentNode()) {
			Msg.debug2("Different threads, letting read on table {0} cursor {1} go ahead", this, rc);
			return;
		}
		
		// The code above tried to avoid locking. Now we do the same thing, only
		// inside a lock.
		synchronized (lock) {
			// Read the write cursor again under the lock, because it may have been unregistered
			// since the unlocked check.
			cursor = getWriteCursor();

			if (cursor != null && cursor.getDeadlockNode() == DeadlockNode.getCurrentNode()) {
				Msg.debug2("Same thread, need synchronous semantics. Materializing {0} for {1}", cursor, rc);
				// Materialize the write cursor before unregistering it, so the read cursor on the
				// same node starts after the write work is done; afterwards no write cursor may
				// remain.
				cursor.materialize();
				table.unregisterModifyCursor(cursor);
				assert (getWriteCursor() == null);
			}
		}
	}

	@Override
	public void unregisterReadCursor(RuntimeCursor rc) throws EvalException {
		// Release only clears the cursor; it needs no lock and no write-cursor bookkeeping.
		rc.clearCursor();
	}

}
