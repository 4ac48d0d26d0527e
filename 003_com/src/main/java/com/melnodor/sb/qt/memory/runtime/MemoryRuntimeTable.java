package com.melnodor.sb.qt.memory.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.RuntimeIndex;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope;
import com.melnodor.sb.util.Path;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Superclass for all {@link RuntimeTable} implementations that include all data in memory
 * 
 */
public abstract class MemoryRuntimeTable<T extends MemoryRuntimeIndex> extends RuntimeTableImpl<T> {

	public MemoryRuntimeTable(Module containingModule, Path path, Schema hiddenSchema,
			Schema visibleSchema, boolean truncateOnStartUp, String description, boolean isShared,
			String dataLocation, boolean readOnly) {
		// Storage is always HEAP for these tables, whatever the subclass.
		super(containingModule, path, StorageMethod.HEAP, hiddenSchema, visibleSchema,
				truncateOnStartUp, description, isShared, dataLocation, false, "", "", readOnly);
	}

	/**
	 * Registers an index for the table. Primary index has index=0.
	 * 
	 * @param indexNum
	 *            must be set to the number of indexes already registered; i.e., must equal getIndexes().size()
	 */
	protected final void registerIndex(int indexNum, T index) {
		// Indexes must be registered in order. Slot 0 is the primary index, which size,
		// getPrimaryImpl, deleteImpl and unsafeGetRows all rely on.
		assert (getIndexes().size() == indexNum);
		indexes.add(index);
	}

	@Override
	public List<? extends RuntimeIndex> getIndexes() {
		return indexes;
	}

	/**
	 * This is unsafe (doesn't hold a direct snapshot) because we are not concurrent-modification safe. So the actual range is subject to
	 * changing as we iterate
	 */
	@Override
	public final Tuple[] unsafeGetRows(final int startIndex, final int count) {
		final MemoryRuntimeIndex index = (MemoryRuntimeIndex) getIndex(0);
		Iterator<DataClassBase> i = index.iterator();
		int tableIndex = 0;
		// Skips rows by walking the primary index, so the cost grows with startIndex. If
		// startIndex is past the end, this returns an empty array.
		while (i.hasNext() && tableIndex < startIndex) {
			i.next();
			tableIndex++;
		}
		if (!i.hasNext())
			return new Tuple[0];
		List<Tuple> list = new ArrayList<Tuple>(count);
		// Returns at most count rows in primary-index order, each in a fresh adapter. For example,
		// startIndex 10 and count 5 gives rows 10 to 14, or fewer if the table ends first.
		while (i.hasNext() && tableIndex < startIndex + count) {
			DataClassTupleBase t = createTupleAdapter();
			t.setDataClass(i.next());
			list.add(t);
			tableIndex++;
		}
		return list.toArray(new Tuple[list.size()]);
	}

	@Override
	public final void flushLogs() {
		return;
	}

	@Override
	public int size(boolean slowAndAccurate) {
		// slowAndAccurate is ignored. Every insert adds the row to all indexes, so the primary
		// index's size is the row count.
		return indexes.get(0).size();
	}

	@Override
	public final DataClassBase getPrimaryImpl(DataClassBase pkey, QueryScope queryScope) {
		assert (pkey.getClass().equals(createRow().getClass()));
		return getPrimaryIndex().getByKey(pkey);
	}

	@Override
	public final void insertImpl(DataClassBase insertValue) throws EvalException {
		// Hidden fields are filled before the row reaches any index, so every index sees the final
		// values.
		fillHiddenFields(insertValue);
		for (MemoryRuntimeIndex index : indexes)
			index.add(insertValue);
	}

	@Override
	public final DataClassBase deleteImpl(DataClassBase pkey, QueryScope queryScope) {
		// The primary index is removed from first because it returns the stored row, which
		// removeThis needs for the other indexes. A null result means the key is absent, and no
		// index is touched.
		DataClassBase row = getPrimaryIndex().removeByKey(pkey);
		if (row == null)
			return row;
		deleteOtherIndexes(0, row);
		return row;
	}

	@Override
	public final void deleteAllImpl(QueryScope queryScope) throws EvalException {
		for (MemoryRuntimeIndex index : indexes)
			index.clear();
	}

	/**
	 * @param indexToSkip
	 *            Set to zero, or the index that's already removed the row.
	 * @param row
	 *            The row to remove from all other indexes.
	 */
	public final void deleteOtherIndexes(int indexToSkip, DataClassBase row) {
		final int count = indexes.size();
		for (int i = 0; i < count; i++) {
			if (i == indexToSkip)
				continue;
			indexes.get(i).removeThis(row);
		}
	}

	/**
	 * Removes all rows from every index.
	 */
	@Override
	public void shutdownCleanup() throws EvalException {
		this.deleteAllImpl(QueryScope.CLUSTER_WIDE);
	}

}
