package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;

/**
 * A cursor that returns at most the requested count of tuples.
 *
 */
public class LimitCursor extends ChainingCursor {

  private int limit;
  private int seen = 0;

  /**
   * Creates a new LimitCursor.
   *
   * @param rc
   * @param limit The maximum count of results returned by this cursor.
   * @throws com.melnodor.sb.runtime.exceptions.EvalException
   */
  public LimitCursor(RuntimeCursor rc, int limit) throws EvalException {
    super(rc);
    // A zero or negative limit is rejected when the cursor is built.
    if (limit <= 0) {
      throw new EvalException(MessageFormat.format("Invalid limit expression {0}: must be a positive integer",
                                                   Util.quote(Integer.valueOf(limit))));
    }
    this.limit = limit;
  }

  @Override
  public void reset() throws EvalException {
    // Resetting the count lets the limit apply again when the cursor is run again.
    seen = 0;
    super.reset();
  }

  @Override
  public DataClassBase next() throws EvalException {
    // At the limit the child is cleared and null is returned without reading further. seen counts
    // calls, including a call on which the child itself returns null.
    if (seen >= limit) {
      clearCursor();
      return null;
    } else {
      seen++;
      return super.next();
    }
  }
}
