package com.melnodor.sb.qt.memory.shadowing.runtime;

import clojure.lang.UnsafeClojureUtil;

import com.melnodor.sb.Schema;
import com.melnodor.sb.google.common.collect.ImmutableList;
import com.melnodor.sb.qt.memory.runtime.MemoryRuntimeTable;
import com.melnodor.sb.qt.runtime.MaterializationManager;
import com.melnodor.sb.qt.runtime.ReadTransaction;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.util.Path;

/**
 * Readers keep whatever snapshot they got. The single writer builds a new one, which is published
 * in one step.
 */
public abstract class ShadowingRuntimeTable
		extends
			MemoryRuntimeTable<ShadowingIndex> {

	static {
		UnsafeClojureUtil.forceLoad();
	}

	// only write one data store.
	//it's volatile because other threads can read it -- we don't care about atomicity or anything, just memory barriers.
	private volatile ImmutableQueryTable indexStore = null;

	private volatile DeadlockNode writer = null;// with mutual exclusion, we only set it if it's unset and required that it *be* unset when we unset it

	public ShadowingRuntimeTable(Module containingModule, Path path,
			Schema hiddenSchema, Schema visibleSchema,
			boolean truncateOnStartUp, String description, boolean isShared,
			String dataLocation, boolean readOnly) {
		super(containingModule, path, hiddenSchema, visibleSchema,
				truncateOnStartUp, description, isShared, dataLocation,
				readOnly);
	}

	@Override
	protected MaterializationManager matManImpl() {
		return new ShadowMaterializationManager(this);
	}

	/**
	 * Built on first use from each index's empty state, in index order, so entry i belongs to
	 * index i.
	 */
	public final ImmutableQueryTable deref() {
		if (indexStore == null) {
			ImmutableList.Builder builder = ImmutableList.builder();
			for (ShadowingIndex index : indexes)
				builder.add(index.empty());

			indexStore = new ImmutableQueryTable(builder.build());
		}
		assert indexStore != null;
		return indexStore;
	}
	
	public final void set(ImmutableQueryTable newIndexStore) {
		assert newIndexStore != null;
		assert indexStore != null;
		
		// A new snapshot must have the same shape as the one it replaces.
		assert newIndexStore.typeEquals(indexStore);
		//it's volatile, so this is threadsafe
		indexStore = newIndexStore;	
	}
	@Override
	protected void registerReadCursorImpl(RuntimeCursor rc) {
		for (ShadowingIndex index : indexes)
			index.beginRead();
	}

	@Override
	protected void unregisterReadCursorImpl(RuntimeCursor rc) {
		for (ShadowingIndex index : indexes)
			index.endRead();
	}

	@Override
	protected void registerModifyCursorImpl(RuntimeCursor rc) {
		// Only one modify cursor at a time. The writer is recorded before any index begins
		// modifying.
		synchronized (this) {
			assert writer == null;
			writer = DeadlockNode.getCurrentNode();
		}
		for (ShadowingIndex index : indexes)
			index.beginModify();
	}

	@Override
	protected void unregisterModifyCursorImpl(RuntimeCursor rc, DeadlockNode dn) {
		// Only the node that registered as writer publishes; any other node leaves the snapshot
		// untouched.
		if (writer == dn) {
			//publish all modified indexes with a single volatile write
			ImmutableList.Builder builder = ImmutableList.builder();
			for (ShadowingIndex index : indexes) {
				Object x = index.endModify();
				assert x != null;
				builder.add(x);
			}
			set(new ImmutableQueryTable(builder.build()));
			// Cleared only after the new snapshot is set, so the writer slot stays occupied until
			// publishing is done.
			writer = null;
		}
	}

	@Override
	public int size(boolean slowAndAccurate) {
		//use the first index's size to measure the table
		return indexes.get(0).size();
	}
	
	/**
	 * Later writes replace the reference, not this snapshot.
	 */
	@Override
	public ReadTransaction openReadTransaction() {
		//the current writer must not open a read transaction
		assert writer != DeadlockNode.getCurrentNode();
		//we return a snapshot that doesn't update under us, because we're
		//programmed to be functional
		return deref();
	}
	
	/**
	 * Only the registered writer may ask for the in-progress state.
	 */
	public ImmutableQueryTable currentWriteTransaction() {
		assert writer == DeadlockNode.getCurrentNode();
		return deref();
	}
}
