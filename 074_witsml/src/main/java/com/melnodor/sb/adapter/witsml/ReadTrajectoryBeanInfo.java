/*
 * Property metadata for the trajectory read operator, bound to ReadTrajectory.
 */
package com.melnodor.sb.adapter.witsml;

public class ReadTrajectoryBeanInfo extends WitsmlInputBaseBeanInfo {

    @Override
    protected Class<?> getPropertyClass() {
        return ReadTrajectory.class;
    }

}
