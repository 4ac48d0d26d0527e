/*
 * Log writer: fixes the display names and supplies a LogQuery, so WriteBase's add/update logic
 * targets logs and log elements.
 */
package com.melnodor.sb.adapter.witsml;

import com.melnodor.sb.adapter.witsml.data.LogQuery;
import com.melnodor.sb.adapter.witsml.data.WitsmlQueryBase;

public class WriteLog extends WriteBase
{
    private String displayName = "TIBCO StreamBase Adapter For WITSML STORE Write Log";
    private String shortDisplayName = "WITSML Write Log";

    public WriteLog()
    {
        setDisplayName(displayName);
        setShortDisplayName(shortDisplayName);
    }

    @Override
    public WitsmlQueryBase createQuery()
    {
        return new LogQuery();
    }

}
