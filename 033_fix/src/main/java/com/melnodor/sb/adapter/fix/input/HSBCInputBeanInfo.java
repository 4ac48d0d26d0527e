package com.melnodor.sb.adapter.fix.input;

/**
 * BeanInfo for the HSBC adapter
 */
public class HSBCInputBeanInfo extends FIXInputBaseBeanInfo {

}
