/*
 * Empty bean-info base for the write operators' bean-info classes.
 */
package com.melnodor.sb.adapter.witsml;

public abstract class WriteBaseBeanInfo extends WitsmlOutputBaseBeanInfo
{

}
