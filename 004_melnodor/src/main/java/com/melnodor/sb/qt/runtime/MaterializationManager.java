package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;

/** For delta stream semantics with cursors. This class receives notice about
 * new read cursors and modify cursors and identifies when the read cursors must be
 * materialized. There is only one modify cursor permitted at once.
 */
public abstract class MaterializationManager {

	protected final RuntimeTableImpl<?> table;

	// the readCursors form a doubly-linked list through the cursors' readCursorNext
	// and readCursorPrev fields.
	protected volatile boolean isValid;
	/**
	 * Head of the list. New cursors are pushed at the front, so the head's readCursorPrev is
	 * always null.
	 */
	private RuntimeCursor readCursors = null;
	private volatile RuntimeCursor writeCursor = null;

	public MaterializationManager(RuntimeTableImpl<?> table) {
		this.table = table;
		this.isValid = true;
	}

	/** 
	 * @return true if this manager is valid.
	 */
	public boolean isValid() { return this.isValid; }

	public void shutdown() {
		this.isValid = false;
	}

	/**
	 * The cursor must not already be in the list; nothing here checks for that.
	 */
	private final void addReadCursor(RuntimeCursor rc) {
		if (readCursors == null) {
			readCursors = rc;
			rc.readCursorNext = null;
			rc.readCursorPrev = null;
		}
		else {
			assert(readCursors.readCursorPrev == null);
			readCursors.readCursorPrev = rc;
			rc.readCursorPrev = null;
			rc.readCursorNext = readCursors;
			readCursors = rc;
		}
		
	}

	/**
	 * Returns false if rc is not in the list, which is the case once materialization has removed
	 * it.
	 */
	private final boolean removeReadCursor(RuntimeCursor rc) {
		if (rc.readCursorPrev == null) {
			if (readCursors != rc) {
				return false;
			}
			readCursors = rc.readCursorNext;
			if (readCursors != null) {
				assert(readCursors.readCursorPrev == rc);
				readCursors.readCursorPrev = null;
			}
		}
		else {
			RuntimeCursor prev = rc.readCursorPrev;
			assert(prev.readCursorNext == rc);
			RuntimeCursor next = rc.readCursorNext;
			if (next != null) {
				assert(next.readCursorPrev == rc);
				next.readCursorPrev = prev;
			}
			prev.readCursorNext = next;
		}
		rc.readCursorNext = null;
		rc.readCursorPrev = null;

		return true;
	}
	
	/**
	 * Registers a new read cursor. Any pending modify cursor is materialized first.
	 * @param rc The new read cursor
	 * @throws EvalException if materialization fails
	 */
	public void registerReadCursor(RuntimeCursor rc) throws EvalException {
		if (!isValid || !cursorMatches(rc)) {
			throw new RuntimeTable.InvalidTableException(table.getPath());		
		}
		
		//Wait for all modify cursors to be materialized.
		doNotifyRead();

		// Read cursors and a modify cursor are never registered at the same time.
		assert(writeCursor == null);
		addReadCursor(rc);
	}
	
	/** True if the cursor has no concrete table or reads from this manager's table */
	private boolean cursorMatches(RuntimeCursor rc) {
		RuntimeTable t = rc.getConcreteRuntimeTable();
		return t == null || t == this.table;
	}

	/** RuntimeCursors must tell this manager when they are cleared.
	 * @param rc
	 * @throws EvalException 
	 */
	public void unregisterReadCursor(RuntimeCursor rc) throws EvalException {
		// The cursor is cleared first. Unlinking a cursor that is already gone does nothing.
		rc.clearCursor();
		removeReadCursor(rc);
	}

	/**
	 * Registers the modify cursor. All pending read cursors and any previous
	 * modify cursor are materialized first.
	 */
	public void registerModifyCursor(RuntimeCursor rc) throws EvalException {
		if (!isValid || !cursorMatches(rc)) {
			throw new RuntimeTable.InvalidTableException(table.getPath());		
		}

		if (Msg.debug2()) { Msg.debug2("Registering modify cursor {0}", rc); }
		doNotifyModify();
		
		assert(readCursors == null);
		assert(writeCursor == null);
		writeCursor = rc;
	}
	
