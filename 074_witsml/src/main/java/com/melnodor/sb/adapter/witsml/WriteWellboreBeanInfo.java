/*
 * Ties the write bean-info base to WriteWellbore.
 */
package com.melnodor.sb.adapter.witsml;

public class WriteWellboreBeanInfo extends WriteBaseBeanInfo
{

    @Override
    protected Class<?> getPropertyClass()
    {
        return WriteWellbore.class;
    }

}
