package com.melnodor.sb.adapter.fix.input;

/**
 * BeanInfo for the FXSpotStream adapter.
 */
public class FXSpotStreamInputBeanInfo extends FIXInputBaseBeanInfo {
}
