/*
 * Exposes exactly the property descriptors that the base input bean info defines.
 */
package com.melnodor.sb.adapter.fix.input;

public class IntegralFXInsideInputBeanInfo extends FIXInputBaseBeanInfo {

}
