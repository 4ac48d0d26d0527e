/*
 * Trajectory writer: sets display names and supplies a TrajectoryQuery, so WriteBase's add/update
 * logic targets trajectorys and trajectory elements.
 */
package com.melnodor.sb.adapter.witsml;

import com.melnodor.sb.adapter.witsml.data.TrajectoryQuery;
import com.melnodor.sb.adapter.witsml.data.WitsmlQueryBase;

public class WriteTrajectory extends WriteBase
{
    private String displayName = "TIBCO StreamBase Adapter For WITSML STORE Write Trajectory";
    private String shortDisplayName = "WITSML Write Trajectory";

    public WriteTrajectory()
    {
        setDisplayName(displayName);
        setShortDisplayName(shortDisplayName);
    }

    @Override
    public WitsmlQueryBase createQuery()
    {
        return new TrajectoryQuery();
    }
}
