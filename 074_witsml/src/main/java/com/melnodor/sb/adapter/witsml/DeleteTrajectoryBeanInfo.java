/*
 * Property metadata for the trajectory delete operator, bound to DeleteTrajectory.
 */
package com.melnodor.sb.adapter.witsml;

public class DeleteTrajectoryBeanInfo extends DeleteBaseBeanInfo {
    
    @Override
    protected Class<?> getPropertyClass() {
        return DeleteTrajectory.class;
    }
    
}
