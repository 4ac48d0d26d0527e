/*
 * Property metadata for the log read operator, bound to ReadLog.
 */
package com.melnodor.sb.adapter.witsml;

public class ReadLogBeanInfo extends WitsmlInputBaseBeanInfo {
    
    @Override
    protected Class<?> getPropertyClass() {
        return ReadLog.class;
    }
    
}
