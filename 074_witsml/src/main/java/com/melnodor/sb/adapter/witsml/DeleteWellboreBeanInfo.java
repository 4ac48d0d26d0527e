/*
 * Property metadata for the wellbore delete operator, bound to DeleteWellbore.
 */
package com.melnodor.sb.adapter.witsml;

public class DeleteWellboreBeanInfo extends DeleteBaseBeanInfo {
    
    @Override
    protected Class<?> getPropertyClass() {
        return DeleteWellbore.class;
    }
    
}
