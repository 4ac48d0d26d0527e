/*
 * Property metadata for the wellbore read operator, bound to ReadWellbore.
 */
package com.melnodor.sb.adapter.witsml;

public class ReadWellboreBeanInfo extends WitsmlInputBaseBeanInfo {
    
    @Override
    protected Class<?> getPropertyClass() {
        return ReadWellbore.class;
    }
    
}
