/*
 * Ties the write bean-info base to WriteTrajectory.
 */
package com.melnodor.sb.adapter.witsml;

public class WriteTrajectoryBeanInfo extends WriteBaseBeanInfo
{
    @Override
    protected Class<?> getPropertyClass()
    {
        return WriteTrajectory.class;
    }

}
