/*
 * Wellbore writer: sets display names and supplies a WellboreQuery, so WriteBase's add/update
 * logic targets wellbores and wellbore elements.
 */
package com.melnodor.sb.adapter.witsml;

import com.melnodor.sb.adapter.witsml.data.WellboreQuery;
import com.melnodor.sb.adapter.witsml.data.WitsmlQueryBase;

public class WriteWellbore extends WriteBase
{
    private String displayName = "TIBCO StreamBase Adapter For WITSML STORE Write Wellbore";
    private String shortDisplayName = "WITSML Write Wellbore";

    public WriteWellbore()
    {
        setDisplayName(displayName);
        setShortDisplayName(shortDisplayName);
    }

    @Override
    public WitsmlQueryBase createQuery()
    {
        return new WellboreQuery();
    }

}
