/*
 * Cursor over the rows whose index key equals the key given to setup. setup must run before the
 * first next(), because the iterator is built from m_key at that point.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;

import java.util.Iterator;

public final class DTMEqualityCursor extends DTMCursor {
	private DataClassBase m_key;

	public DTMEqualityCursor(DTMTable table, DTMIndex index, QueryScope queryScope) {
		super(table, index, queryScope);
	}

	@Override
	public void setup(DataClassBase dcb) {
		m_key = dcb;
	}

	@Override
	protected Iterator<ManagedObject> createManagedObjectIterator() {
		return getIndex().equalityIterator(m_key, getQueryScope());
	}
}
