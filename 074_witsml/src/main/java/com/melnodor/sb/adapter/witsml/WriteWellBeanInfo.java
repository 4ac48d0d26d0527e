/*
 * Ties the write bean-info base to WriteWell.
 */
package com.melnodor.sb.adapter.witsml;

public class WriteWellBeanInfo extends WriteBaseBeanInfo
{

    @Override
    protected Class<?> getPropertyClass()
    {
        return WriteWell.class;
    }

}
