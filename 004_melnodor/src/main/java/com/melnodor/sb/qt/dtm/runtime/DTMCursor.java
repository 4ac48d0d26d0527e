/*
 * Base cursor that reads table rows from shared memory through an iterator of managed objects
 * supplied by a subclass. The iterator is created lazily on the first next() call. Each next
 * copies one object into a fresh data class from the table and returns null once the iterator is
 * exhausted. reset drops the iterator and the current row, so the following next starts a new
 * iteration. The last returned row is kept so that deleteCurrent can act on it.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.ReadTransaction;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.util.Iterator;
import java.util.Set;

public abstract class DTMCursor extends RuntimeCursor {
	/**
	 * Null until the first next() call, and again after reset.
	 */
	private Iterator<ManagedObject> m_iter;
	private final QueryScope m_queryScope;
	/**
	 * The last row returned by next. It is null before the first call, after the iterator is
	 * exhausted, and after clearCursor or reset.
	 */
	private DataClassBase m_row;

	private final DTMTable m_table;

	private final DTMIndex m_index;

	/** Needs to be defined by derived cursor */
	protected abstract Iterator<ManagedObject> createManagedObjectIterator();

	public DTMCursor(DTMTable table, DTMIndex index, QueryScope queryScope) {
		m_table = table;
		m_index = index;
		m_iter = null;
		m_row = null;
		m_queryScope = queryScope;
	}

	protected DTMIndex getIndex() {
		return m_index;
	}

	protected DTMTable getTable() {
		return m_table;
	}

	protected QueryScope getQueryScope() {
		return m_queryScope;
	}

	@Override
	public RuntimeTableImpl<?> getConcreteRuntimeTable() {
		return m_table;
	}

	@Override
	public void reset() throws EvalException {
		super.reset();
		m_iter = null;
		m_row = null;
	}

	/** Maps the required field names to slot indices of the table */
	@Override
	public int [] translateToIndices(Set<String> requiredFields) {
		return m_table.computeIndices(requiredFields);
	}


	@Override
	public DataClassBase next() throws EvalException {
		if (m_iter == null) {
			m_iter = createManagedObjectIterator();
		}
		m_row = getObject(ALL_INDICES);
		return m_row; // may be null if iteration is finished
	}

	@Override
	public DataClassBase next(int [] slotIndices) throws EvalException {
		if (m_iter == null) {
			m_iter = createManagedObjectIterator();
		}
		m_row = getObject(slotIndices);
		return m_row; // may be null if iteration is finished
	}

	@Override
	public void deleteCurrent() throws EvalException {
		// Nothing is deleted when there is no current row. Deletion always uses the local node
		// scope, whatever scope the cursor was built with.
		if (m_row != null) {
			m_table.deleteImpl(m_row, QueryTypecheckInfo.QueryScope.LOCAL_NODE);
		}
	}

	@Override
	public void clearCursor() throws EvalException {
		m_row = null;
		super.clearCursor();
	}

	@Override
	public boolean hasTransientResults() {
		// Always false; DTMInRuntimeCursor asserts that all its equality sub-cursors agree on this
		// value.
		return false;
	}

	@Override
	public void refreshRow(DataClassBase row) {
		m_table.refreshRow(row);
	}

	/** Retrieve the next row */
	private DataClassBase getObject(int[] slotIndices) {
		DataClassBase row=null;
		// Returns null rather than throwing when the iterator is absent or exhausted. Only the
		// requested slot indices are copied into the new row.
		if(m_iter!=null && m_iter.hasNext()) {
			row = m_table.createDataClass();
			final ManagedObject obj = m_iter.next();
			m_table.copyFromSharedMemory(ManagedObject.getObjectReference(obj), row, slotIndices);
		}
		return row;
	}

	@Override
	public void register(ReadTransaction rtxn) {
		// DTM cursors take no part in read transactions; the assert requires the transaction
		// passed in to be null.
		assert rtxn==null;
	}

	@Override
	public String toString() {
		return "DTMCursor [m_iter=" + m_iter + ", m_queryScope=" + m_queryScope
				+ ", m_row=" + m_row +  ", m_table=" + m_table + ", m_index=" + m_index
				+ "] ->" + super.toString();
	}
}
