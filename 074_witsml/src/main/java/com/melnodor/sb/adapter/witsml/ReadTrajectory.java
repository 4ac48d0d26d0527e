/*
 * Defines the WITSML store read operator for trajectories. It sets fixed display names and
 * supplies a TrajectoryQuery, and the request handling is inherited from WitsmlInputBase.
 */
package com.melnodor.sb.adapter.witsml;

import com.melnodor.sb.adapter.witsml.data.TrajectoryQuery;
import com.melnodor.sb.adapter.witsml.data.WitsmlQueryBase;

public class ReadTrajectory extends WitsmlInputBase {
    
    private String displayName = "TIBCO StreamBase Adapter For WITSML STORE Read Trajectory";
    private String shortDisplayName = "WITSML Read Trajectory";
    
    public ReadTrajectory() {
        setDisplayName(displayName);
        setShortDisplayName(shortDisplayName);
    }

    @Override
    public WitsmlQueryBase createQuery() {
        return new TrajectoryQuery();
    }
    
}
