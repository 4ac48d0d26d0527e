/*
 * Cursor that yields the rows of a mutable index that match one key given through setup.
 */
package com.melnodor.sb.qt.memory.mutable.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;

import java.util.Iterator;

final class MutableEqualityCursor extends MutableCursor {

    private DataClassBase key;

    public MutableEqualityCursor(RuntimeTableImpl table, MutableIndex index) {
        super(table, index);
    }

    @Override
    public void setup(DataClassBase key) {
        this.key = key;
    }

    /**
     * Reads the key stored by setup, so setup has to run first; otherwise a null key reaches
     * equalityIterator.
     */
    @Override
    protected Iterator<DataClassBase> createIterator() {
        return index.equalityIterator(key);
    }
}
