/*
 * Defines the WITSML store read operator for wells. It sets fixed display names and supplies a
 * WellQuery, and the request handling is inherited from WitsmlInputBase.
 */
package com.melnodor.sb.adapter.witsml;

import com.melnodor.sb.adapter.witsml.data.WellQuery;
import com.melnodor.sb.adapter.witsml.data.WitsmlQueryBase;

public class ReadWell extends WitsmlInputBase {
    
    private String displayName = "TIBCO StreamBase Adapter For WITSML STORE Read Well";
    private String shortDisplayName = "WITSML Read Well";
    
    public ReadWell() {
        setDisplayName(displayName);
        setShortDisplayName(shortDisplayName);
    }

    @Override
    public WitsmlQueryBase createQuery() {
        return new WellQuery();
    }
    
}
