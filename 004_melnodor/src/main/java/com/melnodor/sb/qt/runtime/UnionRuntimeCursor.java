/*
 * Presents an ordered array of child cursors, supplied by subclasses through the protected field,
 * as a single cursor. next drains the current child, skipping rows that isDuplicate rejects, and
 * moves to the following child only when the current one returns null. The current-child index is
 * shared by next, deleteCurrent and notifyRowMadeVisible, so the last two act on whichever child
 * produced the last row. reset rewinds every child and the index to the first child.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * Composes several cursors into one, reading each in turn.
 */
public abstract class UnionRuntimeCursor extends RuntimeCursor implements DoubleBufferingCursor {
    protected RuntimeCursor[] cursors;
    private int currentCursor;
    protected boolean hasTransientResults;

    @Override
    public RuntimeTableImpl getConcreteRuntimeTable() {
        // Children are compared by identity, and reading cursors[0] requires a non-empty array.
        assert allCursorsSameTable();
        return cursors[0].getConcreteRuntimeTable();
    }

    private boolean allCursorsSameTable() {
        RuntimeTable t = cursors[0].getConcreteRuntimeTable();
        for (int i=1;i<cursors.length;i++) {
            if (t != cursors[i].getConcreteRuntimeTable()) {
                return false;
            }
        }
        return true;
    }

    public UnionRuntimeCursor() {
        this.currentCursor = 0;
    }

    @Override
    public void register(ReadTransaction rtxn) {
        for (RuntimeCursor cursor : cursors) {
            cursor.register(rtxn);
        }
    }

    @Override
    public void reset() throws EvalException {
        if (cursors != null) {
            for (RuntimeCursor cursor : cursors) {
                cursor.reset();
            }
        }
        this.currentCursor = 0;
    }

    @Override
    public void clearCursor() throws EvalException {
        if (cursors != null) {
            for (RuntimeCursor cursor : cursors) {
                cursor.clearCursor();
            }
        }
    }

    @Override
    public void deleteCurrent() throws EvalException {
        getCurrentCursor().deleteCurrent();
    }

    @Override
    public boolean hasTransientResults() {
        return this.hasTransientResults;
    }

    public RuntimeCursor getCursor(int i) {
        return cursors[i];
    }

    /**
     * Override this to weed out duplicates, if you care.
     */
    public boolean isDuplicate(DataClassBase candidate) {
        return false;
    }

    @Override
    public DataClassBase next() throws EvalException {
        DataClassBase ret = getNextCurrentCursor();
        // Example: child A with two rows and child B with one give A1, A2, then B1. After that the
        // index stays on the last child and null is returned until reset.
        while (ret == null && this.currentCursor + 1 < cursors.length) {
            this.currentCursor++;
            ret = getNextCurrentCursor();
        }
        return ret;
    }

    private DataClassBase getNextCurrentCursor() throws EvalException {
        DataClassBase ret = null;
        // Keeps reading the same child until a row that isDuplicate accepts, or null.
        do {
            ret = getCurrentCursor().next();
        } while (ret != null && isDuplicate(ret));
        return ret;
    }

    private RuntimeCursor getCurrentCursor() {
        return cursors[this.currentCursor];
    }

    @Override
    public void notifyRowMadeVisible() {
        assert hasTransientResults();
        ((DoubleBufferingCursor) getCurrentCursor()).notifyRowMadeVisible();
    }
}