	public void unregisterModifyCursor(RuntimeCursor rc) throws EvalException {
		rc.clearCursor();
		// writeCursor may already be null because a read registration materialized it.
		if (writeCursor == rc) {
			Msg.debug2("Unregistered modify cursor {0}", rc);
			assert(readCursors == null);
			writeCursor = null;
		}
		else {
			Msg.debug2("Modify cursor {0} was not set, " +
					"presumably materialized", rc);
		}
	}
	
	/**
	 * Materializes the pending modify cursor, if any, retrying until it has been materialized.
	 */
	private void doNotifyRead() throws EvalException {
		// Repeats while materializeOrBlock returns false, relying on each block to let the cursor
		// progress.
		while (writeCursor != null) {
			Msg.debug2("Notified of read. Materializing {0}", writeCursor);
			boolean materialized = materializeOrBlock(writeCursor);
			if (materialized) { 
				writeCursor = null;
				notifyWaitersOfMaterialization();
			}
		}
	}

	/**
	 * Materializes the pending modify cursor and all read cursors, retrying until
	 * none are left.
	 */
	private void doNotifyModify() throws EvalException {
		checkModuleLockSynchronized();
		// A blocked read cursor ends the inner loop, so the whole list is rescanned from the head
		// until both sets are empty.
		while (readCursors != null || writeCursor != null) {
			doNotifyRead();

			checkUpstreamMaterialization();
			
			//materialize the read cursors
			RuntimeCursor rc = readCursors;
			while (rc != null) {
				Msg.debug2("Notified of modify. Materializing {0}", rc);
				if (!materializeOrBlock(rc)) {
					//instead we blocked
					//try again
					Msg.debug2("We did not materialize {0} we blocked instead. Try again.", rc);
					break; 
				}
				
				//was materialized
				Msg.debug2("We materialized {0}", rc);
				// next is read before removeReadCursor, because removal nulls the cursor's links.
				RuntimeCursor next = rc.readCursorNext;
				removeReadCursor(rc);
				rc = next;
				notifyWaitersOfMaterialization();
			}
		}
	}
	
	/**
	 * @return The registered modify cursor, or null.
	 */
	protected RuntimeCursor getWriteCursor() {
		return writeCursor;
	}

	protected abstract void checkModuleLockSynchronized();

	protected abstract void checkUpstreamMaterialization();

	/**
	 * Materializes and removes all read cursors that belong to the given deadlock node.
	 */
	protected final void materializeCursorsForDeadlockNode(DeadlockNode dn2Materialize) {
		RuntimeCursor rc = readCursors;
		while (rc != null) {
			if (rc.getDeadlockNode() == dn2Materialize) {
				rc.materialize();
				// materialize() here cannot block, so every matching cursor is removed in one
				// pass.
				RuntimeCursor next = rc.readCursorNext;
				removeReadCursor(rc);
				rc = next;
				notifyWaitersOfMaterialization();
			} else {
				rc = rc.readCursorNext;
			}
		}
	}
	
	/**
	 * Materializes the given cursor or blocks.
	 *
	 * @param rc the cursor to materialize
	 * @return true if the cursor was materialized, false if we blocked instead
	 * @throws EvalException
	 */
	protected abstract boolean materializeOrBlock(RuntimeCursor rc) throws EvalException;

	/**
	 * No-op hook. Called once per cursor that is materialized and removed.
	 */
	protected void notifyWaitersOfMaterialization() {
	}

	
	@Override
    public String toString() {
		StringBuffer readCursorBuffer = new StringBuffer("[");
		RuntimeCursor rc = readCursors;
		while (rc != null) {
			if (rc != readCursors) {
				readCursorBuffer.append(", ");
			}
			readCursorBuffer.append(rc.toString());
			rc = rc.readCursorNext;
		}
		readCursorBuffer.append("]");
		return Msg.format("{0}(table={1} writeCursor={2} readCursors={3})",
				this.getClass(), table.getPath(), writeCursor, readCursorBuffer);
	}

}
