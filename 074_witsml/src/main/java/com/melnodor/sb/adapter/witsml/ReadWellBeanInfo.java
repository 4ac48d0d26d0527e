/*
 * Property metadata for the well read operator, bound to ReadWell.
 */
package com.melnodor.sb.adapter.witsml;

public class ReadWellBeanInfo extends WitsmlInputBaseBeanInfo {
    
    @Override
    protected Class<?> getPropertyClass() {
        return ReadWell.class;
    }
    
}
