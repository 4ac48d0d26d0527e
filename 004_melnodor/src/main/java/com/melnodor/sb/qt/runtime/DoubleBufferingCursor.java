package com.melnodor.sb.qt.runtime;

/**
 * A cursor that maintains a table of tuples corresponding to the tuples it
 * has emitted, such that the runtime plan of which the cursor is a part can call
 * {@link #notifyRowMadeVisible()} on visiting one of its child plans to allow the
 * intervening operation to double-buffer tuple building.  The cursor should swap
 * the buffer for the current tuple with the buffer corresponding to the previously
 * fetched element (whose contents are found at position other) to prevent the need
 * to allocate memory for and copy the tuple values.
 *
 */
public interface DoubleBufferingCursor {
  /**
   * Called by the plan once the current row has been made visible to a child plan, so the cursor
   * can swap its current and previous output buffers.
   */
  void notifyRowMadeVisible();
}
