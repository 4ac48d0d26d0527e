package com.melnodor.sb.adapter.hotspotfx;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

/**
 * Implemented by each adapter sharing one HotspotClient. getName labels configuration mismatches.
 */
public interface HotspotFXAdapterBase {
    void sendOutput(int streamIndex, Tuple tuple) throws StreamBaseException;
    HotspotClient getClient();
    boolean isDebugging();
    void warn(String message);
    String getName();
    /** The instance name followed by ": ", put before log messages. */
    String getAdapterPrefix();
    /** The adapter name, with the instance name in parentheses when there is one. */
    String getAdapterInstanceName();
}
