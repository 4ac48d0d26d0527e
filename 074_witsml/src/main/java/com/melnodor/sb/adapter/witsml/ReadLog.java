/*
 * Defines the WITSML store read operator for logs. It sets fixed display names and supplies a
 * LogQuery, and the request handling is inherited from WitsmlInputBase.
 */
package com.melnodor.sb.adapter.witsml;

import com.melnodor.sb.adapter.witsml.data.LogQuery;
import com.melnodor.sb.adapter.witsml.data.WitsmlQueryBase;

public class ReadLog extends WitsmlInputBase {
    
    private String displayName = "TIBCO StreamBase Adapter For WITSML STORE Read Log";
    private String shortDisplayName = "WITSML Read Log";
    
    public ReadLog() {
        setDisplayName(displayName);
        setShortDisplayName(shortDisplayName);
    }

    @Override
    public WitsmlQueryBase createQuery() {
        return new LogQuery();
    }
    
}
