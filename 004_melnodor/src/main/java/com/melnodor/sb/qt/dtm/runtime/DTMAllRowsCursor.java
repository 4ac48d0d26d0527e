/*
 * Cursor that walks every row of a table through the index's extent iterators, optionally in a set
 * order.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.util.Msg;

import java.util.Iterator;

public final class DTMAllRowsCursor extends DTMCursor {
	private final Direction m_direction;

	public DTMAllRowsCursor(DTMTable table, DTMIndex index, Direction dir, QueryScope queryScope) {
		super(table, index, queryScope);
		this.m_direction = dir;
	}

	@Override
	public Iterator<ManagedObject> createManagedObjectIterator() {
		Msg.debug("Direction = {0}", m_direction);
		QueryScope qs = getQueryScope();

		// With no direction, a BTREE index is still walked in ascending order; other index types
		// use the plain extent of the table's type name.
		if (m_direction == Direction.NONE) {
			if (getIndex().getType() == IndexType.BTREE) {
				return getIndex().orderedExtentIterator(Direction.ASCENDING, qs);
			} else {
				return getIndex().extentIterator(getTable().getTypeName(), qs);
			}
		} else {
			// An explicit direction requires a BTREE index. Any other type fails on the first
			// next() call, because the iterator is only created then.
			if (getIndex().getType() != IndexType.BTREE)	{
				throw new UnsupportedOperationException("Order cursor only supported for btree indexes.");
			}
			return getIndex().orderedExtentIterator(m_direction, qs);
		}
	}
}
