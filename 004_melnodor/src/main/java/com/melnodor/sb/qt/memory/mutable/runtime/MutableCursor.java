/*
 * Base for the cursors over mutable indexes, handing the table and index to MemoryCursorBase.
 */
package com.melnodor.sb.qt.memory.mutable.runtime;

import com.melnodor.sb.qt.memory.runtime.MemoryCursorBase;
import com.melnodor.sb.qt.runtime.ReadTransaction;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;

abstract class MutableCursor extends MemoryCursorBase<MutableIndex> {

    public MutableCursor(RuntimeTableImpl table, MutableIndex index) {
        super(table, index);
    }

    /**
     * MutableRuntimeTable.openReadTransaction returns null, so null is the only transaction this
     * cursor expects.
     */
    @Override
    public void register(ReadTransaction rtxn) {
        // there is no underlying transaction
        assert rtxn == null;
    }
}
