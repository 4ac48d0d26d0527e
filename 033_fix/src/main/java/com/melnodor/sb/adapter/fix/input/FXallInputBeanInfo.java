package com.melnodor.sb.adapter.fix.input;

/**
 * BeanInfo for the FXAll adapter
 */
public class FXallInputBeanInfo extends FIXInputBaseBeanInfo {
}
