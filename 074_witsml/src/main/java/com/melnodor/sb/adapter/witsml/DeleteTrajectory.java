/*
 * Defines the WITSML store delete operator for trajectories. It sets fixed display names and
 * supplies a TrajectoryQuery, and the inherited DeleteBase logic sends the delete request.
 */
package com.melnodor.sb.adapter.witsml;

import com.melnodor.sb.adapter.witsml.data.TrajectoryQuery;
import com.melnodor.sb.adapter.witsml.data.WitsmlQueryBase;

public class DeleteTrajectory extends DeleteBase {
    
    private String displayName = "TIBCO StreamBase Adapter For WITSML STORE Delete Trajectory";
    private String shortDisplayName = "WITSML Delete Trajectory";
    
    public DeleteTrajectory() {
        setDisplayName(displayName);
        setShortDisplayName(shortDisplayName);
    }

    @Override
    public WitsmlQueryBase createQuery() {
        return new TrajectoryQuery();
    }
    
}
