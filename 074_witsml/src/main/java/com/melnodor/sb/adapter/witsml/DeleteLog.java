/*
 * Defines the WITSML store delete operator for logs. It sets fixed display names and supplies a
 * LogQuery, and the inherited DeleteBase logic sends the delete request.
 */
package com.melnodor.sb.adapter.witsml;

import com.melnodor.sb.adapter.witsml.data.LogQuery;
import com.melnodor.sb.adapter.witsml.data.WitsmlQueryBase;

public class DeleteLog extends DeleteBase {
    
    private String displayName = "TIBCO StreamBase Adapter For WITSML STORE Delete Log";
    private String shortDisplayName = "WITSML Delete Log";
    
    public DeleteLog() {
        setDisplayName(displayName);
        setShortDisplayName(shortDisplayName);
    }

    @Override
    public WitsmlQueryBase createQuery() {
        return new LogQuery();
    }
    
}
