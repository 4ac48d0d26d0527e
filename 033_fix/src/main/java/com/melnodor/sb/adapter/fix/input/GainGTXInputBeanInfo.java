package com.melnodor.sb.adapter.fix.input;

/**
 * BeanInfo for the Gain GTX FIX adapter
 */
public class GainGTXInputBeanInfo extends FIXInputBaseBeanInfo {
}
