/*
 * Callback interface through which a Snapshot is delivered to an implementing object.
 */
package com.melnodor.sb.monitor;

public interface MonitorListener {
    void snapshotReceived(Snapshot s);
}
