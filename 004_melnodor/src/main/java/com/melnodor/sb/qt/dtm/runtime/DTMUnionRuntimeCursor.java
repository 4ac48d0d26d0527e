package com.melnodor.sb.qt.dtm.runtime;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.google.common.collect.Iterators;
import com.melnodor.sb.qt.runtime.DoubleBufferingCursor;
import com.melnodor.sb.qt.runtime.ReadTransaction;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.Iterator;

/**
 * Runtime cursor used when more than one cursor must be used to iterate results
 */
abstract class DTMUnionRuntimeCursor extends DTMCursor implements DoubleBufferingCursor {
    /** Cursors to iterate */
    protected DTMCursor[] cursors;

    /** Current cursor getting next from */
    private int currentCursor = 0;

    /**
     * Indicates whether any of the cursors have transient results
     */
    protected boolean hasTransientResults;

    public DTMUnionRuntimeCursor(DTMTable table, DTMIndex idx, QueryScope queryScope) {
        super(table, idx, queryScope);
    }
    @Override
    public RuntimeTableImpl getConcreteRuntimeTable() {
        assert allCursorsSameTable();
        // The first sub-cursor's table stands for all of them, so cursors must be non-empty.
        return cursors[0].getConcreteRuntimeTable();
    }
    
    /** @return true if all sub-cursors read the same table, false otherwise */
    private boolean allCursorsSameTable() {
      RuntimeTable t = cursors[0].getConcreteRuntimeTable();
      for (int i = 1; i < cursors.length; i++) {
        if (t != cursors[i].getConcreteRuntimeTable()) {
          return false;
        }
      }
      return true;
    }
    
    @Override
    public void register(final ReadTransaction rtxn) {
      for (final RuntimeCursor cursor : cursors) {
          // Register all cursors.
          cursor.register(rtxn);
      }
    }

    @Override
    public void reset() throws EvalException {
        // cursors may still be null here, unlike in register, which assumes it is set.
        if (cursors != null) {
            for (RuntimeCursor cursor : cursors) {
				cursor.reset();
			}
        }
        // Every sub-cursor is reset first, then iteration restarts from the first one.
        currentCursor = 0;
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
        // Delegates to whichever sub-cursor currentCursor selects.
        getCurrentCursor().deleteCurrent();
    }

    @Override
    public boolean hasTransientResults() {
        return hasTransientResults;
    }

    /** Get cursor at index i */
	public RuntimeCursor getCursor(int i) {
		assert i >= 0 && i < cursors.length : i;
		return cursors[i];
	}
    
  /**
   * Always false, whatever the candidate.
   */
  public boolean isDuplicate(DataClassBase candidate) {
    // The union cursor never reports duplicates.

    return false;
  }

  /** Gets the "current" cursor to use. */
    private RuntimeCursor getCurrentCursor() {
        return cursors[currentCursor];
    }

    @Override 
    public void notifyRowMadeVisible() {
        // Always throws.
        throw new UnsupportedOperationException("not supported yet");
    }

    @Override
    protected Iterator<ManagedObject> createManagedObjectIterator() {
      Iterator<ManagedObject>[] iters = new Iterator[cursors.length];
      for (int i=0 ; i < iters.length ; i++) {
        iters[i] = cursors[i].createManagedObjectIterator();
      }
      // Sub-iterators are created eagerly, in cursor order. The result yields all of the first,
      // then the second, and so on, with no removal of objects repeated across them.
      return Iterators.concat(iters);
    }

}
