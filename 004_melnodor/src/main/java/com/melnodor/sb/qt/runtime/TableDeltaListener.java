package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;

/** An object implementing this interface may be attached to a table. It
 *  will be notified of all table updates, including deltas from module commits.
 */
public interface TableDeltaListener
{
    /** notifyTableDelta is called with the old version of a changed row, and
     * the new version. One of the arguments may be null.
     *
     * This method may be invoked from both ordinary and module thread. It is
     * expected to run quickly; blocking or expensive execution in this method
     * will slow down table operations.
     *
     * This method may be called on the main thread, during a read or modify
     * module transaction, or when table scans are materialized. To avoid
     * deadlocks, it is the responsibility of this method to avoid any
     * locking activity, nor should this method modify the table upon which
     * it was called.
     */
    public void notifyTableDelta(RuntimeTable table, DeltaStreamOperation oper, DataClassBase oldRow, DataClassBase newRow)
        throws EvalException;
}
