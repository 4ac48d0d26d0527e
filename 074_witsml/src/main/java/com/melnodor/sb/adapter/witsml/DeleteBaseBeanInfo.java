/*
 * Shared base for the delete operators' metadata, adding nothing to WitsmlOutputBaseBeanInfo.
 */
package com.melnodor.sb.adapter.witsml;

public abstract class DeleteBaseBeanInfo extends WitsmlOutputBaseBeanInfo {
    
}
