/*
 * Ties the write bean-info base to WriteLog.
 */
package com.melnodor.sb.adapter.witsml;

public class WriteLogBeanInfo extends WriteBaseBeanInfo
{

    @Override
    protected Class<?> getPropertyClass()
    {
        return WriteLog.class;
    }

}
