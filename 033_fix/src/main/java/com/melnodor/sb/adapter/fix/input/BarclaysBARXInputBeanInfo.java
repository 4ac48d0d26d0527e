/*
 * Gives BarclaysBARXInput the FIXInputBaseBeanInfo property descriptors, adding none.
 */
package com.melnodor.sb.adapter.fix.input;

public class BarclaysBARXInputBeanInfo extends FIXInputBaseBeanInfo {

}
