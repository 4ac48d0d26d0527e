/*
 * A property descriptor holder for output operators that adds nothing to the base.
 */
package com.melnodor.sb.adapter.witsml;

public abstract class WitsmlOutputBaseBeanInfo extends WitsmlBaseBeanInfo
{

}
