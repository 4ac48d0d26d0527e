/*
 * Defines the WITSML store delete operator for wells. It sets fixed display names and supplies a
 * WellQuery, and the inherited DeleteBase logic sends the delete request.
 */
package com.melnodor.sb.adapter.witsml;

import com.melnodor.sb.adapter.witsml.data.WellQuery;
import com.melnodor.sb.adapter.witsml.data.WitsmlQueryBase;

public class DeleteWell extends DeleteBase {
    
    private String displayName = "TIBCO StreamBase Adapter For WITSML STORE Delete Well";
    private String shortDisplayName = "WITSML Delete Well";
    
    public DeleteWell() {
        setDisplayName(displayName);
        setShortDisplayName(shortDisplayName);
    }

    @Override
    public WitsmlQueryBase createQuery() {
        return new WellQuery();
    }
    
}
