/*
 * Cursor over a key range of a mutable index. The direction is fixed when the cursor is built, and
 * setup supplies the two bounds and their prefix lengths before iteration.
 */
package com.melnodor.sb.qt.memory.mutable.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;

import java.util.Iterator;

final class MutableRangeCursor extends MutableCursor {

    private final Direction dir;
    private DataClassBase start;
    private int startPrefix;
    private DataClassBase end;
    private int endPrefix;

    public MutableRangeCursor(RuntimeTableImpl table, MutableIndex index, Direction dir) {
        super(table, index);
        this.dir = dir;
    }

    @Override
    public void setup(DataClassBase start, int startPrefix, DataClassBase end, int endPrefix) {
        this.start = start;
        this.startPrefix = startPrefix;
        this.end = end;
        this.endPrefix = endPrefix;
    }

    /**
     * Passes the stored bounds to rangeIterator. Until setup runs, they are null with prefix 0,
     * and hash indexes always throw here.
     */
    @Override
    protected Iterator<DataClassBase> createIterator() {
        return index.rangeIterator(start, startPrefix, end, endPrefix, dir);
    }

}
