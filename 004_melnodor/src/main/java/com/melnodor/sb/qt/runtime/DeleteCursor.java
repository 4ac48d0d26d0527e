/*
 * Removes each row from its source right after the no-argument next reads it.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * Deletes each row as it is returned.
 */
public class DeleteCursor extends ChainingCursor {

  public DeleteCursor(RuntimeCursor rc) {
    super(rc);
  }

  @Override
  public DataClassBase next() throws EvalException {
    DataClassBase ret = super.next();
    // A null marks the end of the rows, so there is no current row to delete.
    if (ret != null) {
      deleteCurrent();
    }
    return ret;
  }
}
