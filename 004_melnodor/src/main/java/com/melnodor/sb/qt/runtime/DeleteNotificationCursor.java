/*
 * Passes rows through unchanged and reports each one that the no-argument next reads to the table
 * as deleted.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * Cursor used to stream the deleted tuples from a delete
 *
 */
public class DeleteNotificationCursor extends ChainingCursor {
  /**
   * The table that receives notifyDelete for every row that is passed on.
   */
  private RuntimeTable table;

  public DeleteNotificationCursor(RuntimeCursor rc, RuntimeTable table) {
    super(rc);
    this.table = table;
  }

  @Override
  public DataClassBase next() throws EvalException {
    DataClassBase ret = super.next();
    if (ret != null) {
      table.notifyDelete(ret);
    }
    return ret;
  }
}
