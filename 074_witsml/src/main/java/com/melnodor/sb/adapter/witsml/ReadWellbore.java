/*
 * Defines the WITSML store read operator for wellbores. It sets fixed display names and supplies a
 * WellboreQuery, and the request handling is inherited from WitsmlInputBase.
 */
package com.melnodor.sb.adapter.witsml;

import com.melnodor.sb.adapter.witsml.data.WellboreQuery;
import com.melnodor.sb.adapter.witsml.data.WitsmlQueryBase;

public class ReadWellbore extends WitsmlInputBase {
    
    private String displayName = "TIBCO StreamBase Adapter For WITSML STORE Read Wellbore";
    private String shortDisplayName = "WITSML Read Wellbore";
    
    public ReadWellbore() {
        setDisplayName(displayName);
        setShortDisplayName(shortDisplayName);
    }

    @Override
    public WitsmlQueryBase createQuery() {
        return new WellboreQuery();
    }
    
}
