/*
 * Well writer: sets display names and supplies a WellQuery, so WriteBase's shared add/update logic
 * targets wells and well elements.
 */
package com.melnodor.sb.adapter.witsml;

import com.melnodor.sb.adapter.witsml.data.WellQuery;
import com.melnodor.sb.adapter.witsml.data.WitsmlQueryBase;

public class WriteWell extends WriteBase
{
    private String displayName = "TIBCO StreamBase Adapter For WITSML STORE Write Well";
    private String shortDisplayName = "WITSML Write Well";

    public WriteWell()
    {
        setDisplayName(displayName);
        setShortDisplayName(shortDisplayName);
    }

    @Override
    public WitsmlQueryBase createQuery()
    {
        return new WellQuery();
    }

}
