/*
 * Gives BloombergTradebookFXInput the FIXInputBaseBeanInfo property descriptors, adding none.
 */
package com.melnodor.sb.adapter.fix.input;

public class BloombergTradebookFXInputBeanInfo extends FIXInputBaseBeanInfo {

}
