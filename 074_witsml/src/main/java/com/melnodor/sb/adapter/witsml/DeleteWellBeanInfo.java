/*
 * Property metadata for the well delete operator, bound to DeleteWell.
 */
package com.melnodor.sb.adapter.witsml;

public class DeleteWellBeanInfo extends DeleteBaseBeanInfo {
    
    @Override
    protected Class<?> getPropertyClass() {
        return DeleteWell.class;
    }
    
}
