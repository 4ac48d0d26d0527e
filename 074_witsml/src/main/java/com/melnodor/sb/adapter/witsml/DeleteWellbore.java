/*
 * Defines the WITSML store delete operator for wellbores. It sets fixed display names and supplies
 * a WellboreQuery, and the inherited DeleteBase logic sends the delete request.
 */
package com.melnodor.sb.adapter.witsml;

import com.melnodor.sb.adapter.witsml.data.WellboreQuery;
import com.melnodor.sb.adapter.witsml.data.WitsmlQueryBase;

public class DeleteWellbore extends DeleteBase {
    
    private String displayName = "TIBCO StreamBase Adapter For WITSML STORE Delete Wellbore";
    private String shortDisplayName = "WITSML Delete Wellbore";
    
    public DeleteWellbore() {
        setDisplayName(displayName);
        setShortDisplayName(shortDisplayName);
    }

    @Override
    public WitsmlQueryBase createQuery() {
        return new WellboreQuery();
    }
    
}
