/*
 * Cursor that walks every row of a mutable index in the direction fixed at construction.
 */
package com.melnodor.sb.qt.memory.mutable.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;

import java.util.Iterator;

final class MutableAllRowsCursor extends MutableCursor {

    private final Direction direction;

    public MutableAllRowsCursor(RuntimeTableImpl table, MutableIndex index, Direction direction) {
        super(table, index);
        this.direction = direction;
    }

    @Override
    protected Iterator<DataClassBase> createIterator() {
        // Only DESCENDING runs backwards; any other value, null included, iterates forwards. Hash
        // indexes throw here when descending.
        if (direction == Direction.DESCENDING) {
            return index.reverseIterator();
        }
        return index.iterator();
    }
}
