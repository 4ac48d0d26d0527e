/*
 * Property metadata for the log delete operator, bound to DeleteLog.
 */
package com.melnodor.sb.adapter.witsml;

public class DeleteLogBeanInfo extends DeleteBaseBeanInfo {
    
    @Override
    protected Class<?> getPropertyClass() {
        return DeleteLog.class;
    }
    
}
